/*
 * Starts applets the way the program does and checks the code they load and the scripts they are
 * sent. setUp installs the fixture's config and empties the shared applet store. Each test calls
 * startApplet, and screen() opens FinAppHomeActivity with the recorded intent. startService then
 * waits for the service-load state and an unpacked app-config.json before publishing serviceStart.
 * The helpers pageFrame, sent, injected and call check the page frame's file and contents, watch
 * the scripts sent to the service, and answer its bridge calls. Every start reports to the started
 * list through the shared callback. LocalHandler reads a static server that a test sets, and
 * tearDown clears the handler the SDK keeps.
 */
package com.syvonix.lib.applet.main.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.syvonix.lib.applet.api.BridgeHost.bridge;
import static com.syvonix.lib.applet.api.BridgeHost.idleUntil;
import static com.syvonix.lib.applet.api.BridgeHost.webViewIn;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.syvonix.lib.applet.StoreFixture;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.handler.loader.AppletHandlerLoader;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.page.PageStack;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest;
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo;
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo;
import com.syvonix.lib.applet.sdk.model.FetchPackage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import appletstore.AppletStoreServer;

/**
 * Behind the sdk-key check (StoreFixture's settings), applets opened as the program opens them
 * (startApplet, the applet screen from the started intent, its AppHost) load their own code: the
 * service layer gets the applet's scripts and the first page its frame, view.html, from the source
 * folder of the framework version the store names, where the framework and the applet's files are
 * put together. The JS side's part is played at the web views' bridges.
 */
@RunWith(RobolectricTestRunner.class)
public class AppletLoadTest {
    /**
     * Holds the zips built for the local-zip tests; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreFixture fixture;
    /**
     * One entry per callback in arrival order: "success", or the error code and message joined by
     * a space.
     */
    private final List<String> started = new ArrayList<>();
    private final FinCallback<Object> callback = new FinCallback<Object>() {
        @Override public void onSuccess(Object result) { started.add("success"); }
        @Override public void onError(int code, String error) { started.add(code + " " + error); }
        @Override public void onProgress(int status, String info) { }
    };

    @Before
    public void setUp() throws Exception {
        fixture = new StoreFixture();
        FinAppEnv.setFinAppConfig(fixture.config);
        FinAppClient.setApplication(app);
        FinAppClient.setAppletHandler(new IAppletHandler() {
        });
        // The applets kept by earlier starts are in the process-wide store: none is reused here.
        StoreManager.Companion.getInstance(app, true).getAppletStore().clear();
    }

    @After
    public void tearDown() {
        fixture.close();
        FinAppClient.setApplication(null);
        // The SDK keeps the host's local-interface handler it made once: a later test starts without it.
        ReflectionHelpers.setStaticField(AppletHandlerLoader.class, "handler", null);
    }

