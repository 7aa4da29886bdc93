/*
 * An activity whose only job is to own a VpnChannelHandler built around itself.
 */
package net.sistersystems.smartnetwork.smart_network

import android.app.Activity
import app.vpn.VpnChannelHandler

class MainActivity : Activity() {
    // Answers the UI side's method calls.
    val handler = VpnChannelHandler(this)
}
