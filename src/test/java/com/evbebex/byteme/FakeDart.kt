package com.evbebex.byteme

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList

/** Plays the Dart side of a messenger: calls its channels and keeps what native code sends it. */
class FakeDart(
    private val messenger: BinaryMessenger,
    onReceive: (Received) -> Unit = {},
) {
    data class Received(val channel: String, val method: String, val arguments: Any?)

    /** outcome is success, error or notImplemented; value is the result or the error code. */
    data class Reply(val outcome: String, val value: Any? = null, val message: String? = null)

    val received = CopyOnWriteArrayList<Received>()

    init {
        messenger.setDartReceiver { channel, method, arguments ->
            Received(channel, method, arguments).also { received.add(it); onReceive(it) }
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        messenger.callFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        })
        return reply ?: error("$channel $method gave no reply")
    }

    /** The arguments of each call native code sent on channel as method, in order. */
    fun sent(channel: String, method: String): List<Any?> =
        received.filter { it.channel == channel && it.method == method }.map { it.arguments }
}
