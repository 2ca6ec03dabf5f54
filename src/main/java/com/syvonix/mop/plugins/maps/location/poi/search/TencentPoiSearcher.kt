/*
 * Runs nearby and keyword place searches through the Tencent location search SDK, turns the
 * results into Poi lists and reports them to aroundCallback and keywordCallback. There are two
 * lazily created SearchClient instances. searchClient serves nearby (explore) and reverse geocode
 * requests, while suggestionClient serves keyword suggestions, so each kind of search is cancelled
 * on its own. A keyword search needs a city: when none is cached, it first reverse-geocodes the
 * location, stores the city in currentCity and only then asks for suggestions. Every request's
 * listener is wrapped so that, after cancelAll, late SDK responses are dropped instead of reaching
 * the callbacks.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import com.syvonix.mop.plugins.maps.location.model.Poi
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.tencent.lbssearch.TencentSearch
import com.tencent.lbssearch.httpresponse.BaseObject
import com.tencent.lbssearch.httpresponse.HttpResponseListener
import com.tencent.lbssearch.`object`.param.ExploreParam
import com.tencent.lbssearch.`object`.param.Geo2AddressParam
import com.tencent.lbssearch.`object`.param.SearchParam
import com.tencent.lbssearch.`object`.param.SuggestionParam
import com.tencent.lbssearch.`object`.result.ExploreResultObject
import com.tencent.lbssearch.`object`.result.Geo2AddressResultObject
import com.tencent.lbssearch.`object`.result.SuggestionResultObject

class TencentPoiSearcher(private val context: Context) : AbstractPoiSearcher() {

    /**
     * Shared by explore and reverse geocode requests, so cancelAroundSearch also drops a reverse
     * geocode still pending for searchKeyword.
     */
    private var searchClient: SearchClient? = null
    /**
     * Only used for suggestion requests; searchKeyword creates it before any path reaches
     * requestSuggestion.
     */
    private var suggestionClient: SearchClient? = null

    /**
     * Each holds the id of the first item of the last delivered page and survives across searches.
     * A page-1 request skips the comparison and overwrites it.
     */
    private var lastSuggestionId: String? = null
    private var lastExploreId: String? = null

    /**
     * Filled by explore results or by reverse geocoding and then reused by every later keyword
     * search. While it stays null, each searchKeyword call geocodes again.
     */
    private var currentCity: String? = null

    /**
     * Requests one page of 20 nearby places; pageIndex 1 is treated as the first page by the
     * repeat check below.
     */
    override fun searchAround(
        location: LatLng,
        pageIndex: Int
    ) {
        if (searchClient == null) {
            searchClient = SearchClient(context, MapPrivacyPrefs.getSecretKey(context))
        }
        val nearbyParam = SearchParam.Nearby(
            TencentLatLng(location.latitude, location.longitude),
            Int.MAX_VALUE
        ).autoExtend(true)
        // The nearby parameters are wrapped in ExploreParam, which carries the paging settings.
        val exploreParam = ExploreParam(nearbyParam)
        exploreParam.pageSize(20)
        exploreParam.pageIndex(pageIndex)
        searchClient!!.requestExplore(
            exploreParam,
            object : CancellableListener() {
                override fun onSuccess(
                    status: Int,
                    obj: BaseObject?
                ) {
                    (obj as? ExploreResultObject).let { response ->
                        val responseData = response?.data
                        if ((responseData.isNullOrEmpty()) && pageIndex == 1) {
                            return
                        }
                        // The city of the last result wins. For example, with three results it
                        // comes from the third, and it is both cached for keyword searches and
                        // passed on as the second callback argument.
                        currentCity = responseData?.lastOrNull()?.ad_info?.city
                        val firstId = responseData?.firstOrNull()?.id
                        // A repeated first id means the server returned the same page again
                        if (pageIndex != 1 && lastExploreId == firstId) {
                            // A pair of nulls tells the caller no new page exists. For example, if
                            // page 2 starts with the same id that page 1 started with, nothing is
                            // converted.
                            aroundCallback?.onSuccess(null, null)
                        } else {
                            lastExploreId = firstId
                            // Each SDK item maps to a Poi of title, address, latitude, longitude
                            // and its own city.
                            aroundCallback?.onSuccess(
                                responseData?.map { adr ->
                                    Poi(
                                        adr.title,
                                        adr.address,
                                        adr.latLng.latitude,
                                        adr.latLng.longitude,
                                        adr.ad_info.city
                                    )
                                },
                                currentCity
                            )
                        }
                    }
                }

                override fun onFailure(
                    status: Int,
                    message: String?,
                    response: Throwable?
                ) {
                    // status, message and the throwable are joined after the "tencent:" prefix.
                    // Any of them that is null prints as "null".
                    aroundCallback?.onFailure("tencent:$status $message $response")
                }

            })
    }

    /**
     * Searches suggestions for keyword near location, resolving the city first when it is not
     * known yet.
     */
    override fun searchKeyword(
        keyword: String,
        location: LatLng,
        pageIndex: Int
    ) {
        if (suggestionClient == null) {
            suggestionClient = SearchClient(context, MapPrivacyPrefs.getSecretKey(context))
        }
        // With no cached city, the suggestion request is chained after the reverse geocode answer
        // instead of being sent now.
        if (currentCity == null) {
            val param = Geo2AddressParam()
            param.location(
                TencentLatLng(location.latitude, location.longitude)
            ).getPoi(true)
            // The reverse geocode runs on searchClient, which may not exist yet if searchAround
            // has never been called.
            if (searchClient == null) {
                searchClient = SearchClient(context, MapPrivacyPrefs.getSecretKey(context))
            }
            searchClient!!.requestReverseGeocode(
                param,
                object : CancellableListener() {
                    override fun onSuccess(
                        status: Int,
                        obj: BaseObject?
                    ) {
                        (obj as? Geo2AddressResultObject).let {
                            // The city may still be null here. The suggestion is requested anyway,
                            // and the next keyword search will geocode again.
                            currentCity = it?.result?.address_component?.city
                            requestSuggestion(keyword, location, pageIndex)
                        }
                    }

                    // On failure no suggestion is requested and keywordCallback reports the failure.
                    override fun onFailure(
                        status: Int,
                        message: String?,
                        response: Throwable?
                    ) {
                        keywordCallback?.onFailure("tencent:$status $message $response")
                    }
                })
        } else {
            requestSuggestion(
                keyword, location, pageIndex
            )
        }
    }

    /**
     * Sends the suggestion request with whatever currentCity holds at this moment, together with
     * location, pages of 20 and pageIndex.
     */
    private fun requestSuggestion(
        keyword: String,
        location: LatLng,
        pageIndex: Int
    ) {
        val suggestionParam = SuggestionParam(
            keyword, currentCity
        ).location(
            TencentLatLng(
                location.latitude,
                location.longitude
            )
        )
        suggestionParam.pageSize(20)
        suggestionParam.pageIndex(pageIndex)
        suggestionClient!!.requestSuggestion(
            suggestionParam,
            object : CancellableListener() {
                override fun onSuccess(
                    status: Int,
                    obj: BaseObject?
                ) {
                    (obj as? SuggestionResultObject).let {
                        val suggestions = it?.data
                        val firstId = suggestions?.firstOrNull()?.id
                        // Uses the same repeated-first-id rule as searchAround, but tracked
                        // separately in lastSuggestionId.
                        if (pageIndex != 1 && lastSuggestionId == firstId) {
                            keywordCallback?.onSuccess(null, null)
                        } else {
                            lastSuggestionId = firstId
                            // Unlike searchAround, the second argument is always null; each Poi
                            // carries the city reported for that suggestion.
                            keywordCallback?.onSuccess(
                                suggestions?.map { suggestion ->
                                    Poi(
                                        suggestion.title,
                                        suggestion.address,
                                        suggestion.latLng.latitude,
                                        suggestion.latLng.longitude,
                                        suggestion.city
                                    )
                                },
                                null
                            )
                        }
                    }
                }

                override fun onFailure(
                    status: Int,
                    message: String?,
                    response: Throwable?
                ) {
                    keywordCallback?.onFailure("tencent:$status $message $response")
                }

            })
    }

    /**
     * Marks every listener recorded on searchClient as cancelled, both explore and reverse
     * geocode. The requests themselves are not stopped, only their callbacks.
     */
    override fun cancelAroundSearch() {
        searchClient?.cancelAll()
    }

    override fun cancelKeywordSearch() {
        suggestionClient?.cancelAll()
    }

    /**
     * Drops both clients after the base class release, so the next search builds fresh ones with a
     * newly read secret key.
     */
    override fun release() {
        super.release()
        searchClient = null
        suggestionClient = null
    }

    companion object {}

    /**
     * Carries a one-way cancelled flag that the wrapper listeners check before forwarding. A new
     * instance is made for each request, so cancelling never affects later requests.
     */
    abstract class CancellableListener : HttpResponseListener<BaseObject> {
        private var mCancelled: Boolean = false

        fun cancel() {
            this.mCancelled = true
        }

        fun isCancelled(): Boolean {
            return this.mCancelled
        }
    }

    /**
     * Keeps only the latest listener of each request kind, so cancelAll reaches the most recent
     * request of each kind. Each request method records its listener before sending.
     */
    class SearchClient(context: Context, secKey: String) : TencentSearch(context, secKey) {

        private var searchCallback: CancellableListener? = null
        private var geoCallback: CancellableListener? = null
        private var suggestionCallback: CancellableListener? = null
        private var exploreCallback: CancellableListener? = null

        // The SDK methods are looked up by reflection because their listener type differs between SDK builds
        fun requestReverseGeocode(param: Geo2AddressParam, listener: CancellableListener) {
            geoCallback = listener
            // getDeclaredMethod on the superclass looks the method up on TencentSearch itself. It
            // first tries the com.tencent.lbssearch listener type, then falls back to the
            // com.tencent.map.tools.net.http one on NoSuchMethodException. Any other reflection
            // exception propagates to the caller.
            try {
                this::class.java.superclass!!.getDeclaredMethod(
                    "geo2address",
                    Geo2AddressParam::class.java,
                    HttpResponseListener::class.java
                ).invoke(
                    this,
                    param,
                    CancellableGeoListener(
                        geoCallback!!
                    )
                )
            } catch (e: NoSuchMethodException) {
                this::class.java.superclass!!.getDeclaredMethod(
                    "geo2address",
                    Geo2AddressParam::class.java,
                    com.tencent.map.tools.net.http.HttpResponseListener::class.java
                ).invoke(
                    this,
                    param,
                    CancellableGeoListener(
                        geoCallback!!
                    )
                )
            }
        }

        /**
         * Uses the same two-step reflective lookup as requestReverseGeocode, for the SDK's
         * suggestion method.
         */
        fun requestSuggestion(param: SuggestionParam, listener: CancellableListener) {
            suggestionCallback = listener

            try {
                this::class.java.superclass!!.getDeclaredMethod(
                    "suggestion",
                    SuggestionParam::class.java,
                    HttpResponseListener::class.java
                ).invoke(
                    this,
                    param,
                    CancellableSuggestionListener(suggestionCallback!!)
                )
            } catch (e: NoSuchMethodException) {
                this::class.java.superclass!!.getDeclaredMethod(
                    "suggestion",
                    SuggestionParam::class.java,
                    com.tencent.map.tools.net.http.HttpResponseListener::class.java
                ).invoke(
                    this,
                    param,
                    CancellableSuggestionListener(suggestionCallback!!)
                )
            }
        }

        /**
         * Uses the same two-step reflective lookup as requestReverseGeocode, for the SDK's explore
         * method.
         */
        fun requestExplore(param: ExploreParam, listener: CancellableListener) {
            exploreCallback = listener

            try {
                this::class.java.superclass!!.getDeclaredMethod(
                    "explore",
                    ExploreParam::class.java,
                    HttpResponseListener::class.java
                ).invoke(
                    this,
                    param,
                    CancellableExploreListener(exploreCallback!!)
                )
            } catch (e: NoSuchMethodException) {
                this::class.java.superclass!!.getDeclaredMethod(
                    "explore",
                    ExploreParam::class.java,
                    com.tencent.map.tools.net.http.HttpResponseListener::class.java
                ).invoke(
                    this,
                    param,
                    CancellableExploreListener(exploreCallback!!)
                )
            }
        }

        /**
         * Calls cancel on each recorded listener that is not null. Listeners from older requests
         * of the same kind have already been replaced and are not reached.
         */
        fun cancelAll() {
            searchCallback?.cancel()
            geoCallback?.cancel()
            suggestionCallback?.cancel()
            exploreCallback?.cancel()
        }

        /**
         * Handed to the SDK in place of the CancellableListener. It forwards success and failure
         * unchanged unless the wrapped listener was cancelled first.
         */
        class CancellableGeoListener(listener: CancellableListener) : HttpResponseListener<BaseObject> {

            private val geoListener: CancellableListener = listener

            override fun onSuccess(statusCode: Int, response: BaseObject?) {
                if (geoListener.isCancelled()) {
                    return
                }
                geoListener.onSuccess(statusCode, response)
            }

            override fun onFailure(statusCode: Int, message: String?, response: Throwable?) {
                if (geoListener.isCancelled()) {
                    return
                }
                geoListener.onFailure(statusCode, message, response)
            }
        }

        /**
         * Behaves the same as CancellableGeoListener, wrapping the listener of a suggestion
         * request.
         */
        class CancellableSuggestionListener(listener: CancellableListener) : HttpResponseListener<BaseObject> {

            private val suggestionListener: CancellableListener = listener

            override fun onSuccess(statusCode: Int, response: BaseObject?) {
                if (suggestionListener.isCancelled()) {
                    return
                }
                suggestionListener.onSuccess(statusCode, response)
            }

            override fun onFailure(statusCode: Int, message: String?, response: Throwable?) {
                if (suggestionListener.isCancelled()) {
                    return
                }
                suggestionListener.onFailure(statusCode, message, response)
            }
        }

        /**
         * Behaves the same as CancellableGeoListener, wrapping the listener of an explore request.
         */
        class CancellableExploreListener(listener: CancellableListener) : HttpResponseListener<BaseObject> {

            private val exploreListener: CancellableListener = listener

            override fun onSuccess(statusCode: Int, response: BaseObject?) {
                if (exploreListener.isCancelled()) {
                    return
                }
                exploreListener.onSuccess(statusCode, response)
            }

            override fun onFailure(statusCode: Int, message: String?, response: Throwable?) {
                if (exploreListener.isCancelled()) {
                    return
                }
                exploreListener.onFailure(statusCode, message, response)
            }
        }

    }
}
