/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.export.external.extension.interfaces;

/** Settings only the X5 core has; the stand-in has no core, so no view hands one out. */
public interface IX5WebSettingsExtension {
    void setDayOrNight(boolean day);
}
