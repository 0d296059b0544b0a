// Stand-in for Capacitor, the host that loads the plug-in: a JSON object passed from the web app.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject() {
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  /** The value as a string, or null when it is missing; unlike JSONObject it throws nothing. */
  @Override
  public String getString(String key) {
    return optString(key, null);
  }
}
