// Stand-in for the Tencent map SDK's com.tencent.tencentmap.mapsdk.maps.SupportMapFragment (see
// TencentMapInitializer): here an androidx Fragment, so that the app's androidx screens can host it.
// Its view is a MapView; getMap() is null until the view exists.
package com.tencent.tencentmap.mapsdk.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private MapView mapView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public TencentMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }

    public MapView getMapView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (TencentMapInitializer.context == null) TencentMapInitializer.context = requireContext().getApplicationContext();
        mapView = new MapView(requireContext());
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) mapView.onDestroy();
    }
}
