/*
 * Turns one wildcard or regex pattern into a match type once, at construction, then tests each
 * path with the matching String operation.
 */
package jaltenix.fd.plugin.core.match;

import jaltenix.ff.common.core.logging.FlexLogger;

public class FlexFileMatcher {
  private static final String CLZ_NAM = FlexFileMatcher.class.getName();

  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private String mMatchValue;
  private MatchType mMatchType;

  /**
   * A star at both ends gives CONTAINS, a trailing star STARTSWITH, a leading star ENDSWITH,
   * anything else a whole-path regex: "*lib*" checks contains "lib", "*.xml" checks endsWith
   * ".xml". A lone "*" fails the length check and becomes STARTSWITH with an empty value, which
   * matches every path.
   */
  public FlexFileMatcher(String matchValue) {
    if (matchValue.length() > 1 && matchValue.endsWith("*") && matchValue.startsWith("*")) {
      mMatchValue = matchValue.substring(1, matchValue.length() - 1);
      mMatchType = MatchType.CONTAINS;
    } else if (matchValue.endsWith("*")) {
      mMatchValue = matchValue.substring(0, matchValue.length() - 1);
      mMatchType = MatchType.STARTSWITH;
    } else if (matchValue.startsWith("*")) {
      mMatchValue = matchValue.substring(1);
      mMatchType = MatchType.ENDSWITH;
    } else {
      mMatchValue = matchValue;
      mMatchType = MatchType.REGEX;
    }
  }

  public boolean isMatch(String projectObjectPath) {
    final String methodName = "isMatch";
    LOG.logFinestEntering(methodName, projectObjectPath);

    LOG.logFinest(methodName, "Match against {0} as {1}", mMatchValue, mMatchType);
    boolean match = true;
    if (MatchType.STARTSWITH.equals(mMatchType)) {
      match = projectObjectPath.startsWith(mMatchValue);
    } else if (MatchType.ENDSWITH.equals(mMatchType)) {
      match = projectObjectPath.endsWith(mMatchValue);
    } else if (MatchType.CONTAINS.equals(mMatchType)) {
      match = projectObjectPath.contains(mMatchValue);
    } else if (MatchType.REGEX.equals(mMatchType)) {
      // String.matches must cover the whole path and recompiles the pattern on each call; an
      // invalid pattern throws here, not in the constructor.
      match = projectObjectPath.matches(mMatchValue);
    }

    LOG.logFinestExiting(methodName, match);
    return match;
  }

  public enum MatchType {
    STARTSWITH, ENDSWITH, CONTAINS, REGEX;
  }
}
