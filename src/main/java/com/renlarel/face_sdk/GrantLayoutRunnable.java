/*
 * Runnable that checks whether the guide screen's start button overlaps the agreement block and,
 * if so, compacts the screen by placing the image block under the title and shrinking the centre
 * image.
 */
package com.renlarel.face_sdk;

import android.widget.RelativeLayout;

import com.renlarel.face_sdk.detect.guide.GrantActivity;

public class GrantLayoutRunnable implements Runnable {
    public final GrantActivity activity;

    public GrantLayoutRunnable(GrantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // View top and bottom are only set once layout has run, so this must run after the views
        // are laid out; before that both are 0 and nothing changes.
        int agreementBottom = activity.agreementLayout.getBottom();
        int beginTop = activity.beginDetectButton.getTop();
        if (beginTop < agreementBottom) {
            RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) activity.imageLayout.getLayoutParams();
            imageLayoutParams.addRule(RelativeLayout.BELOW, R.id.tv_renlarel_liveness_guide_title);
            imageLayoutParams.topMargin = DisplayUtil.dpToPx(activity, 10.0F);
            activity.imageLayout.setLayoutParams(imageLayoutParams);

            RelativeLayout.LayoutParams centerImageLayoutParams = (RelativeLayout.LayoutParams) activity.centerImage.getLayoutParams();
            // Scales the stored pixel size by 0.9, e.g. 200 becomes 180; each run while the
            // overlap remains shrinks it again.
            centerImageLayoutParams.width = (int) (centerImageLayoutParams.width * 0.9F);
            centerImageLayoutParams.height = (int) (centerImageLayoutParams.height * 0.9F);
            activity.centerImage.setLayoutParams(centerImageLayoutParams);
            activity.mainLayout.requestLayout();
        }
    }
}
