/*
 * Lets Dart play PCM through an AudioTrack over a MethodChannel. register installs this object as
 * the handler, and onMethodCall routes each method name to a private handler that answers the
 * Result. initialize recreates a streaming 16-bit track from the sampleRate and channelCount
 * arguments, and feed writes the byte arrays that Dart pushes. pause, resume, stop and release
 * drive the track and the isPlaying and isInitialized flags, which getState maps to a string.
 * There is no timer: data reaches the track only through feed calls.
 */
package com.evbebex.byteme

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 音频播放插件 - Android 实现
 * 职责：接收 Dart 传来的 PCM 数据并使用 AudioTrack 播放
 */
class AudioPlayerPlugin(private val flutterEngine: FlutterEngine) : MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "com.byteme.audio/player"
    }

    /**
     * Non-null only between register and unregister.
     */
    private var channel: MethodChannel? = null
    private var audioTrack: AudioTrack? = null
    private var isPlaying = false
    /**
     * Set by initialize and cleared by release; start and feed require it.
     */
    private var isInitialized = false

    fun register() {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
    }

    fun unregister() {
        // The handler is detached before the track is released, so later calls from Dart reach no
        // handler.
        channel?.setMethodCallHandler(null)
        channel = null
        release()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "initialize" -> initialize(call, result)
                "start" -> start(result)
                "feed" -> feed(call, result)
                "pause" -> pause(result)
                "resume" -> resume(result)
                "stop" -> stop(result)
                "release" -> release(result)
                "getState" -> getState(result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Any exception a handler throws, for example one from AudioTrack.Builder, is returned
            // to Dart with this code and the stack trace as details.
            result.error("AUDIO_PLAYER_ERROR", e.message, e.stackTraceToString())
        }
    }

    /**
     * 初始化 AudioTrack
     */
    private fun initialize(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments default to 16000 Hz mono; any channelCount other than 1 selects
        // stereo.
        val sampleRate = call.argument<Int>("sampleRate") ?: 16000
        val channelCount = call.argument<Int>("channelCount") ?: 1

        // 释放旧的 AudioTrack
        release()

        // 配置参数
        val channelConfig = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        // 计算缓冲区大小
        val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // For example, a minimum of 1280 bytes gives the track 5120 bytes.
        val bufferSize = minBufferSize * 4  // 设置为最小值的 4 倍

        // 创建 AudioTrack
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .setEncoding(audioFormat)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        // Set only after build returns; if build throws, the flag stays false because release just
        // cleared it.
        isInitialized = true
        println("✅ [Android] AudioTrack 初始化成功 (采样率: $sampleRate, 缓冲区: $bufferSize)")
        result.success(null)
    }

    /**
     * 开始播放
     */
    private fun start(result: MethodChannel.Result) {
        // Requires a prior initialize that has not been undone by release.
        if (!isInitialized || audioTrack == null) {
            result.error("NOT_INITIALIZED", "播放器未初始化", null)
            return
        }

        audioTrack?.play()
        isPlaying = true
        println("🎵 [Android] 开始播放")
        result.success(null)
    }

    /**
     * 喂入 PCM 数据
     */
    private fun feed(call: MethodCall, result: MethodChannel.Result) {
        if (!isInitialized || audioTrack == null) {
            result.error("NOT_INITIALIZED", "播放器未初始化", null)
            return
        }

        val pcmData = call.argument<ByteArray>("data")
        if (pcmData != null && pcmData.isNotEmpty()) {
            // While playing, this write blocks the thread running the handler until all bytes are
            // queued. A paused or unstarted track does not drain, so there it queues only what fits.
            val writeMode = if (isPlaying) AudioTrack.WRITE_BLOCKING else AudioTrack.WRITE_NON_BLOCKING
            // In non-blocking mode the track may accept fewer bytes than offered; the rest is not
            // retried, and only negative codes are logged.
            val writeResult = audioTrack?.write(pcmData, 0, pcmData.size, writeMode) ?: 0
            if (writeResult < 0) {
                println("⚠️ [Android] 写入失败: $writeResult")
            }
        }

        // Success is answered even when the write returned an error code.
        result.success(null)
    }

    /**
     * 暂停播放
     */
    private fun pause(result: MethodChannel.Result) {
        // Unlike start and feed, pause, resume and stop answer success when nothing is
        // initialized.
        if (!isInitialized || audioTrack == null) {
            result.success(null)
            return
        }

        audioTrack?.pause()
        isPlaying = false
        println("⏸️ [Android] 已暂停")
        result.success(null)
    }

    /**
     * 恢复播放
     */
    private fun resume(result: MethodChannel.Result) {
        if (!isInitialized || audioTrack == null) {
            result.success(null)
            return
        }

        audioTrack?.play()
        isPlaying = true
        println("▶️ [Android] 已恢复")
        result.success(null)
    }

    /**
     * 停止播放
     */
    private fun stop(result: MethodChannel.Result) {
        if (!isInitialized || audioTrack == null) {
            result.success(null)
            return
        }

        // Stop followed by flush discards queued but unplayed data, so the next start begins from
        // newly fed bytes.
        audioTrack?.stop()
        audioTrack?.flush()
        isPlaying = false
        println("⏹️ [Android] 已停止")
        result.success(null)
    }

    /**
     * 释放资源
     */
    private fun release(result: MethodChannel.Result? = null) {
        // The result parameter defaults to null, so initialize and unregister can call this
        // internally without answering Dart.
        audioTrack?.release()
        audioTrack = null
        isInitialized = false
        isPlaying = false
        println("♻️ [Android] 资源已释放")
        result?.success(null)
    }

    /**
     * 获取播放状态
     */
    private fun getState(result: MethodChannel.Result) {
        // A stopped track also reports paused, because only isInitialized and isPlaying are
        // consulted.
        val state = when {
            !isInitialized -> "released"
            isPlaying -> "playing"
            else -> "paused"
        }
        result.success(state)
    }
}
