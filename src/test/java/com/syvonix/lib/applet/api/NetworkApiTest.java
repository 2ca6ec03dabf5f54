package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * request, uploadFile and downloadFile of a launched applet against a server on this machine, one
 * of the domains the store lists for the applet (its record's runtimeDomain: http://127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class NetworkApiTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own server and queued
     * responses don't carry over.
     */
    private final MockWebServer server = new MockWebServer();
    private BridgeHost host;
    private String base;

    @Before
    public void open() throws Exception {
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        host = new BridgeHost();
    }

    @After
    public void close() throws Exception {
        host.close();
        server.shutdown();
    }

    private static String param(String json) {
        // Every single quote becomes a double quote, so a quote escaped with a backslash stays
        // escaped inside a JSON string; that is how data below carries the text {"q":2} as a
        // string.
        return json.replace('\'', '"');
    }

    @Test
    public void requestSendsHeadersAndBodyAndAnswersWithTheResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}").addHeader("Set-Cookie", "k=v").addHeader("X-Id", "7"));
        JSONObject answer = host.await("request", param("{'url':'" + base + "/api','method':'POST','taskId':'t1',"
                + "'header':{'content-type':'application/json','X-Key':'s','Cookie':'c=1'},'data':'{\\'q\\':2}'}"));
        RecordedRequest seen = server.takeRequest();
        assertEquals("POST", seen.getMethod());
        assertEquals("{\"q\":2}", seen.getBody().readUtf8());
        assertEquals("s", seen.getHeader("X-Key"));
        assertEquals("c=1", seen.getHeader("Cookie"));
        // A browser-like User-Agent is sent even though the applet set none.
        assertTrue(seen.getHeader("User-Agent").startsWith("Mozilla/5.0 (Linux; Android"));
        assertEquals("request:ok", answer.getString("errMsg"));
        assertEquals(200, answer.getInt("statusCode"));
        assertEquals("{\"a\":1}", answer.getString("data"));
        assertEquals("7", answer.getJSONObject("header").getString("X-Id"));
        // Set-Cookie values also come back as entries of a cookies array.
        assertEquals("k=v", answer.getJSONArray("cookies").getString(0));
        assertTrue(answer.getJSONObject("profile").has("fetchStart"));
        // The event text is onTaskHeadersReceived plus one space, 22 characters, before its JSON.
        JSONObject headers = new JSONObject(host.awaitEvent("onTaskHeadersReceived").substring(22));
        assertEquals("t1", headers.getString("taskId"));
        assertEquals(200, headers.getInt("statusCode"));
    }

    @Test
    public void aCellularRequestReleasesTheNetworkItWasHanded() throws Exception {
        server.enqueue(new MockResponse().setBody("cell"));
        ShadowConnectivityManager manager = Shadows.shadowOf((ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        // With Wi-Fi as the active network, the cellular network can only be reached through the
        // network request forceCellularNetwork makes.
        manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network cellular = ShadowNetwork.newInstance(7);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        manager.addNetwork(cellular, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        manager.setNetworkCapabilities(cellular, capabilities);

        // start returns the callback id without waiting, so the network can be handed over before
        // the answer is awaited.
        int id = host.start("request", param("{'url':'" + base + "/c','forceCellularNetwork':true}"));
        // The system finds the cellular network; a later onAvailable (the network lost and found again) must not send the request twice.
        manager.getNetworkCallbacks().iterator().next().onAvailable(cellular);
        assertEquals("cell", host.awaitAnswer(id).getString("data"));
        // No network callback remains once the answer is in, which shows the request was released.
        assertTrue(manager.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void requestTellsATimeout() throws Exception {
        // Headers are held back 2 s, well past the 300 ms timeout, so the call fails with time
        // out.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        assertEquals("time out", host.await("request", param("{'url':'" + base + "/slow','timeout':300}")).getString("errMsg"));
    }

    @Test
    public void requestGivesArrayBuffersAndChunks() throws Exception {
        server.enqueue(new MockResponse().setBody("AB"));
        // An arraybuffer body comes back as its byte values: A and B are 65 and 66.
        assertEquals("[65, 66]", host.await("request",
                param("{'url':'" + base + "/b','responseType':'arraybuffer'}")).getString("data"));
        server.enqueue(new MockResponse().setBody("CD"));
        JSONObject answer = host.await("request", param("{'url':'" + base + "/c','enableChunked':true,'taskId':'t2'}"));
        // With chunks enabled the answer's data is empty; the bytes arrive as onTaskChunkReceived
        // events, whose prefix is 20 characters, the last one flagged isLastChunk.
        assertEquals("", answer.getString("data"));
        JSONObject chunk = new JSONObject(host.awaitEvent("onTaskChunkReceived").substring(20));
        assertEquals("t2", chunk.getString("taskId"));
        assertEquals("[67, 68]", chunk.getString("data"));
        assertTrue(new JSONObject(host.awaitEvent("onTaskChunkReceived").substring(20)).getBoolean("isLastChunk"));
    }

    @Test
    public void uploadSendsTheFileAsAFormPartWithProgress() throws Exception {
        File file = new File(host.getActivity().getCacheDir(), "up.txt");
        // The file lives in the cache folder and is passed as file: followed by its absolute path.
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setBody("stored"));
        JSONObject answer = host.await("uploadFile", param("{'url':'" + base + "/up','filePath':'file:" + file.getAbsolutePath()
                + "','name':'doc','taskId':'u1','formData':{'kind':'text'}}"));
        assertEquals("uploadFile:ok", answer.getString("errMsg"));
        assertEquals("stored", answer.getString("data"));
        String body = server.takeRequest().getBody().readUtf8();
        // formData fields become their own form parts beside the file's part, which takes its
        // field name from name and its filename from the file.
        assertTrue(body, body.contains("name=\"kind\"") && body.contains("text"));
        assertTrue(body, body.contains("name=\"doc\"; filename=\"up.txt\"") && body.contains("hello"));
        // onTaskProgressUpdate plus a space is 21 characters; the first progress event read for
        // this five-byte file already reports 100.
        JSONObject progress = new JSONObject(host.awaitEvent("onTaskProgressUpdate").substring(21));
        assertEquals("u1", progress.getString("taskId"));
        assertEquals(100, progress.getInt("progress"));
        // localhost is not in the domain list though it names the same machine, and this error
        // wins over the missing file:/x.
        assertEquals("uploadFile:fail url not in domain list",
                host.call("uploadFile", param("{'url':'http://localhost:1/up','filePath':'file:/x','name':'doc'}")).getString("errMsg"));
    }

    @Test
    public void uploadRefusesARelativePathOutOfTheAppletsFolder() throws Exception {
        // ../x from the source folder names a real file just outside it.
        File outside = new File(host.app.getAppConfig().getMiniAppSourcePath(host.getActivity()), "../x");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // A relative path leading out of the applet's folder is answered as if the file didn't
        // exist, and no request is sent.
        assertEquals("file not exists", host.await("uploadFile",
                param("{'url':'" + base + "/up','filePath':'../x','name':'doc'}")).getString("errMsg"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void downloadSavesToATempFileOrTheGivenUserPath() throws Exception {
        server.enqueue(new MockResponse().setBody("data1").addHeader("Content-Type", "text/plain"));
        JSONObject temp = host.await("downloadFile", param("{'url':'" + base + "/f.txt','taskId':'d1'}"));
        assertEquals("downloadFile:ok", temp.getString("errMsg"));
        assertTrue(temp.getString("tempFilePath"), temp.getString("tempFilePath").matches("finfile://tmp_\\w+\\.txt"));
        assertEquals("d1", new JSONObject(host.awaitEvent("onTaskProgressUpdate").substring(21)).getString("taskId"));
        server.enqueue(new MockResponse().setBody("data2"));
        JSONObject kept = host.await("downloadFile", param("{'url':'" + base + "/g','filePath':'finfile://usr/dl/g.bin'}"));
        assertEquals("finfile://usr/dl/g.bin", kept.getString("filePath"));
        // Other finfile folders such as tmp/ refuse the write, and the error quotes the path.
        assertEquals("permission denied, open finfile://tmp/x",
                host.call("downloadFile", param("{'url':'" + base + "/g','filePath':'finfile://tmp/x'}")).getString("errMsg"));
    }
}
