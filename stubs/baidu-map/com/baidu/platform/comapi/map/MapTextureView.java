// Stand-in for Baidu Map SDK's com.baidu.platform.comapi.map.MapTextureView (not served by any registry): the view
// a TextureMapView draws its map in; here the plain map view (no GL surface, so no surface factory to replace).
package com.baidu.platform.comapi.map;

import android.content.Context;

import com.baidu.mapapi.map.MapView;

public class MapTextureView extends MapView {
    public MapTextureView(Context context) {
        super(context);
    }
}
