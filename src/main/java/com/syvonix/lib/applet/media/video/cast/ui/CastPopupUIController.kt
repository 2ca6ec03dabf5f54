/*
 * Drives a device picker sheet for DLNA casting and tracks the state of an ongoing cast. init()
 * must run first: it attaches the controller to the activity lifecycle, registers it with
 * DLNACastHandlerHelper.dlnaCastHandler for device events and action callbacks, and binds the cast
 * service. createDevicesPopup() then builds the sheet for one video, and showPopup() shows it and
 * starts one device search. Discovered renderers collect in devices, and each change rebuilds
 * devicesUIItems, split by the device ids saved in preferences after earlier successful casts.
 * Picking a device casts the video and stores it in the shared castingDev, and a successful cast
 * starts a CastInfoPoller timer that the lifecycle stops and restarts.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import com.syvonix.lib.applet.media.video.cast.listener.DLNACastEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPauseEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAPlayEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNASeekToEventListener
import com.syvonix.lib.applet.media.video.cast.listener.DLNAStopEventListener
import com.syvonix.lib.applet.media.video.cast.listener.OnCastMediaDeviceRegistryListener
import com.syvonix.lib.applet.modules.ext.isValidWebUrl
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.CountdownTimer
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.PreferenceUtils

/**
 * castBBarUIController receives every connecting, casting, failed, play, pause and stop UI change
 * made here.
 */
