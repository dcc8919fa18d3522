/*
 * Tests that NPMRCConfig writes the given text as .npmrc in the context's internal directory, one
 * line per newline-separated setting. It also tests that a ShellExecute run with the same context
 * sees NPM_CONFIG_USERCONFIG set to that file's absolute path. Output capture lets the test read
 * what the echo printed.
 */
package jaltenix.fd.plugin.core.node;

import static org.junit.Assert.assertEquals;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.operations.ShellExecute;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NPMRCConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void npmrcReachesScriptEnvironment() throws Exception {
        File wf = tmp.newFile("wf.properties");
        Files.write(wf.toPath(), "project.name=node\n".getBytes());
        WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);

        new NPMRCConfig(ctx).createNPMRCFile("registry=http://127.0.0.1:4873/\nstrict-ssl=false");
        File npmrc = new File(ctx.getInternalDirectory(), ".npmrc");
        // Two settings in, the same two lines out: the text is written as given.
        assertEquals(Arrays.asList("registry=http://127.0.0.1:4873/", "strict-ssl=false"), Files.readAllLines(npmrc.toPath()));

        ShellExecute shell = new ShellExecute(Collections.singletonList("echo \"$NPM_CONFIG_USERCONFIG\""));
        shell.setWorkflowExecutionContext(ctx);
        shell.setCaptureLogs(true);
        shell.execute();
        // The whole captured output is compared, so the shell must print exactly that one line.
        assertEquals(Collections.singletonList(npmrc.getAbsolutePath()), shell.getProcessOutput());
    }
}
