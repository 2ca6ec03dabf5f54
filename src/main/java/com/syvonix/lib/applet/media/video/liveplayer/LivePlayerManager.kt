/*
 * Process-wide registry that builds live-player implementations by reflection from the class name
 * the host maps to "live-player". It keeps them by player id and keeps playback sessions in a
 * second map. createPlayer registers an instance, getPlayer looks it up, and destroyPlayer
 * unregisters it before calling its teardown. Sessions are created, looked up and removed
 * separately from players, in plain mutable maps with no locking.
 */
package com.syvonix.lib.applet.media.video.liveplayer

import android.content.Context
import android.view.View

import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.pip.LivePlayerSession
import com.syvonix.lib.applet.page.PageCore

internal object LivePlayerManager {

    /**
     * Returns null when the host has no mapping, when the class can't be loaded, or when both
     * constructors fail. Every exception is printed and swallowed.
     */
    fun instantiatePlayer(host: Host): ILivePlayer? {
        try {
            val providerClassName = host.nativeViewClassNames()?.get("live-player") ?: return null
            val providerClass = Class.forName(providerClassName)
            var provider: ILivePlayer? = null

            // A constructor taking Host is tried first. If it is missing, throws or fails the
            // cast, the no-arg constructor is used.
            try {
                //尝试调用有参构造方法进行初始化
                provider = providerClass.getConstructor(Host::class.java).newInstance(host) as ILivePlayer
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            if (null == provider) {
                //尝试无参构造方法进行初始化
                provider = providerClass.newInstance() as ILivePlayer
            }

            return provider
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    private val players = mutableMapOf<String, ILivePlayer>()
    private val sessions = mutableMapOf<String, LivePlayerSession>()


    fun getPlayer(playerId: String): ILivePlayer? = players[playerId]

    fun getSession(playerId: String): LivePlayerSession? = sessions[playerId]

    fun removeSession(playerId: String): LivePlayerSession? = sessions.remove(playerId)

    fun createPlayer(host: Host, playerId: String): ILivePlayer? {
        val player = instantiatePlayer(host)
        if (player != null) {
            // A failed instantiation leaves any earlier player under this id in place. A
            // successful one replaces it.
            players[playerId] = player
        }
        return player
    }

    fun destroyPlayer(context: Context, playerId: String, nativeView: View) {
        // Because the player is removed first, a second call for the same id does nothing.
        val player = players.remove(playerId)
        if (player != null) {
            player.onDestroyLivePlayer(context, playerId, nativeView)
        }
    }

    fun createSession(host: Host, player: ILivePlayer?, view: View?, service: PageCore?): LivePlayerSession? {
        if (player == null || view == null) {
            return null
        }
        return LivePlayerSession(host, player, view, service).also {
            // Sessions are keyed by the player's native view id, not by the playerId used for
            // players, so getSession and removeSession need that id.
            sessions[player.showNativeViewParams.nativeViewId] = it
        }
    }

}
