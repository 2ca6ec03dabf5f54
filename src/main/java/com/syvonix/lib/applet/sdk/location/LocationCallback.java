package com.syvonix.lib.applet.sdk.location;

import com.syvonix.lib.applet.sdk.location.model.Location;

/**
 * Told when a location request starts, fails or has a fix. Declared in Java so that callers may
 * take the failure's message as nullable or not; a failure without a message gives "".
 */
public interface LocationCallback {
    void onStartLocation();

    void onFailure(String message);

    default void onFailure() {
        onFailure("");
    }

    void onLocationResult(Location location);
}
