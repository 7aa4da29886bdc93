// Stand-in for the host's platform-channel API: answers the UI side's method calls.
package channel

import invocation.MethodCall
import response.MethodResult

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
