/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

/** One entry of an X5 view's history. */
public class WebHistoryItem {
    private final String url;
    private final String title;

    WebHistoryItem(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() { return url; }

    public String getOriginalUrl() { return url; }

    public String getTitle() { return title; }

    public Bitmap getFavicon() { return null; }
}
