/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

import java.util.Map;

/** Asked by the X5 engine for the client of each same-layer element of a registered tag. */
public interface IEmbeddedWidgetClientFactory {
    IEmbeddedWidgetClient createWidgetClient(String tagName, Map<String, String> attributes, IEmbeddedWidget widget);
}
