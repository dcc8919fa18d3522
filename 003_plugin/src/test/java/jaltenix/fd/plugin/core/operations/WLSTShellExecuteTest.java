/*
 * Tests WLSTShellExecute running Python commands through the WLST found under FD_ORACLE_MW_HOME,
 * which points at stubs/wlst under the jaltenix.fd.root system property. One script reads a line
 * from the WLST input file and sets an output from it. Another raises an exception, which must
 * make execute fail with exit code 1.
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
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WLSTShellExecuteTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Builds and validates the operation; in the first test the input file is set only after
	 * validate.
	 */
	private WLSTShellExecute wlst(WorkflowExecutionContext pContext, String pScript) throws Exception {
		WLSTShellExecute wlst = new WLSTShellExecute();
		wlst.setPythonCommands(pScript);
		wlst.setWorkflowExecutionContext(pContext);
		wlst.validate();
		return wlst;
	}

	private WorkflowExecutionContext context() throws Exception {
		File wf = mTemp.newFile();
		Files.write(wf.toPath(), Arrays.asList("project.name=Proj",
				"property.FD_ORACLE_MW_HOME=" + new File(System.getProperty("jaltenix.fd.root"), "stubs/wlst").getAbsolutePath()));
		return PluginRunner.loadContext(wf);
	}

	@Test
	public void wlstScriptReadsStdinAndSetsOutput() throws Exception {
		WorkflowExecutionContext ctx = context();
		File input = mTemp.newFile();
		Files.write(input.toPath(), Arrays.asList("AdminServer"));
		// strip() drops the newline that Files.write adds after AdminServer.
		WLSTShellExecute wlst = wlst(ctx, "import sys\nsetOutput('SERVER', sys.stdin.readline().strip())");
		wlst.setWLSTInputFile(input.getAbsolutePath());
		try {
			wlst.execute();
		} finally {
			// cleanup runs even when execute throws.
			wlst.cleanup();
		}
		assertEquals("AdminServer", ctx.getOutputMap().get("SERVER").getValue());
	}

	@Test
	public void wlstScriptRaisingAnErrorFailsTheStep() throws Exception {
		WLSTShellExecute wlst = wlst(context(), "raise Exception('no such domain')");
		try {
			wlst.execute();
			fail();
		} catch (FlexRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exit code 1"));
		}
	}
}
