/*
 * Bridges a Flutter method channel to a pair of native components: a stream data manager that
 * fetches PCM audio and an audio play manager that plays it. Calls from Dart arrive in
 * onMethodCall and are sent to handlers that act on the current pair. Events go the other way
 * through callbacks wired in setupCallbacks, which notifyFlutter posts to the main thread.
 * register must run before any traffic, and initialize must run before the other calls have any
 * effect, because it builds the pair through reinitialize.
 */
package com.evbebex.byteme

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 流式音频播放插件
 * 整合流数据管理，音频播放管理等模块
 */
class StreamAudioPlayerPlugin(private val flutterEngine: FlutterEngine) : MethodChannel.MethodCallHandler {
    
    companion object {
        private const val TAG = "StreamAudioPlayerPlugin"
        /**
         * One name serves both directions: incoming calls and outgoing invokeMethod events.
         */
        const val CHANNEL_NAME = "com.byteme.audio/streamplayer"
    }
    
    /**
     * Null before register and after unregister; notifications posted while it is null are
     * dropped.
     */
    private var channel: MethodChannel? = null
    
    // 当前活跃的组件
    private var currentStreamManager: StreamDataManager? = null
    /**
     * Null until the first initialize, so pause, resume, stop and release answer success without
     * doing anything before then.
     */
    private var currentPlayManager: AudioPlayManager? = null
    
    // 旧组件（重新初始化期间暂存）
    private var oldStreamManager: StreamDataManager? = null
    /**
     * Hold the previous pair only while reinitialize runs; they are null at every other time.
     */
    private var oldPlayManager: AudioPlayManager? = null
    
    /**
     * 注册插件
     */
    fun register() {
        Log.i(TAG, "注册StreamAudioPlayerPlugin")
        
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
        
        Log.i(TAG, "StreamAudioPlayerPlugin已注册")
    }
    
    /**
     * 注销插件
     */
    fun unregister() {
        Log.i(TAG, "注销StreamAudioPlayerPlugin")
        
        // The handler is detached before the components are released, so no new call arrives
        // during teardown.
        channel?.setMethodCallHandler(null)
        channel = null
        
        // 释放所有组件
        releaseAllComponents()
        
        // 清空组件引用
        currentStreamManager = null
        currentPlayManager = null
        oldStreamManager = null
        oldPlayManager = null
    }
    
    /**
     * 重新初始化插件，失败时恢复旧组件
     */
    fun reinitialize() {
        Log.i(TAG, "重新初始化StreamAudioPlayerPlugin")

        // 保存旧组件引用
        oldStreamManager = currentStreamManager
        oldPlayManager = currentPlayManager

        // The new pair is built and wired before the old one is released, so a failure in
        // construction or setupCallbacks can roll back. releaseOldComponents catches its own
        // exceptions, so this catch only sees errors from the steps before it.
        try {
            // 创建新组件
            currentStreamManager = StreamDataManager()
            currentPlayManager = AudioPlayManager()

            // 重新设置回调
            setupCallbacks()

            // 释放旧组件
            releaseOldComponents()

        } catch (e: Exception) {
            Log.e(TAG, "重新初始化失败", e)
            // 恢复旧组件
            currentStreamManager = oldStreamManager
            currentPlayManager = oldPlayManager
            oldStreamManager = null
            oldPlayManager = null
            // The old pair is restored and the exception rethrown; initialize turns it into
            // INIT_FAILED.
            throw e
        }
    }

