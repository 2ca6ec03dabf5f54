/*
 * A context element holding a name, stored under its own Key, whose toString prints it as
 * CoroutineName(name).
 */
package app.dispatch

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class NamedContext(val name: String) : AbstractCoroutineContextElement(NamedContext) {
    public companion object Key : CoroutineContext.Key<NamedContext>

    override fun toString(): String = "CoroutineName($name)"
}
