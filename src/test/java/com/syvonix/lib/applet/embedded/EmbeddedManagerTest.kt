/*
 * Tests the page's same-layer widgets on the X5 web view, using two Robolectric shadows in place
 * of the core. ShadowX5Core reports a core version that the test can set, and ShadowX5View hands
 * out a shared extension that records the tags and client factory the page registers, and logs
 * every evaluated script. openPage sets the version before navigateTo, so the next page opens with
 * an X5 web view. The tests then ask the captured factory for clients by upper-case tag and check
 * the page state and scripts that follow. The shadows keep their state in companion objects, so
 * openPage clears the factory and the scripts, and close resets the version.
 */
package com.syvonix.lib.applet.embedded

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import com.syvonix.lib.applet.ScriptLog
import com.syvonix.lib.applet.api.BridgeHost
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.widget.EmbeddedCanvasWidget
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.embed.xcomponent.XComponentEmbeddedClient
import com.syvonix.lib.applet.picker.selection.VideoControllerEmbeddedClient
import com.syvonix.lib.applet.picker.selection.VideoPlayerEmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The test plays an X5 core, installed once the applet is up: its version, and the view extension that takes same-layer tags. */
@Implements(QbSdk::class)
class ShadowX5Core {
    companion object {
        /**
         * The version is 0 by default and close sets it back to 0, so a page opened without
         * openPage keeps the system web view.
         */
        var version = 0

        @JvmStatic
        @Implementation
        fun getTbsVersion(context: Context): Int = version
    }
}

/** The X5 view of the core: its extension records the registered tags and factory, its scripts are kept. */
@Implements(WebView::class)
class ShadowX5View : org.robolectric.shadows.ShadowViewGroup() {
    @Implementation
    fun getX5WebViewExtension(): IX5WebViewExtension = extension

    @Implementation
    fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is only recorded; the callback is never called.
        scripts.add(script)
    }

    companion object {
        val scripts = mutableListOf<String>()
        var tags: List<String> = emptyList()
        var factory: IEmbeddedWidgetClientFactory? = null
        val extension = object : IX5WebViewExtension {
            override fun setWebViewClientExtension(extension: IX5WebViewClientExtension?) {}
            override fun setHorizontalScrollBarEnabled(enabled: Boolean) {}
            override fun setVerticalScrollBarEnabled(enabled: Boolean) {}
            override fun setHorizontalTrackDrawable(drawable: Drawable?) {}
            override fun setVerticalTrackDrawable(drawable: Drawable?) {}
            override fun registerEmbeddedWidget(tags: Array<String>, factory: IEmbeddedWidgetClientFactory): Boolean {
                // this@Companion is needed because the parameters have the same names as the
                // fields.
                this@Companion.tags = tags.toList()
                this@Companion.factory = factory
                return true
            }
        }
    }
}

