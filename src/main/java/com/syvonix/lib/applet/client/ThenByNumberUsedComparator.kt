/*
 * Wraps a comparator and, on a tie, orders FinApplet values by numberUsed descending; any element
 * that is not a FinApplet throws ClassCastException.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet

class ThenByNumberUsedComparator<T>(private val thisComparator: java.util.Comparator<T>) :
    java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val compare = thisComparator.compare(o1, o2)
        return if (compare != 0) compare else compareValues(
            (o2 as FinApplet).numberUsed,
            (o1 as FinApplet).numberUsed
        )
    }
}
