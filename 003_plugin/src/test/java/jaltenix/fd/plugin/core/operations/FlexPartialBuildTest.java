/*
 * Tests FlexPartialBuild. With project.partial=true it zips each package object from the checkout
 * folder into App.zip in the artifacts directory and lists each object path in results.xml. With
 * project.partial=false validate throws. The context helper creates the checkout folder holding
 * sql/a.sql and b.txt, plus a workflow file naming both as packages.
 */
package jaltenix.fd.plugin.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexPartialBuildTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * TemporaryFolder.newFolder fails if the folder already exists, so each test may call this
     * only once.
     */
    private WorkflowExecutionContext context(String pPartial) throws Exception {
        File checkout = mTemp.newFolder("checkout");
        new File(checkout, "sql").mkdirs();
        Files.write(new File(checkout, "sql/a.sql").toPath(), "select 1;".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(checkout, "b.txt").toPath(), "b".getBytes(StandardCharsets.UTF_8));
        File wf = mTemp.newFile();
        Files.write(wf.toPath(), ("project.name=App\nproject.partial=" + pPartial + "\nworkflow.type=BUILD\ncheckout=checkout\n"
            + "package.1.path=sql/a.sql\npackage.1.type=SQL\npackage.2.path=b.txt\npackage.2.type=TXT\n")
            .getBytes(StandardCharsets.UTF_8));
        return PluginRunner.loadContext(wf);
    }

    @Test
    public void buildZipsObjectsAndWritesResults() throws Exception {
        WorkflowExecutionContext ctx = context("true");

        FlexPartialBuild op = new FlexPartialBuild();
        op.setWorkflowExecutionContext(ctx);
        op.validate();
        // The result of execute is not checked; cleanup here runs only when execute returns
        // normally.
        op.execute();
        op.cleanup();

        try (ZipFile zip = new ZipFile(new File(ctx.getArtifactsDirectory(), "App.zip"))) {
            // Exactly two entries, one per package object, each stored under its package path.
            assertEquals(2, zip.size());
            assertEquals("select 1;", new String(zip.getInputStream(zip.getEntry("sql/a.sql")).readAllBytes(), StandardCharsets.UTF_8));
            // b.txt holds the single byte b, so its uncompressed size is 1.
            assertEquals(1, zip.getEntry("b.txt").getSize());
        }
        String results = new String(Files.readAllBytes(new File(ctx.getObjectResultsDirectory(), "results.xml").toPath()),
            StandardCharsets.UTF_8);
        assertTrue(results, results.contains("<objectPath>sql/a.sql</objectPath>") && results.contains("<objectPath>b.txt</objectPath>"));
    }

    @Test
    public void projectNotPartialFailsValidate() throws Exception {
        FlexPartialBuild op = new FlexPartialBuild();
        op.setWorkflowExecutionContext(context("false"));
        try {
            op.validate();
            fail();
        } catch (FlexCheckedException e) {
            // Only part of the message is checked.
            assertTrue(e.getMessage(), e.getMessage().contains("only be used with Package Deploy Projects"));
        }
    }
}
