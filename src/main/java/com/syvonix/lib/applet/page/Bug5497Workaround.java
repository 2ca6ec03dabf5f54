/*
 * Adds bottom padding while the soft keyboard is up, so it does not cover page content. attach or
 * onActivityResume registers one global layout listener on the window's content view, after
 * clearing the window's resize mode. When the content-to-visible-frame gap changes, the listener
 * measures the keyboard from the decor view. It then pads each page's web layout in a PageStack,
 * or the root content view for any other container. unregisterListener removes the listener and
 * zeroes the web layouts' bottom padding. Static fields hold the shared instance, the application
 * and a keyboard baseline.
 */
package com.syvonix.lib.applet.page;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.main.PageContainer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.ext.ContextKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.DisplayUtils;

/**
 * 软键盘弹出时为页面底部增加padding，避免内容被键盘遮挡
 */

public class Bug5497Workaround {
    /**
     * Set from the activity on every init; both height helpers read it to get the status bar
     * height.
     */
    public static Application application;

    /**
     * Process-wide instance, created lazily by attach.
     */
    private static Bug5497Workaround sInstance = null;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View contentView;
    /**
     * Baseline subtracted from the decor gap; being static, it survives unregister and
     * re-registration.
     */
    private static int keyboardHeight = 0;
    private boolean isRegistered = false;
    private Bug5497Workaround(){}

    /**
     * Creates the shared instance on first call, then initialises it unless isRegistered is set.
     */
    public static void attach(Activity activity, Host host) {
        if (sInstance == null) {
            sInstance = new Bug5497Workaround();
        }
        if(!sInstance.isRegistered){
            sInstance.init(activity, host);
        }
    }

    /**
     * Unlike attach, this never creates the instance; it only re-initialises an existing one.
     */
    public static void onActivityResume(Activity activity, Host host) {
        if (sInstance != null && !sInstance.isRegistered) {
            sInstance.init(activity, host);
        }
    }

