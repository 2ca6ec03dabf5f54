package com.syvonix.mop.plugins.maps.map

import android.content.Context
import com.syvonix.mop.plugins.maps.map.provider.MapPrivacyPrefs

/**
 * The host app's map and location SDK settings: which map SDK the plug-in uses and the privacy
 * consents each SDK needs, kept by [MapPrivacyPrefs].
 */
object MapSDKInitializer {

    /** The map SDK to use; AUTO takes the first one present. */
    enum class UsingMap {
        AUTO,
        AMAP,
        BAIDU,
        TENCENT
    }

    /** The coordinate system map-SDK locations are given in. */
    enum class CoordType {
        GCJ02,
        BD09LL
    }

    @JvmStatic
    fun setUsingMap(context: Context, usingMap: UsingMap) = MapPrivacyPrefs.setUsingMap(context, usingMap)

    @JvmStatic
    fun setBaiduMapAgreePrivacy(context: Context, agree: Boolean) =
        MapPrivacyPrefs.setBaiduMapAgreePrivacy(context, agree)

    @JvmStatic
    fun setBaiduLocationAgreePrivacy(context: Context, agree: Boolean) =
        MapPrivacyPrefs.setBaiduLocationAgreePrivacy(context, agree)
}
