/*
 * Writes banner lines to the message-only logger around one object's log output. markStart prints
 * a blank line, the object path between two dash markers and a blank line; markEnd prints a blank
 * line, a long dash rule and a blank line, so callers pair markStart before an object's work with
 * markEnd after it.
 */
package jaltenix.fd.plugin.core.partial.util;

import jaltenix.ff.common.core.logging.FlexMessageOnlyLogger;

/**
 * Utility class used to mark object starts and ends in the main log.
 *
 */
public class PartialLogMarkerUtil {

    // ========================================================================
    // CONSTANTS
    // ========================================================================
    public static final String MARKER = "-------------------------------------------------------";

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    public static void markStart(String pObjectPath) {
        // Passes zero retries, so the start banner never gets a Retry suffix.
        markStart(pObjectPath, 0);
    }

    public static void markStart(String pObjectPath, Integer pRetryCounter) {
        // A null counter is treated as zero, so no suffix is printed.
        if (pRetryCounter == null) {
            pRetryCounter = 0;
        }
        FlexMessageOnlyLogger.singleton().log("");
        // For path "db/a.sql" and counter 2 the line is the marker, " db/a.sql ", the marker, then
        // " Retry 2"; a counter of zero or less adds nothing.
        FlexMessageOnlyLogger.singleton().log(
            MARKER + " " + pObjectPath + " " + MARKER
                + (pRetryCounter > 0 ? " Retry " + pRetryCounter
                : ""));
        FlexMessageOnlyLogger.singleton().log("");
    }

    public static void markEnd() {
        FlexMessageOnlyLogger.singleton().log("");
        FlexMessageOnlyLogger.singleton().log("---------------------------------------------------------------------------------------------------------------------------------------------------------------------");
        FlexMessageOnlyLogger.singleton().log("");
    }
}
