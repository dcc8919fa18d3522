// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.utils;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces property references ${NAME} in a string with the values of a PropertyReplacementContext. A
 * reference to an unknown name is left as it is.
 */
public class StringPropertyReplacement
{
  private static final String CLZ_NAM = StringPropertyReplacement.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
  private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^{}]+)\\}");

  private final PropertyReplacementContext mContext;

  public StringPropertyReplacement(PropertyReplacementContext pContext)
  {
    mContext = pContext;
  }

  public String replaceProperties(String pText)
  {
    final String methodName = "replaceProperties";
    if (pText == null)
    {
      return null;
    }
    LOG.logFinerEntering(methodName);
    Map<String, String> values = mContext.getValues();
    Matcher matcher = REFERENCE.matcher(pText);
    StringBuilder result = new StringBuilder();
    while (matcher.find())
    {
      String value = values.get(matcher.group(1).trim());
      matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    matcher.appendTail(result);
    LOG.logFinerExiting(methodName);
    return result.toString();
  }
}
