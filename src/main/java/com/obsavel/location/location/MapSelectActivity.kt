/*
 * Lets the user pick a location on a Baidu map and returns it to the caller as intent extras. A
 * fixed marker shows the start point from the launching intent, and a marker pinned to the screen
 * shows the map centre. When a drag ends, a debounced reverse geocode of the centre fills the POI
 * list and may make its first entry the default pick. Typing in the search box requests
 * suggestions scoped to the last geocoded city. selectedLatLng, selectedPoi and selectedSuggestion
 * decide what the confirm button reports, and the INIT_TYPE extra decides whether a map snapshot
 * card is saved as well.
 */
package com.obsavel.location.location

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.LogoPosition
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.google.android.material.imageview.ShapeableImageView
import com.obsavel.location.view.ClearEditText

import java.io.File
import java.io.FileOutputStream

import app.poi.DrawableIds
import app.poi.LayoutIds
import app.poi.PoiAdapter
import app.poi.SuggestionAdapter
import app.poi.ViewIds

import app.geo.CoordinateUtils

import app.text.SimpleTextWatcher

/**
 * Acts as its own listener for geocoding, map movement and both list adapters; it registers itself
 * in requestReverseGeocode, initTarget and setupViews.
 */
class MapSelectActivity : AppCompatActivity(), OnGetGeoCoderResultListener,
    BaiduMap.OnMapStatusChangeListener, PoiAdapter.OnPoiClickListener,
    SuggestionAdapter.OnSuggestionClickListener {

    companion object

    private lateinit var mapView: MapView
    private lateinit var baiduMap: BaiduMap
    private lateinit var ivToggleButton: ImageView
    private lateinit var llSearch: LinearLayout
    private lateinit var clTop: ConstraintLayout
    private lateinit var tvCancelSearch: TextView
    private lateinit var clWrapList: ConstraintLayout
    private lateinit var searchBox: ClearEditText
    /**
     * Nullable, unlike the other views, and touched only through safe calls.
     */
    private var poiRecyclerView: RecyclerView? = null
    private var suggestionRecyclerView: RecyclerView? = null

    private var geoCoder: GeoCoder? = null
    private var suggestionSearch: SuggestionSearch? = null


    private var centerLatLng: LatLng? = null // 地图拖动时的中心点
    private var targetLatLng: LatLng? = null // 固定的目标位置
    /**
     * Confirm refuses to continue while this is null. It is set by a POI tap, a suggestion tap,
     * the first valid suggestion, and every finished map move that changes the centre.
     */
    private var selectedLatLng: LatLng? = null // 用于点击 POI 或搜索
    private lateinit var mPoiItemAdapter: PoiAdapter
    private lateinit var mSuggestionItemAdapter: SuggestionAdapter
    /**
     * Last successful reverse geocode. Its city scopes suggestion searches, its details fill the
     * confirm fallback, and exitSearchMode rebuilds the POI list from it. A failed lookup leaves
     * the previous value in place.
     */
    private var reverseGeoCodeResult: ReverseGeoCodeResult? = null
    /**
     * Text built by formatAddress from the last successful reverse geocode. Confirm prefers it
     * over the SDK's own address string.
     */
    private var address: String? = null
    /**
     * Read before toggleList flips it, so false means the next toggle grows the list and true
     * means it shrinks it.
     */
    private var isListExpanded = false
    /**
     * Each assignment of selectedPoi or selectedSuggestion clears the other or clears both, so at
     * most one is set. A POI takes precedence when the result intent is built.
     */
    private var selectedPoi: PoiInfo? = null
    private var selectedSuggestion: SuggestionResult.SuggestionInfo? = null

    /**
     * The adapter receives this same list instance, which updatePoiList refills in place.
     */
    private var poiItems: MutableList<PoiInfo> = mutableListOf()
    private var suggestionItems: MutableList<SuggestionResult.SuggestionInfo> = mutableListOf()

    private val handler = Handler(Looper.getMainLooper())
    private val searchRadius = 100 // 搜索半径
    /**
     * Reads centerLatLng when it runs, not when it is posted, so a delayed run looks up the latest
     * centre.
     */
    private val refreshRunnable = Runnable { requestReverseGeocode(centerLatLng) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityMapSelect)

        // Lets the layout extend under the status bar, which is then made transparent.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT

        mapView = findViewById(ViewIds.mapView)
        baiduMap = mapView.map

        // setupViews must run before setupSearch, because setupSearch uses the lateinit searchBox
        // and suggestion adapter it assigns. initTarget also registers the map listeners that
        // drive lookups.
        setupViews()
        initTarget()
        setupMapListeners()
        setupSearch()
    }

    private fun setupSearch() {
        suggestionSearch = SuggestionSearch.newInstance()
        // Suggestions whose latitude or longitude is exactly 0.0 are dropped. For example, a point
        // (0.0, 116.4) is discarded. A null suggestion list does nothing at all.
        suggestionSearch?.setOnGetSuggestionResultListener { result ->
            result.allSuggestions?.let { suggestions ->
                // 过滤无效地点信息
                val filteredSuggestions = suggestions.filter { suggestion ->
                    suggestion.pt.latitude != 0.0 && suggestion.pt.longitude != 0.0
                }
                // Any remaining suggestions replace the POI list on screen.
                if (filteredSuggestions.isNotEmpty()) {
                    suggestionRecyclerView?.visibility = View.VISIBLE
                    poiRecyclerView?.visibility = View.GONE
                    // 更新适配器数据
                    mSuggestionItemAdapter.setItems(filteredSuggestions)
                    mSuggestionItemAdapter.notifyDataSetChanged()
                    // 选择第一个有效地点作为目标位置
                    val firstValidSuggestion = filteredSuggestions.first()
                    val targetPoint = firstValidSuggestion.pt
                    baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(targetPoint))
                    // Both picks are cleared here. The reverse geocode that follows therefore lets
                    // updatePoiList choose its first POI as the default.
                    selectedLatLng = targetPoint // 确保可点击确认
                    selectedPoi = null
                    selectedSuggestion = null
                    // 触发逆地理编码以获取地址描述
                    requestReverseGeocode(targetPoint)
                } else {
                    // Only the suggestion list is hidden here; the POI list's visibility is not
                    // touched.
                    suggestionRecyclerView?.visibility = View.GONE
                    Toast.makeText(this, "未找到有效地点信息", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 监听 EditText 输入变化
        searchBox.addTextChangedListener(object : SimpleTextWatcher {
            // An empty box brings the POI list back. Any other text sends a new suggestion request
            // on every change, with no debounce.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    poiRecyclerView?.visibility = View.VISIBLE
                    suggestionRecyclerView?.visibility = View.GONE
                } else {
                    // 使用逆地理编码结果中的城市作为城市参数
                    val suggestionCity = reverseGeoCodeResult?.addressDetail?.city ?: ""
                    suggestionSearch?.requestSuggestion(
                        SuggestionSearchOption()
                            .city(suggestionCity)
                            .keyword(s.toString())
                    )
                }
            }
        })

        // 处理搜索框焦点变化
        searchBox.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard()
            }
        }
    }

    private fun setupViews() {
        // 初始化 RecyclerView
        poiRecyclerView = findViewById<RecyclerView>(ViewIds.poiList).apply {
            layoutManager = LinearLayoutManager(this@MapSelectActivity)
            isNestedScrollingEnabled = true
        }
        mPoiItemAdapter = PoiAdapter(poiItems).apply {
            setOnItemClickListener(this@MapSelectActivity)
        }
        poiRecyclerView?.adapter = mPoiItemAdapter

        // 初始化联想建议 RecyclerView
        suggestionRecyclerView = findViewById<RecyclerView>(ViewIds.suggestionList).apply {
            layoutManager = LinearLayoutManager(this@MapSelectActivity)
            isNestedScrollingEnabled = true
        }
        mSuggestionItemAdapter = SuggestionAdapter(suggestionItems).apply {
            setOnSuggestionClickListener(this@MapSelectActivity)
        }
        suggestionRecyclerView?.adapter = mSuggestionItemAdapter

        ivToggleButton = findViewById<ImageView>(ViewIds.toggleButton)
        llSearch = findViewById<LinearLayout>(ViewIds.searchBar)
        clTop = findViewById<ConstraintLayout>(ViewIds.topLayout)
        tvCancelSearch = findViewById<TextView>(ViewIds.cancelSearch)
        clWrapList = findViewById<ConstraintLayout>(ViewIds.listWrapper)
        searchBox = findViewById<ClearEditText>(ViewIds.searchBox)
        // Entering search mode swaps the search bar for the edit box, cancel text and toggle
        // button. It empties the POI list and expands the list area.
        llSearch.setOnClickListener {
            llSearch.visibility = View.GONE
            searchBox.visibility = View.VISIBLE
            tvCancelSearch.visibility = View.VISIBLE
            ivToggleButton.visibility = View.VISIBLE
            searchBox.apply {
                isActivated = true
                isEnabled = true
            }
            poiItems.clear()
            mPoiItemAdapter.setItems(poiItems)
            toggleList()
        }
        tvCancelSearch.setOnClickListener {
            exitSearchMode()
        }
        // The rotation is started first, because rotateToggleButton reads isListExpanded before
        // exitSearchMode or toggleList changes it.
        ivToggleButton.setOnClickListener {
            rotateToggleButton()
            if (isListExpanded) {
                exitSearchMode()
            } else {
                toggleList()
            }
        }

    }

    private fun initTarget() {
        // Latitude comes from the "init_latLng" extra and longitude from "init_longitude", both as
        // strings. A missing or unparsable value becomes 0.0, for example "39.9" gives 39.9 and
        // "abc" gives 0.0.
        intent?.run {
            targetLatLng = LatLng(
                getStringExtra("init_latLng")?.toDoubleOrNull() ?: 0.0,
                getStringExtra("init_longitude")?.toDoubleOrNull() ?: 0.0
            )
            centerLatLng = targetLatLng // 将地图中心点初始化为目标位置
        }

        // Centres on the start point at zoom 17, the same zoom the locate button returns to.
        baiduMap.setMapStatus(
            MapStatusUpdateFactory.newLatLngZoom(
                targetLatLng,
                17f // 设置缩放级别
            )
        )

        baiduMap.setOnMapStatusChangeListener(this)
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)
        // The markers are drawn only after the map loads, since addCenterMarker needs the map
        // projection. The first lookup is posted without the 300 ms delay.
        baiduMap.setOnMapLoadedCallback {
            addTargetMarker()
            addCenterMarker()
            handler.post(refreshRunnable)
        }
    }

    /**
     * This overload has an empty body; keyboard hiding and lookup cancelling live in the
     * one-argument overload.
     */
    override fun onMapStatusChangeStart(mapStatus: MapStatus?, reason: Int) {}

    override fun onMapStatusChangeStart(mapStatus: MapStatus?) {
        hideKeyboard()
        // Cancels any pending lookup, so a chain of drags only looks up the place where the map
        // finally rests.
        handler.removeCallbacks(refreshRunnable)
    }

    override fun onMapStatusChange(mapStatus: MapStatus?) {}

    override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
        mapStatus?.target?.let { newCenter ->

            if (CoordinateUtils.isSamePosition(centerLatLng!!, newCenter)) {
                return
            }

            centerLatLng = newCenter
            // A move that does not land on the picked POI or suggestion drops that pick, so the
            // next lookup chooses a default again.
            val picked = selectedLatLng
            if (picked == null || !CoordinateUtils.isSamePosition(picked, newCenter)) {
                selectedPoi = null
                selectedSuggestion = null
            }
            // Every real move makes the new centre the selected point, so confirm works after a
            // plain drag even with no list tap.
            selectedLatLng = newCenter
            // clear removes every overlay, so both markers must be added again.
            baiduMap.clear()
            addTargetMarker()
            addCenterMarker()
            handler.postDelayed(refreshRunnable, 300) // 防抖 300ms
        }
    }

    override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
        // On failure the old result, address and POI list stay as they were.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "无法获取位置信息", Toast.LENGTH_SHORT).show()
            return
        }

        this.reverseGeoCodeResult = result
        this.address = formatAddress(result)
        // The list update is posted to the UI thread because it changes adapter data.
        runOnUiThread {
            updatePoiList(result)
        }
    }

    private fun updatePoiList(result: ReverseGeoCodeResult) {
        val poiList = result.poiList
        // A null or empty POI list leaves the previous entries and the current pick untouched.
        if (!poiList.isNullOrEmpty()) {
            poiItems.clear()
            poiItems.addAll(poiList)
            mPoiItemAdapter.setItems(poiItems) // 确保适配器同步
            mPoiItemAdapter.notifyDataSetChanged()
            if (poiItems.isNotEmpty() && selectedPoi == null && selectedSuggestion == null) {
                // When nothing is picked, the first POI becomes the default selection, and the
                // suggestion is cleared so confirm reports the POI.
                selectedPoi = poiItems[0]
                selectedSuggestion = null
            }
        }
    }

    /**
     * Parts are joined with no separator, and the city is skipped when it equals the province. For
     * example, province P, city P, district D, street S, number 1 and semantic text "near X" give
     * "PDS1（near X）".
     */
    private fun formatAddress(result: ReverseGeoCodeResult): String {
        val addressDetail = result.addressDetail
        val addressBuilder = StringBuilder()
        addressDetail.apply {
            if (!province.isNullOrEmpty()) addressBuilder.append(province)
            if (!city.isNullOrEmpty() && city != province) addressBuilder.append(city)
            if (!district.isNullOrEmpty()) addressBuilder.append(district)
            if (!street.isNullOrEmpty()) addressBuilder.append(street)
            if (!streetNumber.isNullOrEmpty()) addressBuilder.append(streetNumber)
        }
        // The semantic description is added in full-width brackets unless it repeats the street
        // name.
        if (!result.sematicDescription.isNullOrEmpty() && result.sematicDescription != addressDetail.street) {
            addressBuilder.append("（${result.sematicDescription}）")
        }
        // Newlines and tabs are removed and outer whitespace trimmed.
        return addressBuilder.toString().replace("\n", "").replace("\t", "").trim()
    }

    private fun setupMapListeners() {
        findViewById<TextView>(ViewIds.confirmButton).setOnClickListener {
            val latLng = selectedLatLng
            if (latLng == null) {
                Toast.makeText(this, "请先选择一个位置！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only the extra value "INIT_TYPE_NOT_IMAGE" returns the place directly; any other
            // value, including none, goes through the snapshot path.
            if (intent.getStringExtra("INIT_TYPE") == "INIT_TYPE_NOT_IMAGE") {
                val resultIntent = Intent()
                val poi = selectedPoi
                val suggestion = selectedSuggestion
                // Precedence is a picked POI, then a picked suggestion, then the last reverse
                // geocode of the selected point.
                if (poi != null) {
                    resultIntent.putExtra("latitude", poi.location.latitude)
                    resultIntent.putExtra("longitude", poi.location.longitude)
                    // The address is the POI's address followed by its name. When that text is
                    // empty, it falls back to "(lat,lng)".
                    resultIntent.putExtra(
                        "address",
                        (poi.address + poi.name).takeIf { it.isNotEmpty() }
                            ?: "(${poi.location.latitude},${poi.location.longitude})"
                    )
                    resultIntent.putExtra("province", poi.province)
                    resultIntent.putExtra("city", poi.city)
                    // On this path the district is always sent empty for a POI; the snapshot path
                    // sends poi.area instead.
                    resultIntent.putExtra("district", "")
                    resultIntent.putExtra("sematicDescription", poi.name ?: "")
                } else if (suggestion != null) {
                    resultIntent.putExtra("latitude", suggestion.pt.latitude)
                    resultIntent.putExtra("longitude", suggestion.pt.longitude)
                    resultIntent.putExtra(
                        "address",
                        (suggestion.key ?: suggestion.city)?.takeIf { it.isNotEmpty() }
                            ?: "(${suggestion.pt.latitude},${suggestion.pt.longitude})"
                    )
                    resultIntent.putExtra("province", "")
                    resultIntent.putExtra("city", suggestion.city ?: "")
                    resultIntent.putExtra("district", suggestion.district ?: "")
                    resultIntent.putExtra("sematicDescription", suggestion.getKey() ?: "")
                } else {
                    // With no reverse geocode result yet, this branch adds nothing, and the caller
                    // receives only the adCode extra.
                    reverseGeoCodeResult?.addressDetail?.let { detail ->
                        resultIntent.putExtra("latitude", latLng.latitude)
                        resultIntent.putExtra("longitude", latLng.longitude)
                        resultIntent.putExtra("province", detail.province ?: "")
                        resultIntent.putExtra("city", detail.city ?: "")
                        resultIntent.putExtra("district", detail.district ?: "")
                        // Prefers the text from formatAddress, then the SDK's address, then the
                        // coordinates.
                        val addressText = (address ?: reverseGeoCodeResult?.address)?.takeIf { it.isNotEmpty() }
                        resultIntent.putExtra("address", addressText ?: "(${latLng.latitude},${latLng.longitude})")
                        resultIntent.putExtra("sematicDescription", reverseGeoCodeResult?.sematicDescription ?: "")
                    }
                }
                // adCode always comes from the last reverse geocode, whichever branch supplied the
                // place.
                resultIntent.putExtra("adCode", reverseGeoCodeResult?.adcode ?: "")
                setResult(RESULT_OK, resultIntent)
                finish()
            } else {
                takeSnapshot(latLng)
            }
        }

        findViewById<TextView>(ViewIds.backButton).setOnClickListener {
            finish()
        }

        // Animates back to the start point at zoom 17. The resulting move then goes through
        // onMapStatusChangeFinish like a drag.
        findViewById<FrameLayout>(ViewIds.locateButton).setOnClickListener {
            baiduMap.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    MapStatus.Builder().target(targetLatLng).zoom(17f).build()
                )
            )
        }

        // Both handlers are empty, so tapping the map or a map POI changes neither the centre nor
        // the pick.
        baiduMap.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapPoiClick(poi: MapPoi?) {
            }

            override fun onMapClick(latLng: LatLng?) {
            }
        })
    }

    private fun addCenterMarker() {
        centerLatLng?.let { target ->
            val point = baiduMap.projection?.toScreenLocation(target) ?: return@let
            val bitmap = BitmapDescriptorFactory.fromResource(DrawableIds.centerMarker) ?: return@let
            // fixedScreenPosition pins the icon to the centre's current screen pixel, so it stays
            // put while the map moves under it. yOffset -110 lifts the icon relative to that
            // point.
            val option = MarkerOptions()
                .position(target)
                .icon(bitmap)
                .flat(false)
                .fixedScreenPosition(point)
                .yOffset(-110)
            baiduMap.addOverlay(option)
            // The descriptor is recycled once the overlay has been added.
            bitmap.recycle()
        }
    }

    private fun addTargetMarker() {
        // Unlike the centre marker, this one is anchored to geographic coordinates and moves with
        // the map.
        BitmapDescriptorFactory.fromResource(DrawableIds.targetMarker)?.let {
            val option = MarkerOptions()
                .position(targetLatLng)
                .icon(it)
                .draggable(false)
                .flat(true)
            baiduMap.addOverlay(option)
            it.recycle()
        }
    }

    private fun exitSearchMode() {
        hideKeyboard()
        // Restores the collapsed search bar and hides the search-mode controls.
        llSearch.visibility = View.VISIBLE
        searchBox.visibility = View.GONE
        tvCancelSearch.visibility = View.GONE
        ivToggleButton.visibility = View.GONE
        isListExpanded = false
        // Entering search mode emptied the POI list; the last lookup's places come back.
        reverseGeoCodeResult?.let { updatePoiList(it) }
        toggleList()
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view the token is null.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

    private fun requestReverseGeocode(latLng: LatLng?) {
        if (latLng == null) return
        // The GeoCoder is created once, on first use, and this activity receives its results in
        // onGetReverseGeoCodeResult.
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance().apply {
                setOnGetGeoCodeResultListener(this@MapSelectActivity)
            }
        }
        // searchRadius limits the area searched around the point for nearby places.
        geoCoder?.reverseGeoCode(
            ReverseGeoCodeOption()
                .location(latLng)
                .newVersion(1)
                .radius(searchRadius)
        )
    }

    private fun rotateToggleButton() {
        ivToggleButton.animate()
            .rotation(if (isListExpanded) 0f else 180f)
            .setDuration(200L)
            .start()
    }

    private fun toggleList() {
        val screenHeight = resources.displayMetrics.heightPixels
        // Targets come from the flag before it flips. When false, the map goes to 45% and the list
        // to 85% of the screen; when true, 65% and 45%. On a 2000 px screen, false gives a 900 px
        // map and a 1700 px list.
        val mapTargetHeight = (if (isListExpanded) screenHeight * 0.65f else screenHeight * 0.45f).toInt()
        val listTargetHeight = (if (isListExpanded) screenHeight * 0.45f else screenHeight * 0.85f).toInt()

        val mapParams = mapView.layoutParams
        // Each frame writes the animated height into the same layout params and reassigns them,
        // which triggers a relayout. Both 200 ms animations run at the same time.
        ValueAnimator.ofInt(mapView.height, mapTargetHeight).apply {
            duration = 200L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                mapParams.height = animator.animatedValue as Int
                mapView.layoutParams = mapParams
            }
            start()
        }

        val listParams = clWrapList.layoutParams
        ValueAnimator.ofInt(clWrapList.height, listTargetHeight).apply {
            duration = 200L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                listParams.height = animator.animatedValue as Int
                clWrapList.layoutParams = listParams
            }
            start()
        }

        // The flag flips right away, before the animations end.
        isListExpanded = !isListExpanded
        // The markers are redrawn immediately, so the centre marker's screen pin is taken from the
        // projection as it is when this runs.
        baiduMap.clear()
        addTargetMarker()
        addCenterMarker()
    }

    private fun takeSnapshot(latLng: LatLng) {
        // The snapshot arrives in a callback. A null bitmap shows a toast and keeps the activity
        // open.
        baiduMap.snapshot { bitmap ->
            if (bitmap == null) {
                Toast.makeText(this, "截图失败！", Toast.LENGTH_SHORT).show()
                return@snapshot
            }
            // The snapshot is placed into an inflated card layout, rendered to its own bitmap and
            // saved to a file whose path is returned.
            val cardView = LayoutInflater.from(this).inflate(LayoutIds.mapCard, null)
            cardView.findViewById<ShapeableImageView>(ViewIds.cardImage).setImageBitmap(bitmap)
            val imagePath = saveBitmapToCache(createBitmapFromView(cardView))

            val resultIntent = Intent()
            val poi = selectedPoi
            val suggestion = selectedSuggestion
            if (poi != null) {
                resultIntent.putExtra("latitude", poi.location.latitude)
                resultIntent.putExtra("longitude", poi.location.longitude)
                resultIntent.putExtra(
                    "address",
                    (poi.name ?: poi.address)?.takeIf { it.isNotEmpty() }
                        ?: "(${poi.location.latitude},${poi.location.longitude})"
                )
                resultIntent.putExtra("province", poi.province)
                resultIntent.putExtra("city", poi.city)
                resultIntent.putExtra("district", poi.area)
                resultIntent.putExtra("sematicDescription", poi.name ?: "")
            } else if (suggestion != null) {
                resultIntent.putExtra("latitude", suggestion.pt.latitude)
                resultIntent.putExtra("longitude", suggestion.pt.longitude)
                resultIntent.putExtra(
                    "address",
                    (suggestion.key ?: suggestion.city)?.takeIf { it.isNotEmpty() }
                        ?: "(${suggestion.pt.latitude},${suggestion.pt.longitude})"
                )
                resultIntent.putExtra("province", "")
                resultIntent.putExtra("city", suggestion.city ?: "")
                resultIntent.putExtra("district", suggestion.district ?: "")
                // Here the semantic description is the suggestion's address, while the direct path
                // uses its key.
                resultIntent.putExtra("sematicDescription", suggestion.address ?: "")
            } else {
                reverseGeoCodeResult?.addressDetail?.let { detail ->
                    resultIntent.putExtra("latitude", latLng.latitude)
                    resultIntent.putExtra("longitude", latLng.longitude)
                    resultIntent.putExtra("province", detail.province ?: "")
                    resultIntent.putExtra("city", detail.city ?: "")
                    resultIntent.putExtra("district", detail.district ?: "")
                    val addressText = (address ?: reverseGeoCodeResult?.address)?.takeIf { it.isNotEmpty() }
                    resultIntent.putExtra("address", addressText ?: "(${latLng.latitude},${latLng.longitude})")
                    resultIntent.putExtra("sematicDescription", reverseGeoCodeResult?.sematicDescription ?: "")
                }
            }
            resultIntent.putExtra("adCode", reverseGeoCodeResult?.adcode ?: "")
            // The only extra that this path adds beyond those of the direct path.
            resultIntent.putExtra("imagePath", imagePath)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun createBitmapFromView(view: View): Bitmap {
        // UNSPECIFIED specs let the card take its natural size. The layout must measure to a
        // non-zero width and height, or the bitmap cannot be created.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun saveBitmapToCache(bitmap: Bitmap): String {
        // A millisecond timestamp in the name keeps successive snapshots in the app's external
        // cache from overwriting one another.
        val file = File(externalCacheDir, "map_card_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        return file.absolutePath
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending lookup so it cannot run after teardown, then releases the map view and
        // both search objects.
        handler.removeCallbacks(refreshRunnable)
        mapView.onDestroy()
        geoCoder?.destroy()
        suggestionSearch?.destroy()
    }

    /////// RecyclerView
    override fun onPoiClick(position: Int, item: PoiInfo?) {
        // Moves the map onto the POI and makes it the pick. If that move then ends exactly on the
        // POI, onMapStatusChangeFinish keeps the pick.
        item?.let { poi ->
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(poi.location))
            selectedLatLng = poi.location
            selectedPoi = poi
            selectedSuggestion = null

            Log.d("MapSelectActivity", "onItemClick() called$poi")
        }
    }

    override fun onSuggestionClick(position: Int, item: SuggestionResult.SuggestionInfo?) {
        // Mirrors onPoiClick for a suggestion, clearing any picked POI so that the suggestion is
        // what confirm reports.
        item?.let { suggestion ->
            val point = suggestion.pt
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point))
            selectedLatLng = point
            selectedSuggestion = suggestion
            selectedPoi = null

            Log.d("MapSelectActivity", "onSuggestionItemClick() called$suggestion")
        }
    }

    /**
     * Forward geocoding is never requested, so this stays empty.
     */
    override fun onGetGeoCodeResult(result: GeoCodeResult?) {}
}
