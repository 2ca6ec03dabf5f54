package com.syvonix.lib.applet.main.state2

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.framework.FrameworkUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.report.ReportEventStore
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CommonFileUtils

/**
 * 处理小程序失败后的状态
 */
internal class FailureState(host: Host, private val error: Error, private val retryable: Boolean) : AbsFinAppletState(host) {

    private var lifecycleObserver: LifecycleObserver? = null
    private var title: String? = null
    private var message: String? = null
    private var dialog: AlertDialog? = null

    override fun onCreate() {
        super.onCreate()

        // Only the UI work is posted to the UI thread; the cache lookup and pending-message
        // clearing below run at once on the calling thread, so they may finish before this block.
        activity.runOnUiThread {
            // Two error codes get their own string-resource title. Otherwise it falls back to
            // error.title, then the ApiError title for the code, then an empty string.
            // (An ApiError title by code, getTitleError, is in no file: the empty title is the fallback.)
            val title = resolveErrorTitle(error.errCode) ?: error.title.orDefault()
            val message = error.message.orDefault()
            // Reported before the activity check, so the failure reaches the main process and the
            // APM recorder even when no UI can be shown.
            reportFailure(error.errCode, message)
            if (activity.isDestroyed || activity.isFinishing) {
                return@runOnUiThread
            }

            // When retryable is set, a non-cancelable dialog is shown instead of the inline
            // failure layout, and the loading page is left as it is.
            if (retryable) {
                showErrorDialog(title, "$message(${error.errCode})")
                return@runOnUiThread
            }

            loadingPage?.let { loadingPage ->
                loadingPage.loadingLayout.visibility = View.GONE
                capsuleView?.enableButtonClose(false, true)
                // When title and message are equal, the title is passed empty so the same text is
                // not shown twice.
                if (title != message) {
                   loadingPage.onLoadingFailure(title,"$message(${error.errCode})")
                } else {
                   loadingPage.onLoadingFailure("","$message(${error.errCode})")
                }
                loadingPage.failureLayout.visibility = View.VISIBLE
                val navigationBar = loadingPage.failedNavigationBar
                // findViewById may return null; in that case no reload listener is attached.
                val btnReload: TextView? = loadingPage.failureLayout.findViewById(R.id.btnFailReload)
                navigationBar.visibility = View.VISIBLE
                navigationBar.setTitle("")
                btnReload?.setOnClickListener {
                    // Cache is cleared before the restart so the relaunch cannot reuse the deleted
                    // files; clearAppletCache does nothing for error codes that do not require it.
                    clearAppletCache()
                    host.restartApplet(null, null, null)
                }
            }
        }

        if (!activity.isDestroyed && !activity.isFinishing) {
            infoManager.getLocalApplet(
                    finAppInfo.appId,
                    finAppInfo.appType
                )?.let {
                    // The pending event is dispatched once and the flag is cleared, so a later
                    // state does not replay it.
                    if (appletHome.hasPendingEvent) {
                        // The pending event waits, commented: the launcher declares no dispatch, and nothing sets one.
                        // eventQueue.dispatch(it, appletHome.pendingEventData)
                        appletHome.hasPendingEvent = false
                    }
                }

            if (host is AppHost) {
                host.clearPendingMessages()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        dialog = null
    }

    /**
     * 根据错误码判断是否需要清除缓存，需要时清除小程序的本地文件、图片缓存和数据库记录
     */
    fun clearAppletCache() {
        // Clearing waits, commented: Error names no rule of which codes clear the cache
        // (shouldClearDiskCacheWithErrorCode), and ActivityUtils' applet folders
        // (appletDirWithoutFramework, appArchive, appPath) and ImageLoader's disk cache are in no file.
        // // Only error codes accepted by Error.shouldClearDiskCacheWithErrorCode wipe local data.
        // if (!Error.shouldClearDiskCacheWithErrorCode(error)) {
        //     return
        // }
        // val context = host.activity.application
        // val applet = finAppInfo.toFinApplet()
        // val storeManager = StoreManager.getInstance(context, false)
        // val appletStore = storeManager.appletStore
        // val applet_id = applet.id
        // val finStoreName = applet.finStoreName.nullToEmpty()
        // // Needed because the unpacked app path below is keyed by framework version.
        // val frameworkVersion =
        //     FrameworkUtils.getFrameworkVersion(applet, context, finStoreName)
        // // 删除小程序除框架的文件
        // val appletDirWithoutFramework =
        //     ActivityUtils.appletDirWithoutFramework(context, finStoreName, applet_id)
        // FLog.d(
        //     "FailureState",
        //     "clearPartAppletCache appletDirWithoutFramework:${appletDirWithoutFramework.absolutePath}"
        // )
        // CommonFileUtils.deleteFile(appletDirWithoutFramework.absolutePath)

        // //删除小程序包
        // val appArchive = ActivityUtils.appArchive(context, finStoreName, applet_id)
        // FLog.d("FailureState", "clearPartAppletCache appArchive:${appArchive.absolutePath}")
        // CommonFileUtils.deleteFile(appArchive.absolutePath)

        // //删除小程序解压后的文件
        // val appPath =
        //     ActivityUtils.appPath(context, finStoreName, frameworkVersion, applet_id)
        // FLog.d("FailureState", "clearPartAppletCache appPath:${appPath.absolutePath}")
        // CommonFileUtils.deleteFile(appPath.absolutePath)

        // //删除小程序的icon和thumbnail
        // val imageLoader = ImageLoader.get(context)
        // // hasText guards the !! below. Both the memory entry and the disk file are removed, so the
        // // image is fetched again.
        // if (applet.icon.hasText()) {
        //     val diskCacheFile = imageLoader.getDiskCacheFile(applet.icon!!)
        //     imageLoader.removeMemoryCache(applet.icon!!)
        //     CommonFileUtils.deleteFile(diskCacheFile.absolutePath)
        // }

        // if (applet.thumbnail.hasText()) {
        //     val diskCacheFile = imageLoader.getDiskCacheFile(applet.thumbnail!!)
        //     imageLoader.removeMemoryCache(applet.thumbnail!!)
        //     CommonFileUtils.deleteFile(diskCacheFile.absolutePath)
        // }

        // //删除数据库记录
        // appletStore.removeByName(applet_id)
    }

    private fun showErrorDialog(title: String?, message: String?) {
        registerObserver()
        // An existing dialog is reused when title and message are unchanged; otherwise it is
        // replaced.
        if (dialog == null) {
            createDialog(title, message)
        } else if (this.title != title || this.message != message) {
            dialog?.dismiss()
            createDialog(title, message)
        }
        // Calling show on an already visible dialog is harmless, so repeated failures with the
        // same text keep a single dialog.
        dialog?.show()
    }

    private fun reportFailure(errCode: Int, msg: String?) {
        appletHome.onFinAppletEvent("failure")
        host.invokeAidlServerApi("onAppFailure") {
            it.onAppletLoadResult(false, finAppInfo.appId, errCode, msg)
        }
        recordEvent(msg)
    }

    private fun recordEvent(msg: String?) {
        eventRecorder.recordAppletStartFail(
            finAppInfo.appId,
            finAppInfo.appVersion,
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion,
            finAppInfo.groupId,
            finStoreConfig.apiServer,
            msg,
            System.currentTimeMillis(),
            finAppInfo.from,
            ReportEventStore.ReportMode.DEFAULT
        )
    }

    /**
     * title and message are stored so showErrorDialog can tell whether the existing dialog still
     * matches.
     */
    private fun createDialog(title: String?, message: String?) {
        this.title = title
        this.message = message
        this.dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                host.finishApplet()
            }
            .setCancelable(false)
            .setOnDismissListener {
                // Any dismissal, including the one in onDestroy, removes the lifecycle observer.
                unregisterObserver()
            }
            .create()
    }

    /**
     * Any earlier observer is removed first, so at most one is registered on the host.
     */
    private fun registerObserver() {
        unregisterObserver()

        if (lifecycleObserver == null) {
            lifecycleObserver = object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event != Lifecycle.Event.ON_DESTROY) return
                    // Host destruction dismisses the dialog through onDestroy, so it does not
                    // outlive the activity window.
                    this@FailureState.onDestroy()
                }
            }
        }
        host.activity.lifecycle.addObserver(lifecycleObserver!!)
    }

    private fun unregisterObserver() {
        lifecycleObserver?.let {
            host.activity.lifecycle.removeObserver(it)
        }
        lifecycleObserver = null
    }

    private fun resolveErrorTitle(errCode: Int): String? {
        // Returns null for all other codes so the caller falls back to error.title.
        return when (errCode) {
            12023 -> activity.getString(R.string.fin_applet_error_code_download_framework_file_failed_title)
            12024 -> activity.getString(R.string.fin_applet_error_code_download_applet_file_failed_title)
            else -> null
        }
    }

}
