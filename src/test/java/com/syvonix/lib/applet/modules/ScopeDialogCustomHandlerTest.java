package com.syvonix.lib.applet.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler;

import org.junit.Test;

/** The host's scope dialog handler, made from the class name the host configures. */
public class ScopeDialogCustomHandlerTest {
    /** A host's handler. */
    public static class HostHandler extends ScopeDialogCustomHandler {
    }

    @Test
    public void theHostsHandlerIsMadeByName() {
        ScopeDialogCustomHandler handler = ScopeDialogCustomHandler.getInstance(HostHandler.class.getName());
        assertEquals(HostHandler.class, handler.getClass());
        // Before the dialog hands it its answers, allow and deny do nothing.
        handler.allow();
        handler.deny();
        assertNull(ScopeDialogCustomHandler.getInstance(null));
        assertNull(ScopeDialogCustomHandler.getInstance(String.class.getName()));
    }
}
