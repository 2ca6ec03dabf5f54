package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * The service that holds the applets' players, so that playback can go on while the page is in
 * the background (with its media notification in the foreground). Bound clients get its
 * [PlayerBinder].
 */
class PlayerService : Service() {

    private val binder by lazy { PlayerBinder(this) }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /** The player service of the caller's process (one process here: this one). */
        @JvmStatic
        fun getCurrentProcessService(context: Context): Class<out Service> = PlayerService::class.java
    }
}
