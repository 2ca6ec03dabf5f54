/*
 * Holds liveness, face-quality, camera and colour-flash settings as public mutable fields that
 * callers read and write directly. Fields with an initializer start at that value, and the rest
 * start at Java's 0, false or null. Apart from three getters, the class has no logic.
 */
package com.renlarel.face_sdk;

public class DetectionConfig {

	public int livenessMode = 1;
	public int livenessType = -1;
	public int actionCount = 3;
	public int timeoutSeconds = 60;
	public int retryLimit = 2;
	public int frameInterval = 4;        //默认4
	public int minFrames = 2;         //默认2
	public String extraParams = "";
	public String versionTag = "521";
	public float blinkThreshold = 0.8f;
	public float yawThreshold = 8.8f;
	public float pitchThreshold = 8.0f;
	public int maxFrameCount = 120;
	public int colorMode = 1;
	public int rotation = 0;


	public float faceMaxOffsetScale = 0.2f;
	public float faceEyeOcclusion = 0.8f;
	public float faceMouthOcclusion = 0.8f;
	public float faceYaw = 0.3f;
	public float facePitch = 0.3f;

	public float faceMaxBrightness = 220.0f;
	public float faceMinSizeRatio = 70.0f;
	public float faceMinBrightness = 0.45f;
	public float faceMaxSizeRatio = 0.8f;
	public float faceMotionBlur = 0.2f;
	public float faceGaussianBlur = 0.15f;
	public float faceCenterRectX = 0.5f;
	public float faceCenterRectY = 0.4f;

	public int needHolding = 2;
	public int debugMode = 0;
	public int maxRetries = 3;
	public boolean soundEnabled = false;
	public boolean vibrateEnabled = false;
	public boolean showGuide = false;
	public boolean flipPreview = false;
	public boolean saveImages = false;
	public boolean debugOverlay = false;
	public boolean skipIntro = false;
	public boolean usePreview = false;
	public boolean lowLightMode = false;
	public boolean strictMode = false;

	public int resultCode = 0;
	public boolean detectMultiFace = false;
	public int faceDetectMinFace = 120;
	public float faceChooseMinSize = 120.0f;
	public int fpsTarget = 30;
	public int fpsMin = 30;
	public int cropWidth = 128;
	public int cropHeight = 128;
	public int inputWidth = 128;
	public int inputHeight = 128;
	public float zoomFactor = 1.0f;
	public boolean useFrontCamera = false;
	/**
	 * Two-element arrays that are shared by reference, so every holder of the config sees a change
	 * to them.
	 */
	public int[] previewSize = {640, 480};
	public int[] captureSize = {640, 480};
	public int orientation = 1;
	public boolean secureWindow = false;
	public int recordType = 0;
	public boolean nightMode = false;
	public boolean autoCapture = false;

	public int sampleIndex = 0;
	public boolean verboseLog = false;
	public boolean uploadEnabled = false;
	public boolean maskEnabled = false;

	// Action detection settings no stored key sets: the detector's defaults.
	public int qualityMode = 0;
	public int detectMode = 0;
	public int holdingMode = 1;
	public int actionCheckMode = 0;
	public float eyeBlinkThreshold = 0.3f;
	public float mouthOpenThreshold = 0.4f;
	public int eyeBlinkFrames = 2;
	public int mouthOpenFrames = 2;
	public int yawFrames = 2;
	public int pitchFrames = 2;
	public int maskDetect = 0;
	public int occlusionDetect = 0;
	public int blurDetect = 0;
	public int brightnessDetect = 0;
	public int multiFaceDetect = 0;
	public int faceLostDetect = 0;

	/**
	 * These start null and stay null until a caller assigns them.
	 */
	public int[] actionSequence;
	public String[] actionNames;

	/**
	 * Returns the field's own array rather than a copy, so writing into the result changes this
	 * config.
	 */
	public int[] getPreviewSize() {
		return previewSize;
	}

	/**
	 * Returns the field's own array in the same way as getPreviewSize.
	 */
	public int[] getCaptureSize() {
		return captureSize;
	}

	public boolean isMaskEnabled() {
		return maskEnabled;
	}

	// The colour-flash screen's settings that the stored config does not carry: their defaults.
	public int localFileMode = 0;
	public int detectOption = 0;
	/**
	 * None of these thresholds has an initializer, so each starts at 0f.
	 */
	public float flashThreshold1, flashThreshold2, flashThreshold3, flashThreshold4, flashThreshold5, flashThreshold6,
			flashThreshold7, flashThreshold8, flashThreshold9, flashThreshold10, flashThreshold11, flashThreshold12,
			flashThreshold13;
	/**
	 * Both counts start at 0.
	 */
	public int flashCount1, flashCount2;
	public int flashEnabled = 0;
	public float flashRatio = 0f;
	public boolean overlayEnabled = false;
	public boolean trackSteps = false;
	public boolean trackFaceRect = false;
	public int trackInterval = 0;
}
