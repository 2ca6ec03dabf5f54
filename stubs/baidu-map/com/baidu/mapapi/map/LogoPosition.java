// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.LogoPosition (not served by any registry): the corner the map's
// logo mark is drawn in.
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionleftBottom,
    logoPostionCenterBottom,
    logoPostionRightBottom
}
