/*
 * Passes the host straight to AbsFinAppletState without calling onCreate, which each concrete step
 * shown does itself.
 */
package com.syvonix.lib.applet.main.domaincrt;

import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.main.state.AbsFinAppletState;

public abstract class FlowStep extends AbsFinAppletState {

    public FlowStep(Host host) {
        super(host);
    }
}
