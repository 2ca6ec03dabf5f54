/*
 * Carries out requests from the page script to create, change, remove and animate native cover
 * views placed over a page. Each request arrives as a JSON string plus a callback id. It is parsed
 * with Gson, and the reply goes back as an ok or fail string through the PageCore. Views are
 * located by tag, searching the page container, then the overlay container, then the extra layouts
 * and, in some paths, a full-screen player window. Taps, scrolls and image-size reports from the
 * created views are turned into JSON events for the page script bridge, but only when a PageCore
 * is present.
 */
package com.syvonix.lib.applet.cover

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.media.video.VideoContainer
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.FinalStyle
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams

import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null eventListener means replies and events are silently dropped. With eventEnabled false, the
 * tap and scroll callbacks handed to new views are null. A non-null loadCallback takes over
 * image-load reporting.
 */
class CoversManager(
    private val host: Host?,
    private val eventListener: PageCore?,
    private val pageContainer: CoverLayout,
    private val overlayContainer: CoverLayout,
    layouts: List<FrameLayout>,
    private val eventEnabled: Boolean = true,
    private val loadCallback: (() -> Unit)? = null
) : CoverOperations {

    /**
     * Resolved from pageContainer on first use. It is used for dp conversion and, when it is an
     * Activity, to find the player window.
     */
    private val context by lazy { pageContainer.context }
    private val gSon by lazy { Gson() }
    /**
     * Copied into a mutable list so addLayout can append without touching the caller's list.
     * findCoverView searches it in insertion order.
     */
    private val layouts = ArrayList(layouts)

    companion object {
        private const val TAG = "CoversManager"
    }

    /**
     * Only the tap callback depends on eventEnabled. The scroll callback is always attached, so
     * size reports still reach onCoverImageViewLoad when events are disabled.
     */
    override fun insertImageView(json: String?, callbackId: String?) {
        insertView(json, callbackId, "insertImageView") { parent, params ->
            CoverContainerView(
                context,
                host,
                parent,
                params,
                eventListener,
                if (eventEnabled) object : CoverComponent.CoverLayerCallback {
                    override fun onCoverViewTap(cover: CoverComponent<out CoverAdapter>, event: MotionEvent) {
                        this@CoversManager.onCoverViewTap(cover, event)
                    }
                } else null,
                object : CoverContainerView.CoverScrollCallback {
                    // Each onScroll call from the image view is forwarded as an image-load report
                    // carrying its width and height.
                    override fun onScroll(imageView: CoverContainerView, width: Int, height: Int) {
                        onCoverImageViewLoad(imageView, width, height) }
                }
            )
        }
    }

    override fun removeImageView(json: String?, callbackId: String?) {
        removeView(json, callbackId, "removeImageView")
    }

    override fun updateImageView(json: String?, callbackId: String?) {
        updateView(json, callbackId, "updateImageView")
    }

    /**
     * Child touches in the scroll view become scroll events, and taps become tap events. Both are
     * dropped when eventEnabled is false.
     */
    override fun insertScrollView(json: String?, callbackId: String?) {
        insertView(json, callbackId, "insertScrollView") { parent, params ->
            ScrollCoverView(
                context,
                parent,
                params,
                if (eventEnabled) object : ScrollCoverView.ScrollCoverViewCallback {
                    override fun onChildTouch(cover: CoverComponent<out CoverAdapter>, event: MotionEvent) {
                        onCoverViewScroll(cover, event)
                    }

                    override fun onCoverViewTap(cover: CoverComponent<out CoverAdapter>, event: MotionEvent) {
                        this@CoversManager.onCoverViewTap(cover, event)
                    }
                } else null
            )
        }
    }

    override fun removeScrollView(json: String?, callbackId: String?) {
        removeView(json, callbackId, "removeScrollView")
    }

    override fun updateScrollView(json: String?, callbackId: String?) {
        updateView(json, callbackId, "updateScrollView")
    }

    override fun insertTextView(json: String?, callbackId: String?) {
        insertView(json, callbackId, "insertTextView") { parent, params ->
            CoverLayoutView(
                context,
                parent,
                params,
                eventListener,
                if (eventEnabled) object : CoverComponent.CoverLayerCallback {
                    override fun onCoverViewTap(cover: CoverComponent<out CoverAdapter>, event: MotionEvent) {
                        this@CoversManager.onCoverViewTap(cover, event)
                    }
                } else null
            )
        }
    }

    override fun removeTextView(json: String?, callbackId: String?) {
        removeView(json, callbackId, "removeTextView")
    }

    override fun updateTextView(json: String?, callbackId: String?) {
        updateView(json, callbackId, "updateTextView")
    }

    /**
     * Blank JSON, a parse error, a missing finalStyle, an unknown viewId or a view that is not a
     * CoverComponent each end in a fail reply. The ok reply is sent once the animation starts, not
     * when it finishes.
     */
    override fun animateCoverView(json: String?, callbackId: String?) {
        FLog.d(TAG, "animateCoverView : $json, $callbackId")
        if (json.isNullOrBlank()) {
            callbackFail(callbackId, "animateCoverView")
            return
        }

        var params: AnimateParams? = null
        try {
            params = gSon.fromJson(json, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (params == null) {
            callbackFail(callbackId, "animateCoverView")
            return
        }

        val finalStyle = params.finalStyle
        if (finalStyle == null) {
            callbackFail(callbackId, "animateCoverView")
            return
        }

        val viewId = params.viewId
        // The lookup order is page container, overlay container, then findCoverView. findCoverView
        // also covers the full-screen player window.
        var view: View? = pageContainer.findViewWithTag(viewId)
        if (view == null) {
            view = overlayContainer.findViewWithTag(viewId)
        }
        if (view == null) {
            view = findCoverView(viewId)
        }
        if (view == null) {
            callbackFail(callbackId, "animateCoverView")
            return
        }

        if (view !is CoverComponent<*>) {
            callbackFail(callbackId, "animateCoverView")
            return
        }

        val translateX: Float
        val translateY: Float
        // A non-null offsetTop selects the offset pair even when offsetLeft is absent. For
        // example, offsetTop=10 with left=50 uses offsetLeft's default for X and ignores left.
        // Both values are converted from dp to pixels.
        if (finalStyle.offsetTop != null) {
            translateX = context.dpToPx( NumberUtils.orDefault(finalStyle.offsetLeft).toFloat()).toFloat()
            translateY = context.dpToPx( NumberUtils.orDefault(finalStyle.offsetTop).toFloat()).toFloat()
        } else {
            translateX = context.dpToPx( NumberUtils.orDefault(finalStyle.left).toFloat()).toFloat()
            translateY = context.dpToPx( NumberUtils.orDefault(finalStyle.top).toFloat()).toFloat()
        }

        // Each property is added to the animator only when its target differs from the view's
        // current value, so unchanged properties are left alone.
        val animator = view.animate().setDuration(params.duration)
        val rotate = NumberUtils.orDefault(finalStyle.rotate).toFloat()
        if (view.rotation != rotate) {
            animator.rotation(rotate)
        }
        // Opacity and both scales default to 1 when absent. Rotation and the translations use the
        // single-argument default of NumberUtils.orDefault.
        val opacity = NumberUtils.orDefault(finalStyle.opacity, 1.0f).toFloat()
        if (view.alpha != opacity) {
            animator.alpha(opacity)
        }

        val scaleX = NumberUtils.orDefault(finalStyle.scaleX, 1.0f).toFloat()
        if (view.scaleX != scaleX) {
            animator.scaleX(scaleX)
        }
        val scaleY = NumberUtils.orDefault(finalStyle.scaleY, 1.0f).toFloat()
        if (view.scaleY != scaleY) {
            animator.scaleY(scaleY)
        }

        if (view.translationX != translateX) {
            animator.translationX(translateX)
        }
        if (view.translationY != translateY) {
            animator.translationY(translateY)
        }

        // The start action can reveal a hidden view, and the end action sets the final visibility
        // from the target scales. For example, scaleX=0 shrinks the view and then leaves it GONE.
        animator.withStartAction(ShowOnStartRunnable(scaleX, scaleY, finalStyle, view, translateX, translateY))
        animator.withEndAction(HideOnEndRunnable(scaleX, scaleY, finalStyle, view, translateX, translateY))
        animator.start()

        callbackOk(callbackId, "animateCoverView")
    }

    /**
     * Layouts added here become searchable by later lookups. Duplicates are not filtered.
     */
    fun addLayout(layout: FrameLayout) {
        layouts.add(layout)
    }

    /**
     * Builds one touch entry whose identifier is always 0. clientX/clientY come from event.x/y,
     * and pageX/pageY come from the raw screen coordinates. Nothing is sent without an
     * eventListener.
     */
    override fun onCoverViewTap(cover: CoverComponent<out CoverAdapter>, event: MotionEvent) {
        val eventListener = eventListener ?: return

        val params = cover.coverParams
        val viewId = params.viewId
        FLog.d(TAG, "onCoverViewTapEvent $viewId $params ${event.actionIndex}")

        val touches = JSONArray().put(
            JSONObject().put("clientX", event.x)
                .put("clientY", event.y)
                .put("pageX", event.rawX)
                .put("pageY", event.rawY)
                .put("force", event.pressure)
                .put("identifier", 0)
        )
        val eventParams = JSONObject().put("viewId", viewId).put("touches", touches)
        // This local name shadows the MotionEvent parameter. From here on, event is the bridge
        // event name, which depends on whether the cover is a CoverContainerView.
        val event = if (cover is CoverContainerView) "custom_event_onCoverImageTapEvent" else "custom_event_onCoverViewTapEvent"
        eventListener.sendToPageJSBridge(event, eventParams.toString())
    }

    /**
     * Only a ScrollCoverView produces an event. Any other cover type is ignored, and scrollTop is
     * its scrollY in pixels.
     */
    override fun onCoverViewScroll(cover: CoverComponent<out CoverAdapter>, event: MotionEvent) {
        val eventListener = eventListener ?: return

        val params = cover.coverParams
        val viewId = params.viewId
        FLog.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")

        if (cover is ScrollCoverView) {
            val eventParams = JSONObject().put("viewId", viewId).put("scrollTop", cover.scrollY)

            eventListener.sendToPageJSBridge("custom_event_onCoverViewScrollEvent", eventParams.toString())
        }
    }

    override fun onCoverImageViewLoad(imageView: CoverContainerView, width: Int, height: Int) {

        // When a loadCallback is set, it is invoked and returns early. No bridge event is sent,
        // and the width and height are discarded.
        if (loadCallback != null) {

            loadCallback.invoke()

            return

        }

        val eventListener = eventListener ?: return

        val params = imageView.coverParams

        val viewId = params.viewId

        FLog.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")



        val eventParams =

            JSONObject().put("viewId", viewId).put("width", width).put("height", height)



        eventListener.sendToPageJSBridge("custom_event_onCoverImageViewLoad", eventParams.toString())

    }



    override fun callbackOk(callbackId: String?, apiName: String) {

        // Without an eventListener no reply is delivered, so the caller never hears back.
        eventListener?.invokeCallbackHandler(callbackId, apiOkString(apiName))

    }



    override fun callbackFail(callbackId: String?, apiName: String) {

        eventListener?.invokeCallbackHandler(callbackId, apiFailString(apiName))

    }



    /**
     * Parses CoverParams, picks a parent container and hands both to the factory, then replies ok.
     * The factory is responsible for building the view against that parent.
     */
    override fun insertView(

        json: String?,

        callbackId: String?,

        apiName: String,

        function: (FrameLayout, CoverParams) -> Unit

    ) {

        FLog.d(TAG, "insert $apiName : $json, $callbackId")

        if (json.isNullOrBlank()) {

            FLog.d(TAG, "$apiName : fail with NullOrBlank")

            callbackFail(callbackId, apiName)

            return

        }



        var params: CoverParams? = null

        try {

            params = gSon.fromJson(json, CoverParams::class.java)

        } catch (e: Exception) {

            e.printStackTrace()

            FLog.d(TAG, "$apiName : fail with ${e.message}")

        }

        if (params == null) {

            callbackFail(callbackId, apiName)

            return

        }



        // The player window can only be found when the context is an Activity. Otherwise it stays
        // null and the full-screen branches are skipped.
        val activity = context as? Activity

        val playerWindow = activity?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView



        val parentId = params.parentId

        // A parentId is looked up in the page container, then the overlay container, then
        // findCoverView. A view found by findCoverView is accepted only if it is a FrameLayout.
        if (!parentId.isNullOrBlank()) {

            var parent: FrameLayout? = pageContainer.findViewWithTag(parentId)

            if (parent == null) {

                parent = overlayContainer.findViewWithTag(parentId)

            }

            if (parent == null) {

                val parentView = findCoverView(parentId)

                if (parentView != null && parentView is FrameLayout) {

                    parent = parentView

                }

            }

            if (parent != null) {

                // When the player is full screen and the parent is a VideoContainer, the cover
                // goes into the player's cover container instead of the parent.
                function.invoke(

                    if (playerWindow != null && playerWindow.isFullScreen() && parent is VideoContainer) playerWindow.getCoverContainer()

                    else parent, params

                )

            } else {

                // An unknown parentId fails without calling the factory.
                FLog.d(TAG, "$apiName : fail with null parent cover view")

                callbackFail(callbackId, apiName)

                return

            }

        } else {

            // Without a parentId, a full-screen player window takes priority over the fixed flag.
            // Otherwise fixed=true targets the overlay, and false or absent targets the page
            // container.
            if (playerWindow != null && playerWindow.isFullScreen()) {

                function.invoke(playerWindow, params)

            } else {

                if (params.fixed == true) {

                    function.invoke(overlayContainer, params)

                } else {

                    function.invoke(pageContainer, params)

                }

            }

        }

        // Reached only after the factory returns. An exception thrown by the factory skips this
        // reply.
        callbackOk(callbackId, apiName)

    }



    /**
     * Compared with updateView, the search adds the full-screen player window between the overlay
     * and the extra layouts. Only a CoverComponent is removed.
     */
    override fun removeView(json: String?, callbackId: String?, apiName: String) {

        FLog.d(TAG, "$apiName : $json, $callbackId")

        if (json.isNullOrBlank()) {

            callbackFail(callbackId, apiName)

            return

        }



        var params: RemoveParams? = null

        try {

            params = gSon.fromJson(json, RemoveParams::class.java)

        } catch (e: Exception) {

            e.printStackTrace()

        }

        if (params == null) {

            callbackFail(callbackId, apiName)

            return

        }



        val viewId = params.viewId

        var view: View? = pageContainer.findViewWithTag(viewId)

        if (view == null) {

            view = overlayContainer.findViewWithTag(viewId)

        }



        val activity = context as? Activity

        val playerWindow = activity?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView

        // With no match in the page or overlay containers, a full-screen player window is searched
        // next. A null result there falls through to findCoverView.
        if (view == null && playerWindow != null && playerWindow.isFullScreen()) {

            view = playerWindow.findViewWithTag(viewId)

        }



        if (view == null) {

            view = findCoverView(viewId)

        }



        if (view == null) {

            callbackFail(callbackId, apiName)

            return

        }



        if (view !is CoverComponent<*>) {

            callbackFail(callbackId, apiName)

            return

        }



        // If the view has no parent, nothing is detached, yet the reply is still ok.
        val parent = view.parent as? ViewGroup

        parent?.removeView(view)

        callbackOk(callbackId, apiName)

    }



    /**
     * Parses the full CoverParams and applies them to the existing view found by viewId. No view
     * is created when the id is unknown; the call fails instead.
     */
    override fun updateView(json: String?, callbackId: String?, apiName: String) {

        FLog.d(TAG, "$apiName : $json, $callbackId")

        if (json.isNullOrBlank()) {

            callbackFail(callbackId, apiName)

            return

        }



        var params: CoverParams? = null

        try {

            params = gSon.fromJson(json, CoverParams::class.java)

        } catch (e: Exception) {

            e.printStackTrace()

        }

        if (params == null) {

            callbackFail(callbackId, apiName)

            return

        }



        val viewId = params.viewId

        var view: View? = pageContainer.findViewWithTag(viewId)

        if (view == null) {

            view = overlayContainer.findViewWithTag(viewId)

        }

        if (view == null) {

            view = findCoverView(viewId)

        }



        if (view == null) {

            callbackFail(callbackId, apiName)

            return

        }



        if (view !is CoverComponent<*>) {

            callbackFail(callbackId, apiName)

            return

        }



        view.applyCoverParams(params)

        callbackOk(callbackId, apiName)

    }



    /**
     * Walks the layouts in order. A layout matches itself when its own tag equals viewId;
     * otherwise its descendants are searched, and the first hit wins. The full-screen player
     * window is checked only when no layout matches.
     */
    private fun findCoverView(viewId: String?): View? {

        var view: View? = null

        for (layout in layouts) {

            if (layout.tag == viewId) {

                view = layout

            } else {

                view = layout.findViewWithTag(viewId)

            }

            if (view != null) {

                break

            }

        }



        if (view == null) {

            // find view on player

            val activity = context as? Activity

            val playerWindow = activity?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView

            if (playerWindow != null && playerWindow.isFullScreen()) {

                view = playerWindow.findViewWithTag(viewId)

            }

        }

        return view

    }



    /**
     * Runs when the animation starts.
     */
    private class ShowOnStartRunnable(

        private val scaleX: Float,

        private val scaleY: Float,

        style: FinalStyle,

        private val view: View,

        translateX: Float,

        translateY: Float

    ) : Runnable {

        /**
         * Only ever reveals the view, never hides it. A hidden view whose target scale is 0
         * therefore stays hidden throughout.
         */
        override fun run() {

            if (view.visibility != View.VISIBLE && scaleX != 0f && scaleY != 0f) {

                view.visibility = View.VISIBLE

            }

        }

    }



    private class HideOnEndRunnable(

        private val scaleX: Float,

        private val scaleY: Float,

        style: FinalStyle,

        private val view: View,

        translateX: Float,

        translateY: Float

    ) : Runnable {

        /**
         * Runs when the animation ends and sets visibility from the target scales. For example,
         * scaleX=1 with scaleY=0 gives GONE, while 0.5 and 2 give VISIBLE.
         */
        override fun run() {

            if (scaleX == 0f || scaleY == 0f) {

                view.visibility = View.GONE

            } else {

                view.visibility = View.VISIBLE

            }

        }

    }

}
