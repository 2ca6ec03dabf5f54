/*
 * Tests of CameraStatus size and zoom calculations on a fixed 411x891dp portrait xxhdpi screen, so
 * the expected pixel sizes hold only for that configuration. setQualifiers("+land") switches the
 * rest of the first test to landscape, where the default size comes out wider than tall.
 */
package com.syvonix.lib.applet.camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.syvonix.lib.applet.camera2.CameraDevice.CameraStatus;
import com.syvonix.lib.applet.utils.CanvasSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A camera's status gives its frame size, preview size and zoom scale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class CameraStatusTest {

    private static String size(CanvasSize s) {
        return s.width() + "x" + s.height();
    }

    @Test
    public void sizesFollowFrameSizeResolutionAndOrientation() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("720x960", size(new CameraStatus("medium", "normal", "auto", "large").getDefaultSize(context)));
        assertEquals("480x640", size(new CameraStatus("medium", "normal", "auto", "huge").getDefaultSize(context)));
        CanvasSize tall = new CanvasSize(333, 1000);
        // The same 333x1000 canvas gives different preview sizes when only the first argument
        // changes, medium versus high.
        assertEquals("480x1440", size(new CameraStatus("medium", "normal", "auto", "medium").computePreviewSize(context, tall)));
        assertEquals("522x1565", size(new CameraStatus("high", "normal", "auto", "medium").computePreviewSize(context, tall)));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("384x288", size(new CameraStatus("low", "normal", "auto", "small").getDefaultSize(context)));
        assertEquals("240x720", size(new CameraStatus("low", "normal", "auto", "small").computePreviewSize(context, tall)));
    }

    @Test
    public void zoomLevelsMapOntoScales() {
        assertEquals(1.7f, CameraStatus.Companion.zoomRatio(10, 29), 0f);
        // A maximum of 0 gives a scale of 1.
        assertEquals(1f, CameraStatus.Companion.zoomRatio(5, 0), 0f);
        CameraStatus status = new CameraStatus("medium", "normal", "auto", "medium");
        status.setMaxZoom(29);
        // Level 40 is above the maximum of 29 and gives scale 3.
        assertEquals(3f, status.applyZoom(40), 0f);
        assertEquals(14, status.zoomToIndex(2f));
        // zoomToIndex maps a scale back to a level: scale 2 gives 14, while 5 and 0.5 fall outside
        // the range and give the bounds 29 and 0.
        assertEquals(29, status.zoomToIndex(5f));
        assertEquals(0, status.zoomToIndex(0.5f));
    }
}
