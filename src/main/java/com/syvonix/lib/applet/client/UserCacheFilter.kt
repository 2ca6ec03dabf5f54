/*
 * Keeps only used-applet records whose userId equals the given id; a null id matches records whose
 * userId is null.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.UsedApplet

internal class UserCacheFilter(private val finalUserId: String?) :
    Function1<UsedApplet, Boolean> {
    override fun invoke(applet: UsedApplet): Boolean {
        return applet.userId == finalUserId
    }
}
