/*
 * Builds a request for a user crypto key and signs it through signParams with the given key and
 * secret. When encryptedUserId has text, it is signed in place of userId. Both branches list their
 * parameters in alphabetical order of name.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.network.signParams

data class UserCryptoKeyReq(
    private val appId: String,
    private val userId: String?,
    private val encryptedUserId: String?
) : BaseReq() {

    override fun generateSign(key: String, secret: String) {
        if (encryptedUserId.hasText()) {
            sign = signParams(
                key, secret,
                "appId=$appId",
                "encryptedUserId=$encryptedUserId",
                "timestamp=$timestamp",
                "uuid=$uuid"
            )
        } else {
            sign = signParams(
                key, secret,
                "appId=$appId",
                "timestamp=$timestamp",
                "userId=$userId",
                "uuid=$uuid"
            )
        }
    }
}
