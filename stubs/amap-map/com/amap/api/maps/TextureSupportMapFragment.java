// Stand-in for the AMap map SDK's com.amap.api.maps.TextureSupportMapFragment (see MapsInitializer):
// the same map fragment as SupportMapFragment (the stand-in has no separate texture surface).
package com.amap.api.maps;

public class TextureSupportMapFragment extends SupportMapFragment {
    public static TextureSupportMapFragment newInstance(AMapOptions options) {
        TextureSupportMapFragment f = new TextureSupportMapFragment();
        f.setArguments(optionsBundle(options));
        return f;
    }
}
