/*
 * Wraps a native component view together with the run id of the applet it belongs to. Its host is
 * found on demand by looking up the hostContainer view inside the wrapped view. Both destroy and
 * onActivityResult go through that lookup, so a view without such a host is simply detached or
 * ignored.
 */
package com.syvonix.lib.applet.sdk.component;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.host.ComponentHost;
import com.syvonix.lib.applet.main.host.Host;

/**
 * 对原生组件视图的封装抽象
 *
 */
public final class ComponentHolder {

    private final View view;
    private final String appRunId;

    public ComponentHolder(@NonNull final View view, final String appRunId) {
        this.view = view;
        this.appRunId = appRunId;
    }

    /**
     * Returns null when the hostContainer view is absent, holds no host, or holds a host that is
     * not a ComponentHost.
     */
    private ComponentHost findHost() {
        final Host.HostContainer container = view.findViewById(R.id.hostContainer);
        final Host host = container != null ? container.getHost() : null;
        return host instanceof ComponentHost ? (ComponentHost) host : null;
    }

    /**
     * 释放宿主并将原生组件视图从父容器中移除
     */
    public final void destroy() {
        final ComponentHost host = findHost();
        if (host != null) {
            // Host teardown runs only while its activity is alive; if the activity is finishing or
            // destroyed, the method returns here and the view stays in its parent.
            if (!(host.getActivity().isFinishing() || host.getActivity().isDestroyed())) {
                host.onDestroy();
                host.detachHost(null);
            } else {
                return;
            }
        }

        // Reached when there is no host or after tearing one down; a parent that is not a
        // ViewGroup is left alone.
        ViewParent parent = view.getParent();
        final ViewGroup parentContainer = (ViewGroup) (parent instanceof ViewGroup ? parent : null);
        if (parentContainer != null) {
            parentContainer.removeView(view);
        }
    }

    /**
     * 获取 appRunId
     */
    public final String getAppRunId() {
        return appRunId;
    }

    /**
     * 获取原生组件视图
     */
    public final View getView() {
        return view;
    }

    /**
     * 将 onActivityResult 事件传递给原生组件所在的宿主
     */
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final Host host = findHost();
        if (host != null) {
            host.getAppletHome().onActivityResult(requestCode, resultCode, data, null);
        }
    }
}
