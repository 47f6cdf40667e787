/*
 * Plays 16 kHz mono 16-bit PCM by pulling bytes from a StreamDataManager on a dedicated handler
 * thread and writing them to a streaming AudioTrack. initialize builds the thread and the track.
 * feedData starts playback once the source holds at least 65536 bytes, and startPlayback then arms
 * a self-reposting runnable that reads and writes up to 8000 bytes every 100 ms. When a read comes
 * back empty, the track's head position is compared with the frames written so far, and a recheck
 * one second later moves the state to COMPLETED and stops the timer. The feed ticks, the
 * completion recheck, pause, stop and release all synchronize on the instance, and handleError
 * moves the state to ERROR and notifies the callbacks.
 */
package com.evbebex.byteme

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import java.util.concurrent.locks.ReentrantLock

/**
 * 音频播放管理器
 *
 * 按固定间隔从StreamDataManager读取PCM数据并写入AudioTrack
 */
class AudioPlayManager {

    companion object {
        private const val TAG = "AudioPlayManager"

        /**
         * At 16000 frames per second of 2-byte mono, one 100 ms interval plays 3200 bytes, while a
         * single tick may write up to 8000.
         */
        private const val FEED_INTERVAL_MS = 100L // 轮询间隔 (毫秒)
        /**
         * feedDataToTrack doubles this into bytes (4000 × 2 = 8000) and caps the result at 8000,
         * so one read covers at most 250 ms of audio.
         */
        private const val MAX_SAMPLES_PER_FEED = 4000 // 单次喂送的采样数
        /**
         * For example, a reported minimum of 1280 bytes gives the track a buffer of 2560 bytes.
         */
        private const val BUFFER_SIZE_MULTIPLIER = 2 // 缓冲区大小乘数
    }

    /** 播放控制回调接口 */
    interface PlayCallbacks {
        /** 播放状态改变 */
        fun onPlaybackStateChanged(state: PlaybackState)

        /** 播放错误 */
        fun onError(error: String)

        /** 缓冲区不足 */
        fun onBufferLow()
    }

    // 音频参数
    private val sampleRate = 16000 // 采样率 16kHz
    /**
     * A value of 1 selects CHANNEL_OUT_MONO and any other value selects stereo; the frame count
     * divides bytes by 2 × channelCount.
     */
    private val channelCount = 1 // 单声道

    // AudioTrack相关
    private var audioTrack: AudioTrack? = null

    // 播放线程
    private var audioThread: HandlerThread? = null
    private var audioHandler: Handler? = null

    // 播放状态
    private var playbackState = PlaybackState.IDLE
    /**
     * Set by pause so that ticks return early while the feed timer keeps running.
     */
    private var isPaused = false
    /**
     * Blocks a second startPlayback and, together with the IDLE state, allows feedData to
     * auto-start; stop, release and completion clear it.
     */
    private var hasStartedPlaying = false

    // 数据源
    private var streamDataManager: StreamDataManager? = null

    // 统计信息
    private var scheduledFrameCount = 0
    /**
     * Guards scheduledFrameCount between the write path and the completion check.
     */
    private val scheduledFrameLock = ReentrantLock()

    // 回调
    private var callbacks: PlayCallbacks? = null

    // 防止频繁调用的标志
    private var isFeedingData = false
    /**
     * Holds the tick that is currently scheduled; null means the loop is stopped.
     */
    private var feedTimer: Runnable? = null

