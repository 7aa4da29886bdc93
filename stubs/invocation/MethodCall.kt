// Stand-in for the host's platform-channel API: one method call from the UI side.
package invocation

class MethodCall(val method: String, val arguments: Any?) {
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}
