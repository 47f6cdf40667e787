/*
 * Receives audio as Base64 text over a server-sent-events connection, decodes it to PCM bytes and
 * stores it in a ring buffer that a consumer drains with readData. Call initialize first so the
 * buffer exists, then setChannelCallbacks, then startStreaming. startStreaming builds a GET or a
 * JSON POST request and opens the event source on a fresh OkHttp client; each event's data then
 * goes through processSSELine on OkHttp's thread. Decoded chunks are written to the buffer,
 * counted under statsLock and reported through StreamCallbacks. stopStreaming and release tear the
 * connection down, and an ERROR: line from the server also stops the stream.
 */
package com.evbebex.byteme

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject

/**
 * 流式数据管理器
 * 负责接收服务器推送的音频流数据，并管理环形缓冲区
 */
class StreamDataManager {
    
    companion object {
        private const val TAG = "StreamDataManager"
        // 启动缓冲阈值（16KB）
        private const val START_BUFFER_THRESHOLD = 16 * 1024
    }
    
    // 回调接口
    interface StreamCallbacks {
        /**
         * These methods are called from OkHttp's threads while streaming, but onError can also
         * fire on the caller's thread from startStreaming when the request cannot be built or
         * started.
         */
        fun onDataReceived(pcmData: ByteArray)
        fun onStreamConnected()
        fun onStreamDisconnected()
        fun onError(error: String)
        fun onBufferUpdate(availableBytes: Int, totalBytes: Int)
    }
    
    // 环形缓冲区
    private var ringBuffer: RingBuffer? = null
    /**
     * Capacity handed to RingBuffer in initialize and reported by getTotalBufferSize; 10 * 1024 *
     * 1024 is 10,485,760 bytes.
     */
    private val bufferSize = 10 * 1024 * 1024 // 10MB
    
    // HTTP客户端
    private var okHttpClient: OkHttpClient? = null
    
    // SSE连接
    @Volatile
    private var eventSource: EventSource? = null

    
    // 回调接口
    private var callbacks: StreamCallbacks? = null
    
    // 状态管理
    private var isStreaming = false
    
    // 统计信息（使用锁保护）
    private val statsLock = ReentrantLock()
    /**
     * These hold the bytes the ring buffer accepted and the chunks written for the current stream;
     * resetState zeroes them at each startStreaming, and release zeroes them under statsLock.
     */
    private var totalPcmBytes = 0
    private var chunkCount = 0
    
    /**
     * 初始化流式数据管理器
     */
    fun initialize(): Boolean {
        // If allocating the buffer throws, the exception is logged, false is returned and
        // ringBuffer keeps its previous value.
        return try {
            Log.i(TAG, "初始化StreamDataManager")
            
            // 创建环形缓冲区
            ringBuffer = RingBuffer(bufferSize)
            
            true.also { Log.i(TAG, "StreamDataManager初始化成功") }
        } catch (e: Exception) {
            Log.e(TAG, "StreamDataManager初始化失败", e)
            false
        }
    }
    
    /**
     * 设置回调函数
     */
    fun setChannelCallbacks(callbacks: StreamCallbacks) {
        // Replaces any earlier callbacks; release sets them back to null, so they must be set
        // again after a release.
        this.callbacks = callbacks
    }
    
    /**
     * 启动流式数据接收
     */
    fun startStreaming(url: String, token: String, text: String, sessionId: String, requestType: Int = 0, groupId: String? = null): Boolean {
        // Returns true once the event source has been requested, not once it is open; the open is
        // reported later through onStreamConnected and connection failures through onError.
        return try {
            // Only one connection is kept at a time: a running one is stopped first, so its late
            // failure is ignored by the identity check in onFailure.
            if (isStreaming) {
                Log.w(TAG, "已在接收流数据，先停止现有连接")
                stopStreaming()
            }
            
            // 重置状态
            resetState()
            
            // 构建请求
            val request = buildRequest(url, token, text, sessionId, requestType, groupId)
            // A null request means buildTTSRequest or buildAnchorRequest failed and already logged
            // the cause; no client or connection is created in that case.
            if (request == null) {
                Log.e(TAG, "构建请求失败")
                callbacks?.onError("构建请求失败")
                return false
            }
            
            // 创建OkHttp客户端
            okHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            
            // 发起SSE请求
            startSSEConnection(request)
            
            isStreaming = true
            Log.i(TAG, "启动流式数据接收: $sessionId, requestType: $requestType")
            true
        } catch (e: Exception) {
            Log.e(TAG, "启动流式数据失败", e)
            callbacks?.onError("启动流式数据失败: ${e.message}")
            false
        }
    }
    
