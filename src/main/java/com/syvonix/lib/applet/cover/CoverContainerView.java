/*
 * A cover view whose content is drawn through an image adapter, and which carries a host, a layer
 * callback and an optional scroll callback. The public constructor first delegates to the private
 * one, so the adapter and both callbacks exist before attach receives the parent, params and page
 * core. dispatchScroll forwards scroll offsets to the scroll callback when one was given and does
 * nothing otherwise. When a child cover changes, only its in-scroll flag is copied from this
 * view's params; unlike the layout cover, the child is not added as a view here.
 */
package com.syvonix.lib.applet.cover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

@SuppressLint("ViewConstructor")
public final class CoverContainerView extends BaseCoverView<CoverImageAdapter> {

    private final Host host;

    private final CoverImageAdapter coverAdapter;

    private final CoverComponent.CoverLayerCallback callback;

    private final CoverScrollCallback scrollCallback;

    private CoverContainerView(Context context, Host host, CoverComponent.CoverLayerCallback callback, CoverScrollCallback scrollCallback) {
        super(context);

        this.host = host;
        this.callback = callback;
        this.scrollCallback = scrollCallback;

        // The adapter receives this view, so it is built last, after the host and callbacks are
        // assigned.
        this.coverAdapter = new CoverImageAdapter(context, this);
    }

    @Override
    public void onParentCoverChanged(CoverComponent<? extends CoverAdapter> cover) {
        // A null cover throws a NullPointerException at once.
        if (cover == null) throw null;

        if (cover instanceof View) {
            cover.getCoverParams().setInScrollCoverView(getCoverParams().getInScrollCoverView());
        }
    }

    @Override
    public CoverComponent.CoverLayerCallback getCallback() {
        return callback;
    }

    public final Host getHost() {
        return host;
    }

    @Override
    public CoverImageAdapter getCoverAdapter() {
        return coverAdapter;
    }

    public CoverContainerView(Context context, Host host, FrameLayout parent, CoverParams coverParams, PageCore pageCore, CoverComponent.CoverLayerCallback callback, CoverScrollCallback scrollCallback) {
        this(context, host, callback, scrollCallback);
        // These checks run only after the delegated constructor, so a null context has already
        // reached the superclass before it is rejected here.
        if (context == null) throw null;
        if (parent == null) throw null;
        if (coverParams == null) throw null;
        // attach comes last because it needs the adapter and callbacks set by the private
        // constructor.
        attach(parent, coverParams, pageCore);
    }

    public final void dispatchScroll(int x, int y) {
        if (this.scrollCallback != null) {
            this.scrollCallback.onScroll(this, x, y);
        }
    }

    public interface CoverScrollCallback {
        void onScroll(CoverContainerView container, int x, int y);
    }
}
