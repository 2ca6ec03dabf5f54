package com.syvonix.lib.applet.modules.applet_scope.bean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.modules.auth.constant.AuthEnum;

import java.util.Arrays;
import java.util.List;

/**
 * One scope of an applet's authorisation ("scope.camera", ...) and the user's answer to it (null:
 * not asked yet). Written from its callers, in Java since they read its checks both as calls and
 * as properties.
 */
public class AppletScopeBean {

    public enum Status {
        ALLOW,
        /** The location scopes: allowed while the applet is in use. */
        ALLOW_WHEN_USING,
        DISALLOW;

        public boolean isAtLeastAllowWhenUsing() {
            return this != DISALLOW;
        }
    }

    /** Scopes the SDK asks every time (a host's scope view doesn't set them). */
    public static final List<String> INTERNAL_SCOPE_LIST = Arrays.asList("scope.userInfo", "scope.getPhoneNumber");

    public static final String SCOPE_USER_LOCATION = "scope.userLocation";
    public static final String SCOPE_USER_LOCATION_BACKGROUND = "scope.userLocationBackground";

    private final String scope;
    private Status status;

    public AppletScopeBean(@NonNull String scope, @Nullable Status status) {
        this.scope = scope;
        this.status = status;
    }

    @NonNull
    public String getScope() {
        return scope;
    }

    @Nullable
    public Status getStatus() {
        return status;
    }

    public void setStatus(@Nullable Status status) {
        this.status = status;
    }

    public boolean isAllow() {
        return status != null && status.isAtLeastAllowWhenUsing();
    }

    public boolean isDisallow() {
        return status == Status.DISALLOW;
    }

    public boolean isLocationScope() {
        return SCOPE_USER_LOCATION.equals(scope);
    }

    public boolean isLocationBackgroundScope() {
        return SCOPE_USER_LOCATION_BACKGROUND.equals(scope);
    }

    /**
     * A scope the SDK knows ("scope." and a category of AuthEnum), not asked yet; null for any
     * other name.
     */
    @Nullable
    public static AppletScopeBean getBean(@Nullable String scope) {
        if (scope == null || !scope.startsWith("scope.")
                || AuthEnum.getAuthEnumFromValue(scope) == AuthEnum.AUTH_UNKNOWN) {
            return null;
        }
        return new AppletScopeBean(scope, null);
    }

    /**
     * The privacy permission id of a scope: its AuthEnum category (both location scopes are one
     * permission).
     */
    @NonNull
    public static String scopeToPermissionId(@NonNull String scope) {
        return AuthEnum.getAuthEnumFromValue(scope).name();
    }

    /**
     * The two location scopes together: allowed always when the background one is, allowed while
     * in use when either is, else not allowed.
     */
    @NonNull
    public static Status getCombineLocationScopeStatus(@NonNull List<AppletScopeBean> scopes) {
        Status combined = Status.DISALLOW;
        for (AppletScopeBean bean : scopes) {
            if (bean.isLocationBackgroundScope() && bean.isAllow()) {
                return Status.ALLOW;
            }
            if ((bean.isLocationScope() || bean.isLocationBackgroundScope()) && bean.isAllow()) {
                combined = Status.ALLOW_WHEN_USING;
            }
        }
        return combined;
    }
}
