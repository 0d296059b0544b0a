// Stand-in for Capacitor, the host that loads the plug-in: only the members the plug-in calls,
// and the one hand-over of the Activity that Capacitor's bridge would do.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

  private Activity activity;

  /** Hands the plug-in the Activity that runs the web app. */
  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  /** Called once when the host loads the plug-in. */
  public void load() {
  }

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }
}
