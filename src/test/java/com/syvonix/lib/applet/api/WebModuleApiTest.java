package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.sdk.api.AppletConfigHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 22: a <web-view> page's JSSDK calls (invokeMiniProgramAPI by its inner name, jssdkConfig), through the service layer. */
@RunWith(RobolectricTestRunner.class)
public class WebModuleApiTest {

    /** The host app's own API (FinAppClient.extensionApiManager), played by the test: it answers with what it got. */
    private static final class EchoApi extends BaseApi {
        EchoApi() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public String[] apis() {
            return new String[] {"echo"};
        }

        @Override
        public void invoke(String event, JSONObject param, ICallback callback) {
            callback.onSuccess(param);
        }
    }

    @Test
    public void invokeMiniProgramApiReachesTheBuiltInAndTheHostAppsHandlersByName() throws Exception {
        FinAppClient.getExtensionApiManager().registerApi(new EchoApi());
        try {
            LegacyBridgeHost host = new LegacyBridgeHost(null);
            String call = "invokeMiniProgramAPI";
            assertEquals("invokeMiniProgramAPI:ok", host.call(call, "{\"name\":\"setStorage\",\"arg\":{\"key\":\"k\",\"data\":\"v\"}}").getString("errMsg"));
            assertEquals("v", host.call(call, "{\"name\":\"getStorage\",\"arg\":{\"key\":\"k\"}}").getString("data"));
            assertTrue(host.call(call, "{\"name\":\"getEnv\"}").getBoolean("miniprogram"));
            // the host app's API is answered under the bridge's name, the call marked as the JSSDK's
            JSONObject echo = host.call(call, "{\"name\":\"echo\",\"arg\":{\"x\":1}}");
            assertEquals("invokeMiniProgramAPI:ok", echo.getString("errMsg"));
            assertEquals(1, echo.getInt("x"));
            assertTrue(echo.getBoolean("invokeByJSSDK"));
            // an unknown name, and none, fail
            assertEquals("invokeMiniProgramAPI:fail", host.call(call, "{\"name\":\"nope\"}").getString("errMsg"));
            assertEquals("invokeMiniProgramAPI:fail", host.call(call, "{\"arg\":{}}").getString("errMsg"));
        } finally {
            FinAppClient.getExtensionApiManager().getRegisteredApis().remove("echo");
        }
    }

    @Test
    public void jssdkConfigComesFromTheHostAppsConfigHandlerAndFailsWithoutOne() throws Exception {
        LegacyBridgeHost host = new LegacyBridgeHost(null);
        FinAppProcessClient.INSTANCE.setAppletConfigHandler(null);
        assertEquals("code=-1, message=no config handler", host.call("jssdkConfig", "{\"url\":\"https://h5.test/\"}").getString("errMsg"));

        FinAppProcessClient.INSTANCE.setAppletConfigHandler(new AppletConfigHandler() {
            @Override
            public void getJSSDKConfig(JSONObject params, IAppletHandler.IAppletCallback callback) {
                try {
                    callback.onSuccess(new JSONObject().put("signature", "s-" + params.getString("url")));
                } catch (Exception e) {
                    callback.onFailure();
                }
            }
        });
        try {
            JSONObject answer = host.call("jssdkConfig", "{\"url\":\"https://h5.test/\"}");
            assertEquals("jssdkConfig:ok", answer.getString("errMsg"));
            assertEquals("s-https://h5.test/", answer.getJSONObject("data").getString("signature"));
        } finally {
            FinAppProcessClient.INSTANCE.setAppletConfigHandler(null);
        }
    }
}
