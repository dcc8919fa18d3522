/*
 * Runs shell lines through the script runner in a given working folder. A non-zero exit must
 * surface as a runtime exception naming the code, after the earlier lines have run and with the
 * script file deleted. A second run checks that a cd command built for a folder with a space lands
 * in that folder.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ExternalProcessScriptRunnerTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@Test
	public void runsCommandsInFolderFailsOnExitCodeAndDeletesScript() throws Exception {
		File wf = mTemp.newFile();
		Files.write(wf.toPath(), Arrays.asList("project.name=Proj"));
		WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);
		File folder = mTemp.newFolder();
		// setDestroyScript(true) is why commands.sh must be gone from the temp directory
		// afterwards, even though the run failed.
		ExternalProcessScriptRunner runner = new ExternalProcessScriptRunner(ctx, Arrays.asList("echo ran > out.txt", "exit 4"), folder)
				.setDestroyScript(true);
		try {
			runner.execute();
			fail();
		} catch (FlexRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exit code 4"));
		}
		// The echo ran in folder before "exit 4", so out.txt exists there holding "ran".
		assertEquals(Arrays.asList("ran"), Files.readAllLines(new File(folder, "out.txt").toPath()));
		assertFalse(new File(ctx.getTempDirectory(), "commands.sh").exists());

		File spaced = mTemp.newFolder("with space");
		// The cd command must keep the spaced path whole, so the redirect writes into spaced
		// rather than the working folder.
		new ExternalProcessScriptRunner(ctx, Arrays.asList(ExternalProcessScriptRunner.getCdCommand(spaced.getPath()), "echo ran > out.txt"), folder)
				.execute();
		assertTrue(new File(spaced, "out.txt").exists());
	}
}
