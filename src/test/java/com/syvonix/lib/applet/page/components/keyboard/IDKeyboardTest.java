package com.syvonix.lib.applet.page.components.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.input.editor.TextEditorEditText;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.page.KeyboardHeightListener;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageCoreTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The ID keyboard of a page's input (behind the sdk-key check): its keys type into the editor by the input's type. */
@RunWith(RobolectricTestRunner.class)
public class IDKeyboardTest {

    @Test
    public void theKeysTypeByTheInputsTypeAndHidingIsToldOnce() {
        RecordingHost host = PageCoreTest.host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        TextEditorEditText editText = new TextEditorEditText(host.getActivity(), page, 1, TextEditorEditText.InputType.INPUT, false);
        editText.setTextEditorInputType("idcard");
        IDKeyboard keyboard = new IDKeyboard(host.getActivity());
        List<String> heights = new ArrayList<>();
        keyboard.setKeyboardHeightObserver(new KeyboardHeightListener() {
            @Override
            public void scheduleHeightChange(int height, int orientation, boolean isKeyboardShown) {
                heights.add(height + " " + isKeyboardShown);
            }
        });
        keyboard.setEditText(editText);

        keyboard.findViewById(R.id.b1).performClick();
        keyboard.findViewById(R.id.b0).performClick();
        keyboard.findViewById(R.id.bX).performClick();
        assertEquals("10X", editText.getText().toString());
        keyboard.findViewById(R.id.bdel).performClick();
        assertEquals("10", editText.getText().toString());

        // a number input has no X key; a digit input types '.' there
        editText.setTextEditorInputType("number");
        keyboard.setEditText(editText);
        assertFalse(keyboard.findViewById(R.id.bX).isEnabled());
        editText.setTextEditorInputType("digit");
        keyboard.setEditText(editText);
        keyboard.findViewById(R.id.bX).performClick();
        assertEquals("10.", editText.getText().toString());

        keyboard.setVisibility(View.VISIBLE);
        keyboard.hide();
        keyboard.hide();
        assertEquals(List.of("0 false"), heights);
    }
}
