/*
 * JS API whose synchronous call always returns null.
 */
package com.syvonix.lib.applet.interfaces.api;

/**
 * 没有功能空实现
 *
 */
public class NoOpJsApi implements JsApi {

  @Override
  public String invokeSync(String event, String params) {
    return null;
  }
}
