/*
 * A default IEmbeddedWidgetClient that logs lifecycle callbacks and ignores touches and rect
 * changes, leaving subclasses to supply getViewId. On destroy, when the view id is not null, it
 * posts a message to the page's JS bridge whose event name carries that id, so the page learns the
 * widget is gone.
 */
package com.syvonix.lib.applet.embedded

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

abstract class AbstractEmbeddedWidgetClient(
    val host: PageCore,
    val params: Map<String, String>,
    widget: IEmbeddedWidget
) : IEmbeddedWidgetClient {

    /**
     * Returns the same object as host.
     */
    val host2: PageCore
        get() = host

    abstract fun getViewId(): String?

    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {
        // By default touches are not consumed.
        return false
    }

    override fun onSurfaceCreated(surface: Surface?) {
        FLog.d("AbsEmbeddedWC", "onSurfaceCreated surface: $surface")
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        FLog.d("AbsEmbeddedWC", "onSurfaceDestroyed surface: $surface")
    }

    override fun onRectChanged(rect: Rect?) {
    }

    override fun onRequestRedraw() {
        FLog.d("AbsEmbeddedWC", "onRequestRedraw")
    }

    override fun onVisibilityChanged(visible: Boolean) {
        FLog.d("AbsEmbeddedWC", "onVisibilityChanged isVisible: $visible")
    }

    override fun onActive() {
        FLog.d("AbsEmbeddedWC", "onActive")
    }

    override fun onDeactive() {
        FLog.d("AbsEmbeddedWC", "onDeactive")
    }

    override fun onDestroy() {
        FLog.d("AbsEmbeddedWC", "onDestroy")

        val viewId = getViewId()
        if (viewId != null) {
            // Example: view id "v1" sends "onTongcengWidgetDestroy_v1" with payload
            // {"viewId":"v1"}, queued through host.post rather than sent inline.
            host.post {
                host2.sendToPageJSBridge("onTongcengWidgetDestroy_${viewId}",
                        JSONObject().put("viewId", viewId).toString())
            }
        }
    }
}
