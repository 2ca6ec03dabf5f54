/*
 * Builds a page view from the component page layout. It inflates the layout, hands its page, web
 * and cover layouts to the PageView base, and creates a PageCore for the given page name that
 * fills the web layout. Gesture handling is switched off. When hidden, the view is attached back
 * to its page layout.
 */
package com.syvonix.lib.applet.page;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiRegistry;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.service.AppServiceView;

@SuppressLint("ViewConstructor")
public final class ComponentPageView extends PageView {
    public ComponentPageView(
        FragmentActivity activity,
        Host host,
        String appId,
        ApiRegistry apiRegistry,
        AppServiceView appService,
        String pageName
    ) {
        super(activity, host, appId, apiRegistry, appService);
        View.inflate(getContext(), R.layout.fin_applet_component_page, this);
        ViewGroup pageLayout = findViewById(R.id.pageLayout);
        setPageLayout(pageLayout);
        ViewGroup webLayout = findViewById(R.id.webLayout);
        setWebLayout(webLayout);
        // With clipping off, children may draw outside the web layout and into its padding area.
        getWebLayout().setClipChildren(false);
        getWebLayout().setClipToPadding(false);

        ViewGroup coverLayout = findViewById(R.id.coverLayout);
        setCoverLayout(coverLayout);

        PageCore page = new PageCore(activity, host, apiRegistry, pageName, this);
        setPageCore(page);
        // The core is added before setContentView, so the page layout already holds it when it
        // becomes the content.
        getWebLayout().addView(getPageCore(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(getPageLayout());
        setEnableGesture(false);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Runs after the base hide logic, with "hide" as the reason.
        attachToPageLayout("hide");
    }
}