    /**
     * 停止流式数据接收
     */
    fun stopStreaming() {
        try {
            Log.i(TAG, "停止流式数据接收")
            
            // Cleared first so the stream counts as stopped even if the cancel steps below throw.
            isStreaming = false
            
            // The field is cleared before the cancel, so the failure that the cancel raises on
            // OkHttp's thread finds the connection no longer current.
            // 取消SSE连接
            val cancelledSource = eventSource
            eventSource = null
            cancelledSource?.cancel()
            
            // 取消所有网络请求
            okHttpClient?.let { client ->
                try {
                    // 取消所有pending的网络请求
                    client.dispatcher.cancelAll()
                    Log.i(TAG, "已取消所有网络请求")
                } catch (e: Exception) {
                    Log.e(TAG, "取消网络请求时出错", e)
                }
            }
            // startStreaming builds a new client for every stream, so the old one is dropped here;
            // cancelAll only affects calls on this client's dispatcher.
            okHttpClient = null
            
        } catch (e: Exception) {
            Log.e(TAG, "停止流式数据时出错", e)
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        Log.i(TAG, "释放StreamDataManager资源")
        
        // Stopping comes first so the connection is ended before the buffer and callbacks are
        // dropped.
        stopStreaming()
        
        // 清理环形缓冲区
        ringBuffer?.clear()
        // With no buffer, later writes count as 0 bytes and readData returns an empty array until
        // initialize runs again.
        ringBuffer = null
        
        callbacks = null

        
        // 重置统计信息
        statsLock.lock()
        try {
            totalPcmBytes = 0
            chunkCount = 0
        } finally {
            statsLock.unlock()
        }
    }
    
    /**
     * 请求更多数据（当缓冲区不足时）
     */
    fun requestMoreData() {
        // SSE连接会自动推送数据，不需要手动请求
        // 管理器将继续接收推送的音频数据
        Log.d(TAG, "请求更多数据，缓冲区可用: ${ringBuffer?.getAvailableData() ?: 0} 字节")
        // 不再做任何处理，SSE连接会自动处理数据流
    }
    
    /**
     * 构建请求 -- 响应参数 requestType
     */
    private fun buildRequest(url: String, token: String, text: String, sessionId: String, requestType: Int, groupId: String?): Request? {
        // Only requestType 1 selects the GET request with query parameters; 0, the default, and
        // every other value send the text as a JSON POST body.
        return if (requestType == 1) {
            // 主播模式：GET请求
            buildAnchorRequest(url, token, sessionId, groupId)
        } else {
            // 其他模式：POST请求
            buildTTSRequest(url, token, text, sessionId)
        }
    }

    
    /**
     * 构建TTS POST请求
     */
    private fun buildTTSRequest(url: String, token: String, text: String, sessionId: String): Request? {
        return try {
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            if (mediaType == null) {
                Log.e(TAG, "创建MediaType失败")
                return null
            }
            
            // 使用JSONObject构建JSON字符串
            val jsonObject = JSONObject().apply {
                put("text", text) // 如果text包含特殊字符，JSONObject会自动处理转义
                put("sessionId", sessionId)
                put("stream", true)
            }
            // The body carries text, sessionId and stream=true, while the token goes in the
            // Authorization header.
            val jsonString = jsonObject.toString()
            
            Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "text/event-stream")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Connection", "keep-alive")
                .post(jsonString.toRequestBody(mediaType))
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "构建TTS请求失败", e)
            null
        }
    }
    
    /**
     * 构建主播模式GET请求
     */
    private fun buildAnchorRequest(url: String, token: String, sessionId: String, groupId: String?): Request? {
        return try {
            // 构建带查询参数的URL
            val uriBuilder = Uri.parse(url).buildUpon()
            uriBuilder.appendQueryParameter("sessionId", sessionId)
            // sessionId is always appended but groupId only when non-empty; for example sessionId
            // s1 and groupId g2 add ?sessionId=s1&groupId=g2 to the parsed url.
            if (!groupId.isNullOrEmpty()) {
                uriBuilder.appendQueryParameter("groupId", groupId)
            }
            val finalUrl = uriBuilder.toString()
            
            Request.Builder()
                .url(finalUrl)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Accept", "text/event-stream")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Connection", "keep-alive")
                .build()
        } catch (e: Exception) {
            // An invalid url makes Request.Builder.url throw; the exception ends up here, and null
            // is returned so startStreaming reports the failure.
            Log.e(TAG, "构建主播模式请求失败", e)
            null
        }
    }
    
    /**
     * 启动SSE连接
     */
    private fun startSSEConnection(request: Request) {
        // Nothing happens without a client; startStreaming creates one just before calling this.
        okHttpClient?.let { client ->
            val eventSourceListener = object : EventSourceListener() {
                // Listener methods run on OkHttp's background threads, so the StreamCallbacks
                // calls made here and in processSSELine happen off the caller's thread.
                override fun onOpen(eventSource: EventSource, response: Response) {
                    Log.i(TAG, "SSE连接已打开")
                    callbacks?.onStreamConnected()
                }
                
                // Only the data field is used; id and event type are ignored, and each event's
                // data is handled as a single line.
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    // 处理接收到的数据
                    processSSEData(data)
                }
                
                // A server-side close clears isStreaming and reports onStreamDisconnected; unlike
                // onFailure, this does not check which connection closed.
                override fun onClosed(eventSource: EventSource) {
                    Log.i(TAG, "SSE连接已关闭")
                    isStreaming = false
                    callbacks?.onStreamDisconnected()
                }
                
                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                    // A connection that stop or a new stream cancelled is no longer current.
                    if (eventSource !== this@StreamDataManager.eventSource) return
                    Log.e(TAG, "SSE连接失败", t)
                    isStreaming = false
                    callbacks?.onError("SSE连接失败: ${t?.message ?: "未知错误"}")
                }
            }
            
            // The returned source is stored so that stopStreaming can cancel it and onFailure can
            // recognise the current connection.
            eventSource = EventSources.createFactory(client).newEventSource(request, eventSourceListener)
        }
    }
    
    /**
     * 处理SSE数据
     */
    private fun processSSEData(data: String) {
        try {
            // 直接处理每一行
            processSSELine(data)
        } catch (e: Exception) {
            Log.e(TAG, "处理SSE数据失败", e)
            callbacks?.onError("处理SSE数据失败: ${e.message}")
        }
    }
    
    /**
     * 处理单个SSE数据行
     */
    private fun processSSELine(line: String) {
        // Branches are tested in order, so a line is treated as audio only when it is not a
        // marker, does not start with ERROR: and does not start with {.
        when {
            // 跳过特殊标记
            line == "<START_OF_MESSAGE>" || line == "<END_OF_MESSAGE>" -> return
            
            // 处理错误消息
            line.startsWith("ERROR:") -> {
                // Everything after the six-character prefix is passed on as the error text, so
                // ERROR:quota yields quota.
                val errorJson = line.substring(6) // 移除"ERROR:"前缀
                handleSSEError(errorJson)
            }
            
            // 处理JSON数据行
            line.startsWith("{") -> {
                // JSON格式的数据行直接忽略
                return
            }
            
            // 处理音频数据行
            else -> {
                // 移除所有空白字符，确保Base64字符串完整
                val cleanBase64 = line.replace(Regex("\\s+"), "")
                
                // A line made only of whitespace becomes empty here and is dropped without any
                // callback.
                if (cleanBase64.isEmpty()) {
                    return
                }
                
                // 添加必要的Base64填充，使长度为4的倍数
                val paddedBase64 = if (cleanBase64.length % 4 != 0) {
                    // Pads to the next multiple of four: a 10-character string has remainder 2 and
                    // gets ==, while a 12-character one is left unchanged.
                    val paddingNeeded = 4 - (cleanBase64.length % 4)
                    cleanBase64 + "=".repeat(paddingNeeded)
                } else {
                    cleanBase64
                }
                
                try {
                    // 解码Base64数据
                    val pcmData = Base64.decode(paddedBase64, Base64.DEFAULT)
                    
                    if (pcmData.isNotEmpty()) {
                        // 写入环形缓冲区（自动处理缓冲区满的情况）
                        val bytesWritten = ringBuffer?.write(pcmData) ?: 0
                        
                        // Stats and callbacks follow only when the buffer accepted bytes; with no
                        // buffer, before initialize or after release, the chunk is dropped without
                        // notice.
                        if (bytesWritten > 0) {
                            // 更新统计信息（线程安全）
                            statsLock.withLock {
                                totalPcmBytes += bytesWritten
                                chunkCount++
                            }
                            
                            // 立即通知回调
                            callbacks?.onDataReceived(pcmData)
                            
                            // 更新缓冲区状态
                            val availableBytes = ringBuffer?.getAvailableData() ?: 0
                            // onDataReceived above receives the whole decoded chunk; the second
                            // value here is the running total written for this stream, not the
                            // buffer capacity.
                            callbacks?.onBufferUpdate(availableBytes, totalPcmBytes)
                            
                            Log.d(TAG, "收到音频数据: ${pcmData.size} 字节, 缓冲区可用: $availableBytes")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Base64解码失败", e)
                    callbacks?.onError("Base64解码失败: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 处理SSE错误消息
     */
    private fun handleSSEError(errorJson: String) {
        Log.e(TAG, "SSE错误: $errorJson")
        // stopStreaming clears eventSource before cancelling, so the failure that the cancel
        // raises is ignored in onFailure and the server's message is reported by the onError
        // below.
        stopStreaming()
        callbacks?.onError("SSE错误: $errorJson")    
    }
    
    /**
     * 重置状态
     */
    private fun resetState() {
        // Runs before each new connection so bytes and counts from an earlier stream do not carry
        // over; a missing buffer is skipped.
        ringBuffer?.clear()
        totalPcmBytes = 0
        chunkCount = 0
    }
    
    /**
     * 获取可用缓冲区大小
     */
    fun getAvailableBufferSize(): Int {
        return ringBuffer?.getAvailableData() ?: 0
    }
    
    /**
     * 获取总缓冲区大小
     */
    fun getTotalBufferSize(): Int {
        return bufferSize
    }
    
    /**
     * 从缓冲区读取数据
     */
    fun readData(maxLength: Int): ByteArray {
        // Delegates to RingBuffer.read, and returns an empty array when there is no buffer, that
        // is, before initialize or after release.
        return ringBuffer?.read(maxLength) ?: ByteArray(0)
    }
    

}
