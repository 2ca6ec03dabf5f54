/*
 * Drives the applet bridge's socket calls through a BridgeHost against a MockWebServer on a random
 * local port, then reads the socket events back by name. Each test gets a fresh server and host in
 * open, and both are released in close, so the URL built from the port holds only within one test.
 * The first test follows one socket through opening, a text echo, a base64 binary echo and a
 * close, then shows a send to the closed socket is refused. The second test checks three refusals:
 * a host name, a non-socket scheme and a bad close code. It also checks what happens when the
 * server answers without upgrading.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;

import com.syvonix.lib.applet.ScriptLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

/**
 * createSocketTask, sendSocketMessage and closeSocket of a launched applet against a WebSocket
 * server on this machine, a socket domain the store lists for the applet (ws://127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptLog.class)
public class WebSocketApiTest {
    /**
     * JUnit builds a new test instance for each test method, so each test has its own server, and
     * a server is never restarted after shutdown.
     */
    private final MockWebServer server = new MockWebServer();
    private BridgeHost host;
    private String url;

    @Before
    public void open() throws Exception {
        server.start();
        url = "ws://127.0.0.1:" + server.getPort();
        host = new BridgeHost();
    }

    @After
    public void close() throws Exception {
        host.close();
        server.shutdown();
    }

    private JSONObject event(String name) throws Exception {
        // An event is read as its name, one space and a JSON object; for onSocketOpen (12
        // characters) the JSON starts at index 13, which is where substring(name.length() + 1)
        // begins.
        String e = host.awaitEvent(name + " ");
        return new JSONObject(e.substring(name.length() + 1));
    }

    /** The server side: echoes each text frame upper-cased and each binary frame as it is. */
    private static final class Echo extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Upper-casing lets the test tell the echo from what it sent: "hi" comes back as "HI".
            webSocket.send(text.toUpperCase());
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            webSocket.send(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answering the client's close with the same code and reason completes the close
            // handshake, so the client's onSocketClose reports 3001 and "done".
            webSocket.close(code, reason);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
        }
    }

    @Test
    public void aSocketOpensExchangesTextAndBytesAndCloses() throws Exception {
        // Each enqueued response serves one connection; this one upgrades it to a WebSocket that
        // Echo handles.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new Echo()));
        assertEquals("createSocketTask:ok", host.call("createSocketTask", "{\"socketId\":\"s1\",\"url\":\"" + url + "/ws\"}").getString("errMsg"));
        JSONObject opened = event("onSocketOpen");
        assertEquals("s1", opened.getString("socketId"));
        // The open event carries the headers of the server's handshake response, so the Upgrade
        // header shows the connection was switched.
        assertEquals("websocket", opened.getJSONObject("header").getString("Upgrade"));
        assertEquals("sendSocketMessage:ok", host.call("sendSocketMessage", "{\"socketId\":\"s1\",\"data\":\"hi\"}").getString("errMsg"));
        assertEquals("HI", event("onSocketMessage").getString("data"));
        // With isBase64 the data is sent as a binary frame; the echoed binary frame comes back
        // base64 encoded again, with isBase64 set.
        host.call("sendSocketMessage", "{\"socketId\":\"s1\",\"data\":\"AQI=\",\"isBase64\":true}");
        JSONObject bytes = event("onSocketMessage");
        assertEquals("AQI=", bytes.getString("data"));
        assertEquals(true, bytes.getBoolean("isBase64"));
        // 3001 lies in the accepted 3000 to 4999 range.
        assertEquals("closeSocket:ok", host.call("closeSocket", "{\"socketId\":\"s1\",\"code\":3001,\"reason\":\"done\"}").getString("errMsg"));
        JSONObject closed = event("onSocketClose");
        assertEquals(3001, closed.getInt("code"));
        assertEquals("done", closed.getString("reason"));
        // After the close the id is forgotten, and the failure message names the id without the
        // sendSocketMessage prefix.
        assertEquals("WebSocket with socketId s1 does not exist",
                host.call("sendSocketMessage", "{\"socketId\":\"s1\",\"data\":\"hi\"}").getString("errMsg"));
    }

    @Test
    public void unlistedOrNonSocketUrlsAndBadCloseCodesAreRefused() throws Exception {
        // localhost reaches the same server but is refused, because the domain check compares the
        // host as written.
        assertEquals("createSocketTask:fail url not in domain list",
                host.call("createSocketTask", "{\"socketId\":\"s2\",\"url\":\"ws://localhost:" + server.getPort() + "\"}").getString("errMsg"));
        // A scheme other than ws is refused with a message that has no API prefix.
        assertEquals("invalid url http://127.0.0.1/",
                host.call("createSocketTask", "{\"socketId\":\"s2\",\"url\":\"http://127.0.0.1/\"}").getString("errMsg"));
        // The s3 connection gets a plain body and no upgrade, so its handshake fails.
        server.enqueue(new MockResponse().setBody("no upgrade"));
        host.call("createSocketTask", "{\"socketId\":\"s3\",\"url\":\"" + url + "\"}");
        // 2000 is neither 1000 nor within 3000 to 4999, so closeSocket refuses it; the close event
        // that follows comes from the failed handshake, not from this call.
        assertEquals("closeSocket:fail wcwss invalid code, the code must be either 1000, or between 3000 and 4999",
                host.call("closeSocket", "{\"socketId\":\"s3\",\"code\":2000}").getString("errMsg"));
        // The server does not upgrade: the socket is told closed abnormally.
        JSONObject closed = event("onSocketClose");
        assertEquals("s3", closed.getString("socketId"));
        assertEquals(1006, closed.getInt("code"));
        assertEquals("abnormal closure", closed.getString("reason"));
    }
}
