/*
 * Checks that WorkflowExecutionContextWrapper answers ten questions about a loaded workflow with
 * the values written in its file. It then checks that a child JVM started through ShellExecute on
 * the same context gets identical answers. In the child, ExternalProcessWFContextWrapper is built
 * with no context at all. main runs in that child and prints its answers as one list. The parent
 * compares that printed text with the string form of its own list.
 */
package jaltenix.fd.plugin.core;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.operations.ShellExecute;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class WorkflowExecutionContextWrapperTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/** Run in the child process the step starts: prints what ExternalProcessWFContextWrapper answers. */
	public static void main(String[] pArgs) {
		// No context is passed in, so these answers can only come from what the child process
		// inherits from the step that started it.
		ExternalProcessWFContextWrapper w = new ExternalProcessWFContextWrapper();
		System.out.println(Arrays.asList(w.getCurrentInstanceCode(), w.getCurrentEnvironmentCode(), w.getCurrentProjectName(),
				w.getArtifactsDirectory(), w.getTempDirectory(), w.getInternalDirectory(), w.getInput("IN1"),
				w.getPropertyValue("P1"), w.getPropertyValue("OTHER", "K2"), w.getCurrentInstancePropertyValue("K1")));
	}

	@Test
	public void childProcessSeesSameContextAsScriptWrapper() throws Exception {
		File wf = mTemp.newFile();
		// The prefixes decide each lookup: input.IN1 for getInput, property.P1 for
		// getPropertyValue, instance.DEV.K1 for the current instance and instance.OTHER.K2 for a
		// named one.
		Files.write(wf.toPath(), Arrays.asList("project.name=Proj", "environment.code=QA", "instance.code=DEV", "input.IN1=in-value",
				"property.P1=p-value", "instance.DEV.K1=dev-k1", "instance.OTHER.K2=other-k2"));
		WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);
		WorkflowExecutionContextWrapper w = new WorkflowExecutionContextWrapper(ctx);
		List<Object> answers = Arrays.asList(w.getCurrentInstanceCode(), w.getCurrentEnvironmentCode(), w.getCurrentProjectName(),
				w.getArtifactsDirectory(), w.getTempDirectory(), w.getInternalDirectory(), w.getInput("IN1"),
				w.getPropertyValue("P1"), w.getPropertyValue("OTHER", "K2"), w.getCurrentInstancePropertyValue("K1"));
		assertEquals(Arrays.asList("DEV", "QA", "Proj", ctx.getArtifactsDirectory(), ctx.getTempDirectory(), ctx.getInternalDirectory(),
				"in-value", "p-value", "other-k2", "dev-k1"), answers);

		// The java binary and class path are single-quoted so spaces survive the shell; the
		// command runs this class's main.
		ShellExecute shell = new ShellExecute(new ArrayList<>(Arrays.asList("'" + System.getProperty("java.home") + "/bin/java' -cp '"
				+ System.getProperty("java.class.path") + "' " + getClass().getName())));
		shell.setWorkflowExecutionContext(ctx);
		shell.setCaptureLogs(true);
		shell.execute();
		// Only the last captured line is compared, which is the list main prints.
		assertEquals(answers.toString(), shell.getProcessOutput().get(shell.getProcessOutput().size() - 1));
	}
}
