/*
 * Checks the SDK's HTTP layer against a loopback HttpServer that records the path and headers of
 * the latest request and answers each one with 200 and an empty JSON object. The interceptor tests
 * build an OkHttp client holding only StoreConfigInterceptor and pass a store config as JSON in
 * the fin-applet-store-config-json header. Their assertions expect the request to reach the
 * configured server with its path kept, the mop- headers added and that config header stripped.
 * The other tests cover ApiClientManager's Retrofit client for the first store of the global app
 * config, SignatureUtils' signing and FinRequestManager's per-key deduplication.
 */
package com.syvonix.lib.applet.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.request.FinRequestManager;
import com.syvonix.lib.applet.request.KeyedRequest;
import com.syvonix.lib.applet.utils.HashUtils;
import com.syvonix.lib.applet.utils.SdkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/** The store interceptor, request signatures and one request per key. */
@RunWith(RobolectricTestRunner.class)
public class HttpInfrastructureTest {
    /**
     * Bound to port 0 so the system picks a free port, which local() reads back; no test depends
     * on a fixed port.
     */
    private HttpServer server;
    /**
     * Path plus query string of the latest request, overwritten on each one and null until one
     * arrives.
     */
    private String seenPath;
    private Headers seenHeaders;

    @Before
    public void startServer() throws Exception {
        // A backlog of 0 lets the JDK use its default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenPath = exchange.getRequestURI().toString();
            seenHeaders = exchange.getRequestHeaders();
            // The declared length of 2 must equal the bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            // Closing the exchange ends the response, so the client's blocking execute can return.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String local() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void send(String url, FinStoreConfig config) throws Exception {
        // A fresh client per call holding only the interceptor under test, so no other interceptor
        // touches the headers.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new StoreConfigInterceptor()).build();
        Request request = new Request.Builder().url(url)
                .header("fin-applet-store-config-json", new Gson().toJson(config)).build();
        try (Response response = client.newCall(request).execute()) {
            // try-with-resources closes the response and its body.
            assertEquals(200, response.code());
        }
    }

    @Test
    public void interceptorSendsToTheStoreWithItsHeaders() throws Exception {
        FinStoreConfig config = new FinStoreConfig();
        config.setApiServer(local());
        config.setSdkKey("key1");
        config.setCryptType("SM");
        config.setFingerprint("fp");
        // The .invalid host never resolves, so a 200 can only mean the interceptor swapped scheme,
        // host and port for apiServer while keeping the path and query.
        send("http://placeholder.invalid/api/v1/mop/runtime/app?id=1", config);

        assertEquals("/api/v1/mop/runtime/app?id=1", seenPath);
        assertEquals("key1", seenHeaders.getFirst("mop-sdk-key"));
        assertEquals("SM", seenHeaders.getFirst("mop-encryption-type"));
        assertEquals("fp", seenHeaders.getFirst("mop-sdk-fingerprint"));
        assertEquals("android_2.50.1", seenHeaders.getFirst("mop-sdk-version"));
        // The lang header follows the default locale's BCP 47 tag, e.g. "en-US".
        assertEquals(Locale.getDefault().toLanguageTag(), seenHeaders.getFirst("lang"));
        assertNull(seenHeaders.getFirst("fin-applet-store-config-json"));
    }

    @Test
    public void apmReportsGoToTheApmServer() throws Exception {
        FinStoreConfig config = new FinStoreConfig();
        // The API server is left unreachable, so this request succeeds only if the APM report path
        // is routed to apmServer instead.
        config.setApiServer("http://placeholder.invalid");
        config.setApmServer(local());
        send("http://placeholder.invalid/api/v2/mop/runtime/data-report/apm/private", config);

        assertEquals("/api/v2/mop/runtime/data-report/apm/private", seenPath);
        // No crypt type is set here, and the expected header value in that case is "MD5".
        assertEquals("MD5", seenHeaders.getFirst("mop-encryption-type"));
    }

    /** A store endpoint as the SDK's Retrofit services declare them. */
    interface Probe {
        /**
         * A relative path: the assertion below expects the client's base URL to end in
         * /api/v1/mop/, so the call lands on /api/v1/mop/runtime/ping.
         */
        @GET("runtime/ping")
        Call<ResponseBody> ping(@Header("fin-applet-store-config-json") String storeConfig);
    }

