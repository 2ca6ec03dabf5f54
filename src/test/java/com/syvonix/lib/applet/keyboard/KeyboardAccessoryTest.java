/*
 * Drives a keyboard accessory through the page's script calls on a BridgeHost page. It checks both
 * the errMsg answers and the view state that KeyboardAccessoryManager keeps per input id. The
 * accessory is found in the page by its id tag and stays hidden until its own input's keyboard
 * shows it. Its height follows the style, capped at 200 dp, and removing it clears the view, the
 * manager's entry and the reported height.
 */
package com.syvonix.lib.applet.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryManager;
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryView;
import com.syvonix.lib.applet.page.PageCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A launched applet page's keyboard accessories, from the page's script. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class KeyboardAccessoryTest {
    /**
     * Assigned by the test before call is used; call dereferences it.
     */
    private BridgeHost host;

    /**
     * Returns the page's answer as JSON text so that whole answers can be compared as strings.
     */
    private String call(String event, String params) throws Exception {
        return host.callPage(event, params).toString();
    }

    @Test
    public void thePageInsertsUpdatesAndRemovesAnAccessoryOfItsInput() throws Exception {
        host = new BridgeHost();
        PageCore page = host.page();
        KeyboardAccessoryManager accessories = page.getKeyboardAccessoryManager();

        assertEquals("{\"errMsg\":\"insertKeyboardAccessory:ok\"}",
                call("insertKeyboardAccessory", "{\"inputId\":3,\"id\":\"a\",\"style\":{\"height\":250}}"));
        KeyboardAccessoryView view = accessories.getKeyboardAccessory(3);
        assertTrue(page.findViewWithTag("a") == view);
        // its input has no focus: it waits hidden, its height the style's (at most 200 dp)
        assertEquals(View.GONE, view.getVisibility());
        // The style asks for 250, which is over the cap, so 200 dp is expected; with density 1.0
        // that is 200 px. The density is cast to int before multiplying.
        assertEquals(200 * (int) host.getActivity().getResources().getDisplayMetrics().density, view.getLayoutParams().height);

        // the input's keyboard shows it (the editors' call), lifted by the keyboard's height; another input's shows none
        assertFalse(accessories.showKeyboardAccessory(4, 300));
        assertTrue(accessories.showKeyboardAccessory(3, 300));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(300, ((android.widget.FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin);

        assertEquals("{\"errMsg\":\"updateKeyboardAccessory:ok\"}",
                call("updateKeyboardAccessory", "{\"inputId\":3,\"id\":\"a\",\"style\":{\"height\":40}}"));
        // 40 is under the cap, so it is applied as given, times the density.
        assertEquals(40 * (int) host.getActivity().getResources().getDisplayMetrics().density, view.getLayoutParams().height);
        // Id "b" matches no accessory of input 3, so the update fails with the not-found text.
        assertEquals("{\"errMsg\":\"updateKeyboardAccessory:fail The keyboard-accessory was not found\"}",
                call("updateKeyboardAccessory", "{\"inputId\":3,\"id\":\"b\"}"));
        // Empty params fail the insert, and the message ends with "Params is " followed by the
        // empty params.
        assertEquals("{\"errMsg\":\"insertKeyboardAccessory:fail Params is \"}",
                call("insertKeyboardAccessory", ""));

        assertEquals("{\"errMsg\":\"removeKeyboardAccessory:ok\"}",
                call("removeKeyboardAccessory", "{\"inputId\":3,\"id\":\"a\"}"));
        // Removing drops the tagged view from the page and input 3's entry, and the accessory
        // height falls back to 0.
        assertNull(page.findViewWithTag("a"));
        assertNull(accessories.getKeyboardAccessory(3));
        assertEquals(0, accessories.getKeyboardAccessoryHeight());
        host.close();
    }
}
