// Stand-in for the host's platform-channel API: the reply to one method call.
package response

interface MethodResult {
    fun success(result: Any?)
    fun notImplemented()
}