    /** 初始化音频播放管理器 */
    fun initialize(): Boolean {
        // Exceptions call release before returning false; the two early false returns below do not
        // call release.
        return try {
            Log.i(TAG, "初始化AudioPlayManager")

            // 1. 初始化线程组件
            audioThread = HandlerThread("AudioPlaybackThread")
            audioThread?.start()
            // The handler is bound to the new thread's looper, so every tick runs off the caller's
            // thread.
            audioHandler = Handler(audioThread!!.looper)

            // 2. 构建AudioTrack规格
            val channelConfig = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else
                    AudioFormat.CHANNEL_OUT_STEREO

            // getMinBufferSize returns a negative error code for unsupported parameters, and the
            // next check catches it.
            val bufferSize = AudioTrack.getMinBufferSize(
                sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT
            )

            if (bufferSize <= 0) {
                Log.e(TAG, "无效的音频参数: minBufferSize=$bufferSize")
                return false
            }

            // 3. 创建AudioTrack
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            val audioFormat = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(channelConfig)
                .build()

            // 将缓冲区大小设置为最小的2倍
            val effectiveBufferSize = bufferSize * BUFFER_SIZE_MULTIPLIER

            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(audioAttributes)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(effectiveBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            // The builder can return a track that did not reach STATE_INITIALIZED, so the state is
            // checked here.
            if (audioTrack?.state != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack 初始化失败")
                return false
            }

            Log.i(
                TAG,
                "AudioPlayManager初始化成功 (采样率: $sampleRate, 通道: $channelCount)"
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "AudioPlayManager初始化失败", e)
            release()
            false
        }
    }

    /** 设置回调接口 */
    fun setChannelCallbacks(callbacks: PlayCallbacks) {
        this.callbacks = callbacks
    }

    /** 设置数据源管理器 */
    fun setStreamDataManager(streamManager: StreamDataManager?) {
        streamDataManager = streamManager
    }

    /** 启动播放 */
    fun startPlayback(): Boolean {
        try {
            // A repeated call returns true without resetting the frame count or restarting the
            // timer.
            if (hasStartedPlaying) {
                Log.w(TAG, "播放已启动")
                return true
            }

            if (audioTrack == null) {
                Log.e(TAG, "AudioTrack未初始化")
                callbacks?.onError("AudioTrack未初始化")
                return false
            }

            // 开始播放
            audioTrack!!.play()
            // Set before the timer starts, because feedDataToTrack writes nothing unless the state
            // is PLAYING.
            playbackState = PlaybackState.PLAYING
            hasStartedPlaying = true
            // Resetting here makes the completion check count only frames written in this session.
            scheduledFrameCount = 0

            // 启动数据喂送定时器
            startFeedTimer()

            Log.i(TAG, "开始播放音频")
            callbacks?.onPlaybackStateChanged(playbackState)

            return true
        } catch (e: Exception) {
            Log.e(TAG, "启动播放失败", e)
            handleError("启动播放失败: ${e.message}")
            return false
        }
    }

    /** 暂停播放 */
    @Synchronized
    fun pause() {
        try {
            // Only PLAYING can pause; the feed timer keeps ticking but skips each write.
            if (playbackState != PlaybackState.PLAYING) {
                Log.w(TAG, "当前不是播放状态，无法暂停")
                return
            }

            audioTrack?.pause()
            isPaused = true
            playbackState = PlaybackState.PAUSED

            Log.i(TAG, "暂停播放")
            callbacks?.onPlaybackStateChanged(playbackState)
        } catch (e: Exception) {
            Log.e(TAG, "暂停播放失败", e)
            handleError("暂停播放失败: ${e.message}")
        }
    }

    /** 恢复播放 */
    fun resume() {
        try {
            // Clearing isPaused lets the next tick write again.
            if (playbackState != PlaybackState.PAUSED) {
                Log.w(TAG, "当前不是暂停状态，无法恢复")
                return
            }

            audioTrack?.play()
            isPaused = false
            playbackState = PlaybackState.PLAYING

            Log.i(TAG, "恢复播放")
            callbacks?.onPlaybackStateChanged(playbackState)
        } catch (e: Exception) {
            Log.e(TAG, "恢复播放失败", e)
            handleError("恢复播放失败: ${e.message}")
        }
    }

    /** 停止播放 */
    @Synchronized
    fun stop() {
        try {
            Log.i(TAG, "停止播放")

            // 停止定时器
            stopFeedTimer()

            // 停止AudioTrack
            if (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack?.stop()
            }

            // Returning to IDLE with hasStartedPlaying cleared re-arms the auto-start in feedData.
            playbackState = PlaybackState.IDLE
            hasStartedPlaying = false
            isPaused = false
            scheduledFrameCount = 0

            callbacks?.onPlaybackStateChanged(playbackState)
        } catch (e: Exception) {
            Log.e(TAG, "停止播放失败", e)
            handleError("停止播放失败: ${e.message}")
        }
    }

    /** 释放资源 */
    @Synchronized
    fun release() {
        // Every step tolerates null fields, so the catch in initialize can call this on a partly
        // built setup.
        Log.i(TAG, "释放AudioPlayManager资源")

        // 停止定时器
        stopFeedTimer()

        // 停止播放
        if (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack?.stop()
        }

        // 释放AudioTrack
        audioTrack?.release()
        audioTrack = null

        // 释放线程组件
        audioThread?.quitSafely()
        // quitSafely delivers messages that are already due and drops delayed ones, so a pending
        // tick or completion recheck never runs.
        audioThread = null
        audioHandler = null

        // 重置状态
        playbackState = PlaybackState.IDLE
        hasStartedPlaying = false
        isPaused = false
        scheduledFrameCount = 0
        // Callbacks are cleared here, so they must be set again after the next initialize.
        callbacks = null
    }

    /**
     * 数据喂送方法
     *
     * @param pcmData PCM数据
     */
    fun feedData(pcmData: ByteArray) {
        // 如果还没开始播放且缓冲区有足够数据，则启动播放
        if (!hasStartedPlaying && playbackState == PlaybackState.IDLE) {
            val availableData = getAvailableBufferData()
            // At 16000 samples per second × 2 bytes, 65536 bytes is about 2.05 s of audio buffered
            // before play begins.
            if (availableData >= 65536) { // 累积 64KB 再开始播放
                startPlayback()
            }
        }
    }

    /** 当stream层断开连接时的处理，仅记录日志 */
    fun onStreamDisconnected() {
        Log.i(TAG, "Stream层断开连接")
    }

    /**
     * 获取可用数据大小（未设置StreamDataManager时返回0）
     *
     * @return 可用数据大小
     */
    private fun getAvailableBufferData(): Int {
        // Returning 0 without a source also lets the completion recheck treat the source as
        // drained.
        return if (streamDataManager != null) {
            streamDataManager!!.getAvailableBufferSize()
        } else {
            0 // 未设置StreamDataManager，无可用数据
        }
    }

    /** 启动数据喂送定时器 */
    private fun startFeedTimer() {
        stopFeedTimer()

        // The runnable reposts itself after each tick. The loop ends once feedTimer is null or the
        // handler is gone. feedTimer is checked after feedDataToTrack because an error or a
        // completion inside that call stops the timer. A tick holds the lock that pause, stop and
        // release take, so none of them runs while it writes or reposts.
        feedTimer = Runnable {
            synchronized(this@AudioPlayManager) {
                if (audioHandler == null) {
                    Log.w(TAG, "AudioHandler已释放，停止喂食定时器")
                    feedTimer = null
                    return@Runnable
                }

                feedDataToTrack()

                // 重新调度下一次执行
                if (audioHandler != null && feedTimer != null) {
                    audioHandler!!.postDelayed(feedTimer!!, FEED_INTERVAL_MS)
                }
            }
        }

        // The first tick is posted with no delay; if there is no handler, nothing is scheduled.
        audioHandler?.post(feedTimer!!)
    }

    /** 停止数据喂送定时器 */
    private fun stopFeedTimer() {
        // removeCallbacks only drops queued posts; a tick that is already running finishes, sees
        // feedTimer null and does not repost.
        feedTimer?.let { timer -> audioHandler?.removeCallbacks(timer) }
        feedTimer = null
    }

    /** 喂送数据到音频播放器 */
    private fun feedDataToTrack() {
        // This runs when release has cleared the components while a tick was queued; stopping the
        // timer ends the loop.
        if (audioHandler == null || audioTrack == null) {
            Log.w(TAG, "音频组件已释放，停止数据喂食")
            stopFeedTimer()
            return
        }

        // 防止重复调用
        if (isFeedingData || isPaused || playbackState != PlaybackState.PLAYING) {
            // The tick still reposts after this return, so a paused loop keeps polling every 100
            // ms.
            return
        }

        isFeedingData = true

        try {
            // 计算可读取的数据大小
            val readSize =
                if (streamDataManager != null) minOf(MAX_SAMPLES_PER_FEED * 2, 8000) else 8000

            // 从StreamDataManager读取数据
            val pcmData = streamDataManager?.readData(readSize) ?: byteArrayOf()

            // An empty array means either that no data is ready or that no source is set, because
            // the elvis yields an empty array.
            if (pcmData.isNotEmpty()) {
                // 更新已调度的帧数
                scheduledFrameLock.lock()
                // For example, reading 8000 bytes of mono audio adds 4000 frames.
                try {
                    // This counts frames, as playbackHeadPosition does: 2 bytes per 16-bit sample.
                    scheduledFrameCount += pcmData.size / (2 * channelCount)
                } finally {
                    scheduledFrameLock.unlock()
                }

                // 直接写入AudioTrack
                val writeResult =
                    audioTrack?.write(pcmData, 0, pcmData.size) ?: 0
                // A negative result is an AudioTrack error code; handleError nulls feedTimer, so
                // the tick does not repost.
                if (writeResult < 0) {
                    Log.e(TAG, "写入音频数据失败: $writeResult")
                    handleError("音频数据写入失败: $writeResult")
                } else {
                    Log.v(TAG, "写入音频数据: $writeResult 字节")
                }

                // 检查是否需要通知缓冲区不足
                if (isBufferLow()) {
                    callbacks?.onBufferLow()
                }
            } else {
                // 没有可读数据，检查播放是否结束
                checkPlaybackCompletion()
            }
        } catch (e: Exception) {
            Log.e(TAG, "数据喂送失败", e)
            handleError("数据喂送失败: ${e.message}")
        } finally {
            // Cleared even after an exception, so later ticks are not blocked.
            isFeedingData = false
        }
    }

    /** 检查播放是否结束 */
    private fun checkPlaybackCompletion() {
        // For example, after three reads of 8000 bytes the count is 12000; an empty read with the
        // head at or past 12000 posts a recheck.
        scheduledFrameLock.lock()
        try {
            // 已有写入的数据时才检查播放位置
            if (scheduledFrameCount > 0) {
                val currentPosition = audioTrack?.playbackHeadPosition ?: 0
                if (currentPosition >= scheduledFrameCount) {
                    Log.i(TAG, "检测到播放完成")

                    // 延迟一段时间再确认播放结束
                    audioHandler!!.postDelayed({
                        // Each empty tick that finds the head past the count posts another
                        // recheck; the first one that finds PLAYING completes, and later ones see
                        // COMPLETED and do nothing.
                        synchronized(this@AudioPlayManager) {
                            // Data that arrives within the second keeps the state at PLAYING.
                            if (playbackState == PlaybackState.PLAYING && getAvailableBufferData() == 0) {
                                // 没有剩余数据，播放完成
                                playbackState = PlaybackState.COMPLETED
                                // The state stays COMPLETED rather than IDLE, so feedData will not
                                // auto-start again until stop resets it.
                                hasStartedPlaying = false
                                scheduledFrameCount = 0
                                stopFeedTimer()
                                callbacks?.onPlaybackStateChanged(playbackState)
                                Log.i(TAG, "播放完成状态已更新")
                            }
                        }
                    }, 1000) // 延迟1000ms
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查播放完成时出错", e)
        } finally {
            scheduledFrameLock.unlock()
        }
    }

    /** 检查缓冲区是否不足 */
    private fun isBufferLow(): Boolean {
        // 始终返回false，依靠数据阈值启动播放
        return false
    }

    /** 处理错误 */
    private fun handleError(error: String) {
        Log.e(TAG, "AudioPlayManager处理错误: $error")

        // Only stop or release move the state out of ERROR, and until then feedData's auto-start,
        // which needs IDLE, stays off.
        playbackState = PlaybackState.ERROR
        callbacks?.onError(error)
        callbacks?.onPlaybackStateChanged(playbackState)

        // 停止所有操作
        stopFeedTimer()
        if (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack?.stop()
        }
    }
}
