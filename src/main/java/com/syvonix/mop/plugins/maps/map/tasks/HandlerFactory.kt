/*
 * Creates a new Handler, bound to the calling thread's Looper, on every invocation.
 */
package com.syvonix.mop.plugins.maps.map.tasks

import android.os.Handler

internal object HandlerFactory : Function0<Handler> {
    override fun invoke(): Handler {
        return Handler()
    }
}
