/*
 * Wraps an OkHttp Call and exposes only cancel and the canceled and executed state queries, each
 * delegating directly to the wrapped call.
 */
package com.syvonix.lib.applet.net;

import okhttp3.Call;

public final class FinHttpCall {

    private final Call call;

    public FinHttpCall(Call call) {
        this.call = call;
    }

    public final void cancel() {
        call.cancel();
    }

    public final boolean isCanceled() {
        return call.isCanceled();
    }

    public final boolean isExecuted() {
        return call.isExecuted();
    }
}
