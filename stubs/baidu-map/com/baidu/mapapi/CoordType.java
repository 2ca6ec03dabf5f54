// Stand-in for Baidu Map SDK's com.baidu.mapapi.CoordType (not served by any registry): the
// coordinate systems the map can take its points in.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL,
    GCJ02
}
