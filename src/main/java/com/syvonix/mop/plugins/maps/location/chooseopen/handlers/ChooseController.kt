/*
 * Drives a map location picker with three parts: a pin fixed over the map, a bottom sheet listing
 * points of interest near the camera, and a keyword search mode that swaps the sheet's list to a
 * second adapter. setOnMapReady wires the views and map listeners. Outside search mode, camera
 * moves call loadPoiAt, which runs an around search on one lazily created searcher and bounces the
 * pin until the reply comes. searchKeyword runs keyword searches on the same searcher, keeping its
 * paging in searchState just as poiState keeps it for the around search. showSearchView and
 * hideSearchView toggle the mode, and hideSearchView also clears the keyword, the recorded picks
 * and the search state.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.handlers

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.IdRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.adapter.AdapterContext
import com.syvonix.mop.plugins.maps.adapter.FooterAdapter
import com.syvonix.mop.plugins.maps.search.SearchLocationItem
import com.syvonix.mop.plugins.maps.util.hideKeyboard
import com.syvonix.mop.plugins.maps.util.showKeyboard
import com.syvonix.mop.plugins.maps.widget.SearchEditText
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.MapFragment
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.location.model.Poi
import com.syvonix.mop.plugins.maps.location.poi.search.AMapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearchCallback
import com.syvonix.mop.plugins.maps.location.poi.search.AbstractPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.TencentPoiSearcher
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.util.Timer
import kotlin.jvm.internal.Ref


/**
 * The key passed to the base class also picks the POI provider in createPoiSearcher: "baidu",
 * "amap", or Tencent for any other value.
 */
class ChooseController(key: String) : BaseLocationPresenter(key) {

    /**
     * Paging state of the around-search list; its location starts null, so the first loadPoiAt
     * sets page to 1 and clears the list.
     */
    internal val poiState = SearchState()
    /**
     * Paging state of the keyword search; a change of keyword or location restarts it at page 1,
     * and hideSearchView resets it.
     */
    internal val searchState = SearchState()
    internal val poiAdapter = FooterAdapter().apply {
        register(SearchLocationItem::class.java, object : AdapterContext.ItemBinder<SearchLocationItem>() {
            override fun bind(context: AdapterContext, view: View, item: SearchLocationItem, position: Int) {
                // The tapped item is selected before the camera moves to it.
                context.adapter.selector.select(position)
                val locationInfo = item.locationInfo
                moveTo(locationInfo.latitude, locationInfo.longitude, null, true)
                redrawMapView()
            }
        })
    }
    /**
     * Adapter for keyword results. A tap selects the row, moves the camera, hands the location to
     * the presenter, hides the keyboard and records the location in searchResults once; the sheet
     * collapses only on the first pick for the current keyword, while searchResults is still
     * empty.
     */
    internal val searchAdapter = FooterAdapter().apply {
        register(SearchLocationItem::class.java, object : AdapterContext.ItemBinder<SearchLocationItem>() {
            override fun bind(context: AdapterContext, view: View, item: SearchLocationItem, position: Int) {
                val locationInfo = item.locationInfo
                context.adapter.selector.select(position)
                redrawMapView()
                moveTo(locationInfo.latitude, locationInfo.longitude, null, true)
                runWithPresenter(PoiAddAction(locationInfo))
                if (searchResults.isEmpty()) {
                    collapseBottomSheet()
                }
                withActivity(KeyboardHideAction)
                if (!searchResults.contains(locationInfo)) {
                    searchResults.add(locationInfo)
                }
            }
        })
    }

