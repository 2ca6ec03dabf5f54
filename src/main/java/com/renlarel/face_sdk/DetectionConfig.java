package com.renlarel.face_sdk;

public class DetectionConfig {

	public int livenessMode = 1;
	public int livenessType = -1;
	public int stepCount = 3;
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


	public float mouthOpenRatio = 0.2f;
	public float eyeOpenRatio = 0.8f;
	public float smileRatio = 0.8f;
	public float brightnessMin = 0.3f;
	public float contrastMin = 0.3f;

	public float faceWidthMax = 220.0f;
	public float faceWidthMin = 70.0f;
	public float qualityScore = 0.45f;
	public float sharpnessThreshold = 0.8f;
	public float occlusionRatio = 0.2f;
	public float glareRatio = 0.15f;
	public float motionThreshold = 0.5f;
	public float noiseThreshold = 0.4f;

	public int logLevel = 2;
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
	public boolean livenessPassed = false;
	public int timeoutFrames = 120;
	public float idleTimeout = 120.0f;
	public int fpsTarget = 30;
	public int fpsMin = 30;
	public int cropWidth = 128;
	public int cropHeight = 128;
	public int inputWidth = 128;
	public int inputHeight = 128;
	public float zoomFactor = 1.0f;
	public boolean useFrontCamera = false;
	public int[] previewSize = {640, 480};
	public int[] captureSize = {640, 480};
	public int orientation = 1;
	public boolean secureWindow = false;
	public int livenessVideo = 0;
	public boolean nightMode = false;
	public boolean autoCapture = false;

	public int sampleIndex = 0;
	public boolean verboseLog = false;
	public boolean uploadEnabled = false;
	public boolean maskEnabled = false;

	public int[] actionSequence;
	public String[] actionNames;

	public int[] getPreviewSize() {
		return previewSize;
	}

	public int[] getCaptureSize() {
		return captureSize;
	}

	public boolean isMaskEnabled() {
		return maskEnabled;
	}
}
