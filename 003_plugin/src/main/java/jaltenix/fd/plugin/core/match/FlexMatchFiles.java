/*
 * Collects files under a base folder. find first treats the match string as a path relative to the
 * base and, if that exists, returns it alone; otherwise it walks every subfolder and keeps regular
 * files whose path matches the string as a whole regex.
 */
package jaltenix.fd.plugin.core.match;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FlexMatchFiles {
  private static final String CLZ_NAM = FlexMatchFiles.class.getName();

  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /** The base folder where the search will begin. */
  private File mBaseFile;
  /** The regular expression, or a path relative to the base folder. */
  private String mMatchString;
  /** The matching files are collected here. */
  private List<File> mMatchingFiles;

  public FlexMatchFiles(File baseFile, String regex) {
    mMatchingFiles = new ArrayList<>();
    mBaseFile = baseFile;
    mMatchString = regex;
  }

  public List<File> find() {
    final String methodName = "find";
    LOG.logFinestEntering(methodName);
    mMatchingFiles.clear();

    // An existing directory is returned this way too, never checked against the regex.
    if (new File(mBaseFile, mMatchString).exists()) {
      mMatchingFiles.add(new File(mBaseFile, mMatchString));
    } else {
      findRecursively(mBaseFile);
    }

    LOG.logFinestExiting(methodName, mMatchingFiles);
    // The same list instance is returned each time, and the next find clears it.
    return mMatchingFiles;

  }

  private void findRecursively(File file) {
    final String methodName = "findRecursively";
    LOG.logFinestEntering(methodName, file);

    // listFiles gives null for a non-directory or an I/O error, and such an entry is skipped
    // silently.
    File[] files = file.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          findRecursively(f);
        } else {
          if (isMatch(f)) {
            mMatchingFiles.add(f);
          }
        }
      }
    }

    LOG.logFinestExiting(methodName);
  }

  public boolean isMatch(File file) {
    final String methodName = "isMatch";
    LOG.logFinestEntering(methodName, file);

    // getPath keeps the base folder as given, so with base "src" the regex must match
    // "src/a/b.xml" in full, separator included.
    String filePath = file.getPath();
    boolean result = Pattern.matches(mMatchString, filePath);

    LOG.logFinestExiting(methodName, result);
    return result;
  }

}
