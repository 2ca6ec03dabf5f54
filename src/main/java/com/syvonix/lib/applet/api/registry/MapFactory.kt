/*
 * Returns a new, empty, insertion-ordered map on each invocation.
 */
package com.syvonix.lib.applet.api.registry

internal object MapFactory : Function0<LinkedHashMap<String, Function0<*>>> {
    override fun invoke(): LinkedHashMap<String, Function0<*>> = LinkedHashMap()
}
