package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/** The host app's live-stream pusher of a page's native view (registered under "live-pusher"). */
interface ILivePusher {

    /** Where the page shows the pusher, and its native view id. */
    val showNativeViewParams: ShowNativeViewParams

    /** The page's parameters of the pusher, once it has them. */
    val livePusherParams: LivePusherParams?

    /** The pusher's state code, which the page's pause and resume rules read (32, 34, 37). */
    val state: Int

    fun getBooleanValue(key: String): Boolean

    fun setBooleanValue(key: String, value: Boolean)

    /** The page went behind another ([navigate]) or the screen paused. */
    fun onPagePause(navigate: Boolean)

    fun onPageResume(navigate: Boolean)

    fun onCreateLivePusher(context: Context, params: LivePusherParams, showParams: ShowNativeViewParams, callback: Callback): View

    /** [params] is null when the update names none. */
    fun onUpdateLivePusher(context: Context, params: LivePusherParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View)

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    /** What the pusher tells its page. */
    interface Callback {
        fun onStateChange(detail: Map<String, Any?>)

        fun onNetStatus(detail: Map<String, Any?>)

        fun onError(detail: Map<String, Any?>)

        fun onBgmStart()

        fun onBgmProgress(detail: Map<String, Any?>)

        fun onBgmComplete()

        fun onAudioVolumeNotify(detail: Map<String, Any?>)
    }

    /** The page's tasks on the pusher. */
    interface EventHandler {
        fun livePusherPause(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherResume(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStart(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStop(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSnapshot(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStartPreview(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStopPreview(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSwitchCamera(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherToggleTorch(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPlayBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherStopBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherPauseBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherResumeBGM(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSetBGMVolume(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePusherSetMICVolume(data: Map<String, Any>?, callback: INativeView.ICallback)
    }
}
