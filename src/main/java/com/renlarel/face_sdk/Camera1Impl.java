/*
 * CameraInterface over android.hardware.Camera. open picks a preview size near the requested one
 * and installs the frame callback, which passes each preview buffer to whatever frameListener is
 * set at that moment. takePhoto and measureExposureValue both use takePicture and restart the
 * preview, since taking a picture stops it. getCameraHandle returns 0, so code that checks for a
 * native handle treats this camera as non-native.
 */
package com.renlarel.face_sdk;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** The camera through the android.hardware.Camera API: preview frames in NV21. */
public class Camera1Impl extends CameraInterface {
    public Camera camera;
    public OnFrameListener frameListener;
    public int previewWidth;
    public int previewHeight;
    public File photoDir;
    public PhotoCallback photoCallback;

    @Override
    public boolean open(int cameraId, int width, int height) {
        try {
            // Camera.open throws when the camera is busy or missing; that case, like a null
            // return, makes open return false.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        // The chosen size can differ from width×height; previewWidth and previewHeight record the
        // size actually set.
        Camera.Size size = new CameraHelper().getBestPreviewSize(parameters, width, height);
        previewWidth = size.width;
        previewHeight = size.height;
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);
        startFrameCallback();
        return true;
    }

    @Override
    public void startFrameCallback() {
        if (camera == null) {
            return;
        }
        // The field is read on every frame, so setFrameListener can swap or clear the listener
        // without reinstalling the callback.
        camera.setPreviewCallback((data, cam) -> {
            OnFrameListener listener = frameListener;
            if (listener != null) {
                listener.onCameraFrame(data, cam);
            }
        });
    }

    /** Camera 0 at 640x480. */
    @Override
    public void createCamera() {
        // The boolean from open is ignored; a failed open leaves camera null and the other methods
        // then mostly do nothing.
        open(0, 640, 480);
    }

    @Override
    public void takePhoto() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, cam) -> {
            // The preview is restarted before the JPEG bytes are handed to the callback.
            cam.startPreview();
            PhotoCallback callback = photoCallback;
            if (callback != null) {
                callback.onPhotoTaken(data);
            }
        });
    }

    @Override
    public void startDetection() {
        startFrameCallback();
    }

    @Override
    public void setCaptureCallback(PhotoCallback callback) {
        this.photoCallback = callback;
    }

    @Override
    public void resumeCapture() {
        startPreview();
    }

    @Override
    public void setFrameListener(OnFrameListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void setPreviewTexture(SurfaceTexture texture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void release() {
        if (camera != null) {
            // The callback is removed before stopping and releasing so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field turns the later null-checked calls into no-ops.
            camera = null;
        }
    }

    @Override
    public CameraSource getSource() {
        return CameraSource.CAMERA1;
    }

    @Override
    public long getCameraHandle() {
        return 0L;
    }

    @Override
    public int[] getExposureCompensation() {
        if (camera == null) {
            return new int[0];
        }
        Camera.Parameters parameters = camera.getParameters();
        // Order is current, max, min.
        return new int[]{parameters.getExposureCompensation(), parameters.getMaxExposureCompensation(),
                parameters.getMinExposureCompensation()};
    }

    @Override
    public void setExposureCompensation(int value) {
        // Requires an open camera; there is no null check here.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setExposureCompensation(value);
        camera.setParameters(parameters);
    }

    /**
     * Takes a photo and reads the EV from its EXIF: log2(N²/t) - log2(ISO/100); -102 when a tag is
     * missing, -101 when the photo can't be read.
     */
    @Override
    public void postCaptureResult(EvCallback callback) {
        // The callback is stored in evCallback and the measurement runs on the calling thread.
        evCallback = callback;
        measureExposureValue();
    }

    @Override
    public void measureExposureValue() {
        // Captured once so that a clearState during the capture does not stop this result from
        // being reported.
        final EvCallback callback = evCallback;
        if (camera == null || callback == null) {
            return;
        }
        camera.takePicture(null, null, (data, cam) -> {
            double ev;
            try {
                // With a null photoDir, createTempFile uses the system temp directory.
                File file = File.createTempFile("evcheck", ".jpg", photoDir);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                ExifInterface exif = new ExifInterface(file.getPath());
                String aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
                String exposure = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                String iso = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                file.delete();
                if (aperture == null || exposure == null || iso == null) {
                    ev = -102.0D;
                } else {
                    double n = Double.parseDouble(aperture);
                    // For example f/2, an exposure of 0.02 s and ISO 100: log2(4/0.02) ≈ 7.64
                    // minus log2(1) = 0 gives about 7.64; at ISO 200 it is about 6.64.
                    ev = Math.log(n * n / Double.parseDouble(exposure)) / Math.log(2.0D)
                            - Math.log(Double.parseDouble(iso.split(",")[0]) / 100.0D) / Math.log(2.0D);
                }
            } catch (IOException | RuntimeException e) {
                ev = -101.0D;
            }
            // The preview is restarted before the EV is reported.
            cam.startPreview();
            callback.onEvValue(ev);
        });
    }

    @Override
    public void setWhiteBalance(int index) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedWhiteBalance();
        if (modes != null && !modes.isEmpty()) {
            // The index wraps around the supported list: with 8 modes, 9 picks the second mode and
            // -3 picks the fourth.
            parameters.setWhiteBalance(modes.get(Math.abs(index) % modes.size()));
            camera.setParameters(parameters);
        }
    }
}
