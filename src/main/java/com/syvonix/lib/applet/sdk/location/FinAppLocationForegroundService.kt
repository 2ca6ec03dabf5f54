/*
 * A foreground service whose notification keeps the process in the foreground while an applet
 * takes location updates in the background. start and stop control it from any context. Each start
 * posts the notification under the service's location type. The notification shows the host app's
 * icon and label.
 */
package com.syvonix.lib.applet.sdk.location

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Keeps the applet's process in the foreground, with a notification, while an applet takes
 * location updates in the background (the applet location API's background updates).
 */
class FinAppLocationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not make a second one, so repeated
        // starts can run this safely.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .build()
        // The notification id comes from the fixed channel name, so every start replaces the same
        // notification. The location type passed here must also be declared for this service in
        // the manifest.
        startForeground(CHANNEL.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        // If the system kills the service, it is not recreated; the next start brings it back.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "fin_applet_location"

        @JvmStatic
        fun start(context: Context) {
            // A service started this way must call startForeground soon after, which
            // onStartCommand does.
            ContextCompat.startForegroundService(context, Intent(context, FinAppLocationForegroundService::class.java))
        }

        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, FinAppLocationForegroundService::class.java))
        }
    }
}
