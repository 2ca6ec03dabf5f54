/*
 * Runnable that swaps the activity's close icon to the flash-closed image; it changes a view, so
 * it must run on the UI thread.
 */
package com.renlarel.face_sdk;

import android.graphics.drawable.Drawable;

import com.renlarel.face_sdk.detect.color.FmpColorfulActivity;

public class FlashIconRunnable implements Runnable {
    public final FmpColorfulActivity activity;

    public FlashIconRunnable(FmpColorfulActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Drawable drawable = this.activity.getResources().getDrawable(R.mipmap.icon_flash_close_normal);
        this.activity.closeIcon.setImageDrawable(drawable);
    }
}
