// Stand-in for the host's key-event responder, which the host hands in.
package keyevent

interface KeyEventResponseHandler {
    fun onResponse(isEventHandled: Boolean)
}
