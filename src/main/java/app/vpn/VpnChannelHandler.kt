/*
 * Bridges named method calls from a message channel to Android: it starts or stops
 * SmartNetworkService through intents, asks for VPN consent, and queries or launches installed
 * packages. Each branch reads its arguments from the MethodCall and answers through the
 * MethodResult. onMethodCall uses the target as a MainActivity for the package manager and
 * activity launches. onMessage reads a "handled" flag from a JSON reply and passes it on as a
 * boolean.
 */
package app.vpn

import android.content.Intent
import android.net.VpnService
import android.util.Log
import channel.MethodCallHandler
import channel.ReplyHandler
import invocation.MethodCall
import keyevent.KeyEventResponseHandler
import net.sistersystems.smartnetwork.smart_network.App
import net.sistersystems.smartnetwork.smart_network.MainActivity
import net.sistersystems.smartnetwork.smart_network.SmartNetworkService
import org.json.JSONException
import org.json.JSONObject
import response.MethodResult

/**
 * The target is cast at each use, so a wrong type fails only when a call or message arrives.
 */
class VpnChannelHandler(private val target: Any) : MethodCallHandler, ReplyHandler {

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val activity = target as MainActivity

        when (call.method) {
            "startTunnel" -> {
                val appCtx = App.appContext
                // The arguments must be a map. A missing or non-String "ip" or a missing
                // "localSocks5Enabled" throws before any reply. An absent prefix, decision or
                // socksPort falls back to 32, 0 or 1080, and absent app lists become empty.
                val data = (call.arguments as Map<*, *>)

                val ip = data["ip"] as String
                val prefix = (data["prefix"] as Int?) ?: 32
                val decision = (data["defaultDecision"] as Int?) ?: 0
                @Suppress("UNCHECKED_CAST")
                val toTun = (data["toTunApps"] as? List<String>) ?: emptyList()
                @Suppress("UNCHECKED_CAST")
                val lock = (data["lockApps"] as? List<String>) ?: emptyList()

                val localSocks5Enabled = (data["localSocks5Enabled"] as Boolean)
                val socksPort = (data["socksPort"] as Int?) ?: 1080

                val intent = Intent(appCtx, SmartNetworkService::class.java).apply {
                    putExtra("ip", ip)
                    putExtra("prefix", prefix)
                    putExtra("decision", decision)
                    // The lists are turned into arrays so they travel as String array extras.
                    putExtra("toTun", toTun.toTypedArray())
                    putExtra("lock", lock.toTypedArray())
                    putExtra("socks", localSocks5Enabled)
                    putExtra("socks_port", socksPort)
                }
                // startService returns at once, so true means only that the intent was sent, not
                // that the tunnel is up.
                appCtx.startService(intent)
                result.success(true)
            }

            "stopTunnel" -> {
                val appCtx = App.appContext
                val intent = Intent(appCtx, SmartNetworkService::class.java).apply {
                    // The stop request carries no extras; the service must tell it apart from a
                    // start by this action.
                    action = "ru.net.smart.ACTION_STOP_TUNNEL"
                }
                appCtx.startService(intent)
                result.success(true)
            }

            "prepareVpn" -> {
                // prepare returns null when consent is already held. Otherwise the consent screen
                // opens with request code 100 and the reply is false, so the outcome arrives
                // through the activity result.
                val intent = VpnService.prepare(activity)
                if (intent != null) {
                    activity.startActivityForResult(intent, 100)
                    result.success(false)
                } else {
                    result.success(true)
                }
            }

            "openApp" -> {
                val packageName = call.argument("packageName") as String?
                if (packageName != null) {
                    try {
                        // This is null for a package with no launchable activity, which is also
                        // reported as false.
                        val intent = activity.packageManager.getLaunchIntentForPackage(packageName)
                        if (intent != null) {
                            activity.startActivity(intent)
                            result.success(true)
                        } else {
                            result.success(false)
                        }
                    } catch (_: Exception) {
                        result.success(false)
                    }
                } else result.success(false)
            }

            "isAppInstalled" -> {
                val packageName = call.argument("packageName") as String?
                if (packageName != null) {
                    try {
                        // The info itself is unused; only whether the lookup throws matters.
                        activity.packageManager.getApplicationInfo(packageName, 0)
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                } else result.success(false)
            }

            "getUidForPackage" -> {
                // Unlike the other branches, the argument here is the bare package name, not a
                // map. An unknown package yields null.
                val packageName = call.arguments as String
                try {
                    val uid = activity.packageManager.getApplicationInfo(packageName, 0).uid
                    result.success(uid)
                } catch (_: Exception) {
                    result.success(null)
                }
            }

            else -> result.notImplemented()
        }
    }

    override fun onMessage(message: Any?) {
        // This stays false when the message is null or "handled" cannot be read as a boolean.
        var isConsumed = false
        if (message != null) {
            try {
                val jsonMessage = message as JSONObject
                isConsumed = jsonMessage.getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((target as VpnChannelHandler).target as KeyEventResponseHandler).onResponse(isConsumed)
    }
}
