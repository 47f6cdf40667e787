/*
 * Hosts the Flutter app. On engine setup it creates and registers the deep-link plugin and two
 * audio plugins, and answers a Dart request to initialize Firebase. It feeds the launch intent and
 * later intents to the deep-link plugin, and unregisters and drops the plugins on engine cleanup.
 */
package com.evbebex.byteme

import android.os.Bundle
import android.content.Intent
import androidx.core.view.WindowCompat
import com.google.firebase.FirebaseApp
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Hosts the Flutter engine and owns its plugins. Their lifetime runs from configureFlutterEngine
 * to cleanUpFlutterEngine.
 */
class MainActivity : FlutterActivity() {
    private var deepLinkPlugin: DeepLinkPlugin? = null
    private var streamAudioPlayerPlugin: StreamAudioPlayerPlugin? = null
    private var audioPlayerPlugin: AudioPlayerPlugin? = null

    companion object {
        private const val FIREBASE_INIT_CHANNEL = "com.evbebex.byteme/firebase_init"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the Flutter view draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // DeepLinkPlugin 등록
        deepLinkPlugin = DeepLinkPlugin(flutterEngine).apply {
            register()
        }

        // 초기 intent가 있다면 처리
        deepLinkPlugin?.handleIntent(intent)
        
        // StreamAudioPlayerPlugin 등록
        streamAudioPlayerPlugin = StreamAudioPlayerPlugin(flutterEngine).apply {
            register()
        }

        audioPlayerPlugin = AudioPlayerPlugin(flutterEngine).apply {
            register()
        }

        // Firebase MethodChannel 설정
        setupFirebaseMethodChannel(flutterEngine)
    }
    
    private fun setupFirebaseMethodChannel(flutterEngine: FlutterEngine) {
        // The channel is not kept in a field; its handler stays attached to the engine's
        // messenger.
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            FIREBASE_INIT_CHANNEL
        )
        
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> {
                    initializeFirebase(result)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }
    
    private fun initializeFirebase(result: MethodChannel.Result) {
        try {
            FirebaseApp.initializeApp(this)
            result.success(true)
        } catch (e: Exception) {
            // Any exception is reported to Dart as INIT_ERROR instead of propagating, and the
            // message carries the cause's text.
            result.error("INIT_ERROR", "Failed to initialize Firebase: ${e.message}", null)
        }
    }

    // Activity가 이미 실행 중일 때 새로운 intent를 처리
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The plugin is null once the engine has been cleaned up, and the new link is then
        // dropped.
        deepLinkPlugin?.handleIntent(intent)
    }

    // FlutterEngine cleanup
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        deepLinkPlugin?.unregister()
        // Each plugin is set to null after unregistering, so a later configureFlutterEngine builds
        // fresh instances.
        deepLinkPlugin = null
        streamAudioPlayerPlugin?.unregister()
        streamAudioPlayerPlugin = null
        audioPlayerPlugin?.unregister()
        audioPlayerPlugin = null
    }
}
