package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * The host's external check of a store config: it receives the SDK's encrypted nonce and answers
 * with a map whose "sign" is the nonce's digest.
 */
interface IInitConfigVerifyHandler {
    fun verify(context: Context, config: FinStoreConfig, encryptedNonce: String): Map<String, Any?>?
}
