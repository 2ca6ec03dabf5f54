/* Stand-in for the TBS (X5) WebView SDK, which no registry serves: only the members this project calls. */
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;

/** What the X5 engine tells the owner of an embedded widget. */
public interface IEmbeddedWidgetClient {
    boolean onTouchEvent(MotionEvent motionEvent);

    void onSurfaceCreated(Surface surface);

    void onSurfaceDestroyed(Surface surface);

    void onRectChanged(Rect rect);

    void onRequestRedraw();

    void onVisibilityChanged(boolean visible);

    void onActive();

    void onDeactive();

    void onDestroy();
}
