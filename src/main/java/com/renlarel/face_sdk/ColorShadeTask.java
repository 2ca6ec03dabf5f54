/*
 * Runnable that applies the activity's next flash colour. It reads the colour code at the current
 * frame index and converts it to RGB with DeviceUtil. It then paints the cover view and tints the
 * shade image with that colour, and advances the index.
 */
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
        // Nothing happens when the colour list is null or empty.
        if (this.activity.colorDigits != null && this.activity.colorDigits.size() > 0) {
            this.activity.tipsCount = this.activity.colorDigits.get(this.activity.flashFrameIndex).intValue();
            this.activity.rgbValues = DeviceUtil.getColorRgb(this.activity.tipsCount);
            this.activity.coverView.setFalshDraw(this.activity.rgbValues);
            this.activity.colorShadeImage.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.bg_view_color_shade));
            this.activity.colorShadeImage.setColorFilter(Color.rgb(this.activity.rgbValues[0], this.activity.rgbValues[1], this.activity.rgbValues[2]));
            // The index stops at textLength - 1, so once the last frame is reached, later runs
            // repeat that colour.
            if (this.activity.flashFrameIndex < this.activity.textLength - 1) {
                this.activity.flashFrameIndex++;
            }
        }
    }
}
