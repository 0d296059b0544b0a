package cz.garrania.common;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides which addresses the file plugin may fetch. With built operations settings,
 * the hosts and origins listed there are allowed. Without them, only a debuggable
 * build may fetch, and then any http or https address.
 */
final class OpenFileRules {

  /**
   * Lowercase labels of 1 to 63 characters, at least two of them; a port, "@" or uppercase fails,
   * e.g. "files.example.com:8443".
   */
  private static final Pattern HOST = Pattern.compile(
      "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+");

  // One DNS label: a host wildcard always covers exactly one.
  private static final Pattern LABEL = Pattern.compile("[a-z0-9-]+");

  private OpenFileRules() {
  }

  /** The decision for an address, the built hosts, and the built origins. */
  static boolean allowed(
      String url, List<String> hosts, List<String> origins, boolean debuggable) {
    if (url == null) {
      return false;
    }
    if (hosts == null) {
      // No built settings, so only a debuggable build may fetch.
      if (debuggable) {
        return url.startsWith("https://") || url.startsWith("http://");
      }
      return false;
    }
    // Origins from the settings are compared literally as address prefixes.
    for (String origin : origins) {
      if (origin != null && !origin.isEmpty() && url.startsWith(origin + "/")) {
        return true;
      }
    }
    // A public address always runs over https.
    if (!url.startsWith("https://")) {
      return false;
    }
    String authority = url.substring("https://".length());
    int slash = authority.indexOf('/');
    if (slash <= 0) {
      return false;
    }
    // Userinfo could hide a different real host, so it is never accepted.
    String host = authority.substring(0, slash);
    if (!HOST.matcher(host).matches()) {
      return false;
    }
    for (String rule : hosts) {
      if (covered(rule, host)) {
        return true;
      }
    }
    return false;
  }

  /** Whether a pattern, either one name or *.suffix, covers the given lowercase host. */
  static boolean covered(String pattern, String host) {
    if (pattern == null) {
      return false;
    }
    if (pattern.equals(host)) {
      return true;
    }
    // The suffix must itself be a full host, so "*.cz" covers nothing.
    if (!pattern.startsWith("*.") || !HOST.matcher(pattern.substring(2)).matches()) {
      return false;
    }
    // "*.example.com" gives ".example.com", keeping the dot.
    String suffix = pattern.substring(1);
    if (!host.endsWith(suffix)) {
      return false;
    }
    String label = host.substring(0, host.length() - suffix.length());
    // "a.example.com" is covered; "a.b.example.com" and "example.com" are not.
    return LABEL.matcher(label).matches();
  }
}
