/*
 * Supplies the applet ordering: most recently used first, ties broken by higher use count.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet

internal object FinAppletComparatorProvider : Function0<java.util.Comparator<FinApplet>> {
    override fun invoke(): java.util.Comparator<FinApplet> {
        return ThenByNumberUsedComparator(TimeLastUsedComparator())
    }
}
