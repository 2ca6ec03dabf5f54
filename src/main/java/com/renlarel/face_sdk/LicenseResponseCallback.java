/*
 * Forwards the licence-and-config request's outcome to LivenessManager: a success passes the
 * result text together with the token this request was made for, and a failure passes the error
 * code and the raw body.
 */
package com.renlarel.face_sdk;

/** The get_license_and_config reply, handed to LivenessManager. */
public class LicenseResponseCallback implements ResultCallback {
    public final LivenessManager manager;
    public final String bizToken;

    public LicenseResponseCallback(LivenessManager manager, String bizToken) {
        this.manager = manager;
        this.bizToken = bizToken;
    }

    @Override
    public void onSuccess(String result) {
        manager.handleLicenseResponse(result, bizToken);
    }

    @Override
    public void onFailure(int errorCode, byte[] errorResult) {
        manager.handleRequestFailure(errorCode, errorResult);
    }
}
