package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * A request to open an applet, as the host hands it to the SDK; its kind says where the applet's
 * info comes from.
 */
public abstract class IFinAppletRequest {
    public enum Type { LOCAL_INTERFACE, LOCAL }

    /**
     * When a running applet opened again starts over on its page: always, never, when start
     * parameters are given, or only when they differ from the running ones.
     */
    public enum ReLaunchMode { ALWAYS, NEVER, PARAMS_EXIST, ONLY_PARAMS_DIFF }

    private boolean forceUpdate;

    public abstract Type getType();

    public IFinAppletRequest setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    /** The applet to start, as far as the request tells it. */
    public FinAppInfo toFinAppInfo$finapplet_release() {
        FinAppInfo info = new FinAppInfo();
        info.setForceUpdate(forceUpdate);
        return info;
    }

    /** An applet whose info the host's local-interface handler gives. */
    public static LocalInterfaceFinAppletRequest fromLocalInterface(String apiServer, String appId) {
        return new LocalInterfaceFinAppletRequest(apiServer, appId);
    }
}
