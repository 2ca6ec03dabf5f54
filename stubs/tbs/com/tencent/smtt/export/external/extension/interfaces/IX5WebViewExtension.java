/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.export.external.extension.interfaces;

import android.graphics.drawable.Drawable;

/** The X5 core's view extension; the stand-in has no core, so no view hands one out. */
public interface IX5WebViewExtension {
    void setWebViewClientExtension(IX5WebViewClientExtension extension);

    void setHorizontalScrollBarEnabled(boolean enabled);

    void setVerticalScrollBarEnabled(boolean enabled);

    void setHorizontalTrackDrawable(Drawable drawable);

    void setVerticalTrackDrawable(Drawable drawable);
}