internal class CastPopupUIController(
    val context: Context,
    private val host: Host,
    val castBBarUIController: CastingBottomBarUIController
) :
    LifecycleObserverAdapter(), OnCastMediaDeviceRegistryListener {
    val TAG = CastPopupUIController::class.java.simpleName
    private val CAST_TIPS_PATH = "file:///android_asset/web/cast/cast_tips.html"
    private val mAdapter = MultiTypeAdapter()

    /**
     * Holds both CastTitleItem and CastDeviceItem rows in display order, which is why it is typed
     * Any; initListData and prepareData clear and refill it.
     */
    private val devicesUIItems = mutableListOf<Any>()
    /**
     * Renderers accepted by onDeviceAdded, in arrival order and without duplicates; groupDevice
     * splits them.
     */
    private val devices = mutableListOf<CastMediaDevice>()
    /**
     * onDeviceAdded ignores any device whose deviceType differs from this value.
     */
    private val DEVICE_TYPE = "MediaRenderer"
    private var bottomVSheet: BottomSheet? = null
    /**
     * Set by createDevicesPopup: true picks the bottom layout, false the right-side layout, and
     * when false the tips link closes the sheet first.
     */
    private var isBottom = true
    private var videoData: VideoData? = null
    private var actionListener: CastingUIActionListener? = null

    @Volatile
    private var isNeedSynchronized = false
    private var appConfig: AppConfig? = null

    /**
     * Stops showPopup from starting a second search; onStop resets it.
     */
    private var isSearching = false

    private fun configView() {
        rv_fin_cast_devices?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            // Device row click: isNeedSynchronized is raised before cast() is issued, and
            // castingDev is recorded so later rebuilds mark this row and onSuccess can save its
            // id.
            mAdapter.register(CastDeviceItem::class.java, CastDeviceItemViewBinder {
                castBBarUIController.castConnectingUIShow()

                castBBarUIController.setCastingStatusViewHide(false, true)

                FLog.d(TAG, "cast:videoSrc :" + videoData?.src)
                it.selected = true

                isNeedSynchronized = true
                val path = getVideoPath()
                // The name falls back to "Video" when videoData or its name is null.
                DLNACastHandlerHelper.dlnaCastHandler.cast(it.device, CastVideo(path, videoData?.name ?: "Video"))

                // castingDev lives in the companion object, so every controller instance shares
                // it.
                castingDev = it.device

                dismissPopup()
            })
            mAdapter.register(CastTitleItem::class.java, CastTitleItemViewBinder())
            mAdapter.items = devicesUIItems
            it.adapter = mAdapter
            // Fills the rows while the sheet is still being built; prepareData would return early
            // here because the list is not attached yet.
            initListData()
        }
    }

    private fun createVerticalBottomSheet(isNeedHideSystemUIOnDismiss: Boolean = true) {
        // Both branches call iniView before setView, so the list and click handlers are wired
        // before the sheet is created, and both disable dragging.
        bottomVSheet = if (isNeedHideSystemUIOnDismiss) {
            BottomSheet.Builder(context, R.style.FinAppletTheme_BottomSheet_Cast)
                .apply {
                    val popupView = LayoutInflater.from(context)
                        .inflate(R.layout.fin_applet_cast_v_bottom_popup_window, null)
                    iniView(popupView)
                    setView(popupView)
                    enableDrag(false)
                }
                .create()
        } else {
            BottomSheet.Builder(context, R.style.FinAppletTheme_RightSheet_Cast)
                .apply {
                    val popupView = LayoutInflater.from(context)
                        .inflate(R.layout.fin_applet_cast_v_right_popup_window, null)
                    iniView(popupView)
                    isRight(true)
                    enableDrag(false)
                    setView(popupView)
                }.create()
        }
    }

    private fun dismissBottomSheet() {
        bottomVSheet?.let {
            // The sheet closes through its back-press handling; nothing happens, and no
            // onPopupHide is sent, before a sheet exists.
            it.onBackPressed()
            actionListener?.onPopupHide()
        }
    }

    private fun dismissPopup() {
        dismissBottomSheet()
    }

    /**
     * Ids of devices that reached onSuccess, kept through PreferenceUtils with an empty default;
     * every read goes through the delegate, once per device in groupDevice.
     */
    private var historyConnectedDeviceIds: List<String>
            by PreferenceUtils(
                context,
                "cast-historyConnectedDeviceIds",
                emptyList<String>()
            )

    private fun getVideoPath(): String {
        // Web URLs are cast as given; anything else goes through appConfig as a local file, giving
        // an empty string if init has not set appConfig or no file comes back. videoData!! throws
        // if createDevicesPopup was never called.
        return if (videoData?.src.isValidWebUrl()) {
            videoData!!.src
        } else {
            appConfig?.getLocalFile(context, videoData!!.src)?.absolutePath ?: ""
        }
    }

    // Devices connected before go under IS_CONNECTED_KEY, the others under CAN_CONNECT_KEY
    private fun groupDevice(): Map<String, List<CastMediaDevice>> {
        // groupBy keeps the order of devices within each group and omits a key whose group would
        // be empty, so callers default missing keys to emptyList().
        return devices.groupBy {
            if (historyConnectedDeviceIds.contains(it.id))
                IS_CONNECTED_KEY
            else
                CAN_CONNECT_KEY
        }
    }

    private val IS_CONNECTED_KEY = "is_connected"
    private val CAN_CONNECT_KEY = "can_connect"

    private fun iniView(popupView: View) {
        // isPopupShowing and prepareData rely on this reference, which stays null until a sheet is
        // built.
        rv_fin_cast_devices = popupView.findViewById(R.id.rv_fin_cast_devices) as RecyclerView
        popupView.findViewById<View>(R.id.iv_fin_cast_close).setOnClickListener {
            dismissPopup()
        }
        popupView.findViewById<View>(R.id.tv_fin_cast_title_tips).setOnClickListener {
            // On the right sheet the picker closes before the tips page opens; the bottom sheet
            // stays open.
            if (!isBottom) dismissPopup()

            IntentsKt.`startWebView$default`(
                context,
                host.appId,
                host.finAppInfo.isDisableTbs,
                CAST_TIPS_PATH,
                context.getString(R.string.fin_applet_cast_pop_control_tips), null, null, null, 112, null
            )
        }
        configView()
    }

    private fun initListData() {
        // Used only while building the sheet; its can-connect titles pass true as the second
        // argument, whereas prepareData passes false for every title.
        devicesUIItems.clear()
        // With no devices yet, a single can-connect title is shown instead of the no-device title
        // that prepareData uses.
        if (devices.isEmpty()) {

            devicesUIItems += CastTitleItem(
                context.getString(R.string.fin_applet_cast_pop_item_title_can_connect), true
            )

        } else {
            // devices is not empty here, so at least one group has entries and exactly one of the
            // three branches below runs.
            val group: Map<String, List<CastMediaDevice>> = groupDevice()
            val connectedList: List<CastMediaDevice> = group[IS_CONNECTED_KEY] ?: emptyList()
            val canConnectList: List<CastMediaDevice> = group[CAN_CONNECT_KEY] ?: emptyList()

            if (connectedList.isEmpty() && canConnectList.isNotEmpty()) {
                devicesUIItems += CastTitleItem(
                    context.getString(R.string.fin_applet_cast_pop_item_title_can_connect), true
                )
                canConnectList.forEach {
                    devicesUIItems += CastDeviceItem(it.name, it)
                }
            }

            if (connectedList.isNotEmpty() && canConnectList.isEmpty()) {
                devicesUIItems += CastTitleItem(
                    context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                    false
                )
                connectedList.forEach {
                    // A row is marked selected when its id matches the shared castingDev.
                    devicesUIItems += CastDeviceItem(
                        it.name,
                        it,
                        castingDev?.id == it.id
                    )

                }
                devicesUIItems += CastTitleItem(context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                    true
                )
            }

            // Example: history holds A, devices are A and B, castingDev is A: rows become
            // near-connected title, A selected, can-connect-other title, B.
            if (connectedList.isNotEmpty() && canConnectList.isNotEmpty()) {
                devicesUIItems += CastTitleItem(
                    context.getString(
                        R.string.fin_applet_cast_pop_item_title_near_connected
                    ), false
                )
                connectedList.forEach {
                    devicesUIItems += CastDeviceItem(
                        it.name,
                        it,
                        castingDev?.id == it.id
                    )
                }
                devicesUIItems += CastTitleItem(context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                    true
                )
                canConnectList.forEach {
                    devicesUIItems += CastDeviceItem(it.name, it)
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    private var rv_fin_cast_devices: RecyclerView? = null

    private fun isPopupShowing(): Boolean {
        // The sheet counts as showing while its list is attached to a window; false before any
        // sheet is built.
        return rv_fin_cast_devices?.isAttachedToWindow ?: false
    }

    // After a cast succeeds, the list is rebuilt so that the casting device shows as selected
    private val OnSuccessRunnable = Runnable { prepareData() }

    // Ends the loading state of the titles once the search time is over
    private var endRunnable = object : Runnable {
        override fun run() {
            FLog.d(TAG, "endRunnable")
            // Flags are cleared on the current rows first, because prepareData returns early while
            // the sheet is hidden and would leave them unchanged.
            devicesUIItems.forEach {
                if (it is CastTitleItem)
                    it.loading = false
            }
            prepareData()
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    private fun prepareData() {
        // While hidden, devices keep collecting, and the next rebuild after showing includes them.
        if (!isPopupShowing()) return

        devicesUIItems.clear()

        // Once the sheet is shown, an empty device list is reported as no device to connect.
        if (devices.isEmpty()) {
            devicesUIItems += CastTitleItem(
                context.getString(R.string.fin_applet_cast_pop_item_title_no_dev_to_con), false
            )
        } else {
            val group: Map<String, List<CastMediaDevice>> = groupDevice()
            val connectedList: List<CastMediaDevice> = group[IS_CONNECTED_KEY] ?: emptyList()
            val canConnectList: List<CastMediaDevice> = group[CAN_CONNECT_KEY] ?: emptyList()
            if (connectedList.isEmpty() && canConnectList.isNotEmpty()) {
                devicesUIItems += CastTitleItem(
                    context.getString(R.string.fin_applet_cast_pop_item_title_can_connect), false
                )
                canConnectList.forEach {
                    devicesUIItems += CastDeviceItem(it.name, it)
                }

            }
            if (connectedList.isNotEmpty() && canConnectList.isEmpty()) {
                devicesUIItems += CastTitleItem(
                    context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                    false
                )
                connectedList.forEach {
                    devicesUIItems += CastDeviceItem(
                        it.name,
                        it,
                        castingDev?.id == it.id
                    )
                }
                // When only previously used devices were found, a closing title says there are no
                // other devices.
                devicesUIItems += CastTitleItem(context.getString(R.string.fin_applet_cast_pop_item_title_no_other_dev),
                    false
                )
            }
            if (connectedList.isNotEmpty() && canConnectList.isNotEmpty()) {
                devicesUIItems += CastTitleItem(
                    context.getString(R.string.fin_applet_cast_pop_item_title_near_connected),
                    false
                )
                connectedList.forEach {
                    devicesUIItems += CastDeviceItem(
                        it.name,
                        it,
                        castingDev?.id == it.id
                    )
                }
                devicesUIItems += CastTitleItem(context.getString(R.string.fin_applet_cast_pop_item_title_can_connect_other),
                    false
                )
                canConnectList.forEach {
                    devicesUIItems += CastDeviceItem(it.name, it)
                }
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * These three callbacks share the instance lock with startTimer, so none of them runs while
     * another holds it.
     */
    @Synchronized
    internal fun playCallBack() {
        // The seek is issued before the bar shows the playing state.
        startSynchronizePosition()

        castBBarUIController.onCastPlay()
    }

    @Synchronized
    internal fun pauseCallBack() {
        castBBarUIController.onCastPause()
    }

    @Synchronized
    internal fun stopCallBack() {
        castBBarUIController.onCastStop()
    }

    fun createDevicesPopup(
        isBottom: Boolean = true,
        videoData: VideoData
    ) {
        // Must follow init and precede showPopup; each call builds a new sheet and replaces
        // bottomVSheet.
        this.isBottom = isBottom
        this.videoData = videoData
        createVerticalBottomSheet(isBottom)
        // Any pending endRunnable is removed first so only one timeout is queued; it fires after
        // 10 * 1000 = 10000 ms unless onDeviceAdded cancels it.
        MainThreadHandler.getHandler().removeCallbacks(endRunnable)
        MainThreadHandler.getHandler().postDelayed(endRunnable, 10 * 1000)
    }

    fun init() {
        FLog.d(TAG, "init  " + hashCode())

        // getVideoPath can resolve local files only after this assignment.
        appConfig = host.appConfig

        // Makes onResume, onStop and onDestroy below follow the host activity.
        host.activity.lifecycle.addObserver(this)
        DLNACastHandlerHelper.dlnaCastHandler.init(context)
        DLNACastHandlerHelper.dlnaCastHandler.registerDeviceListener(this)

        DLNACastHandlerHelper.dlnaCastHandler.registerActionCallbacks(
            object : DLNACastEventListener {
                override fun onSuccess(response: String?) {
                    FLog.d(TAG, "DLNACastEventListener onSuccess : $response")
                    // The list rebuild runs 300 ms later on the main thread.
                    MainThreadHandler.getHandler().postDelayed(OnSuccessRunnable, 300)

                    castingDev?.let {
                        // The stored list is copied and is written back only when the id is new,
                        // so the preference never holds duplicate ids.
                        val historyConnectedDeviceIds = this@CastPopupUIController.historyConnectedDeviceIds.toMutableList()
                        if (!historyConnectedDeviceIds.contains(it.id)) {
                            historyConnectedDeviceIds.add(it.id)
                            this@CastPopupUIController.historyConnectedDeviceIds = historyConnectedDeviceIds
                        }
                    }

                    castBBarUIController.castingUIShow()

                    startTimer()
                }

                override fun onFailed(response: String?) {
                    // A failed cast leaves castingDev set and the history unchanged.
                    castBBarUIController.castFailedUIShow()
                    FLog.d(TAG, "DLNACastEventListener  src:${videoData?.src}.u onFailed : $response")
                }
            },
            object : DLNAPauseEventListener {
                // Results of pause, play, seek and stop are only logged.
                override fun onSuccess(response: Void?) {
                    FLog.d(TAG, "DLNAPauseEventListener onSuccess : $response")
                }

                override fun onFailed(response: String?) {
                    FLog.d(TAG, "DLNAPauseEventListener onFailed : $response")
                }
            },
            object : DLNAPlayEventListener {
                override fun onSuccess(response: Void?) {
                    FLog.d(TAG, "DLNAPlayEventListener onSuccess : $response")
                }

                override fun onFailed(response: String?) {
                    FLog.d(TAG, "DLNAPlayEventListener onFailed : $response")
                }
            },
            object : DLNASeekToEventListener {
                override fun onSuccess(response: Long?) {
                    FLog.d(TAG, "DLNASeekToEventListener onSuccess : $response")
                }

                override fun onFailed(response: String?) {
                    FLog.d(TAG, "DLNASeekToEventListener onFailed : $response")
                }
            },
            object : DLNAStopEventListener {
                override fun onSuccess(response: Void?) {
                    FLog.d(TAG, "DLNAStopEventListener onSuccess : $response")
                }

                override fun onFailed(response: String?) {
                    FLog.d(TAG, "DLNAStopEventListener onFailed : $response")
                }
            }
        )
        // Binding comes after every listener is registered; onResume binds again and onStop
        // unbinds.
        DLNACastHandlerHelper.dlnaCastHandler.bindCastService(context)
    }


    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")
        // Releases the handler, then detaches from the lifecycle, so no later lifecycle events
        // reach this controller.
        DLNACastHandlerHelper.dlnaCastHandler.release()
        removeCastObserver()
        super.onDestroy()
    }

    override fun onDeviceAdded(device: CastMediaDevice) {
        FLog.d(
            TAG,
            "  ${hashCode()}  onDeviceAdded  : ${device.name}  {}  ${device.id}  {}  ${device.deviceType} "
        )
        // Duplicates are detected through contains, which uses CastMediaDevice equality.
        if (!devices.contains(device) && device.deviceType == DEVICE_TYPE) {
            devices += device
            // The first accepted device cancels the pending endRunnable; prepareData already
            // writes every title with false.
            MainThreadHandler.getHandler().removeCallbacks(endRunnable)
            prepareData()
        }
    }

    override fun onDeviceRemoved(device: CastMediaDevice) {
        FLog.d(TAG, "onDeviceRemoved:" + device.name)
        // Removal from an empty list is skipped, and no rebuild happens then.
        if (devices.isNotEmpty()) {
            devices.remove(device)
            prepareData()
        }
    }

    /**
     * Updates are only logged and do not rebuild the list.
     */
    override fun onDeviceUpdated(device: CastMediaDevice) {
        FLog.d(TAG, "onDeviceUpdated:" + device.name)
    }


    override fun onPause() {
        super.onPause()
        FLog.d(TAG, "onPause")
    }

    override fun onResume() {
        super.onResume()
        // Restarts the timer on every resume, pairing with the stop in onStop, and binds the
        // service again.
        startTimer()
        FLog.d(TAG, "onResume")
        DLNACastHandlerHelper.dlnaCastHandler.bindCastService(context)
    }


    override fun onStart() {
        super.onStart()
        FLog.d(TAG, "onStart")
    }

    override fun onStop() {
        super.onStop()
        // Unbinding errors are caught and logged, so the timer still stops and isSearching is
        // still reset.
        try {
            DLNACastHandlerHelper.dlnaCastHandler.unbindCastService(context)
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d(TAG, "onStop:${e.message} ")
        }
        FLog.d(TAG, "onStop")
        finTimer.stop()
        FLog.d(TAG, "stopTimer 2")
        isSearching = false
    }


    private fun startSynchronizePosition() {
        if (isNeedSynchronized) {
            // orZero turns a null position into 0, which never seeks. Example: 45000 seeks to
            // 45000 and clears the flag; 800 skips the seek and leaves the flag set, so the next
            // playCallBack checks again.
            val position = videoData?.position.orZero
            if (position > 1000) {
                DLNACastHandlerHelper.dlnaCastHandler.seekTo(position)
                isNeedSynchronized = false
            }
        }
    }

    internal val finTimer = CountdownTimer()
    /**
     * One poller, built with this controller, is reused by every startTimer call.
     */
    private val repeatListener =
        CastInfoPoller(
            this
        )

    @Synchronized
    private fun startTimer() {
        finTimer.start(1000, -1, repeatListener)
    }

    fun quitCast() {
        // With the shared castingDev cleared, later rebuilds mark no row as selected.
        castingDev = null
        finTimer.stop()
    }

    fun removeCastObserver() {
        // onDestroy calls this; calling it directly stops lifecycle callbacks earlier.
        host.activity.lifecycle.removeObserver(this@CastPopupUIController)
    }


    fun setOnCastingUIActionListener(listener: CastingUIActionListener) {

        this.actionListener = listener
    }

    private fun showBottomSheet() {
        bottomVSheet?.let {
            // onPopupShow fires only when the sheet is actually shown, not on repeat calls while
            // it is visible.
            if (!it.isShowing) {
                actionListener?.onPopupShow()
                it.show()
            }
        }
    }

    fun showPopup() {
        showBottomSheet()

        // The search starts 1000 ms after the sheet appears, at most once until onStop resets
        // isSearching.
        MainThreadHandler.getHandler().postDelayed({
            if (!isSearching) {
                DLNACastHandlerHelper.dlnaCastHandler.searchDevice()
                FLog.d(TAG, "searchDevice")
                isSearching = true
            }
        }, 1000)
    }

    companion object Companion {
        /**
         * Set when a device is picked, read by list rebuilds and onSuccess, cleared by quitCast.
         */
        var castingDev: CastMediaDevice? = null
    }
}
