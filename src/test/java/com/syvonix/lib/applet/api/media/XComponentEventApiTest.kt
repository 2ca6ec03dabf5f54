package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.api.ApiHost
import com.syvonix.lib.applet.api.RecordingBridge
import com.syvonix.lib.applet.api.RecordingCallback
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.PageCoreTest
import com.syvonix.lib.applet.page.PageStackTest
import com.syvonix.lib.applet.page.components.embed.xcomponent.AppletXComponentHandler
import com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentParams
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** invokeXComponentEvent, behind the sdk-key check: an event reaches the current page's XComponent and its answer comes back. */
@RunWith(RobolectricTestRunner::class)
class XComponentEventApiTest {

    class EchoHandler : AppletXComponentHandler() {
        override fun createXComponent(params: XComponentParams, activity: Activity): View = View(activity)

        override fun receiveXComponentEvent(eventName: String, data: JSONObject, id: String, sendMsg: (String) -> Unit) {
            sendMsg("$eventName $id ${data.optInt("n")}")
        }
    }

    @Test
    fun anEventReachesTheCurrentPagesXComponent() {
        val host = PageCoreTest.host()
        val pages = PageStackTest.stackOf(host)
        host.container = pages
        val apis = ApiHost(host, null).apply { initialize() }
        val bridge = RecordingBridge()
        fun call(params: String): String {
            bridge.callbacks.clear()
            apis.invokeAsync(Event("invokeXComponentEvent", params, "c1"), bridge)
            ShadowLooper.idleMainLooper()
            return bridge.callbacks.single().substringAfter(' ')
        }

        val params = "{\"xComponentId\":\"x1\",\"eventName\":\"ping\",\"data\":{\"n\":3}}"
        // no page yet
        assertEquals("ping:fail current page can not find any XComponent", JSONObject(call(params)).getString("errMsg"))

        pages.dispatchEvent("appLaunch", "{\"url\":\"/pages/index\"}", false, RecordingCallback())
        val handler = EchoHandler()
        handler.xParams = XComponentParams.fromJson("{\"id\":\"v1\"}", host.finAppInfo, "pages/index")!!
        host.currentPage!!.pageCore.appletXComponentManager.register("x1", handler)

        val answer = JSONObject(call(params))
        assertEquals("invokeXComponentEvent:ok", answer.getString("errMsg"))
        assertEquals("ping v1 3", answer.getString("data"))
        assertEquals("ping:fail current page can not find any XComponent",
            JSONObject(call(params.replace("x1", "x2"))).getString("errMsg"))
    }
}
