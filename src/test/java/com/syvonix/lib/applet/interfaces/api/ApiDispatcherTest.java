package com.syvonix.lib.applet.interfaces.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.api.BridgeHost;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dispatcher of JS APIs by name (as the game modules are): each handler gets its parameters
 * parsed its own way (JSON, Gson), answers synchronously or through the call's callback; an
 * unknown name and unparsable JSON are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class ApiDispatcherTest {
    private BridgeHost host;

    @Before
    public void open() throws Exception {
        host = new BridgeHost();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void routesByNameWithEachHandlersParamsAndRefusesTheRest() throws Exception {
        Map<String, JsApi> handlers = new HashMap<>();
        handlers.put("echo", new JsonJsApi() {
            @Override
            public void invokeAsync(String event, JSONObject params, ICallback callback) {
                callback.onSuccess(params);
            }
        });
        handlers.put("count", new GsonJsApi<List>(List.class) {
            @Override
            public String invokeSync(String event, List params) {
                return String.valueOf(params.size());
            }
        });
        ApiDispatcher dispatcher = () -> handlers;

        assertEquals("3", dispatcher.invokeSync("count", "[1,2,3]"));
        assertNull(dispatcher.invokeSync("echo", "{}"));
        assertNull(dispatcher.invokeSync("nothing", "{}"));
        // the service layer's callback, as its registry makes it for a call of the service's JS
        ICallback callback = host.app.getAppletHome().getApisManager().new BridgeCallback(new Event("echo", "", "9"), host.app.getAppletHome().getAppService().getJSEngine());
        dispatcher.invokeAsync("echo", "{\"v\":1}", callback);
        assertEquals(1, new JSONObject(host.answer(9)).getInt("v"));

        assertThrows(ApiDispatcher.ApiNotSupportedException.class,
                () -> dispatcher.invokeAsync("nothing", "{}", callback));
        assertThrows(JSONException.class, () -> dispatcher.invokeSync("echo", "{oops"));
    }
}
