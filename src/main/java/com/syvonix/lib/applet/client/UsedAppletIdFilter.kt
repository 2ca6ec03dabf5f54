/*
 * Predicate that matches a UsedApplet whose id equals the given appId, usable directly as a filter
 * lambda.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.UsedApplet

internal class UsedAppletIdFilter(private val appId: String) : (UsedApplet) -> Boolean {
    override fun invoke(it: UsedApplet): Boolean {
        return it.id == appId
    }
}
