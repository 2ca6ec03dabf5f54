/*
 * Runs Baidu map searches for POIs near a location and by keyword, and turns each result page into
 * Poi objects for the callbacks from getAroundCallback() and getKeywordCallback(). Nearby results
 * come from a reverse geocode request that returns a POI list. Keyword results come from a nearby
 * POI search. Each channel has its own wrapper around one SDK instance plus a pending flag, and
 * every call attaches a new listener. That listener clears the flag, ignores the result if it was
 * cancelled, and otherwise normalizes addresses and reports. Cancelling destroys the SDK instance,
 * so the wrapper is thrown away and rebuilt on the next call.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiNearbySearchOption
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.syvonix.mop.plugins.maps.location.model.Poi
import com.syvonix.mop.plugins.maps.map.model.LatLng

internal class BaiduPoiSearcher : AbstractPoiSearcher() {

    /**
     * Each wrapper creates its SDK instance in its constructor. The reference is nulled after
     * cancel() destroys that instance, and on release().
     */
    private var geoCoderWrapper: BaiduGeoCoderWrapper? = null
    private var poiSearchWrapper: BaiduPoiSearchWrapper? = null

    /**
     * Set when a search starts and cleared only when its listener fires. A new call made while it
     * is set destroys the old instance first.
     */
    private var aroundPending = false
    private var keywordPending = false

    override fun searchAround(location: LatLng, page: Int) {
        // A search still in flight is cancelled and a fresh searcher is used instead
        if (aroundPending) {
            geoCoderWrapper?.cancel()
            geoCoderWrapper = null
        }

        aroundPending = true

        if (geoCoderWrapper == null) {
            // A new GeoCoder instance is created through the wrapper's constructor.
            geoCoderWrapper = BaiduGeoCoderWrapper()
        }
        geoCoderWrapper!!.setListener(
            object : BaiduGeoCodeListener() {
                override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                    // Cleared even for a cancelled listener, so the channel is no longer pending
                    // after any delivered result.
                    aroundPending = false

                    if (isCancelled) {
                        return
                    }

                    // RESULT_NOT_FOUND counts as success, so an empty area reports onSuccess
                    // instead of failure. A null result fails both checks and is reported as
                    // "baidu:null".
                    if (result?.error == SearchResult.ERRORNO.NO_ERROR || result?.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                        getAroundCallback()?.let { callback ->

                            var data: List<Poi>? = null

                            // After the check above, result is non-null here. data stays null when
                            // poiList is null.
                            result.poiList?.let {
                                data = it.map { poiInfo ->
                                    val province = poiInfo.province ?: ""
                                    val city = poiInfo.city ?: ""
                                    val district = poiInfo.area ?: ""
                                    // Strip the region the address may already start with, then prepend it once
                                    var add = poiInfo.address
                                    // Worked example with province P, city C and district D. The
                                    // address "PCD 5 Road" loses "PCD" here and nothing after,
                                    // giving "PCD 5 Road". The address "C 5 Road" matches only at
                                    // removePrefix(city) and ends as the same string. Longer
                                    // prefixes are tried first.
                                    add =
                                        add.removePrefix(province + city + district)
                                    add =
                                        add.removePrefix(province + city)
                                    add =
                                        add.removePrefix(province + district)
                                    add =
                                        add.removePrefix(province)

                                    add = add.removePrefix(city + district)
                                    add = add.removePrefix(city)

                                    add =
                                        add.removePrefix(district)
                                    val address = province + city + district + add
                                    Poi(
                                        poiInfo.name,
                                        address,
                                        poiInfo.location.latitude,
                                        poiInfo.location.longitude,
                                        poiInfo.city
                                    )
                                }
                            }

                            // The city from the reverse geocode's addressDetail is passed as the
                            // second argument, whereas keyword searches pass null.
                            callback.onSuccess(data, result.addressDetail.city)
                        }
                    } else {
                        // The SDK error enum's text follows the "baidu:" prefix.
                        getAroundCallback()?.onFailure("baidu:" + result?.error?.toString())
                    }
                }
            })

        // The page is sent as page - 1, so a caller's page 1 becomes SDK page 0. The radius of
        // 5000 matches the AMap nearby bound.
        geoCoderWrapper!!.reverseGeoCode(
            ReverseGeoCodeOption()
                .pageSize(20)
                .pageNum(page - 1)
                .location(com.baidu.mapapi.model.LatLng(location.latitude, location.longitude))
                .radius(5000)
                .extensionsRoad(true)
                .newVersion(1)
        )
    }

    /**
     * Flags the listener and destroys the GeoCoder. aroundPending stays true, so the next call's
     * cancel runs on a null reference and does nothing.
     */
    override fun cancelAroundSearch() {
        geoCoderWrapper?.cancel()
        // cancel() destroys the SDK instance, so the next search makes a new one.
        geoCoderWrapper = null
    }

    override fun searchKeyword(keyword: String, location: LatLng, page: Int) {
        // A search still in flight is cancelled and a fresh searcher is used instead
        if (keywordPending) {
            poiSearchWrapper?.cancel()
            poiSearchWrapper = null
        }

        keywordPending = true

        if (poiSearchWrapper == null) {
            poiSearchWrapper = BaiduPoiSearchWrapper()
        }
        poiSearchWrapper!!.setListener(object : BaiduPoiListener() {
            override fun onGetPoiResult(result: PoiResult?) {
                keywordPending = false

                if (isCancelled) {
                    return
                }

                if (result?.error == SearchResult.ERRORNO.NO_ERROR || result?.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                    getKeywordCallback()?.let { callback ->
                        var data: List<Poi>? = null

                        // Uses the same prefix normalization as searchAround. data stays null when
                        // allPoi is null.
                        result.allPoi?.let {
                            data = it.map { poiInfo ->
                                val province = poiInfo.province ?: ""
                                val city = poiInfo.city ?: ""
                                val district = poiInfo.area ?: ""
                                // Strip the region the address may already start with, then prepend it once
                                var add = poiInfo.address
                                add =
                                    add.removePrefix(province + city + district)
                                add =
                                    add.removePrefix(province + city)
                                add =
                                    add.removePrefix(province + district)
                                add =
                                    add.removePrefix(province)

                                add = add.removePrefix(city + district)
                                add = add.removePrefix(city)

                                add =
                                    add.removePrefix(district)
                                val address = province + city + district + add
                                Poi(
                                    poiInfo.name,
                                    address,
                                    poiInfo.location.latitude,
                                    poiInfo.location.longitude,
                                    poiInfo.city
                                )
                            }
                        }

                        // No city is passed for keyword results.
                        callback.onSuccess(data, null)

                    }
                } else {

                    // A null result gives "baidu:null", as in searchAround.
                    getKeywordCallback()?.onFailure("baidu:" + result?.error?.toString())
                }
            }
        })

        // Runs a nearby search with Int.MAX_VALUE as the radius instead of the 5000 used by
        // searchAround. The page is shifted down by one as in searchAround.
        poiSearchWrapper!!.searchNearby(
            PoiNearbySearchOption()
                .pageCapacity(20)
                .pageNum(page - 1)
                .location(com.baidu.mapapi.model.LatLng(location.latitude, location.longitude))
                .radius(Int.MAX_VALUE)
                .keyword(keyword)
        )
    }

    /**
     * keywordPending stays true, so the next searchKeyword only runs a no-op cancel on the null
     * reference before building a new wrapper.
     */
    override fun cancelKeywordSearch() {
        poiSearchWrapper?.cancel()
        // cancel() destroys the SDK instance, so the next search makes a new one.
        poiSearchWrapper = null
    }

    /**
     * The base release runs first, then both wrappers are dropped; their SDK instances are not
     * destroyed here.
     */
    override fun release() {
        super.release()

        geoCoderWrapper = null
        poiSearchWrapper = null
    }

    /**
     * Owns one GeoCoder created at construction. After cancel() destroys it the wrapper cannot be
     * reused, which is why callers null their reference.
     */
    class BaiduGeoCoderWrapper {
        private val geoCoder = GeoCoder.newInstance()

        private var listener: BaiduGeoCodeListener? = null

        /**
         * The listener is flagged first so that any result it still receives is ignored, and then
         * the GeoCoder is destroyed.
         */
        fun cancel() {
            listener?.cancel()
            geoCoder.destroy()
        }

        /**
         * Replaces both the SDK listener and the stored one; the previous listener is not flagged.
         */
        fun setListener(listener: BaiduGeoCodeListener) {
            geoCoder.setOnGetGeoCodeResultListener(listener)
            this.listener = listener
        }

        fun reverseGeoCode(option: ReverseGeoCodeOption) {
            geoCoder.reverseGeoCode(option)
        }
    }

    /**
     * Base class for reverse geocode listeners; forward geocode results are ignored. Only cancel()
     * can set isCancelled, and it is never reset.
     */
    abstract class BaiduGeoCodeListener : OnGetGeoCoderResultListener {
        var isCancelled = false
            private set

        fun cancel() {
            isCancelled = true
        }

        override fun onGetGeoCodeResult(result: GeoCodeResult?) {}
    }

    /**
     * Owns one PoiSearch instance created at construction. It follows the same rules as
     * BaiduGeoCoderWrapper: after cancel() the wrapper is dead and must be replaced.
     */
    class BaiduPoiSearchWrapper {
        private val poiSearch = PoiSearch.newInstance()

        private var listener: BaiduPoiListener? = null

        fun cancel() {
            listener?.cancel()
            poiSearch.destroy()
        }

        fun setListener(listener: BaiduPoiListener) {
            poiSearch.setOnGetPoiSearchResultListener(listener)
            this.listener = listener
        }

        fun searchNearby(option: PoiNearbySearchOption) {
            poiSearch.searchNearby(option)
        }
    }

    /**
     * Base class for keyword listeners, leaving only onGetPoiResult to subclasses. Indoor results
     * and both detail-result overloads are ignored.
     */
    abstract class BaiduPoiListener : OnGetPoiSearchResultListener {
        var isCancelled = false
            private set

        fun cancel() {
            isCancelled = true
        }

        override fun onGetPoiDetailResult(result: PoiDetailResult?) {
        }

        override fun onGetPoiIndoorResult(result: PoiIndoorResult?) {
        }

        override fun onGetPoiDetailResult(result: PoiDetailSearchResult?) {
        }
    }
}
