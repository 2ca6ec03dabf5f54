package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context

/**
 * Used as an addIf condition: starting an activity from a non-Activity context needs
 * FLAG_ACTIVITY_NEW_TASK.
 */
class NotActivityCheck constructor(private val context: Context) : () -> Boolean {
    override fun invoke(): Boolean {
        return context !is Activity
    }
}

/** An activity that is finishing or gone can show no window. */
fun Activity.isActivityUnavailable(): Boolean = isFinishing || isDestroyed
