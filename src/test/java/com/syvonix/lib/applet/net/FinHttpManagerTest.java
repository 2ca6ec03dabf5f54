package com.syvonix.lib.applet.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The applet runtime's plain HTTP client against a server on 127.0.0.1: each verb with its
 * headers and body, multipart file upload, and the failures that reach the failure callback.
 */
@RunWith(RobolectricTestRunner.class)
public class FinHttpManagerTest {
    private HttpServer server;
    private String url;
    /**
     * Synchronized because server threads add to it while the test thread reads it; each entry is
     * "<method> <X-A> <Content-Type>\n<body>", with null for an absent header.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into url after start; a
        // backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before the answer is sent, so the recorded entry holds all
            // of it.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-A")
                    + " " + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
            byte[] answer = ("answer to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the client a fixed-length body that ends with the
            // answer text.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Sends the request and waits for its answer (or failure); returns "ok <body>" or "fail <error>". */
    private String send(java.util.function.Function<FinHttpRequest, FinHttpCall> verb, FinHttpRequest request) throws Exception {
        // A one-element array because lambdas capture only effectively final locals; whichever
        // callback runs first counts the latch down.
        CountDownLatch done = new CountDownLatch(1);
        String[] result = new String[1];
        request.onResponse(response -> {
            try {
                result[0] = "ok " + response.string();
            } catch (IOException e) {
                // A body that cannot be read is reported as "unread ...", kept apart from request
                // failures.
                result[0] = "unread " + e;
            }
            done.countDown();
        }).onFailure(e -> {
            result[0] = "fail " + e.getClass().getSimpleName();
            done.countDown();
        });
        verb.apply(request);
        // Fails the test if neither callback has run within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void getAndPostReachTheServerWithTheirHeadersAndBody() throws Exception {
        FinHttpRequest get = FinHttpManager.getInstance().createRequest().setUrl(url).addHeader("X-A", "1");
        assertEquals("ok answer to GET", send(FinHttpRequest::get, get));
        // A GET carries no Content-Type and an empty body, so its entry ends in "null" followed by
        // a newline.
        assertEquals("GET 1 null\n", seen.get(0));

        FinHttpRequest post = FinHttpManager.getInstance().createRequest().setUrl(url);
        assertEquals("ok answer to POST", send(r -> r.post("application/json; charset=utf-8", "{\"a\":1}"), post));
        assertEquals("POST null application/json; charset=utf-8\n{\"a\":1}", seen.get(1));
    }

    @Test
    public void aMultipartPostSendsEachFileAsAFormPart() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.writeString(file.toPath(), "file content");
        FinHttpRequest post = FinHttpManager.getInstance().createRequest().setUrl(url);
        // Each FinHttpMultipartBody gives the form field name, the file name and the file; the
        // test finds the part headers and the file's text in the raw body.
        String result = send(r -> r.post(List.of(new FinHttpMultipartBody("photo", "a.txt", file))), post);
        assertEquals("ok answer to POST", result);
        String request = seen.get(0);
        assertTrue(request, request.startsWith("POST null multipart/form-data; boundary="));
        assertTrue(request, request.contains("Content-Disposition: form-data; name=\"photo\"; filename=\"a.txt\""));
        assertTrue(request, request.contains("Content-Type: application/octet-stream"));
        assertTrue(request, request.contains("file content"));
    }

    @Test
    public void aRequestThatCannotBeBuiltOrSentReachesTheFailureCallback() throws Exception {
        List<String> failures = new ArrayList<>();
        FinHttpRequest noUrl = FinHttpManager.getInstance().createRequest()
                .onFailure(e -> failures.add(e.getClass().getSimpleName()));
        // Without a URL, get() returns null and the failure callback receives an
        // UninitializedPropertyAccessException; nothing reaches the server.
        assertNull(noUrl.get());
        FinHttpRequest noParts = FinHttpManager.getInstance().createRequest().setUrl(url)
                .onFailure(e -> failures.add(e.getClass().getSimpleName()));
        // An empty part list makes post return null and report an IllegalStateException.
        assertNull(noParts.post(List.of()));
        assertEquals(List.of("UninitializedPropertyAccessException", "IllegalStateException"), failures);
        assertTrue(seen.isEmpty());

        int closedPort;
        // Binding port 0 and then closing the socket yields a port with no listener, so the GET is
        // refused and arrives through send() as a ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        FinHttpRequest refused = FinHttpManager.getInstance().createRequest().setUrl("http://127.0.0.1:" + closedPort + "/");
        assertEquals("fail ConnectException", send(FinHttpRequest::get, refused));
    }
}
