/*
 * Shows a transparent Flutter more-menu on an engine from EngineFactory and talks to Dart over the
 * yy_obvinex_more_menu channel. Dart signals ready and gets showMenu back, and reads menu data
 * with getArgs. It queries or changes the favorite state through ObviNexPlugin and closes the
 * screen with dismiss or runAction. The app id comes from the intent extra when present, otherwise
 * from MoreMenuManager's current id. onDestroy clears the channel handler.
 */
package com.obviNex.plugin.yy_obvinex

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import app.vallelio.EngineFactory

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class YyObvinexMoreMenuActivity : FlutterActivity() {
    companion object {
        private const val CHANNEL = "yy_obvinex_more_menu"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so ready can call back into Dart; it is null before configureFlutterEngine and after
     * onDestroy.
     */
    private var channel: MethodChannel? = null

    override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode =
        FlutterActivityLaunchConfigs.BackgroundMode.transparent

    override fun provideFlutterEngine(context: Context): FlutterEngine {
        return EngineFactory.createEngine(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("background_mode", "transparent")
        // The layout is forced to full screen before and after super.onCreate, and again in
        // onStart.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        super.onCreate(savedInstanceState)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onStart() {
        super.onStart()
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun configureFlutterEngine(engine: FlutterEngine) {
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(::handleMethodCall)
        }
    }

    override fun onDestroy() {
        channel?.setMethodCallHandler(null)
        channel = null
        super.onDestroy()
    }

    override fun shouldDestroyEngineWithHost(): Boolean = true

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ready" -> {
                result.success(null)
                // showMenu is sent only after Dart calls ready, and Dart gets its reply first.
                channel?.invokeMethod("showMenu", null)
            }
            "dismiss" -> {
                result.success(null)
                MoreMenuManager.clearCurrentAppId()
                finish()
                overridePendingTransition(0, 0)
            }
            "runAction" -> {
                // Intent values are read before finish(). A missing action becomes empty and takes
                // the requestAction branch.
                val action = call.argument<String>("action") ?: ""
                val appId = resolveAppId()
                val title = intent.getStringExtra("title").orEmpty()
                val avatar = intent.getStringExtra("avatar").orEmpty()
                val groupName = intent.getStringExtra("groupName").orEmpty()
                val taskId = intent.getIntExtra("taskId", -1)

                result.success(null)
                finish()
                overridePendingTransition(0, 0)

                // The action runs 350 ms later on the main thread with the application context,
                // after this activity has finished. forward reports the applet info, and any other
                // action goes to requestAction.
                mainHandler.postDelayed({
                    if (action == "forward") {
                        MoreMenuManager.reportAppletInfo(
                            applicationContext,
                            appId,
                            title,
                            avatar,
                            groupName,
                            taskId
                        )
                    } else {
                        MoreMenuManager.requestAction(applicationContext, action, appId)
                    }
                }, 350)
            }
            "queryCollect" -> {
                // An explicit appId argument takes precedence over resolveAppId, and either value
                // is trimmed.
                val requestedAppId = call.argument<String>("appId") ?: resolveAppId()
                val appId = requestedAppId.trim()
                // The reply waits for the callback, and a blank id from the callback falls back to
                // the requested one.
                ObviNexPlugin.postQueryCollect(appId) { isFavorite, usedAppId ->
                    result.success(mapOf("isFavorite" to isFavorite, "appId" to usedAppId.orEmpty().ifBlank { appId }))
                }
            }
            "updateFavorite" -> {
                val collectFlag = call.argument<Boolean>("favorite") ?: false
                val requestedAppId = call.argument<String>("appId") ?: resolveAppId()
                val appId = requestedAppId.trim()
                // A missing favorite argument means unfavorite; the callback's ok and errMsg are
                // returned to Dart as a map.
                ObviNexPlugin.postCollectMiniApp(appId, collectFlag) { ok, errMsg ->
                    result.success(mapOf("ok" to ok, "errMsg" to errMsg))
                }
            }
            "getArgs" -> result.success(buildArgs())
            else -> result.notImplemented()
        }
    }

    /**
     * With an appId extra, the menu data comes from the intent, and isFavorite stays null unless
     * hasFavorite is true. Otherwise it copies MoreMenuManager's snapshot and asks MoreMenuHelper
     * about the found activity. isFavorite is null when no activity is found or the check throws.
     */
    private fun buildArgs(): Map<String, Any?> {
        val intentAppId = intent.getStringExtra("appId").orEmpty()
        if (intentAppId.isNotBlank()) {
            val hasFavoriteCandidate = intent.getBooleanExtra("hasFavorite", false)
            return mapOf(
                "appId" to intentAppId,
                "title" to intent.getStringExtra("title").orEmpty(),
                "avatar" to intent.getStringExtra("avatar").orEmpty(),
                "groupName" to intent.getStringExtra("groupName").orEmpty(),
                "isFavorite" to if (hasFavoriteCandidate) {
                    intent.getBooleanExtra("isFavorite", false)
                } else {
                    null
                }
            )
        }

        val infoMap = linkedMapOf<String, Any?>()
        infoMap.putAll(MoreMenuManager.snapshotInfo())

        val isFavorite = MoreMenuManager.findActivity()?.let { act ->
            runCatching { MoreMenuHelper.isAppletFavorite(act) }.getOrNull()
        }
        infoMap["isFavorite"] = isFavorite
        return infoMap
    }

    /**
     * A blank or missing extra falls back to MoreMenuManager's current id, and then to an empty
     * string.
     */
    private fun resolveAppId(): String {
        return intent.getStringExtra("appId").orEmpty().ifBlank {
            MoreMenuManager.getCurrentAppId().orEmpty()
        }
    }
}