/**
 * A launched applet's page's same-layer widgets (behind the sdk-key check), on the X5
 * web view only: the X5 core is installed once the applet is up, and the page it opens next
 * (navigateTo from the service) gets an X5 web view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class EmbeddedManagerTest {
    /**
     * A widget with no members; the factory needs it to be non-null before it makes any client.
     */
    private val widget = object : IEmbeddedWidget {}
    private lateinit var host: BridgeHost

    private fun openPage(handlerClass: String? = null): PageCore {
        // The companion state is cleared before each page, so factory and scripts hold only what
        // this page registers and sends; tags is overwritten by the next registration.
        ShadowX5View.factory = null
        ShadowX5View.scripts.clear()
        host = BridgeHost()
        // The handler class is set on the fixture's config before navigating, so the new page can
        // read it when it is created.
        host.fixture.config.appletXComponentHandlerClass = handlerClass
        ShadowX5Core.version = 46600
        // The page is opened only if the service's navigateTo succeeds.
        assertEquals("navigateTo:ok", host.call("navigateTo", "{\"url\":\"/pages/b\"}").getString("errMsg"))
        return host.page()
    }

    @After
    fun close() {
        ShadowX5Core.version = 0
        // The check guards a test that failed before host was set.
        if (::host.isInitialized) host.close()
    }

    @Test
    fun onTheSystemWebViewNothingIsRegisteredAndNoSupportIsTold() {
        host = BridgeHost()
        val page = host.page()
        // No X5 version is set here, so the page uses the system WebView, registers nothing and
        // reports no support.
        assertTrue(page.pageWebView.getWebView() is android.webkit.WebView)
        assertNull(ShadowX5View.factory)
        assertNull(EmbeddedManager.getEmbeddedSupport(page.pageWebView))
    }

    @Test
    @Config(shadows = [ShadowX5Core::class, ShadowX5View::class])
    fun aSameLayerCanvasGetsItsClientAndJoinsThePagesCanvases() {
        val page = openPage()
        // Tags are registered in this order; without a handler class the list has no
        // "x-component", which the handler test finds.
        assertEquals(listOf("x-input", "x-textarea", "video-player", "video-controller", "live-video-player",
            "live-video-pusher", "map", "map-controller", "camera", "x-canvas"), ShadowX5View.tags)
        assertTrue(EmbeddedManager.getEmbeddedSupport(page.pageWebView)!!.startsWith("{input: true, xComponent: true"))
        val factory = ShadowX5View.factory!!
        // A null widget gives no client, and so does an unknown tag; tags are asked for in upper
        // case.
        assertNull(factory.createWidgetClient("X-CANVAS", emptyMap(), null))
        assertNull(factory.createWidgetClient("MARQUEE", emptyMap(), widget))

        val canvas = factory.createWidgetClient("X-CANVAS",
            mapOf("data" to "{\"canvasId\":\"c1\",\"position\":{\"width\":100,\"height\":50}}"), widget) as EmbeddedCanvasWidget
        // Creating the surface registers the canvas under c1 and tells the page that it is ready
        // and that insertCanvas succeeded.
        canvas.onSurfaceCreated(Surface(SurfaceTexture(0)))
        ShadowLooper.idleMainLooper()
        assertSame(canvas, FinCanvasManager.get(page.activity).getCanvas("c1"))
        assertTrue(ShadowX5View.scripts.last(), ShadowX5View.scripts.last().contains("onTongcengWidgetReady_c1"))
        assertTrue(ShadowX5View.scripts.last().contains("insertCanvas:ok"))
        val density = page.resources.displayMetrics.density
        canvas.onRectChanged(Rect(0, 0, 200, 50))
        // A 200-unit width becomes 200 * density rounded to the nearest pixel; at density 2.0 that
        // is 400.5, truncated to 400.
        assertEquals((200 * density + 0.5f).toInt(), canvas.physicalSize.width())
        // Destroying the surface takes the canvas out of the page's canvases.
        canvas.onSurfaceDestroyed(null)
        assertNull(FinCanvasManager.get(page.activity).getCanvas("c1"))
    }

    @Test
    @Config(shadows = [ShadowX5Core::class, ShadowX5View::class])
    fun aSameLayerXComponentIsMadeByTheHostsHandlerAndAttached() {
        val page = openPage(com.syvonix.lib.applet.page.components.embed.xcomponent.TestXComponentHandler::class.java.name)
        assertTrue(ShadowX5View.tags.contains("x-component"))
        val client = ShadowX5View.factory!!.createWidgetClient("X-COMPONENT", mapOf("data" to
            "{\"xComponentId\":\"x1\",\"tag\":\"chart\",\"id\":\"c\",\"style\":{\"width\":30,\"height\":20}}"), widget)
        assertTrue(client is XComponentEmbeddedClient)
        ShadowLooper.idleMainLooper()
        val handler = page.appletXComponentManager.get("x1")!!
        // The handler's view sits two levels below the page's xComponentContainer.
        assertSame(page.xComponentContainer, handler.xComponentView.parent.parent)
        assertTrue(ShadowX5View.scripts.last().contains("onTongcengWidgetReady_x1"))
        // Destroying the surface removes the handler from the manager.
        client!!.onSurfaceDestroyed(null)
        assertNull(page.appletXComponentManager.get("x1"))
    }

    @Test
    @Config(shadows = [ShadowX5Core::class, ShadowX5View::class])
    fun aSameLayerCameraAsksForTheScopeOnceItHasASizeAndASurface() {
        val page = openPage()
        val scopes = com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager(page.activity, host.appId)
        // The camera scope is set to DISALLOW before the widget is created, so the camera's answer
        // is a denial.
        scopes.updateAppletScope(com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean("scope.camera",
            com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status.DISALLOW))
        val manager = page.embeddedManager
        val camera = ShadowX5View.factory!!.createWidgetClient("CAMERA", mapOf("data" to "{\"cameraId\":\"k1\"}"), widget)!!
        // Making the client alone marks the camera active.
        assertTrue(manager.isCameraActive())
        camera.onSurfaceCreated(Surface(SurfaceTexture(0)))
        ShadowLooper.idleMainLooper()
        // A surface without a size yet sends no ready script.
        assertTrue(ShadowX5View.scripts.none { it.contains("onTongcengWidgetReady_k1") })
        // Once the rect arrives as well, the ready script carries "insertCamera:fail auth deny".
        camera.onRectChanged(Rect(0, 0, 100, 80))
        ShadowLooper.idleMainLooper()
        val told = ShadowX5View.scripts.last { it.contains("onTongcengWidgetReady_k1") }
        assertTrue(told, told.contains("insertCamera:fail auth deny"))
    }

    @Test
    @Config(shadows = [ShadowX5Core::class, ShadowX5View::class])
    fun aSameLayerInputGetsAnEmbeddedEditorThatTheServiceLayerIsToldOf() {
        val page = openPage()
        val factory = ShadowX5View.factory!!
        val input = factory.createWidgetClient("X-INPUT", mapOf("data" to
            "{\"inputId\":7,\"defaultValue\":\"ab\",\"style\":{\"left\":0,\"top\":0,\"width\":100,\"height\":30}}"), widget)!!
        // The numeric inputId 7 becomes the string view id "7", but the service event below keeps
        // the number.
        assertEquals("7", (input as AbstractEmbeddedWidgetClient).getViewId())
        assertEquals("ab", page.textEditorManager.showInput("{\"inputId\":7}")!!.text.toString())
        assertTrue(host.serviceEvents().toString(), host.serviceEvents().contains("onTongcengWidgetReady_7 {\"viewId\":7}"))
        // A textarea created with no data has a null view id.
        assertNull((factory.createWidgetClient("X-TEXTAREA", emptyMap(), widget) as AbstractEmbeddedWidgetClient).getViewId())
    }

    @Test
    @Config(shadows = [ShadowX5Core::class, ShadowX5View::class])
    fun aSameLayerVideoPlaysIntoItsWidgetAndItsDrawnControlsPauseAndPlayIt() {
        val page = openPage()
        val context = page.activity.applicationContext
        val url = "https://media.test/same.mp4"
        // The player reports a 3000 ms duration for this URL, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url), null), ShadowMediaPlayer.MediaInfo(3000, 0))
        // the player service, as the system binds it
        val intent = Intent(context, PlayerService::class.java)
        // The service is made and bound by hand; the shadow application then returns its binder
        // when the page binds PlayerService.
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, PlayerService::class.java), service.onBind(intent))

        val factory = ShadowX5View.factory!!
        val player = factory.createWidgetClient("VIDEO-PLAYER", mapOf("video-player-id" to "v1",
            "data" to "{\"videoPlayerId\":\"v1\",\"src\":\"$url\",\"autoplay\":true}"), widget) as VideoPlayerEmbeddedClient
        // The controller finds its player by video-player-id; without that id, no controller
        // client is made.
        val controller = factory.createWidgetClient("VIDEO-CONTROLLER", mapOf("video-player-id" to "v1"), widget) as VideoControllerEmbeddedClient
        assertNull(factory.createWidgetClient("VIDEO-CONTROLLER", emptyMap(), widget))
        // the controller widget's surface, 320x180 as the core's would be (Robolectric's surface locks a canvas of no size)
        val surface = Surface(SurfaceTexture(0))
        // A 320x180 bitmap canvas is put into the shadow surface, so the controller has something
        // to draw on.
        ReflectionHelpers.setField(Shadow.extract(surface), "canvas", Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)))
        controller.onSurfaceCreated(surface)
        player.onSurfaceCreated(Surface(SurfaceTexture(0)))
        // the controller draws once its surface is half a second old (by the clock, not the looper's)
        Thread.sleep(510)
        // The real 510 ms sleep satisfies the controller's wall-clock check; the looper is then
        // advanced 600 ms to run its posted work.
        idle(600)
        val video = PlayerServiceManager.getPlayerContext(host.appId, page.pageCoreId, "v1")!!
        assertSame(video.getPlayerView(), controller.getVideoPlayer())
        assertTrue(video.getPlayerView()!!.isSameLayer())
        // Autoplay leaves the playback state at 4; the taps below move it to 5 and back to 4.
        assertEquals(4, video.getPlaybackState())
        assertTrue(ShadowX5View.scripts.any { it.contains("onVideoPlay") })

        // the controls drawn into the controller's surface take its taps: their play button pauses, then plays
        val bar = video.getPlayerView()!!.getControls().getChildAt(2) as ViewGroup
        val button = bar.getChildAt(0)
        // The tap point is the button's centre, offset by the bar's position within the controls.
        val x = (bar.left + button.left + button.width / 2).toFloat()
        val y = (bar.top + button.top + button.height / 2).toFloat()
        fun tap() {
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Each event must be consumed by the controller's surface.
                assertTrue(controller.onTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0)))
            }
            idle(0)
        }
        tap()
        assertEquals(5, video.getPlaybackState())
        assertTrue(ShadowX5View.scripts.last { it.contains("onVideo") }.contains("onVideoPause"))
        tap()
        assertEquals(4, video.getPlaybackState())

        // Destroying the player sends the page its widget-destroy script.
        player.onDestroy()
        idle(0)
        assertTrue(ShadowX5View.scripts.any { it.contains("onTongcengWidgetDestroy_v1") })
    }

    @Test
    @Config(shadows = [ShadowX5Core::class, ShadowX5View::class])
    fun theSupportToldOnX5LeavesTheWidgetsWithNoClientToThePage() {
        // Only live player, live pusher, map and map controller are reported false, although their
        // tags are still registered, as the canvas test shows.
        assertEquals("{input: true, xComponent: true, textarea: true, video: true, livePlayer: false, livePusher: false, " +
            "map: false, mapController: false, camera: true, canvas: true}", EmbeddedManager.getEmbeddedSupport(openPage().pageWebView))
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due; idle(0) runs only
     * what is due now.
     */
    private fun idle(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
