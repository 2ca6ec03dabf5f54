/*
 * A cover adapter tied to one cover component and an inner frame; its attach and params-changed
 * hooks only reject null arguments and change nothing else.
 */
package com.syvonix.lib.applet.cover;

import android.content.Context;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;

public final class CoverFrameView extends CoverAdapter {

    public CoverFrameView(Context context, CoverComponent<CoverFrameView> view, FrameLayout inner) {
        super(context, view, inner);
        if (context == null) throw null;
        if (view == null) throw null;
        if (inner == null) throw null;
    }

    @Override
    public void onAttach(FrameLayout parent) {
        // The parent is checked but nothing is added to it.
        if (parent == null) throw null;
    }

    @Override
    public void onParamsChanged(CoverParams params) {
        if (params == null) throw null;
    }
}
