/*
 * Handles a tap on the report row of FeedBackAppletActivity by passing the activity, the app id
 * and the "complaint" tag to IntentsKt.startFeedBackTypeList, with the row made unclickable and
 * re-enabled after a delay to absorb repeated taps.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

import com.syvonix.lib.applet.main.IntentsKt;

public final class ComplaintClickListener implements View.OnClickListener {
    final FeedBackAppletActivity activity;
    final String appId;
    /**
     * Milliseconds before the row becomes clickable again; FeedBackAppletActivity passes 500.
     */
    final long delay;
    final View view;

    public ComplaintClickListener(View view, long delay, FeedBackAppletActivity feedBackAppletActivity, String appId) {
        this.view = view;
        this.delay = delay;
        this.activity = feedBackAppletActivity;
        this.appId = appId;
    }

    @Override
    public final void onClick(View view) {
        this.view.setClickable(false);
        IntentsKt.startFeedBackTypeList(this.activity, this.appId, "complaint");
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ComplaintClickListener.this.view.setClickable(true);
            }
        }, this.delay);
    }
}
