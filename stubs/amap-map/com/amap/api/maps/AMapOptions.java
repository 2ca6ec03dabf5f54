// Stand-in for the AMap map SDK's com.amap.api.maps.AMapOptions (see MapsInitializer): the settings
// a map view starts with, carried in a map fragment's arguments.
package com.amap.api.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class AMapOptions implements Parcelable {
    public static final int LOGO_POSITION_BOTTOM_LEFT = 0;
    public static final int LOGO_POSITION_BOTTOM_CENTER = 1;
    public static final int LOGO_POSITION_BOTTOM_RIGHT = 2;

    private CameraPosition camera;
    private int mapType = AMap.MAP_TYPE_NORMAL, logoPosition;
    private boolean zoomControls = true, compass, scaleControls;
    private boolean scrollGestures = true, zoomGestures = true, rotateGestures = true, tiltGestures = true;

    public AMapOptions() {
    }

    public AMapOptions camera(CameraPosition c) { camera = c; return this; }

    public CameraPosition getCamera() { return camera; }

    public AMapOptions mapType(int t) { mapType = t; return this; }

    public int getMapType() { return mapType; }

    public AMapOptions logoPosition(int p) { logoPosition = p; return this; }

    public int getLogoPosition() { return logoPosition; }

    public AMapOptions zoomControlsEnabled(boolean b) { zoomControls = b; return this; }

    public Boolean getZoomControlsEnabled() { return zoomControls; }

    public AMapOptions compassEnabled(boolean b) { compass = b; return this; }

    public Boolean getCompassEnabled() { return compass; }

    public AMapOptions scaleControlsEnabled(boolean b) { scaleControls = b; return this; }

    public Boolean getScaleControlsEnabled() { return scaleControls; }

    public AMapOptions scrollGesturesEnabled(boolean b) { scrollGestures = b; return this; }

    public Boolean getScrollGesturesEnabled() { return scrollGestures; }

    public AMapOptions zoomGesturesEnabled(boolean b) { zoomGestures = b; return this; }

    public Boolean getZoomGesturesEnabled() { return zoomGestures; }

    public AMapOptions rotateGesturesEnabled(boolean b) { rotateGestures = b; return this; }

    public Boolean getRotateGesturesEnabled() { return rotateGestures; }

    public AMapOptions tiltGesturesEnabled(boolean b) { tiltGestures = b; return this; }

    public Boolean getTiltGesturesEnabled() { return tiltGestures; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(camera == null ? 0 : 1);
        if (camera != null) {
            out.writeDouble(camera.target.latitude);
            out.writeDouble(camera.target.longitude);
            out.writeFloat(camera.zoom);
            out.writeFloat(camera.tilt);
            out.writeFloat(camera.bearing);
        }
        out.writeInt(mapType);
        out.writeInt(logoPosition);
        out.writeBooleanArray(new boolean[]{zoomControls, compass, scaleControls, scrollGestures, zoomGestures, rotateGestures, tiltGestures});
    }

    public static final Creator<AMapOptions> CREATOR = new Creator<AMapOptions>() {
        @Override
        public AMapOptions createFromParcel(Parcel in) {
            AMapOptions o = new AMapOptions();
            if (in.readInt() == 1) {
                LatLng t = new LatLng(in.readDouble(), in.readDouble());
                o.camera = new CameraPosition(t, in.readFloat(), in.readFloat(), in.readFloat());
            }
            o.mapType = in.readInt();
            o.logoPosition = in.readInt();
            boolean[] b = new boolean[7];
            in.readBooleanArray(b);
            o.zoomControls = b[0];
            o.compass = b[1];
            o.scaleControls = b[2];
            o.scrollGestures = b[3];
            o.zoomGestures = b[4];
            o.rotateGestures = b[5];
            o.tiltGestures = b[6];
            return o;
        }

        @Override
        public AMapOptions[] newArray(int size) {
            return new AMapOptions[size];
        }
    };
}
