package com.renlarel.face_sdk;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelCheck;

public class LicenseContextProvider {

	public LicenseContextProvider() {
	}

	public String buildAuthMessage(String k1, String k2, String licensePath) {
		// fails fast when the loader has no native handle
		NativeLibLoader.getInstance().jni.getClass();
		RenlaRelCheck.nativeSetLicencePath(licensePath);
		String licenseContext = RenlaRelCheck.nativeGetContext(k1, k2);
		return licenseContext;
	}
}
