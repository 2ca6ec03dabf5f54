package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import com.syvonix.lib.applet.page.components.keyboard.IDKeyboard;
import com.syvonix.lib.applet.utils.keyboard.KeyboardHeightProviderBase;
import com.syvonix.lib.applet.R;
import android.view.View;
import com.syvonix.lib.applet.packagemanager.PackageManager2;
import java.util.List;
import java.time.Duration;
import com.syvonix.lib.applet.service.AppServiceView;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.input.editor.TextEditorEditText;
import android.widget.FrameLayout;
import android.view.inputmethod.EditorInfo;
import android.text.InputType;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageCoreTest;
import com.syvonix.lib.applet.page.view.webview.FinWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowWebView;

/** The keyboard calls of a page's script (KeyboardApi), in the applet screen opened behind the sdk-key check. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardApiTest {

    @Test
    public void theServicesShowKeyboardTogglesTheSoftInputWithoutAnAnswer() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        ShadowInputMethodManager ime = shadowOf((InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        assertFalse(ime.isSoftInputVisible());
        assertNull(host.call("showKeyboard", "{}"));
        assertTrue(ime.isSoftInputVisible());
        host.call("showKeyboard", "{}");
        assertFalse(ime.isSoftInputVisible());
    }

    private static String call(PageCore page, String event, String params, int id) {
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
        ((JsInterface) web.getJavascriptInterface(FinWebView.JS_INTERFACE_NAME)).invokeHandler(event, params, id);
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    private static PageCore page(RecordingHost host) {
        // the page layer's handlers, as the applet's loader makes them
        ApiRegistry apis = new ApiRegistry(host, null);
        apis.initialize();
        host.getFinContext().setPackageManager(new PackageManager2(host.getActivity(), host));
        PageStack pages = new PageStack(host, apis, new AppServiceView(host));
        host.container = pages;
        host.containerView().addView(pages);
        host.getAppConfig().initConfig(host.getActivity(), host, "{\"pages\":[\"pages/index\"]}");
        pages.dispatchEvent("appLaunch", "{\"url\":\"/pages/index\"}", false, new RecordingCallback());
        return pages.getCurrentPage();
    }

    @Test
    public void thePagesInputGetsANativeEditorWhoseTypingConfirmAndBlurReachThePage() {
        RecordingHost host = PageCoreTest.host();
        PageCore page = page(host);
        String show = "{\"inputId\":7,\"defaultValue\":\"ab\",\"maxLength\":5,\"password\":true,\"type\":\"text\","
                + "\"confirmType\":\"send\",\"focus\":true,\"placeholder\":\"name\",\"adjustPosition\":true,"
                + "\"style\":{\"left\":10,\"top\":20,\"width\":100,\"height\":30,\"marginBottom\":0,\"color\":\"#ff0000\",\"fontSize\":14,\"textAlign\":\"left\"}}";
        assertTrue(call(page, "showKeyboard", show, 1).endsWith("(1,{\"inputId\":7})"));
        TextEditorEditText editor = (TextEditorEditText) page.getTextEditorManager().showInput(show);
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editor.getLayoutParams();
        assertEquals(List.of((int) (10 * density + 0.5f), (int) (20 * density + 0.5f), (int) (100 * density + 0.5f)), List.of(lp.leftMargin, lp.topMargin, lp.width));
        assertEquals("ab", editor.getText().toString());
        assertEquals("name", editor.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.getInputType());
        assertEquals(EditorInfo.IME_ACTION_SEND, editor.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // the first focus comes 300 ms after the editor is made
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(editor.hasFocus());
        assertEquals(7L, page.getCurrentInputId());

        // typing goes to the page and the service layer; maxLength cuts the rest
        editor.append("cdefg");
        assertEquals("abcde", editor.getText().toString());
        assertTrue(host.serviceEvents.get(host.serviceEvents.size() - 1).startsWith(
                "custom_event_setKeyboardValue {\"inputId\":7,\"value\":\"abcde\",\"cursor\":5"));
        assertTrue(call(page, "getSelectedTextRange", "{}", 2).endsWith("(2,{\"start\":5,\"end\":5,\"errMsg\":\"getSelectedTextRange:ok\"})"));

        // the page's update: the value is set without being told back; another input's fails
        assertTrue(call(page, "updateInput", "{\"inputId\":7,\"value\":\"xy\"}", 3).endsWith("(3,{\"inputId\":7})"));
        assertEquals("xy", editor.getText().toString());
        assertTrue(call(page, "updateInput", "{\"inputId\":8,\"value\":\"z\"}", 4).endsWith("(4,{\"errMsg\":\"updateInput:fail\"})"));
        // the service's update names the page by its web view id (KeyboardApi)
        assertTrue(call(page, "updateNativeInput", "{\"webviewId\":" + page.getViewId() + ",\"inputId\":7,\"value\":\"xyz\"}", 7)
                .endsWith("(7,{\"errMsg\":\"updateNativeInput:ok\"})"));
        assertEquals("xyz", editor.getText().toString());

        // the confirm key: the page gets the value; without confirmHold editing ends (blur: complete)
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
        editor.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.hasFocus());
        assertTrue(web.getLastEvaluatedJavascript().contains("custom_event_onKeyboardComplete"));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"value\":\"xyz\""));

        call(page, "removeNativeInput", "{\"inputId\":7}", 5);
        assertNull(editor.getParent());
        assertTrue(call(page, "removeNativeInput", "{\"inputId\":7}", 6).endsWith("(6,{\"errMsg\":\"removeNativeInput:fail\"})"));
    }

    @Test
    public void aTextAreasEditorRidesOnTheKeyboardWithItsConfirmBar() {
        RecordingHost host = PageCoreTest.host();
        PageCore page = page(host);
        page.onShow(); // as the applet screen's page-change listener shows the top page
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
        assertTrue(call(page, "textarea_showKeyboard", "{\"inputId\":3,\"defaultValue\":\"hi\",\"showConfirmBar\":true,\"focus\":true,"
                + "\"style\":{\"left\":0,\"top\":0,\"width\":200,\"height\":60,\"color\":\"#000000\",\"fontSize\":14,\"textAlign\":\"left\"}}", 1)
                .endsWith("(1,{\"inputId\":3})"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3L, page.getCurrentInputId());

        // the keyboard comes up (800 px): the confirm bar shows on it and the page learns the height, bar included, in dp
        ((KeyboardHeightProviderBase) page.getKeyboardHeightProvider()).dispatchHeightChange(800, 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ((View) page.getTextAreaConfirmBar().getParent()).getVisibility());
        float density = host.getActivity().getResources().getDisplayMetrics().density;
        int dp = (int) ((800 + page.getTextAreaConfirmBarManager().getBarHeight()) / density);
        assertTrue(web.getLastEvaluatedJavascript().contains("custom_event_onKeyboardShow"));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"height\":" + dp));

        // the bar's "done" confirms the text area's value
        page.getTextAreaConfirmBar().findViewById(R.id.tvComplete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("custom_event_onKeyboardConfirm"));
        assertTrue(web.getLastEvaluatedJavascript().contains("\"value\":\"hi\""));
        assertTrue(call(page, "removeNativeTextArea", "{\"inputId\":9}", 2).endsWith("(2,{\"errMsg\":\"removeNativeTextArea:fail\"})"));
    }

    @Test
    public void anIdCardInputTypesOnTheScreensIdKeyboard() {
        RecordingHost host = PageCoreTest.host();
        PageCore page = page(host);
        String show = "{\"inputId\":5,\"defaultValue\":\"\",\"maxLength\":18,\"password\":false,\"type\":\"idcard\",\"focus\":true,"
                + "\"style\":{\"left\":0,\"top\":0,\"width\":100,\"height\":30,\"color\":\"#000000\",\"fontSize\":14,\"textAlign\":\"left\"}}";
        call(page, "showKeyboard", show, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        IDKeyboard keyboard = host.getIDKeyboard();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        keyboard.findViewById(R.id.b1).performClick();
        keyboard.findViewById(R.id.bX).performClick();
        TextEditorEditText editor = (TextEditorEditText) page.getTextEditorManager().showInput(show);
        assertEquals("1X", editor.getText().toString());
        // editing ends: the ID keyboard goes
        editor.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, keyboard.getVisibility());
    }
}
