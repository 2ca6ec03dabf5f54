package com.obviNex.plugin.yy_obvinex

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import app.vallelio.ObvinexCapsuleHandler
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.lang.ref.WeakReference

/**
 * The applet whose capsule "more" button opened the more-menu page: its screen and id, the extras
 * the page shows, and what the page's actions do (forward to friends, resume).
 */
object MoreMenuManager {
    private const val TAG = "YyObvinexMoreMenu"

    @Volatile private var activityRef: WeakReference<Activity>? = null
    @Volatile private var currentAppId: String? = null

    /** At process start: the capsule's more button opens the more-menu page (ObvinexCapsuleHandler). */
    fun installCapsuleHandler(app: Application) {
        FinAppProcessClient.capsuleHandler = ObvinexCapsuleHandler()
    }

    fun registerActivity(activity: Activity, appId: String) {
        activityRef = WeakReference(activity)
        currentAppId = appId
    }

    fun findActivity(): Activity? = activityRef?.get()

    fun getCurrentAppId(): String? = currentAppId

    fun clearCurrentAppId() {
        currentAppId = null
    }

    /** The applet's id, title, avatar, group and task, from its screen, for the more-menu page. */
    fun snapshotInfo(): Map<String, Any?> {
        val activity = findActivity()
        val info = (activity as? FinAppHomeActivity)?.finAppInfo
        return mapOf(
            "appId" to (currentAppId ?: info?.appId).orEmpty(),
            "title" to info?.appTitle.orEmpty(),
            "avatar" to info?.appAvatar.orEmpty(),
            "groupName" to info?.groupName.orEmpty(),
            "taskId" to (activity?.taskId ?: -1)
        )
    }

    fun putMoreMenuExtras(intent: Intent, activity: Activity, appId: String) {
        val info = snapshotInfo()
        intent.putExtra("appId", appId)
            .putExtra("title", info["title"] as String)
            .putExtra("avatar", info["avatar"] as String)
            .putExtra("groupName", info["groupName"] as String)
            .putExtra("taskId", activity.taskId)
    }

    /**
     * "Forward": the host's side chooses the friends, so the applet's task is remembered for the
     * return, the applet is posted to Dart (onForwardToFriends) and the host comes to the front.
     */
    fun reportAppletInfo(context: Context, appId: String, title: String, avatar: String, groupName: String, taskId: Int) {
        ObviNexPlugin.rememberResumeTarget(appId, taskId)
        ObviNexPlugin.postForwardToFriends(
            mapOf("appId" to appId, "title" to title, "avatar" to avatar, "groupName" to groupName, "taskId" to taskId)
        )
        ObviNexPlugin.bringHostToFront(context)
    }

    /** Any other menu action, on the applet's screen: "close" closes the applet. */
    fun requestAction(context: Context, action: String, appId: String) {
        Log.i(TAG, "requestAction action=$action appId=$appId")
        if (action == "close") {
            (findActivity()?.takeIf { appId.isEmpty() || appId == currentAppId })?.finish()
        }
    }

    /** Brings the applet's screen back to the front, while it is alive. */
    fun requestResume(context: Context, appId: String) {
        val activity = FinAppEnv.getAppletActivity(appId) ?: findActivity()?.takeIf { appId.isEmpty() || appId == currentAppId }
        if (activity == null || activity.isFinishing) {
            Log.w(TAG, "requestResume: no live applet screen for $appId")
            return
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.moveTaskToFront(activity.taskId, 0)
    }
}
