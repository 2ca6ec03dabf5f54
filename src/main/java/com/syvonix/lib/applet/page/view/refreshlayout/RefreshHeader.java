package com.syvonix.lib.applet.page.view.refreshlayout;

/** A pull-to-refresh header: its distances and the states FinRefreshLayout walks it through. */
public interface RefreshHeader {

    int getMaxDragDistance();

    long getTriggerDistance();

    long getRefreshOffset();

    int getHeaderHeight();

    void onScroll(FinRefreshLayout layout, int offset, float percent, boolean refreshing);

    void onPrepare(FinRefreshLayout layout);

    void onRefresh(FinRefreshLayout layout);

    void onComplete(FinRefreshLayout layout, boolean success);

    void onReset(FinRefreshLayout layout);
}
