/*
 * Manages native Android views that a page embeds by id, driven by JSON parameter strings from the
 * page. showNativeView parses the parameters and builds a positioned AppletFrameLayout in
 * rootLayout. It creates the matching INativeView implementation and records both the container
 * and the implementation in two maps under the same nativeViewId. updateNativeView,
 * invokeNativeViewTask and hideNativeView look those entries up by id and pass the container's
 * first child to the implementation. Replies go out through service.invokeCallbackHandler with an
 * errMsg such as "hideNativeView:ok", and events raised by a view reach the page through
 * sendToPageJSBridge. Parameters that fail to parse, or an id that is not recorded, end the call
 * with no callback.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.HideNativeViewParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.nativeview.components.CameraNativeView
import com.syvonix.lib.applet.nativeview.components.LivePlayerNativeView
import com.syvonix.lib.applet.nativeview.components.LivePusherNativeView
import com.syvonix.lib.applet.widget.AppletFrameLayout
import org.json.JSONObject

class NativeViewManager(
    private val context: Context,
    private val service: PageCore,
    private val rootLayout: FrameLayout
) {

    /**
     * Read once at construction. Built-in views receive it, and it supplies the custom
     * type-to-class-name mapping.
     */
    private val host = service.host

    /**
     * Holds every container shown so far, including ones whose type matched no implementation and
     * so stay empty.
     */
    private val containers: MutableMap<String, AppletFrameLayout> = mutableMapOf()

    /**
     * Holds only the ids for which an implementation was created, so an id can be in containers
     * without being here.
     */
    private val nativeViews: MutableMap<String, INativeView> = mutableMapOf()

    companion object {

        private const val TAG = "NativeView"
    }

    /**
     * Class loading and instantiation errors from the custom-view path propagate to the caller.
     * Only a parse failure returns silently. The style, width and height are required, while top
     * and left default to 0.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    fun showNativeView(params: String?, callbackId: String?) {
        FLog.d(TAG, "showNativeView $params, $callbackId")
        val viewParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        val container = AppletFrameLayout(context)
        // A missing style, width or height throws NullPointerException before anything is added to
        // rootLayout.
        val style = viewParams.style!!
        val layoutParams = FrameLayout.LayoutParams(context.dpToPx(style.width!!), context.dpToPx(style.height!!))
        layoutParams.topMargin = context.dpToPx(style.top ?: 0f)
        layoutParams.leftMargin = context.dpToPx(style.left ?: 0f)
        container.layoutParams = layoutParams
        // 每个视图需要绑定一个唯一标识
        container.tag = viewParams.nativeViewId
        // rootLayout is made visible on every show. hideNativeView never hides it again.
        rootLayout.visibility = View.VISIBLE

        // Built-in types are resolved first, so a custom class registered under one of these type
        // names is never used.
        val nativeView: INativeView? = when (viewParams.type) {
            "live-pusher" -> {
                LivePusherNativeView(host)
            }
            "live-player" -> {
                LivePlayerNativeView(host)
            }
            "camera" -> {
                CameraNativeView(host)
            }
            else -> {
                null
            }
        }
        if (nativeView == null) {
            // A null mapping, or no entry for this type, leaves the view without an
            // implementation.
            val customNativeViews = host.nativeViewClassNames()
            val nativeViewClassName: String? = customNativeViews?.get(viewParams.type)
            if (nativeViewClassName.hasText()) {
                val clazz = Class.forName(nativeViewClassName)
                val nativeViewInstance = try {
                    // The constructor taking a Host is preferred. Any exception, including a
                    // missing constructor or a failed cast, falls back to the no-argument
                    // constructor, whose failures are not caught.
                    clazz.getConstructor(Host::class.java).newInstance(service.host) as INativeView
                } catch (e: Exception) {
                    null
                }
                if (nativeViewInstance == null) {
                    clazz.newInstance() as INativeView
                } else {
                    nativeViewInstance
                }
            } else {
                null
            }
        } else {
            nativeView
        }?.let { nativeViewImpl ->
            nativeViews[viewParams.nativeViewId] = nativeViewImpl
            // Each event is tagged with this view's id and serialized, so the page can tell which
            // native view raised it.
            val nativeViewChild = nativeViewImpl.onCreateView(context, viewParams, object : INativeView.EventChannel {
                override fun send(event: String, params: Map<String, Any?>) {
                    val nativeViewEvent = NativeViewEvent(event, viewParams.nativeViewId, params)
                    service.sendToPageJSBridge("custom_event_onNativeViewTask", gSon.toJson(nativeViewEvent))
                }

            })
            // The created child fills its container. It is the only child, which is why the other
            // methods read it with getChildAt(0).
            container.addView(nativeViewChild, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        // The container is added and recorded even when no implementation exists, so
        // hideNativeView can still remove it. Reusing an id replaces the map entry, but the
        // earlier container stays in rootLayout.
        rootLayout.addView(container)
        containers[viewParams.nativeViewId] = container
        // Reports success whether or not a native child was created.
        service.invokeCallbackHandler(
            callbackId, JSONObject().put("nativeViewId", viewParams.nativeViewId).put("errMsg", "showNativeView:ok").toString()
        )
    }

    /**
     * Only the style fields present in the parameters are changed; absent fields keep their
     * current values. An unknown id gets no callback.
     */
    fun updateNativeView(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateNativeView $params, $callbackId")
        val viewParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        containers[viewParams.nativeViewId]?.let { container ->
            viewParams.style?.let {
                // The cast holds because showNativeView gave every container
                // FrameLayout.LayoutParams.
                val layoutParams = container.layoutParams as FrameLayout.LayoutParams
                it.width?.toFloat()?.let { width ->
                    layoutParams.width = context.dpToPx(width)
                }
                it.height?.toFloat()?.let { height ->
                    layoutParams.height = context.dpToPx(height)
                }
                it.top?.toFloat()?.let { top ->
                    layoutParams.topMargin = context.dpToPx(top)
                }
                it.left?.toFloat()?.let { left ->
                    layoutParams.leftMargin = context.dpToPx(left)
                }
                // A relayout is requested whenever a style object is present, even if all its
                // fields were null.
                container.requestLayout()
            }
            // Skipped when the id has no implementation or the container is empty.
            nativeViews[viewParams.nativeViewId]?.let { nativeViewImpl ->
                container.getChildAt(0)?.let { nativeView ->
                    nativeViewImpl.onUpdateView(context, viewParams, nativeView)
                }
            }
            // Sent whenever the container exists, even if nothing was applied.
            service.invokeCallbackHandler(
                callbackId, JSONObject().put("nativeViewId", viewParams.nativeViewId).put("errMsg", "updateNativeView:ok").toString()
            )
        }
    }

    /**
     * Page-facing variant. The caller gets no reply at all if the id is unknown, has no
     * implementation, or its container has no child.
     */
    fun invokeNativeViewTask(params: String?, callbackId: String?) {
        FLog.d(TAG, "invokeNativeViewTask $params, $callbackId")
        val taskParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        containers[taskParams.nativeViewId]?.let { container ->
            nativeViews[taskParams.nativeViewId]?.let { nativeViewImpl ->
                container.getChildAt(0)?.let { nativeView ->
                    nativeViewImpl.onInvokeNativeViewTask(context, taskParams, nativeView, object : INativeView.ICallback {
                        override fun onSuccess(result: Map<String, Any>) {
                            service.invokeCallbackHandler(
                                callbackId, gSon.toJson(result.toMutableMap().also {
                                    it["errMsg"] = "invokeNativeViewTask:ok"
                                })
                            )
                        }

                        override fun onFail(result: Map<String, Any>) {
                            service.invokeCallbackHandler(
                                callbackId, gSon.toJson(result.toMutableMap().also {
                                    it["errMsg"] = "invokeNativeViewTask:fail"
                                })
                            )
                        }

                    })
                }
            }
        }
    }

    /**
     * Native-caller variant. Results reach the ICallback as a JSONObject built from the map, with
     * no errMsg added.
     */
    fun invokeNativeViewTask(params: String, callback: ICallback) {
        FLog.d(TAG, "invokeNativeViewTask $params")
        val taskParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        containers[taskParams.nativeViewId]?.let { container ->
            nativeViews[taskParams.nativeViewId]?.let { nativeViewImpl ->
                container.getChildAt(0)?.let { nativeView ->
                    nativeViewImpl.onInvokeNativeViewTask(context, taskParams, nativeView, CallbackWrapper(callback))
                }
            }
        }
    }

    /**
     * The implementation's onDestroyView runs while the child is still attached. Only then are
     * both map entries and the container removed.
     */
    fun hideNativeView(params: String?, callbackId: String?) {
        FLog.d(TAG, "hideNativeView $params, $callbackId")
        val hideParams = try {
            gSon.fromJson(params, HideNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        val container = containers[hideParams.nativeViewId]
        if (container != null) {
            val nativeViewImpl = nativeViews[hideParams.nativeViewId]
            if (nativeViewImpl != null) {
                val nativeView = container.getChildAt(0)
                if (nativeView != null) {
                    nativeViewImpl.onDestroyView(context, hideParams.nativeViewId, nativeView)
                }
                nativeViews.remove(hideParams.nativeViewId)
            }
            // Removed even when the id had no implementation, which covers containers left empty
            // by showNativeView.
            containers.remove(hideParams.nativeViewId)
            rootLayout.removeView(container)
            service.invokeCallbackHandler(
                callbackId, JSONObject().put("nativeViewId", hideParams.nativeViewId).put("errMsg", "hideNativeView:ok").toString()
            )

        }
    }

    /**
     * Adapts the map-based results of an INativeView into JSONObject values for an ICallback.
     */
    private class CallbackWrapper(private val callback: ICallback) : INativeView.ICallback {
        override fun onSuccess(result: Map<String, Any>) {
            callback.onSuccess(JSONObject(result))
        }

        override fun onFail(result: Map<String, Any>) {
            callback.onFail(JSONObject(result))
        }
    }
}
