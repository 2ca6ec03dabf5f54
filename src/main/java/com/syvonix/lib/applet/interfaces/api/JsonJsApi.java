/*
 * Parses raw params into an org.json JSONObject for the typed JS API base.
 */
package com.syvonix.lib.applet.interfaces.api;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonJsApi extends AsyncJsApi<JSONObject> {
  @Override public JSONObject parseParams(String params) {
    try {
      return new JSONObject(params);
    } catch (JSONException e) {
      // 不声明受检异常，原样抛出解析错误
      throw JsonJsApi.<RuntimeException>sneakyThrow(e);
    }
  }

  /**
   * The cast to E is erased, so any Throwable, including a checked JSONException, escapes without
   * being declared.
   */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
    throw (E) e;
  }
}
