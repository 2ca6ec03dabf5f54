/*
 * Lists the property names that filterWithChecks reads as system properties. Config names must
 * match an entry exactly, case included, before lowercasing.
 */
package com.renlarel.face_sdk;

public class SystemPropertyKeys {
    public static final String[] keys = {"RO_SECURE",
        "RO_HARDWARE",
        "RO_BUILD_FLAVOR",
        "RO_BUILD_TAGS",
        "RO_BUILD_TYPE",
        "RO_PRODUCT_MODEL",
        "RO_PRODUCT_MANUFACTURER",
        "RO_PRODUCT_BOARD",
        "RO_BOARD_PLATFORM",
        "GSM_VERSION_BASEBAND",
        "RO_Build_FINGERPRINT",
    };
}
