/*
 * Orders FinApplet values by timeLastUsed descending, so the most recently used come first.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet

class TimeLastUsedComparator<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as FinApplet).timeLastUsed, (o1 as FinApplet).timeLastUsed)
    }
}
