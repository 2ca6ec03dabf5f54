/*
 * Embeds a live player in a native view by loading the ILivePlayer class the host maps to
 * "live-player", preferring its Host constructor, and delegating the view lifecycle and player
 * tasks to it. onCreateView has to come first, since it sets livePlayer and eventHandler, which
 * onUpdateView, onDestroyView and onInvokeNativeViewTask only read. Player callbacks return to the
 * page as "live_player_" events via LivePlayerEventForwarder. With no configured class the view is
 * a blank View and every later call does nothing.
 */
package com.syvonix.lib.applet.nativeview.components

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePlayerNativeView(private val host: Host) : INativeView {

    private var livePlayer: ILivePlayer? = null
    /**
     * Created from the view returned by onCreateView; stays null if no player was loaded.
     */
    private var eventHandler: ILivePlayer.EventHandler? = null

    /**
     * Forwards each ILivePlayer callback as a lower-case "live_player_" event; the
     * picture-in-picture callbacks carry no detail and send an empty map.
     */
    class LivePlayerEventForwarder(private val channel: INativeView.EventChannel) : ILivePlayer.Callback {
        override fun onEnterPictureInPicture() {
            channel.send("live_player_enterpictureinpicture", mapOf())
        }

        override fun onLeavePictureInPicture() {
            channel.send("live_player_leavepictureinpicture", mapOf())
        }

        override fun onAudioVolumeNotify(detail: Map<String, Any?>) {
            channel.send("live_player_audiovolumenotify", detail)
        }

        override fun onStateChange(detail: Map<String, Any?>) {
            channel.send("live_player_statechange", detail)
        }

        override fun onFullScreenChange(detail: Map<String, Any?>) {
            channel.send("live_player_fullscreenchange", detail)
        }

        override fun onNetStatus(detail: Map<String, Any?>) {
            channel.send("live_player_netstatus", detail)
        }

        override fun onObjectFit(detail: Map<String, Any?>) {
            channel.send("live_player_objectfit", detail)
        }
    }

    @Throws(InstantiationException::class, IllegalAccessException::class, ClassNotFoundException::class)
    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        channel: INativeView.EventChannel
    ): View {
        host.nativeViewClassNames()?.get("live-player")?.let {
            val playerClass = Class.forName(it)
            // Prefer a constructor taking the host, fall back to the no-arg one
            val player = try {
                playerClass.getConstructor(Host::class.java)
                    .newInstance(host) as ILivePlayer
            } catch (e: Exception) {
                null
            }
            // The fallback has no catch: a class without a usable no-arg constructor makes
            // onCreateView throw.
            livePlayer = player ?: playerClass.newInstance() as ILivePlayer
        }

        var view = livePlayer?.run {
            // params.params goes to JSON and back so Gson can bind it to LivePlayerParams.
            val livePlayerParams = gSon.fromJson(
                gSon.toJson(params.params),
                LivePlayerParams::class.java
            )
            onCreateLivePlayer(
                context,
                livePlayerParams,
                params,
                LivePlayerEventForwarder(channel)
            )
        }

        // Returning a plain View keeps the method's non-null return when nothing was created.
        if (view == null) {
            view = View(context)
        }

        eventHandler = livePlayer?.onCreateEventHandler(context, params.nativeViewId, view)

        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePlayer?.run {
            // Null or empty params are passed as null instead of being parsed.
            onUpdateLivePlayer(
                context,
                if (params.params.isNullOrEmpty()) null else gSon.fromJson(
                    gSon.toJson(params.params),
                    LivePlayerParams::class.java
                ), params, view
            )
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        livePlayer?.run {
            onDestroyLivePlayer(context, nativeViewId, view)
        }
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        params: InvokeNativeViewTaskParams,
        view: View,
        callback: INativeView.ICallback
    ) {
        val eh = eventHandler

        // Matching is exact and case-sensitive. Several names spell "liveplayer" in lower case
        // while others use "livePlayer", and callers must send each one as written here. Unknown
        // names are ignored without calling callback.
        when (params.eventName) {
            "livePlayerPlay" -> {
                eh?.livePlayerPlay(params.data, callback)
            }
            "livePlayerMute" -> {
                eh?.livePlayerMute(params.data, callback)
            }
            "liveplayerPause" -> {
                eh?.liveplayerPause(params.data, callback)
            }
            "liveplayerResume" -> {
                eh?.liveplayerResume(params.data, callback)
            }
            "liveplayerStop" -> {
                eh?.liveplayerStop(params.data, callback)
            }
            "liveplayerSnapshot" -> {
                eh?.liveplayerSnapshot(params.data, callback)
            }
            "livePlayerExitPictureInPicture" -> {
                eh?.livePlayerExitPictureInPicture(params.data, callback)
            }
            "liveplayerRequestFullScreen" -> {
                eh?.liveplayerRequestFullScreen(params.data, callback)
            }
            "livePlayerExitFullScreen" -> {
                eh?.livePlayerExitFullScreen(params.data, callback)
            }
        }
    }
}
