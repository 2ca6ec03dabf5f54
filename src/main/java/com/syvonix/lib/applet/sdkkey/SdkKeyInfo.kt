/*
 * Turns an SDK key string into typed fields and memoizes the result. getSdkKeyInfo looks the key
 * up in a map held only through a SoftReference, so the garbage collector may drop the whole map,
 * after which keys are decoded again. decodeSdkKey asks the SDK core to decode the key, splits the
 * text on '&' and maps positions to constructor arguments. Instances compare and hash on all seven
 * fields, including the private ones.
 */
package com.syvonix.lib.applet.sdkkey

import android.util.Log
import com.syvonix.lib.applet.utils.SdkUtils
import java.lang.ref.SoftReference

class SdkKeyInfo(
    private val version: Int?,
    val bundleId: String?,
    val apm: Boolean?,
    val offline: Boolean?,
    private val licenseConfig: Int?,
    private val apiOverride: Boolean?,
    val shouldGetLicenseQPS: Boolean?,
) {

    /**
     * Null or any value other than 2 gives false.
     */
    val isLicenseConfigTwo: Boolean get() = licenseConfig == 2
    /**
     * True for 1 or 2; null gives false.
     */
    val isLicenseConfigEnabled: Boolean get() = licenseConfig == 1 || licenseConfig == 2

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SdkKeyInfo) return false

        return version == other.version &&
            bundleId == other.bundleId &&
            apm == other.apm &&
            offline == other.offline &&
            licenseConfig == other.licenseConfig &&
            apiOverride == other.apiOverride &&
            shouldGetLicenseQPS == other.shouldGetLicenseQPS
    }

    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        result = 31 * result + (bundleId?.hashCode() ?: 0)
        result = 31 * result + (apm?.hashCode() ?: 0)
        result = 31 * result + (offline?.hashCode() ?: 0)
        result = 31 * result + (licenseConfig?.hashCode() ?: 0)
        result = 31 * result + (apiOverride?.hashCode() ?: 0)
        result = 31 * result + (shouldGetLicenseQPS?.hashCode() ?: 0)
        return result
    }

    /**
     * The labels differ from the property names, for example bundleID and getLicenseConfig.
     */
    override fun toString(): String {
        return "SDKKeyInfo(version=$version, bundleID=$bundleId, apm=$apm, offline=$offline" +
            ", getLicenseConfig=$licenseConfig, apiOverride=$apiOverride" +
            ", shouldGetLicenseQPS=$shouldGetLicenseQPS)"
    }

    companion object {
        /**
         * Requires leading digits and at least one '&' segment: "3&x" matches, while "3" and "a&b"
         * do not.
         */
        private val sdkKeyRegex by lazy { Regex("^\\d+(&.*){1,}$") }
        private var decodedMapSoftReference: SoftReference<HashMap<String, SdkKeyInfo?>>? = null

        /**
         * Synchronized on the companion, so concurrent callers take turns using the map.
         */
        @Synchronized
        fun getSdkKeyInfo(sdkKey: String?): SdkKeyInfo? {
            // Null or blank keys return null and are never cached.
            if (sdkKey.isNullOrBlank()) {
                return null
            }
            var map = decodedMapSoftReference?.get()
            return if (map == null) {
                // The map was never created or has been collected, so a new one is registered
                // before decoding.
                map = hashMapOf()
                decodedMapSoftReference = SoftReference(map)
                decodeSdkKey(sdkKey).also { map[sdkKey] = it }
            } else {
                // A cached null reads like a missing entry, so a key that fails to decode is
                // decoded again on every call.
                map[sdkKey] ?: decodeSdkKey(sdkKey).also { map[sdkKey] = it }
            }
        }

        private fun decodeSdkKey(sdkKey: String): SdkKeyInfo? {
            val sdkCore = SdkUtils.getSdkCoreManager()
            // The SM decode result is used only if it is non-blank and matches sdkKeyRegex;
            // otherwise decodeKey is tried.
            val result = sdkCore.decodeKeyBySM(sdkKey)
                .takeIf { !it.isNullOrBlank() && sdkKeyRegex.matches(it) }
                ?: sdkCore.decodeKey(sdkKey)
            if (result.isNullOrBlank()) {
                Log.w("SDKKeyInfo", "decode sdkKey:$sdkKey decoded info is null!")
                return null
            }
            val list = result.split("&")
            if (list.isEmpty()) {
                Log.w("SDKKeyInfo", "decode sdkKey:$sdkKey result list is null!")
                return null
            }
            val listSize = list.size
            // At least the version and bundleId positions are required.
            if (listSize < 2) {
                Log.e("SDKKeyInfo", "decode sdkKey:$sdkKey sdkKey is invalid!")
                return null
            }
            try {
                // Positions map as follows: 0 is version and 4 is licenseConfig, both as integers;
                // 1 is bundleId; 2 is apm, true only for "2"; 3 offline, 5 apiOverride and 7
                // shouldGetLicenseQPS are true only for "1". Position 6 is skipped and absent
                // positions give null. For example, "5&pkg&2&1" yields version 5, bundleId "pkg",
                // apm true, offline true and null for the rest.
                val sdkKeyInfo = SdkKeyInfo(
                    list[0].toInt(),
                    list[1],
                    if (listSize > 2) list[2] == "2" else null,
                    if (listSize > 3) list[3] == "1" else null,
                    if (listSize > 4) list[4].toInt() else null,
                    if (listSize > 5) list[5] == "1" else null,
                    if (listSize > 7) list[7] == "1" else null,
                )
                Log.d("SDKKeyInfo", "decode sdkKey:$sdkKey info:$sdkKeyInfo")
                return sdkKeyInfo
            } catch (e: NumberFormatException) {
                Log.e("SDKKeyInfo", "decode sdkKey:$sdkKey error", e)
                return null
            }
        }
    }
}
