/*
 * A single process-wide instance, built on the application context, holds at most one
 * ContentObserver on external images. The observer exists between startListen and stopListen. On
 * each change it looks up the newest image and, when that image's path or name passes the
 * "screenshot" test, hands it to whichever listener is set at that moment. Callbacks run on the
 * main looper's thread.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the media store's images while listening: an image added under a name or folder that
 * says "screenshot" is reported to the listener with its path.
 */
class ScreenShotListenManager private constructor(private val context: Context) {

    interface ScreenShotListener {
        fun onShot(path: String)
    }

    private var listener: ScreenShotListener? = null

    private var observer: ContentObserver? = null

    fun setListener(listener: ScreenShotListener?) {
        this.listener = listener
    }

    fun startListen() {
        // A second start while already listening registers nothing, so one change never reaches
        // the listener twice.
        if (observer != null) return
        observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // The changed uri is not used. The newest row by date added stands for the change,
                // and its text is matched in any case, e.g. "Screenshot_1.png" passes.
                latestImagePath()?.takeIf { it.contains("screenshot", ignoreCase = true) }?.let {
                    listener?.onShot(it)
                }
            }
        }.also {
            context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, it)
        }
    }

    fun stopListen() {
        // After unregistering, the observer is cleared so that a later startListen registers a
        // fresh one.
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }

    @Suppress("DEPRECATION")
    private fun latestImagePath(): String? = try {
        // Rows are sorted newest first by DATE_ADDED. The first row gives its file path, or its
        // display name when the path is null. Any exception from the query gives null, so nothing
        // is reported.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) ?: cursor.getString(1) else null
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        @Volatile
        private var instance: ScreenShotListenManager? = null

        @JvmStatic
        fun getInstance(context: Context): ScreenShotListenManager =
            instance ?: synchronized(this) {
                // The second null check inside the lock keeps two threads from each building an
                // instance. The application context keeps the singleton from holding on to an
                // Activity.
                instance ?: ScreenShotListenManager(context.applicationContext).also { instance = it }
            }
    }
}
