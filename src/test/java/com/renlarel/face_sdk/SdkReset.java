/*
 * Clears the SDK's process-wide state and returns Robolectric's application for the current test.
 * It empties the session's token, callbacks, hosts, config and paths, drops the cached managers
 * and holders, and restores the request timeout and licence path. It also empties the log buffer
 * and the last analytics event.
 */
package com.renlarel.face_sdk;

import android.content.Context;

import com.obsavel.app.AppHarness;

import org.robolectric.RuntimeEnvironment;

/** The SDK keeps process-wide singletons; each test starts them afresh on its own application. */
public final class SdkReset {
    private SdkReset() {
    }

    public static Context reset() {
        AppHarness.hostCrypto();
        Context app = RuntimeEnvironment.getApplication();
        LivenessSession session = LivenessSession.getInstance();
        LivenessSession.initRunning = false;
        LivenessSession.detectRunning = false;
        session.appContext = app;
        session.bizToken = "";
        session.preCallback = null;
        session.detectCallback = null;
        session.detectCallbackWithFile = null;
        session.host1 = "";
        session.host2 = "";
        session.configMode = 0;
        session.configData = "";
        session.soPaths.clear();
        session.urlHeaders = null;
        session.hasImageResolution = false;
        session.verticalCheckType = 0;
        LivenessManager.instance = null;
        RequestQueueManager.instance = null;
        // Static, so any value a test left behind would carry into the next one.
        RequestManager.timeoutMs = 2000;
        AppContextHolder.holder = null;
        CustomToast.toast = null;
        // Restored here since a static path set during one test would otherwise carry into the
        // next.
        ApiEndpoints.LICENSE_CONFIG_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
        LogBuffer.clearLogs();
        LogBuffer.logsJson = "";
        Analytics.lastEvent = "";
        return app;
    }
}
