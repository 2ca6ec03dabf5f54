/*
 * Robolectric tests for VirtualCamera1 running over ShadowCamera. Before each test a back camera
 * with id 0 and a front camera with id 1 are registered. The config listener passed to setCameraId
 * stores each opened camera's Parameters in params and declares auto focus, off and torch flash,
 * and a zoom maximum of 10, so the assertions read back what the device applied. The tests cover
 * opening, zoom, flash, switching, pause and resume, and a config that is not a listener.
 */
package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.syvonix.lib.applet.camera4.VirtualCamera1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/** The Camera1 device opens the chosen camera, zooms, sets the flash, switches and pauses. */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class Camera1DeviceTest {

    /**
     * The field is replaced on each open, so a different reference shows that a new camera was
     * opened.
     */
    private Camera.Parameters params;

    private final VirtualCamera1.OnConfigListener config = p -> {
        params = p;
        ShadowCamera.ShadowParameters sp = Shadow.extract(p);
        sp.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        sp.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
    };

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void cameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Test
    public void opensZoomsFlashesSwitchesAndPauses() {
        VirtualCamera1 camera = new VirtualCamera1(RuntimeEnvironment.getApplication());
        assertEquals(Integer.valueOf(0), camera.getAvailableIds().getFacingBack());
        assertEquals(Integer.valueOf(1), camera.getAvailableIds().getFacingFront());
        camera.setPreviewTexture(new SurfaceTexture(0));

        camera.setCameraId(0, config);
        assertTrue(camera.isOpened());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());

        // 30 is above the declared max-zoom of 10, so the zoom ends at 10.
        camera.setZoom(30);
        assertEquals(10, params.getZoom());
        camera.setFlashMode("torch");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        camera.setFlashMode("on"); // on is not supported here: flash stays as it was
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());

        Camera.Parameters back = params;
        camera.setCameraId(1, config);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(params != back);

        camera.pause();
        assertFalse(camera.isOpened());
        assertTrue(camera.isPaused());
        // Resume reopens id 1, the camera that was current at pause.
        camera.resume();
        assertTrue(camera.isOpened());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void refusesAConfigThatIsNoListener() {
        VirtualCamera1 camera = new VirtualCamera1(RuntimeEnvironment.getApplication());
        // setCameraId accepts any object as its config. A String throws IllegalStateException, and
        // the camera stays closed with current id -1.
        assertThrows(IllegalStateException.class, () -> camera.setCameraId(0, "config"));
        assertFalse(camera.isOpened());
        assertEquals(-1, camera.getCurrentId().intValue());
    }
}