    /**
     * At most one of the two pin animators runs at a time, because each start cancels and drops
     * both before creating its own.
     */
    private var bounceAnimator: ObjectAnimator? = null
    private var resetAnimator: ObjectAnimator? = null
    /**
     * Set by afterLoading; fired after the next successful keyword search, then cleared. A failed
     * search leaves it in place.
     */
    private var pendingCallback: (() -> Unit)? = null
    /**
     * Keyword results the user has tapped, without duplicates; cleared when the keyword changes
     * and when search mode closes.
     */
    private val searchResults = ArrayList<LocationInfo>()
    /**
     * Keyword of the last searchKeyword call; the next call compares against it to decide whether
     * searchResults is dropped, and each result row receives it.
     */
    private var keyword = ""
    /**
     * Camera target saved on entering search mode and restored by hideSearchView.
     */
    private var cameraLatLng: LatLng? = null
    /**
     * True until the first camera-idle event; only that event may zoom to 16.
     */
    private var isFirstLocate = true
    internal var poiSearcher: AbstractPoiSearcher? = null
    /**
     * Throws on first read if the activity getter yields null, so it must not be read before an
     * activity is attached.
     */
    internal val bottomSheetBehavior: BottomSheetBehavior<LinearLayout> by lazy {
        withActivity(BottomSheetGetter)!!
    }
    /**
     * False when the check yields null. When true, the picker starts at the latitude and longitude
     * intent extras instead of zooming to the first idle camera position.
     */
    private val selectModelHasLocationParam: Boolean by lazy { withActivity(HasCoordinatesCheck) ?: false }
    /**
     * Created in setOnMapReady; the bounce helpers and showSearchView read it, so they rely on
     * that call having run.
     */
    private lateinit var centerMarker: ImageView
    private val mapStateTask = MapStateTask(this)

    override fun getLayoutId(): Int {
        return R.layout.fin_mop_plugins_activity_location_choose
    }

    override fun onActivityCreated(activity: LocationActivity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
        activity.findViewById<View>(R.id.completeBtn).setOnClickListener {
            resetSearchState()
        }
    }

    private fun resetSearchState() = withActivity(SelectResultAction)

