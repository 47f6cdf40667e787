/*
 * Tests the streaming player channel end to end. MockWebServer answers with SSE lines of Base64
 * PCM, and FakeDart calls initialize and playTextToVoice. The test then checks the HTTP request,
 * the status and progress calls Dart got, and every byte the shadow AudioTrack was given. Feeding
 * runs on a worker thread, so waitUntil advances the main looper until a condition holds.
 */
package com.evbebex.byteme

import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class StreamAudioPlayerPluginTest {
    private val channel = StreamAudioPlayerPlugin.CHANNEL_NAME
    private val server = MockWebServer()
    private val played = ByteArrayOutputStream()
    /**
     * The feed thread writes while the test reads, so both sides lock on played.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = FakeDart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger)

    /** 80,000 bytes of PCM, 2.5 s: more than the 64 KB that playback waits for. */
    private val pcm = Random(7).nextBytes(80_000)

    init {
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        controller.pause().stop().destroy()
        server.shutdown()
    }

    /** The PCM as SSE: the markers, a JSON line, and Base64 lines of which two in three lack their padding. */
    private fun sseOf(pcm: ByteArray): MockResponse {
        val lines = mutableListOf("<START_OF_MESSAGE>", """{"type":"meta"}""")
        var offset = 0
        var size = 3000
        while (offset < pcm.size) {
            val end = minOf(offset + size, pcm.size)
            lines += Base64.getEncoder().encodeToString(pcm.copyOfRange(offset, end)).trimEnd('=')
            offset = end
            // Sizes cycle through 3000, 3001 and 3002. 3000 is a multiple of 3, so its Base64 has
            // no padding. 3001 and 3002 leave 1 and 2 bytes over, so trimEnd strips their "==" and
            // "=".
            size = if (size == 3002) 3000 else size + 1
        }
        lines += "<END_OF_MESSAGE>"
        return sse(lines)
    }

    private fun sse(lines: List<String>) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(lines.joinToString("") { "data: $it\n\n" })

    private fun play(extra: Map<String, Any?> = emptyMap()): FakeDart.Reply {
        assertEquals("success", dart.call(channel, "initialize").outcome)
        val args = mapOf("text" to "Hello there", "sessionId" to "s-1", "url" to server.url("/tts").toString(), "token" to "t0k")
        return dart.call(channel, "playTextToVoice", args + extra)
    }

    private fun statuses() = dart.sent(channel, "onStatusChanged")

    /** Lets time pass, 100 ms a step, until condition holds; the feed loop runs on its own thread. */
    private fun waitUntil(condition: () -> Boolean) {
        // 300 steps of 100 ms allow 30 s of looper time, and the 10 ms sleep gives the worker
        // thread real time to run.
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // The condition is checked once more so a timeout fails with everything Dart received.
        assertTrue("timed out; Dart got ${dart.received}", condition())
    }

    @Test
    fun postedTextIsStreamedBufferedAndPlayedOut() {
        server.enqueue(sseOf(pcm))
        assertEquals("success", play().outcome)

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("Bearer t0k", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals(listOf("Hello there", "s-1", true), listOf(body["text"], body["sessionId"], body["stream"]))

        // Both must arrive, but disconnected is filtered out below, so only connected, playing and
        // idle are held to an order.
        waitUntil { "idle" in statuses() && "disconnected" in statuses() }
        assertEquals(listOf("connected", "playing", "idle"), statuses().filter { it != "disconnected" })
        // The last progress report must count all 80,000 bytes, so every Base64 line, padded or
        // not, was decoded.
        val progress = dart.sent(channel, "onBufferProgress").last() as Map<*, *>
        assertEquals(pcm.size, progress["totalBytes"])
        assertArrayEquals(pcm, synchronized(played) { played.toByteArray() })
    }

    @Test
    fun anchorModeSendsGetWithSessionAndGroup() {
        server.enqueue(sseOf(pcm))
        // requestType 1 turns the POST into a GET that carries sessionId and groupId as query
        // parameters.
        play(mapOf("requestType" to 1, "groupId" to "g-9"))

        val request = server.takeRequest()
        assertEquals("GET", request.method)
        assertEquals("s-1", request.requestUrl!!.queryParameter("sessionId"))
        assertEquals("g-9", request.requestUrl!!.queryParameter("groupId"))
        assertEquals("Bearer t0k", request.getHeader("Authorization"))
        waitUntil { "playing" in statuses() }
    }

    @Test
    fun pauseResumeStopAndRelease() {
        // The first 100 KB (about 75 KB of PCM) come at once; the rest waits, so stop cancels an open stream.
        server.enqueue(sseOf(pcm).throttleBody(100_000, 3, TimeUnit.SECONDS))
        play()
        waitUntil { "playing" in statuses() }

        // After the looper drains, each call's status must be the newest onStatusChanged.
        for ((method, status) in listOf("pause" to "paused", "resume" to "playing", "stop" to "idle")) {
            assertEquals("success", dart.call(channel, method).outcome)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(status, statuses().last())
        }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a cancelled stream is no error", emptyList<Any?>(), dart.sent(channel, "onError"))
        for (method in listOf("release", "configureBackgroundPlayback", "setAudioSessionActive")) {
            assertEquals(method, "success", dart.call(channel, method).outcome)
        }
    }

    @Test
    fun errorsReachDart() {
        // Called without a url, even before initialize, it must answer INVALID_ARGS with a message
        // naming url.
        val missingUrl = dart.call(channel, "playTextToVoice", mapOf("text" to "a", "sessionId" to "s", "token" to "t"))
        assertEquals("INVALID_ARGS", missingUrl.value)
        assertTrue(missingUrl.message!!.contains("url"))

        // A line starting with ERROR: must put its JSON into the single onError, and the very next
        // call Dart gets must be status error.
        server.enqueue(sse(listOf("<START_OF_MESSAGE>", """ERROR:{"code":400}""")))
        play()
        waitUntil { "error" in statuses() }
        assertTrue(dart.sent(channel, "onError").single().toString().contains("""{"code":400}"""))
        val errorAt = dart.received.indexOfFirst { it.method == "onError" }
        assertEquals("error", dart.received[errorAt + 1].arguments)

        // A 401 with no SSE body must give a second onError.
        server.enqueue(MockResponse().setResponseCode(401))
        play()
        waitUntil { dart.sent(channel, "onError").size == 2 }
    }
}
