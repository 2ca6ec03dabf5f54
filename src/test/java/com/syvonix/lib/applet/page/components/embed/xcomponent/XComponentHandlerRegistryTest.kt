package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.RecordingHost
import com.syvonix.lib.applet.modules.ext.dpToPx
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class TestXComponentHandler : AppletXComponentHandler() {
    override fun createXComponent(params: XComponentParams, activity: Activity): View = View(activity)
}

/** XComponent handlers: made by class name, sized from the page's style, events to the service, detached on remove. */
@RunWith(RobolectricTestRunner::class)
class XComponentHandlerRegistryTest {

    @Test
    fun aHandlerMadeByNameResizesSendsEventsAndIsDetachedOnRemove() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = RecordingHost(activity, FinAppInfo())
        val registry = XComponentHandlerRegistry()
        assertNull(registry.createHandler("no.such.Handler"))
        assertNull(registry.createHandler(String::class.java.name))
        val handler = registry.createHandler(TestXComponentHandler::class.java.name)!!
        val params = XComponentParams.fromJson("{\"id\":\"v\",\"style\":{\"width\":10,\"height\":20}}", FinAppInfo(), "p")!!
        val parent = FrameLayout(activity)
        handler.host = host
        handler.xParams = params
        handler.xComponentView = handler.createXComponent(params, activity)
        parent.addView(handler.xComponentView, FrameLayout.LayoutParams(1, 1))
        registry.register("v", handler)
        assertSame(handler, registry.get("v"))

        handler.updateXComponentViewLayout(
            XComponentParams.fromJson("{\"style\":{\"width\":10,\"height\":40}}", FinAppInfo(), "p")!!)
        assertEquals(1, handler.xComponentView.layoutParams.width)
        assertEquals(handler.xComponentView.dpToPx(40f), handler.xComponentView.layoutParams.height)

        handler.sendEventToXComponent("tap", JSONObject().put("x", 1), "v")
        assertEquals("onXComponentEvent", host.serviceEvents[0].substringBefore(' '))
        assertEquals("tap", JSONObject(host.serviceEvents[0].substringAfter(' ')).getString("eventName"))

        registry.remove("v")
        assertNull(registry.get("v"))
        assertEquals(0, parent.childCount)
    }
}
