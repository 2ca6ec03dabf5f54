/*
 * Lets the user pick a point of interest around their current position and returns it to the
 * caller. Once location permission is granted, a location client chosen by the "sdk" extra reports
 * a fix, which is stored and starts a paged nearby search shown in the location list. Text typed
 * in the search layout runs a paged keyword search around that stored fix, shown in a second list.
 * Both lists fetch the next page when scrolled to their last row, with page counters and loading
 * flags kept per list. Tapping a row in either list sets the Poi as the result and finishes.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapsInitializer
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.hideKeyboard
import com.syvonix.mop.plugins.maps.util.showKeyboard
import com.syvonix.mop.plugins.maps.location.client.AmapLocationClient
import com.syvonix.mop.plugins.maps.location.client.BaiduLocationClient
import com.syvonix.mop.plugins.maps.location.client.TencentLocationClient
import com.syvonix.mop.plugins.maps.location.model.Poi
import com.syvonix.mop.plugins.maps.location.poi.search.AMapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.AbstractPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearchCallback
import com.syvonix.mop.plugins.maps.location.poi.search.TencentPoiSearcher
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer
import java.util.Locale

class ChoosePoiActivity : BaseActivity() {

    /**
     * Callers build the launch intent with createIntent and read the returned Poi with
     * parsePoiResult; the "poi" key matches the one written in locationPoiSelected.
     */
    companion object PoiLauncher {

        fun createIntent(context: Context, sdk: String, appId: String): Intent {
            return Intent(context, ChoosePoiActivity::class.java).also {
                it.putExtra("EXTRA_APP_ID", appId)
                it.putExtra("sdk", sdk)
            }
        }

        /**
         * A null intent, for example a result delivered without data, gives null, as does an
         * intent with no "poi" extra.
         */
        fun parsePoiResult(intent: Intent?): Poi? {
            intent ?: return null
            return intent.getParcelableExtra("poi")
        }

    }

    private val sdk by lazy {
        intent.getStringExtra("sdk")
    }

    /**
     * "baidu" and "amap" pick their own searchers; any other value, including a null sdk, falls
     * back to Tencent, the same mapping createLocationClient uses.
     */
    private val poiSearcher: AbstractPoiSearcher by lazy {
        when (sdk) {
            "baidu" -> BaiduPoiSearcher()
            "amap" -> AMapPoiSearcher(this)
            else -> TencentPoiSearcher(this)
        }
    }
    /**
     * Both adapters share the selection handler, so either list returns a Poi the same way; only
     * their load-more handlers differ.
     */
    private val locationAdapter by lazy {
        PoiAdapter(this::locationPoiSelected, this::locationMore)
    }
    private val searchAdapter by lazy {
        PoiAdapter(this::locationPoiSelected, this::searchMore)
    }
    private var locationClient: ILocationClient? = null

    /**
     * Stays null until the first fix arrives, and searchPoi does nothing while it is null.
     */
    private var location: Location? = null
    /**
     * Holds the 1-based number of the last nearby page requested: it is raised before each request
     * and lowered again on failure, so the first fix gives 1, one scroll to the end gives 2, and a
     * failed page 2 drops it back to 1.
     */
    private var locationPageNum = 0
    private var locationLoading = false

    private var searchPageNum = 0
    private var searchLoading = false

    /**
     * Filled from the first page of nearby results; the keyword search only writes it to the log.
     */
    private var city = ""
    private var keyword = ""

    /**
     * Both lists are set up before the permission request so that any location result finds its
     * adapters and views ready. For "tencent" and "amap" the stored privacy choices are passed to
     * the map SDK before any searcher or location client is created. runCatching discards anything
     * those initializer calls throw, so the screen still opens. Any other sdk value skips this
     * step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        super.onCreate(savedInstanceState)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_mop_plugins_activity_choose_poi)
        setupLocationList()
        setupSearchList()
        when (sdk) {
            "tencent" -> {
                val agree = MapPrivacyPrefs.getTencentMapAgreePrivacy(this)
                runCatching {
                    TencentMapInitializer.setAgreePrivacy(agree)
                }
            }
            "amap" -> {
                val (showAbroad, showRisk, agreePrivacy) = MapPrivacyPrefs.getAmapAgreePrivacy(this)
                runCatching {
                    MapsInitializer.updatePrivacyShow(this, showAbroad, showRisk)
                }
                runCatching {
                    MapsInitializer.updatePrivacyAgree(this, agreePrivacy)
                }
            }
        }
        requestLocationPermission()
    }

    /**
     * The search callbacks also check isFinishing and isDestroyed, so a result that arrives after
     * this point does not touch the views.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationClient?.destroy()
        poiSearcher.release()
    }

    /**
     * While the search layout is showing, back returns to the nearby list instead of closing the
     * screen.
     */
    override fun onBackPressed() {
        val searchLayout = findViewById<LinearLayout>(R.id.searchLayout)
        if (searchLayout.visibility == View.VISIBLE) {
            showLocationLayout()
            return
        }
        super.onBackPressed()
    }

    private fun setupLocationList() {
        val navigationBar = findViewById<NavigationBar>(R.id.locationNavigationBar)
        navigationBar.setTitle(getString(R.string.fin_mop_plugins_choose_poi_title))
        navigationBar.setRightButtonIcon(R.drawable.fin_mop_plugins_nav_search)
        navigationBar.setOnRightButtonClickListener {
            showSearchLayout()
        }
        val decoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.fin_mop_plugins_divider)!!)
        val rv = findViewById<RecyclerView>(R.id.locationRv)
        rv.addItemDecoration(decoration)
        rv.layoutManager = LinearLayoutManager(this)
        rv.setHasFixedSize(true)
        rv.adapter = locationAdapter
        // Loads the next nearby page only when no request is running, the last visible row is the
        // adapter's last row, and the adapter reports a load-more row. The location list only
        // fills after a fix has been stored, so location is set by then.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (!locationLoading &&
                    layoutManager.findLastVisibleItemPosition() == locationAdapter.itemCount - 1 &&
                    locationAdapter.hasLoadMoreItem()) {
                    searchLocationPoi(LatLng(location!!.latitude, location!!.longitude))
                }
            }
        })
    }

    private fun setupSearchList() {
        findViewById<TextView>(R.id.cancelTv).setOnClickListener {
            showLocationLayout()
            findViewById<EditText>(R.id.searchEdt).setText("")
        }
        val searchEdt = findViewById<EditText>(R.id.searchEdt)
        // Any non-empty text shows the clear icon. Text that is only whitespace cancels the
        // pending search, clears the loading flag and empties the results. Other text starts a
        // fresh page-1 search on every change: typing "ca" then "caf" sends two requests, and the
        // second cancels the first inside searchPoi.
        searchEdt.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(editable: Editable?) {
                val clearIv = findViewById<ImageView>(R.id.clearIv)
                if (editable.isNullOrEmpty()) {
                    clearIv.visibility = View.GONE
                } else {
                    clearIv.visibility = View.VISIBLE
                }
                if (editable.isNullOrBlank()) {
                    keyword = ""
                    poiSearcher.cancelKeywordSearch()
                    searchLoading = false
                    searchAdapter.replaceData(null, false)
                } else {
                    keyword = editable.toString()
                    searchPoi(false)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, replacementLength: Int, replacementStart: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, replacementLength: Int, replacementStart: Int) {
            }
        })
        // The search key reruns a fresh page-1 search with the current keyword; returning true
        // consumes every editor action, not only search.
        searchEdt.setOnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchPoi(false)
            }
            true
        }
        // Clearing the text goes through afterTextChanged, which also empties the results.
        findViewById<ImageView>(R.id.clearIv).setOnClickListener {
            findViewById<EditText>(R.id.searchEdt).setText("")
        }
        val decoration = DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
        )
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.fin_mop_plugins_divider)!!)
        val rv = findViewById<RecyclerView>(R.id.searchRv)
        rv.addItemDecoration(decoration)
        rv.layoutManager = LinearLayoutManager(this)
        rv.setHasFixedSize(true)
        rv.adapter = searchAdapter
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (!searchLoading &&
                    layoutManager.findLastVisibleItemPosition() == searchAdapter.itemCount - 1 &&
                    searchAdapter.hasLoadMoreItem()) {
                    searchPoi(true)
                }
            }

            // Hides the keyboard as soon as the user starts dragging the results.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard(this@ChoosePoiActivity)
                }
            }
        })
    }

    private fun showLocationLayout() {
        hideKeyboard(this)
        findViewById<LinearLayout>(R.id.locationLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
        actionBar?.hide()
    }

    /**
     * Scrolling the nearby list to the top makes it reopen at its first row when the user comes
     * back from search.
     */
    private fun showSearchLayout() {
        findViewById<LinearLayout>(R.id.locationLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
        actionBar?.show()
        findViewById<RecyclerView>(R.id.locationRv).scrollToPosition(0)
        showKeyboard(findViewById(R.id.searchEdt))
    }

    /**
     * When permission is granted, a client is created and started, and each fix it reports is
     * stored and passed to searchLocationPoi. Denial or a block by the applet hides the progress
     * bar and shows a message; in that case no nearby search runs, and keyword search stays inert
     * because location stays null.
     */
    private fun requestLocationPermission() {
        askForPermissions(this,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).onGranted {
            locationClient = createLocationClient(object : LocationCallback {
                override fun onStartLocation() { }

                override fun onLocationResult(loc: Location) {
                    location = loc
                    searchLocationPoi(LatLng(loc.latitude, loc.longitude))
                }

                override fun onFailure(msg: String?) {
                    findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                    Toast.makeText(this@ChoosePoiActivity, R.string.fin_mop_plugins_msg_location_failure, Toast.LENGTH_SHORT).show()
                }
            })
            locationClient!!.startLocation()
        }.onDenied {
            findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
            Toast.makeText(
                this,
                R.string.fin_mop_plugins_msg_location_failure_permission_denied,
                Toast.LENGTH_SHORT
            ).show()
        }.onDisallowByApplet {
            findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
            Toast.makeText(
                this,
                R.string.fin_mop_plugins_msg_location_failure_permission_disallow_by_applet,
                Toast.LENGTH_LONG
            ).show()
        }.go()
    }

    /**
     * For Baidu the stored coordinate type string is upper-cased and matched to a CoordType
     * constant by name, so a stored value that matches no constant makes valueOf throw
     * IllegalArgumentException. Amap and Tencent always use GCJ02.
     */
    private fun createLocationClient(callback: LocationCallback): ILocationClient {
        return when (sdk) {
            "baidu" -> {
                BaiduLocationClient(
                    this, true, false, false,
                    CoordType.valueOf(MapPrivacyPrefs.getCoordType(this).uppercase(Locale.getDefault())), callback)
            }
            "amap" -> {
                AmapLocationClient(this, true, false, false, CoordType.GCJ02, callback)
            }
            else -> {
                TencentLocationClient(this, true, false, false, CoordType.GCJ02, callback)
            }
        }
    }

    /**
     * Runs a keyword search around the stored fix. Any earlier keyword request is cancelled, and a
     * new callback is set on each call, so it captures this call's fetchMore. On failure the page
     * number is rolled back and the adapter shows its failure row, from which searchMore asks for
     * the same page again.
     */
    private fun searchPoi(fetchMore: Boolean) {
        if (keyword.isBlank() || location == null) {
            return
        }
        poiSearcher.cancelKeywordSearch()
        // Every search, fresh or load-more, sets searchLoading, so no load-more starts before its
        // page arrives.
        searchLoading = true
        // A fresh search resets the counter so the increment below sends page 1; a load-more after
        // page 1 sends page 2.
        if (!fetchMore) {
            searchPageNum = 0
        }
        searchPageNum += 1
        poiSearcher.setKeywordCallback(object : PoiSearchCallback {
            override fun onSuccess(poiList: List<Poi>?, city: String?) {
                if (isFinishing || isDestroyed) {
                    return
                }
                FLog.d("ChoosePoiActivity", "searchNearPoi size=${poiList?.size}")
                showSearchResults(poiList, fetchMore)
                searchLoading = false
            }

            override fun onFailure(errMsg: String?) {
                if (isFinishing || isDestroyed) {
                    return
                }
                FLog.d("ChoosePoiActivity", "searchNearPoi failed error $errMsg")
                searchPageNum -= 1
                searchAdapter.showLoadFailure()
                searchLoading = false
            }
        })
        // The early return above guarantees a fix here.
        val loc = location!!
        val locationLatLng = LatLng(loc.latitude, loc.longitude)
        FLog.d("ChoosePoiActivity", "searchNearPoi keyword=$keyword, location=$locationLatLng, city=${city}, pageNum=$searchPageNum")
        poiSearcher.searchKeyword(keyword, locationLatLng, searchPageNum)
    }

    /**
     * The loading flag drops any request made while another is running. The callback is set only
     * once, so it reads locationPageNum when the result arrives rather than capturing it. Because
     * the counter is raised before every request, each later fix the client reports asks for the
     * next page instead of page 1.
     */
    private fun searchLocationPoi(location: LatLng) {
        if (locationLoading) {
            return
        }
        locationLoading = true
        locationPageNum += 1
        if (poiSearcher.getAroundCallback() == null) {
            poiSearcher.setAroundCallback(object : PoiSearchCallback {
                override fun onSuccess(poiList: List<Poi>?, city: String?) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    FLog.d("ChoosePoiActivity", "getLocationPoi size=${poiList?.size}")
                    // Page 1 replaces the list and sets the city: the callback's city if given,
                    // else the first Poi's city, else an empty string.
                    val loadMore = locationPageNum != 1
                    if (!loadMore) {
                        this@ChoosePoiActivity.city = city ?: poiList?.firstOrNull()?.city ?: ""
                    }
                    showLocationResults(poiList, loadMore)
                    findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                    locationLoading = false
                }

                override fun onFailure(errMsg: String?) {
                    if (isFinishing || isDestroyed) {
                        return
                    }
                    FLog.d("ChoosePoiActivity", "getLocationPoi failed error $errMsg")
                    // Rolling back lets a retry from the adapter request the same page again.
                    locationPageNum -= 1
                    locationAdapter.showLoadFailure()
                    findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                    locationLoading = false
                }
            })
        }
        FLog.d("ChoosePoiActivity", "getLocationPoi location=$location, pageNum=$locationPageNum")
        poiSearcher.searchAround(location, locationPageNum)
    }

    /**
     * A page with 20 or more results counts as possibly having more, so 20 results add a load-more
     * row and 13 do not. An empty first page leaves the adapter as it was, and the caller still
     * hides the progress bar.
     */
    private fun showLocationResults(poiList: List<Poi>?, loadMore: Boolean) {
        val size = poiList?.size ?: 0
        if (loadMore) {
            locationAdapter.appendData(poiList, size >= 20)
        } else {
            if (size > 0) {
                // The first page starts with two header rows (types 0 and 1), the second carrying the city
                val result = mutableListOf<Poi>()
                // The two header rows go ahead of the results, so the nearby results in the
                // adapter start at position 2.
                result.add(0, Poi(type = PoiAdapter.TYPE_NONE))
                result.add(1, Poi(city = city, type = PoiAdapter.TYPE_CLOSE_LOCATION))
                result.addAll(poiList!!)
                locationAdapter.replaceData(result, size >= 20)
            }
        }
    }

    /**
     * Unlike the nearby list, an empty fresh page still replaces the data, clearing the old
     * results, and a fresh page scrolls back to the top.
     */
    private fun showSearchResults(poiList: List<Poi>?, loadMore: Boolean) {
        val size = poiList?.size ?: 0
        if (loadMore) {
            searchAdapter.appendData(poiList, size >= 20)
        } else {
            searchAdapter.replaceData(poiList, size >= 20)
            findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
        }
    }

    /**
     * Called from either adapter, so selecting a nearby or a searched Poi ends the screen the same
     * way, with RESULT_OK.
     */
    private fun locationPoiSelected(poi: Poi) {
        val result = Intent().putExtra("poi", poi)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Called by the search adapter to load the next page or retry a failed one; not while a
     * search is in flight.
     */
    private fun searchMore() {
        if (!searchLoading) searchPoi(true)
    }

    /**
     * Called by the location adapter for its next page or a retry. It relies on
     * searchLocationPoi's loading flag to drop overlapping calls, and on the list only having rows
     * after a fix has been stored.
     */
    private fun locationMore() {
        searchLocationPoi(LatLng(location!!.latitude, location!!.longitude))
    }


}
