package com.syvonix.mop.plugins.maps.map.provider

/** The map SDK behind a native map or a marker. */
enum class MapProvider { AMAP, GOOGLE, BAIDU, TENCENT }
