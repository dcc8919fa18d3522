package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String utilities.
 * 
 */
public class FlexStringUtils {
  private static final String CLZ_NAM = FlexStringUtils.class.getName();
  protected static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * Cuts to at most maxLength characters; a shorter string is returned whole and null stays null.
   * A negative maxLength makes substring throw.
   */
  public static String safeSubString(final String inputString, final int maxLength) {
    if (inputString == null) {
      return null;
    }
    return inputString.substring(0, Math.min(inputString.length(), maxLength));
  }

  /**
   * Shortens to about maxLength characters with an ellipsis. A string no longer than maxLength + 1
   * is only cut to maxLength, with no ellipsis.
   */
  public static String safeSubStringDotDotDot(final String inputString, final int maxLength) {
    if (inputString == null) {
      return null;
    }

    // If there is any text with spaces let's shorten based on words.
    if (maxLength > 20 && inputString.length() > maxLength + 1 && inputString.indexOf(" ") > 0
        && inputString.indexOf(" ") < maxLength - 4) {
      // Cuts at the last space before index maxLength - 4 and adds " ...". With maxLength 25 the
      // kept text ends before index 21. The guards above ensure such a space exists at an index
      // above zero.
      return inputString.substring(0, inputString.substring(0, maxLength - 4).lastIndexOf(" ")) + " ...";
    }

    // The character cut leaves room for the three dots. With maxLength 15 this keeps 12 characters
    // plus "...", 15 in all.
    if (maxLength > 10 && inputString.length() > maxLength + 1) { // Otherwise cut by characters and append an
                                                                  // ellipsis.
      return inputString.substring(0, Math.min(inputString.length(), maxLength - 3)) + "...";
    } else {
      return inputString.substring(0, Math.min(inputString.length(), maxLength));
    }
  }

