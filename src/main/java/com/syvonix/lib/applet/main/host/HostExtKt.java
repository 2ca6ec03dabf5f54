/*
 * Finds the Host for a view: the view itself is checked first, then each ancestor up the parent
 * chain. It returns the first HostContainer's host, or null when none is found.
 */
package com.syvonix.lib.applet.main.host;

import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Keep;

public final class HostExtKt {
    @Keep
    public static final Host findHostFromParent(View view) {
        if (view instanceof Host.HostContainer) {
            return ((Host.HostContainer) view).getHost();
        }
        ViewParent parent = view.getParent();
        if (parent != null) {
            // The walk moves up one ViewParent per pass and ends at the first HostContainer or at
            // the root, where getParent returns null.
            while (true) {
                if (parent instanceof Host.HostContainer) {
                    return ((Host.HostContainer) parent).getHost();
                }
                parent = parent.getParent();
                if (parent == null) {
                    return null;
                }
            }
        }
        return null;
    }
}
