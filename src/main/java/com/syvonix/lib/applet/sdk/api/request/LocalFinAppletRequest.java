package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * An applet the host has as a local zip (and a framework beside it), opened without a store: the
 * zip is unpacked into the applet's folders of the local store, then the applet starts.
 */
public final class LocalFinAppletRequest extends IFinAppletRequest {
    private final String appId;
    private final String appletPath;
    private final String frameworkPath;
    private String appletPassword;
    private Boolean appletUseCache;
    private FinAppInfo.StartParams startParams;
    private boolean enableMultiSameApplet;
    private boolean enableMultiComponent;

    public LocalFinAppletRequest(String appId, String appletPath, String frameworkPath) {
        this.appId = appId;
        this.appletPath = appletPath;
        this.frameworkPath = frameworkPath;
    }

    @Override
    public Type getType() {
        return Type.LOCAL;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppletPath() {
        return appletPath;
    }

    public String getFrameworkPath() {
        return frameworkPath;
    }

    public String getAppletPassword() {
        return appletPassword;
    }

    /** The zip's password, if it has one. */
    public LocalFinAppletRequest setAppletPassword(String value) {
        appletPassword = value;
        return this;
    }

    public Boolean getAppletUseCache() {
        return appletUseCache;
    }

    /** True keeps what an earlier start unpacked; anything else replaces it. */
    public LocalFinAppletRequest setAppletUseCache(Boolean value) {
        appletUseCache = value;
        return this;
    }

    public LocalFinAppletRequest setStartParams(FinAppInfo.StartParams value) {
        startParams = value;
        return this;
    }

    public boolean getEnableMultiSameApplet() {
        return enableMultiSameApplet;
    }

    public boolean getEnableMultiComponent() {
        return enableMultiComponent;
    }

    @Override
    public FinAppInfo toFinAppInfo$finapplet_release() {
        FinAppInfo finAppInfo = super.toFinAppInfo$finapplet_release();
        finAppInfo.setAppId(appId);
        finAppInfo.setRequestType(getType().name());
        finAppInfo.setAppType("release");
        finAppInfo.setStartParams(startParams);
        return finAppInfo;
    }
}
