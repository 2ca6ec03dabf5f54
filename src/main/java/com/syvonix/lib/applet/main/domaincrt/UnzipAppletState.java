/*
 * Unzip-applet step whose constructor runs onCreate; the resolver labels it
 * FinAppletUnzipAppletState.
 */
package com.syvonix.lib.applet.main.domaincrt;

import com.syvonix.lib.applet.main.host.Host;

public final class UnzipAppletState extends FlowStep {
    public UnzipAppletState(Host host) {
        super(host);
        onCreate();
    }
}
