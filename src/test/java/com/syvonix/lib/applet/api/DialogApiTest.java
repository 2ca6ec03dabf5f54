/*
 * Opens dialogs through the bridge, finds their views by walking the window's decor view tree,
 * taps them and reads the numbered answer. find and input search depth-first. tap clicks and then
 * idles the main looper, so the click handler, the dismissal and the answer all run before the
 * asserts. ShadowDialog.getLatestDialog gives the dialog each call opened.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.widget.ModalDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** showModal and showActionSheet (DialogApi), called as the bridge calls them, answered by a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class DialogApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /** The shown view of [dialog] whose text is [text]. */
    private static TextView viewWithText(Dialog dialog, String text) {
        TextView found = find(dialog.getWindow().getDecorView(), text);
        // Fails the test, naming the text, when no visible view matches.
        assertTrue("no " + text, found != null);
        return found;
    }

    /**
     * Depth-first search that returns the first visible TextView whose text equals text, or null.
     * EditText is excluded because it is a TextView subclass and would match typed text.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())
                && view.getVisibility() == View.VISIBLE) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first EditText found depth-first, or null.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(View view) {
        view.performClick();
        // Idling runs the work the click posted, such as the dismissal and the answer, before the
        // next assert.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aModalAnswersItsConfirmOrItsCancel() throws Exception {
        // A modal answers only after a tap, so the call itself returns null.
        assertNull(host.call("showModal", "{\"title\":\"Delete\",\"content\":\"Sure?\"}"));
        Dialog modal = ShadowDialog.getLatestDialog();
        assertTrue(modal instanceof ModalDialog);
        viewWithText(modal, "Sure?");
        // With no confirmText, the confirm button shows the library's own confirm string.
        tap(viewWithText(modal, host.getActivity().getString(R.string.fin_applet_confirm)));
        JSONObject answer = new JSONObject(host.answer(1));
        assertTrue(answer.getBoolean("confirm"));
        assertFalse(answer.getBoolean("cancel"));
        // A modal that is not editable answers without a content key.
        assertFalse(answer.has("content"));
        assertFalse(modal.isShowing());

        // cancelText relabels the cancel button, so the tap looks for "No".
        host.call("showModal", "{\"content\":\"Sure?\",\"cancelText\":\"No\",\"cancelColor\":\"#FF0000\"}");
        tap(viewWithText(ShadowDialog.getLatestDialog(), "No"));
        answer = new JSONObject(host.answer(2));
        assertFalse(answer.getBoolean("confirm"));
        assertTrue(answer.getBoolean("cancel"));
    }

    @Test
    public void anEditableModalWithoutCancelAnswersWhatWasTyped() throws Exception {
        host.call("showModal", "{\"editable\":true,\"placeholderText\":\"Name\",\"showCancel\":false,\"confirmText\":\"Save\"}");
        Dialog modal = ShadowDialog.getLatestDialog();
        // With showCancel false there is no visible cancel button, so find returns null.
        assertNull(find(modal.getWindow().getDecorView(), host.getActivity().getString(R.string.fin_applet_cancel)));
        EditText input = input(modal.getWindow().getDecorView());
        assertEquals("Name", input.getHint().toString());
        // The typed text comes back as content in the answer.
        input.setText("Ann");
        tap(viewWithText(modal, "Save"));
        JSONObject answer = new JSONObject(host.answer(1));
        assertTrue(answer.getBoolean("confirm"));
        assertEquals("Ann", answer.getString("content"));
    }

    @Test
    public void anActionSheetAnswersTheTappedItemAndFailsOnCancel() throws Exception {
        assertNull(host.call("showActionSheet", "{\"alertText\":\"Share to\",\"itemList\":[\"Mail\",\"Chat\"],\"itemColor\":\"#00FF00\"}"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheet);
        viewWithText(sheet, "Share to");
        tap(viewWithText(sheet, "Chat"));
        // tapIndex is zero-based: Chat, the second item, is 1.
        assertEquals(1, new JSONObject(host.answer(1)).getInt("tapIndex"));
        assertFalse(sheet.isShowing());

        // Its own cancel item, and a sheet closed by the back key, fail as cancelled.
        host.call("showActionSheet", "{\"itemList\":[\"Mail\"]}");
        // The sheet adds its own cancel item, labelled with the library's cancel string, even
        // though itemList holds only Mail.
        tap(viewWithText(ShadowDialog.getLatestDialog(), host.getActivity().getString(R.string.fin_applet_cancel)));
        assertTrue(new JSONObject(host.answer(2)).getString("errMsg").contains("cancel"));
        host.call("showActionSheet", "{\"itemList\":[\"Mail\"]}");
        // cancel() does what the back key does; idling lets the cancel listener send its answer.
        ShadowDialog.getLatestDialog().cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new JSONObject(host.answer(3)).getString("errMsg").contains("cancel"));
    }

    @Test
    public void anActionSheetWithoutItemsShowsNothing() throws Exception {
        // Without items no sheet is shown, so the latest dialog stays the same object as before.
        Dialog before = ShadowDialog.getLatestDialog();
        assertNull(host.call("showActionSheet", "{\"alertText\":\"Empty\"}"));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
