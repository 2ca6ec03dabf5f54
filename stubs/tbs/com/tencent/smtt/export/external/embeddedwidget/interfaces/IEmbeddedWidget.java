/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

/** A native view the X5 engine embeds in a page (same-layer rendering). */
public interface IEmbeddedWidget {
}
