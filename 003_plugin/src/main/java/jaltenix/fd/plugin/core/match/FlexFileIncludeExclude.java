package jaltenix.fd.plugin.core.match;

import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Checks a project object path against include and exclude patterns, each given as a comma
 * separated list, or a "##" separated list if the value contains "##".
 */
public class FlexFileIncludeExclude {
  private static final String CLZ_NAM = FlexFileIncludeExclude.class.getName();

  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private List<FlexFileMatcher> mIncludes;
  private List<FlexFileMatcher> mExcludes;

  /**
   * "##" becomes the separator once it appears anywhere, so commas inside such a value stay part
   * of a pattern. Each pattern is trimmed. An empty or null value leaves the list null, which
   * isMatch treats as no filter.
   */
  public FlexFileIncludeExclude(String includes, String excludes) {
    if (FlexCommonUtils.isNotEmpty(includes)) {
      String sep = ",";
      if (includes.contains("##")) {
        sep = "##";
      }
      String[] parts = includes.split(sep);
      mIncludes = new ArrayList<FlexFileMatcher>();

      for (String part : parts) {
        mIncludes.add(new FlexFileMatcher(part.trim()));
      }
    }

    if (FlexCommonUtils.isNotEmpty(excludes)) {
      String sep = ",";
      if (excludes.contains("##")) {
        sep = "##";
      }
      String[] parts = excludes.split(sep);
      mExcludes = new ArrayList<FlexFileMatcher>();

      for (String part : parts) {
        mExcludes.add(new FlexFileMatcher(part.trim()));
      }
    }

  }

  /**
   * Check if project object path is within the include/exclude lists.
   * 
   * @param projectObjectPath
   *          full project object path which needs to be considered for match.
   * @return true if the path matches an include (or no includes are set) and no exclude.
   */
  public boolean isMatch(String projectObjectPath) {
    final String methodName = "isMatch";
    LOG.logFinestEntering(methodName, projectObjectPath);

    // With no includes, every path starts as a match.
    boolean match = true;
    if (FlexCommonUtils.isNotEmpty(mIncludes)) {
      LOG.logFinest(methodName, "Processing includes");
      match = false;
      for (FlexFileMatcher m : mIncludes) {
        if (m.isMatch(projectObjectPath)) {
          match = true;
          break;
        }
      }
    }

    // Excludes override includes, so a path matching both is rejected. This loop is skipped once
    // the includes have already failed.
    if (match && FlexCommonUtils.isNotEmpty(mExcludes)) {
      LOG.logFinest(methodName, "Processing excludes");
      for (FlexFileMatcher m : mExcludes) {
        if (m.isMatch(projectObjectPath)) {
          match = false;
          break;
        }
      }
    }

    LOG.logFinestExiting(methodName, match);
    return match;
  }

}
