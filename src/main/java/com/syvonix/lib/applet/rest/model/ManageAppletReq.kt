package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.signParams

/** Body of the store's list of the versions of an applet that the user manages (`runtime/manage/ver-list`). */
data class GetAppletVersionListReq(val appId: String, val ext: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(key: String, secret: String) {
        sign = signParams(key, secret, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid")
    }
}

/** Body of the store's list of the applets the user manages (`runtime/manage/app-list`), asked by one applet. */
data class GetUserManageAppletListReq(val appId: String, val ext: List<AppletInfoReqExt>) : BaseReq() {
    override fun generateSign(key: String, secret: String) {
        sign = signParams(key, secret, "appId=$appId", "timestamp=$timestamp", "uuid=$uuid")
    }
}
