package com.syvonix.lib.applet.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the JS-API handlers: the context they act in and a main-thread handler; the no-op
 * lifecycle hooks come from AbsApi, and a handler overrides them where it holds resources.
 */
public abstract class BaseApi extends AbsApi {
    private final Context context;

    protected final Handler handler = new Handler(Looper.getMainLooper());

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }
}
