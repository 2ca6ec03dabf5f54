// Stand-in for the AMap map SDK's com.amap.api.maps.model.BitmapDescriptorFactory (see LatLng):
// icons from a bitmap, a resource of the app, a file or a view drawn at its measured size.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.amap.api.maps.MapsInitializer;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromResource(int resId) {
        if (MapsInitializer.context == null) return null;
        return fromBitmap(BitmapFactory.decodeResource(MapsInitializer.context.getResources(), resId));
    }

    public static BitmapDescriptor fromPath(String path) {
        return fromBitmap(BitmapFactory.decodeFile(path));
    }

    public static BitmapDescriptor fromView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return fromBitmap(b);
    }

    /**
     * Gives a blank, fully transparent 20 by 30 bitmap in this stub, unlike the SDK, which gives
     * its standard marker pin image.
     */
    public static BitmapDescriptor defaultMarker() {
        return fromBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888));
    }
}
