// Stand-in for Flutter's MethodCall (the host program is not rebuilt here): a method name and its
// arguments, as the Dart side sent them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value of key when the arguments are a Map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
