package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import java.lang.ref.WeakReference

/**
 * The applet process's environment: whether this process runs applets, their settings, and the
 * applet activities that are alive, by applet id (the one last resumed is the current one).
 */
object FinAppEnv {
    @JvmStatic
    var isAppletProcess: Boolean = false

    @JvmStatic
    lateinit var finAppConfig: FinAppConfig

    @JvmStatic
    val isInit: Boolean
        get() = ::finAppConfig.isInitialized

    private val activities = HashMap<String, WeakReference<Activity>>()

    private var currentActivity: WeakReference<Activity>? = null

    /** The applet activity last resumed, while it is alive. */
    @JvmStatic
    val appletActivity: Activity?
        get() = currentActivity?.get()

    /** The runtime context of the applet in the current applet screen. */
    @JvmStatic
    val finContext: FinContext?
        get() = (appletActivity as? FinAppHomeActivity)?.getHostRef()?.finContext

    @JvmStatic
    fun getAppletActivity(appId: String?): Activity? = activities[appId.orEmpty()]?.get()

    @JvmStatic
    fun onActivityCreate(appId: String, activity: Activity) {
        activities[appId] = WeakReference(activity)
        currentActivity = WeakReference(activity)
    }

    @JvmStatic
    fun onActivityResume(appId: String, activity: Activity) {
        activities[appId] = WeakReference(activity)
        currentActivity = WeakReference(activity)
    }

    /** Forgets the activity, unless another activity has taken the applet's id since. */
    @JvmStatic
    fun onActivityDestroy(appId: String, activity: Activity) {
        if (activities[appId]?.get() === activity) {
            activities.remove(appId)
        }
        if (currentActivity?.get() === activity) {
            currentActivity = null
        }
    }
}
