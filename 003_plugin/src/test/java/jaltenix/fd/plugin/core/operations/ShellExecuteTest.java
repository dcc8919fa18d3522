/*
 * Tests ShellExecute three ways: as a plug-in run through PluginRunner.run with its
 * bin/commands.sh, as commands given in code, and as a script that sets outputs. The first test
 * runs two copies at once under the same FDSHELL_INP_LOCK. It checks that their log lines do not
 * interleave, that the lock file is removed, and which context values reach the environment. The
 * second checks that a shebang line is kept, that echo tracing is shown and that the script stops
 * at the first failing command. The third checks that the script's output calls reach the output
 * map and that the outputs folder is gone after cleanup.
 */
package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ShellExecuteTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Writes each argument as one line of a fresh workflow file.
	 */
	private File workflow(String... pLines) throws Exception {
		File file = mTemp.newFile();
		Files.write(file.toPath(), Arrays.asList(pLines));
		return file;
	}

	@Test
	public void pluginScriptGetsContextEnvironmentAndRunsAloneUnderLock() throws Exception {
		File env = mTemp.newFile();
		File log = mTemp.newFile();
		// Both runs share the lock named by FDSHELL_INP_LOCK. EMPTY has an empty value and the
		// snippet input has a value; both are later checked as absent from the environment.
		File wf = workflow("project.name=Proj", "environment.code=QA", "instance.code=DEV", "input.IN1=in-value",
				"input.FDSHELL_INP_CODE_SNIPPET=hidden", "input.FDSHELL_INP_LOCK=shell lock", "property.P1=p-value",
				"property.EMPTY=", "property.ENV_FILE=" + env, "property.LOG_FILE=" + log, "instance.DEV.K1=dev-k1",
				"instance.OTHER.K2=other-k2");
		WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);
		// The script location comes from the FD_PLUGIN_NAME and FD_PLUGIN_VERSION environment
		// variables of the test process itself.
		File script = new File(ctx.getInstallPluginsDirectory(System.getenv("FD_PLUGIN_NAME"), System.getenv("FD_PLUGIN_VERSION")), "bin/commands.sh");
		script.getParentFile().mkdirs();
		// The two-second sleep between start and end leaves room for the other run to interleave
		// if the lock did not hold.
		Files.write(script.toPath(), Arrays.asList("env > \"$ENV_FILE\"", "echo start >> \"$LOG_FILE\"", "sleep 2", "echo end >> \"$LOG_FILE\""));
		script.setExecutable(true);

		// A one-element array lets the lambda store the other thread's return code.
		int[] otherRc = {-1};
		Thread other = new Thread(() -> otherRc[0] = PluginRunner.run(ShellExecute.class.getName(), wf));
		other.start();
		// Waits up to 20 seconds for the other run to log start, so it already holds the lock when
		// the main thread's run begins.
		for (long end = System.currentTimeMillis() + 20000; log.length() == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		assertEquals(0, PluginRunner.run(ShellExecute.class.getName(), wf));
		other.join();
		assertEquals(0, otherRc[0]);
		// start, end, start, end means the second run began only after the first had finished.
		assertEquals(Arrays.asList("start", "end", "start", "end"), Files.readAllLines(log.toPath()));
		// The lock name "shell lock" appears as shell_lock in the lock path, and its file is gone
		// after both runs.
		assertFalse(new File(ctx.getBaseWorkingDirectory(), "locks/shell_lock/FlexDirectory.lck").exists());

		List<String> vars = Files.readAllLines(env.toPath());
		// Instance values appear bare for the current instance (K1) and prefixed with the instance
		// code for every instance (DEV_K1, OTHER_K2).
		assertTrue(vars.containsAll(Arrays.asList("IN1=in-value", "P1=p-value", "K1=dev-k1", "DEV_K1=dev-k1", "OTHER_K2=other-k2",
				"FD_PROJECT_NAME=Proj", "FD_INSTANCE_CODE=DEV", "FD_ENVIRONMENT_CODE=QA")));
		assertTrue(vars.stream().anyMatch(v -> v.startsWith("FD_TEMP_DIR=" + ctx.getBaseWorkingDirectory())));
		// The empty property and the code snippet input must not reach the environment.
		assertFalse(vars.stream().anyMatch(v -> v.startsWith("FDSHELL_INP_CODE_SNIPPET=") || v.startsWith("EMPTY=")));
	}

	@Test
	public void commandsGivenInCodeKeepShebangEchoAndStopOnError() throws Exception {
		WorkflowExecutionContext ctx = PluginRunner.loadContext(workflow("project.name=Proj"));
		// bashcheck names the script file, written to the temp directory as bashcheck.sh.
		ShellExecute shell = new ShellExecute("bashcheck",
				new ArrayList<>(Arrays.asList("#!/bin/bash", "[[ -n $BASH_VERSION ]] && echo in-bash", "false", "echo after")), null);
		shell.setWorkflowExecutionContext(ctx);
		shell.setFailOnError(true);
		shell.setEchoEnabled(true);
		shell.setCaptureLogs(true);
		try {
			shell.execute();
			fail();
		} catch (FlexRuntimeException e) {
			// With fail on error set, false ends the script with exit code 1 and execute throws.
			assertTrue(e.getMessage(), e.getMessage().contains("exit code 1"));
		}
		assertEquals(1, shell.getReturnCode());
		// + false is the trace line from echo mode; after is missing because the script stopped at
		// false.
		assertTrue(shell.getProcessOutput().containsAll(Arrays.asList("in-bash", "+ false")));
		assertFalse(shell.getProcessOutput().contains("after"));
		// The written script still starts with the given shebang, so it runs under bash.
		assertEquals("#!/bin/bash", Files.readAllLines(new File(ctx.getTempDirectory(), "bashcheck.sh").toPath()).get(0));
	}

	@Test
	public void scriptReturnsOutputsAndProcessFlag() throws Exception {
		WorkflowExecutionContext ctx = PluginRunner.loadContext(workflow("project.name=Proj", "project.partial=true"));
		// The two spaces in the value check that quoting survives into the output.
		ShellExecute shell = new ShellExecute(new ArrayList<>(Arrays.asList("setOutput GREETING \"hello  world\"", "setObjectResultStatusSkipped")));
		shell.setManageOutputs(true);
		shell.setWorkflowExecutionContext(ctx);
		shell.execute();
		// Read before cleanup, which removes this folder.
		File outputs = new File((String) ctx.getPropertyValue("FD_OUTPUTS_DIR"));
		shell.cleanup();
		assertEquals("hello  world", ctx.getOutputMap().get("GREETING").getValue());
		// setObjectResultStatusSkipped shows up as the output FILE_PROCESSING_STATUS with the
		// value SKIPPED.
		assertEquals("SKIPPED", ctx.getOutputMap().get("FILE_PROCESSING_STATUS").getValue());
		assertFalse(outputs.exists());
	}
}
