// Stand-in for the server's plug-in API: JSON helpers over org.json.
package jaltenix.ff.common.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import org.json.JSONException;
import org.json.JSONObject;

public final class FlexJsonUtils {

  private FlexJsonUtils() {
  }

  /** Parses a JSON object; text that is not one gives a FlexCheckedException. */
  public static JSONObject getJSON(String pJson) throws FlexCheckedException {
    try {
      return new JSONObject(pJson);
    } catch (JSONException | NullPointerException e) {
      throw new FlexCheckedException("Not a JSON object: " + pJson, e);
    }
  }
}
