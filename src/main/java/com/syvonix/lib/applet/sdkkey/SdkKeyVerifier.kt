/*
 * Checks a FinStoreConfig's SDK key in one of two ways. The external path applies when a verify
 * handler is given, sign decodes with offline true and config.externalVerify is set. There the
 * result comes only from performVerification: a fresh nonce is encrypted with PUBLIC_KEY and
 * handed to the handler, whose "sign" reply must equal the nonce's SHA digest. Otherwise the key
 * is decoded locally through SdkKeyInfo's cache and its bundleId is compared with the app's
 * package name.
 */
package com.syvonix.lib.applet.sdkkey

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler
import com.syvonix.lib.applet.utils.SdkUtils
import java.util.UUID

/**
 * SDKKey 验真模块
 */
object SdkKeyVerifier {
    /**
     * 满足外部校验条件时通过 verifyHandler 校验，
     * 否则离线解析 SDKKey，bundleID 匹配且 offline 为 true 时返回true
     */
    fun isVerified(context: Context, config: FinStoreConfig, verifyHandler: IInitConfigVerifyHandler?, sign: String?): Boolean {
        // Once the external path is chosen, a failed check returns false without falling back to
        // the local decode.
        if (verifyHandler != null && isSdkKeyVerified(sign) && config.externalVerify) {
            if (performVerification(context, config, verifyHandler)) {
                return true
            }
            return false
        }
        // A key that does not decode gives false.
        return SdkKeyInfo.getSdkKeyInfo(config.sdkKey)?.let {
            it.bundleId == context.packageName && it.offline == true
        } ?: false
    }

    /**
     * 满足外部校验条件时通过 verifyHandler 校验，
     * 否则离线解析 SDKKey，判断 bundleID 是否匹配
     */
    fun isBundleMatch(context: Context, config: FinStoreConfig, verifyHandler: IInitConfigVerifyHandler?, sign: String?): Boolean {
        if (verifyHandler != null && isSdkKeyVerified(sign) && config.externalVerify) {
            if (performVerification(context, config, verifyHandler)) {
                return true
            }
            return false
        }
        return SdkKeyInfo.getSdkKeyInfo(config.sdkKey)?.let {
            it.bundleId == context.packageName
        } ?: false
    }


    /**
     * Decodes sign as an SDK key. Only a decoded offline value of exactly true passes, so null,
     * blank or undecodable input gives false.
     */
    fun isSdkKeyVerified(sign: String?): Boolean {
        if (sign.isNullOrBlank()) {
            return false
        }
        val sdkKeyInfo = SdkKeyInfo.getSdkKeyInfo(sign)
        return sdkKeyInfo?.offline == true
    }

    /**
     * nonce, digest and encrypted let callers supply precomputed values; each one left null is
     * derived from requestNonce.
     */
    fun performVerification(context: Context, config: FinStoreConfig, verifyHandler: IInitConfigVerifyHandler, nonce: String? = null, digest: String? = null, encrypted: String? = null): Boolean {
        val requestNonce = nonce ?: UUID.randomUUID().toString()
        val sdkCore = SdkUtils.getSdkCoreManager()
        val verfiedNonce = digest ?: sdkCore.messageDigestBySHA(requestNonce)
        val encryptedNonce = encrypted ?: sdkCore.encodeBySM2(requestNonce, PUBLIC_KEY)
        val resp: Map<String, Any?>? = verifyHandler.verify(context, config, encryptedNonce)
        // The reply is read from the "sign" key and compared ignoring letter case.
        if (verfiedNonce.equals(resp?.get("sign") as? String, true)) {
            return true
        }
        return false
    }

    /**
     * Key passed to encodeBySM2 to encrypt the nonce sent to the handler.
     */
    private const val PUBLIC_KEY = "kjkZvo/R3I9omyCP5lur9PabLDyj8flP7rcqHhEtpae6B/GjrnQZzluW7ptu3RxnpJf1If/JwIntygPYJNcIDQ=="
}
