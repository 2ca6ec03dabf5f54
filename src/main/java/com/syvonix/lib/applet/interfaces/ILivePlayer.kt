package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/** The host app's live-stream player of a page's native view (registered under "live-player"). */
interface ILivePlayer {

    /** Where the page shows the player, and its native view id. */
    val showNativeViewParams: ShowNativeViewParams

    /** The page's parameters of the player, once it has them. */
    val livePlayerParams: LivePlayerParams?

    /** The player's state code, which the page's pause and resume rules read (22, 24, 27). */
    val state: Int

    fun getBooleanValue(key: String): Boolean

    fun setBooleanValue(key: String, value: Boolean)

    /** The page went behind another ([navigate]) or the screen paused. */
    fun onPagePause(navigate: Boolean)

    fun onPageResume(navigate: Boolean)

    fun onCreateLivePlayer(context: Context, params: LivePlayerParams, showParams: ShowNativeViewParams, callback: Callback): View

    /** [params] is null when the update names none. */
    fun onUpdateLivePlayer(context: Context, params: LivePlayerParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyLivePlayer(context: Context, nativeViewId: String, view: View)

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    /** What the player tells its page. */
    interface Callback {
        fun onEnterPictureInPicture()

        fun onLeavePictureInPicture()

        fun onAudioVolumeNotify(detail: Map<String, Any?>)

        fun onStateChange(detail: Map<String, Any?>)

        fun onFullScreenChange(detail: Map<String, Any?>)

        fun onNetStatus(detail: Map<String, Any?>)

        fun onObjectFit(detail: Map<String, Any?>)
    }

    /** The page's tasks on the player. */
    interface EventHandler {
        fun livePlayerPlay(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerMute(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerPause(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerResume(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerStop(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerSnapshot(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerExitPictureInPicture(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun liveplayerRequestFullScreen(data: Map<String, Any>?, callback: INativeView.ICallback)

        fun livePlayerExitFullScreen(data: Map<String, Any>?, callback: INativeView.ICallback)
    }
}
