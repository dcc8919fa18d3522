package jaltenix.fd.plugin.core.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.plugin.AbstractPluginProvider;
import jaltenix.fd.core.plugin.PluginProvider;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DockerExecuteTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/** The launcher a plug-in image starts; the folder named by WORKING_DIR stands for /fd_working_dir. */
	public static class Launcher extends DockerExecute {
		public static void main(String[] pArgs) throws FlexCheckedException {
			new Launcher().execute(pArgs);
		}

		@Override
		protected PluginProvider getPluginProvider(String pPluginOperation) {
			// Any other operation name gets null.
			return "AppendMessage".equals(pPluginOperation) ? new AppendMessage() : null;
		}

		@Override
		protected Map<String, PropertyValue> getInputs(String pPluginOperation) {
			Map<String, PropertyValue> inputs = new HashMap<>();
			// Reads the MESSAGE environment variable into the inputs map.
			addStringInputFromEnv(inputs, "MESSAGE");
			return inputs;
		}

		@Override
		protected String getProjectName() {
			return "P";
		}

		@Override
		protected String getInstanceCode() {
			return "I";
		}

		@Override
		protected String getInstallRoot() {
			// The install root is a flex folder beside the working directory, so /x/fd_working_dir
			// gives /x/flex.
			return new File(getWorkingDirectory().getParentFile(), "flex").getPath();
		}

		@Override
		protected File getWorkingDirectory() {
			return new File(System.getenv("WORKING_DIR"));
		}
	}

	/** Appends the MESSAGE input to the artifact in.txt as out.txt and notes project/instance in temp. */
	public static class AppendMessage extends AbstractPluginProvider {
		@Override
		public void validate() {
		}

		@Override
		public PluginResult execute() {
			WorkflowExecutionContext context = getWorkflowExecutionContext();
			try {
				String in = Files.readString(new File(context.getArtifactsDirectory(), "in.txt").toPath());
				Files.writeString(new File(context.getArtifactsDirectory(), "out.txt").toPath(), in + getStringInput("MESSAGE"));
				Files.writeString(new File(context.getTempDirectory(), "note.txt").toPath(),
						context.getProject().getName() + "/" + context.getInstance().getCode());
			} catch (IOException e) {
				// Wrapped because execute declares no checked exceptions.
				throw new IllegalStateException(e);
			}
			return PluginResult.createPluginResult(context);
		}

		@Override
		public void cleanup() {
		}
	}

	@Test
	public void runsTheOperationInAChildJvmAndCopiesItsFilesBack() throws Exception {
		File work = mTemp.newFolder("fd_working_dir");
		// The three subfolders the run expects under the working directory.
		for (String folder : new String[] { "temp", "artifacts", "test-results" }) {
			new File(work, folder).mkdir();
		}
		Files.writeString(new File(work, "artifacts/in.txt").toPath(), "hello ");
		File log = new File(mTemp.getRoot(), "child.log");
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Launcher.class.getName())
				.redirectErrorStream(true).redirectOutput(log);
		// The operation name the child's Launcher must resolve through getPluginProvider.
		builder.environment().put("FD_PLUGIN_OPERATION", "AppendMessage");
		builder.environment().put("MESSAGE", "world");
		builder.environment().put("WORKING_DIR", work.getPath());
		// Passed only so the assertion below can check that the value never appears in the child's
		// log.
		builder.environment().put("DB_PASSWORD", "pa55-word");

		Process child = builder.start();
		// waitFor with a timeout returns false if the child is still running after two minutes.
		assertTrue(child.waitFor(2, TimeUnit.MINUTES));
		assertEquals(Files.readString(log.toPath()), 0, child.exitValue());
		assertFalse(Files.readString(log.toPath()).contains("pa55-word"));
		assertEquals("hello world", Files.readString(new File(work, "artifacts/out.txt").toPath()));
		// The input artifact must come back unchanged.
		assertEquals("hello ", Files.readString(new File(work, "artifacts/in.txt").toPath()));
		assertEquals("P/I", Files.readString(new File(work, "temp/note.txt").toPath()));
	}
}
