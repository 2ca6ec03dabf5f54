/*
 * Shows the feedback menu of an applet: onCreate sets the layout, then initView titles the
 * navigation bar, pads views by the window insets and wires the function-error, suggestion and
 * report rows to their click listeners. All three listeners get the same app id, read from the
 * launching intent and passed through nullToEmpty, and a 500 ms re-click delay. Views are fetched
 * through findCachedViewById, which keeps them in viewCache so repeated lookups of an id skip
 * findViewById.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.IntentsKt;
import com.syvonix.lib.applet.modules.ext.AppletUrlUtilsKt;
import com.syvonix.lib.applet.page.view.NavigationBar;

import java.util.HashMap;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class FeedBackAppletActivity extends FeedBackBaseActivity {

    private HashMap viewCache;

    private void initView() {
        // Pads the root sideways, the navigation bar at the top and the scroll view at the bottom by the window insets
        ViewCompat.setOnApplyWindowInsetsListener(findCachedViewById(R.id.navigationBar), new OnApplyWindowInsetsListener() {
            @Override
            public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                LinearLayout root = (LinearLayout) FeedBackAppletActivity.this.findCachedViewById(R.id.root);
                int insetLeft = windowInsetsCompat.getSystemWindowInsetLeft();
                int paddingTop = root.getPaddingTop();
                int insetRight = windowInsetsCompat.getSystemWindowInsetRight();
                root.setPadding(insetLeft, paddingTop, insetRight, root.getPaddingBottom());
                // setPadding replaces the old values instead of adding to them, so repeated inset
                // passes do not pile up; for example a top inset of 63 gives the navigation bar
                // exactly 63 pixels of top padding, however often this runs.
                view.setPadding(view.getPaddingLeft(), windowInsetsCompat.getSystemWindowInsetTop(), view.getPaddingRight(), view.getPaddingBottom());
                ScrollView scrollView = (ScrollView) FeedBackAppletActivity.this.findCachedViewById(R.id.scrollView);
                int scrollPaddingLeft = scrollView.getPaddingLeft();
                int scrollPaddingTop = scrollView.getPaddingTop();
                // Only the scroll view takes the bottom inset; the root keeps its own top and
                // bottom padding.
                scrollView.setPadding(scrollPaddingLeft, scrollPaddingTop, scrollView.getPaddingRight(), windowInsetsCompat.getSystemWindowInsetBottom());
                return windowInsetsCompat;
            }
        });
        ((NavigationBar) findCachedViewById(R.id.navigationBar)).setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint));
        Intent intent = getIntent();
        String nullToEmpty = AppletUrlUtilsKt.nullToEmpty(IntentsKt.getAppId(intent));
        LinearLayout ll_function_error = (LinearLayout) findCachedViewById(R.id.ll_function_error);
        ll_function_error.setOnClickListener(new FunctionErrorClickListener(ll_function_error, 500L, this, nullToEmpty));
        LinearLayout ll_suggestion = (LinearLayout) findCachedViewById(R.id.ll_suggestion);
        ll_suggestion.setOnClickListener(new SuggestionClickListener(ll_suggestion, 500L, this, nullToEmpty));
        LinearLayout ll_report = (LinearLayout) findCachedViewById(R.id.ll_report);
        ll_report.setOnClickListener(new ComplaintClickListener(ll_report, 500L, this, nullToEmpty));
    }

    /**
     * Empties viewCache; needed whenever the content view changes, since cached views would still
     * belong to the old layout.
     */
    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        // A null from findViewById is stored too, but the null check above treats it as a miss, so
        // an id with no view is looked up again on every call.
        View findViewById = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initView, whose lookups would otherwise find no views.
        setContentView(R.layout.fin_applet_activity_feedback_applet);
        initView();
    }
}
