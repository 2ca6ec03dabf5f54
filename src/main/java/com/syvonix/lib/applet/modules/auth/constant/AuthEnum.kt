/*
 * Reduces permission identifiers to a small set of categories. Both "scope." strings and Android
 * manifest permission names go through one when expression, and any unmatched string yields
 * AUTH_UNKNOWN.
 */
package com.syvonix.lib.applet.modules.auth.constant

import android.Manifest

enum class AuthEnum {
    AUTH_USERINFO,
    AUTH_USER_LOCATION,
    AUTH_RECORD,
    AUTH_READ_EXTERNAL_STORAGE,
    AUTH_WRITE_EXTERNAL_STORAGE,
    AUTH_CAMERA,
    AUTH_BLUETOOTH,
    AUTH_CONTACT,
    AUTH_PHONE_NUMBER,
    AUTH_ADD_CALENDAR,
    AUTH_UNKNOWN;
    companion object {
        @JvmStatic
        fun getAuthEnumFromValue(value: String): AuthEnum {
            // Matching is exact and case-sensitive, and several inputs collapse onto one constant;
            // for example "scope.userLocationBackground" and ACCESS_COARSE_LOCATION both yield
            // AUTH_USER_LOCATION.
            return when (value) {
                // scope
                "scope.userInfo" -> AUTH_USERINFO
                "scope.userLocation" -> AUTH_USER_LOCATION
                "scope.userLocationBackground" -> AUTH_USER_LOCATION
                "scope.camera" -> AUTH_CAMERA
                "scope.record" -> AUTH_RECORD
                "scope.writePhotosAlbum" -> AUTH_WRITE_EXTERNAL_STORAGE
                "scope.addPhoneContact" -> AUTH_CONTACT
                // android Permission
                Manifest.permission.CAMERA -> AUTH_CAMERA
                Manifest.permission.ACCESS_FINE_LOCATION -> AUTH_USER_LOCATION
                Manifest.permission.ACCESS_COARSE_LOCATION -> AUTH_USER_LOCATION
                Manifest.permission.READ_EXTERNAL_STORAGE -> AUTH_READ_EXTERNAL_STORAGE
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> AUTH_WRITE_EXTERNAL_STORAGE
                // Image read access falls into the same category as READ_EXTERNAL_STORAGE, so
                // callers treat both alike.
                Manifest.permission.READ_MEDIA_IMAGES -> AUTH_READ_EXTERNAL_STORAGE
                // scope
                "scope.bluetooth" -> AUTH_BLUETOOTH
                "scope.getPhoneNumber" -> AUTH_PHONE_NUMBER
                "scope.addPhoneCalendar" -> AUTH_ADD_CALENDAR
                else -> AUTH_UNKNOWN
            }
        }
    }
}