  /**
   * Strips every trailing / and \. So "a/b//" becomes "a/b" and "/" becomes "". A null argument
   * throws.
   */
  public static String removeEndSlash(String pInputString) {
    String s = pInputString;
    while (s.endsWith("/") || s.endsWith("\\")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }

  /**
   * Basic reproduction of the lastIndexOf method in the JDK. It additionally
   * takes a Regular Expression as the second parameter. The return value is the
   * last index of the matching position.
   */
  public static int lastIndexOfRegex(final String str, final String toFind) {
    // toFind is compiled as a regex on every call. find() scans left to right without overlap, so
    // this returns the start of the last non-overlapping match: "aa" in "aaa" gives 0, not 1.
    Pattern pattern = Pattern.compile(toFind);
    Matcher matcher = pattern.matcher(str);

    // Default to -1 (not found)
    int lastIndex = -1;

    // Loop through all instances of the regex
    // and set the last index of the occurrence
    while (matcher.find()) {
      lastIndex = matcher.start();
    }

    return lastIndex;
  }

  public static String replaceBackwardSlashWithForwardSlash(final String pString) {
    // Null and empty strings come back unchanged.
    if (FlexCommonUtils.isNotEmpty(pString)) {
      return pString.replace("\\", "/");
    } else {
      return pString;
    }
  }

  /**
   * Find/replace within a string.
   * @param haystack
   *          - the text that may need to be replaced inside
   * @param needle
   *          - the matching strings
   * @param target
   *          - the replacement
   * @param wholeWordOnly
   *          - true:match whole words only (not part), false: match partial words as well
   * @param quotePattern
   *          - true:match literally exact same case and characters, false: match with REGEX
   * @param caseInsensitive
   *          - true:match case insensitive, false: match case sensitive
   * @return the text with all matches replaced
   * @throws FlexCheckedException
   */
  public static String replaceText(final String haystack, String needle, String target,
      final boolean wholeWordOnly, final boolean quotePattern, final boolean caseInsensitive)
      throws FlexCheckedException {

    final String methodName = "replaceText";

    //
    // Debug
    //
    LOG.logInfo(methodName, "Options are: WholeWord:{0}, Literal String:{1}, Case Insensitive:{2}",
        new Object[] { wholeWordOnly, quotePattern, caseInsensitive });

    //
    // Validate
    //
    if (haystack == null) {
      throw new FlexCheckedException(methodName, "The text to search in cannot be null.");
    }

    if (FlexCommonUtils.isEmpty(needle)) {
      throw new FlexCheckedException(methodName, "Search text is required.");
    }

    if (target == null) {
      throw new FlexCheckedException(methodName, "The replacement value is required.");
    }

    //
    // Override whole word, quote and case insensitive to needle if set
    //
    if (quotePattern) {
      // Quoting happens before the \b and (?i) wrappers are added, so those stay regex syntax.
      // quoteReplacement makes $ and \ in the target literal; without it, $1 in the target refers
      // to a capture group.
      needle = Pattern.quote(needle);
      target = Matcher.quoteReplacement(target);
    }

    if (wholeWordOnly) {
      needle = "\\b" + needle + "\\b";
    }

    if (caseInsensitive) {
      // Must be added last so the flag sits at the start of the pattern. Without UNICODE_CASE it
      // folds ASCII letters only.
      needle = "(?i)" + needle;
    }

    //
    // Debug
    //
    LOG.logInfo(methodName, "Replacing {0} with {1}.", new Object[] { needle, target });

    //
    // Create pattern
    //
    Pattern pattern = Pattern.compile(needle);
    Matcher matcher = pattern.matcher(haystack);

    //
    // Debug
    //
    int cnt = 0;
    // This loop only counts and logs. replaceAll below resets the matcher, so the same matches are
    // replaced. Positions are logged 1-based.
    while (matcher.find()) {
      cnt++;
      LOG.logInfo(methodName, "Found match for \"{0}\" at Position {1}. Will be replaced with : {2}",
          new Object[] { matcher.group(), matcher.start() + 1, target });
    }
    LOG.logInfo(methodName, "Total matches for \"{0}\" : {1}", new Object[] { needle, cnt });

    //
    // Replace
    //
    return matcher.replaceAll(target);
  }

  /**
   * Find/replace within a file.
   * @param pSelectedFile
   *          - the file that may need to be replaced inside
   * @param needle
   *          - the matching strings
   * @param target
   *          - the replacement
   * @param wholeWordOnly
   *          - true:match whole words only (not part), false: match partial words as well
   * @param quotePattern
   *          - true:match literally exact same case and characters, false: match with REGEX
   * @param caseInsensitive
   *          - true:match case insensitive, false: match case sensitive
   * @throws FlexCheckedException
   */
  public static void replaceText(final File pSelectedFile, final String needle, final String target,
      final boolean wholeWordOnly, final boolean quotePattern, final boolean caseInsensitive )
      throws FlexCheckedException {
    final String methodName = "replaceText";
    if (pSelectedFile == null) {
      throw new FlexCheckedException(methodName, "The file passed into " + methodName
          + " was null. This is not allowed.");
    }
    
    // The whole file is read first. If replaceText throws, the file is not written.
    new FlexWriteAsciiFile(pSelectedFile, replaceText(
          new FlexReadAsciiFile(pSelectedFile).getFileDataAsString(), needle, target, 
          wholeWordOnly, quotePattern, caseInsensitive)).write();
  }
  
  public static void replaceMultiText(final File pSelectedFile, final Map<String,String> pReplaceMap,
      final boolean wholeWordOnly, final boolean quotePattern, final boolean caseInsensitive )
      throws FlexCheckedException {
    final String methodName = "replaceMultiText";
    if (pSelectedFile == null) {
      throw new FlexCheckedException(methodName, "The file passed into " + methodName
          + " was null. This is not allowed.");
    }
    String outputText = new FlexReadAsciiFile(pSelectedFile).getFileDataAsString();
    // Replacements run in the map's iteration order, each on the previous result, so a later key
    // can match text an earlier value inserted. The file is written only after all of them
    // succeed; a null value fails before any write.
    for (String key:pReplaceMap.keySet()) {
      String needle = key;
      String target = pReplaceMap.get(key);
      outputText = replaceText(outputText,needle,target,wholeWordOnly,quotePattern,caseInsensitive);
    }
    new FlexWriteAsciiFile(pSelectedFile, outputText).write();
  }    

   public static String joinList(List<String> stringList, String delimiter) {
     final String methodName = "joinList";
     if (stringList == null) {
       throw new FlexRuntimeException(methodName, "The list of strings to join shouldn't be null.");
     }
     if (delimiter == null) {
       throw new FlexRuntimeException(methodName, "The delimiter shouldn't be null.");
     }
     StringBuilder sb = new StringBuilder();
     // A null element is appended as "null". An empty list gives "".
     for (String s : stringList) {
       sb.append(s).append(delimiter);
     }
     //
     // Remove final delimiter
     //
     if (sb.length() >= delimiter.length() && (delimiter.equals(sb.substring(sb.length() - delimiter.length())))) {
       return sb.substring(0, sb.length() - delimiter.length());
     } else {
       return sb.toString();
     }
   }
}
