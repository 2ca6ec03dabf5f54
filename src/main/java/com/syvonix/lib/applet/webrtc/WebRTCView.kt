/*
 * A layout placed over the page that hosts WebRTC video surfaces. dispatchEvent passes page
 * requests, along with a DigestSigner signature, to EventHelper.publish with the inner
 * WebRTCEventHandler. That handler's invoke routes six event names to methods that reply through
 * service.invokeCallbackHandler. Only the insert and update video handlers touch the view tree:
 * insert adds the surface from a WebRTCVideo argument, and update resizes or moves it. The remove
 * handler and the audio handlers only report ok or fail. The hierarchy listener set in init keeps
 * the layout visible while it has children and hides it when the last one is removed.
 */
package com.syvonix.lib.applet.webrtc

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.security.digest.DigestSigner
import com.syvonix.lib.applet.widget.AppletFrameLayout
import org.json.JSONException

/**
 * The constructor takes an extra PageCore argument, so the standard view constructors are absent.
 */
@SuppressLint("ViewConstructor")
class WebRTCView(activity: FragmentActivity, private val service: PageCore) : AppletFrameLayout(activity) {

    init {
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                // childCount already reflects the removal here, so the layout hides only when no
                // child remains.
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    /**
     * One handler instance is passed to every publish call.
     */
    private val eventHandler = WebRTCEventHandler()

    /**
     * A null or empty rawData is answered at once with a failure and is never published.
     */
    @Throws(JSONException::class)
    fun dispatchEvent(event: String, rawData: String?, callbackId: String?) {
        if (rawData.isNullOrEmpty()){
            service.invokeCallbackHandler(callbackId, apiFailString(event))
        }else {
            EventHelper.publish(
                service.host,
                event,
                rawData,
                callbackId,
                eventHandler,
                DigestSigner.signWithKeys(event, rawData, callbackId)
            )
        }
    }

    inner class WebRTCEventHandler : FinEventHandler {

        /**
         * A non-null args must be a WebRTCVideo, otherwise the cast throws ClassCastException.
         * Without a position the surface fills the whole layout; with one, its size and margins
         * come from dp values.
         */
        private fun insertVideo(name: String, callbackId: String?, args: Any?) {
            if (args == null) {
                service.invokeCallbackHandler(callbackId, apiFailString(name))
                return
            }
            args.let {
                args as WebRTCVideo

                val style = args.params.position
                val layoutParams = if (style == null) {
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                } else {
                    LayoutParams(
                        context.dpToPx(style.width.toFloat()),
                        context.dpToPx(style.height.toFloat())
                    ).apply {
                        leftMargin = context.dpToPx(style.left.toFloat())
                        topMargin = context.dpToPx(style.top.toFloat())
                    }
                }

                val surfaceViewRenderer = args.surfaceView
                // Adding a surface fires the hierarchy listener, which makes this layout visible.
                addView(surfaceViewRenderer, layoutParams)
                service.invokeCallbackHandler(callbackId, apiOkString(name))
            }
        }

        /**
         * Each converted position value is compared with the current one, and only differing
         * values are written. For example, if only top changed, only topMargin is set and one
         * relayout is requested. Success is reported even when no position is given.
         */
        private fun updateVideo(name: String, callbackId: String?, args: Any?) {
            if (args == null) {
                service.invokeCallbackHandler(callbackId, apiFailString(name))
                return
            }

            args.let {
                args as WebRTCVideo
                args.params.position?.let { position ->
                    val surfaceViewRenderer = args.surfaceView
                    // Assumes the surface was added by insertVideo and so carries this layout's
                    // LayoutParams.
                    val layoutParams: FrameLayout.LayoutParams =
                        surfaceViewRenderer.layoutParams as LayoutParams

                    val originWidth = layoutParams.width
                    val originHeight = layoutParams.height
                    val originLeft = layoutParams.leftMargin
                    val originTop = layoutParams.topMargin

                    var needRequestLayout = false

                    val width = position.width.toPx(context)
                    if (width != originWidth) {
                        layoutParams.width = width
                        needRequestLayout = true
                    }

                    val height = position.height.toPx(context)
                    if (height != originHeight) {
                        layoutParams.height = height
                        needRequestLayout = true
                    }

                    val left = position.left.toPx(context)
                    if (left != originLeft) {
                        layoutParams.leftMargin = left
                        needRequestLayout = true
                    }

                    val top = position.top.toPx(context)
                    if (top != originTop) {
                        layoutParams.topMargin = top
                        needRequestLayout = true
                    }

                    if (needRequestLayout) {
                        surfaceViewRenderer.requestLayout()
                    }
                }

                service.invokeCallbackHandler(callbackId, apiOkString(name))
            }
        }

        /**
         * Only reports the result; the surface stays attached, so the layout's visibility does not
         * change here.
         */
        private fun removeVideo(name: String, callbackId: String?, args: Any?) {
            if (args == null) {
                service.invokeCallbackHandler(callbackId, apiFailString(name))
                return
            }
            service.invokeCallbackHandler(callbackId, apiOkString(name))
        }

        /**
         * The audio handlers only check that args is non-null before reporting success.
         */
        private fun insertAudio(name: String, callbackId: String?, args: Any?) {
            if (args == null) {
                service.invokeCallbackHandler(callbackId, apiFailString(name))
                return
            }

            service.invokeCallbackHandler(callbackId, apiOkString(name))
        }

        private fun updateAudio(name: String, callbackId: String?, args: Any?) {
            if (args == null) {
                service.invokeCallbackHandler(callbackId, apiFailString(name))
                return
            }

            service.invokeCallbackHandler(callbackId, apiOkString(name))
        }

        private fun removeAudio(name: String, callbackId: String?, args: Any?) {
            if (args == null) {
                service.invokeCallbackHandler(callbackId, apiFailString(name))
                return
            }
            service.invokeCallbackHandler(callbackId, apiOkString(name))
        }

        /**
         * Returns null for every key.
         */
        override fun customInvoke(key: String, param: Any?): Any? = null

        /**
         * A name outside these six is ignored and gets no callback.
         */
        override fun invoke(name: String, callbackId: String?, args: Any?) {
            when (name) {
                "removeWebRTCVideo" -> {
                    removeVideo(name, callbackId, args)
                }
                "insertWebRTCVideo" -> {
                    insertVideo(name, callbackId, args)
                }
                "updateWebRTCVideo" -> {
                    updateVideo(name, callbackId, args)
                }
                "removeWebRTCAudio" -> {
                    removeAudio(name, callbackId, args)
                }
                "insertWebRTCAudio" -> {
                    insertAudio(name, callbackId, args)
                }
                "updateWebRTCAudio" -> {
                    updateAudio(name, callbackId, args)
                }
            }
        }
    }
}