    /**
     * 设置组件间的回调关系
     */
    private fun setupCallbacks() {
        // 设置流管理器与播放管理器的关联
        currentPlayManager?.setStreamDataManager(currentStreamManager)
        
        // 设置流管理器的回调
        currentStreamManager?.setChannelCallbacks(object : StreamDataManager.StreamCallbacks {
            // currentPlayManager is read when data arrives, not when the callback is created, so
            // data always goes to whichever play manager is current at that moment.
            override fun onDataReceived(pcmData: ByteArray) {
                // 将收到的PCM数据送入播放管理器
                currentPlayManager?.feedData(pcmData)
            }
            
            override fun onError(error: String) {
                handleError(error)
            }
            
            override fun onStreamConnected() {
                notifyFlutter("onStatusChanged", "connected")
            }
            
            override fun onStreamDisconnected() {
                notifyFlutter("onStatusChanged", "disconnected")
                // 通知播放管理器数据流已断开
                currentPlayManager?.onStreamDisconnected()
            }
            
            override fun onBufferUpdate(availableBytes: Int, totalBytes: Int) {
                notifyFlutter("onBufferProgress", mapOf(
                    "availableBytes" to availableBytes,
                    "totalBytes" to totalBytes
                ))
            }
        })
        
        // 设置播放管理器的回调
        currentPlayManager?.setChannelCallbacks(object : AudioPlayManager.PlayCallbacks {
            // Flutter sees only four strings, because COMPLETED is reported as "idle". The when
            // has no else, so any new PlaybackState value needs a branch here.
            override fun onPlaybackStateChanged(state: PlaybackState) {
                val stateString = when (state) {
                    PlaybackState.IDLE -> "idle"
                    PlaybackState.PLAYING -> "playing"
                    PlaybackState.PAUSED -> "paused"
                    PlaybackState.COMPLETED -> "idle"
                    PlaybackState.ERROR -> "error"
                }
                notifyFlutter("onStatusChanged", stateString)
            }
            
            override fun onError(error: String) {
                handleError(error)
            }
            
            override fun onBufferLow() {
                // Pulls more data from the stream manager when the player runs low, which closes
                // the feed loop with onDataReceived.
                currentStreamManager?.requestMoreData()
            }
        })
    }
    
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Most handlers catch their own exceptions; this outer catch reports anything else as
        // METHOD_ERROR with the stack trace.
        try {
            when (call.method) {
                "initialize" -> initialize(result)
                "playTextToVoice" -> playTextToVoice(call, result)
                "pause" -> pause(result)
                "resume" -> resume(result)
                "stop" -> stop(result)
                "release" -> release(result)
                "configureBackgroundPlayback" -> configureBackgroundPlayback(call, result)
                "setAudioSessionActive" -> setAudioSessionActive(call, result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "方法执行失败: ${call.method}", e)
            result.error("METHOD_ERROR", "方法执行失败: ${e.message}", e.stackTraceToString())
        }
    }
    
    /**
     * 初始化播放器
     */
    private fun initialize(result: MethodChannel.Result) {
        // Order matters: the pair is rebuilt first, then the play manager is initialized, then the
        // stream manager. If the play manager returns false, the stream manager is never
        // initialized, and the new pair stays current even though its setup failed.
        try {
            Log.i(TAG, "初始化音频播放器")
            
            // 重新初始化组件（支持多次调用）
            reinitialize()
            
            // 初始化播放管理器
            if (currentPlayManager?.initialize() == true) {
                // 初始化流管理器
                if (currentStreamManager?.initialize() == true) {
                    Log.i(TAG, "StreamAudioPlayerPlugin初始化成功")
                    result.success(null)
                } else {
                    result.error("INIT_FAILED", "数据流初始化失败", null)
                }
            } else {
                result.error("INIT_FAILED", "播放器初始化失败", null)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "初始化失败", e)
            result.error("INIT_FAILED", "初始化失败: ${e.message}", e.stackTraceToString())
        }
    }
    
    /**
     * 播放文本转语音
     */
    private fun playTextToVoice(call: MethodCall, result: MethodChannel.Result) {
        // Each required key (text, sessionId, url, token) must be present and a String. The first
        // one that is missing or of the wrong type ends the call with INVALID_ARGS.
        val args = call.arguments as? Map<*, *>
        if (args == null) {
            result.error("INVALID_ARGS", "缺少参数", null)
            return
        }
        
        val text = args["text"] as? String
        if (text == null) {
            result.error("INVALID_ARGS", "缺少text参数", null)
            return
        }
        
        val sessionId = args["sessionId"] as? String
        if (sessionId == null) {
            result.error("INVALID_ARGS", "缺少sessionId参数", null)
            return
        }
        
        val url = args["url"] as? String
        if (url == null) {
            result.error("INVALID_ARGS", "缺少url参数", null)
            return
        }

        val token = args["token"] as? String
        if (token == null) {
            result.error("INVALID_ARGS", "缺少token参数", null)
            return
        }
        
        // Falls back to 0 when the key is absent or not an Int. For example, a Dart int too large
        // for 32 bits arrives as a Long and becomes 0.
        val requestType = args["requestType"] as? Int ?: 0
        // Optional; null is passed through unchanged.
        val groupId = args["groupId"] as? String
        
        try {
            Log.i(TAG, "开始播放文本转语音: $text, requestType: $requestType")
            
            // 启动数据流
            if (currentStreamManager?.startStreaming(url, token, text, sessionId, requestType, groupId) == true) {
                result.success(null)
            } else {
                result.error("STREAM_FAILED", "启动数据流失败", null)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "播放失败", e)
            result.error("PLAY_FAILED", "播放失败: ${e.message}", e.stackTraceToString())
        }
    }
    
