package com.syvonix.lib.applet.utils

import android.app.Activity
import java.util.WeakHashMap

/**
 * One value per activity, made on the first request for that activity.
 */
class ActivityScope<T> {
    private val values = WeakHashMap<Activity, T>()

    @Synchronized
    fun getOrCreate(activity: Activity, factory: (Activity) -> T): T =
        values.getOrPut(activity) { factory(activity) }
}