    /**
     * Only web layout padding is reset; padding this class put on the root content view outside a
     * PageStack stays as last set. Each child of the pages layout must be a PageView, because the
     * cast runs before the null check.
     */
    public static void unregisterListener(Activity activity, Host host) {
        if (sInstance != null) {
            sInstance.unregister();
            PageContainer pageContainer = host.getPageContainer();
            if (pageContainer instanceof PageStack) {
                ViewGroup root = ((PageStack) pageContainer).getPagesLayout();
                int count = root.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = root.getChildAt(i);
                    PageView pageView = (PageView) child;
                    if (pageView == null) {
                        continue;
                    }
                    PageCore page = pageView.getPageCore();
                    if (page == null) {
                        continue;
                    }
                    View webLayout = page.getHtmlWebLayout();
                    int left = webLayout.getPaddingLeft();
                    int top = webLayout.getPaddingTop();
                    int right = webLayout.getPaddingRight();
                    webLayout.setPadding(left, top, right, 0);
                }
            }
        }
    }

    private void init(Activity activity, Host host) {
        application = activity.getApplication();
        registerListener(activity, host);
    }

    private void registerListener(Activity activity, Host host) {
        // Keeps at most one listener; unregister nulls the field so a later call can register
        // again.
        if (layoutListener != null) {
            return;
        }
        // A one-element array lets the anonymous listener update the last seen gap.
        final int[] lastContentHeightDiff = new int[1];
        final Window window = activity.getWindow();
        final int softInputMode = window.getAttributes().softInputMode;

        //将softInputMode强制为不带有SOFT_INPUT_ADJUST_RESIZE
        int newSoftInputMode = softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // Only the resize bit is cleared and other mode flags are kept; without resize the content
        // keeps its full height, and the listener supplies the keyboard room as padding.
        window.setSoftInputMode(newSoftInputMode);

        FrameLayout content = window.findViewById(android.R.id.content);
        final View rootContentView = content.getChildAt(0);
        // Captured once, so the keyboard height is added to the original padding and repeated
        // layouts do not accumulate it.
        final int contentPaddingBottom = rootContentView.getPaddingBottom();
        // Baseline, so the first layout pass acts only if the visible frame has changed since
        // registration.
        lastContentHeightDiff[0] = contentHeightDiff(window);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newContentHeightDiff = contentHeightDiff(window);
                // Acting only on a changed gap also keeps the padding change's own relayout from
                // applying padding again.
                if (lastContentHeightDiff[0] != newContentHeightDiff) {
                    int newDecorHeightDiff = decorHeightDiff(window);
                    PageContainer pageContainer = host.getPageContainer();
                    if (pageContainer instanceof PageStack) {
                        ViewGroup root = ((PageStack) pageContainer).getPagesLayout();
                        int count = root.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View child = root.getChildAt(i);
                            PageView pageView = (PageView) child;
                            if (pageView == null) {
                                continue;
                            }
                            PageCore page = pageView.getPageCore();
                            if (page == null) {
                                continue;
                            }
                            // pageView底部与pageCore底部之间的距离不被键盘遮挡，
                            // 键盘高度扣除这段距离后作为pageCore内容的底部padding
                            int[] location = new int[2];
                            //计算pageView的bottom的y坐标
                            pageView.getLocationInWindow(location);
                            int pageViewBottomY = location[1] + pageView.getMeasuredHeight();

                            //计算pageCore的bottom的y坐标
                            page.getLocationInWindow(location);
                            int webViewBottomY = location[1] + page.getMeasuredHeight();

                            // For example, keyboard 800, page view bottom 2000 and core bottom
                            // 1850: the 150 below the core is already clear of the keyboard, so
                            // the padding is 650; it is clamped to 0 when that gap is larger than
                            // the keyboard.
                            int offset = Math.max(newDecorHeightDiff - (pageViewBottomY - webViewBottomY), 0);

                            View webLayout = page.getHtmlWebLayout();
                            int left = webLayout.getPaddingLeft();
                            int top = webLayout.getPaddingTop();
                            int right = webLayout.getPaddingRight();
                            webLayout.setPadding(left, top, right, offset);
                        }
                    } else {
                        // Outside a PageStack the whole root content view is padded, on top of its
                        // original bottom padding.
                        rootContentView.setPadding(
                            rootContentView.getPaddingLeft(), rootContentView.getPaddingTop(),
                            rootContentView.getPaddingRight(),
                            contentPaddingBottom + newDecorHeightDiff);
                    }
                    // Stored only after padding is applied, so the next pass compares against the
                    // gap just handled.
                    lastContentHeightDiff[0] = newContentHeightDiff;
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        contentView = content;
    }

    /**
     * Removes the listener only when both the view and the listener are set; isRegistered is
     * cleared either way.
     */
    public void unregister() {
        FLog.d("AndroidBug5497Workaround", "unregister");
        if (contentView != null && layoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
            contentView = null;
        }
        isRegistered = false;
    }

    /**
     * Returns the distance between the content view's bottom and the visible frame's bottom. A gap
     * no larger than the status bar plus the navigation bar returns 0, so bars alone do not count
     * as a keyboard. For example, with bars of 80 and 130, a gap of 900 returns 900 and a gap of
     * 130 returns 0.
     */
    private int contentHeightDiff(final Window window) {
        View content = window.findViewById(android.R.id.content);
        if (content == null) {
            return 0;
        }
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int diff = Math.abs(content.getBottom() - r.bottom);
        if (diff <= ContextKt.getStatusBarHeightInPixel(application) + DisplayUtils.getNavigationBarHeight()) {
            return 0;
        } else {
            return diff;
        }
    }

    /**
     * Measures the same gap on the decor view. A gap at or below the bar threshold is stored as
     * keyboardHeight and returns 0. A larger gap returns the gap minus that stored value: for
     * example, a stored 130 and a gap of 930 give 800.
     */
    private int decorHeightDiff(final Window window) {
        int navigationBarHeight = DisplayUtils.getNavigationBarHeight();
        // Seeds the baseline with the navigation bar height when nothing is stored yet and the bar
        // is shown.
        if (keyboardHeight == 0 && DisplayUtils.isNavigationBarShown(window)) {
            keyboardHeight = navigationBarHeight;
        }
        View decorView = window.getDecorView();
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        int diff = Math.abs(decorView.getBottom() - r.bottom);
        if (diff <= navigationBarHeight + ContextKt.getStatusBarHeightInPixel(application)) {
            keyboardHeight = diff;
            return 0;
        } else {
            return diff - keyboardHeight;
        }
    }

    /**
     * Toggles the keyboard with SHOW_FORCED; does nothing when the input method service is
     * unavailable.
     */
    public static void toggleSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
