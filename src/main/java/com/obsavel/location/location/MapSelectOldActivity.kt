/*
 * Lets the user pick a location on a Baidu map and returns it to the caller as an activity result.
 * The start point comes from intent extras; each time the map settles on a new center, markers are
 * redrawn and a reverse geocode is sent, whose result fills the POI list and is kept in
 * reverseGeoResult for the suggestion city filter and the returned address fields. Typing in the
 * search box requests suggestions; the first valid one moves the map, and tapping a suggestion or
 * POI does the same. On confirm, either coordinates with address parts are returned at once, or a
 * map snapshot is rendered into a card image saved to the external cache and its path is returned.
 * Map and list heights animate between two fractions of the screen height, with listExpanded
 * tracking which applies.
 */
package com.obsavel.location.location

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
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

import app.poi.PoiAdapter
import app.poi.R
import app.poi.SuggestionAdapter

import app.geo.CoordinateUtils

import app.text.SimpleTextWatcher

/**
 * Acts as its own listener for geocoder results, map status changes and clicks in both adapters,
 * so all those callbacks read and write the shared fields below.
 */
class MapSelectOldActivity : AppCompatActivity(),
    OnGetGeoCoderResultListener,
    BaiduMap.OnMapStatusChangeListener,
    PoiAdapter.OnPoiClickListener,
    SuggestionAdapter.OnSuggestionClickListener {
    private lateinit var mapView: MapView
    private lateinit var ivToggleButton: ImageView
    private lateinit var llSearch: LinearLayout
    private lateinit var tvCancelSearch: TextView

    private lateinit var clContainer: ConstraintLayout
    private lateinit var clWrapList: ConstraintLayout

    private lateinit var searchBox: ClearEditText
    private lateinit var baiduMap: BaiduMap

    private lateinit var mPoiItemAdapter: PoiAdapter
    private lateinit var mSuggestionItemAdapter: SuggestionAdapter
    /**
     * Stays null until the map settles on a new center or a suggestion or POI is tapped; the
     * confirm button only shows a toast while it is null.
     */
    private var selectedLatLng: LatLng? = null
    /**
     * Holds the last successful reverse geocode, which feeds the suggestion search city, the
     * address extras and the POI list restored when search mode is left.
     */
    private var reverseGeoResult: ReverseGeoCodeResult? = null
    private var rvPoiList: RecyclerView? = null
    private var rvSuggestionList: RecyclerView? = null

    /**
     * Passed unchanged as the reverse geocode radius; nothing in this class changes it from 0.
     */
    private var searchRadius: Int = 0 // 搜索半径

    /**
     * Holds the last settled map center; each new target is compared against it so redraw and
     * geocoding run only when the position really changes.
     */
    private lateinit var centerLatLng: LatLng // 当前中心点
    /**
     * Holds the fixed starting point from the intent; the restore button animates back to it, and
     * addOriginMarker draws it again after every map clear.
     */
    private lateinit var originLatLng: LatLng
    private lateinit var mainHandler: Handler
    private var geoCoder: GeoCoder? = null
    private var isSelectingItem = false
    /**
     * toggleListPanel flips this before animating, so during and after the animation it names the
     * state being entered.
     */
    private var listExpanded = false // 是否处于展开状态
    private var suggestionSearch: SuggestionSearch? = null // 搜索辅助
    /**
     * Holds the latitude string from the init_latLng extra; initLongitudeStr holds the longitude.
     * Both are parsed to Double in initMapState.
     */
    private var initLatLngStr: String? = null
    private var initLongitudeStr: String? = null
    /**
     * Only the value INIT_TYPE_NOT_IMAGE makes confirm return plain coordinates; null or any other
     * value takes the snapshot path.
     */
    private var initType: String? = null

    /**
     * Backing list handed to PoiAdapter; updatePoiList and the search bar click clear and refill
     * it in place.
     */
    private var poiList: MutableList<PoiInfo> = mutableListOf()
    /**
     * Only the initial, empty list for SuggestionAdapter; search results go to the adapter as a
     * new list instead of filling this one.
     */
    private var suggestionList: MutableList<SuggestionResult.SuggestionInfo> = mutableListOf()

    companion object {}

    /**
     * Order matters: baiduMap must be set before initMapState uses it, and initViews must find
     * searchBox before setupSearchListeners attaches listeners to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_select)

        // 沉浸式效果，隐藏状态栏，输入法遮挡效果
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT // 透明状态栏区域，否则无效果
        mainHandler = Handler(mainLooper)
        mapView = findViewById(R.id.mapView)
        baiduMap = mapView!!.getMap()

        initViews()
        initMapState()
        bindClickListeners()
        setupSearchListeners()
    }

    /**
     * 初始化建议
     * 初始化基础视图
     */
    private fun initViews() {
        // Each list gets a vertical layout manager only if its view is found, but both adapters
        // are created anyway, so the lateinit adapter fields are always set.
        rvPoiList = findViewById(R.id.rvPoiList)
        if (rvPoiList != null) {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            rvPoiList!!.layoutManager = layoutManager
            rvPoiList!!.setNestedScrollingEnabled(true)
        }

        mPoiItemAdapter = PoiAdapter(poiList)
        rvPoiList?.adapter = mPoiItemAdapter
        mPoiItemAdapter.setOnItemClickListener(this)

        rvSuggestionList = findViewById(R.id.rvSuggestionList)
        if (rvSuggestionList != null) {
            val layoutManager = LinearLayoutManager(this)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            rvSuggestionList!!.layoutManager = layoutManager
            rvSuggestionList!!.setNestedScrollingEnabled(true)
        }

        mSuggestionItemAdapter = SuggestionAdapter(suggestionList)
        rvSuggestionList?.adapter = mSuggestionItemAdapter
        mSuggestionItemAdapter.setOnSuggestionClickListener(this)

        ivToggleButton = findViewById(R.id.fabTogglePanel)
        llSearch = findViewById(R.id.llSearch)
        clContainer = findViewById(R.id.container)
        tvCancelSearch = findViewById(R.id.tvCancelSearch)
        clWrapList = findViewById(R.id.clWrapList)
        searchBox = findViewById(R.id.etSearch)

        // 顶部栏（搜索框）点击事件
        llSearch.setOnClickListener(View.OnClickListener {
            // Swaps the collapsed bar for the editable box and empties the POI list so only
            // suggestions show. The toggle then expands the panel, because listExpanded is false
            // here at first and after each enterSearchMode.
            llSearch.setVisibility(View.GONE)
            searchBox.setVisibility(View.VISIBLE)
            tvCancelSearch.setVisibility(View.VISIBLE)
            ivToggleButton.setVisibility(View.VISIBLE)
            searchBox.setActivated(true) // 激活搜索框
            searchBox.setEnabled(true)
            poiList.clear()
            mPoiItemAdapter.setItems(poiList)
            mPoiItemAdapter.notifyDataSetChanged()
            toggleListPanel()
        })

        // 取消按钮
        tvCancelSearch.setOnClickListener(View.OnClickListener {
            // Clearing the text fires afterTextChanged with an empty string, which shows the POI
            // list again before enterSearchMode refills it.
            searchBox.setText("")
            enterSearchMode()
        })

        // 列表控制按钮 (ivToggleButton) = 搜索展开按钮，取消搜索按钮
        ivToggleButton.setOnClickListener(View.OnClickListener {
            // When expanded, the button leaves search mode, which collapses the panel; when
            // collapsed, it only expands the panel.
            rotateToggleIcon() // 动画旋转按钮方向
            if (listExpanded) {
                enterSearchMode()
            } else {
                toggleListPanel() // 切换UI比例
            }
        })
    }

    /**
     * 初始化地图状态
     */
    private fun initMapState() {
        val intent = getIntent()
        if (intent != null) {
            initLatLngStr = intent.getStringExtra("init_latLng")
            initLongitudeStr = intent.getStringExtra("init_longitude")
            initType = intent.getStringExtra("INIT_TYPE")
        }

        // 根据传入坐标设置地图状态

        var initLat = initLatLngStr?.toDouble() ?: 0.0 ;
        var initLng = initLongitudeStr?.toDouble() ?: 0.0 ;
        // originLatLng shares this LatLng object; later moves reassign centerLatLng rather than
        // change it, so the origin keeps its value.
        centerLatLng = LatLng(initLat, initLng)
        originLatLng = centerLatLng
        val status = MapStatusUpdateFactory.newLatLngZoom(centerLatLng, 17f)
        baiduMap.setMapStatus(status)

        baiduMap.setOnMapStatusChangeListener(this)
        mapView.setLogoPosition(LogoPosition.logoPostionRightBottom)
        // Markers and the first reverse geocode wait until the map has loaded; addCenterMarker
        // returns early if the map has no projection.
        baiduMap.setOnMapLoadedCallback(object : BaiduMap.OnMapLoadedCallback {
            override fun onMapLoaded() {
                addOriginMarker()
                addCenterMarker()
                reverseGeocode(centerLatLng)
            }
        })
    }


    /**
     * 点击监听事件 = 选择确认按钮，取消按钮，恢复初始位置按钮
     */
    private fun bindClickListeners() {
        // 确认按钮监听
        val confirmBtn = findViewById<TextView>(R.id.tvConfirm)
        // With INIT_TYPE_NOT_IMAGE, the result holds coordinates plus province, city, district and
        // address fields from the latest successful geocode, any of which may be null if none
        // succeeded yet. Otherwise captureMapCard sets the result and finishes later, when the
        // snapshot arrives.
        confirmBtn.setOnClickListener(View.OnClickListener { v: View? ->
            selectedLatLng?.let {
                Log.d("MapSelectActivity", "initListener() called")
                if(initType == "INIT_TYPE_NOT_IMAGE"){

                    val addressDetail : ReverseGeoCodeResult.AddressComponent?  = reverseGeoResult?.addressDetail
                    val city: String? = addressDetail?.city
                    val province: String? = addressDetail?.province
                    val district: String? = addressDetail?.district

                    val resultIntent = Intent()
                    resultIntent.putExtra("latitude", selectedLatLng?.latitude)
                    resultIntent.putExtra("longitude", selectedLatLng?.longitude)
                    resultIntent.putExtra("province", province)
                    resultIntent.putExtra("city", city)
                    resultIntent.putExtra("district", district)
                    resultIntent.putExtra("address", reverseGeoResult?.address)
                    resultIntent.putExtra("sematicDescription", reverseGeoResult?.sematicDescription)

                    setResult(RESULT_OK, resultIntent)
                    finish()
                }else{
                    captureMapCard(it)
                }

            } ?: Toast.makeText(this, "请先选择一个位置！", Toast.LENGTH_SHORT).show()
        })

        // 取消按钮
        val cancelBtn = findViewById<TextView>(R.id.tvCancel)
        cancelBtn.setOnClickListener(View.OnClickListener { v: View? -> finish() })

        // 恢复初始位置按钮
        val restoreButton = findViewById<FrameLayout>(R.id.targetPosition)
        // Animates back to the origin at zoom 17; when that move settles, onMapStatusChangeFinish
        // handles it like any other move and geocodes the origin.
        restoreButton.setOnClickListener(View.OnClickListener { v: View? ->
            val originStatus = MapStatus.Builder()
                .target(originLatLng)
                .zoom(17f)
                .build()
            val update = MapStatusUpdateFactory.newMapStatus(originStatus)
            baiduMap.animateMapStatus(update)
        })

        baiduMap.setOnMapClickListener(PoiClickListener())
    }

    /**
     * 设置Suggestion数据监听
     */
    private fun setupSearchListeners() {
        suggestionSearch = SuggestionSearch.newInstance()
        // Results arrive here, not in searchSuggestions. Entries with no point, or with a zero
        // latitude or longitude, are dropped: of three suggestions where one has pt (0.0, 116.4),
        // two remain.
        suggestionSearch?.setOnGetSuggestionResultListener { result: SuggestionResult? ->
            // 检查搜索结果是否为空
            if (result != null && result.allSuggestions != null) {
                // 过滤掉空地址或无效地址
                val allSuggestions  : MutableList<SuggestionResult.SuggestionInfo?> = result.allSuggestions;
                val validSuggestions: MutableList<SuggestionResult.SuggestionInfo> =
                    ArrayList<SuggestionResult.SuggestionInfo>()
                for (list in allSuggestions) {
                    if (list != null && list.pt != null && list.pt.latitude != 0.0 && list.pt.longitude != 0.0) {
                        validSuggestions.add(list)
                    }
                }
                if (!validSuggestions.isEmpty()) {
                    // 显示建议列表，隐藏POI列表
                    rvSuggestionList?.visibility = View.VISIBLE
                    rvPoiList?.visibility = View.GONE

                    // 更新RecyclerView的数据
                    mSuggestionItemAdapter.setItems(validSuggestions)
                    mSuggestionItemAdapter.notifyDataSetChanged() // 提醒适配器数据发生变化
                    // The top valid suggestion is applied at once: the map jumps there, it becomes
                    // the selection and is geocoded, so the POI data follows the first hit while
                    // the user is still typing.
                    validSuggestions[0].pt?.let {
                        Log.d("MapSelectActivity", "validSuggestions() called")
                        baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(it))
                        selectedLatLng = it
                        reverseGeocode(it)
                    }

                } else {
                    // 隐藏建议列表并提示
                    rvSuggestionList?.visibility = View.GONE
                    Toast.makeText(this, "未找到有效地点信息", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Each non-empty edit sends a suggestion request; an empty box switches back to the POI
        // list.
        searchBox.addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.length > 0) {
                        searchSuggestions(s.toString())
                    } else {
                        // 搜索内容为空时显示POI列表，隐藏建议列表
                        rvPoiList?.visibility = View.VISIBLE
                        rvSuggestionList?.visibility = View.GONE
                    }
                }
            }
        })

        searchBox.setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                hideKeyboard()
            }
        }
    }

    /**
     * 将View渲染成Bitmap
     */
    private fun renderViewToBitmap(view: View): Bitmap {
        // 准备测量规格
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // UNSPECIFIED specs let the card take its own content size, since it was inflated with no
        // parent and has never been laid out; the bitmap matches that measured size exactly.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        // 初始化布局
        view.measure(widthSpec, heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        // 创建画布并绘制视图
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        return bitmap
    }

    /**
     * 逆地址编码
     */
    private fun reverseGeocode(latLng: LatLng?) {
        // The GeoCoder is built on first use and reused after that; its results come back through
        // onGetReverseGeoCodeResult.
        if (latLng == null) return

        val options = ReverseGeoCodeOption()
            .location(latLng)
            .newVersion(1)  // 返回最新数据版本
            .radius(searchRadius)  // 搜索半径

        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance().apply {
                setOnGetGeoCodeResultListener(this@MapSelectOldActivity)
            }
        }
        geoCoder?.reverseGeoCode(options)
    }

    /**
     * Reads listExpanded before toggleListPanel flips it: from collapsed the icon turns to 180
     * degrees, from expanded it turns back to 0.
     */
    private fun rotateToggleIcon() {
        val targetRotation = if (listExpanded) 0f else 180f

        ObjectAnimator.ofFloat(ivToggleButton, "rotation", targetRotation).apply {
            duration = 100
            interpolator = AnticipateOvershootInterpolator()
            start()
        }
    }

    // 保存图片到本地
    private fun saveBitmap(bitmap: Bitmap): String {
        // The timestamp gives each capture its own file in the external cache directory; PNG is
        // lossless, so the quality argument has no effect.
        val fileName = "map_card_${System.currentTimeMillis()}.png"
        val file = File(getExternalCacheDir(), fileName)

        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        return file.absolutePath // 返回文件路径
    }

    /**
     * Target heights are fixed fractions of the screen height: expanded gives the map 0.45 and the
     * list 0.85, collapsed gives 0.65 and 0.45. On a 2000 px screen, expanding moves the map to
     * 900 px and the list to 1700 px.
     */
    private fun toggleListPanel() {
        listExpanded = !listExpanded

        val mapLayoutParams = mapView.layoutParams
        val listLayoutParams = clWrapList.layoutParams

        val screenHeight = resources.displayMetrics.heightPixels
        val targetMapWeight = if (listExpanded) 0.45f else 0.65f
        val targetListWeight = if (listExpanded) 0.85f else 0.45f
        val mapTargetHeight = (screenHeight * targetMapWeight).toInt()  // 自适应目标高度
        val listTargetHeight = (screenHeight * targetListWeight).toInt()  // 自适应目标高度

        // 控制 Map 高度
        val mapAnimator = ValueAnimator.ofInt(mapView.height, mapTargetHeight)
        mapAnimator.duration = 200
        mapAnimator.interpolator = DecelerateInterpolator()
        mapAnimator.addUpdateListener { animator: ValueAnimator ->
            mapLayoutParams.height = animator.animatedValue as Int
            mapView.layoutParams = mapLayoutParams
        }
        mapAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // listExpanded is read when the animation ends, so the map recenters only if the
                // panel is still collapsed at that point.
                if (!listExpanded) {
                    recenterMap() // 使用精确结束的动画回调，实现重置中心点功能
                }
            }
        })
        mapAnimator.start()

        // 控制列表高度
        val listAnimator = ValueAnimator.ofInt(clWrapList.height, listTargetHeight)
        listAnimator.duration = 200
        listAnimator.interpolator = DecelerateInterpolator()
        listAnimator.addUpdateListener { animator: ValueAnimator ->
            listLayoutParams?.height = animator.animatedValue as Int
            clWrapList.layoutParams = listLayoutParams
            clWrapList.requestLayout() // 强制重新布局
        }
        listAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Posted so it runs after the layout requested by the last update, when the list
                // has its final height.
                clWrapList.post(Runnable {
                    rvPoiList?.adapter?.notifyDataSetChanged()
                    rvPoiList?.scrollToPosition(0)
                })
            }
        })
        listAnimator.start()
    }

    /**
     * A null or empty result keeps the previous POIs on screen rather than blanking the list.
     */
    private fun updatePoiList(res: ReverseGeoCodeResult) {
        val poiInfos: MutableList<PoiInfo>? = res.poiList
        if (poiInfos != null && !poiInfos.isEmpty()) {
            poiList.clear()
            poiList.addAll(poiInfos)
            mPoiItemAdapter.setItems(poiList)
            mPoiItemAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Suggestion被点击后的回调
     */
    override fun onSuggestionClick(position: Int, address: SuggestionResult.SuggestionInfo?) {
        // Suggestions without a point are ignored; otherwise the map jumps there, the point
        // becomes the selection and it is geocoded to refresh the address and POIs.
        address?.pt?.let {
            isSelectingItem = true
            Log.d("MapSelectActivity", "onSuggestionItemClick() called" + selectedLatLng)
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(it))
            selectedLatLng = it
            reverseGeocode(it)
        }
    }

    // 实现接口的回调
    override fun onPoiClick(position: Int, address: PoiInfo?) {
        // POIs without a location are ignored; otherwise the map jumps there, the point becomes
        // the selection and it is geocoded.
        address?.location?.let {
            isSelectingItem = true // 标记正在选择
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(it))
            selectedLatLng = it
            Log.d("MapSelectActivity", "onItemClick() called" + selectedLatLng)
            reverseGeocode(it)
        }
    }

    /**
     * Called after the map height changes, so the last settled center is brought back into view at
     * zoom 17 in the resized map.
     */
    fun recenterMap() {
        mapView.requestLayout() // 确保布局参数生效
        mapView.invalidate()    // 强制重绘
        // 动画移动到新中心
        val update = MapStatusUpdateFactory.newLatLngZoom(centerLatLng, 17f)
        baiduMap.animateMapStatus(update)
    }

    /**
     * 调用百度地图的 SuggestionSearch 请求获取 Suggestion 列表，结果在搜索监听中处理
     * @param keyword 搜索关键词
     */
    fun searchSuggestions(keyword: String) {
        // The city from the last reverse geocode narrows the suggestions; if no geocode has
        // succeeded yet, the city falls back to empty.
        val city = reverseGeoResult?.addressDetail?.city ?: ""
        val option = SuggestionSearchOption()
        option.city(city).keyword(keyword)
        suggestionSearch?.requestSuggestion(option)
    }

    /**
     * Brings back the collapsed search bar, hides the box and buttons, and restores the last
     * geocode's POIs. Setting listExpanded to true just before toggleListPanel makes the toggle
     * always collapse the panel, whatever state the flag held.
     */
    private fun enterSearchMode() {
        hideKeyboard()
        llSearch.setVisibility(View.VISIBLE) // 默认只有显示，才可以点击
        searchBox.setVisibility(View.GONE)
        tvCancelSearch.setVisibility(View.GONE)
        ivToggleButton.setVisibility(View.GONE)
        listExpanded = true // 同步按钮状态
        // 恢复最近一次逆地址编码的POI列表
        reverseGeoResult?.let { updatePoiList(it) }
        // 取消选择按钮点击后，切换列表UI比例
        toggleListPanel()
    }

    /**
     * Only logs; this activity sends only reverse geocode requests.
     */
    override fun onGetGeoCodeResult(result: GeoCodeResult?) {
        Log.d("MapSelectActivity", "onGetGeoCodeResult() called with: result = " + result)
    }

    /**
     * 逆地址编码回调
     * @param const 逆地址编码结果
     */
    override fun onGetReverseGeoCodeResult(const: ReverseGeoCodeResult?) {
        // A failed result shows a toast and keeps the previous reverseGeoResult, so the address
        // extras and city filter still refer to the last location that succeeded.
        if (const == null) return

        // 检查请求结果状态码
        if (const.error !== SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "无法获取位置信息", Toast.LENGTH_SHORT).show()
            return
        }
        // The list refresh goes through runOnUiThread, which runs at once on the main thread and
        // posts to it from any other thread.
        reverseGeoResult = const

        // 主线程更新UI
        runOnUiThread(Runnable { updatePoiList(const) })
    }

    override fun onMapStatusChange(mapStatus: MapStatus?) {}

    override fun onMapStatusChangeStart(mapStatus: MapStatus?, i: Int) {}

    /**
     * Any start of a map move hides the keyboard.
     */
    override fun onMapStatusChangeStart(mapStatus: MapStatus?) {
        hideKeyboard()
    }

    /**
     * A move that settles where the stored center already is, judged by
     * CoordinateUtils.isSamePosition, is ignored. Otherwise the new point becomes both center and
     * selection, all overlays are cleared, both markers are redrawn and the point is geocoded.
     */
    override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
        mapStatus?.target?.let { newTarget  ->
            if (!CoordinateUtils.isSamePosition(centerLatLng, newTarget)) {
                centerLatLng = newTarget
                selectedLatLng = newTarget
                baiduMap.clear()
                addOriginMarker()
                addCenterMarker()
                reverseGeocode(newTarget)
            }
        }
    }

    /**
     * Releases the map view and both search clients; geoCoder stays null if no geocode was ever
     * requested.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        geoCoder?.destroy()
        suggestionSearch?.destroy()
    }

    /**
     * Draws a flat, non-draggable marker at the origin, and the descriptor is recycled once the
     * overlay is added. It must be redrawn after each baiduMap.clear().
     */
    private fun addOriginMarker() {
        val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_second) ?: return
        val markerOptions = MarkerOptions()
            .position(originLatLng)
            .icon(bitmap)
            .draggable(false)
            .flat(true)
        baiduMap.addOverlay(markerOptions)
        bitmap.recycle()
    }

    private fun addCenterMarker() {
        // Pins the marker to the screen pixel where centerLatLng currently projects, so it stays
        // fixed on screen while the map pans under it; yOffset(-110) then shifts it from that
        // point.
        val projection = baiduMap.projection ?: return
        val screenPoint = projection.toScreenLocation(centerLatLng)
        Log.d("MapSelectActivity", "createCenterMarker() called: $screenPoint")

        val bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_third) ?: return
        val markerOptions = MarkerOptions()
            .position(centerLatLng)
            .icon(bitmap)
            .flat(false)
            .draggable(false)
            .fixedScreenPosition(screenPoint)
            .yOffset(-110)
        baiduMap.addOverlay(markerOptions)
        bitmap.recycle()
    }

    /**
     * 创建包含地图截图的卡片View
     */
    private fun captureMapCard(latLng: LatLng) {
        Log.d("MapSelectActivity", "generateMapCard() called with: latLng = $latLng")
        // The snapshot arrives asynchronously. The card is inflated with no parent, shows the
        // snapshot as its thumbnail, and is rendered and saved; the path goes back with
        // coordinates and address but without province, city or district. A null snapshot shows a
        // toast and leaves the activity open.
        baiduMap.snapshot(object : BaiduMap.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) {
                if (bitmap == null) {
                    Toast.makeText(this@MapSelectOldActivity, "截图失败！", Toast.LENGTH_SHORT).show()
                    return
                }

                // 加载布局
                val inflater = LayoutInflater.from(this@MapSelectOldActivity)
                val cardView = inflater.inflate(R.layout.map_card_layout, null)

                // 设置地图截图
                val mapThumbnail = cardView.findViewById<ShapeableImageView>(R.id.mapThumbnail)
                mapThumbnail.setImageBitmap(bitmap)
                val renderedBitmap = renderViewToBitmap(cardView)
                val imagePath = saveBitmap(renderedBitmap)

                val resultIntent = Intent()
                resultIntent.putExtra("latitude", latLng.latitude)
                resultIntent.putExtra("longitude", latLng.longitude)
                resultIntent.putExtra("address", reverseGeoResult?.address)
                resultIntent.putExtra("sematicDescription", reverseGeoResult?.sematicDescription)
                resultIntent.putExtra("imagePath", imagePath) // 直接传递合成后的图片路径
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        })
    }

    /**
     * 隐藏键盘
     */
    private fun hideKeyboard() {
        // Needs the focused view's window token; with nothing focused, the call is skipped.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus: View? = getCurrentFocus()
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0)
        }
    }
}
