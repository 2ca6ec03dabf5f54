package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
    public void thePagesKeyboardCallsToggleTheSoftInputAndAnswerThePage() {
        RecordingHost host = PageCoreTest.host();
        ApiHost apis = new ApiHost(host, null);
        apis.initialize();
        PageCore page = new PageCore(host.getActivity(), host, apis, "pages/index/index.html");
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
        JsInterface js = (JsInterface) web.getJavascriptInterface(FinWebView.JS_INTERFACE_NAME);
        ShadowInputMethodManager ime = shadowOf((InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));

        // showKeyboard shows the soft input (a second call hides it again) and gets no answer
        assertFalse(ime.isSoftInputVisible());
        assertNull(js.invokeHandler("showKeyboard", "{}", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ime.isSoftInputVisible());
        assertNull(web.getLastEvaluatedJavascript());
        js.invokeHandler("showKeyboard", "{}", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ime.isSoftInputVisible());

        js.invokeHandler("hideKeyboard", "{}", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(3,{\"errMsg\":\"hideKeyboard:ok\"})",
                web.getLastEvaluatedJavascript());
        // no native editor has the focus, so there is no selection to tell
        js.invokeHandler("getSelectedTextRange", "{}", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(4,{\"errMsg\":\"no focused input\"})",
                web.getLastEvaluatedJavascript());
    }
}
