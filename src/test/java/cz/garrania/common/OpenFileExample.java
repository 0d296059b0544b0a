package cz.garrania.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: does Capacitor's part for OpenFilePlugin on a phone with one viewer app for PDF
 * files, opens the file given by -Dopen.url, -Dopen.name, -Dopen.mime and -Dopen.headers (a JSON
 * object), and prints the outcome. Run it with mvn test -Dtest=OpenFileExample (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFileExample {

  // Longer than the plug-in's own connection timeouts, so that their rejection comes first.
  private static final long DEADLINE = 150 * 1000;

  /** Builds the Activity and the phone's viewer app, then creates and loads the plug-in. */
  static OpenFilePlugin start() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // startActivity then fails, as on a phone, when no app takes the intent.
    shadowOf(activity.getApplication()).checkActivities(true);
    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    packages.addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("application/pdf");
    packages.addIntentFilterForActivity(viewer, filter);

    OpenFilePlugin plugin = new OpenFilePlugin();
    plugin.setActivity(activity);
    plugin.load();
    return plugin;
  }

  /** Calls open as the web app does, and runs the main looper until the call settles. */
  static PluginCall open(OpenFilePlugin plugin, JSObject data) throws InterruptedException {
    PluginCall call = new PluginCall(data);
    plugin.open(call);
    long deadline = System.currentTimeMillis() + DEADLINE;
    while (!call.isSettled()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("open did not settle in time");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return call;
  }

  /** The bytes behind a content URI, read back as the viewer app would. */
  static byte[] read(Activity activity, Intent intent) throws Exception {
    try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
      return in.readAllBytes();
    }
  }

  @Test
  public void run() throws Exception {
    JSObject data = new JSObject();
    for (String key : new String[] {"url", "name", "mime"}) {
      String value = System.getProperty("open." + key);
      if (value != null) {
        data.put(key, value);
      }
    }
    String headers = System.getProperty("open.headers");
    if (headers != null) {
      data.put("headers", new JSObject(headers));
    }
    OpenFilePlugin plugin = start();
    PluginCall call = open(plugin, data);
    if (call.getErrorCode() != null) {
      System.out.println("rejected " + call.getErrorCode() + ": " + call.getErrorMessage());
      return;
    }
    Intent intent = shadowOf(plugin.getActivity()).getNextStartedActivity();
    boolean grant = (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
    System.out.println("resolved " + intent.getAction() + " " + intent.getData() + " "
        + intent.getType() + " read grant: " + grant + ", "
        + read(plugin.getActivity(), intent).length + " bytes");
  }
}
