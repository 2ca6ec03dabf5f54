/*
 * Handles a tap on the function-error row of FeedBackAppletActivity by passing the activity, the
 * app id and the "dysfunction" tag to IntentsKt.startFeedBackTypeList.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

import com.syvonix.lib.applet.main.IntentsKt;

public final class FunctionErrorClickListener implements View.OnClickListener {
    final FeedBackAppletActivity activity;
    final String appId;
    final long delay;
    final View view;

    public FunctionErrorClickListener(View view, long delay, FeedBackAppletActivity feedBackAppletActivity, String appId) {
        this.view = view;
        this.delay = delay;
        this.activity = feedBackAppletActivity;
        this.appId = appId;
    }

    @Override
    public final void onClick(View view) {
        // Blocks repeated clicks until the delay has passed
        this.view.setClickable(false);
        IntentsKt.startFeedBackTypeList(this.activity, this.appId, "dysfunction");
        // Re-enabling is posted to the view's message queue, so it runs on the UI thread after
        // delay milliseconds, 500 as wired by FeedBackAppletActivity.
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                FunctionErrorClickListener.this.view.setClickable(true);
            }
        }, this.delay);
    }
}
