/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.export.external.extension.interfaces;

/** What the X5 core reports beyond the view client (its scroll and touch events). */
public interface IX5WebViewClientExtension {
}
