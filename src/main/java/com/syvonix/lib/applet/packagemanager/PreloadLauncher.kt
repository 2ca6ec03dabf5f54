/*
 * Runs one preload batch through runAsync. Names that matched no package are reported as failed at
 * once. Then getPackage starts for each known package, with a PreloadDownloadCallback reporting
 * back through resultCallback.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.rest.model.Package

class PreloadLauncher(
    private val packageManager: AppletPackageManager,
    private val onlyDownloadLocalPackageNames: MutableList<String>,
    internal val resultCallback: PreloadResultCallback,
    private val preDownloadPackages: MutableList<Package>
) : Function1<AsyncContext<AppletPackageManager>, Unit> {
    fun onDownload(ctx: AsyncContext<AppletPackageManager>) {
        // Unknown names are reported first; they count toward the total even though no download
        // starts for them.
        onlyDownloadLocalPackageNames.forEach {
            resultCallback.onPreloadItemFinished(it, false)
        }
        preDownloadPackages.forEach { pack ->
            packageManager.getPackage(
                pack, PreloadDownloadCallback(
                    pack.name ?: "",
                    this@PreloadLauncher
                )
            )
        }
    }

    override fun invoke(p1: AsyncContext<AppletPackageManager>) {
        onDownload(p1)
    }
}
