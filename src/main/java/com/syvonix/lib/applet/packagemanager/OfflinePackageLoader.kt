/*
 * Starts one host fetch of an offline package by asking localPackageFactory for the file and
 * passing the reply to OfflinePackageFileCallback, which calls invoke again to retry. Its fields
 * are read by that retry code. With no factory, nothing happens and no callback fires.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

class OfflinePackageLoader(
    internal val manager: AppletPackageManager,
    internal val pkg: Package,
    internal val countdown: DownloadErrorCallback,
    internal val callback: FinCallback<Package>
) : Function1<File, Unit> {
    fun loadFromHost(packageFile: File) {
        val factory = manager.localPackageFactory
        if (factory != null) {
            factory.getPackageFile(
                manager.activity, manager.getFinAppInfo(),
                pkg,
                OfflinePackageFileCallback(factory, this, packageFile)
            )
        }
    }

    override fun invoke(p1: File) {
        loadFromHost(p1)
    }
}
