/*
 * Opens a BridgeHost, has the page show a keyboard for input 4, and takes the TextAreaEditText
 * that the page's editor manager returns for the same JSON. A commit listener added before
 * onCreateInputConnection must still receive the text committed through the connection created
 * afterwards. A ProxyInputConnection over a recording BaseInputConnection then shows a
 * one-character delete before the cursor turned into a DEL key press, while a two-character delete
 * is passed on unchanged.
 */
package com.syvonix.lib.applet.input.editor;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The input connection of a launched applet page's native editor: commits are observed, a one-character delete is a DEL key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class TextAreaEditTextTest {

    @Test
    public void listenersAddedBeforeTheConnectionSeeItsCommitsAndABackspaceIsADelKey() throws Exception {
        BridgeHost host = new BridgeHost();
        // the editor the page's showKeyboard made
        String show = "{\"inputId\":4,\"defaultValue\":\"\",\"type\":\"text\","
                + "\"style\":{\"left\":0,\"top\":0,\"width\":100,\"height\":30,\"color\":\"#000000\",\"fontSize\":14,\"textAlign\":\"left\"}}";
        host.callPage("showKeyboard", show);
        // showInput is given the same JSON the page sent, and the view it returns is cast to the
        // editor type under test.
        TextAreaEditText editText = (TextAreaEditText) host.page().getTextEditorManager().showInput(show);
        List<String> commits = new ArrayList<>();
        // Each commit is recorded as "text@cursor", so a single string captures both values the
        // listener receives.
        editText.addCommitListener((text, cursor) -> commits.add(text + "@" + cursor));

        InputConnection connection = editText.onCreateInputConnection(new EditorInfo());
        connection.commitText("ab", 1);
        // The cursor recorded is 1, the commit's newCursorPosition argument, not the selection end
        // of 2 that "ab" leaves behind.
        assertEquals(List.of("ab@1"), commits);
        assertEquals("ab", editText.getText().toString());

        // one character before the cursor goes as a DEL key press; other deletes go on as they are
        List<String> sent = new ArrayList<>();
        // The overrides record what reaches them instead of editing anything, so the test sees
        // exactly what the proxy forwards; true makes it a full editor connection.
        InputConnection target = new BaseInputConnection(editText, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                sent.add(event.getAction() + ":" + event.getKeyCode());
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int before, int after) {
                sent.add("delete " + before + "," + after);
                return true;
            }
        };
        TextAreaEditText.ProxyInputConnection proxy = new TextAreaEditText.ProxyInputConnection(target, true);
        proxy.deleteSurroundingText(1, 0);
        proxy.deleteSurroundingText(2, 0);
        // The single-character delete arrives as a DEL down followed by a DEL up, and the
        // two-character delete arrives unchanged, in that order.
        assertEquals(List.of(KeyEvent.ACTION_DOWN + ":" + KeyEvent.KEYCODE_DEL, KeyEvent.ACTION_UP + ":" + KeyEvent.KEYCODE_DEL,
                "delete 2,0"), sent);
        host.close();
    }
}
