/*
 * Manages the media players of one app id and the single foreground notification for whichever of
 * them is being shown. getIPlayer hands out one MediaPlayerProxy per page id and player id pair,
 * and the manager asks the binder to drop it once the last player is removed or the age count
 * reaches 15. showNotify builds a custom notification view and puts the service in the foreground.
 * It also registers a receiver that turns the view's play and pause taps into calls on
 * showingPlayer. updateNotify redraws that notification and does nothing until showNotify has run,
 * and hideNotify undoes all of it.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.modules.common.broadcastPermission

import java.util.ArrayList
import java.util.LinkedList

internal class AppPlayerManager(private val binder: PlayerBinder, private val appId: String) {

    companion object {
        private const val TAG = "AppPlayerManager"

        private const val KEY_CODE = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val CODE_PAUSE = 1
        private const val CODE_PLAY = 2
    }

    private val service: PlayerService = binder.service
    private val notificationChannelId = "Media"
    private val notificationChannelName = "Media"
    private var notifyBuilder: Notification.Builder? = null
    private val players = LinkedList<IPlayer>()
    /**
     * The app id suffix gives each manager its own broadcast action, so a receiver only gets taps
     * from its own app's notification, for example the base action followed by ".app1".
     */
    private val remoteAction = "$ACTION_REMOTE_CONTROL.$appId"
    private val pauseIt = Intent(remoteAction).putExtra(KEY_CODE,
            CODE_PAUSE)
    private val playIt = Intent(remoteAction).putExtra(
            KEY_CODE, CODE_PLAY)
    /**
     * PendingIntent matching ignores extras, so the two intents differ only by these request codes
     * (100 and 101). Without them, FLAG_UPDATE_CURRENT would merge both into one PendingIntent
     * carrying the last code written.
     */
    private val pendingPauseIt = PendingIntent.getBroadcast(service, 100,
            pauseIt, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private val pendingPlayIt = PendingIntent.getBroadcast(service,
            101, playIt, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    private val actionPause = Notification.Action(R.drawable.fin_ic_pause,
            "Pause", pendingPauseIt)
    private val actionPlay = Notification.Action(R.drawable.fin_ic_play, "Play",
            pendingPlayIt)
    /**
     * This is the player whose notification is up. The receiver, updateNotify and hideNotify act
     * only on it, and it is null while nothing is shown.
     */
    private var showingPlayer: MediaPlayerProxy? = null

    @Volatile
    private var age = 0

    /**
     * Each call adds one. On reaching 15 it releases every player, walking over a copy so that
     * changes to players during a release cannot disturb the loop. It then unregisters this
     * manager from the binder.
     */
    fun ageIncrease() {
        age++
        if (age >= 15) {
            ArrayList(players).forEach {
                it.release()
            }
            players.clear()
            binder.releaseAppPlayerManager(appId)
        }
    }

    /**
     * This undoes one increase, so the release threshold is reached one call later.
     */
    fun ageDecrease() {
        age--
    }

    val context: Context
        get() = service

    /**
     * Both ids must match to reuse a player. Calling twice with (1, "a") returns the same proxy,
     * while (2, "a") creates and registers a new one.
     */
    fun getIPlayer(pageId: Int, playerId: String): IPlayer {
        return players.firstOrNull {
            it.pageId == pageId && it.playerId == playerId
        } ?: MediaPlayerProxy(pageId, playerId, this).apply {
            players.add(this)
        }
    }

    /**
     * Once the list becomes empty, even after removing a player it never held, the binder forgets
     * this manager.
     */
    fun removeIPlayer(player: IPlayer) {
        players.remove(player)
        if (players.isEmpty()) {
            binder.releaseAppPlayerManager(appId)
        }
    }

    private val remoteReceiver = object : BroadcastReceiver() {

        private var subscribed = false

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) {
                return
            }

            // Taps that arrive while no player is shown are ignored.
            val player = showingPlayer ?: return
            if (intent == null || intent.action != remoteAction) {
                return
            }

            Log.v(TAG, "onReceive CODE=${intent.getIntExtra(KEY_CODE, 0)}")

            // A missing extra reads as 0, which matches neither code, so the broadcast is dropped.
            when (intent.getIntExtra(KEY_CODE, 0)) {
                CODE_PLAY -> {
                    if (player.state == 6) {
                        player.restart()
                    } else {
                        player.start()
                    }
                }

                CODE_PAUSE -> {
                    player.pause()
                }
            }
        }

        // The subscribed flag keeps repeated showNotify calls from registering the receiver twice.
        // Senders must hold the permission returned by broadcastPermission. From API 33 the
        // exported flag is passed explicitly.
        fun subscribeRemoteControl() {
            if (subscribed) return
            val filter = IntentFilter(remoteAction)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(this, filter, service.broadcastPermission(), null, Context.RECEIVER_EXPORTED)
            } else {
                service.registerReceiver(this, filter, service.broadcastPermission(), null)
            }

            subscribed = true
        }

        // The guard matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        fun unsubscribeRemoteControl() {
            if (!subscribed) return
            service.unregisterReceiver(this)
            subscribed = false
        }
    }

    /**
     * Each update builds a new RemoteViews holding only the current title, cover and button.
     */
    private lateinit var remoteControlView: RemoteViews
    /**
     * The last title and cover are kept so updateNotify can rebuild the view without the caller
     * passing them again.
     */
    private var remoteTitle: String = ""
    private var remoteCover: Bitmap? = null

    private fun newRemoteControlView(): RemoteViews =
            RemoteViews(service.packageName, R.layout.fin_applet_video_notification).apply {
                setTextViewText(R.id.fin_applet_video_title, remoteTitle)
                setImageViewBitmap(R.id.fin_applet_video_cover, remoteCover)
            }

    fun showNotify(player: MediaPlayerProxy, title: String?, cover: Bitmap?) {
        showingPlayer = player
        // The app's own launcher icon serves as the small icon and, when no cover is given, as the
        // cover image. decodeResource returns null if that icon cannot be decoded as a bitmap.
        val applicationInfo = service.packageManager.getApplicationInfo(service.packageName, 0)
        val icon = applicationInfo.icon
        val notificationTitle = title ?: "No title"
        val notificationCover = cover ?: BitmapFactory.decodeResource(service.resources, icon)
        // From Android O a channel is required. Creating one whose id already exists does not add
        // a second channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(notificationChannelId,
                    notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    notificationChannel)
            Notification.Builder(service, notificationChannelId)
        } else {
            Notification.Builder(service)
        }

        builder.setSmallIcon(icon)
        // These must be set before newRemoteControlView, which reads them.
        remoteTitle = notificationTitle
        remoteCover = notificationCover
        remoteControlView = newRemoteControlView()
        updateRemoteControlView(player)
        builder.setStyle(Notification.DecoratedCustomViewStyle())
        builder.setCustomContentView(remoteControlView)
        notifyBuilder = builder
        // The notification id comes from the app id, so posting again replaces this app's
        // notification, and hideNotify can cancel it by the same id.
        service.startForeground(appId.hashCode(), builder.build())
        // This records which app's notification holds the foreground, which hideNotify checks.
        binder.foregroundAppId = appId
        remoteReceiver.subscribeRemoteControl()
    }

    // Player state 4 shows the pause button; states 3, 5, 6 and 7 show the play button
    private fun updateRemoteControlView(player: MediaPlayerProxy) {
        // States without a branch leave the button's image and click target as the layout sets them.
        when (player.state) {
            4 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPauseIt)
            }
            5 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPlayIt)
            }
            3 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPlayIt)
            }
            7 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPlayIt)
            }
            6 -> {
                remoteControlView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteControlView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pendingPlayIt)
            }
        }
    }

    /**
     * It returns early for any player other than the shown one, and while no notification has been
     * built.
     */
    fun updateNotify(player: MediaPlayerProxy) {
        if (player != showingPlayer) return
        val notifyBuilder = notifyBuilder
        if (notifyBuilder == null) {
            return
        }
        // A fresh view is built so that button settings from earlier states do not pile up on it.
        remoteControlView = newRemoteControlView()
        updateRemoteControlView(player)
        notifyBuilder.setCustomContentView(remoteControlView)
        notifyBuilder.setStyle(Notification.DecoratedCustomViewStyle())
        // Posting again under the same id replaces the notification and makes this app the
        // foreground owner again.
        service.startForeground(appId.hashCode(), notifyBuilder.build())
        binder.foregroundAppId = appId
    }

    fun hideNotify(player: MediaPlayerProxy) {
        if (player != showingPlayer) return
        // The service leaves the foreground (true also removes the notification) only when it is
        // there with this app's notification; otherwise only this app's notification is removed.
        // Drop the receiver as well, so stale taps do nothing.
        if (binder.foregroundAppId == appId) {
            service.stopForeground(true)
        } else {
            (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(appId.hashCode())
        }
        remoteReceiver.unsubscribeRemoteControl()
        // With the builder cleared, updateNotify does nothing until showNotify runs again.
        notifyBuilder = null
        showingPlayer = null
    }

    /**
     * This is false when nothing is shown, and otherwise compares by equality with the shown
     * player.
     */
    fun isPlayerShowing(player: IPlayer): Boolean {
        return showingPlayer?.let {
            it == player
        } ?: false
    }
}
