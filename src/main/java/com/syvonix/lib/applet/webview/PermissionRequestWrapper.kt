/*
 * Presents an X5 permission request as a platform PermissionRequest for onPermissionRequest; grant
 * and deny go straight to the wrapped request, and origin and resources are read from it.
 */
package com.syvonix.lib.applet.webview

import android.net.Uri
import android.webkit.PermissionRequest

class PermissionRequestWrapper(private val request: com.tencent.smtt.export.external.interfaces.PermissionRequest) : PermissionRequest() {
    override fun grant(resources: Array<String>?) {
        request.grant(resources)
    }

    override fun deny() {
        request.deny()
    }

    override fun getOrigin(): Uri {
        return request.origin
    }

    override fun getResources(): Array<String> {
        return request.resources
    }
}
