/*
 * Wraps a plain lambda as an OnDrawActionFactory and sets the command name on every step it
 * returns, so the lambda need not do it.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

import org.json.JSONArray

class FactoryAdapter(private val block: (String, JSONArray) -> DrawStep): OnDrawActionFactory {
    override fun create(name: String, args: JSONArray): DrawStep {
        return block(name, args).apply {
            setName(name)
        }
    }
}
