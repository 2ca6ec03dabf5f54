/*
 * Checks the XComponent handler registry of a launched page. It creates handlers from a class
 * name, returning null for names it cannot make or for a class that is not a handler. The test
 * wires a handler by hand with its host, params and view under a parent, then registers it under
 * id v. It then resizes the view from new style params, sends an event that reaches the service as
 * onXComponentEvent, and removes the id, which also detaches the view.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.ScriptLog
import com.syvonix.lib.applet.api.BridgeHost
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.ext.dpToPx
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A minimal handler whose view is a plain View, so the registry can create it by class name.
 */
class TestXComponentHandler : AppletXComponentHandler() {
    override fun createXComponent(params: XComponentParams, activity: Activity): View = View(activity)
}

/**
 * A launched applet's page's XComponent handlers (behind the sdk-key check): made by class name in the
 * page's registry, sized from the page's style, events to the service, detached on remove.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class XComponentHandlerRegistryTest {

    @Test
    fun aHandlerMadeByNameResizesSendsEventsAndIsDetachedOnRemove() = BridgeHost().use { bridge ->
        val activity = bridge.activity
        val registry = bridge.page().appletXComponentManager
        assertNull(registry.createHandler("no.such.Handler"))
        // String exists as a class but is not a handler, so it also yields null.
        assertNull(registry.createHandler(String::class.java.name))
        val handler = registry.createHandler(TestXComponentHandler::class.java.name)!!
        val params = XComponentParams.fromJson("{\"id\":\"v\",\"style\":{\"width\":10,\"height\":20}}", FinAppInfo(), "p")!!
        val parent = FrameLayout(activity)
        // Sets up by hand what the page would set, before the view is added with 1 x 1 layout
        // params.
        handler.host = bridge.app
        handler.xParams = params
        handler.xComponentView = handler.createXComponent(params, activity)
        parent.addView(handler.xComponentView, FrameLayout.LayoutParams(1, 1))
        registry.register("v", handler)
        assertSame(handler, registry.get("v"))

        // The style width is still 10 while the height goes from 20 to 40; the view keeps its 1 px
        // width and its height becomes 40 dp in pixels.
        handler.updateXComponentViewLayout(
            XComponentParams.fromJson("{\"style\":{\"width\":10,\"height\":40}}", FinAppInfo(), "p")!!)
        assertEquals(1, handler.xComponentView.layoutParams.width)
        assertEquals(handler.xComponentView.dpToPx(40f), handler.xComponentView.layoutParams.height)

        handler.sendEventToXComponent("tap", JSONObject().put("x", 1), "v")
        // The event text is the event name, a space, then a JSON payload whose eventName is tap.
        val event = bridge.awaitEvent("onXComponentEvent ")
        assertEquals("tap", JSONObject(event.substringAfter(' ')).getString("eventName"))

        // Removal drops the id and detaches the view from its parent.
        registry.remove("v")
        assertNull(registry.get("v"))
        assertEquals(0, parent.childCount)
    }
}