    internal var selectedLatLng: LatLng? = null
    /**
     * Builds the pin and sheet layout, attaches the POI list, then registers camera, touch, pick,
     * drag and sheet listeners on the map fragment.
     */
    override fun setOnMapReady(mapFragment: MapFragment<*>) {
        super.setOnMapReady(mapFragment)
        bindMapFragment(mapFragment)
        withActivity {
            centerMarker = ImageView(it).apply {
                setImageResource(R.drawable.fin_mop_plugins_map_marker)
            }
            it.findViewById<FrameLayout>(R.id.mapLayout).addView(centerMarker, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            //底部中心坐标点偏移屏幕中心
            it.findViewById<FrameLayout>(R.id.mapLayout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Once the pin's size is known, it is lifted by half its height, e.g. a 96 px
                    // pin gets translationY -48; the listener then removes itself so this runs
                    // once.
                    centerMarker.translationY = centerMarker.height / -2f
                    it.findViewById<FrameLayout>(R.id.mapLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
            //动态改变bottomsheet的高度
            it.findViewById<LinearLayout>(R.id.bottomSheet).layoutParams.height =
                (it.resources.displayMetrics.heightPixels - 170 * it.resources.displayMetrics.density).toInt()
            // The sheet height set above is the screen height less 170 dp: 2000 px at density 3
            // gives 2000 - 510 = 1490 px. requestLayout makes the new height take effect.
            it.findViewById<LinearLayout>(R.id.bottomSheet).requestLayout()
            applyCoordinatorGravity(it.findViewById<ViewGroup>(R.id.locationLayout), it.findViewById<LinearLayout>(R.id.bottomSheet).id)
            it.findViewById<RecyclerView>(R.id.searchRv).apply {
                addItemDecoration(DividerDecoration(this))
                layoutManager = LinearLayoutManager(context)
                setHasFixedSize(true)
                adapter = poiAdapter
                addOnScrollListener(mapStateTask)
            }

            if (selectModelHasLocationParam) { // 地址选择模式, 原先选择了一个地址过来，以原先地址为中心
                // Missing extras default to 0.0.
                val latitude = it.intent.getDoubleExtra("latitude", 0.0)
                val longitude = it.intent.getDoubleExtra("longitude", 0.0)
                moveTo(latitude, longitude, 16f, true)
                loadPoiAt(LatLng(latitude, longitude))
            }

            // Entering search mode expands the sheet first, then shows the search view.
            it.findViewById<View>(R.id.searchEntrance).setOnClickListener {
                expandBottomSheet()
                showSearchView()
            }

            // Shifts the map up by half the sheet's peek height, e.g. a 400 px peek gives -200 px.
            it.findViewById<FrameLayout>(R.id.mapLayout).translationY = bottomSheetBehavior.peekHeight / -2f
        }

        mapFragment.setOnCameraChange { latitude, longitude ->
            withActivity(CancelKeyboardHider)
            // In search mode the around list is not reloaded on camera moves, so the keyword
            // results stay shown.
            if (!checkSearchMode()) {
                moveTo(latitude, longitude, null, true)
                loadPoiAt(LatLng(latitude, longitude))
            }
        }

        mapFragment.setOnCameraIdle { latitude, longitude ->
            if (isFirstLocate && !selectModelHasLocationParam) {
                // Only the first idle event zooms to 16, and only when there are no starting
                // coordinates; every later idle just leaves the flag false.
                mapFragment.moveCamera(latitude, longitude, 16f)
            }
            isFirstLocate = false
        }

        // Any map touch hides the keyboard and collapses an expanded sheet.
        mapFragment.setOnMapTouch {
            withActivity(SheetKeyboardHider)
            collapseBottomSheet()
        }

        mapFragment.setOnMapReady(object : MapFragment.MapListener {
            override fun onLoaded() {
            }

            override fun onPicked(lng: LatLng) {
                selectedLatLng = lng
                if (isReady()) {
                    setMyLocationEnabled(false)
                } else if (!checkSearchMode()) {
                    // A pick outside search mode resets poiState, so loadPoiAt starts again from
                    // page 1 with a cleared list.
                    poiState.reset()
                    loadPoiAt(lng)
                }
            }

            override fun onMoved(lng: LatLng) {
                // Moves only update selectedLatLng; no search runs until a pick.
                selectedLatLng = lng
            }

        })

        mapFragment.setMapType(bottomSheetBehavior.peekHeight / 2)
        //标记拖拽事件监听
        mapFragment.setOnMarkerDrag { newPosition, drag ->
            if (checkSearchMode() && drag) {
                // Runs only in search mode and only for a drag event; the dropped point is added
                // as a search row, and that row is then scrolled into view.
                runWithPresenter {
                    moveTo(newPosition.latitude, newPosition.longitude, null, true)
                    it.selectMarker(newPosition.latitude, newPosition.longitude)
                }
                val position = searchAdapter.selector.add(SearchListItemClicker(newPosition))
                withActivity(ScrollToPositionAction(position))
                redrawMapView()
            }
        }

        bottomSheetBehavior.addBottomSheetCallback(BottomSheetStateListener(this, mapFragment))
    }

    /**
     * Requires the group's layout params to be CoordinatorLayout.LayoutParams; otherwise the cast
     * throws ClassCastException.
     */
    private fun applyCoordinatorGravity(group: ViewGroup, @IdRes coordinatorAnchor: Int) {
        group.apply {
            layoutParams = (layoutParams as CoordinatorLayout.LayoutParams).apply {
                anchorId = coordinatorAnchor
                gravity = Gravity.END
            }
        }
    }

    override fun onLocationPicked(lng: LatLng) {
        withActivity(ScrollToTopAction)
    }

    /**
     * Runs one page of a keyword search near location. Any search under way is cancelled, and the
     * keyword callback is replaced on every call, so only the newest call's callback hears the
     * reply. The callback argument and any pendingCallback run only on success.
     */
    internal fun searchKeyword(keyword: String, location: LatLng, callback: (() -> Unit)? = null) {
        poiSearcher?.cancelKeywordSearch()
        (poiSearcher ?: createPoiSearcher().also { poiSearcher = it }).apply {
            setKeywordCallback(object : PoiSearchCallback {
                override fun onSuccess(poiList: MutableList<Poi>?, regeocodeAddress: String?) {
                    searchAdapter.update(poiList?.map {
                        LocationInfo(it.latitude, it.longitude, null, it.name, it.address)
                    } ?: emptyList(), object : AdapterContext.PoiItemFactory<LocationInfo>() {
                        override fun create(item: LocationInfo) = SearchLocationItem(item, this@ChooseController.keyword)
                    })
                    searchAdapter.notifyDataSetChanged()

                    // Only a first-page reply scrolls the list to the top.
                    if (searchState.page == 1) withActivity(ScrollToTopAction)
                    callback?.invoke()
                    pendingCallback?.invoke()
                    pendingCallback = null
                }

                override fun onFailure(error: String?) {
                    searchAdapter.showLoadFailure()
                }

            })

            // Compares the new keyword with the previous call's; a change drops the recorded
            // picks.
            if (keyword != this@ChooseController.keyword) {
                searchResults.clear()
            }

            // A new keyword or location restarts at page 1 and clears the list, while repeating
            // both keeps searchState.page. Example: "cafe" followed by "cafe" at the same point
            // keeps the page, but "tea" resets it.
            if (searchState.location == null || location != searchState.location || keyword != searchState.keyword) {
                searchState.location = location
                searchState.page = 1
                searchState.keyword = keyword
                searchAdapter.clear()
                runWithPresenter(ListRefreshAction)
            }

            // The !! holds because the check above sets location whenever it was null.
            searchKeyword(searchState.keyword, searchState.location!!, searchState.page)
            searchAdapter.notifyItemsChanged()
            this@ChooseController.keyword = keyword
        }
    }

    /**
     * Runs one page of the around search at location. The around callback is registered once per
     * searcher and then reused; the pin bounces from the request until the reply.
     */
    internal fun loadPoiAt(location: LatLng) {
        poiSearcher?.cancelAroundSearch()
        (poiSearcher ?: createPoiSearcher().also { poiSearcher = it }).apply {
            if (aroundCallback == null) {
                setAroundCallback(object : PoiSearchCallback {
                    override fun onSuccess(poiList: MutableList<Poi>?, regeocodeAddress: String?) {
                        resetBounce()
                        poiAdapter.update(poiList?.map {
                            LocationInfo(it.latitude, it.longitude, null, it.name, it.address)
                        } ?: emptyList(), PoiLocationItemFactory)
                        poiAdapter.notifyDataSetChanged()

                        // A first-page reply scrolls the list and selects row 0.
                        if (poiState.page == 1) {
                            withActivity(SearchScrollAction)
                            poiAdapter.selector.select(0)
                        }

                        redrawMapView()
                    }

                    override fun onFailure(error: String?) {
                        resetBounce()
                        poiAdapter.showLoadFailure()
                        FLog.d(TAG, "getLocationPoi failed error $error")
                    }

                })
            }

            // A new location restarts at page 1, while the same location keeps the current page.
            if (poiState.location == null || location != poiState.location) {
                poiState.location = location
                poiState.page = 1
            }

            // Page 1 clears the old rows before the request.
            if (poiState.page == 1) {
                poiAdapter.clear()
            }

            searchAround(poiState.location!!, poiState.page)
            poiAdapter.notifyItemsChanged()

            startBounce()
        }
    }

    /**
     * The provider is chosen by key; the !! throws if no activity is available.
     */
    private fun createPoiSearcher(): AbstractPoiSearcher {
        return withActivity { activity ->
            when (key) {
                "baidu" -> BaiduPoiSearcher()
                "amap" -> AMapPoiSearcher(activity)
                else -> TencentPoiSearcher(activity)
            }
        }!!
    }

    @SuppressLint("CheckResult")
    private fun bindMapFragment(fragment: MapFragment<*>) {
        // Boxes the Timer in a Ref.ObjectRef, whose element can be reassigned by whoever holds the
        // box.
        val timer = Ref.ObjectRef<Timer>().apply { element = Timer() }
        val queryCallback = SearchSubmitAction(this, fragment)

        withActivity(SearchViewBinder(this, queryCallback, timer))
    }

    private fun startBounce() {
        // A zero height means the pin is not laid out yet, so there is nothing to animate.
        if (centerMarker.height == 0) return

        bounceAnimator?.cancel()
        bounceAnimator = null

        resetAnimator?.cancel()
        resetAnimator = null

        // Bounces between the current offset and a quarter of the height up: a 96 px pin at -48
        // swings to -24 and back, reversing until cancelled.
        val end = -centerMarker.height / 4f
        bounceAnimator = ObjectAnimator.ofFloat(
            centerMarker,
            "translationY",
            centerMarker.translationY,
            end
        ).apply {
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            duration = withActivity(MediumAnimDuration) ?: 0
            start()
        }
    }

    private fun resetBounce() {
        if (centerMarker.height == 0) return
        // cancel() yields Unit, so the elvis returns only when no bounce is running; the reset
        // happens only after a bounce.
        bounceAnimator?.cancel() ?: return
        bounceAnimator = null

        resetAnimator?.cancel()
        resetAnimator = null

        // Returns to half the height up, the resting offset set in onGlobalLayout: -48 for a 96 px
        // pin.
        val end = -centerMarker.height / 2f
        resetAnimator = ObjectAnimator.ofFloat(
            centerMarker,
            "translationY",
            centerMarker.translationY,
            end
        ).apply {
            duration = withActivity(ShortAnimDuration) ?: 0
            start()
        }
    }

    /**
     * Only an expanded sheet is collapsed; dragging, settling or other states are left alone.
     */
    internal fun collapseBottomSheet() {
        if (BottomSheetBehavior.STATE_EXPANDED == bottomSheetBehavior.state) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Does nothing if search mode is already on. Otherwise it hides the pin, swaps the list to
     * searchAdapter and saves selectedLatLng so hideSearchView can return there.
     */
    private fun showSearchView() {
        if (checkSearchMode()) return
        withActivity {
            poiState.reset()
            centerMarker.visibility = View.GONE
            showKeyboard(it.findViewById<SearchEditText>(R.id.searchEdt))
            it.findViewById<View>(R.id.searchEntrance).visibility = View.GONE
            it.findViewById<View>(R.id.searchLayout).visibility = View.VISIBLE
            it.findViewById<RecyclerView>(R.id.searchRv).adapter = searchAdapter
            searchAdapter.showLoading()
            // With text typed, the collapse button only collapses the sheet and hides the
            // keyboard; with empty text it leaves search mode.
            it.findViewById<View>(R.id.collapseBtn).setOnClickListener { _ ->
                if (it.findViewById<SearchEditText>(R.id.searchEdt).text?.isNotEmpty() == true) {
                    collapseBottomSheet()
                    hideKeyboard(it)
                } else {
                    hideSearchView()
                }
            }
            redrawMapView()
            cameraLatLng = selectedLatLng
        }
    }

    /**
     * Undoes showSearchView and clears the keyword state. If starting coordinates exist and the
     * nearby list is empty, the around search is reloaded at those coordinates.
     */
    internal fun hideSearchView() {
        if (!checkSearchMode()) return
        withActivity { activity ->
            hideKeyboard(activity)
            collapseBottomSheet()
            activity.findViewById<SearchEditText>(R.id.searchEdt).setText(null)
            centerMarker.visibility = View.VISIBLE
            activity.findViewById<View>(R.id.searchEntrance).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.searchLayout).visibility = View.GONE
            activity.findViewById<RecyclerView>(R.id.searchRv).adapter = poiAdapter
            searchAdapter.showLoading()
            redrawMapView()
            runWithPresenter(ItemRefreshAction)
            if (selectModelHasLocationParam && poiAdapter.itemCount == 0) {
                val latitude = activity.intent.getDoubleExtra("latitude", 0.0)
                val longitude = activity.intent.getDoubleExtra("longitude", 0.0)
                moveTo(latitude, longitude, 16f, true)
                loadPoiAt(LatLng(latitude, longitude))
            }
            // Runs after the block above, so a saved camera position overrides the starting
            // coordinates as the camera target.
            cameraLatLng?.let { moveTo(it.latitude, it.longitude, null, true) }
            searchResults.clear()
            keyword = ""
            searchState.reset()
        }
    }

    /** Runs once, when the keyword search under way answers. */
    internal fun afterLoading(callback: () -> Unit) {
        pendingCallback = callback
    }

    /**
     * A null check result counts as not in search mode.
     */
    internal fun checkSearchMode() = withActivity(SearchVisibilityCheck) ?: false

    internal fun redrawMapView() = withActivity(CompleteButtonUpdater)

    /**
     * Only a collapsed sheet is expanded.
     */
    internal fun expandBottomSheet() {
        if (BottomSheetBehavior.STATE_COLLAPSED == bottomSheetBehavior.state) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the searcher built by createPoiSearcher, if there is one.
        poiSearcher?.release()
    }

    override fun onResume() {
        super.onResume()
        // On returning to the screen while searching, the sheet is opened again.
        if (checkSearchMode()) {
            expandBottomSheet()
            withActivity(SearchKeyboardHider)
        }
    }

    /**
     * Returns true when the call was consumed by closing search mode, and false when nothing was
     * done.
     */
    override fun clearMarkers(): Boolean {
        if (checkSearchMode()) {
            hideSearchView()
            return true
        }
        return false
    }

    /**
     * page starts at 0 but reset sets it to 1; loadPoiAt and searchKeyword both set page to 1
     * before their first request, because location starts null. As a data class, equality compares
     * all three fields.
     */
    data class SearchState(
        var page: Int = 0,
        var keyword: String = "",
        var location: LatLng? = null
    ) {

        fun incrementPage() {
            page++
        }

        fun reset() {
            page = 1
            keyword = ""
            location = null
        }
    }

    companion object {
        private const val TAG = "ChooseController"
    }
}
