/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

import java.util.ArrayList;
import java.util.List;

/** An X5 view's history: the URLs it was asked to load, in order. */
public class WebBackForwardList {
    final List<WebHistoryItem> items = new ArrayList<>();
    int currentIndex = -1;

    public int getCurrentIndex() { return currentIndex; }

    public WebHistoryItem getCurrentItem() { return currentIndex < 0 ? null : items.get(currentIndex); }

    public WebHistoryItem getItemAtIndex(int index) { return index < 0 || index >= items.size() ? null : items.get(index); }

    public int getSize() { return items.size(); }
}