    /**
     * The script the web view is sent that holds the text, the main thread's tasks run one at a
     * time (what goes out next does not hide it).
     */
    private static String sent(WebView view, String text) throws InterruptedException {
        // Polls the view's last evaluated script while running the main looper one task at a time,
        // so a wanted script is seen before a later one replaces it.
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        String js = Shadows.shadowOf(view).getLastEvaluatedJavascript();
        while (js == null || !js.contains(text)) {
            // Fails after 10 seconds, with the wanted text and the last script seen in the
            // message.
            assertTrue(text + ", last " + js, System.currentTimeMillis() < end);
            if (main.isIdle()) {
                // While the looper is idle, work on other threads may still post tasks, so the
                // loop sleeps and looks again.
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
            js = Shadows.shadowOf(view).getLastEvaluatedJavascript();
        }
        return js;
    }

    /** The applet's screen, opened with the intent the start sent. */
    private AppHost screen() {
        // Takes the next recorded intent; it is null if the start opened no screen, and each start
        // is consumed by one call.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        // setup() runs the activity up to resumed, which is when its AppHost starts the load.
        return (AppHost) Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get().getHost();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String resource(String path) throws Exception {
        // Reads from the applet-store tree on the test classpath, the same files the local store
        // serves.
        return read(new File(AppletLoadTest.class.getResource("/applet-store/" + path).toURI()));
    }

    /** The applet's source folder: the framework version the store names, the applet's own files. */
    private static File source(AppHost host) {
        // The folder the app config names for this activity, for example one ending in
        // /local/1.0.0/demo/source for the store's demo applet.
        return new File(host.getAppConfig().getMiniAppSourcePath(host.getActivity()));
    }

    /** The service's JS starts the applet with the app config of its package, once that is unpacked. */
    private static WebView startService(AppHost host) throws Exception {
        // Both conditions are needed: the serviceStart below reads app-config.json from the source
        // folder, so the package must already be unpacked there.
        idleUntil(() -> host.getAppletHome().getFinAppletStateManager().getCurrentState().getName().equals("FinAppletServiceLoadState")
                && com.syvonix.lib.applet.api.BridgeHost.unpacked(new File(source(host), "app-config.json")));
        WebView service = webViewIn(host.getAppletHome().getAppService());
        bridge(service).publishHandler("custom_event_serviceStart", read(new File(source(host), "app-config.json")), "[]");
        // The first page is made only once serviceStart has been handled.
        idleUntil(() -> host.getCurrentPage() != null);
        return service;
    }

    /** The current page's web view, which loaded the framework's page frame of the applet's source folder. */
    private static WebView pageFrame(AppHost host, String folder) throws Exception {
        WebView page = webViewIn(((PageStack) host.getPageContainer()).getCurrentPage().getPageWebView());
        File frame = new File(source(host), "view.html");
        // The folder holding view.html must end with the expected path, which pins the framework
        // version and the applet id.
        assertTrue(frame.getPath(), frame.getParent().endsWith(folder));
        // The page web view loaded view.html as a file URI in that folder.
        assertEquals(android.net.Uri.fromFile(frame).toString(), Shadows.shadowOf(page).getLastLoadedUrl());
        // The copy in the source folder matches the framework's view.html, showing the framework
        // was unpacked beside the applet's files.
        assertEquals(resource("framework/view.html"), read(frame));
        return page;
    }

    /** The service's JS answers its injectHtml: the scripts are in, the waiting route goes out. */
    private static void injected(WebView service, String js) {
        // The callback id is the last quoted argument: for a script ending in , "cb1") it skips
        // the three characters , " and drops the final ") to give cb1.
        String id = js.substring(js.lastIndexOf(", \"") + 3, js.length() - 2);
        // Answers with the same callbackId, the way the JS side reports that the injected scripts
        // are in place.
        bridge(service).invokeHandler("injectHtmlCallback", "{\"callbackId\":\"" + id + "\"}", 90);
    }

    @Test
    public void theStoresSubpackagedAppletLoadsItsMainPackageForItsIndexPageThenItsSubpackage() throws Exception {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, callback);
        AppHost host = screen();
        WebView service = startService(host);
        // The demo applet's files and the 1.0.0 framework share one source folder.
        WebView page = pageFrame(host, "/local/1.0.0/demo/source");
        // the index page's package: the main package's service script goes into the service page
        String js = sent(service, "window.injectHtml(");
        // The path is matched with every / written as \/, the form it takes inside the sent
        // script: a/b becomes a\/b.
        String script = new File(source(host), "__APP___appservice.app.js").getPath().replace("/", "\\/");
        assertTrue(js, js.contains(script));
        // The main package's service script is copied under its package name plus an underscore.
        assertEquals(resource("applets/demo/subpackages/__APP__/appservice.app.js"), read(new File(source(host), "__APP___appservice.app.js")));
        injected(service, js);
        // The route to the index page is sent only after injectHtml has been answered.
        assertTrue(sent(service, "onAppRoute").contains("pages\\/index.html"));
        // the first page's DOM is ready: the applet has loaded, and the start hears it
        assertTrue(started.isEmpty());
        bridge(page).publishHandler("custom_event_DOMReady", "{}", "[]");
        idleUntil(() -> !started.isEmpty());
        assertEquals(List.of("success"), started);

        // the subpackage's page: its package's script follows
        bridge(service).invokeHandler("navigateTo", "{\"url\":\"/sub1/pages/a\"}", 5);
        // Opening a page of sub1 sends an injectHtml naming sub1's own service script.
        js = sent(service, "sub1_appservice.app.js");
        assertEquals(resource("applets/demo/subpackages/sub1/appservice.app.js"), read(new File(source(host), "sub1_appservice.app.js")));
        assertEquals("sub1/pages/a.html", host.getCurrentPage().getUrl());
        // The subpackage's page uses the same page frame in the same folder.
        pageFrame(host, "/local/1.0.0/demo/source");
        injected(service, js);
        assertTrue(sent(service, "onAppRoute").contains("sub1\\/pages\\/a.html"));
    }

    /** The service page of a one-package applet: the framework's, in the source folder beside the applet's script. */
    private static void servicePageBesideTheScript(WebView service, AppHost host, String folder, String script) throws Exception {
        // The one-package service page is loaded with loadDataWithBaseURL; this waits until a load
        // has been recorded.
        idleUntil(() -> Shadows.shadowOf(service).getLastLoadDataWithBaseURL() != null);
        File base = source(host);
        // The base URL is the source folder as a file URL with a trailing slash, so the relative
        // src below resolves to the applet's script in that folder.
        assertEquals("file://" + base.getPath() + "/", Shadows.shadowOf(service).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(Shadows.shadowOf(service).getLastLoadDataWithBaseURL().data.contains("<script src=\"appservice.app.js\"></script>"));
        assertEquals(script, read(new File(base, "appservice.app.js")));
        pageFrame(host, folder);
    }

    @Test
    public void aOnePackageStoreAppletsServiceLoadsTheFrameworksPageBesideItsOwnScript() throws Exception {
        // xsingle has a single package, so its service page loads its script directly instead of
        // injecting packages.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "xsingle", null, null, callback);
        AppHost host = screen();
        WebView service = startService(host);
        servicePageBesideTheScript(service, host, "/local/1.0.0/xsingle/source", resource("applets/xsingle/package/appservice.app.js"));
    }

    /** A zip of a folder's files. */
    private File zip(String name, File dir) throws Exception {
        // Entry names are paths relative to dir, so the folder's files sit at the zip's root:
        // package/appservice.app.js is stored as appservice.app.js.
        File zip = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
                out.putNextEntry(new ZipEntry(dir.toPath().relativize(f.toPath()).toString()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        return zip;
    }

    @Test
    public void aLocalZipsServiceLoadsTheLocalFrameworksPageBesideItsOwnScript() throws Exception {
        File root = new File(getClass().getResource("/applet-store").toURI());
        File applet = zip("local1.zip", new File(root, "applets/xsingle/package"));
        File framework = zip("framework.zip", new File(root, "framework"));
        // A local request names the applet zip and the framework zip; the files land under
        // /localFinStore/0.0.0/local1/source.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app,
                new LocalFinAppletRequest("local1", applet.getPath(), framework.getPath()), callback);
        AppHost host = screen();
        WebView service = startService(host);
        servicePageBesideTheScript(service, host, "/localFinStore/0.0.0/local1/source", resource("applets/xsingle/package/appservice.app.js"));
    }

    /**
     * The host app's local-interface handler (FinAppConfig.localInterfaceAppletHandlerClass): it
     * gives the applet's info and files from its own server, here the store stand-in's.
     */
    public static final class LocalHandler implements ILocalInterfaceAppletHandler {
        /**
         * Static because the SDK builds the handler from its class name; the test sets it before
         * the start.
         */
        static AppletStoreServer server;

        @Override
        public void getAppletInfo(Application application, IFinAppletRequest request, FinCallback<FetchAppletInfo> callback) {
            // Describes demo 1.0.0 as a single package named __APP__, whose fileUrl points at the
            // server.
            callback.onSuccess(CommonKt.getGSon().fromJson("{\"appId\":\"demo\",\"appVersion\":\"1.0.0\",\"packages\":[{\"name\":\"__APP__\","
                    + "\"filename\":\"__APP__.zip\",\"fileUrl\":\"" + server.url() + "/files/demo/__APP__.zip\",\"pages\":[\"pages/index\"],\"root\":\"\"}]}",
                    FetchAppletInfo.class));
        }

        @Override
        public void downloadApplet(Application application, IFinAppletRequest request, FetchAppletInfo applet, FetchPackage pkg,
                                   File file, FinCallback<String> callback) {
            // Reads the package's bytes from the server's files under demo/, for example
            // demo/__APP__.zip.
            write(file, "demo/" + pkg.getFilename(), callback);
        }

        @Override
        public void getFrameworkInfo(Application application, IFinAppletRequest request, FinCallback<FetchFrameworkInfo> callback) {
            // Framework version 1.0.0, downloaded from the server's framework-1.0.0.zip.
            callback.onSuccess(new FetchFrameworkInfo("1.0.0", server.url() + "/files/framework-1.0.0.zip", "", "", ""));
        }

        @Override
        public void downloadFramework(Application application, IFinAppletRequest request, FetchFrameworkInfo info, File file,
                                      FinCallback<String> callback) {
            // The name is the download URL's last path segment: .../files/framework-1.0.0.zip
            // gives framework-1.0.0.zip.
            write(file, info.getDownUrl().substring(info.getDownUrl().lastIndexOf('/') + 1), callback);
        }

        /**
         * Writes the named server file into the file the SDK supplies, then reports success with
         * an empty string, or -1 with the exception text.
         */
        private static void write(File file, String name, FinCallback<String> callback) {
            try {
                Files.write(file.toPath(), server.file(name));
                callback.onSuccess("");
            } catch (Exception e) {
                callback.onError(-1, e.toString());
            }
        }
    }

    @Test
    public void aLocalInterfaceRequestsAppletLoadsWhatTheHostsHandlerGives() throws Exception {
        LocalHandler.server = fixture.server;
        // fixture.config is the object installed into FinAppEnv in setUp, so this reaches the SDK
        // before the start.
        fixture.config.setLocalInterfaceAppletHandlerClass(LocalHandler.class.getName());
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app,
                IFinAppletRequest.fromLocalInterface(fixture.store.getApiServer(), "demo"), callback);
        AppHost host = screen();
        // The request made through fromLocalInterface marks the applet's info as a local-interface
        // applet.
        assertTrue(host.getFinAppInfo().isLocalInterfaceApplet());
        WebView service = startService(host);
        // The handler's info and files lead to the same folder a store start of demo uses.
        pageFrame(host, "/local/1.0.0/demo/source");
        String js = sent(service, "window.injectHtml(");
        assertTrue(js, js.contains("__APP___appservice.app.js"));
        assertEquals(resource("applets/demo/subpackages/__APP__/appservice.app.js"), read(new File(source(host), "__APP___appservice.app.js")));
    }

    /** The answer the service is sent for its call of an API. */
    private static JSONObject call(WebView service, String api, String params, int id) throws Exception {
        bridge(service).invokeHandler(api, params, id);
        // The answer is the JSON between this prefix and the script's final character: for id 11
        // the script starts with invokeCallbackHandler(11, and ends with ).
        String prefix = "javascript:ServiceJSBridge.invokeCallbackHandler(" + id + ",";
        String js = sent(service, prefix);
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
    }

    @Test
    public void aRequestReachesADomainTheStoreListsAndNoOther() throws Exception {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "demo", null, null, callback);
        AppHost host = screen();
        WebView service = startService(host);
        // A URL on the server's own host, which the store's domain list for demo includes.
        String listed = fixture.server.url() + "/fetch/demo?token=t";
        JSONObject answer = call(service, "request", "{\"url\":\"" + listed + "\"}", 11);
        assertEquals("request:ok", answer.getString("errMsg"));
        assertEquals("demo", new JSONObject(answer.getString("data")).getString("appid"));
        // Only the host name changes, so the second URL differs from the first by its domain
        // alone.
        String other = listed.replace("127.0.0.1", "localhost");
        assertEquals("request:fail url not in domain list", call(service, "request", "{\"url\":\"" + other + "\"}", 12).getString("errMsg"));
        // The server got exactly one GET for the fetch path, so the refused request never went
        // out.
        assertEquals(1, fixture.server.requests.stream().filter(r -> r.startsWith("GET /fetch/demo")).count());
    }

    @Test
    public void aLocalAppletsRequestsGoOutWithoutADomainList() throws Exception {
        File root = new File(getClass().getResource("/applet-store").toURI());
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, new LocalFinAppletRequest("local2",
                zip("local2.zip", new File(root, "applets/xsingle/package")).getPath(), zip("framework.zip", new File(root, "framework")).getPath()), callback);
        WebView service = startService(screen());
        // A local zip applet has no store domain list, so the localhost URL goes out.
        String url = fixture.server.url().replace("127.0.0.1", "localhost") + "/fetch/demo?token=t";
        assertEquals("request:ok", call(service, "request", "{\"url\":\"" + url + "\"}", 13).getString("errMsg"));
    }

    @Test
    public void aLocalInterfaceStartFailsWithoutTheHostsHandlerOrItsStore() throws Exception {
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, IFinAppletRequest.fromLocalInterface(fixture.store.getApiServer(), "demo"), callback);
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, IFinAppletRequest.fromLocalInterface("http://127.0.0.1:1", "demo"), callback);
        assertTrue(started.toString(), started.get(0).startsWith("13021 "));
        assertEquals("-1 no applet store for http://127.0.0.1:1", started.get(1));
        // Neither failing start opened a screen.
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUnknownAppletsLoadFailureReachesTheStartsCallback() throws Exception {
        // The screen opens for an unknown applet, and the load failure reaches the start's
        // callback later.
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(app, "nosuch", null, null, callback);
        screen();
        idleUntil(() -> !started.isEmpty());
        assertTrue(started.toString(), started.get(0).startsWith("12003 "));
        // The failure is reported once.
        assertEquals(1, started.size());
    }
}
