/*
 * Download-framework step whose constructor runs onCreate; the resolver labels it
 * FinAppletDownloadFrameworkState.
 */
package com.syvonix.lib.applet.main.domaincrt;

import com.syvonix.lib.applet.main.host.Host;

public final class DownloadFrameworkState extends FlowStep {

    public DownloadFrameworkState(Host host) {
        super(host);
        onCreate();
    }
}
