/*
 * A FrameLayout built on a page core's context that keeps that page core for later lookup.
 * setEmbedded(true) posts a change of alpha to zero.
 */
package com.syvonix.lib.applet.input.editor;

import android.annotation.SuppressLint;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.page.PageCore;

@SuppressLint("ViewConstructor")
public final class PageCoreView extends FrameLayout {

    private final PageCore pageCore;

    public PageCoreView(PageCore pageCore) {
        // pageCore is dereferenced here first, so a null argument throws before the check below.
        super(pageCore.getContext());
        if (pageCore == null) throw null;
        this.pageCore = pageCore;
    }

    public final PageCore getPageCore() {
        return pageCore;
    }

    /**
     * Makes this view fully transparent once the page core is embedded in the view tree.
     */
    public final void setEmbedded(boolean embedded) {
        // false changes nothing; it does not restore an alpha set earlier.
        if (embedded) {
            // The alpha change is queued on the view's message queue, not applied during this
            // call.
            post(new Runnable() {
                @Override
                public final void run() {
                    setAlpha(0F);
                }
            });
        }
    }

}
