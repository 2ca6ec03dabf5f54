// Stand-in for the AMap map SDK's com.amap.api.maps.model.AMapPara (see LatLng): line styles.
package com.amap.api.maps.model;

public class AMapPara {
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }
}
