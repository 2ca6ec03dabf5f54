/*
 * Supplies an Int taken from the JSON array's first element through getClampedInt.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.getClampedInt

import org.json.JSONArray

internal class IntArgumentProvider(private val data: JSONArray) : () -> Int {
    override fun invoke(): Int =
        data.getClampedInt(0)
}