    @Test
    public void apiClientCallsTheFirstStoresServer() throws Exception {
        FinStoreConfig store = new FinStoreConfig();
        store.setApiServer(local());
        store.setSdkKey("key2");
        FinAppConfig config = new FinAppConfig();
        // An immutable list with a single store, so the first store is also the only one.
        config.setFinStoreConfigs(List.of(store));
        FinAppClient.setFinAppConfig(config);
        // Reset on both sides of the call so client state does not carry over between tests that
        // set different global configs.
        ApiClientManager.INSTANCE.reset();
        try {
            retrofit2.Response<ResponseBody> response = ApiClientManager.INSTANCE.getApiClient()
                    .create(Probe.class).ping(new Gson().toJson(store)).execute();
            assertEquals(200, response.code());
            assertEquals("/api/v1/mop/runtime/ping", seenPath);
            assertEquals("key2", seenHeaders.getFirst("mop-sdk-key"));
        } finally {
            ApiClientManager.INSTANCE.reset();
            // Clears the global config so later tests start without this store.
            FinAppClient.setFinAppConfig(null);
        }
    }

    @Test
    public void signaturesDigestTheParamsWithTheSecret() {
        // The params are joined with '&' in the given order, "&secret=" plus the secret is
        // appended, and the digest is upper-cased with Locale.ROOT so the result does not depend
        // on the default locale: "a=1","b=2" with secret "s" digests "a=1&b=2&secret=s".
        assertEquals(HashUtils.digest("a=1&b=2&secret=s").toUpperCase(Locale.ROOT),
                SignatureUtils.signParams("s", "MD5", "a=1", "b=2"));
        // Crypt type "SM" switches to SdkUtils' messageDigestBySM over the same joined string.
        assertEquals(SdkUtils.getInstance().messageDigestBySM("a=1&secret=s").toUpperCase(Locale.ROOT),
                SignatureUtils.signParams("s", "SM", "a=1"));
        // A secret already among the params is not added twice.
        assertEquals(HashUtils.digest("a=1&secret=t").toUpperCase(Locale.ROOT),
                SignatureUtils.signParams("s", "MD5", "a=1&secret=t"));
    }

    @Test
    public void requestsOfOneKeyAreSentOnce() {
        List<String> results = new ArrayList<>();
        // A one-element array, because the lambdas can only capture effectively final locals yet
        // must increment the count.
        int[] sent = {0};
        KeyedRequest<String> first = new KeyedRequest<>("k", null, callback(results, "first"));
        KeyedRequest<String> second = new KeyedRequest<>("k", null, callback(results, "second"));
        // Both requests share key "k": the first is sent, the second waits behind it and its send
        // lambda does not run, so the count stays 1.
        FinRequestManager.INSTANCE.requestWithoutDuplicate(first, () -> { sent[0]++; return Unit.INSTANCE; });
        FinRequestManager.INSTANCE.requestWithoutDuplicate(second, () -> { sent[0]++; return Unit.INSTANCE; });
        assertEquals(1, sent[0]);

        // The first one fails: the next waiting request of the key is sent in its place.
        FinRequestManager.INSTANCE.onRequestWithoutDuplicateFailure(500, "down", first, next -> { sent[0]++; return Unit.INSTANCE; });
        assertEquals(2, sent[0]);
        // The expected results show each callback fired once and in order: the first with its
        // error, the second with "ok".
        FinRequestManager.INSTANCE.onRequestWithoutDuplicateSuccess(second, "ok", 0);
        assertEquals(List.of("first:500 down", "second:ok"), results);
    }

    /**
     * Records each outcome as "name:result" or "name:code error", so order and kind of callbacks
     * compare as one list.
     */
    private static FinCallback<String> callback(List<String> results, String name) {
        return new FinCallback<String>() {
            @Override
            public void onSuccess(String result) {
                results.add(name + ":" + result);
            }

            @Override
            public void onError(int code, String error) {
                results.add(name + ":" + code + " " + error);
            }

            @Override
            public void onProgress(int status, String info) {
            }
        };
    }
}
