/*
 * Registers an echoing XComponent handler in the current page's manager under the key x1. It then
 * sends invokeXComponentEvent through a BridgeHost and reads the handler's reply back as the
 * answer's data. The reply carries the id from the handler's params (v1), not the registry key, so
 * the params must be set before the event is sent. Asking for a key that is not registered fails.
 */
package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.ScriptLog
import com.syvonix.lib.applet.api.BridgeHost
import com.syvonix.lib.applet.page.components.embed.xcomponent.AppletXComponentHandler
import com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentParams
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * invokeXComponentEvent from a launched applet's service (behind the sdk-key check): an event reaches
 * the current page's XComponent (registered in the page's registry, as its same-layer widget's client
 * does: EmbeddedManagerTest) and its answer comes back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class XComponentEventApiTest {

    class EchoHandler : AppletXComponentHandler() {
        override fun createXComponent(params: XComponentParams, activity: Activity): View = View(activity)

        override fun receiveXComponentEvent(eventName: String, data: JSONObject, id: String, sendMsg: (String) -> Unit) {
            // Replies with the event name, the id and n, so the answer shows what reached the
            // handler: "ping v1 3".
            sendMsg("$eventName $id ${data.optInt("n")}")
        }
    }

    @Test
    fun anEventReachesTheCurrentPagesXComponent() {
        // use closes the host when the block ends, whether the assertions pass or throw.
        BridgeHost().use { host ->
            val handler = EchoHandler()
            // fromJson returns a nullable value; !! stops the test at once if parsing fails.
            handler.xParams = XComponentParams.fromJson("{\"id\":\"v1\"}", host.app.finAppInfo, "pages/index")!!
            host.page().appletXComponentManager.register("x1", handler)

            val params = "{\"xComponentId\":\"x1\",\"eventName\":\"ping\",\"data\":{\"n\":3}}"
            val answer = host.call("invokeXComponentEvent", params)
            assertEquals("invokeXComponentEvent:ok", answer.getString("errMsg"))
            assertEquals("ping v1 3", answer.getString("data"))
            // Only the key changes, from x1 to x2, and nothing is registered under x2.
            assertEquals("invokeXComponentEvent:fail current page can not find any XComponent",
                host.call("invokeXComponentEvent", params.replace("x1", "x2")).getString("errMsg"))
        }
    }
}
