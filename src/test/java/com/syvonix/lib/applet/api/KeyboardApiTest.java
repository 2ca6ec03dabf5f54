/*
 * Exercises the keyboard calls from both sides of a launched applet: call reaches the service,
 * callPage the page, and the test plays the user by appending text, pressing editor actions and
 * clicking the confirm bar. Results are read from three places: the bridge answers, events awaited
 * from the service, and the scripts ScriptLog records as run in the page's web view. Timed focus
 * and posted work happen only once the main looper is idled, so each step that depends on them
 * idles before asserting.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.input.editor.TextEditorEditText;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.utils.keyboard.KeyboardHeightProviderBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;
import java.util.List;

/** The keyboard calls of a launched applet's page script and service (KeyboardApi, the page's native editors). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class KeyboardApiTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * The scripts the page's web view was asked to run, as recorded by the ScriptLog shadow;
     * events sent to the page are looked for here.
     */
    private List<String> pageScripts() {
        return ScriptLog.of((WebView) host.page().getPageWebView().getWebView());
    }

    /**
     * Robolectric's view of the input method manager, which records whether the soft input is
     * shown.
     */
    private ShadowInputMethodManager ime() {
        return shadowOf((InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @Test
    public void theServicesShowKeyboardTogglesTheSoftInputWithoutAnAnswer() throws Exception {
        assertFalse(ime().isSoftInputVisible());
        // The service's showKeyboard gives no answer at all, yet the soft input comes up.
        assertNull(host.call("showKeyboard", "{}"));
        assertTrue(ime().isSoftInputVisible());
        // A second call toggles rather than shows: the soft input goes from visible to hidden.
        host.call("showKeyboard", "{}");
        assertFalse(ime().isSoftInputVisible());
    }

    @Test
    public void thePagesInputGetsANativeEditorWhoseTypingConfirmAndBlurReachThePage() throws Exception {
        PageCore page = host.page();
        String show = "{\"inputId\":7,\"defaultValue\":\"ab\",\"maxLength\":5,\"password\":true,\"type\":\"text\","
                + "\"confirmType\":\"send\",\"focus\":true,\"placeholder\":\"name\",\"adjustPosition\":true,"
                + "\"style\":{\"left\":10,\"top\":20,\"width\":100,\"height\":30,\"marginBottom\":0,\"color\":\"#ff0000\",\"fontSize\":14,\"textAlign\":\"left\"}}";
        // The page's answer only echoes the inputId.
        assertEquals("{\"inputId\":7}", host.callPage("showKeyboard", show).toString());
        TextEditorEditText editor = (TextEditorEditText) page.getTextEditorManager().showInput(show);
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editor.getLayoutParams();
        // Style values are dp and become pixels rounded to nearest: left 10 at density 1.5 gives
        // (int) (15 + 0.5) = 15.
        assertEquals(List.of((int) (10 * density + 0.5f), (int) (20 * density + 0.5f), (int) (100 * density + 0.5f)), List.of(lp.leftMargin, lp.topMargin, lp.width));
        assertEquals("ab", editor.getText().toString());
        assertEquals("name", editor.getHint().toString());
        // password true with type text gives the text class plus the password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.getInputType());
        // Only the action bits are compared, since the IME options may carry other flags;
        // confirmType send maps to IME_ACTION_SEND.
        assertEquals(EditorInfo.IME_ACTION_SEND, editor.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // the first focus comes 300 ms after the editor is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(editor.hasFocus());
        // Focusing also records 7 as the page's current input id.
        assertEquals(7L, page.getCurrentInputId());

        // typing goes to the page and the service layer; maxLength cuts the rest
        editor.append("cdefg");
        // maxLength 5 keeps ab plus the first three appended characters, giving abcde.
        assertEquals("abcde", editor.getText().toString());
        // The trailing space in the awaited prefix matches this event name alone, not a longer
        // name that starts with it.
        assertTrue(host.awaitEvent("custom_event_setKeyboardValue ").startsWith(
                "custom_event_setKeyboardValue {\"inputId\":7,\"value\":\"abcde\",\"cursor\":5"));
        // With the cursor after the fifth character, the selection is the empty range 5 to 5.
        assertEquals("{\"start\":5,\"end\":5,\"errMsg\":\"getSelectedTextRange:ok\"}", host.callPage("getSelectedTextRange", "{}").toString());

        // the page's update: the value is set without being told back; another input's fails
        assertEquals("{\"inputId\":7}", host.callPage("updateInput", "{\"inputId\":7,\"value\":\"xy\"}").toString());
        assertEquals("xy", editor.getText().toString());
        // Only a shown input can be updated; id 8 was never shown.
        assertEquals("updateInput:fail", host.callPage("updateInput", "{\"inputId\":8,\"value\":\"z\"}").getString("errMsg"));
        // the service's update names the page by its web view id
        assertEquals("updateNativeInput:ok", host.call("updateNativeInput",
                "{\"webviewId\":" + page.getViewId() + ",\"inputId\":7,\"value\":\"xyz\"}").getString("errMsg"));
        assertEquals("xyz", editor.getText().toString());

        // the confirm key: the page gets the value; without confirmHold editing ends (blur: complete)
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The blur after the confirm is posted, so the looper must run before focus is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.hasFocus());
        assertTrue(pageScripts().stream().anyMatch(s -> s.contains("custom_event_onKeyboardComplete") && s.contains("\"value\":\"xyz\"")));

        // Invoked directly on the page bridge without reading an answer; the removal is posted,
        // hence the idle before checking the parent.
        host.pageBridge().invokeHandler("removeNativeInput", "{\"inputId\":7}", 90);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(editor.getParent());
        // Once removed, the id is unknown, so a second removal fails.
        assertEquals("removeNativeInput:fail", host.callPage("removeNativeInput", "{\"inputId\":7}").getString("errMsg"));
    }

    @Test
    public void hideKeyboardHidesTheFocusedInputsSoftInputAndWithoutOneThereIsNoRange() throws Exception {
        // Before any input has focus there is no range, and the answer carries only the reason.
        assertEquals("{\"errMsg\":\"no focused input\"}", host.callPage("getSelectedTextRange", "{}").toString());
        host.callPage("showKeyboard", "{\"inputId\":7,\"defaultValue\":\"abc\",\"focus\":true,\"type\":\"text\","
                + "\"style\":{\"left\":0,\"top\":0,\"width\":100,\"height\":30,\"color\":\"#000000\",\"fontSize\":14,\"textAlign\":\"left\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ime().isSoftInputVisible());
        // the keyboard comes up (the screen's height measure)
        ((KeyboardHeightProviderBase) host.page().getKeyboardHeightProvider()).dispatchHeightChange(800, 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        // the window's focus as the system tells it (Robolectric's activity keeps none of its own)
        shadowOf(host.getActivity()).setCurrentFocus(host.getActivity().getWindow().getDecorView().findFocus());
        // hideKeyboard finds the input through the activity's current focus set just above.
        assertEquals("hideKeyboard:ok", host.callPage("hideKeyboard", "{}").getString("errMsg"));
        assertFalse(ime().isSoftInputVisible());
    }

    @Test
    public void aTextAreasEditorRidesOnTheKeyboardWithItsConfirmBar() throws Exception {
        PageCore page = host.page();
        // textarea_showKeyboard answers like the input's, with only the inputId.
        assertEquals("{\"inputId\":3}", host.callPage("textarea_showKeyboard", "{\"inputId\":3,\"defaultValue\":\"hi\",\"showConfirmBar\":true,\"focus\":true,"
                + "\"style\":{\"left\":0,\"top\":0,\"width\":200,\"height\":60,\"color\":\"#000000\",\"fontSize\":14,\"textAlign\":\"left\"}}").toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3L, page.getCurrentInputId());

        // the keyboard comes up (800 px): the confirm bar shows on it and the page learns the height, bar included, in dp
        ((KeyboardHeightProviderBase) page.getKeyboardHeightProvider()).dispatchHeightChange(800, 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Visibility is read from the bar's parent, which is what gets shown.
        assertEquals(View.VISIBLE, ((View) page.getTextAreaConfirmBar().getParent()).getVisibility());
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        // The height sent to the page adds the bar's pixel height to the keyboard's 800 px and
        // divides by density, truncated: a 40 px bar at density 2 gives (800 + 40) / 2 = 420.
        int dp = (int) ((800 + page.getTextAreaConfirmBarManager().getBarHeight()) / density);
        assertTrue(pageScripts().stream().anyMatch(s -> s.contains("custom_event_onKeyboardShow") && s.contains("\"height\":" + dp)));

        // the bar's "done" confirms the text area's value
        page.getTextAreaConfirmBar().findViewById(R.id.tvComplete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageScripts().stream().anyMatch(s -> s.contains("custom_event_onKeyboardConfirm") && s.contains("\"value\":\"hi\"")));
        // Id 9 was never shown, so removing it fails.
        assertEquals("removeNativeTextArea:fail", host.callPage("removeNativeTextArea", "{\"inputId\":9}").getString("errMsg"));
    }
}
