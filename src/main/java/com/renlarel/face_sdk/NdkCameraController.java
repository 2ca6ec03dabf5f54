/*
 * CameraInterface implementation backed by a native camera reached through NDKCameraJNI and
 * identified by the long cameraHandle from createCamera. Preview frames arrive in onGetCameraFrame
 * and are handed under frameLock to the frame listener. takePhoto sends captured bytes to the
 * photo callback. measureExposureValue writes a capture to a file, reads its EXIF aperture,
 * exposure time and ISO, and reports an exposure value to evCallback. photoInProgress stops a new
 * capture from starting while one is marked pending.
 */
package com.renlarel.face_sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;

import com.telvafen.y3l.ndkcamera.ICameraFrameCallback;
import com.telvafen.y3l.ndkcamera.NDKCameraJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(24)
public class NdkCameraController extends CameraInterface implements ICameraFrameCallback {
    public CameraInterface.OnFrameListener frameListener;
    public CameraInterface.ViewCallback viewCallback;
    public CameraInterface.PhotoCallback photoCallback;
    /**
     * Zero means no native camera. release resets it to zero, and each method that passes it to
     * native code checks it first.
     */
    public long cameraHandle = 0L;
    /**
     * Shared by takePhoto and measureExposureValue, so a pending capture of either kind blocks
     * both. Each capture callback clears it.
     */
    public AtomicBoolean photoInProgress = new AtomicBoolean(false);
    /**
     * Set only for the duration of release, so a release entered during teardown does nothing.
     */
    public volatile boolean closing = false;
    public long lastResultTime = 0L;
    public Lock frameLock = new ReentrantLock();

    @Override
    public void postCaptureResult(CameraInterface.EvCallback callback) {
        // Throttles requests to one per 3000 ms. With a previous accepted call at time 0, a call
        // at 1000 ms is dropped without replacing evCallback. A call at 3000 ms stores the
        // callback and posts message 3 to the base handler.
        if (System.currentTimeMillis() - this.lastResultTime >= 3000L) {
            this.lastResultTime = System.currentTimeMillis();
            this.evCallback = callback;
            Handler handler = this.handler;
            if (handler != null) {
                Message.obtain(handler, 3).sendToTarget();
            }
        }
    }

    @Override
    public void setExposureCompensation(int value) {
        if (this.cameraHandle != 0L) {
            NDKCameraJNI.setExposureCompensation(this.cameraHandle, value);
        }
    }

