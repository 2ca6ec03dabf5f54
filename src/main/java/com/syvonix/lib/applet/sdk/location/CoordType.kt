package com.syvonix.lib.applet.sdk.location

/** The coordinate systems a location can be asked in: GPS (WGS84), the national offset (GCJ02) and Baidu's (BD09LL). */
enum class CoordType {
    WGS84,
    GCJ02,
    BD09LL
}
