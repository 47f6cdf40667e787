/*
 * Names the five states a playback can be in.
 */
package com.evbebex.byteme

enum class PlaybackState {
    IDLE, PLAYING, PAUSED, COMPLETED, ERROR
}
