/*
 * Embeds a live pusher in a native view. It loads the ILivePusher class the host maps to
 * "live-pusher", preferring a constructor that takes the Host, and passes view creation, updates,
 * teardown and push tasks to it. Calls must start with onCreateView, which alone sets livePusher
 * and eventHandler; the other methods only read them and do nothing while they are null. Pusher
 * callbacks, including background-music progress, reach the page as "live_pusher_" events through
 * LivePusherEventForwarder.
 */
package com.syvonix.lib.applet.nativeview.components

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class LivePusherNativeView(private val host: Host) : INativeView {

    /**
     * Stays null when the host's class map is null or has no "live-pusher" entry.
     */
    private var livePusher: ILivePusher? = null
    private var eventHandler: ILivePusher.EventHandler? = null

    /**
     * Maps each ILivePusher callback to one "live_pusher_" event; onBgmStart and onBgmComplete
     * have no detail and send an empty map.
     */
    class LivePusherEventForwarder(private val channel: INativeView.EventChannel) : ILivePusher.Callback {
        override fun onStateChange(detail: Map<String, Any?>) {
            channel.send("live_pusher_statechange", detail)
        }

        override fun onNetStatus(detail: Map<String, Any?>) {
            channel.send("live_pusher_netstatus", detail)
        }

        override fun onError(detail: Map<String, Any?>) {
            channel.send("live_pusher_error", detail)
        }

        override fun onBgmStart() {
            channel.send("live_pusher_bgmstart", mapOf())
        }

        override fun onBgmProgress(detail: Map<String, Any?>) {
            channel.send("live_pusher_bgmprogress", detail)
        }

        override fun onBgmComplete() {
            channel.send("live_pusher_bgmcomplete", mapOf())
        }

        override fun onAudioVolumeNotify(detail: Map<String, Any?>) {
            channel.send("live_pusher_audiovolumenotify", detail)
        }
    }

    @Throws(InstantiationException::class, IllegalAccessException::class, ClassNotFoundException::class)
    override fun onCreateView(context: Context, params: ShowNativeViewParams, channel: INativeView.EventChannel): View {

        host.nativeViewClassNames()?.get("live-pusher")?.let {
            val pusherClass = Class.forName(it)
            // Prefer a constructor taking the host, fall back to the no-arg one
            val pusher = try {
                pusherClass.getConstructor(Host::class.java)
                    .newInstance(host) as ILivePusher
            } catch (e: Exception) {
                null
            }

            // Only this no-arg attempt is unguarded; if it fails too, the exception leaves
            // onCreateView.
            livePusher = pusher ?: pusherClass.newInstance() as ILivePusher
        }

        var view = livePusher?.run {
            // Serializing params.params and parsing it again converts the untyped data into
            // LivePusherParams.
            val livePusherParams = gSon.fromJson(
                gSon.toJson(params.params),
                LivePusherParams::class.java
            )
            onCreateLivePusher(
                context,
                livePusherParams,
                params,
                LivePusherEventForwarder(channel)
            )
        }

        // onCreateView must return a View, so a plain one is used when no pusher was loaded or it
        // produced none.
        if (view == null) {
            view = View(context)
        }

        // The handler receives nativeViewId and the view that is returned, fallback included.
        eventHandler = livePusher?.onCreateEventHandler(context, params.nativeViewId, view)

        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        livePusher?.run {
            // When params.params is null or empty, onUpdateLivePusher gets null for its typed
            // params.
            onUpdateLivePusher(
                context,
                if (params.params.isNullOrEmpty()) null else gSon.fromJson(
                    gSon.toJson(params.params),
                    LivePusherParams::class.java
                ), params, view
            )
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        // Only delegates; livePusher and eventHandler keep their values after teardown.
        livePusher?.run {
            onDestroyLivePusher(context, nativeViewId, view)
        }
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        params: InvokeNativeViewTaskParams,
        view: View,
        callback: INativeView.ICallback
    ) {

        // The field is read once into a local val, so every branch uses the same handler even
        // though the field is a var.
        val eh = eventHandler
        // Fifteen task names are matched exactly; any other name, or a null handler, results in no
        // call, and callback is never answered.
        when (params.eventName) {
            "livePusherPause" -> {
                eh?.livePusherPause(params.data, callback)
            }
            "livePusherResume" -> {
                eh?.livePusherResume(params.data, callback)
            }
            "livePusherStart" -> {
                eh?.livePusherStart(params.data, callback)
            }
            "livePusherStop" -> {
                eh?.livePusherStop(params.data, callback)
            }
            "livePusherSnapshot" -> {
                eh?.livePusherSnapshot(params.data, callback)
            }
            "livePusherStartPreview" -> {
                eh?.livePusherStartPreview(params.data, callback)
            }
            "livePusherStopPreview" -> {
                eh?.livePusherStopPreview(params.data, callback)
            }
            "livePusherSwitchCamera" -> {
                eh?.livePusherSwitchCamera(params.data, callback)
            }
            "livePusherToggleTorch" -> {
                eh?.livePusherToggleTorch(params.data, callback)
            }
            "livePusherPlayBGM" -> {
                eh?.livePusherPlayBGM(params.data, callback)
            }
            "livePusherStopBGM" -> {
                eh?.livePusherStopBGM(params.data, callback)
            }
            "livePusherPauseBGM" -> {
                eh?.livePusherPauseBGM(params.data, callback)
            }
            "livePusherResumeBGM" -> {
                eh?.livePusherResumeBGM(params.data, callback)
            }
            "livePusherSetBGMVolume" -> {
                eh?.livePusherSetBGMVolume(params.data, callback)
            }
            "livePusherSetMICVolume" -> {
                eh?.livePusherSetMICVolume(params.data, callback)
            }
        }
    }
}
