/*
 * Holds embedded-component handlers keyed by id and creates them by reflection from a class name.
 * Each handler is torn down through destroyXComponent when it is removed or the registry is
 * cleared.
 */
package com.syvonix.lib.applet.page.components.embed.xcomponent

/**
 * @suppress 内部API
 */
class XComponentHandlerRegistry {
    private val handlers: MutableMap<String, AppletXComponentHandler> = mutableMapOf()

    fun clear() {
        // The keys are copied first because remove mutates the map during iteration.
        handlers.keys.toList().forEach { remove(it) }
        handlers.clear()
    }

    fun get(id: String): AppletXComponentHandler? {
        return handlers[id]
    }

    fun remove(id: String) {
        handlers.remove(id)?.let {
            // This needs the handler's lateinit fields to be set, or it throws.
            it.destroyXComponent(it.xParams, it.host.activity, it.xComponentView)
        }
    }

    fun register(id: String, handler: AppletXComponentHandler) {
        // Registering an existing id replaces the old handler without destroying it.
        handlers[id] = handler
    }

    fun createHandler(className: String?): AppletXComponentHandler? {
        return try {
            className?.let {
                // The class needs a public no-arg constructor. A missing class or a non-handler
                // type is caught and yields null, as does a null className.
                Class.forName(className).newInstance() as AppletXComponentHandler
            }
        } catch (t: Exception) {
            t.printStackTrace()
            null
        }
    }
}
