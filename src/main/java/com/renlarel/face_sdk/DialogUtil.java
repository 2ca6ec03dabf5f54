/*
 * Builds non-cancelable dialogs from three layouts, each with a left and a right button that share
 * one click listener; the listener tells the buttons apart by the clicked view's id.
 */
package com.renlarel.face_sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/** The detection screens' dialogs: quit (two styles) and retry. */
public class DialogUtil {
    public final Activity activity;

    public DialogUtil(Activity activity) {
        this.activity = activity;
    }

    /** Quit dialog: left continues, right quits. */
    public Dialog showQuitDialog(View.OnClickListener listener) {
        return show(R.layout.renlarel_dialog_quit, null, 0, R.id.tv_renlarel_dialog_left, R.id.tv_renlarel_dialog_right, listener);
    }

    /** Quit dialog, second style: left quits, right continues. */
    public Dialog showQuitDialogStyle2(View.OnClickListener listener) {
        return show(R.layout.renlarel_dialog_quit_style2, null, 0, R.id.bt_renlarel_dialog_left, R.id.bt_renlarel_dialog_right, listener);
    }

    /** Retry dialog with the failure's text: left retries, right ends. */
    public Dialog showRetryDialog(String text, View.OnClickListener listener) {
        return show(R.layout.renlarel_dialog_retry, text, R.id.tv_renlarel_retry_dialog_text, R.id.tv_renlarel_retry_dialog_left,
                R.id.tv_renlarel_retry_dialog_right, listener);
    }

    private Dialog show(int layout, String text, int textId, int leftId, int rightId, View.OnClickListener listener) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(layout);
        // Back presses and outside taps cannot dismiss the dialog, so the user has to press one of
        // the two buttons.
        dialog.setCancelable(false);
        // Only the retry dialog passes text; the quit dialogs pass null and textId 0, so that id
        // is never looked up.
        if (text != null) {
            ((TextView) dialog.findViewById(textId)).setText(text);
        }
        dialog.findViewById(leftId).setOnClickListener(listener);
        dialog.findViewById(rightId).setOnClickListener(listener);
        // When the activity is finishing, the dialog is built and returned but not shown, so
        // callers cannot assume it is visible.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
