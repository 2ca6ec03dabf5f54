/*
 * Declares a readiness check, an event-scoped run of a block that takes a Boolean, and signalling
 * by key.
 */
package com.syvonix.lib.applet.main.event2;

import kotlin.jvm.functions.Function1;

public interface HostCallback {
    boolean isReady();

    void runWithPage(FinAppletApiEvent event, Function1<? super Boolean, kotlin.Unit> block);

    void signal(String key);
}
