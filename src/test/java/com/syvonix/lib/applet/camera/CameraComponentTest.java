/*
 * Robolectric tests that drive the camera component through BridgeHost, a launched applet page
 * whose bridge methods a test calls. startPage returns an id whose answer pageAnswer reads,
 * callPage returns the answer JSON, and call reaches the service layer. A camera opens only after
 * ShadowCamera infos are registered, the CAMERA permission is granted and the applet's camera
 * scope is allowed. insert fires the preview's surfaceCreated callbacks by hand and takes
 * CameraManager's current CameraSwitch. The android Camera behind it is reached by reflection, and
 * scripts run in the page's web view are read from the ScriptLog shadow after idling the main
 * looper.
 */
package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.camera.realistic.CameraSwitch;
import com.syvonix.lib.applet.camera2.CameraDevice;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.components.camera.CameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera component of a launched applet's page (behind the sdk-key check), from the
 * page's calls at its web view: the camera scope and permission asked, the device opened, photos,
 * recordings, commands, code scanning, and the refusals.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class CameraComponentTest {
    private BridgeHost host;
    private FinAppHomeActivity activity;
    private PageCore page;
    /**
     * This is the page's camera layout; previews are searched for inside it.
     */
    private CameraView component;
    /** The id of the last insertCamera call. */
    private int inserted;

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
        activity = host.getActivity();
        page = host.page();
        component = page.getCameraLayout();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Stores an allow or a deny for scope.camera as this applet's authorization result.
     */
    private void scope(boolean allowed) {
        new AppletScopeManager(activity, host.getAppId()).authResultCallback("scope.camera", allowed);
    }

    /**
     * All three are needed for a camera to open; withNoCameraNothingOpens shows that permission
     * and scope alone open nothing.
     */
    private void allow() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scope(true);
    }

    /**
     * Idles the main looper first so pending scripts reach the log, then returns the newest one.
     * It throws if no script was logged.
     */
    private String lastScript() {
        ShadowLooper.idleMainLooper();
        List<String> scripts = ScriptLog.of((android.webkit.WebView) page.getPageWebView().getWebView());
        return scripts.get(scripts.size() - 1);
    }

    private String errMsg(String answer) throws Exception {
        return new org.json.JSONObject(answer).getString("errMsg");
    }

    /** The page's insertCamera; its preview surface comes up. */
    private CameraSwitch insert(String params) throws Exception {
        inserted = host.startPage("insertCamera", params);
        com.syvonix.lib.applet.camera2.CameraView preview = find(component);
        assertNotNull("the preview is in the page", preview);
        // Robolectric's SurfaceView does not create a real surface, so every registered callback
        // is told that one was created.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        // The manager's current camera after the insert is the device the tests inspect.
        return CameraManager.Companion.getInstance(host.app).getCurrentCameraAs();
    }

    /**
     * Searches the view tree depth-first and returns null when no preview exists, which
     * refusalsAreReported relies on.
     */
    private static com.syvonix.lib.applet.camera2.CameraView find(View view) {
        if (view instanceof com.syvonix.lib.applet.camera2.CameraView) {
            return (com.syvonix.lib.applet.camera2.CameraView) view;
        }
        if (view instanceof ViewGroup) {
            // the newest first
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                com.syvonix.lib.applet.camera2.CameraView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads CameraSwitch's private device field and casts it to VirtualCamera1. Renaming that
     * field or changing its type breaks these tests.
     */
    private static Camera cameraOf(CameraSwitch device) throws Exception {
        Field field = CameraSwitch.class.getDeclaredField("device");
        field.setAccessible(true);
        return ((com.syvonix.lib.applet.camera4.VirtualCamera1) field.get(device)).getCamera();
    }

    /**
     * Success values and error messages land in one list in call order, so the tests check results
     * by index.
     */
    private static <T> CameraDevice.ResultCallback<T> into(List<Object> results) {
        return new CameraDevice.ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError(Throwable error) {
                results.add(error.getMessage());
            }
        };
    }

    @Test
    public void insertOpensTheBackCameraTakesAPhotoAndRecords() throws Exception {
        allow();
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3,\"position\":{\"left\":0,\"top\":0,\"width\":200,\"height\":150}}");
        // This is a prefix match on the raw answer, so it depends on errMsg being written first
        // and maxZoom next.
        assertTrue(host.pageAnswer(inserted).startsWith("{\"errMsg\":\"insertCamera:ok\",\"maxZoom\""));
        // The params have no devicePosition, so the back camera, id 0, is opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(device.isStarted());

        // a photo is the preview's current frame
        List<Object> photos = new ArrayList<>();
        device.captureBitmap(into(photos));
        // Before any preview frame arrives, a capture reports an error instead of a bitmap.
        assertEquals("No preview frame", photos.get(0));
        Camera camera = cameraOf(device);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 preview buffer holds width*height luma bytes plus half that again for chroma.
        // For example, a 640x480 preview needs 460800 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        device.captureBitmap(into(photos));
        // photos.get(1) is the bitmap, and its width matches the preview's width.
        assertEquals(size.width, ((Bitmap) photos.get(1)).getWidth());

        // a recording runs until it is taken
        File file = new File(activity.getCacheDir(), "r.mp4");
        // Recording starts into the file, and isAvailable is true while it runs.
        device.saveWithMeta(file, new org.json.JSONObject());
        assertTrue(device.isAvailable());
        List<Object> records = new ArrayList<>();
        // Here takePhoto ends the recording and hands back its result.
        device.takePhoto(into(records));
        // The main looper is idled so callbacks posted to the main thread have run before the
        // check.
        ShadowLooper.idleMainLooper();
        // its session hands back the file's place (too short, the file itself is dropped)
        assertEquals(file, records.get(0));
        assertFalse(device.isAvailable());
        device.takePhoto(into(records));
        // A second stop finds no recording and reports an error.
        assertEquals("Not recording", records.get(1));
    }

    private String update(String params) throws Exception {
        // callPage returns the answer object, and only its errMsg is compared.
        return host.callPage("updateCamera", params).getString("errMsg");
    }

    @Test
    public void commandsSwitchTheDeviceAndTheFlash() throws Exception {
        allow();
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3}");
        assertEquals("updateCamera:ok", update("{\"cname\":\"devicePosition\",\"data\":\"front\",\"webviewId\":3}"));
        // devicePosition front reopens the device on id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Integer.valueOf(1), device.getCameraId());

        Camera.Parameters parameters = cameraOf(device).getParameters();
        // Declares off and torch as supported flash modes on the open camera before the flash
        // command is sent.
        parameters.set("flash-mode-values", "off,torch");
        cameraOf(device).setParameters(parameters);
        assertEquals("updateCamera:ok", update("{\"cname\":\"flash\",\"data\":\"torch\",\"webviewId\":3}"));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraOf(device).getParameters().getFlashMode());
        // The device's status follows the applied flash mode.
        assertEquals("torch", device.getStatus().getFlashMode());

        // hidden, a command is kept but not applied
        host.startPage("updateCamera", "{\"cname\":\"updateTCCamera\",\"hide\":true,\"webviewId\":3}");
        // The hide update has paused the device.
        assertTrue(device.isPaused());
        // While the device is paused, the flash command is answered with a bare fail.
        assertEquals("updateCamera:fail", update("{\"cname\":\"flash\",\"data\":\"off\",\"webviewId\":3}"));
        // An unknown cname fails with its name in errMsg.
        assertEquals("updateCamera:fail - unknown cname:zoomIn", update("{\"cname\":\"zoomIn\",\"webviewId\":3}"));
    }

    @Test
    public void anUpdateThatMovesTheCameraIsAnswered() throws Exception {
        allow();
        insert("{\"cameraId\":\"c1\",\"webviewId\":3,\"position\":{\"left\":0,\"top\":0,\"width\":200,\"height\":150}}");
        // Only the position changes, and the update still answers ok.
        assertEquals("updateCamera:ok", update("{\"cname\":\"updateCamera\",\"webviewId\":3,\"position\":{\"left\":10,\"top\":20,\"width\":200,\"height\":150}}"));
    }

    @Test
    public void scanModeSendsTheCodeToThePage() throws Exception {
        allow();
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3,\"mode\":\"scanCode\"}");
        assertTrue(device.isSupported());
        Camera camera = cameraOf(device);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is square, with the preview height as its side, and is drawn from the
        // frame's left edge.
        BitMatrix code = new QRCodeWriter().encode("hello camera", BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 fills the chroma bytes with neutral values. The loop below overwrites only the luma
        // plane, which is the first width*height bytes.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x < code.getWidth() && code.get(x, y);
                // Luma is 16 for dark modules and 235 for light ones and for columns past the
                // code's width.
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        // One frame through the preview callback is enough for the decoded text and format to
        // reach the page as an onCameraScanCode event.
        shadowOf(camera).invokePreviewCallback(frame);
        String script = lastScript();
        assertTrue(script, script.startsWith("javascript:FinChatJSBridge.subscribeHandler('onCameraScanCode',"));
        assertTrue(script.contains("\"result\":\"hello camera\"") && script.contains("\"type\":\"QR_CODE\""));
    }

    @Test
    public void refusalsAreReported() throws Exception {
        // Only a back camera is registered, and no CAMERA permission is granted in this test.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // the applet's camera scope was refused before
        scope(false);
        // A denied scope fails with auth deny.
        assertEquals("insertCamera:fail auth deny", errMsg(host.pageAnswer(host.startPage("insertCamera", "{\"webviewId\":3}"))));

        // the scope allowed, the system permission not to be asked
        scope(true);
        host.fixture.config.setDisableRequestPermissions(true);
        // With permission requests disabled and the permission not granted, the call fails without
        // asking.
        assertEquals("insertCamera:fail unauthorized disableauthorized", errMsg(host.pageAnswer(host.startPage("insertCamera", "{\"webviewId\":3}"))));

        // the system permission asked and refused (the scope allowed again, as the refusal above refused it)
        scope(true);
        host.fixture.config.setDisableRequestPermissions(false);
        // This call's answer waits on the permission result fed in below.
        int asking = host.startPage("insertCamera", "{\"webviewId\":3}");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Delivers a denial for the same request code the activity asked with.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("insertCamera:fail unauthorized", errMsg(host.pageAnswer(asking)));
        // No preview was added after the refusal.
        assertNull(find(component));
    }

    @Test
    public void withNoCameraNothingOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scope(true);
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3}");
        // The device exists but did not start, its id is -1, and a capture finds no preview frame.
        assertFalse(device.isStarted());
        assertEquals(-1, device.getCameraId().intValue());
        List<Object> photos = new ArrayList<>();
        device.captureBitmap(into(photos));
        assertEquals("No preview frame", photos.get(0));
    }

    @Test
    public void theManagerRunsOnlyTheTopCameraAndStopsRecordingOnPause() throws Exception {
        allow();
        // This is the manager for the host app, the same instance that insert reads the current
        // camera from.
        CameraManager manager = CameraManager.Companion.getInstance(host.app);
        CameraSwitch back = insert("{\"cameraId\":\"c1\",\"webviewId\":3}");
        // A second camera on another web view, asking for the front camera, becomes the current
        // one and pauses the first.
        CameraSwitch top = insert("{\"cameraId\":\"c2\",\"webviewId\":4,\"devicePosition\":\"front\"}");
        assertTrue(top != back);
        assertTrue(back.isPaused());
        assertEquals(1, top.getCameraId().intValue());

        // the screen pauses: the running recording ends, the preview pauses; resumed, it runs again
        top.saveWithMeta(new File(activity.getCacheDir(), "r.mp4"), new org.json.JSONObject());
        host.controller.pause();
        assertFalse(top.isAvailable());
        assertTrue(top.isPaused());
        List<String> scripts = ScriptLog.of((android.webkit.WebView) page.getPageWebView().getWebView());
        // Scripts are checked only after this mark, so the event must come from the resume.
        int mark = scripts.size();
        host.controller.resume();
        assertFalse(top.isPaused());
        // Called only to idle the main looper so the resume's scripts are logged; its return value
        // is unused.
        lastScript();
        assertTrue(scripts.subList(mark, scripts.size()).contains("javascript:FinChatJSBridge.subscribeHandler('onCameraInitDone',{\"maxZoom\":1})"));

        // the top camera leaves (the service layer's removeCamera): the one beneath runs again
        assertEquals("removeCamera:ok", host.call("cameraContextInvoke", "{\"cname\":\"removeCamera\",\"webviewId\":4}").getString("errMsg"));
        // Reference equality shows that the same earlier device becomes current again and resumes,
        // while the removed one is stopped.
        assertTrue(manager.getCurrentCamera() == back);
        assertFalse(back.isPaused());
        assertFalse(top.isStarted());
    }
}
