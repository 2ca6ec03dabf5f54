/*
 * Starts loading the packages for the page's path, with the HTML suffix added, through the package
 * manager of the page's context.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.ext.addHtmlSuffix
import kotlin.jvm.internal.Ref

internal class PackageLoader(val pageCore: PageCore) : (AsyncContext<PageCore>) -> Unit {
    override fun invoke(p1: AsyncContext<PageCore>) {
        // Each load gets a fresh flag, shared by its callback and runnables.
        val loadingShown = Ref.BooleanRef()
        loadingShown.element = false
        PageCore.getFinContextOf(pageCore)
            .packageManager
            .getPackagesByPath(pageCore.path.addHtmlSuffix(), PackageListCallback(this, loadingShown))
    }
}
