/*
 * Tests the per-object shell runner for partial projects. A build context with two package objects
 * runs the script once per object, packs the objects into App.zip and writes object results. A
 * deploy context pointed at those artifacts runs the same script again. ScriptPerObject turns
 * property replacement on, so file content ${GREETING} becomes hello before the script reads it.
 * In both workflow types, SEEN ends up holding each object's value in package order, joined by a
 * comma.
 */
package jaltenix.fd.plugin.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractShellPartialExecuteTest {

    /**
     * Two objects with different types, each with its own COLOR attribute, which the script reads
     * as $COLOR.
     */
    private static final String OBJECTS = "project.name=App\nproject.partial=true\nproperty.GREETING=hello\n"
        + "package.1.path=sql/a.sql\npackage.1.type=SQL\npackage.1.attr.COLOR=red\n"
        + "package.2.path=b.txt\npackage.2.type=TXT\npackage.2.attr.COLOR=blue\n";

    /**
     * Each part is path|name|extension|type|COLOR|content after replacement; for sql/a.sql the
     * name is a and the extension sql.
     */
    private static final String SEEN = "sql/a.sql|a|sql|SQL|red|hello a,b.txt|b|txt|TXT|blue|hello b";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static class ScriptPerObject extends AbstractShellPartialExecute {
        @Override
        protected boolean getPerformPropertyReplacement() {
            return true;
        }

        @Override
        protected String getShellInput() {
            // The second line marks only b as skipped, which deploy results record as SKIPPED
            // while a stays SUCCESS.
            return "setOutput SEEN \"$FILE_PATH|$FILE_NAME|$FILE_EXTENSION|$OBJECT_TYPE_CODE|$COLOR|$(cat \"$SOURCE_FILE\")\"\n"
                + "if [ \"$FILE_NAME\" = b ]; then setObjectResultStatusSkipped; fi";
        }

        @Override
        protected String getRestrictedInstances() {
            // Returning null and false leaves both restrictions unset for these tests.
            return null;
        }

        @Override
        protected boolean getRestrictSecureVariables() {
            return false;
        }
    }

    private WorkflowExecutionContext context(String pLines) throws Exception {
        File wf = mTemp.newFile();
        Files.write(wf.toPath(), (OBJECTS + pLines).getBytes(StandardCharsets.UTF_8));
        return PluginRunner.loadContext(wf);
    }

    /**
     * Runs one operation the way a step does: validate, then execute, with cleanup even when
     * execute throws.
     */
    private static PluginResult run(WorkflowExecutionContext pContext) throws Exception {
        ScriptPerObject op = new ScriptPerObject();
        op.setWorkflowExecutionContext(pContext);
        op.validate();
        try {
            return op.execute();
        } finally {
            op.cleanup();
        }
    }

    private static String read(File pFile) throws Exception {
        return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void buildThenDeployRunsTheScriptPerObject() throws Exception {
        WorkflowExecutionContext build = context("workflow.type=BUILD\n");
        // The build reads sources from the context's temp directory, so the files are written
        // there.
        File checkout = new File(build.getTempDirectory());
        new File(checkout, "sql").mkdirs();
        Files.write(new File(checkout, "sql/a.sql").toPath(), "${GREETING} a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(checkout, "b.txt").toPath(), "${GREETING} b".getBytes(StandardCharsets.UTF_8));
        assertEquals(SEEN, run(build).getOutputs().get("SEEN").getValue());
        try (ZipFile zip = new ZipFile(new File(build.getArtifactsDirectory(), "App.zip"))) {
            // The zipped a.sql already holds the replaced text, so replacement happens during the
            // build, before packing.
            assertEquals("hello a", new String(zip.getInputStream(zip.getEntry("sql/a.sql")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // b.txt still gets a results entry even though its script run marked it skipped.
        assertTrue(read(new File(build.getObjectResultsDirectory(), "results.xml")).contains("<objectPath>b.txt</objectPath>"));

        // The artifacts property points the deploy at the build's artifacts directory holding
        // App.zip.
        WorkflowExecutionContext deploy = context("workflow.type=DEPLOY\nartifacts=" + build.getArtifactsDirectory() + "\n");
        PluginResult result = run(deploy);
        assertEquals(SEEN, result.getOutputs().get("SEEN").getValue());
        String results = read(new File(deploy.getObjectResultsDirectory(), "results.xml"));
        // (?s) lets .* cross lines; the pattern needs object 1 SUCCESS followed later by object 2
        // SKIPPED.
        assertTrue(results, results.matches("(?s).*<projectObjectId>1</projectObjectId>\\s*<status>SUCCESS</status>.*"
            + "<projectObjectId>2</projectObjectId>\\s*<status>SKIPPED</status>.*"));
    }

    @Test
    public void fileWithoutExtensionInDottedFolder() throws Exception {
        WorkflowExecutionContext context = context("workflow.type=BUILD\n");
        ScriptPerObject op = new ScriptPerObject();
        op.setWorkflowExecutionContext(context);
        // For conf.d/run, the dot in the folder name is not an extension: name run, prefix conf.d,
        // extension empty.
        op.setEnvironmentFileAttributes("conf.d/run");
        assertEquals("run|conf.d|", context.getPropertyValue(AbstractShellPartialExecute.FILE_NAME) + "|"
            + context.getPropertyValue(AbstractShellPartialExecute.FILE_PATH_PREFIX) + "|"
            + context.getPropertyValue(AbstractShellPartialExecute.FILE_EXTENSION));
    }
}
