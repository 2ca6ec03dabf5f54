package com.syvonix.lib.applet.sdk.map

import androidx.fragment.app.Fragment

/**
 * The host app's own native maps (set with [CustomMapEventHelper.setEventHandler]): it takes the
 * page's map calls in place of the maps plug-in; a result with an errMsg fails the call.
 */
interface CustomMapEventHandler {
    fun handleInsertMap(params: String): InsertResult?

    fun handleUpdateMap(params: String): Result?

    fun handleUpdateMapMarkers(params: String): Result?

    fun handleRemoveMap(mapIds: List<String>): Result?

    open class Result(val errMsg: String? = null)

    /** An inserted map: the fragment the page's map container shows. */
    class InsertResult(val mapFragment: Fragment, errMsg: String? = null) : Result(errMsg)
}

/** Holds the host app's [CustomMapEventHandler]; without one the maps plug-in gets the page's map calls. */
object CustomMapEventHelper {
    private var eventHandler: CustomMapEventHandler? = null

    @JvmStatic
    fun setEventHandler(handler: CustomMapEventHandler?) {
        eventHandler = handler
    }

    @JvmStatic
    fun getEventHandler(): CustomMapEventHandler? = eventHandler
}
