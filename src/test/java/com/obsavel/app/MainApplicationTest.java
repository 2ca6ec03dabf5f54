/*
 * Checks under Robolectric that the app runs as MainApplication and that its start leaves an
 * engine group on the shared holder. It also checks that once the holder's static field is
 * cleared, getEngineGroup throws an IllegalStateException whose message points to
 * Application.onCreate.
 */
package com.obsavel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.vallelio.EngineGroupHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void startAttachesTheEngineGroup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertNotNull(EngineGroupHolder.INSTANCE.getEngineGroup());
    }

    @Test
    public void anUnattachedEngineGroupFailsWithItsHint() {
        // Writes the static field straight, so the getter finds no group attached and must take
        // its failure path.
        EngineGroupHolder.engineGroup = null;
        IllegalStateException e = assertThrows(IllegalStateException.class, EngineGroupHolder.INSTANCE::getEngineGroup);
        // Only the hint is checked, not the whole message, so the wording around it may change.
        assertTrue(e.getMessage().contains("Application.onCreate"));
    }
}
