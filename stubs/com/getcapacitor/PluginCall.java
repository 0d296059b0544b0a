// Stand-in for Capacitor, the host that loads the plug-in: one call from the web app, its data and
// its outcome, which the host reads back.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

  private final JSObject data;
  private volatile boolean settled;
  private volatile String errorCode;
  private volatile String errorMessage;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public JSObject getObject(String name, JSObject defaultValue) {
    JSONObject value = data.optJSONObject(name);
    try {
      return value == null ? defaultValue : new JSObject(value.toString());
    } catch (JSONException err) {
      return defaultValue;
    }
  }

  public void resolve() {
    settled = true;
  }

  public void reject(String message, String code) {
    reject(message, code, null);
  }

  public void reject(String message, String code, Exception exception) {
    errorMessage = message;
    errorCode = code;
    settled = true;
  }

  /** Whether the plug-in resolved or rejected the call. */
  public boolean isSettled() {
    return settled;
  }

  /** The code of a rejected call, or null. */
  public String getErrorCode() {
    return errorCode;
  }

  /** The message of a rejected call, or null. */
  public String getErrorMessage() {
    return errorMessage;
  }
}
