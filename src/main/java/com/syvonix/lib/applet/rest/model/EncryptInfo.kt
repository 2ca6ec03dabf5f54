package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.SdkUtils

/**
 * An encrypted reply's payload (`encryptServerData`): [encryptData] holds, SM-encoded, the JSON of
 * a [DecryptInfo] whose uuid echoes the request's.
 */
class EncryptInfo<T>(var encryptData: String? = null) {

    class DecryptInfo<T>(var uuid: String? = null, var data: T? = null)

    fun decryptInfo(secret: String, cls: Class<T>): DecryptInfo<T> {
        val json = com.google.gson.JsonParser.parseString(
            SdkUtils.getInstance().decodeContentBySM(encryptData).ifEmpty { "{}" }
        ).asJsonObject
        return DecryptInfo(
            json.get("uuid")?.takeIf { it.isJsonPrimitive }?.asString,
            json.get("data")?.let { gSon.fromJson(it, cls) }
        )
    }
}
