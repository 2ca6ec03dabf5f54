package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvonix.lib.applet.camera.realistic.CameraSwitch;
import com.syvonix.lib.applet.camera2.CameraDevice;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.components.camera.CameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * J22-30: the page's camera component, in a page of the applet screen opened with the SDK
 * launcher's intent (behind the sdk-key check): the camera scope and permission asked, the device
 * opened, photos, recordings, commands, code scanning, and the refusals.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CameraComponentTest {
    private final FinAppConfig config = new FinAppConfig();
    private org.robolectric.android.controller.ActivityController<FinAppHomeActivity> screen;
    private FinAppHomeActivity activity;
    private RecordingHost host;
    private PageCore page;
    private CameraView component;

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void openThePage() {
        FinAppEnv.setFinAppConfig(config);
        FinAppInfo info = new FinAppInfo();
        info.setAppId("cam");
        info.setAppType("release");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinAppHomeActivity.class)
                .putExtra("EXTRA_APP_ID", "cam")
                .putExtra("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(info))
                .putExtra("sessionId", "s1");
        screen = Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup();
        activity = screen.get();
        host = new RecordingHost(activity, info);
        page = new PageCore(activity, host, null, "pages/index/index.html");
        component = new CameraView(activity);
        component.attach(page, host.getAppConfig());
        // the page's component layer on the screen (the page's own web view is not measured here)
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(component);
    }

    private void allow() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new AppletScopeManager(activity, "cam").authResultCallback("scope.camera", true);
    }

    private String lastScript() {
        ShadowLooper.idleMainLooper();
        return shadowOf((android.webkit.WebView) page.getPageWebView().getWebView()).getLastEvaluatedJavascript();
    }

    /** Opens the component and lets its preview surface come up. */
    private CameraSwitch insert(String params, String callbackId) throws Exception {
        component.openCamera(params, callbackId, "insertCamera");
        ShadowLooper.idleMainLooper();
        com.syvonix.lib.applet.camera2.CameraView preview = find(component);
        assertNotNull("the preview is in the page", preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        return CameraManager.Companion.getInstance(host).getCurrentCameraAs();
    }

    private static com.syvonix.lib.applet.camera2.CameraView find(View view) {
        if (view instanceof com.syvonix.lib.applet.camera2.CameraView) {
            return (com.syvonix.lib.applet.camera2.CameraView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                com.syvonix.lib.applet.camera2.CameraView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Camera cameraOf(CameraSwitch device) throws Exception {
        Field field = CameraSwitch.class.getDeclaredField("device");
        field.setAccessible(true);
        return ((com.syvonix.lib.applet.camera4.VirtualCamera1) field.get(device)).getCamera();
    }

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
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3,\"position\":{\"left\":0,\"top\":0,\"width\":200,\"height\":150}}", "5");
        assertTrue(lastScript().startsWith("javascript:FinChatJSBridge.invokeCallbackHandler(5,{\"errMsg\":\"insertCamera:ok\",\"maxZoom\""));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(device.isStarted());

        // a photo is the preview's current frame
        List<Object> photos = new ArrayList<>();
        device.captureBitmap(into(photos));
        assertEquals("No preview frame", photos.get(0));
        Camera camera = cameraOf(device);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        device.captureBitmap(into(photos));
        assertEquals(size.width, ((Bitmap) photos.get(1)).getWidth());

        // a recording runs until it is taken
        File file = new File(activity.getCacheDir(), "r.mp4");
        device.saveWithMeta(file, new org.json.JSONObject());
        assertTrue(device.isAvailable());
        List<Object> records = new ArrayList<>();
        device.takePhoto(into(records));
        ShadowLooper.idleMainLooper();
        // its session hands back the file's place (too short, the file itself is dropped)
        assertEquals(file, records.get(0));
        assertFalse(device.isAvailable());
        device.takePhoto(into(records));
        assertEquals("Not recording", records.get(1));
    }

    @Test
    public void commandsSwitchTheDeviceAndTheFlash() throws Exception {
        allow();
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3}", "5");
        component.updateCamera("{\"cname\":\"devicePosition\",\"data\":\"front\",\"webviewId\":3}", "6");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(6,{\"errMsg\":\"updateCamera:ok\"})", lastScript());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Integer.valueOf(1), device.getCameraId());

        Camera.Parameters parameters = cameraOf(device).getParameters();
        parameters.set("flash-mode-values", "off,torch");
        cameraOf(device).setParameters(parameters);
        component.updateCamera("{\"cname\":\"flash\",\"data\":\"torch\",\"webviewId\":3}", "7");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"updateCamera:ok\"})", lastScript());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraOf(device).getParameters().getFlashMode());
        assertEquals("torch", device.getStatus().getFlashMode());

        // hidden, a command is kept but not applied
        component.updateCamera("{\"cname\":\"updateTCCamera\",\"hide\":true,\"webviewId\":3}", "8");
        assertTrue(device.isPaused());
        component.updateCamera("{\"cname\":\"flash\",\"data\":\"off\",\"webviewId\":3}", "9");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(9,{\"errMsg\":\"updateCamera:fail\"})", lastScript());
        component.updateCamera("{\"cname\":\"zoomIn\",\"webviewId\":3}", "10");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(10,{\"errMsg\":\"updateCamera:fail - unknown cname:zoomIn\"})", lastScript());
    }

    @Test
    public void scanModeSendsTheCodeToThePage() throws Exception {
        allow();
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3,\"mode\":\"scanCode\"}", "5");
        assertTrue(device.isSupported());
        Camera camera = cameraOf(device);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("hello camera", BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x < code.getWidth() && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        String script = lastScript();
        assertTrue(script, script.startsWith("javascript:FinChatJSBridge.subscribeHandler('onCameraScanCode',"));
        assertTrue(script.contains("\"result\":\"hello camera\"") && script.contains("\"type\":\"QR_CODE\""));
    }

    @Test
    public void refusalsAreReported() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // the applet's camera scope was refused before
        new AppletScopeManager(activity, "cam").authResultCallback("scope.camera", false);
        component.openCamera("{\"webviewId\":3}", "5", "insertCamera");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(5,{\"errMsg\":\"insertCamera:fail auth deny\"})", lastScript());

        // the scope allowed, the system permission not to be asked
        new AppletScopeManager(activity, "cam").authResultCallback("scope.camera", true);
        config.setDisableRequestPermissions(true);
        component.openCamera("{\"webviewId\":3}", "6", "insertCamera");
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(6,{\"errMsg\":\"insertCamera:fail unauthorized disableauthorized\"})", lastScript());

        // the system permission asked and refused
        config.setDisableRequestPermissions(false);
        component.openCamera("{\"webviewId\":3}", "7", "insertCamera");
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(7,{\"errMsg\":\"insertCamera:fail unauthorized\"})", lastScript());
        assertNull(find(component));
    }

    @Test
    public void withNoCameraNothingOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new AppletScopeManager(activity, "cam").authResultCallback("scope.camera", true);
        CameraSwitch device = insert("{\"cameraId\":\"c1\",\"webviewId\":3}", "5");
        assertFalse(device.isStarted());
        assertEquals(-1, device.getCameraId().intValue());
        List<Object> photos = new ArrayList<>();
        device.captureBitmap(into(photos));
        assertEquals("No preview frame", photos.get(0));
    }

    @Test
    public void theManagerRunsOnlyTheTopCameraAndStopsRecordingOnPause() throws Exception {
        allow();
        CameraManager manager = CameraManager.Companion.getInstance(host);
        CameraSwitch back = insert("{\"cameraId\":\"c1\",\"webviewId\":3}", "5");
        CameraView second = new CameraView(activity);
        second.attach(page, host.getAppConfig());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(second);
        component = second;
        CameraSwitch top = insert("{\"cameraId\":\"c2\",\"webviewId\":4,\"devicePosition\":\"front\"}", "6");
        assertTrue(top != back);
        assertTrue(back.isPaused());
        assertEquals(1, top.getCameraId().intValue());

        // the screen pauses: the running recording ends, the preview pauses; resumed, it runs again
        top.saveWithMeta(new File(activity.getCacheDir(), "r.mp4"), new org.json.JSONObject());
        screen.pause();
        assertFalse(top.isAvailable());
        assertTrue(top.isPaused());
        com.syvonix.lib.applet.page.PageStack pages = com.syvonix.lib.applet.page.PageStackTest.stackOf(host);
        host.container = pages;
        pages.dispatchEvent("appLaunch", "{\"url\":\"/pages/index/index\"}", false, new com.syvonix.lib.applet.api.RecordingCallback());
        screen.resume();
        assertFalse(top.isPaused());
        page = pages.getCurrentPage();
        assertEquals("javascript:FinChatJSBridge.subscribeHandler('onCameraInitDone',{\"maxZoom\":1})", lastScript());

        // the top camera leaves: the one beneath runs again
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(second);
        assertTrue(manager.getCurrentCamera() == back);
        assertFalse(back.isPaused());
        assertFalse(top.isStarted());
    }
}
