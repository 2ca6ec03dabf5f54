/*
 * Runs AMap POI searches on two independent channels: one finds points near a location and the
 * other runs keyword queries. Each result page becomes a list of Poi objects, which goes to the
 * callback from getAroundCallback() or getKeywordCallback(). Each channel keeps its own SDK
 * searcher wrapper and a pending flag. A call attaches a fresh listener, builds a query and starts
 * an asynchronous search; the listener clears the pending flag and then reports success or failure
 * unless it was cancelled. release() drops both wrappers, so the next search builds new ones.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import android.util.Log
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvonix.mop.plugins.maps.location.model.Poi
import com.syvonix.mop.plugins.maps.map.model.LatLng

internal class AMapPoiSearcher(
    private val context: Context
) : AbstractPoiSearcher() {
    companion object {
        private const val TAG = "AMapPoiSearcher"
    }

    /**
     * Created lazily on the first search and reused while no search is pending. It is set to null
     * when an in-flight search is replaced or on release().
     */
    private var aroundSearch: AMapPoiSearchWrapper? = null
    private var keywordSearch: AMapPoiSearchWrapper? = null

    /**
     * True from the start of a search until its listener fires, whether or not that listener was
     * cancelled. A call made while it is set replaces the searcher instead of reusing it.
     */
    private var aroundPending = false
    private var keywordPending = false

    override fun searchAround(location: LatLng, page: Int) {
        // A search still in flight is cancelled and a fresh searcher is used instead
        if (aroundPending) {
            // The old listener is cancelled and detached before the reference is dropped.
            aroundSearch?.cancel()
            aroundSearch = null
        }

        aroundPending = true

        // The searcher is null on the first call, after release(), or after an in-flight search
        // was dropped above.
        if (aroundSearch == null) {
            try {
                aroundSearch = AMapPoiSearchWrapper(context)

            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                val msg = "高德PoiSearch：" + throwable.message
                Log.e(TAG, msg)

                // If construction fails, the error text goes to the failure callback behind a
                // fixed label and no search is started.
                getAroundCallback()?.onFailure(msg)

                return
            }

        }


        // A new listener object is made for each call, so its cancelled flag covers only this
        // search and cancelling it never mutes a later one.
        aroundSearch!!.setListener(object : AMapSearchListener() {
            override fun onPoiSearched(result: PoiResult?, rcode: Int) {
                // Cleared before the cancel check, so even a dropped result ends the pending
                // state.
                aroundPending = false

                if (isCancelled) {
                    return
                }

                if (rcode == AMapException.CODE_AMAP_SUCCESS) {
                    getAroundCallback()?.let { callback ->
                        var data: List<Poi>? = null

                        result?.pois?.let {
                            data = it.map { poiItem ->
                                val address =
                                    poiItem.provinceName +
                                            poiItem.cityName +
                                            poiItem.adName +
                                            poiItem.snippet
                                val latLonPoint = poiItem.latLonPoint
                                Poi(
                                    poiItem.title,
                                    address,
                                    latLonPoint.latitude,
                                    latLonPoint.longitude,
                                    poiItem.cityName
                                )
                            }
                        }

                        // The second argument is null here, while the Baidu nearby search passes a
                        // city.
                        callback.onSuccess(data, null)
                    }
                } else {
                    // Any other SDK code becomes a failure message, for example rcode 1804 gives
                    // "amap:1804".
                    getAroundCallback()?.onFailure("amap:$rcode")
                }
            }
        })

        // The keyword and city are empty and a fixed type filter is set, so results are narrowed
        // by category and by the bound below rather than by text.
        val query = PoiSearch.Query("", "商务住宅|生活服务", "")
        query.pageSize = 20
        // The caller's page goes to pageNum unchanged, whereas the Baidu searcher subtracts one.
        query.pageNum = page
        aroundSearch!!.query = query
        // The bound is a circle of radius 5000 around the given point. Keyword searches set no
        // bound and only pass the location.
        aroundSearch!!.bound =
            PoiSearch.SearchBound(
                LatLonPoint(
                    location.latitude,
                    location.longitude
                ), 5000
            )
        // Returns without waiting; the result arrives through the listener attached above.
        aroundSearch!!.searchPOIAsyn()
    }

    /**
     * Only flags and detaches the current listener. The wrapper and aroundPending are kept, so the
     * next searchAround sees a pending search and builds a fresh wrapper.
     */
    override fun cancelAroundSearch() {
        aroundSearch?.cancel()
    }

    override fun searchKeyword(keyword: String, location: LatLng, page: Int) {
        // A search still in flight is left alone and a fresh searcher is used instead
        if (keywordPending) {
            keywordSearch = null
        }

        keywordPending = true

        if (keywordSearch == null) {
            try {
                keywordSearch = AMapPoiSearchWrapper(context)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                val msg = "高德PoiSearch：" + throwable.message
                Log.e(TAG, msg)
                // The flag is reset before the failure is reported, so the next call does not
                // treat this attempt as still in flight.
                keywordPending = false
                getKeywordCallback()?.onFailure(msg)
                return
            }
        }


        keywordSearch!!.setListener(object : AMapSearchListener() {
            override fun onPoiSearched(result: PoiResult?, rcode: Int) {
                keywordPending = false

                if (isCancelled) {
                    return
                }

                if (rcode == AMapException.CODE_AMAP_SUCCESS) {
                    getKeywordCallback()?.let { callback ->

                        var data: List<Poi>? = null

                        result?.pois?.let {
                            data = it.map { poiItem ->
                                val address =
                                    poiItem.provinceName +
                                            poiItem.cityName +
                                            poiItem.adName +
                                            poiItem.snippet
                                val latLonPoint = poiItem.latLonPoint
                                Poi(
                                    poiItem.title,
                                    address,
                                    latLonPoint.latitude,
                                    latLonPoint.longitude,
                                    poiItem.cityName
                                )
                            }
                        }

                        callback.onSuccess(data, null)
                    }
                } else {
                    getKeywordCallback()?.onFailure("amap:$rcode")
                }
            }
        })

        // The city argument is empty. setLocation passes the point to the SDK without setting a
        // search bound, and page is again passed unchanged.
        val query = PoiSearch.Query(keyword, "")
        query.pageSize = 20
        query.pageNum = page
        query.setLocation(LatLonPoint(location.latitude, location.longitude))
        keywordSearch!!.query = query
        keywordSearch!!.searchPOIAsyn()
    }

    /**
     * As with cancelAroundSearch, keywordSearch and keywordPending are kept, so the next
     * searchKeyword drops this wrapper and creates a new one.
     */
    override fun cancelKeywordSearch() {
        keywordSearch?.cancel()
    }

    /**
     * The base release runs first, then both wrappers are dropped without cancelling their
     * listeners.
     */
    override fun release() {
        super.release()

        aroundSearch = null
        keywordSearch = null
    }

    /**
     * Built with a null query, so a query must be assigned before searchPOIAsyn is called. It
     * remembers the current listener so that cancel() can flag it.
     */
    class AMapPoiSearchWrapper(context: Context) : PoiSearch(context, null) {
        private var listener: AMapSearchListener? = null

        /**
         * Flags the listener, then detaches it from the SDK so no later result reaches it.
         */
        fun cancel() {
            listener?.cancel()
            super.setOnPoiSearchListener(null)
        }

        /**
         * Replaces both the SDK listener and the stored one; the previous listener is not flagged.
         */
        fun setListener(listener: AMapSearchListener) {
            super.setOnPoiSearchListener(listener)
            this.listener = listener
        }
    }

    /**
     * Base class for per-search listeners. Subclasses implement onPoiSearched and check
     * isCancelled, while single-item results are ignored; the private setter means only cancel()
     * can set the flag, and it is never reset.
     */
    abstract class AMapSearchListener : PoiSearch.OnPoiSearchListener {
        var isCancelled = false
            private set

        fun cancel() {
            isCancelled = true
        }

        override fun onPoiItemSearched(item: PoiItem?, code: Int) {}
    }
}
