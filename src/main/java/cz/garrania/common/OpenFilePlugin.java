package cz.garrania.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "OpenFile")
public class OpenFilePlugin extends Plugin {

  // Where downloaded files are kept, and how long they stay (one hour).
  private static final String FOLDER = "attachments";
  /**
   * 60 × 60 × 1000 = 3,600,000 ms.
   */
  private static final long MAX_AGE = 60L * 60 * 1000;

  // The operations settings shipped in the web bundle.
  private static final String SETTINGS_ASSET = "public/st-android-app.json";

  // To fail instead of hanging when the server never answers.
  private static final int TIMEOUT = 60 * 1000;

  // All downloading runs here, one thing at a time, off the UI thread.
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @Override
  public void load() {
    // Never let old files pile up.
    worker.execute(() -> {
      // An age of 0 empties both folders at every load, whatever their age.
      clean(new File(getContext().getCacheDir(), FOLDER), 0);
      // getExternalFilesDir can return null when shared storage is unavailable; clean then does
      // nothing.
      clean(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), 0);
    });
  }

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url");
    String name = call.getString("name", "soubor");
    String mime = call.getString("mime", "application/octet-stream");
    JSObject headers = call.getObject("headers", new JSObject());

    // Refused addresses are rejected at once and never reach the worker queue.
    if (url == null || !isAllowed(url)) {
      call.reject("This address cannot be opened.", "bad_url");
      return;
    }
    worker.execute(() -> {
      // Remove old files first, right before a new one needs the space.
      clean(new File(getContext().getCacheDir(), FOLDER), MAX_AGE);
      try {
        File file = download(url, headers, name);
        show(call, file, mime);
      } catch (IOException err) {
        call.reject("The file did not come.", "unavailable", err);
      }
    });
  }

  // Check the address against the operations settings from the web app.
  private boolean isAllowed(String url) {
    // Only a debuggable build may fetch any http or https address when the settings are missing.
    boolean debuggable = (getContext().getApplicationInfo().flags
        & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    JSONObject settings = builtSettings();
    // A missing or unparsable asset means no hosts list, which blocks release builds entirely.
    if (settings == null) {
      return OpenFileRules.allowed(url, null, null, debuggable);
    }
    List<String> hosts = new ArrayList<>();
    JSONArray entries = settings.optJSONArray("hosts");
    // Without a "hosts" array the list stays empty, not null, so only the origins can still match.
    for (int i = 0; entries != null && i < entries.length(); i++) {
      hosts.add(entries.optString(i, null));
    }
    // Absent keys become "", which allowed skips.
    String[] origins = {settings.optString("platform", ""), settings.optString("preset", "")};
    return OpenFileRules.allowed(url, hosts, Arrays.asList(origins), debuggable);
  }

  // Read the settings file, or null when it is missing or broken.
  private JSONObject builtSettings() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        getContext().getAssets().open(SETTINGS_ASSET), StandardCharsets.UTF_8))) {
      StringBuilder text = new StringBuilder();
      // readLine drops the line breaks, which JSON does not need between tokens.
      for (String line; (line = reader.readLine()) != null; ) {
        text.append(line);
      }
      return new JSONObject(text.toString());
    } catch (IOException | JSONException err) {
      return null;
    }
  }

  // Download the file to a fresh folder of its own, under its file name.
  private File download(String url, JSObject headers, String name) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // A 3xx answer is not followed, so it fails the HTTP_OK check and no unchecked host is
    // reached.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(TIMEOUT);
    connection.setReadTimeout(TIMEOUT);
    for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
      String key = keys.next();
      connection.setRequestProperty(key, headers.getString(key));
    }
    try {
      // Any status but 200, including 204 or 206, counts as a failed download.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode());
      }
      // Each download gets its own folder, so same-named files cannot collide.
      File folder = new File(new File(getContext().getCacheDir(), FOLDER),
          UUID.randomUUID().toString());
      // mkdirs returns false when the folder could not be made.
      if (!folder.mkdirs()) {
        throw new IOException("No folder for the file.");
      }
      // Keep the file name, without trusting it as path.
      File file = new File(folder, new File(name.replace('\\', '/')).getName());
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[64 * 1024];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int read; (read = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, read);
        }
      }
      return file;
    } finally {
      // Runs on failure too, so a rejected status does not hold the connection open.
      connection.disconnect();
    }
  }

  // Let the system pick an app for the file.
  // The call is resolved only once an app was found to open it.
  private void show(PluginCall call, File file, String mime) {
    // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
    // configured paths.
    Uri uri = FileProvider.getUriForFile(getContext(),
        getContext().getPackageName() + ".fileprovider", file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // normalizeMimeType lowercases and drops parameters: "Application/PDF; charset=x" becomes
    // "application/pdf".
    intent.setDataAndType(uri, Intent.normalizeMimeType(mime));
    // The receiving app may read the file while it works.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // startActivity runs on the UI thread, and the call is resolved only after it returns.
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().startActivity(intent);
        call.resolve();
      } catch (ActivityNotFoundException err) {
        call.reject("No app on this phone can open this file.", "no_app");
      }
    });
  }

  // Delete files (with their folders) older than the given age; an age of 0 deletes all.
  private static void clean(File folder, long age) {
    // listFiles returns null for a missing folder or one that is not a directory.
    File[] entries = folder == null ? null : folder.listFiles();
    if (entries == null) {
      return;
    }
    // With an age of MAX_AGE, at 10:00 anything last modified at or before 09:00 is removed.
    long old = System.currentTimeMillis() - age;
    for (File file : entries) {
      if (file.isDirectory()) {
        // Children go first, because File.delete fails on a folder that still has entries.
        clean(file, age);
      }
      if (file.lastModified() <= old || age == 0) {
        file.delete();
      }
    }
  }
}
