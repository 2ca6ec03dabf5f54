/*
 * Parses raw params as JSON into the class given to the constructor, using the shared Gson
 * instance from CommonKt.
 */
package com.syvonix.lib.applet.interfaces.api;

import com.syvonix.lib.applet.modules.common.CommonKt;

public abstract class GsonJsApi<T> extends AsyncJsApi<T>{
  private final Class<T> type;

  public GsonJsApi(Class<T> type) {
    this.type = type;
  }

  @Override public T parseParams(String params) {
    return CommonKt.getGSon().fromJson(params,type);
  }
}
