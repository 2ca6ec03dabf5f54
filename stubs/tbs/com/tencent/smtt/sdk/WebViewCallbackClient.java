/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.sdk;

import android.view.MotionEvent;
import android.view.View;

/** Lets the app take an X5 view's touch and scroll events before the view's own handling. */
public interface WebViewCallbackClient {
    boolean dispatchTouchEvent(MotionEvent ev, View view);

    boolean onInterceptTouchEvent(MotionEvent ev, View view);

    void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY, View view);

    void computeScroll(View view);

    boolean onTouchEvent(MotionEvent event, View view);

    void onScrollChanged(int l, int t, int oldl, int oldt, View view);

    boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent, View view);

    void invalidate();
}
