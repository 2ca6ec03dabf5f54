/*
 * Checks under Robolectric how DisplayDensityFixer rewrites an applet's Resources. skewed()
 * doubles the density of the application's resources and sets a 1.5 font scale; each test then
 * calls applyDisplayConfig and compares the result with Resources.getSystem(). The global
 * FinAppClient config and the fixer singleton's adjust flags outlive a single test, so reset()
 * clears both afterwards. Without that, one test's auto-fix setting would reach the next.
 */
package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.modules.common.display.DisplayDensityFixer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The applet's resources follow the system's density and screen size; the font scale is 1. */
@RunWith(RobolectricTestRunner.class)
public class DisplayDensityFixerTest {
    /**
     * The system resources are never changed by skewed(), so their density stays the value the
     * fixer is expected to restore.
     */
    private final Resources system = Resources.getSystem();

    @After
    public void reset() {
        FinAppClient.setFinAppConfig(null);
        DisplayDensityFixer.INSTANCE.resetAdjustFlags();
    }

    private Resources skewed() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration config = res.getConfiguration();
        // Example: with a system density of 1.0 this sets 2.0, and 1.5 differs from the expected
        // font scale of 1, so a fixer that did nothing fails both assertions.
        dm.density = system.getDisplayMetrics().density * 2;
        config.fontScale = 1.5f;
        // updateConfiguration writes the changed metrics and configuration back into the same
        // Resources object that is handed to the fixer.
        res.updateConfiguration(config, dm);
        return res;
    }

    @Test
    public void densityFollowsTheSystemWhenAutoFixIsOn() {
        FinAppConfig config = new FinAppConfig();
        config.setAutoFixDensity(true);
        FinAppClient.setFinAppConfig(config);
        Resources res = skewed();
        DisplayDensityFixer.INSTANCE.applyDisplayConfig(res, false);
        assertEquals(system.getDisplayMetrics().density, res.getDisplayMetrics().density, 0f);
        assertEquals(1f, res.getConfiguration().fontScale, 0f);
    }

    @Test
    public void withoutAutoFixOnlyTheFontScaleIsReset() {
        Resources res = skewed();
        float density = res.getDisplayMetrics().density;
        // With true the font scale stays at 1.5. The later call with false resets only the font
        // scale and keeps the doubled density, because no config here turns auto-fix on.
        DisplayDensityFixer.INSTANCE.applyDisplayConfig(res, true);
        assertEquals(1.5f, res.getConfiguration().fontScale, 0f);
        DisplayDensityFixer.INSTANCE.applyDisplayConfig(res, false);
        assertEquals(density, res.getDisplayMetrics().density, 0f);
        assertEquals(1f, res.getConfiguration().fontScale, 0f);
    }
}
