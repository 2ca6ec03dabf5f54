/*
 * Shows a hint screen whose code only titles the navigation bar and pads views by the window
 * insets: onCreate sets the layout, then initView pads the root sideways and the navigation bar at
 * the top and sets the title. Views are fetched through findCachedViewById, which fills viewCache
 * lazily and falls back to findViewById on a miss.
 */
package com.syvonix.lib.applet.modules.feedback;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.page.view.NavigationBar;

import java.util.HashMap;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class FeedBackCombineHintActivity extends FeedBackBaseActivity {

    private HashMap viewCache;

    private void initView() {
        // Pads the root sideways and the navigation bar at the top by the window insets
        ViewCompat.setOnApplyWindowInsetsListener(findCachedViewById(R.id.navigationBar), new OnApplyWindowInsetsListener() {
            @Override
            public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                LinearLayout root = (LinearLayout) FeedBackCombineHintActivity.this.findCachedViewById(R.id.root);
                int insetLeft = windowInsetsCompat.getSystemWindowInsetLeft();
                int paddingTop = root.getPaddingTop();
                int insetRight = windowInsetsCompat.getSystemWindowInsetRight();
                // Top and bottom padding of the root stay as they were; unlike the applet menu, no
                // scroll view takes the bottom inset here.
                root.setPadding(insetLeft, paddingTop, insetRight, root.getPaddingBottom());
                view.setPadding(view.getPaddingLeft(), windowInsetsCompat.getSystemWindowInsetTop(), view.getPaddingRight(), view.getPaddingBottom());
                return windowInsetsCompat;
            }
        });
        ((NavigationBar) findCachedViewById(R.id.navigationBar)).setTitle(getString(R.string.fin_applet_fdbk_report_combine_hint_title));
    }

    /**
     * Empties viewCache so later lookups go back to findViewById, as needed after the content view
     * changes.
     */
    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * The map is created on the first lookup, so calling clearFindViewByIdCache before any lookup
     * has nothing to do.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must precede initView so its lookups find the layout's views.
        setContentView(R.layout.fin_applet_activity_feedback_combine_hint);
        initView();
    }
}
