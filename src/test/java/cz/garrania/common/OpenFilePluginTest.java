/*
 * Drives OpenFilePlugin end to end against a local HTTP server on port 8089, using
 * OpenFileExample's start and open helpers. Those helpers load the plug-in with one registered PDF
 * viewer and wait until each call settles. The server answers /doc.pdf with a small PDF and
 * records the Authorization header it got; it answers /moved with a 302 and every other path with
 * a 404. The tests cover the intent handed to the viewer, the emptying of cache folders at load,
 * the removal of hour-old attachments, and the error codes bad_url, unavailable and no_app.
 */
package cz.garrania.common;

import static cz.garrania.common.OpenFileExample.open;
import static cz.garrania.common.OpenFileExample.read;
import static cz.garrania.common.OpenFileExample.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenFilePluginTest {

  /**
   * The viewer's read-back in opensDownloadedFileInViewerApp must equal this exact array.
   */
  private static final byte[] PDF = "%PDF-1.4\n%test\n".getBytes(StandardCharsets.US_ASCII);
  // The settings' platform origin, served from this machine.
  private static final String ORIGIN = "http://localhost:8089";

  private static HttpServer server;
  /**
   * The server's handler thread writes this and the test thread reads it, hence volatile; it holds
   * only the header of the latest /doc.pdf request.
   */
  private static volatile String authorization;

  @BeforeClass
  public static void serve() throws Exception {
    // The port must match ORIGIN; a backlog of 0 leaves the system default.
    server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/doc.pdf")) {
        authorization = exchange.getRequestHeaders().getFirst("Authorization");
        exchange.sendResponseHeaders(200, PDF.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(PDF);
        }
        return;
      }
      if (path.equals("/moved")) {
        exchange.getResponseHeaders().set("Location", "/doc.pdf");
      }
      // A length of -1 sends no body; the 302 carries the Location set above, and
      // rejectsMissingFileAndRedirect expects the plug-in not to follow it.
      exchange.sendResponseHeaders(path.equals("/moved") ? 302 : 404, -1);
      exchange.close();
    });
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  // FileProvider keeps each authority's folders in a static map, which outlives a test's folders.
  @Before
  public void forgetFileProviderRoots() throws Exception {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * Builds the arguments the web app would pass to open, with the URL under ORIGIN.
   */
  private static JSObject request(String path, String name, String mime) throws Exception {
    JSObject data = new JSObject();
    data.put("url", ORIGIN + path);
    data.put("name", name);
    data.put("mime", mime);
    return data;
  }

  private static File attachments() {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "attachments");
  }

  /**
   * Makes the folder as needed and fails the test if the file already exists, so leftovers show up
   * at once.
   */
  private static File file(File folder, String name) throws Exception {
    folder.mkdirs();
    File file = new File(folder, name);
    assertTrue(file.createNewFile());
    return file;
  }

  @Test
  public void opensDownloadedFileInViewerApp() throws Exception {
    OpenFilePlugin plugin = start();
    // The name carries a folder part, and the mime type has upper case and a parameter; the
    // asserts below expect just Report.pdf as the last segment and a bare, lower-case
    // application/pdf.
    JSObject data = request("/doc.pdf", "../secret/Report.pdf", "Application/PDF; charset=x");
    data.put("headers", new JSObject("{\"Authorization\":\"Bearer t\"}"));

    assertNull(open(plugin, data).getErrorCode());
    Intent intent = shadowOf(plugin.getActivity()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    String uri = intent.getData().toString();
    // The file reaches the viewer through the FileProvider authority under its attachments path,
    // not as a file URI.
    assertTrue(uri, uri.startsWith("content://cz.garrania.common.fileprovider/attachments/"));
    assertTrue(uri, uri.endsWith("/Report.pdf"));
    assertEquals("application/pdf", intent.getType());
    assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertArrayEquals(PDF, read(plugin.getActivity(), intent));
    // Shows that the headers object reached the HTTP request.
    assertEquals("Bearer t", authorization);
  }

  @Test
  public void loadEmptiesAttachmentsAndPictures() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    file(new File(attachments(), "earlier"), "a.pdf");
    file(pictures, "photo.jpg");

    OpenFilePlugin plugin = start();
    // The worker runs one job at a time, so load is done once this call settles.
    assertEquals("unavailable", open(plugin, request("/none.pdf", "a.pdf", "application/pdf"))
        .getErrorCode());
    // Even the earlier subfolder must be gone, not just the files inside it.
    assertEquals(0, attachments().list().length);
    assertEquals(0, pictures.list().length);
  }

  @Test
  public void removesHourOldFilesBeforeDownload() throws Exception {
    OpenFilePlugin plugin = start();
    // Lets load's emptying run first.
    open(plugin, request("/none.pdf", "a.pdf", "application/pdf"));
    // Created only after the emptying at load, which would otherwise delete the recent file too.
    File old = file(new File(attachments(), "earlier"), "old.pdf");
    // Two hours back puts it well past the one-hour age the test name gives.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
    File recent = file(new File(attachments(), "recent"), "new.pdf");

    // Cleanup is expected to happen on a successful open, and the fresh file must survive it.
    assertNull(open(plugin, request("/doc.pdf", "doc.pdf", "application/pdf")).getErrorCode());
    assertFalse(old.exists());
    assertTrue(recent.exists());
  }

  @Test
  public void rejectsMissingOrRefusedAddress() throws Exception {
    OpenFilePlugin plugin = start();
    // A call with no url at all counts as a bad address, just like a host outside the settings.
    assertEquals("bad_url", open(plugin, new JSObject()).getErrorCode());
    JSObject elsewhere = request("/doc.pdf", "doc.pdf", "application/pdf");
    elsewhere.put("url", "http://example.com/doc.pdf");
    assertEquals("bad_url", open(plugin, elsewhere).getErrorCode());
  }

  @Test
  public void rejectsMissingFileAndRedirect() throws Exception {
    OpenFilePlugin plugin = start();
    // A 404 and an unfollowed redirect both come back as unavailable.
    assertEquals("unavailable",
        open(plugin, request("/none.pdf", "a.pdf", "application/pdf")).getErrorCode());
    assertEquals("unavailable",
        open(plugin, request("/moved", "a.pdf", "application/pdf")).getErrorCode());
  }

  @Test
  public void rejectsTypeThatNoAppOpens() throws Exception {
    OpenFilePlugin plugin = start();
    // The download succeeds, but start registers only a PDF viewer, so a text/plain intent finds
    // no app.
    assertEquals("no_app",
        open(plugin, request("/doc.pdf", "doc.txt", "text/plain")).getErrorCode());
  }
}
