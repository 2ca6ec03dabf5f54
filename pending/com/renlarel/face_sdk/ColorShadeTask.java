package com.renlarel.face_sdk;

import android.graphics.Color;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class ColorShadeTask implements Runnable {
    public final FmpColorfulActivity activity;

    public ColorShadeTask(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null or empty list leaves the current color and both views unchanged.
        if (this.activity.colorList != null && this.activity.colorList.size() > 0) {
            this.activity.currentColor = this.activity.colorList.get(this.activity.colorIndex).intValue();
            this.activity.currentRgb = DeviceUtil.getColorRgb(this.activity.currentColor);
            this.activity.flashView.setFalshDraw(this.activity.currentRgb);
            this.activity.shadeView.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.bg_view_color_shade));
            this.activity.shadeView.setColorFilter(Color.rgb(this.activity.currentRgb[0], this.activity.currentRgb[1], this.activity.currentRgb[2]));
            // The index stops at colorCount - 1, so later runs repeat the last color. colorCount
            // must not exceed the list size, or get() throws.
            if (this.activity.colorIndex < this.activity.colorCount - 1) {
                this.activity.colorIndex++;
            }
        }
    }
}