    @Override
    public void setWhiteBalance(int index) {
        try {
            // The index must be a key of supportedModes. The mode name found at that index is then
            // mapped to a native value. Any exception from these lookups is caught and printed
            // rather than thrown.
            if (this.whiteBalanceEnabled) {
                String wb = this.whiteBalanceNames.get(index);
                if (supportedModes.containsKey(index)) {
                    if (this.cameraHandle != 0L) {
                        int value = whiteBalanceValues.get(wb).intValue();
                        NDKCameraJNI.setWhiteBalance(this.cameraHandle, value);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public int[] getExposureCompensation() {
        // With no camera this returns an empty array, so callers see length 0 instead of reaching
        // native code.
        return this.cameraHandle == 0L ? new int[0] : NDKCameraJNI.getExposureCompensation(this.cameraHandle);
    }

    @Override
    public long getCameraHandle() {
        return this.cameraHandle;
    }

    @Override
    public void release() {
        // The preview is stopped before the native camera is deleted. Then the handle and all
        // three callbacks are dropped and the base state is cleared.
        if (this.cameraHandle != 0L && !this.closing) {
            this.closing = true;
            NDKCameraJNI.stopPreview(this.cameraHandle, null);
            NDKCameraJNI.deleteCamera(this.cameraHandle, null);
            this.cameraHandle = 0L;
            this.photoCallback = null;
            this.viewCallback = null;
            this.frameListener = null;
            this.clearState();
            this.closing = false;
        }
    }

    @Override
    public void measureExposureValue() {
        // Starts a still capture whose callback computes an exposure value. It is skipped while
        // another capture is pending or when there is no camera.
        if (!this.photoInProgress.get() && this.cameraHandle != 0L) {
            this.photoInProgress.set(true);
            NDKCameraJNI.takePhoto(this.cameraHandle, new ICameraFrameCallback() {
                @Override
                public void onGetCameraFrame(byte[] data, int length, int rotation) {
                    Thread.currentThread().getId();
                    try {
                        File evFile = null;
                        // Any existing flashImage directory is deleted and recreated, so evcheck
                        // is written into a fresh directory on each measurement.
                        if (NdkCameraController.this.filesDir != null) {
                            File evDir = new File(NdkCameraController.this.filesDir, "flashImage");
                            if (evDir.exists()) {
                                PrefsStore.deleteFile(evDir);
                            }

                            evDir.mkdirs();
                            if (evDir.canWrite()) {
                                evFile = new File(evDir, "evcheck");
                            }
                        }

                        FileOutputStream fos = new FileOutputStream(evFile);
                        fos.write(data);
                        fos.close();

                        ExifInterface exifInterface = new ExifInterface(evFile.getPath());
                        String apertureString = exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER);
                        String shutterSpeedString = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
                        String isoString = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                        double exposureValue;
                        // A missing EXIF field gives the value -102, and an exception in the
                        // formula gives -101, so the callback is still called with a number.
                        if (apertureString == null || shutterSpeedString == null || isoString == null) {
                            exposureValue = -102.0D;
                        } else {
                            double aperture = Double.valueOf(apertureString);
                            double shutterSpeed = Double.valueOf(shutterSpeedString);
                            // The ISO tag may hold several comma-separated values; only the first
                            // is used.
                            String[] isoStringSplit = isoString.split(",");
                            double iso = Double.valueOf(isoStringSplit[0]) * 1.0D;
                            try {
                                // EV = log2(N²/t) − log2(ISO/100). For f/2.0, 0.02 s and ISO 200:
                                // log2(4/0.02) = log2(200) ≈ 7.64, minus log2(2) = 1, gives about
                                // 6.64.
                                exposureValue = Math.log(Math.pow(aperture, 2.0D) / shutterSpeed) / Math.log(2.0D) - Math.log(iso / 100.0D) / Math.log(2.0D);
                            } catch (Exception e) {
                                e.printStackTrace();
                                exposureValue = -101.0D;
                            }
                        }

                        // evCallback is the callback from the last accepted postCaptureResult. The
                        // temporary file is deleted only after that callback returns.
                        NdkCameraController.this.evCallback.onEvValue(exposureValue);
                        evFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        Thread.currentThread().getId();
                        // Runs on every exit from the callback, including exceptions not caught
                        // here, so the pending flag never stays set.
                        NdkCameraController.this.photoInProgress.set(false);
                    }
                }
            });
        }
    }

    @Override
    public void createCamera() {
        // The native camera is created at 640x480 and the view callback fires at once, so
        // initialize must have set viewCallback before this call.
        this.cameraHandle = NDKCameraJNI.createCamera(640, 480);
        this.viewCallback.onCameraCreated();
    }

    @Override
    public void startFrameCallback() {
        if (this.cameraHandle != 0L) {
            // Registers this object to receive preview frames without starting the preview.
            NDKCameraJNI.setCameraFrameCallback(this.cameraHandle, this);
        }
    }

    @Override
    public void startPreview() {
        if (this.cameraHandle != 0L) {
            // The frame callback is registered before the preview starts, so frames from the start
            // of the preview reach onGetCameraFrame.
            NDKCameraJNI.setCameraFrameCallback(this.cameraHandle, this);
            NDKCameraJNI.startPreview(this.cameraHandle, null);
        }
    }

    @Override
    public void stopPreview() {
        if (this.cameraHandle != 0L) {
            // Unregistering before stopping means no further frames reach the listener while the
            // preview shuts down.
            NDKCameraJNI.setCameraFrameCallback(this.cameraHandle, null);
            NDKCameraJNI.stopPreview(this.cameraHandle, null);
        }
    }

    @Override
    public void takePhoto() {
        if (this.cameraHandle != 0L && !this.photoInProgress.get()) {
            this.photoInProgress.set(true);
            NDKCameraJNI.takePhoto(this.cameraHandle, new ICameraFrameCallback() {
                @Override
                public void onGetCameraFrame(byte[] data, int length, int rotation) {
                    // The field is copied to a local so a release that nulls it between the check
                    // and the call cannot cause a null call.
                    CameraInterface.PhotoCallback callback = NdkCameraController.this.photoCallback;
                    if (callback != null) {
                        callback.onPhotoTaken(data);
                    }

                    NdkCameraController.this.photoInProgress.set(false);
                }
            });
        }
    }

    @Override
    public void startDetection() {
        // startDetection, setPreviewTexture, setCaptureCallback and resumeCapture only forward the
        // codes 5, 2, 4 and 6 to the base dispatch; the texture argument is not used.
        this.dispatch(5);
    }

    @Override
    public void onGetCameraFrame(byte[] data, int length, int rotation) {
        // frameLock makes frame deliveries run one at a time. The listener is cast to
        // CameraPreviewRenderer, so any other OnFrameListener type throws ClassCastException.
        this.frameLock.lock();
        try {
            CameraInterface.OnFrameListener l = this.frameListener;
            if (l != null) {
                ((CameraPreviewRenderer) l).onCameraFrame(data, null);
            }
        } finally {
            this.frameLock.unlock();
        }
    }

    @Override
    public void setPreviewTexture(SurfaceTexture frame) {
        this.dispatch(2);
    }

    @Override
    public void setFrameListener(CameraInterface.OnFrameListener listener) {
        this.frameListener = listener;
    }

    @Override
    public void setCaptureCallback(CameraInterface.PhotoCallback callback) {
        this.photoCallback = callback;
        this.dispatch(4);
    }

    @Override
    public void resumeCapture() {
        this.dispatch(6);
    }

    @Override
    public void initialize(boolean useCamera2, Context context, CameraInterface.ViewCallback callback) {
        super.initialize(useCamera2, context, callback);
        // filesDir is where measureExposureValue writes its temporary evcheck file.
        this.filesDir = context.getFilesDir();
        this.viewCallback = callback;
    }

    @Override
    public CameraInterface.CameraSource getSource() {
        return CameraInterface.CameraSource.A_CAMERA;
    }
}
