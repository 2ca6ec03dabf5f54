package com.syvonix.lib.applet.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syvonix.lib.applet.jsbridge.JsInterface;
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryManager;
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryView;
import com.syvonix.lib.applet.main.host.RecordingHost;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.page.PageCoreTest;
import com.syvonix.lib.applet.page.view.webview.FinWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A page's keyboard accessories, from the page's script (in the applet screen opened behind the sdk-key check). */
@RunWith(RobolectricTestRunner.class)
public class KeyboardAccessoryTest {

    private static String call(PageCore page, String event, String params, int id) {
        ShadowWebView web = shadowOf((android.webkit.WebView) page.getPageWebView().getWebView());
        ((JsInterface) web.getJavascriptInterface(FinWebView.JS_INTERFACE_NAME)).invokeHandler(event, params, id);
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastEvaluatedJavascript().replace("javascript:FinChatJSBridge.invokeCallbackHandler(" + id + ",", "");
    }

    @Test
    public void thePageInsertsUpdatesAndRemovesAnAccessoryOfItsInput() {
        RecordingHost host = PageCoreTest.host();
        PageCore page = new PageCore(host.getActivity(), host, null, "pages/index/index.html");
        host.getActivity().setContentView(page);
        KeyboardAccessoryManager accessories = page.getKeyboardAccessoryManager();

        assertEquals("{\"errMsg\":\"insertKeyboardAccessory:ok\"})",
                call(page, "insertKeyboardAccessory", "{\"inputId\":3,\"id\":\"a\",\"style\":{\"height\":250}}", 1));
        KeyboardAccessoryView view = accessories.getKeyboardAccessory(3);
        assertTrue(page.findViewWithTag("a") == view);
        // its input has no focus: it waits hidden, its height the style's (at most 200 dp)
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(200 * (int) host.getActivity().getResources().getDisplayMetrics().density, view.getLayoutParams().height);

        // the input's keyboard shows it (the editors' call), lifted by the keyboard's height; another input's shows none
        assertFalse(accessories.showKeyboardAccessory(4, 300));
        assertTrue(accessories.showKeyboardAccessory(3, 300));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(300, ((android.widget.FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin);

        assertEquals("{\"errMsg\":\"updateKeyboardAccessory:ok\"})",
                call(page, "updateKeyboardAccessory", "{\"inputId\":3,\"id\":\"a\",\"style\":{\"height\":40}}", 2));
        assertEquals(40 * (int) host.getActivity().getResources().getDisplayMetrics().density, view.getLayoutParams().height);
        assertEquals("{\"errMsg\":\"updateKeyboardAccessory:fail The keyboard-accessory was not found\"})",
                call(page, "updateKeyboardAccessory", "{\"inputId\":3,\"id\":\"b\"}", 3));
        assertEquals("{\"errMsg\":\"insertKeyboardAccessory:fail Params is \"})",
                call(page, "insertKeyboardAccessory", "", 4));

        assertEquals("{\"errMsg\":\"removeKeyboardAccessory:ok\"})",
                call(page, "removeKeyboardAccessory", "{\"inputId\":3,\"id\":\"a\"}", 5));
        assertNull(page.findViewWithTag("a"));
        assertNull(accessories.getKeyboardAccessory(3));
        assertEquals(0, accessories.getKeyboardAccessoryHeight());
    }
}
