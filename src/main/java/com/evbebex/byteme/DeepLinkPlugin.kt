/*
 * Bridges Android deep links to Dart over a method channel. handleIntent stores each incoming link
 * URI as a string, pushes it to Dart as onDeeplink and passes it to an optional Kotlin callback,
 * while getDeeplink lets Dart pull the stored one later. register must run before a link arrives
 * for the push to reach Dart; the link is stored either way.
 */
package com.evbebex.byteme

import android.content.Intent
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class DeepLinkPlugin(private val flutterEngine: FlutterEngine) : MethodCallHandler {
    /**
     * Null before register and after unregister; handleIntent then skips the push to Dart.
     */
    private var channel: MethodChannel? = null
    private var deeplinkCallback: ((String) -> Unit)? = null
    /**
     * Holds only the most recent link; a new one overwrites it, and intents without data leave it
     * unchanged.
     */
    private var deeplink: String? = null

    companion object {
        private const val CHANNEL_NAME = "com.byteme.deeplink"
        private const val TAG = "DeepLinkPlugin"
    }

    fun register() {
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).apply {
            setMethodCallHandler(this@DeepLinkPlugin)
        }
        Log.d(TAG, "register()")
    }

    fun unregister() {
        channel?.setMethodCallHandler(null)
        channel = null
        Log.d(TAG, "unregister()")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.d(TAG, "onMethodCall: ${call.method}")
        when (call.method) {
            "getDeeplink" -> {
                // Answers the latest link, or null, so Dart can pull one that was pushed through
                // onDeeplink before it listened, as the launch link is.
                result.success(deeplink)
            }
            else -> result.notImplemented()
        }
    }

    // Activity의 onNewIntent에서 호출할 메서드
    fun handleIntent(intent: Intent?) {
        val uri = intent?.data
        Log.d(TAG, "handleIntent called, uri: $uri")
        if (uri != null) {
            Log.d(TAG, "handleIntent deeplink: $uri")
            deeplink = uri.toString()
            // Flutter로 직접 전달
            channel?.invokeMethod("onDeeplink", uri.toString())
            // 기존 콜백도 지원 (필요시)
            deeplinkCallback?.invoke(uri.toString())
        }
    }

    /**
     * Passing null stops the callback; it receives the same string that is sent to Dart.
     */
    fun setDeeplinkCallback(callback: ((String) -> Unit)?) {
        this.deeplinkCallback = callback
    }
}
