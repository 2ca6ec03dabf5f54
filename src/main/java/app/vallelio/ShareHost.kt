/*
 * Shows the system share chooser for a title and text pair, using an Activity from the process
 * that asked or, failing that, from another process of the same app. Lifecycle callbacks record
 * live Activities, the current foreground Activity and the last visible Activity. findTopActivity
 * reads these to pick a host. When no host exists, delayed retries run on the main looper; each
 * retry tries locally again and then sends a package-scoped broadcast that shareReceiver handles
 * in every process that called install. Shared dedupe state guarded by lock stops one request from
 * opening the chooser twice.
 */
package app.vallelio

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log

import com.syvonix.lib.applet.client.FinAppClient

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 分享 UI 宿主。
 *
 * ========== share 调用链 ==========
 * [share] → 去重 → 本进程拿到宿主 Activity 则直接弹；否则延迟发同包广播 → [shareReceiver] 找 Activity
 * → [showSystemShareSheet]（系统 Chooser）。
 *
 * ========== 说明 ==========
 * 1) 需先调用 [install]：登记 Activity 生命周期回调并注册分享广播。
 * 2) 进程判断 [isFinAppProcess]；类名判断 [isFinAppActivity] 只作补充。
 * 3) 去重：[share] 按 标题+文本 2 秒内去重；弹出前再经 [shouldShow] 按 id 去重。
 */
object ShareHost {

    private const val TAG = "YyObvinexShareHost"
    /**
     * The same action string is used for the receiver's filter and for the broadcast that
     * dispatchShare sends.
     */
    private const val ACTION = "com.obviNex.plugin.yy_obvinex.ACTION_IN_APP_SHARE"
    private const val EXTRA_TEXT = "share_text"
    private const val EXTRA_TITLE = "share_title"
    private const val EXTRA_ID = "share_id"

    private const val SHARE_TITLE_PREFIX = "分享"

