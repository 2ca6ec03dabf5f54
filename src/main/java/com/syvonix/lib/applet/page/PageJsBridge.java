/*
 * Connects one PageWebView's JavaScript bridge to native code. Async events go to the registered
 * PageEventListener. Replies first mark the web view as DOM-loaded or view-ready and then notify
 * the same listener. subscribe runs a callback script in the page. Synchronous calls serve only
 * loadJsFiles and the two system info events; every other event returns null.
 */
package com.syvonix.lib.applet.page;

import com.syvonix.lib.applet.api.device.SystemInfoHandler;
import com.syvonix.lib.applet.jsbridge.AbstractJSBridge;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.pkg.ftpkg.FtpkgFileManager;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.utils.FileUtils;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageJsBridge extends AbstractJSBridge {

  private PageWebView webView;
  private Host host;
  private PageEventListener listener;
  public PageJsBridge(PageWebView webView) {
    this.webView = webView;
    this.host = webView.host;
  }

  @Override public String getBridgeTag() {
    return "PageJSBridge@" + webView.getViewId();
  }

  @Override public void emitTo(String event, String params, String callbackId) {
    // Reading the field once means the null check and the call see the same listener even if
    // setEventListener runs in between.
    PageEventListener tmpListener = listener;
    if (tmpListener != null) {
      tmpListener.onBridgeEvent(webView, event, params, callbackId);
    }
  }

  /**
   * event and params are inserted without quoting, so each must already be a valid JavaScript
   * expression, such as a quoted id or JSON text.
   */
  @Override public void subscribe(String event, String params) {
    webView.executeJavaScript(
        String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", event, params),
        null);
  }

  @Override public void reply(String event, String params, String webViewIds) {
    // The flags are set before the listener runs, so the listener already sees the updated state.
    if ("custom_event_DOMContentLoaded".equals(event)) {
      webView.setDomContentLoaded(true);
    } else if ("custom_event_viewReady".equals(event)) {
      webView.setViewReady(true);
    }
    PageEventListener tmpListener = listener;
    if (null != tmpListener) {
      tmpListener.onAfterBridgeEvent(webView, event, params, webViewIds);
    }
  }

  @Override public String callSync(String event, String params) {
    switch (event) {
      case "loadJsFiles":
        return handleLoadJsFiles(event, params);
      case "getSystemInfo":
      case "getSystemInfoSync":
        return handleSystemInfo(event);
      default:
        // ignore
        break;
    }
    return null;
  }

  /**
   * Paths outside the base directory, or files that fail to read, are logged and skipped, so
   * scripts can be shorter than paths. A missing paths array returns null, and so does malformed
   * JSON.
   */
  private String handleLoadJsFiles(String event, String params) {
    try {
      JSONObject request = new JSONObject(params);

      JSONArray paths = request.optJSONArray("paths");
      if (paths == null) {
        return null;
      }

      String basePath = host.getAppConfig()
          .getMiniAppSourcePathWithoutSeparator(webView.getContext());
      JSONArray scripts = new JSONArray();
      for (int index = 0; index < paths.length(); index++) {
        String pathName = paths.optString(index);
        if (!isInsideBase(basePath, pathName)) {
          FLog.e("PageJSBridge", "loadJsFile failed for file: " + pathName);
          continue;
        }
        // Ftpkg apps read from the package; other apps read plain files as UTF-8.
        if (FtpkgFileManager.isEnabled(host.getAppId())) {
          appendScript(basePath, pathName, scripts);
        } else {
          String script;
          try {
            script = FilesKt.readText(new File(basePath, pathName), Charsets.UTF_8);
          } catch (Exception e) {
            FLog.e("PageJSBridge", "loadJsFile failed for file: " + pathName);
            continue;
          }
          scripts.put(script);
        }
      }

      return createResult(event)
          .put("scripts", scripts)
          .toString();
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * getSystemInfo returns the info object with errMsg added to it, while getSystemInfoSync nests
   * that object under data next to errMsg. Any exception returns null.
   */
  private String handleSystemInfo(String event) {
    try {
      JSONObject jsonObject = new SystemInfoHandler(host).getSystemInfo();
      switch (event) {
        case "getSystemInfo":
          jsonObject.put("errMsg", event + ":ok");
          return jsonObject.toString();
        case "getSystemInfoSync":
          JSONObject result = createResult(event);
          result.put("data", jsonObject);
          return result.toString();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * For example, the event loadJsFiles gives {"errMsg":"loadJsFiles:ok"}.
   */
  public JSONObject createResult(String event) {
    JSONObject result = new JSONObject();
    try {
      result.put("errMsg", event + ":ok");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  public void setEventListener(PageEventListener listener) {
    this.listener = listener;
  }

  /**
   * PageWebView 的事件监听器
   */
  public interface PageEventListener {

    void onBridgeEvent(PageWebView webView, String event, String params, String callbackId);

    void onAfterBridgeEvent(PageWebView webView, String event, String params, String webViewIds);
  }

  /**
   * Canonical paths resolve .. segments, so ../x under /a/b becomes /a/x, which lacks the /a/b/
   * prefix and is rejected. The trailing separator also rejects a sibling such as /a/bc. An empty
   * name resolves to the base itself and fails too, and a resolution error counts as outside.
   */
  private static boolean isInsideBase(String basePath, String pathName) {
    try {
      String base = new File(basePath, "").getCanonicalPath();
      String target = new File(basePath, pathName).getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  private void appendScript(String basePath, String pathName, JSONArray container) {
    byte[] data = FileUtils.readFtpkgFile(host, pathName, basePath);
    if (data != null) {
      // Decodes with the platform default charset, unlike the explicit UTF-8 read in the
      // plain-file branch.
      String js = new String(data);
      container.put(js);
    } else {
      FLog.e("PageJSBridge", "loadJsFile failed for file: " + pathName);
    }
  }
}
