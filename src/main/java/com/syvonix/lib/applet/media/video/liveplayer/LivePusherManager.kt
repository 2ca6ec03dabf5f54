/*
 * Process-wide registry that builds live-pusher implementations by reflection from the class name
 * the host maps to "live-pusher". It keeps them by pusher id and keeps pusher sessions in a
 * separate map. createPusher registers, getPusher looks up, and destroyPusher unregisters and then
 * tears down. Session creation, lookup and removal are independent of the pusher map.
 */
package com.syvonix.lib.applet.media.video.liveplayer

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.pip.LivePusherSession
import com.syvonix.lib.applet.page.PageCore

internal object LivePusherManager {

    /**
     * Gives null for a missing mapping, an unloadable class or failing constructors, and prints
     * each caught exception.
     */
    fun instantiatePusher(host: Host): ILivePusher? {
        try {
            val providerClassName = host.nativeViewClassNames()?.get("live-pusher") ?: return null
            val providerClass = Class.forName(providerClassName)
            var provider: ILivePusher? = null

            // A Host-taking constructor is preferred. On any failure there, the no-arg constructor
            // is the fallback.
            try {
                //尝试调用有参构造方法进行初始化
                provider = providerClass.getConstructor(Host::class.java).newInstance(host) as ILivePusher
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            if (null == provider) {
                //尝试无参构造方法进行初始化
                provider = providerClass.newInstance() as ILivePusher
            }

            return provider
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private val pushers = mutableMapOf<String, ILivePusher>()
    private val sessions = mutableMapOf<String, LivePusherSession>()


    fun getPusher(pusherId: String): ILivePusher? = pushers[pusherId]

    fun getSession(pusherId: String): LivePusherSession? = sessions[pusherId]

    fun removeSession(pusherId: String): LivePusherSession? = sessions.remove(pusherId)

    fun createPusher(host: Host, pusherId: String): ILivePusher? {
        val pusher = instantiatePusher(host)
        if (pusher != null) {
            // A null result keeps any pusher already registered under this id.
            pushers[pusherId] = pusher
        }
        return pusher
    }

    fun destroyPusher(context: Context, pusherId: String, nativeView: View) {
        // Unregistering before teardown makes repeat calls for the same id no-ops.
        val pusher = pushers.remove(pusherId)
        if (pusher != null) {
            pusher.onDestroyLivePusher(context, pusherId, nativeView)
        }
    }

    fun createSession(host: Host, pusher: ILivePusher?, view: View?, service: PageCore?): LivePusherSession? {
        if (pusher == null || view == null) {
            return null
        }
        return LivePusherSession(host, pusher, view, service).also {
            // The key is the pusher's native view id, which can differ from the pusherId used in
            // pushers.
            sessions[pusher.showNativeViewParams.nativeViewId] = it
        }
    }

}