    // ========== 进程内 Activity 缓存（弱引用）==========
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * Delayed retries are posted with lock as their token, so a later share can cancel retries
     * that are still pending.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ========== 分享去重状态 ==========
    private val lock = Any()
    /**
     * Ids start at 1, so a real id never equals 0, which marks a broadcast without an id and also
     * the initial lastShownId.
     */
    private val idCounter = AtomicLong(1L)
    /**
     * A positive value is the last id shown, a negative value is minus the uptime of the last
     * content-based show, and 0 means nothing has been shown yet.
     */
    @Volatile private var lastShownId = 0L
    /**
     * share and shouldShow both read and write the key and time under lock, with windows of 2000
     * ms and 1500 ms.
     */
    @Volatile private var lastShareKey = ""
    @Volatile private var lastShareTime = 0L
    @Volatile private var foregroundActivity: Activity? = null
    /**
     * foregroundActivity is cleared on pause, but visibleActivity is kept until another Activity
     * starts or this one is destroyed, so it can still name a host while nothing is resumed.
     */
    @Volatile private var visibleActivity: Activity? = null
    @Volatile private var installed = false

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            synchronized(activities) { activities.add(activity) }
        }

        // Activities are also added on start and resume, so an Activity created before install is
        // tracked once it comes to the front.
        override fun onActivityStarted(activity: Activity) {
            synchronized(activities) { activities.add(activity) }
            visibleActivity = activity
        }

        override fun onActivityResumed(activity: Activity) {
            foregroundActivity = activity
            visibleActivity = activity
            synchronized(activities) { activities.add(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            // The identity check keeps a pause that arrives after another Activity has resumed
            // from clearing the newer foreground Activity.
            if (foregroundActivity === activity) {
                foregroundActivity = null
            }
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            synchronized(activities) { activities.remove(activity) }
            if (foregroundActivity === activity) foregroundActivity = null
            if (visibleActivity === activity) visibleActivity = null
        }
    }

    /** 同包分享广播 → 找本进程宿主 Activity 弹系统分享 */
    private val shareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or an intent with another action is ignored.
            if (intent?.action != ACTION) return
            val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
            val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            // 广播未带 id 时为 0，由 shouldShow 按内容去重
            val id = intent.getLongExtra(EXTRA_ID, 0L)
            // Every process that called install receives this broadcast. Outside the FinApp
            // process, findTopActivity returns only a ObviNex-named foreground Activity, so other
            // processes ignore it.
            val activity = findTopActivity(context)
            if (activity == null) {
                Log.d(
                    TAG,
                    "share broadcast ignored (no host Activity) pid=${Process.myPid()} proc=${processNameSafe()}",
                )
                return
            }
            Log.i(TAG, "show system share on ${activity.javaClass.simpleName} pid=${Process.myPid()} proc=${processNameSafe()} id=${id}")
            activity.runOnUiThread { showSystemShareSheet(activity, text, title, id) }
        }
    }

    /** 登记生命周期回调 + 注册分享广播（只装一次） */
    fun install(app: Application) {
        // The volatile flag is checked again inside the lock, so concurrent callers register the
        // callbacks and the receiver only once.
        if (installed) return
        synchronized(this) {
            if (installed) return
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            val filter = IntentFilter(ACTION)
            // On Android 13 and later the receiver is registered as not exported, so broadcasts
            // from other apps are not delivered to it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(shareReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(shareReceiver, filter)
            }
            installed = true
            Log.i(TAG, "installed pid=${Process.myPid()} proc=${processNameSafe()}")
        }
    }

    fun share(context: Context, text: String, title: String) {
        // A blank text falls back to the title, then to a fixed string; for example, text "" with
        // title "A" gives text "A" and title "A".
        val safeText = text.ifBlank { title }.ifBlank { "分享小程序" }
        val safeTitle = title.ifBlank { "分享" }
        val appContext = context.applicationContext
        val key = "${safeTitle}\n${safeText}"
        val now = SystemClock.uptimeMillis()
        synchronized(lock) {
            // For example, with the same key at uptime 1000 and again at 2500, the second call is
            // dropped; a call at 3100 goes through.
            if (key == lastShareKey && now - lastShareTime < 2000L) {
                Log.d(TAG, "requestShare deduped")
                return
            }
            lastShareKey = key
            lastShareTime = now
            // This cancels the delayed retries of an earlier share, so old content is not
            // broadcast after new content.
            mainHandler.removeCallbacksAndMessages(lock)
        }
        // The id is taken only after dedupe passes, so dropped calls use no id.
        val id = idCounter.getAndIncrement()
        val local = findTopActivity(appContext)
        if (local != null) {
            Log.i(TAG, "requestShare local ${local.javaClass.simpleName} id=$id")
            local.runOnUiThread { showSystemShareSheet(local, safeText, safeTitle, id) }
            return
        }
        Log.i(TAG, "requestShare schedule broadcasts id=$id proc=${processNameSafe()}")
        // 拿不到 Activity 时分两次延迟重试，仍拿不到就发同包广播
        for (delay in listOf(200L, 700L)) {
            mainHandler.postAtTime(
                { dispatchShare(id, appContext, delay, safeText, safeTitle) },
                lock,
                SystemClock.uptimeMillis() + delay,
            )
        }
    }

    // 延迟到达后：已弹过则跳过；能拿到 Activity 直接弹，否则发广播
    private fun dispatchShare(id: Long, context: Context, delay: Long, text: String, title: String) {
        if (isShown(id)) {
            Log.d(TAG, "requestShare skip already shown id=$id")
            return
        }
        val activity = findTopActivity(context)
        if (activity != null) {
            Log.i(TAG, "requestShare late local ${activity.javaClass.simpleName} id=$id")
            activity.runOnUiThread { showSystemShareSheet(activity, text, title, id) }
            return
        }
        val intent = Intent(ACTION)
            .setPackage(context.packageName)
            .apply {
                putExtra(EXTRA_TEXT, text)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_ID, id)
            }
        Log.i(TAG, "requestShare broadcast delay=${delay}ms id=$id")
        context.sendBroadcast(intent)
    }

    private fun isFinAppProcess(context: Context): Boolean {
        return try {
            FinAppClient.isFinAppProcess(context)
        } catch (_: Throwable) {
            // If the SDK call throws, the process name is checked instead; before Android P that
            // name has the form "pid=N", so this fallback returns false there.
            processNameSafe().contains(":FinApp")
        }
    }

    private fun processNameSafe(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
            else "pid=${Process.myPid()}"
        } catch (_: Throwable) {
            "pid=${Process.myPid()}"
        }
    }

    // 按类名判断是否 ObviNex SDK 的 Activity
    private fun isFinAppActivity(activity: Activity): Boolean {
        val name = activity.javaClass.name
        return name.contains("syvonix", ignoreCase = true) ||
            name.contains("FinApp", ignoreCase = true)
    }

    private fun isShown(id: Long): Boolean {
        // Id 0 never counts as shown, so a broadcast without an id always reaches shouldShow.
        if (id == 0L) return false
        synchronized(lock) { return id == lastShownId }
    }

    private fun findTopActivity(context: Context): Activity? {
        // 前台 Activity 优先（FinApp 进程内，或本身是 ObviNex 的 Activity）
        val fg = foregroundActivity
        // Outside the FinApp process, the foreground Activity is accepted only if its class name
        // looks like ObviNex's.
        if (fg != null && !fg.isFinishing && !fg.isDestroyed &&
            (isFinAppProcess(context) || isFinAppActivity(fg))
        ) {
            return fg
        }
        // 非 FinApp 进程不再往下兜底
        if (!isFinAppProcess(context)) return null
        val visible = visibleActivity
        if (visible != null && !visible.isFinishing && !visible.isDestroyed) {
            return visible
        }
        // 全量兜底：先找 ObviNex 的 Activity，再取任一存活的
        synchronized(activities) {
            val finApp = activities.firstOrNull {
                !it.isFinishing && !it.isDestroyed && isFinAppActivity(it)
            }
            if (finApp != null) return finApp
            return activities.firstOrNull { !it.isFinishing && !it.isDestroyed }
        }
    }

    /**
     * 分享面板：系统分享（Chooser）。
     *
     * ========== id==0 去重说明 ==========
     * 广播未带 share_id 时 id 为 0，无法按 id 去重；
     * 因此用 title+text+时间窗 做二次去重，避免同一次分享弹两遍。
     */
    private fun showSystemShareSheet(activity: Activity, text: String, title: String, id: Long) {
        // Defaults are applied again because broadcast extras can arrive empty through orEmpty.
        val shareText = text.ifBlank { "分享小程序" }
        val shareTitle = title.ifBlank { SHARE_TITLE_PREFIX }
        if (!shouldShow(id, shareTitle, shareText)) {
            Log.d(TAG, "showSystemShareSheet skipped duplicate id=$id")
            return
        }
        try {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
                putExtra(Intent.EXTRA_SUBJECT, shareTitle)
            }
            activity.startActivity(Intent.createChooser(sendIntent, shareTitle))
        } catch (t: Throwable) {
            Log.e(TAG, "showSystemShareSheet failed", t)
            // 系统分享打不开时提示用户
            android.widget.Toast.makeText(activity, "分享失败: ${t.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    private fun shouldShow(id: Long, title: String, text: String): Boolean {
        synchronized(lock) {
            // With no id, the show is skipped if the same title and text appeared within 1500 ms
            // and something was already shown. For example, after a show at 5000 (lastShownId =
            // -5000), a repeat at 6000 is skipped. Storing -now keeps the marker nonzero and
            // unequal to any positive id.
            if (id == 0L) {
                val key = "${title}\n${text}"
                val now = SystemClock.uptimeMillis()
                if (key == lastShareKey && now - lastShareTime < 1500L &&
                    lastShownId != 0L
                ) {
                    return false
                }
                lastShareKey = key
                lastShareTime = now
                lastShownId = -now
                return true
            }
            // Only the most recent id is remembered, so an id shown earlier can show again once
            // another id has been shown in between.
            if (id == lastShownId) return false
            lastShownId = id
            return true
        }
    }

}
