/*
 * Keeps one shared binding to the player service and a cache of player contexts keyed by app id,
 * page id and player id. Work that needs the service runs at once when the binder is alive, or is
 * queued in onConnectedTasks until onServiceConnected runs the queue; a non-empty queue is what
 * counts as connecting. createPlayerContext must come first, because it puts in the cache entry
 * that obtainPlayerContext and destroyPlayerContext look up. A Wrapper with a null player marks a
 * context still waiting for the service.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.ContextAdapter
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.playercontext.PlayerContext
import com.syvonix.lib.applet.modules.log.FLog
import java.util.LinkedList

object PlayerServiceManager {
    private const val TAG = "PlayerServiceManager"
    data class Key(
            val appId: String,
            val pageId: Int,
            val playerId: String
    )

    data class Wrapper(
            var player: PlayerContext? = null
    ) {
        /**
         * Clears player after releasing it, so a second call does nothing.
         */
        fun release() {
            player?.also {
                it.releasePlayer()
            }
            player = null
        }
    }

    /**
     * Null until the first connection and set back to null when the service's binder dies.
     */
    private var playerBinder: IPlayerService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = IPlayerService.PlayerServiceStub.asInterface(binder)
            try {
                // Failure to link is only printed; binding still goes ahead without a death
                // notice.
                service.asBinder().linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            playerBinder = service
            // Runs over a copy, so tasks that touch onConnectedTasks do not disturb the loop.
            onConnectedTasks.toList().forEach {
                it.run()
            }
            onConnectedTasks.clear()
        }
    }

    private val deathRecipient = IBinder.DeathRecipient {
        playerBinder = null
    }

    // Tasks waiting for the player service connection
    private var onConnectedTasks = LinkedList<Runnable>()

    private val playerCache = HashMap<Key, Wrapper>()

    /**
     * Has three cases: run now when ready, queue behind a pending connection, or start binding and
     * queue. A non-Activity context with nothing pending never runs function.
     */
    private fun bindService(context: Context?, function: IPlayerService.() -> Unit) {
        if (isReady()) {
            playerBinder!!.function()
            return
        }

        if (isConnecting()) {
            onConnectedTasks.add(Runnable {
                playerBinder!!.function()
            })
            return
        }

        val activity = context as? Activity
        activity?.apply {
            try {
                val intent = Intent(applicationContext, PlayerService.getCurrentProcessService(this))
                // The service is both bound and started.
                applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                applicationContext.startService(intent)
                // Queued after the bind request; the connection callback comes later, so from here
                // isConnecting is true until the queue is run.
                onConnectedTasks.add(Runnable {
                    playerBinder!!.function()
                })
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.w(TAG, "bindService error:$e")
            }
        }

    }

    private fun isConnecting(): Boolean {
        return onConnectedTasks.isNotEmpty()
    }

    fun isReady(): Boolean = playerBinder?.asBinder()?.isBinderAlive ?: false

    private fun obtainPlayer(host: Host, pageId: Int, playerId: String, onGet: (IPlayer) -> Unit) {
        val activity = host.activity
        bindService(activity) {
            val player = getPlayer(host.appId, pageId, playerId)
            val contextAdapter = ContextAdapter(activity)
            player.setup(contextAdapter)
            onGet(player)
        }
    }

    /**
     * Example: existing is fullscreen and its custom id equals customPlayerId, so existing moves
     * from its old key to this key with no new player made. Otherwise a new player is built
     * through the service.
     */
    fun createPlayerContext(host: Host, pageId: Int, playerId: String, customPlayerId: String? = null, existing: PlayerContext? = null, onGet: (PlayerContext) -> Unit) {
        val key = Key(host.appId, pageId, playerId)
        var wrapper = playerCache[key]
        if (wrapper == null) {
            // The empty Wrapper goes in first, so a repeat call for the same key while connecting
            // takes the else branch and does not build a second player.
            playerCache[key] = Wrapper()
            if (existing != null && existing.isFullscreen() && customPlayerId == existing.getCustomPlayerId()) {
                playerCache[key]?.apply {
                    player = existing
                }
                playerCache.remove(Key(host.appId, existing.getPageId(), existing.getPlayerId()))
                existing.clearPlayerView()
                existing.setCustomPageId(pageId)
                existing.setCustomPlayerId(playerId)
                existing.setCustomPlayerIdActive(true)
                onGet(existing)
            } else {
                obtainPlayer(host, pageId, playerId) {
                    val context = PlayerContext(host, it)
                    playerCache[key]?.apply {
                        player = context
                    }
                    onGet(context)
                }
                // If no player came back and no connection is pending, binding did not start, so
                // the empty Wrapper is dropped and a later call can try again.
                if (playerCache[key]?.player == null && !isConnecting()) {
                    playerCache.remove(key)
                }
            }
        } else {
            // An entry still waiting for its player calls nothing.
            wrapper.player?.apply {
                onGet(this)
            }
        }
    }

    fun destroyPlayerContext(appId: String, pageId: Int, playerId: String) {
        val key = Key(appId, pageId, playerId)
        playerCache[key]?.also {
            // Release waits in the queue behind the task that builds the player, so the new player
            // is released too.
            if (it.player == null && isConnecting()) {
                onConnectedTasks.add(Runnable {
                    it.release()
                    playerCache.remove(key)
                })
            } else {
                it.release()
                playerCache.remove(key)
            }
        }
    }

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? {
        return playerCache[Key(appId, pageId, playerId)]?.player
    }

    fun obtainPlayerContext(appId: String, pageId: Int, playerId: String, onGet: (PlayerContext) -> Unit) {
        val key = Key(appId, pageId, playerId)
        val wrapper = playerCache[key]
        if (wrapper == null) {
            FLog.d(TAG, "You need call createPlayerContext before obtainPlayerContext")
        } else {
            // Queued while connecting, so onGet gets the context once the build task ahead of it
            // has filled the cache.
            if (wrapper.player == null && isConnecting()) {
                onConnectedTasks.add(Runnable {
                    getPlayerContext(appId, pageId, playerId)?.let {
                        onGet(it)
                    }
                })
            } else {
                getPlayerContext(appId, pageId, playerId)?.let {
                    onGet(it)
                }
            }
        }
    }


}
