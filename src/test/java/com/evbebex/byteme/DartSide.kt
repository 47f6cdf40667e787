package com.evbebex.byteme

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The example that plays the Dart side of the app (not a test; surefire's default pattern leaves it
 * out). It launches MainActivity, runs a script of calls and prints each reply and each call that
 * native code sends to Dart:
 *
 *     mvn -q test -Dtest=DartSide -Dscript=FILE [-Ddeeplink=URI] [-Dplayed=FILE]
 *
 * Script lines: `call CHANNEL METHOD [JSON object]` (a string value `@path` stands for the bytes of
 * that file), `intent URI`, `wait MS`. Every byte that reaches an AudioTrack is appended to `played`.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        System.getProperty("played")?.let { path ->
            val out = FileOutputStream(path, true)
            ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(out) { out.write(data) } }
        }
        val launch = Intent(Intent.ACTION_VIEW, System.getProperty("deeplink")?.let(Uri::parse))
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val dart = FakeDart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger) {
            println("<- ${it.channel} ${it.method} ${it.arguments}")
        }

        for (line in File(System.getProperty("script")).readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    val arguments = words.getOrNull(3)?.let { toArguments(JSONObject(it)) }
                    val reply = dart.call(words[1], words[2], arguments)
                    val shown = when (reply.outcome) {
                        "error" -> "error ${reply.value} ${reply.message}"
                        "success" -> "success ${reply.value}"
                        else -> reply.outcome
                    }
                    println("-> ${words[1]} ${words[2]} $shown")
                    shadowOf(Looper.getMainLooper()).idle()
                }
                "intent" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
                "wait" -> repeat(words[1].toInt() / 10) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                    Thread.sleep(10)
                }
                else -> error("unknown script line: $line")
            }
        }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** JSON as Dart's codec hands it over: maps, lists, numbers, strings, and `@path` as the file's bytes. */
    private fun toArguments(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toArguments(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toArguments(value.get(it)) }
        is String -> if (value.startsWith("@")) File(value.substring(1)).readBytes() else value
        JSONObject.NULL -> null
        else -> value
    }
}
