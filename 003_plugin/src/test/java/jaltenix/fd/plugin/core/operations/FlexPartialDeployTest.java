/*
 * Tests FlexPartialDeploy's per-object loop through ReadingDeploy, which records each object it
 * receives and throws for the content "bad". The deploy context unpacks a hand-built App.zip
 * holding three objects. The first test checks that every object is tried even after one fails,
 * and that the final exception names the failed object unless that object has IGNORE_FAILURE set.
 * It also checks that results.xml records a status for each project object id. The second test
 * checks that validate rejects a package type not returned by getObjectTypes.
 */
package jaltenix.fd.plugin.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexPartialDeployTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Deploys an object by reading its unpacked file; a file saying "bad" fails.
     */
    private static class ReadingDeploy extends FlexPartialDeploy {
        /**
         * Calls in order, each as path=content; the test reads it directly because the class is
         * nested.
         */
        private final List<String> mDeployed = new ArrayList<>();

        @Override
        protected void doDeployObject(PackageObject pPo) throws FlexCheckedException {
            // Unpacked objects are read from the context's temp directory by their object path.
            File file = new File(getWorkflowExecutionContext().getTempDirectory(), pPo.getProjectObject().getObjectPath());
            String text;
            try {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // A missing or unreadable file becomes a FlexCheckedException, so the loop reports
                // it like any other deploy failure.
                throw new FlexCheckedException("TEST-00001", "unreadable " + file);
            }
            mDeployed.add(pPo.getProjectObject().getObjectPath() + "=" + text);
            if (text.equals("bad")) {
                // Thrown after recording, so mDeployed still lists the failing object.
                throw new FlexCheckedException("TEST-00002", "rejected");
            }
        }

        @Override
        protected Collection<String> getObjectTypes() {
            // Only these two types pass validate, so JAVA in the second test fails.
            return Arrays.asList("SQL", "TXT");
        }
    }

    private WorkflowExecutionContext context(String pPackages) throws Exception {
        File artifacts = mTemp.newFolder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(artifacts, "App.zip")))) {
            // Three entries: a good SQL object, a bad SQL object and a bad TXT object.
            for (String[] entry : new String[][]{{"sql/a.sql", "ok"}, {"b.sql", "bad"}, {"c.txt", "bad"}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        File wf = mTemp.newFile();
        Files.write(wf.toPath(), ("project.name=App\nproject.partial=true\nworkflow.type=DEPLOY\nartifacts="
            + artifacts.getAbsolutePath() + "\n" + pPackages).getBytes(StandardCharsets.UTF_8));
        return PluginRunner.loadContext(wf);
    }

    @Test
    public void deployRecordsEachObjectAndFailsNamingTheFailed() throws Exception {
        // Object 3 is bad as well but carries IGNORE_FAILURE=true.
        WorkflowExecutionContext ctx = context("package.1.path=sql/a.sql\npackage.1.type=SQL\npackage.2.path=b.sql\npackage.2.type=SQL\n"
            + "package.3.path=c.txt\npackage.3.type=TXT\npackage.3.attr.IGNORE_FAILURE=true\n");
        ReadingDeploy op = new ReadingDeploy();
        op.setWorkflowExecutionContext(ctx);
        op.validate();
        try {
            op.execute();
            fail();
        } catch (FlexCheckedException e) {
            // The failure appears as path - [code: message], e.g. b.sql - [TEST-00002: rejected].
            // c.txt is absent because its failure is ignored.
            assertTrue(e.getMessage(), e.getMessage().contains("b.sql - [TEST-00002: rejected]"));
            assertFalse(e.getMessage(), e.getMessage().contains("c.txt"));
        }
        // All three objects were deployed in package order; b.sql failing did not stop c.txt.
        assertEquals(Arrays.asList("sql/a.sql=ok", "b.sql=bad", "c.txt=bad"), op.mDeployed);
        String results = new String(Files.readAllBytes(new File(ctx.getObjectResultsDirectory(), "results.xml").toPath()),
            StandardCharsets.UTF_8);
        List<String> statuses = new ArrayList<>();
        // Pairs each projectObjectId with the status element that follows it.
        Matcher m = Pattern.compile("<projectObjectId>(\\d+)</projectObjectId>\\s*<status>(\\w+)</status>").matcher(results);
        while (m.find()) {
            statuses.add(m.group(1) + "=" + m.group(2));
        }
        // The ignored failure of object 3 is recorded as SUCCESS, while object 2 is FAILED.
        assertEquals(results, Arrays.asList("1=SUCCESS", "2=FAILED", "3=SUCCESS"), statuses);
    }

    @Test
    public void objectTypeNotSupportedFailsValidate() throws Exception {
        ReadingDeploy op = new ReadingDeploy();
        op.setWorkflowExecutionContext(context("package.1.path=sql/a.sql\npackage.1.type=SQL\npackage.2.path=x.java\npackage.2.type=JAVA\n"));
        try {
            op.validate();
            fail();
        } catch (FlexCheckedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The object type [JAVA] is not supported"));
        }
    }
}
