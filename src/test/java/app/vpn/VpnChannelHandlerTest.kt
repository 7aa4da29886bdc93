/*
 * Drives MainActivity's handler under Robolectric with the UI side's calls, records each reply
 * through a MethodResult, and then inspects what the call started: service intents with their
 * extras, activities for consent or launching, and package-manager answers. Service intents are
 * fed back into a freshly created SmartNetworkService to check whether it stops itself. The
 * key-event test builds handlers without an activity to check how replies are forwarded.
 */
package app.vpn

import android.content.Intent
import android.content.pm.*
import invocation.MethodCall
import keyevent.KeyEventResponseHandler
import net.sistersystems.smartnetwork.smart_network.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import response.MethodResult

// Launches MainActivity and sends it the UI side's calls.
@RunWith(RobolectricTestRunner::class)
class VpnChannelHandlerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun call(method: String, arguments: Any? = null): Any? {
        // Stays as this marker when the handler answers neither way, so a silent handler fails the
        // equality checks.
        var reply: Any? = "no reply"
        activity.handler.onMethodCall(MethodCall(method, arguments), object : MethodResult {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /**
     * Removes and returns the oldest intent passed to startService, so successive calls walk the
     * starts in order.
     */
    private fun startedService() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    /**
     * Runs the intent through onCreate and onStartCommand and reports whether the service called
     * stopSelf.
     */
    private fun stopsItself(intent: Intent) = shadowOf(Robolectric.buildService(SmartNetworkService::class.java,
        intent).create().startCommand(0, 1).get()).isStoppedBySelf

    @Test fun startTunnelHandsTheSettingsToTheService() {
        val ip = "ip" to "10.0.0.2"
        assertEquals(true, call("startTunnel", mapOf(ip, "localSocks5Enabled" to true)))
        call("startTunnel", mapOf(ip, "prefix" to 24, "defaultDecision" to 1, "toTunApps" to listOf("a"),
            "lockApps" to listOf("b"), "localSocks5Enabled" to false, "socksPort" to 9050))
        // The first call leaves out most keys, so its line shows the expected defaults: prefix 32,
        // decision 0, empty app lists and socks port 1080.
        for (expected in listOf("[10.0.0.2, 32, 0, [], [], true, 1080]", "[10.0.0.2, 24, 1, [a], [b], false, 9050]")) {
            val i = startedService()
            assertEquals(SmartNetworkService::class.java.name, i.component!!.className)
            assertEquals(expected, listOf(i.getStringExtra("ip"), i.getIntExtra("prefix", -1), i.getIntExtra("decision", -1),
                i.getStringArrayExtra("toTun")!!.toList(), i.getStringArrayExtra("lock")!!.toList(),
                i.getBooleanExtra("socks", false), i.getIntExtra("socks_port", -1)).toString())
            assertFalse(stopsItself(i))
        }
        // Without localSocks5Enabled the handler is expected to throw rather than fall back to a
        // default.
        assertThrows(NullPointerException::class.java) { call("startTunnel", mapOf(ip)) }
    }

    @Test fun stopTunnelStopsTheService() {
        assertEquals(true, call("stopTunnel"))
        val intent = startedService()
        assertEquals("ru.net.smart.ACTION_STOP_TUNNEL", intent.action)
        assertTrue(stopsItself(intent))
    }

    @Test fun prepareVpnAsksForConsentUntilGiven() {
        // Before consent, the call answers false and starts the consent activity with request code
        // 100.
        assertEquals(false, call("prepareVpn"))
        assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // A null prepare result stands for consent already given.
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call("prepareVpn"))
    }

    @Test fun appLookUpsAnswerForInstalledUnknownAndMissingPackages() {
        val app = "org.example"
        shadowOf(activity.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = app; applicationInfo = ApplicationInfo().apply { uid = 10123 } })
            addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app; name = "Main" } })
        }
        fun answers(name: String) = listOf(call("openApp", mapOf("packageName" to name)),
            call("isAppInstalled", mapOf("packageName" to name)), call("getUidForPackage", name))
        assertEquals(listOf(true, true, 10123), answers(app))
        assertEquals("Main", shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(listOf(false, false, null), answers("no.such.app"))
        // A missing packageName key, or no arguments at all, answers false.
        assertEquals(listOf(false, false), listOf(call("openApp", mapOf<String, Any>()), call("isAppInstalled")))
    }

    @Test fun otherMethodsAreNotImplemented() = assertEquals("notImplemented", call("reboot"))

    @Test fun keyEventReplyReachesTheResponder() {
        val seen = mutableListOf<Boolean>()
        // The outer handler gets the inner one as its responder, so each reply must pass through
        // both; an absent handled key or a null message arrives as false.
        val handler = VpnChannelHandler(VpnChannelHandler(object : KeyEventResponseHandler {
            override fun onResponse(isEventHandled: Boolean) { seen += isEventHandled }
        }))
        listOf(JSONObject("{\"handled\":true}"), JSONObject("{\"handled\":false}"), JSONObject(), null)
            .forEach(handler::onMessage)
        assertEquals(listOf(true, false, false, false), seen)
    }
}
