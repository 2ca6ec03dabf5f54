/*
 * A cover view backed by a label adapter that, unlike the container cover, takes each child cover
 * into itself. Construction delegates first, creating the adapter and storing the callback, then
 * checks the arguments and calls attach. When a child cover that is also a View arrives, its
 * in-scroll flag is copied from this view's params and it is added with wrap-content width and
 * height.
 */
package com.syvonix.lib.applet.cover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

@SuppressLint("ViewConstructor")
public final class CoverLayoutView extends BaseCoverView<CoverLabelAdapter> {

    private final CoverLabelAdapter coverAdapter;

    private final CoverComponent.CoverLayerCallback callback;

    public CoverLayoutView(Context context, FrameLayout parent, CoverParams coverParams, PageCore pageCore, CoverComponent.CoverLayerCallback callback) {
        this(context, callback);
        if (context == null) throw null;
        if (parent == null) throw null;
        if (coverParams == null) throw null;
        attach(parent, coverParams, pageCore);
    }

    private CoverLayoutView(Context context, CoverComponent.CoverLayerCallback callback) {
        super(context);
        this.callback = callback;
        // This view is passed twice, in both roles the adapter's constructor takes.
        this.coverAdapter = new CoverLabelAdapter(context, this, this);
    }

    @Override
    public void onParentCoverChanged(CoverComponent<? extends CoverAdapter> cover) {
        if (cover == null) throw null;

        // A cover that is not a View is neither updated nor added.
        if (cover instanceof View) {
            cover.getCoverParams().setInScrollCoverView(getCoverParams().getInScrollCoverView());
            // The flag is copied before the add, so the child already holds the parent's in-scroll
            // state once it is in the tree.
            addView((View) cover, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public CoverComponent.CoverLayerCallback getCallback() {
        return callback;
    }

    @Override
    public CoverLabelAdapter getCoverAdapter() {
        return coverAdapter;
    }

}
