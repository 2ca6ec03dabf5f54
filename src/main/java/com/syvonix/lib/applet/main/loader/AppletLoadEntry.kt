/*
 * Decides, for one applet launch, whether to use the locally stored applet record or fetch a new
 * one, then hands the result to the home's state manager. Every start, load and reload callback
 * goes to one of two paths, the normal-download path or the crypt-or-direct path. Both read the
 * stored applet and test it with shouldReload, then either apply it at once or ask the state
 * manager to download or load it. Applying sets the package and ftpkg flags, can stop on a
 * project-type mismatch, and otherwise brings the home to the foreground. reset clears the home's
 * success flags.
 */
package com.syvonix.lib.applet.main.loader

import android.app.Activity

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletinfo.AppletInfoLoader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager
import com.syvonix.lib.applet.main.event.EventListener
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType

internal class AppletLoadEntry(
        private val activity: Activity,
        private val host: Host,
        private val presenter: EventListener
) : AppletTypeHandler {
    private val appInfo = host.finAppInfo

    /**
     * These three are getters, so each access reads host.appletHome again instead of keeping the
     * first value.
     */
    private val loadContext get() = host.appletHome
    private val storage get() = loadContext.finAppDownloader
    private val loadController get() = loadContext.finAppletStateManager


    private fun applyApplet(applet: FinApplet, info: FinAppInfo) {
        // A null package list counts as empty, so hasPackages is false in both cases.
        val hasPackages = applet.packages?.isNotEmpty() ?: false
        val hasFtpkg = applet.ftpkgUrl.hasText()

        host.finContext.packageManager.setPackagesEnabled(hasPackages)
        host.finContext.packageManager.setFtpkgEnabled(hasFtpkg)
        // The ftpkg flag is stored per appId. Both load paths clear it with removeEnabledState
        // before a new decision is made.
        FtpkgFileManager.setEnabled(info.appId, hasFtpkg)

        // When the filter matches, loading fails with error 11013 and false as the second
        // argument. The foreground switch and restore below are skipped.
        val limited = AppletInfoLoader.AppletTypeFilter.matches(host.isComponent(), info._componentAllowLoadApplet, applet)
        if (limited) {
            loadController.failWithRetry(
                    Error(11013, "", activity.getString(R.string.fat_incorrect_project_type, applet.projectType)),
                    false)
            return
        }

        val callback = FinAppProcessClient.appletLoadingCallback
        if (callback != null) {
            if (callback.shouldShowCustomContent(info)) {
                // The custom content is posted to the UI thread, and restore goes on without
                // waiting for it to show.
                activity.runOnUiThread {
                    callback.showCustomContent(
                            info, activity,
                            FinAppProcessClient.AppletCustomContentHandler()
                    )
                }
            }
        }

        loadContext.setForeground(true)
        loadController.restore(applet, presenter)
    }

    // Whether the cached applet is outdated and has to be fetched again.
    private fun shouldReload(applet: FinApplet, info: FinAppInfo): Boolean {
        // The order of checks matters. A forced update reloads even a local-interface applet, and
        // a local-interface applet never has its API server compared.
        if (info.isForceUpdate) {
            return true
        }

        if (info.isLocalInterfaceApplet) {
            return false
        }

        if (applet.apiUrl != info.finStoreConfig?.apiServer) {
            return true
        }

        // Temporary, remote-debug and review applets compare sequence, while trial and development
        // applets compare codeId. Any other type keeps its cache once the API server matches.
        return if (info.appType == FinAppletType.TEMPORARY.value || info.appType == FinAppletType.REMOTE_DEBUG.value || info.appType == FinAppletType.REVIEW.value) {
            info.sequence != applet.sequence
        } else if (info.appType == FinAppletType.TRIAL.value || info.appType == FinAppletType.DEVELOPMENT.value) {
            info.codeId != applet.codeId
        } else {
            false
        }
    }

    private fun loadEncrypted() {
        FtpkgFileManager.removeEnabledState(appInfo.appId)
        this.loadCryptOrDirectDownloadApplet(true)
    }

    private fun loadNormalDownload() {
        FtpkgFileManager.removeEnabledState(appInfo.appId)
        val applet = storage.getLocalApplet(appInfo.appId, appInfo.appType)
        if (applet != null && !shouldReload(applet, appInfo)) {
            FLog.d(TAG, "loadNormalDownloadApplet, load with cache")
            applyApplet(applet, appInfo)
            return
        }
        FLog.d(TAG, "loadNormalDownloadApplet, load without cache")
        // The cached applet, which may be null or stale, is passed on to downloadApplet.
        loadController.downloadApplet(applet, presenter)
    }

    override fun onStop() {
        this.reset()
    }

    override fun onNormalStart() {
        this.loadNormalDownload()
    }

    override fun onNormalLoad() {
        this.loadNormalDownload()
    }

    override fun onNormalReload() {
        this.loadNormalDownload()
    }

    override fun onCryptOrDirectLoad() {
        // The remote path is taken when the info comes from the manager or the host is a
        // component. Otherwise loadLocal runs.
        loadCryptOrDirectDownloadApplet(appInfo.isFromManager || host.isComponent())
    }

    override fun onEncryptedReload() {
        this.loadEncrypted()
    }

    override fun onCryptLoad() {
        this.loadEncrypted()
    }

    override fun onCryptReload() {
        this.loadEncrypted()
    }

    override fun reset() {
        // host.resetLoading() names no member of the host; it waits, commented.
        if (host is AppHost) {
            // Only an AppHost has a capsule view; it passes false and the negated
            // transition-close-hidden flag.
            host.capsuleView.setButtonsVisibility(false, !host.isTransitionCloseButtonHidden())
        }
        loadContext.onGetAppletInfoSuccess(false, false)
        loadContext.onDownloadAppletSuccess(false)
    }

    private fun loadCryptOrDirectDownloadApplet(encrypted: Boolean) {
        val applet = storage.getLocalApplet(appInfo.appId, appInfo.appType)
        if (applet != null) {
            // The framework fields are copied from the stored applet before the reload check, so
            // they are set even when that record is stale.
            appInfo.frameworkVersion = applet.frameworkVersion
            appInfo.frameworkInfo = applet.frameworkInfo
        }

        if (applet != null && !shouldReload(applet, appInfo)) {
            FLog.d(TAG, "loadCryptOrDirectDownloadApplet, crypt:$encrypted, load whit cache")
            applyApplet(applet, appInfo)
            return
        }

        FLog.d(TAG, "loadCryptOrDirectDownloadApplet, crypt:$encrypted, load without cache")
        if (encrypted) {
            loadController.loadRemote(presenter)
        } else {
            loadController.loadLocal(presenter)
        }
    }

    companion object {
        private const val TAG = "FinAppletLoadEntry"
    }
}
