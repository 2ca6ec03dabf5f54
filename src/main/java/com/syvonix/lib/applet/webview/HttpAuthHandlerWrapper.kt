/*
 * Adapts a possibly null X5 HTTP auth handler to the program's HttpAuthHandler; with a null
 * handler, cancel and proceed do nothing and useHttpAuthUsernamePassword returns false.
 */
package com.syvonix.lib.applet.webview

class HttpAuthHandlerWrapper(private val handler: com.tencent.smtt.export.external.interfaces.HttpAuthHandler?) : HttpAuthHandler {
    override fun cancel() {
        handler?.cancel()
    }

    override fun proceed(username: String, password: String) {
        handler?.proceed(username, password)
    }

    override fun useHttpAuthUsernamePassword(): Boolean {
        return handler?.useHttpAuthUsernamePassword() ?: false
    }

}
