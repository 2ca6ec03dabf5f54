/*
 * Hosts native map fragments for a page and turns its map calls (insert, update, update markers,
 * remove) into child containers laid over the page. handleMapCall sends the call to a custom map
 * handler when one is registered, otherwise it publishes a signed event; either way the outcome
 * reaches the private eventHandler. eventHandler's invoke adds, resizes or removes a tagged
 * FrameLayout child and commits the matching fragment transaction, then reports success or failure
 * through PageCore's callback. The map ids of inserted fragments are kept in fragmentTags, so any
 * fragments still present when the view leaves the window can be removed.
 */
package com.syvonix.lib.applet.cover.map

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import com.syvonix.lib.applet.security.digest.DigestSigner
import com.syvonix.lib.applet.widget.AppletFrameLayout
import org.json.JSONException
import org.json.JSONObject

/**
 * 放置地图的容器
 * */
@SuppressLint("ViewConstructor")
class NativeMapView(private val activity: FragmentActivity, private val callback: PageCore) :
    AppletFrameLayout(activity) {

    /**
     * Map ids of fragments added by addMapView, created on the first insert. Ids leave it on
     * remove and it is cleared on detach, so it lists the maps this view still owns.
     */
    private var fragmentTags: MutableList<String>? = null

    /**
     * Read once on first use. When it is null, every map call and teardown goes through
     * EventHelper.publish instead.
     */
    private val customMapEventHandler by lazy { CustomMapEventHelper.getEventHandler() }

    /**
     * The container is visible while it has at least one map child and becomes GONE as soon as its
     * last child is removed.
     */
    init {
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }
        })
    }

    /**
     * A null or empty param fails at once and nothing is dispatched or published.
     */
    @Throws(JSONException::class)
    fun handleMapCall(callbackName: String, param: String?, callbackId: String?) {
        if (param.isNullOrEmpty()) {
            callback.invokeCallbackHandler(callbackId, apiFailString(callbackName, "params is null or empty!"))
            return
        }

        // Copied to a local so the null check and the dispatch use the same value.
        val handler = customMapEventHandler
        if (handler == null) {
            // The signature is built from the same name, param and callback id that are published,
            // and eventHandler is passed as the receiver for the result.
            EventHelper.publish(callback.host,callbackName, param, callbackId, eventHandler,
                DigestSigner.signWithKeys(callbackName, param, callbackId))
        } else {
            dispatchToHandler(callbackName, param, callbackId, handler)
        }
    }


    /**
     * Parses param, runs the matching handler method, then reshapes the result into what
     * eventHandler.invoke expects for that call. The payloads are a (mapId, layout params or null)
     * pair for update, null for markers, a (mapId, fragment, (params, hidden)) triple for insert
     * and a (mapId, fragment) pair for remove.
     */
    private fun dispatchToHandler(callbackName: String, param: String, callbackId: String?, handler: CustomMapEventHandler) {
        val (mapView, mapId) = try {
            val json = JSONObject(param)
            json to json.optString(PARAM_MAP_ID)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.invokeCallbackHandler(callbackId, apiFailString(callbackName, e.toString()))
            return
        }

        // optString returns an empty string for a missing key, so a param without mapId fails
        // here.
        if (mapId.isNullOrEmpty()) {
            callback.invokeCallbackHandler(callbackId, apiFailString(callbackName, "mapId is null or empty!"))
            return
        }

        // Remove gets only the single mapId, while the other calls get the raw JSON string. Any
        // other callbackName yields null and also matches no branch below, so no callback is sent
        // for it.
        val result = when (callbackName) {
            UPDATE_NATIVE_MAP -> {
                handler.handleUpdateMap(param)
            }
            UPDATE_NATIVE_MAP_MARKERS -> {
                handler.handleUpdateMapMarkers(param)
            }
            INSERT_NATIVE_MAP -> {
                handler.handleInsertMap(param)
            }
            REMOVE_NATIVE_MAP -> {
                handler.handleRemoveMap(listOf(mapId))
            }

            else -> null
        }

        // Any errMsg from the handler ends the call as a failure before any view or fragment is
        // touched.
        result?.errMsg?.let {
            callback.invokeCallbackHandler(callbackId, apiFailString(callbackName, it))
            return
        }

        when (callbackName) {
            UPDATE_NATIVE_MAP -> {
                // buildLayoutParams returns null when the JSON has no style object, and
                // updateMapView then leaves the layout unchanged.
                val pair = Pair(mapId, buildLayoutParams(mapView))
                eventHandler.invoke(callbackName, callbackId, pair)
            }
            UPDATE_NATIVE_MAP_MARKERS -> {
                eventHandler.invoke(callbackName,callbackId,null)
            }
            INSERT_NATIVE_MAP -> {
                // addMapView expects the layout params paired with the optional hidden flag
                val triple = Triple(mapId, (result as CustomMapEventHandler.InsertResult).mapFragment, Pair(parseLayoutParams(mapView), null))
                eventHandler.invoke(callbackName,callbackId,triple)
            }
            REMOVE_NATIVE_MAP -> {
                // addMapView commits each fragment with its mapId as the tag, so the tag lookup
                // finds the fragment that was inserted.
                val fragment = activity.supportFragmentManager.findFragmentByTag(mapId)
                if (fragment == null) {
                    callback.invokeCallbackHandler(callbackId, apiFailString(callbackName, "map fragment not found, mapId:$mapId"))
                    return
                }
                val pair = Pair(mapId, fragment)
                eventHandler.invoke(callbackName,callbackId,pair)
            }
        }
    }

    /**
     * Receives results from both the custom handler path and the published-event path, and also
     * answers the two custom keys below.
     */
    private val eventHandler = object : FinEventHandler {


        // "customSetHide" takes a (view tag, hide) pair and shows or hides the child with that
        // tag. "customGetSurface" takes a hash and returns the page's embedded surface for it. Any
        // other key, or a param of the wrong type, returns null.
        override fun customInvoke(key: String, param: Any?): Any? {
            when (key) {
                "customSetHide" -> {
                    (param as? Pair<*, *>)?.let { p ->
                        (p.first as? String)?.let { tag ->
                            (p.second as? Boolean)?.let { hide ->
                                findViewWithTag<View>(tag)?.let {
                                    it.visibility = if (hide) View.GONE else View.VISIBLE
                                }
                            }
                        }
                    }
                }

                "customGetSurface" -> {
                    (param as? String)?.let { hash ->
                        return callback.embeddedManager.getSurface(hash)
                    }
                }
            }
            return null
        }

        override fun invoke(callbackName: String, callbackId: String?, params: Any?) {
            // A String payload is an error message and is passed back as a failure.
            if (params is String) {
                callback.invokeCallbackHandler(callbackId, apiFailString(callbackName, params))
                return
            }
            // isMapAttached is true when the page view is not in the activity's window. In that
            // case an insert tears the map down by its id instead of adding it, and every other
            // call is ignored without a callback.
            if (!isMapAttached()) {
                when (callbackName) {
                    INSERT_NATIVE_MAP -> {
                        addMapView(callbackName, callbackId, params as Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>)
                    }
                    UPDATE_NATIVE_MAP -> {
                        updateMapView(callbackName, callbackId, params as Pair<String, FrameLayout.LayoutParams?>)
                    }
                    UPDATE_NATIVE_MAP_MARKERS -> {
                        callback.invokeCallbackHandler(callbackId, apiOkString(callbackName))
                    }

                    REMOVE_NATIVE_MAP -> {
                        removeMapView(callbackName, callbackId, params as Pair<String, Fragment>)
                    }

                }
            } else if (callbackName == INSERT_NATIVE_MAP) {
                val triple =
                    params as Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>
                removeMapFragments(listOf(triple.first))
            }
        }

        // Walks the decor view tree from the top to look for the page view. Only ViewGroup nodes
        // are compared with the target, and the walk stops at the first match.
        private fun isMapAttached(): Boolean {
            /**
             * 检测view树中是否存在某个view的visitor
             * */
            fun containsView(group: ViewGroup, target: View): Boolean {
                if (group == target) {
                    return true
                }
                val count = group.childCount
                for (i in 0 until count) {
                    val child = group.getChildAt(i)
                    if (child is ViewGroup && containsView(child, target)) {
                        return true
                    }
                }
                return false
            }

            val decorView = activity.window.decorView as ViewGroup
            return !containsView(decorView, callback)
        }


        private fun updateMapView(callbackName: String, callbackId: String?, params: Pair<String, FrameLayout.LayoutParams?>) {
            val (mapId, layoutParams) = params
            // A null layout means the JSON had no style object. The call still reports success.
            layoutParams?.let { l ->
                updateChildLayout(mapId, l)
            }
            callback.invokeCallbackHandler(callbackId, apiOkString(callbackName))
        }

        // Creates a FrameLayout container tagged with mapId, places it with the given params, adds
        // the fragment into it under the same tag, and then reports success. If the second item of
        // the pair is true, the container starts hidden.
        private fun addMapView(callbackName: String, callbackId: String?, params: Triple<String, Fragment, Pair<FrameLayout.LayoutParams, Boolean?>>) {
            val (mapId, mapFragment, layoutParamsAndVisibility) = params
            val layoutParams = layoutParamsAndVisibility.first
            if (fragmentTags == null) {
                fragmentTags = arrayListOf()
            }
            fragmentTags!!.add(mapId)
            val mapContainer = FrameLayout(context)
            if (layoutParamsAndVisibility.second == true) {
                mapContainer.visibility = View.GONE
            }
            var id = View.generateViewId()
            // The loop keeps drawing ids until one is greater than 100, so the container's id,
            // which is also the fragment's container id, is never 100 or below.
            while (id <= 100) {
                id = View.generateViewId()
            }
            mapContainer.id = id
            mapContainer.tag = mapId
            addView(mapContainer, layoutParams)
            activity.supportFragmentManager.beginTransaction().add(mapContainer.id, mapFragment, mapId).commit()
            callback.invokeCallbackHandler(callbackId, apiOkString(callbackName))
        }

        // The container is hidden right away but detached from this view on a later main-thread
        // pass through post. The loop stops after the first child whose tag matches.
        private fun removeMapView(callbackName: String, callbackId: String?, params: Pair<String, Fragment>) {
            val (mapId, mapFragment) = params
            fragmentTags?.remove(mapId)

            for (i in 0 until childCount) {
                val v = getChildAt(i)
                if (v.tag == mapId) {
                    v.visibility = View.GONE
                    v.post {
                        removeView(v)
                    }
                    break
                }
            }
            // The fragment is removed even when no matching container was found.
            activity.supportFragmentManager.beginTransaction().remove(mapFragment).commit()
            callback.invokeCallbackHandler(callbackId, apiOkString(callbackName))
        }
    }


    /**
     * Reads width, height, left and top in dp from the style object and converts them to px. A
     * missing key counts as 0. It returns null when there is no style object or when reading
     * fails.
     */
    private fun buildLayoutParams(json: JSONObject): FrameLayout.LayoutParams? {
        try {
            json.optJSONObject("style")?.apply {
                val w = optDouble("width", 0.0).toFloat()
                val h = optDouble("height", 0.0).toFloat()
                val left = optDouble("left", 0.0).toFloat()
                val top = optDouble("top", 0.0).toFloat()
                return FrameLayout.LayoutParams(dpToPx(context, w), dpToPx(context, h)).apply {
                    this.leftMargin = dpToPx(context, left)
                    this.topMargin = dpToPx(context, top)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return null
    }


    /**
     * 解析宽高位置，如果异常赋默认值
     * */
    private fun parseLayoutParams(paramsJson: JSONObject): FrameLayout.LayoutParams {
        var width = 0F
        var height = 0F
        var left = 0F
        var top = 0F

        paramsJson.optJSONObject(KEY_NATIVE_ITEM_STYLE)?.run {
            try {
                width = optDouble(KEY_NATIVE_ITEM_STYLE_WIDTH, 0.0).toFloat()
                height = optDouble(KEY_NATIVE_ITEM_STYLE_HEIGHT, 0.0).toFloat()
                left = optDouble(KEY_NATIVE_ITEM_STYLE_LEFT, 0.0).toFloat()
                top = optDouble(KEY_NATIVE_ITEM_STYLE_TOP, 0.0).toFloat()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return FrameLayout.LayoutParams(dpToPx(context, width), dpToPx(context, height)).apply {
            this.leftMargin = dpToPx(context, left)
            this.topMargin = dpToPx(context, top)
        }
    }

    /**
     * Changes the first child whose tag matches in place, and calls requestLayout only when a
     * value changed. For example, a width of 100 with a new width of 120 sets changed and triggers
     * one layout pass, while identical params cause none.
     */
    private fun updateChildLayout(tag: String, params: FrameLayout.LayoutParams) {
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (v.tag == tag) {
                val layoutParams = v.layoutParams as FrameLayout.LayoutParams
                var changed = false
                if (layoutParams.width != params.width) {
                    layoutParams.width = params.width
                    changed = true
                }

                if (layoutParams.height != params.height) {
                    layoutParams.height = params.height
                    changed = true
                }

                if (layoutParams.leftMargin != params.leftMargin) {
                    layoutParams.leftMargin = params.leftMargin
                    changed = true
                }

                if (layoutParams.topMargin != params.topMargin) {
                    layoutParams.topMargin = params.topMargin
                    changed = true
                }

                if (changed) {
                    v.requestLayout()
                }
                break
            }
        }
    }

    /**
     * Asks the custom handler to remove the given map ids, or publishes a signed customRemoveMap
     * event with the tag list when no handler is registered.
     */
    private fun removeMapFragments(tags: List<String>) {
        if (customMapEventHandler == null) {
            EventHelper.publish(host = callback.host, eventName = CUSTOM_REMOVE_MAP, param = tags, callbackId = null,
                digestSigner = DigestSigner.signWithHash(CUSTOM_REMOVE_MAP, tags)
            )
            return
        }
        customMapEventHandler!!.handleRemoveMap(tags)
    }

    /**
     * Removes each tracked fragment that the FragmentManager still holds, tells the map side to
     * drop every tracked id, and then clears the list, so a later detach finds nothing to remove.
     */
    override fun onDetachedFromWindow() {
        if (!fragmentTags.isNullOrEmpty()) {
            fragmentTags!!.forEach { tag ->
                val fm = activity.supportFragmentManager
                // 地图还在的话，就把它销毁
                val fr = fm.findFragmentByTag(tag)
                fr?.let {
                    fm.beginTransaction().remove(fr).commit()
                }
            }
            removeMapFragments(fragmentTags!!)
            fragmentTags!!.clear()
        }
        super.onDetachedFromWindow()
    }

    /**
     * The call names compared with callbackName in dispatchToHandler and invoke, and the JSON keys
     * read from param.
     */
    companion object Constants {
        private const val CUSTOM_REMOVE_MAP = "customRemoveMap"
        private const val UPDATE_NATIVE_MAP = "updateNativeMap"
        private const val UPDATE_NATIVE_MAP_MARKERS = "updateNativeMapMarkers"
        private const val INSERT_NATIVE_MAP = "insertNativeMap"
        private const val REMOVE_NATIVE_MAP = "removeNativeMap"
        private const val PARAM_MAP_ID = "mapId"
        private const val KEY_NATIVE_ITEM_STYLE = "style"
        private const val KEY_NATIVE_ITEM_STYLE_WIDTH = "width"
        private const val KEY_NATIVE_ITEM_STYLE_HEIGHT = "height"
        private const val KEY_NATIVE_ITEM_STYLE_LEFT = "left"
        private const val KEY_NATIVE_ITEM_STYLE_TOP = "top"
    }
}
