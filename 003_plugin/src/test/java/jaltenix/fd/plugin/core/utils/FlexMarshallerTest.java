/*
 * Reads a data fix document from a string and from a file through the marshaller, writes it back
 * to a file and to a string, and reads each result again. Each read is checked for the same SQL
 * texts, environment code and numeric validation limits. A truncated document must fail with a
 * checked exception on both the string and the file path. After the file read fails, the process
 * must not still hold the file open.
 */
package jaltenix.fd.plugin.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import jaltenix.fd.plugin.core.jaxb.datafix.DataFix;
import jaltenix.fd.plugin.core.jaxb.datafix.Environment;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexMarshallerTest {

    /**
     * One validation with one DEV environment; the Equals and LessThan texts come back as the
     * Integers 2 and 5.
     */
    private static final String DATA_FIX = "<DataFix xmlns=\"http://jaltenix.com/database/datafix\">"
        + "<Description>fix</Description><FixSQL>update t set a = 1</FixSQL><BackupSQL>create table b as select * from t</BackupSQL>"
        + "<Validations><Validation><Description>count</Description><ValidationSQL>select count(*) from t</ValidationSQL>"
        + "<Environment><EnvironmentCode>DEV</EnvironmentCode><Before><Equals>2</Equals></Before><UpdateCount><LessThan>5</LessThan></UpdateCount></Environment>"
        + "</Validation></Validations></DataFix>";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Checks the fix and backup SQL and the first environment's code and limits, which every round
     * trip must keep unchanged.
     */
    private static void assertDataFix(DataFix pFix) {
        assertEquals("update t set a = 1", pFix.getFixSQL());
        assertEquals("create table b as select * from t", pFix.getBackupSQL());
        Environment env = pFix.getValidations().getValidationList().get(0).getEnvironmentList().get(0);
        assertEquals("DEV", env.getEnvironmentCode());
        assertEquals(Integer.valueOf(2), env.getBefore().getEquals());
        assertEquals(Integer.valueOf(5), env.getUpdateCount().getLessThan());
    }

    @Test
    public void roundTripsADataFixDocument() throws Exception {
        DataFix fix = FlexMarshaller.unMarshallFromString(DataFix.class, DATA_FIX);
        assertDataFix(fix);
        File file = mTemp.newFile();
        // The same object is then written to a file and to a string and read back each way, so
        // both write paths are covered.
        FlexMarshaller.marshallToFile(fix, file);
        assertDataFix(FlexMarshaller.unMarshallFromFile(DataFix.class, file));
        assertDataFix(FlexMarshaller.unMarshallFromString(DataFix.class, FlexMarshaller.marshallToString(fix)));
    }

    @Test
    public void malformedDocumentFails() throws Exception {
        // Dropping the last four characters cuts into the closing DataFix tag, leaving malformed
        // XML.
        String broken = DATA_FIX.substring(0, DATA_FIX.length() - 4);
        File file = mTemp.newFile();
        Files.write(file.toPath(), broken.getBytes(StandardCharsets.UTF_8));
        try {
            FlexMarshaller.unMarshallFromString(DataFix.class, broken);
            fail();
        } catch (FlexCheckedException e) {
            // expected
        }
        try {
            FlexMarshaller.unMarshallFromFile(DataFix.class, file);
            fail();
        } catch (FlexCheckedException e) {
            // expected
        }
        // Lists the descriptors open in this process under /proc/self/fd, which needs Linux; none
        // may resolve to the broken file, so the failed file read must have closed its stream.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse("file left open", file.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }
}
