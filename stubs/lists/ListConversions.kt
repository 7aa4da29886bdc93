// Stand-in for the host's list helpers: turns a channel list into an array for intent extras.
package lists

object ListConversions {
    fun toArray(list: List<String>): Array<String> = list.toTypedArray()
}
