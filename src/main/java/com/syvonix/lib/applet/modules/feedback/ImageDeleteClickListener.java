/*
 * Forwards a tap on an image's delete button to the adapter's delete callback with the bound
 * FeedbackQuestionImg; ImageAdapter attaches it only to picture items, each with a 500 ms delay.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

public final class ImageDeleteClickListener implements View.OnClickListener {
    final ImageAdapter adapter;
    final long delay;
    final FeedbackQuestionImg item;
    final View view;

    public ImageDeleteClickListener(View view, long delay, ImageAdapter imageAdapter, FeedbackQuestionImg feedbackQuestionImg) {
        this.view = view;
        this.delay = delay;
        this.adapter = imageAdapter;
        this.item = feedbackQuestionImg;
    }

    @Override
    public final void onClick(View view) {
        // Disabled before the callback so a second tap within the delay cannot request deleting
        // the same item twice.
        this.view.setClickable(false);
        ImageAdapter.getOnDeleteClick(this.adapter).invoke(this.item);
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ImageDeleteClickListener.this.view.setClickable(true);
            }
        }, this.delay);
    }
}
