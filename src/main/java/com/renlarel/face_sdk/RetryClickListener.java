/*
 * Click handler for the two buttons of the liveness retry dialog. The left button restarts the
 * flow through GrantActivity with the current activity's settings and bumps the retry counter. The
 * right button ends detection with the stored result code and message.
 */
package com.renlarel.face_sdk;

import android.app.Dialog;
import android.view.View;

import com.renlarel.face_sdk.detect.action.ActionLivenessActivity;
import com.renlarel.face_sdk.detect.guide.GrantActivity;

public class RetryClickListener implements View.OnClickListener {
    public final ActionLivenessActivity activity;
    public final int code;
    public final String message;

    public RetryClickListener(ActionLivenessActivity activity, int code, String message) {
        this.activity = activity;
        this.code = code;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // Retry path: close the dialog, toggle fullscreen and count the retry. It then restarts
        // the grant screen with the same liveness type, check type, logo and language before
        // finishing this activity.
        if (v.getId() == R.id.tv_renlarel_retry_dialog_left) {
            Dialog dialog = this.activity.alertDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            DeviceUtil.toggleFullscreen(this.activity);
            RetryCounter.count++;
            ActionLivenessActivity current = this.activity;
            GrantActivity.start(current, true, current.livenessType, current.verticalCheckType, current.logoFileName, current.language);
            // overridePendingTransition is called after starting the next activity so the slide
            // animation applies to this switch.
            this.activity.overridePendingTransition(R.anim.renlarel_slide_in_right, R.anim.renlarel_slide_out_right);
            this.activity.finish();
        } else if (v.getId() == R.id.tv_renlarel_retry_dialog_right) {
            Dialog dialog = this.activity.alertDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            ActionLivenessActivity current = this.activity;
            int resultCode = this.code;
            String resultMessage = this.message;
            int defaultIndex = ActionLivenessActivity.DEFAULT_INDEX;
            // The isFinishing guard keeps repeated taps from reporting the result more than once.
            if (!current.isFinishing()) {
                current.finish();
                // The result is reported with an empty third argument after finish has been
                // requested.
                current.mManagerImpl.finishDetect(resultCode, resultMessage, "");
            }
        }
    }
}
