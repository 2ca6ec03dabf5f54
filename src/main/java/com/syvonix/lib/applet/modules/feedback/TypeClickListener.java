/*
 * Forwards a tap on a feedback type row to the adapter's type-click callback with the FeedbackType
 * bound to that row, then posts a runnable that makes the row clickable again after delay
 * milliseconds; FeedbackTypeAdapter passes 500.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

public final class TypeClickListener implements View.OnClickListener {
    final FeedbackTypeAdapter adapter;
    final long delay;
    final FeedbackType type;
    final View view;

    public TypeClickListener(View view, long delay, FeedbackTypeAdapter feedbackTypeAdapter, FeedbackType feedbackType) {
        this.view = view;
        this.delay = delay;
        this.adapter = feedbackTypeAdapter;
        this.type = feedbackType;
    }

    @Override
    public final void onClick(View view) {
        this.view.setClickable(false);
        FeedbackTypeAdapter.getOnTypeClick(this.adapter).invoke(this.type);
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                TypeClickListener.this.view.setClickable(true);
            }
        }, this.delay);
    }
}
