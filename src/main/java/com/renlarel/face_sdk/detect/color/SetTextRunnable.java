/*
 * Sets a FmpColorfulActivity's tipsText to a fixed string when run, wrapping that view update as a
 * Runnable.
 */
package com.renlarel.face_sdk.detect.color;

public class SetTextRunnable implements Runnable {
    private final FmpColorfulActivity activity;
    private final String text;

    public SetTextRunnable(FmpColorfulActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        activity.tipsText.setText(text);
    }
}
