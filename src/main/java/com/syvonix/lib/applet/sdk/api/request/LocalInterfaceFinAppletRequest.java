/*
 * Launch request built from an API server and app id fixed at construction. Optional app type,
 * start parameters, extra data and debug info are added through setters that return this for
 * chaining. toFinAppInfo$finapplet_release starts from the parent's FinAppInfo and copies these
 * fields onto it, tagging it with the LOCAL_INTERFACE type name.
 */
package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.model.DebugInfo;
import com.syvonix.lib.applet.modules.store.FinAppletType;

import java.util.Map;

public final class LocalInterfaceFinAppletRequest extends IFinAppletRequest {
    private final Type type = Type.LOCAL_INTERFACE;
    private final String apiServer;
    private final String appId;
    /**
     * Stays RELEASE unless setAppType is called; the conversion calls appType.getValue(), so a
     * null set here fails there.
     */
    private FinAppletType appType = FinAppletType.RELEASE;
    private FinAppInfo.StartParams startParams;
    private Map<String, Object> extraData;
    private DebugInfo debugInfo;

    @Override
    public Type getType() {
        return type;
    }

    public final String getApiServer() {
        return apiServer;
    }

    public final String getAppId() {
        return appId;
    }

    public final FinAppletType getAppType() {
        return appType;
    }

    public final FinAppInfo.StartParams getStartParams() {
        return startParams;
    }

    public final Map<String, Object> getExtraData() {
        return extraData;
    }

    public final DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public LocalInterfaceFinAppletRequest(String apiServer, String appId) {
        this.apiServer = apiServer;
        this.appId = appId;
    }

    public final LocalInterfaceFinAppletRequest setAppType(FinAppletType value) {
        appType = value;
        return this;
    }

    public final LocalInterfaceFinAppletRequest setStartParams(FinAppInfo.StartParams value) {
        startParams = value;
        return this;
    }

    public final LocalInterfaceFinAppletRequest setExtraData(Map<String, ? extends Object> value) {
        // Unchecked cast that stores the caller's own map instance, so later changes to that map
        // show up in the converted FinAppInfo.
        extraData = (Map<String, Object>) value;
        return this;
    }

    public final LocalInterfaceFinAppletRequest setDebugInfo(DebugInfo value) {
        debugInfo = value;
        return this;
    }

    @Override
    public FinAppInfo toFinAppInfo$finapplet_release() {
        // The parent fills its fields first; the setters below are applied to that same object
        // afterwards.
        FinAppInfo finAppInfo = super.toFinAppInfo$finapplet_release();
        finAppInfo.setAppId(appId);
        finAppInfo.setRequestType(getType().name());
        finAppInfo.setAppType(appType.getValue());
        finAppInfo.setStartParams(startParams);
        finAppInfo.setExtraData(extraData);
        finAppInfo.setDebugInfo(debugInfo);
        return finAppInfo;
    }

    /**
     * Returns this typed as the subclass so chaining continues, e.g. new
     * LocalInterfaceFinAppletRequest(server, id).setForceUpdate(true).setDebugInfo(info).
     */
    public final LocalInterfaceFinAppletRequest setForceUpdate(boolean forceUpdate) {
        // `setForceUpdate` 转发并返回类型调整，以适应链式赋值的写法。
        super.setForceUpdate(forceUpdate);
        return this;
    }
}
