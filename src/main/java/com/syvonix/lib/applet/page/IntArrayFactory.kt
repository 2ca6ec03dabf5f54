/*
 * Produces a new two-element Int array filled with nulls; FACTORY is a shared instance.
 */
package com.syvonix.lib.applet.page

internal class IntArrayFactory : () -> Array<Int?> {
    override fun invoke(): Array<Int?> {
        return arrayOfNulls(2)
    }

    companion object {
        val FACTORY = IntArrayFactory()
    }

}
