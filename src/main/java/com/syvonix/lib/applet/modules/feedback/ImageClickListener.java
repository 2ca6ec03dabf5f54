/*
 * Forwards a tap on an image cell to the adapter's image-click callback with the bound
 * FeedbackQuestionImg, which may be a picture or the add placeholder, then keeps the cell
 * unclickable for delay milliseconds (500 from ImageAdapter) so a double tap fires the callback
 * once.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.view.View;

public final class ImageClickListener implements View.OnClickListener {
    final ImageAdapter adapter;
    final long delay;
    final FeedbackQuestionImg item;
    final View view;

    public ImageClickListener(View view, long delay, ImageAdapter imageAdapter, FeedbackQuestionImg feedbackQuestionImg) {
        this.view = view;
        this.delay = delay;
        this.adapter = imageAdapter;
        this.item = feedbackQuestionImg;
    }

    @Override
    public final void onClick(View view) {
        this.view.setClickable(false);
        ImageAdapter.getOnImageClick(this.adapter).invoke(this.item);
        this.view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ImageClickListener.this.view.setClickable(true);
            }
        }, this.delay);
    }
}