    /**
     * 暂停播放
     */
    private fun pause(result: MethodChannel.Result) {
        try {
            currentPlayManager?.pause()
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "暂停失败", e)
            result.error("PAUSE_FAILED", "暂停失败: ${e.message}", e.stackTraceToString())
        }
    }
    
    /**
     * 恢复播放
     */
    private fun resume(result: MethodChannel.Result) {
        try {
            currentPlayManager?.resume()
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "恢复失败", e)
            result.error("RESUME_FAILED", "恢复失败: ${e.message}", e.stackTraceToString())
        }
    }
    
    /**
     * 停止播放
     */
    private fun stop(result: MethodChannel.Result) {
        try {
            // 停止播放和数据流
            currentPlayManager?.stop()
            currentStreamManager?.stopStreaming()
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "停止失败", e)
            result.error("STOP_FAILED", "停止失败: ${e.message}", e.stackTraceToString())
        }
    }
    
    /**
     * 释放资源
     */
    private fun release(result: MethodChannel.Result) {
        try {
            // 释放所有资源
            currentPlayManager?.release()
            currentStreamManager?.release()
            
            result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "释放失败", e)
            result.error("RELEASE_FAILED", "释放失败: ${e.message}", e.stackTraceToString())
        }
    }
    
    /**
     * 配置后台播放 (Android暂不需要)
     */
    private fun configureBackgroundPlayback(call: MethodCall, result: MethodChannel.Result) {
        // Android平台暂不需要特殊处理
        result.success(null)
    }
    
    /**
     * 设置音频会话激活状态 (Android暂不需要)
     */
    private fun setAudioSessionActive(call: MethodCall, result: MethodChannel.Result) {
        // Android平台暂不需要特殊处理
        result.success(null)
    }
    
    /**
     * 通知Flutter
     */
    private fun notifyFlutter(method: String, arguments: Any) {
        // 确保在主线程中执行
        Handler(Looper.getMainLooper()).post {
            // invokeMethod is meant to run on the platform main thread, and the callbacks here may
            // fire on other threads, hence the post. channel is read when the task runs, so a task
            // that runs after unregister does nothing.
            try {
                channel?.invokeMethod(method, arguments)
            } catch (e: Exception) {
                Log.e(TAG, "发送通知到Flutter失败: $method", e)
            }
        }
    }
    
    /**
     * 处理错误
     */
    private fun handleError(error: String) {
        // Both messages are posted to the same looper in this order, so Flutter receives onError
        // before the "error" status.
        Log.e(TAG, "StreamAudioPlayerPlugin处理错误: $error")
        notifyFlutter("onError", error)
        notifyFlutter("onStatusChanged", "error")
    }
    
    /**
     * 释放所有组件资源
     */
    private fun releaseAllComponents() {
        Log.i(TAG, "释放所有组件资源")
        
        // 释放当前活跃组件
        currentStreamManager?.release()
        currentPlayManager?.release()
        
        // 释放旧组件
        releaseOldComponents()
    }

    /**
     * 释放旧组件
     */
    private fun releaseOldComponents() {
        Log.i(TAG, "释放旧组件资源")

        // Each old release has its own try, so a failure in one still lets the other run and lets
        // both references be cleared.
        try {
            // 释放旧组件
            oldStreamManager?.release()
        } catch (e: Exception) {
            Log.e(TAG, "释放旧Stream管理器失败", e)
        }

        try {
            oldPlayManager?.release()
        } catch (e: Exception) {
            Log.e(TAG, "释放旧Play管理器失败", e)
        }

        // 清空旧组件引用
        oldStreamManager = null
        oldPlayManager = null
    }
}
