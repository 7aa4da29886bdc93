/*
 * Each start command drops the previous tunnel, then either stops the service on the stop action
 * or establishes an interface at the ip and prefix extras with a default route.
 */
package net.sistersystems.smartnetwork.smart_network

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.Inet6Address
import java.net.InetAddress

// Opens and closes the tunnel interface only. The packet engine that the extras decision, toTun,
// lock, socks and socks_port are meant for is not in this code base.
class SmartNetworkService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        tunnel?.close()
        tunnel = null
        if (intent.action == "ru.net.smart.ACTION_STOP_TUNNEL") {
            stopSelf()
        } else {
            val ip = InetAddress.getByName(intent.getStringExtra("ip"))
            val anyAddress = InetAddress.getByName(if (ip is Inet6Address) "::" else "0.0.0.0")
            tunnel = Builder().addAddress(ip, intent.getIntExtra("prefix", 32))
                .addRoute(anyAddress, 0).establish()
        }
        return START_NOT_STICKY
    }
}
