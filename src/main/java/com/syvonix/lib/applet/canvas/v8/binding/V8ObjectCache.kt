/*
 * Keeps one cache per V8 runtime, made on first request, and maps each bindable's bindingId to the
 * V8 object built for it; a runtime's cache leaves the registry when that runtime is released.
 */
package com.syvonix.lib.applet.canvas.v8.binding

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import java.util.WeakHashMap

/**
 * The V8 objects made for bindables in one runtime, by binding id.
 */
class V8ObjectCache private constructor(private val runtime: V8) {
    private val objects = HashMap<String, V8Object>()

    fun contains(id: String) = objects.containsKey(id)

    /**
     * Throws NoSuchElementException for an id that has not been created yet, so call contains
     * first.
     */
    fun get(id: String): V8Object = objects.getValue(id)

    fun create(bindable: V8Bindable): V8Object = V8Object(runtime).also {
        V8ObjectBinder.bind(it, bindable)
        objects[bindable.bindingId] = it
    }

    companion object {
        private val caches = WeakHashMap<V8, V8ObjectCache>()

        @Synchronized
        fun get(runtime: V8): V8ObjectCache = caches.getOrPut(runtime) {
            runtime.addReleaseHandler { remove(it) }
            V8ObjectCache(runtime)
        }

        @Synchronized
        private fun remove(runtime: V8) {
            caches.remove(runtime)
        }
    }
}
