/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.export.external.extension.interfaces;

import android.graphics.drawable.Drawable;

import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory;

/** The X5 core's view extension; the stand-in has no core, so no view hands one out. */
public interface IX5WebViewExtension {
    void setWebViewClientExtension(IX5WebViewClientExtension extension);

    void setHorizontalScrollBarEnabled(boolean enabled);

    void setVerticalScrollBarEnabled(boolean enabled);

    void setHorizontalTrackDrawable(Drawable drawable);

    void setVerticalTrackDrawable(Drawable drawable);

    /** Same-layer rendering: the engine asks the factory for a client of each element of these tags. */
    boolean registerEmbeddedWidget(String[] tags, IEmbeddedWidgetClientFactory factory);
}
