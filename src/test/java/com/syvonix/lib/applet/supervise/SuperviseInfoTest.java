/*
 * Checks that SuperviseInfoProvider.buildInfo fills the record from the Robolectric application:
 * the package name as pid, the label resource's text as application name, a phone model starting
 * with "Android ", and the customer version "mobile".
 */
package com.syvonix.lib.applet.supervise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The supervise record of the device and the host app. */
@RunWith(RobolectricTestRunner.class)
public class SuperviseInfoTest {
    @Test
    public void recordsTheHostAppAndDevice() {
        Application app = RuntimeEnvironment.getApplication();
        SuperviseInfo info = new SuperviseInfoProvider(app).buildInfo();
        assertEquals(app.getPackageName(), info.getPid());
        assertEquals(app.getString(app.getApplicationInfo().labelRes), info.getApplicationName());
        assertTrue(info.getPhoneModel().startsWith("Android "));
        assertEquals("mobile", info.getCustomerVersion());
    }
}
