/*
 * Checks that VersionComparator orders dotted versions by their numeric parts, returns 0 for equal
 * strings and throws FlexRuntimeException on a part that is not a number.
 */
package jaltenix.fd.plugin.core.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void ordersByNumericParts() {
        List<String> versions = Arrays.asList("1.10", "1.2.0", "1.9", "1.2");
        versions.sort(new VersionComparator());
        // 1.10 sorts after 1.9 because 10 > 9 numerically. 1.2 comes before 1.2.0, so the shorter
        // version is smaller when the shared parts are equal.
        assertEquals(Arrays.asList("1.2", "1.2.0", "1.9", "1.10"), versions);
        assertEquals(0, new VersionComparator().compare("18.17.1", "18.17.1"));
        try {
            new VersionComparator().compare("v18.17.1", "18.17.1");
            fail("v18 compared");
        } catch (FlexRuntimeException e) {
            // "v18" is not a number
        }
    }
}
