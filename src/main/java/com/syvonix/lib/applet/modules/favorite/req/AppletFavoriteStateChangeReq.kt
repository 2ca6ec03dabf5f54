/*
 * Request body for changing an applet's favorite state. generateSign stamps the current time, then
 * signs the app id, both user ids, the timestamp and uuid with the given key and secret.
 */
package com.syvonix.lib.applet.modules.favorite.req

import com.syvonix.lib.applet.network.signParams
import com.syvonix.lib.applet.rest.model.BaseReq

data class AppletFavoriteStateChangeReq(
    val appId: String, val currentUserId: String, val encryptedUserId: String
) : BaseReq() {

    override fun generateSign(key: String, secret: String) {
        // The timestamp is set before signing so that the signed string and the sent field carry
        // the same value.
        timestamp = System.currentTimeMillis()
        sign = signParams(
            key,
            secret,
            "appId=$appId",
            "currentUserId=$currentUserId",
            "encryptedUserId=$encryptedUserId",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
