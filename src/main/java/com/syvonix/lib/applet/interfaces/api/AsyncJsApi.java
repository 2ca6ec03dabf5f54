/*
 * Adapts string-based JsApi calls to typed ones: both final entry points run parseParams on the
 * raw params and pass the result to the typed invokeAsync or invokeSync, which subclasses
 * override.
 */
package com.syvonix.lib.applet.interfaces.api;

import kotlin.NotImplementedError;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;

public abstract class AsyncJsApi<T> implements JsApi {
  public abstract T parseParams(String params);

  /**
   * The default throws, so any subclass reached through invoke must override this.
   */
  public void invokeAsync(String event, T params, ICallback callback) {
    throw new NotImplementedError("An operation is not implemented: "
        + "onInvokeAsync NOT implemented, You can see this error when onInvokeSync returned null for "
            + event + " event");
  }

  public String invokeSync(String event, T params) throws JSONException {
    return null;
  }

  @Override
  public final void invoke(String event, String params, ICallback callback) {
    // Parsing runs before dispatch, so a parse failure is thrown before invokeAsync is called.
    invokeAsync(event,parseParams(params),callback);
  }

  @Override
  public final String invokeSync(String event, String params) throws JSONException {
    return invokeSync(event,parseParams(params));
  }

}
