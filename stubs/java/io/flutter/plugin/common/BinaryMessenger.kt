// Stand-in for Flutter's BinaryMessenger (the host program is not rebuilt here). Messages are
// passed as objects, not encoded. Native code sets a handler per channel name; the Dart side calls
// a channel with callFromDart and receives what native code sends through setDartReceiver. As
// Flutter's channel buffers do, calls sent before the Dart side listens wait for it.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val waitingForDart = ArrayList<Triple<String, String, Any?>>()
    private var dartReceiver: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        synchronized(this) { if (handler == null) handlers.remove(channel) else handlers[channel] = handler }
    }

    fun hasHandler(channel: String): Boolean = synchronized(this) { handlers.containsKey(channel) }

    /** A call from the Dart side; a channel without a handler answers notImplemented. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = synchronized(this) { handlers[channel] }
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    /** A call from native code to the Dart side. */
    fun sendToDart(channel: String, method: String, arguments: Any?) {
        val receiver = synchronized(this) {
            if (dartReceiver == null) waitingForDart.add(Triple(channel, method, arguments))
            dartReceiver
        }
        receiver?.invoke(channel, method, arguments)
    }

    fun setDartReceiver(receiver: (channel: String, method: String, arguments: Any?) -> Unit) {
        val waiting = synchronized(this) {
            dartReceiver = receiver
            waitingForDart.toList().also { waitingForDart.clear() }
        }
        waiting.forEach { (channel, method, arguments) -> receiver(channel, method, arguments) }
    }
}
