/*
 * Binder handed to clients that keeps one AppPlayerManager per app id, created on the first
 * getPlayer for that id. Managers call back through releaseAppPlayerManager and foregroundAppId.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.IBinder

import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService

import java.util.HashMap

internal class PlayerBinder(val service: PlayerService) : IPlayerService.PlayerServiceStub() {

    companion object {
        const val AGE_CHANGE_PERIOD = 15 * 1000L
        private const val TAG = "PlayerBinder"
    }

    private val appPlayerManagerMap = HashMap<String, AppPlayerManager>()

    /** The appId whose notification the service was last put in the foreground with. */
    var foregroundAppId: String? = null

    private val deathRecipient = IBinder.DeathRecipient { }

    init {
        linkToDeath(deathRecipient, 0)
    }

    /**
     * Being synchronized, concurrent first calls for one app id share a single manager.
     */
    @Synchronized
    private fun obtainAppPlayerManager(appId: String): AppPlayerManager {
        return appPlayerManagerMap[appId] ?: AppPlayerManager(this, appId).apply {
            appPlayerManagerMap[appId] = this
        }
    }

    @Synchronized
    private fun ageIncrease() {
        // The loop walks a copy because a manager reaching the age limit removes itself from the
        // map mid-loop, which would break iteration over the live map.
        HashMap(appPlayerManagerMap).forEach {
            it.value.ageIncrease()
        }
    }

    override fun getPlayer(appId: String, pageId: Int, playerId: String): IPlayer {
        return obtainAppPlayerManager(appId).getIPlayer(pageId, playerId)
    }

    fun releaseAppPlayerManager(appId: String) {
        appPlayerManagerMap.remove(appId)
    }

}
