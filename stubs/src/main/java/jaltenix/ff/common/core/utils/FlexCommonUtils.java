// Stand-in for the server's plug-in API: common string, list and resource helpers.
package jaltenix.ff.common.core.utils;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Static helpers. The split and toList methods return new mutable lists; null gives an empty
 * list. splitByComma, splitBySpace, splitByDot and toList(csv) trim the pieces and drop empty
 * ones; toList(text, regex) keeps the pieces as they are.
 */
public final class FlexCommonUtils {

  private FlexCommonUtils() {
  }

  /** True for null, an empty string, collection, map or array; any other object is not empty. */
  public static boolean isEmpty(Object pValue) {
    if (pValue instanceof CharSequence) {
      return ((CharSequence) pValue).length() == 0;
    } else if (pValue instanceof Collection) {
      return ((Collection<?>) pValue).isEmpty();
    } else if (pValue instanceof Map) {
      return ((Map<?, ?>) pValue).isEmpty();
    } else if (pValue instanceof Object[]) {
      return ((Object[]) pValue).length == 0;
    }
    return pValue == null;
  }

  public static boolean isNotEmpty(Object pValue) {
    return !isEmpty(pValue);
  }

  public static boolean areEqual(Object pObject1, Object pObject2) {
    return Objects.equals(pObject1, pObject2);
  }

  /** True when this JVM runs on Windows. */
  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  public static void sleep(long pMillis) {
    try {
      Thread.sleep(pMillis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static String getBase64EncodedValue(String pValue) {
    return Base64.getEncoder().encodeToString(pValue.getBytes(StandardCharsets.UTF_8));
  }

  public static List<String> splitByComma(String pValue) {
    return split(pValue, ",");
  }

  public static List<String> splitBySpace(String pValue) {
    return split(pValue, "\\s+");
  }

  public static List<String> splitByDot(String pValue) {
    return split(pValue, "\\.");
  }

  /** Comma-separated values, trimmed. */
  public static List<String> toList(String pValue) {
    return split(pValue, ",");
  }

  /** The pieces between matches of pRegex, untrimmed. */
  public static List<String> toList(String pValue, String pRegex) {
    return pValue == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pValue.split(pRegex)));
  }

  /** Comma-joined. */
  public static String toString(List<String> pValues) {
    return toString(pValues, ",");
  }

  public static String toString(List<String> pValues, String pSeparator) {
    return toString(pValues, pSeparator, false);
  }

  /** Joins with pSeparator, with one more after the last value when pTrailingSeparator. */
  public static String toString(List<String> pValues, String pSeparator, boolean pTrailingSeparator) {
    String joined = String.join(pSeparator, pValues);
    return pTrailingSeparator && !pValues.isEmpty() ? joined + pSeparator : joined;
  }

  public static void close(Closeable pCloseable) {
    closeQuietly(pCloseable);
  }

  public static void closeInputStream(InputStream pStream) {
    closeQuietly(pStream);
  }

  /** Closes a Connection, Statement or ResultSet, ignoring null and errors. */
  public static void closeJDBCResource(AutoCloseable pResource) {
    closeQuietly(pResource);
  }

  private static void closeQuietly(AutoCloseable pResource) {
    if (pResource != null) {
      try {
        pResource.close();
      } catch (Exception e) {
        // Nothing left to do with a resource that fails to close.
      }
    }
  }

  private static List<String> split(String pValue, String pRegex) {
    List<String> result = new ArrayList<>();
    if (pValue != null) {
      for (String piece : pValue.split(pRegex)) {
        if (!piece.trim().isEmpty()) {
          result.add(piece.trim());
        }
      }
    }
    return result;
  }
}
