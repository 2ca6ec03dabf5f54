/*
 * Collects per-package preload outcomes. Once the number of reports reaches preDownloadCount, it
 * sends one success message and one fail message to the JS bridge, each listing the rule's entries
 * as written. Outcomes are stored by package name but reported by entry. Example: rule entries
 * "subA/" and "x", where a package with root "subA/" loads and "x" matches nothing, send "subA/
 * success" and "x fail".
 */
package com.syvonix.lib.applet.packagemanager

class PreloadResultCallback(
    private val packageManager: AppletPackageManager,
    private val successPreDownloadPackages: MutableList<String>,
    private val failPreDownloadPackages: MutableList<String>,
    private val preDownloadCount: Int,
    private val preloadPackages: List<String>,
    private val resultCallback: PreloadJsBridgeCallback
) : Function2<String, Boolean, Unit> {
    fun onPreloadItemFinished(name: String, success: Boolean) {
        if (success) {
            successPreDownloadPackages.add(name)
        } else {
            failPreDownloadPackages.add(name)
        }
        if (successPreDownloadPackages.size + failPreDownloadPackages.size >= preDownloadCount) {
            val onlySuccessPackages = mutableListOf<String>()
            val onlyFailedPackages = mutableListOf<String>()
            preloadPackages.forEach { root ->
                val pack = packageManager.findPackageByNameOrRoot(root)
                if (pack != null) {
                    // An entry counts as a success only if its resolved package name was reported
                    // successful. Entries that match no package land in the fail list through the
                    // else branch.
                    if (successPreDownloadPackages.contains(pack.name)) {
                        onlySuccessPackages.add(root)
                    } else {
                        onlyFailedPackages.add(root)
                    }
                } else {
                    onlyFailedPackages.add(root)
                }
            }
            if (onlySuccessPackages.isNotEmpty()) {
                resultCallback.invoke("${onlySuccessPackages.joinToString()} success")
            }
            if (onlyFailedPackages.isNotEmpty()) {
                resultCallback.invoke("${onlyFailedPackages.joinToString()} fail")
            }
        }
    }

    override fun invoke(p1: String, p2: Boolean) {
        onPreloadItemFinished(p1, p2)
    }
}
