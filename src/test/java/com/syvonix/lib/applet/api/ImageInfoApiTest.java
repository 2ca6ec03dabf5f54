/*
 * Drives getImageInfo through a BridgeHost, first against images written into the applet's temp
 * folder and package resources, then against a PNG served by a local HttpServer. Each test builds
 * images with png, writes them with write, makes the call and checks the answer with assertImage,
 * so the expected width, height and path come from the test's own arguments. A new host is made
 * before each test and closed after it. The server field is set only by the web test and is
 * stopped after each test if it was started.
 */
package com.syvonix.lib.applet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.syvonix.lib.applet.ScriptLog;
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** getImageInfo, behind the sdk-key check: an applet's temp and package images, and a web image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScriptLog.class)
public class ImageInfoApiTest {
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
     * Null unless the web test started a server, which is why stop checks before stopping it.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG at quality 100, so the bytes carry
     * exactly those dimensions; the class's NATIVE graphics mode backs the real encoding.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Creates the parent folders first, since the temp and resource folders may not exist yet for
     * a fresh host.
     */
    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * The first assertion carries the whole answer as its message, so a failed width shows what
     * came back, such as an errMsg in place of the fields.
     */
    private static void assertImage(JSONObject info, int width, int height, String path) throws Exception {
        assertEquals(info.toString(), width, info.getInt("width"));
        assertEquals(height, info.getInt("height"));
        assertEquals("png", info.getString("type"));
        assertEquals("up", info.getString("orientation"));
        assertEquals(path, info.getString("path"));
    }

    @Test
    public void localImagesAreMeasured() throws Exception {
        File temp = AppletTempDirProvider.createByAppConfig(host.getActivity(), host.app.getAppConfig()).getDirForWrite();
        write(new File(temp, "tmp_a.png"), png(30, 20));
        assertImage(host.call("getImageInfo", "{\"src\":\"finfile://tmp_a.png\"}"), 30, 20, "finfile://tmp_a.png");

        // A src starting with / is read from the applet's resource path, so writing images/b.png
        // there makes /images/b.png resolvable.
        write(host.app.getAppConfig().getMiniAppResourcePath(host.getActivity(), "images/b.png"), png(12, 40));
        assertImage(host.call("getImageInfo", "{\"src\":\"/images/b.png\"}"), 12, 40, "/images/b.png");

        assertEquals("getImageInfo:fail file not found",
                host.call("getImageInfo", "{\"src\":\"finfile://tmp_none.png\"}").getString("errMsg"));
        assertEquals("getImageInfo:fail file not found",
                host.call("getImageInfo", "{\"src\":\"/images/none.png\"}").getString("errMsg"));
        // Without src the call fails with no reason appended, unlike the missing files above.
        assertEquals("getImageInfo:fail", host.call("getImageInfo", "{}").getString("errMsg"));
    }

    @Test
    public void aWebImageIsDownloadedToTheTempFolder() throws Exception {
        byte[] image = png(8, 6);
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/c.png");
            // Only /c.png exists; any other path gets 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            if (found) exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The web case uses await, as its answer follows the download, while the local cases above
        // use call.
        JSONObject info = host.await("getImageInfo", "{\"src\":\"" + base + "/c.png\"}");
        String path = info.getString("path");
        // The saved copy gets a generated tmp_ name but keeps the .png extension, so only its ends
        // can be checked.
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".png"));
        assertImage(info, 8, 6, path);
        // Mapping the finfile path back to a real file shows the whole body was saved: its length
        // equals the served PNG's.
        File saved = new File(host.app.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path));
        assertEquals(image.length, saved.length());

        // A non-200 status is reported with its code in errMsg.
        assertEquals("getImageInfo:fail http code 404",
                host.await("getImageInfo", "{\"src\":\"" + base + "/none.png\"}").getString("errMsg"));
    }
}
