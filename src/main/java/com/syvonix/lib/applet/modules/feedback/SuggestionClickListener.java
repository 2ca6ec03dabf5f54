/*
 * Handles a tap on the suggestion row of FeedBackAppletActivity; unlike the complaint and
 * function-error rows it goes straight to IntentsKt.startFeedBackSubmit with the "proSuggestion"
 * tag, with no type list in between.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

import com.syvonix.lib.applet.main.IntentsKt;

public final class SuggestionClickListener implements View.OnClickListener {
    final FeedBackAppletActivity activity;
    final String appId;
    final long delay;
    final View view;

    public SuggestionClickListener(View view, long delay, FeedBackAppletActivity feedBackAppletActivity, String appId) {
        this.view = view;
        this.delay = delay;
        this.activity = feedBackAppletActivity;
        this.appId = appId;
    }

    @Override
    public final void onClick(View view) {
        this.view.setClickable(false);
        // The null third argument with flag 4 leaves that parameter at its Kotlin default.
        IntentsKt.startFeedBackSubmit$default(this.activity, this.appId, "proSuggestion", null, 4, null);
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                SuggestionClickListener.this.view.setClickable(true);
            }
        }, this.delay);
    }
}
