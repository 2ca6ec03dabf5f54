/*
 * Drives the ID keyboard through a BridgeHost. A showKeyboard bridge call for an idcard input
 * brings the keyboard up, and key clicks edit the editor's text. Changing the editor's input type
 * and binding it again with setEditText changes what the X key does. Clearing focus then hides the
 * keyboard, and the height observer hears of the hiding once even when hide is called again.
 */
package com.syvonix.lib.applet.page.components.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.input.editor.TextEditorEditText;
import com.syvonix.lib.applet.page.KeyboardHeightListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen's ID keyboard under a launched applet page's input: its keys type into the editor by the input's type. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class IDKeyboardTest {

    @Test
    public void anIdCardInputTypesOnTheScreensIdKeyboardByItsTypeAndHidingIsToldOnce() throws Exception {
        BridgeHost host = new BridgeHost();
        String show = "{\"inputId\":5,\"defaultValue\":\"\",\"maxLength\":18,\"password\":false,\"type\":\"idcard\",\"focus\":true,"
                + "\"style\":{\"left\":0,\"top\":0,\"width\":100,\"height\":30,\"color\":\"#000000\",\"fontSize\":14,\"textAlign\":\"left\"}}";
        host.callPage("showKeyboard", show);
        // The keyboard is checked only after 300 ms of queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        IDKeyboard keyboard = host.app.getIDKeyboard();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // The editor comes from showInput with the same show JSON, and the key clicks below are
        // expected to land in it.
        TextEditorEditText editText = host.page().getTextEditorManager().showInput(show);

        keyboard.findViewById(R.id.b1).performClick();
        keyboard.findViewById(R.id.b0).performClick();
        keyboard.findViewById(R.id.bX).performClick();
        assertEquals("10X", editText.getText().toString());
        keyboard.findViewById(R.id.bdel).performClick();
        assertEquals("10", editText.getText().toString());

        // a number input has no X key; a digit input types '.' there
        editText.setTextEditorInputType("number");
        // Each type change is followed by setEditText, and the X key's state is checked only after
        // that re-binding.
        keyboard.setEditText(editText);
        assertFalse(keyboard.findViewById(R.id.bX).isEnabled());
        editText.setTextEditorInputType("digit");
        keyboard.setEditText(editText);
        keyboard.findViewById(R.id.bX).performClick();
        assertEquals("10.", editText.getText().toString());
        // a selection dragged backwards is replaced like a forward one
        editText.setSelection(3, 1);
        keyboard.findViewById(R.id.b1).performClick();
        assertEquals("11", editText.getText().toString());

        // editing ends: the ID keyboard goes, its hiding told once
        List<String> heights = new ArrayList<>();
        keyboard.setKeyboardHeightObserver(new KeyboardHeightListener() {
            @Override
            public void scheduleHeightChange(int height, int orientation, boolean isKeyboardShown) {
                heights.add(height + " " + isKeyboardShown);
            }
        });
        editText.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, keyboard.getVisibility());
        // This second hide comes after the keyboard is already gone and adds nothing, so heights
        // holds a single "0 false".
        keyboard.hide();
        assertEquals(List.of("0 false"), heights);
        host.close();
    }
}
