// Stand-in for the AMap map SDK's com.amap.api.maps.SupportMapFragment (see MapsInitializer): here an
// androidx Fragment, so that the app's androidx screens can host it. Its view is a MapView made with
// the options in its arguments; getMap() is null until the view exists.
package com.amap.api.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    static final String OPTIONS = "MapOptions";
    private MapView mapView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public static SupportMapFragment newInstance(AMapOptions options) {
        SupportMapFragment f = new SupportMapFragment();
        f.setArguments(optionsBundle(options));
        return f;
    }

    static Bundle optionsBundle(AMapOptions options) {
        Bundle b = new Bundle();
        b.putParcelable(OPTIONS, options);
        return b;
    }

    public AMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        AMapOptions options = args == null ? null : args.getParcelable(OPTIONS);
        if (MapsInitializer.context == null) MapsInitializer.context = requireContext().getApplicationContext();
        mapView = new MapView(requireContext(), options);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) mapView.onDestroy();
    }
}
