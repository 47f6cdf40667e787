/*
 * Drives the "com.byteme.audio/player" channel through FakeDart on a Robolectric MainActivity.
 * Before initialize, start and feed must fail with error code NOT_INITIALIZED and getState must
 * read released. After initialize, start and feed, every fed byte must already have reached an
 * AudioTrack, and getState must follow play, pause and release.
 */
package com.evbebex.byteme

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class AudioPlayerPluginTest {
    private val channel = "com.byteme.audio/player"
    private val played = ByteArrayOutputStream()
    /**
     * Appends each buffer the shadow AudioTrack is given, so played holds the written bytes in
     * order.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.write(data) }

    /**
     * The listener is registered through a static call, so it is removed after the test to keep it
     * from collecting data in later tests.
     */
    @After
    fun removeListener() = ShadowAudioTrack.removeAudioDataListener(listener)

    @Test
    fun playsFedPcmAndReportsItsState() {
        ShadowAudioTrack.addAudioDataListener(listener)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = FakeDart(activity.flutterEngine!!.dartExecutor.binaryMessenger)
        val pcm = ByteArray(3200) { (it % 251).toByte() }

        assertEquals("NOT_INITIALIZED", dart.call(channel, "start").value)
        assertEquals("NOT_INITIALIZED", dart.call(channel, "feed", mapOf("data" to pcm)).value)
        assertEquals("released", dart.call(channel, "getState").value)

        dart.call(channel, "initialize", mapOf("sampleRate" to 16000, "channelCount" to 1))
        assertEquals("success", dart.call(channel, "start").outcome)
        assertEquals("success", dart.call(channel, "feed", mapOf("data" to pcm)).outcome)
        assertArrayEquals(pcm, played.toByteArray())
        assertEquals("playing", dart.call(channel, "getState").value)

        dart.call(channel, "pause")
        assertEquals("paused", dart.call(channel, "getState").value)
        dart.call(channel, "release")
        assertEquals("released", dart.call(channel, "getState").value)
    }
}
