/*
 * Checks OpenFileRules.allowed and OpenFileRules.covered. The allowed method decides from a host
 * list, an origin list and a debuggable flag whether a URL may be fetched. The covered method
 * matches a host against a pattern with a leading wildcard.
 */
package cz.garrania.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OpenFileRulesTest {

  private static final List<String> HOSTS = Arrays.asList("files.example.com", "*.cdn.example.com");
  /**
   * The empty origin shows that an empty entry grants nothing, since /doc.pdf is still refused.
   */
  private static final List<String> ORIGINS = Arrays.asList("http://localhost:8089", "");

  private static boolean allowed(String url) {
    return OpenFileRules.allowed(url, HOSTS, ORIGINS, false);
  }

  @Test
  public void withoutSettingsOnlyDebuggableBuildsFetch() {
    // With null lists, a debuggable build accepts an http URL but not ftp, and a release build
    // accepts none.
    assertTrue(OpenFileRules.allowed("http://any.example/a", null, null, true));
    assertFalse(OpenFileRules.allowed("ftp://any.example/a", null, null, true));
    assertFalse(OpenFileRules.allowed("https://files.example.com/a", null, null, false));
    assertFalse(OpenFileRules.allowed(null, HOSTS, ORIGINS, true));
  }

  @Test
  public void originsArePrefixesAndHostsNeedPlainHttps() {
    assertTrue(allowed("http://localhost:8089/doc.pdf"));
    // Port 80890 starts with the origin's text, so a match must end at a path boundary; the bare
    // origin with no path is refused too.
    assertFalse(allowed("http://localhost:80890/doc.pdf"));
    assertFalse(allowed("http://localhost:8089"));
    assertFalse(allowed("/doc.pdf"));
    assertTrue(allowed("https://files.example.com/doc.pdf"));
    assertTrue(allowed("https://a.cdn.example.com/doc.pdf"));
    assertFalse(allowed("http://files.example.com/doc.pdf"));
    assertFalse(allowed("https://files.example.com"));
    // Host entries also refuse explicit ports, user info, other letter case, plain http and a
    // missing path.
    assertFalse(allowed("https://files.example.com:443/doc.pdf"));
    assertFalse(allowed("https://user@files.example.com/doc.pdf"));
    assertFalse(allowed("https://Files.example.com/doc.pdf"));
    // An empty list, unlike null, counts as a setting, so the debuggable flag no longer lets
    // everything through.
    assertFalse(OpenFileRules.allowed("https://files.example.com/a", Collections.emptyList(),
        ORIGINS, true));
  }

  @Test
  public void wildcardCoversExactlyOneLabel() {
    assertTrue(OpenFileRules.covered("*.example.com", "a.example.com"));
    assertFalse(OpenFileRules.covered("*.example.com", "a.b.example.com"));
    assertFalse(OpenFileRules.covered("*.example.com", "example.com"));
    assertFalse(OpenFileRules.covered("*.example.com", "aexample.com"));
    // A wildcard over a one-label suffix matches nothing.
    assertFalse(OpenFileRules.covered("*.cz", "example.cz"));
    assertFalse(OpenFileRules.covered(null, "example.com"));
  }
}
