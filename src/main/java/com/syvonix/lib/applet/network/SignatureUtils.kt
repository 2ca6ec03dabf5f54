/*
 * Builds uppercase request signatures by hashing a string. It uses the SM digest from SdkUtils
 * when the crypt type is "SM", or HashUtils.digest otherwise, and reads the secret and crypt type
 * from a JSON store config where needed.
 */
@file:JvmName("SignatureUtils")

package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.SdkUtils
import java.util.Locale

/**
 * 使用签名规则对[params]构造签名
 * 签名规则：params.join("&") + "&secret=" + sdkSecret
 * 签名结果：大写
 * */
fun signParams(
    sdkSecret: String,
    cryptType: String,
    vararg params: String
): String {
    // For params "a=1" and "b=2" with secret s this gives "a=1&b=2&secret=s". The secret is not
    // appended again if a parameter already supplied one.
    var signStr = params.joinToString(separator = "&") { it }
    if (!signStr.contains("&secret=")) {
        signStr += "&secret=$sdkSecret"
    }

    val sign = when (cryptType) {
        "SM" -> {
            SdkUtils.getInstance().messageDigestBySM(signStr)
        }
        else -> {
            HashUtils.digest(signStr)
        }
    }.uppercase(Locale.getDefault())

    return sign
}

fun signParamsFromConfig(
    storeConfig: String,
    vararg params: String
): String {
    val finStoreConfig = gSon.fromJson(storeConfig, FinStoreConfig::class.java)
    return signParams(finStoreConfig.sdkSecret, finStoreConfig.cryptType, *params)
}

fun digestFromConfig(
    storeConfig: String,
    signStr: String
): String {
    // Unlike signParamsFromConfig, the string is hashed exactly as given, with no secret appended.
    val finStoreConfig = gSon.fromJson(storeConfig, FinStoreConfig::class.java)
    val sign = when (finStoreConfig.cryptType) {
        "SM" -> {
            SdkUtils.getInstance().messageDigestBySM(signStr)
        }
        else -> {
            HashUtils.digest(signStr)
        }
    }.uppercase(Locale.getDefault())

    return sign
}
