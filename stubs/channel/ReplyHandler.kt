// Stand-in for the host's platform-channel API: takes a reply message from the UI side.
package channel

interface ReplyHandler {
    fun onMessage(message: Any?)
}
