/*
 * Tests KubernetesExecute through a subclass whose script echoes KUBECONFIG and the AWS access key
 * instead of running kubectl. Each test writes a workflow properties file into a temporary folder
 * and loads it with PluginRunner. That file defines instance K8S with a kube config path and,
 * unless other lines are passed, an AWS account named AWS1. The tests check that the command runs
 * with the config and account set and that the key is blanked afterward. They also check that a
 * missing config fails with FDKN-00008, still logging out and writing no script. An Azure account
 * without a tenant must report its own login error.
 */
package jaltenix.fd.plugin.cloud.kubernetes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KubernetesExecuteTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/** A Kubernetes plug-in step whose command prints what it is given instead of running kubectl. */
	public static class KubeStep extends KubernetesExecute {
		private final File mKubeDir;

		public KubeStep(File pKubeDir) {
			mKubeDir = pKubeDir;
			// Capturing logs is what makes getProcessOutput return the echoed line checked below.
			setCaptureLogs(true);
		}

		@Override
		public void validate() {
		}

		@Override
		protected String getShellScriptFileName() {
			return "kube";
		}

		@Override
		protected List<String> getUnixScriptCommands() {
			// Wrapped in an ArrayList so callers get a resizable list, which Arrays.asList alone
			// does not give.
			return new ArrayList<>(Arrays.asList("echo \"$KUBECONFIG $AWS_ACCESS_KEY_ID\""));
		}

		/** Keeps the cache clean-up away from the home folder of whoever runs the test. */
		@Override
		public String getKubeConfigDir() {
			return mKubeDir.getPath();
		}
	}

	private WorkflowExecutionContext context(String pKubeConfigPath) throws Exception {
		// Default account: instance K8S points at AWS1, which has an access key and a secret key.
		return context(pKubeConfigPath, "instance.K8S.FDCLOUD_ACCOUNT_CODE=AWS1",
				"instance.AWS1.FDAWSACCT_ACCESS_KEY=AKIA1", "instance.AWS1.FDAWSACCT_SECRET_KEY=aws-secret");
	}

	/**
	 * The account lines are appended after the project, instance and kube config path lines, so
	 * any cloud account can be tried with the same instance.
	 */
	private WorkflowExecutionContext context(String pKubeConfigPath, String... pAccount) throws Exception {
		File workflow = mTemp.newFile("workflow.properties");
		List<String> lines = new ArrayList<>(Arrays.asList("project.name=P", "instance.code=K8S",
				"instance.K8S.FDKN_KUBE_CONFIG_PATH=" + pKubeConfigPath));
		lines.addAll(Arrays.asList(pAccount));
		Files.write(workflow.toPath(), lines, StandardCharsets.UTF_8);
		return PluginRunner.loadContext(workflow);
	}

	@Test
	public void runsTheCommandLoggedInWithTheKubeConfig() throws Exception {
		File kubeConfig = mTemp.newFile("config");
		// Creates kube/cache and passes its parent as the kube dir, so the last assertion can see
		// that the step removed the cache folder.
		File cache = mTemp.newFolder("kube", "cache");
		WorkflowExecutionContext context = context(kubeConfig.getPath());
		KubeStep step = new KubeStep(cache.getParentFile());
		step.setWorkflowExecutionContext(context);
		step.validate();
		step.execute();
		step.cleanup();

		// One output line: the config path, a space, then AKIA1, which the logged-in step put into
		// AWS_ACCESS_KEY_ID.
		assertEquals(Arrays.asList(kubeConfig.getPath() + " AKIA1"), step.getProcessOutput());
		// After the run the key is reset to an empty string, not removed.
		assertEquals("", context.getPropertyValue("AWS_ACCESS_KEY_ID"));
		assertFalse(cache.exists());
	}

	@Test
	public void missingKubeConfigFailsAndStillLogsOut() throws Exception {
		WorkflowExecutionContext context = context(new File(mTemp.getRoot(), "no-config").getPath());
		KubeStep step = new KubeStep(mTemp.getRoot());
		step.setWorkflowExecutionContext(context);
		try {
			step.execute();
			fail("ran without the kube config");
		} catch (FlexCheckedException e) {
			// The first ten characters of the message are the error code.
			assertEquals("FDKN-00008", e.getMessage().substring(0, 10));
		}
		assertEquals("", context.getPropertyValue("AWS_ACCESS_KEY_ID"));
		assertNull(context.getPropertyValue("KUBECONFIG"));
		// The step fails before kube.sh is written to the temp directory.
		assertFalse(new File(context.getTempDirectory(), "kube.sh").exists());
	}

	/** The before-hook's refusal is what the step throws, not the failure of the logout that follows it. */
	@Test
	public void azureAccountWithoutTenantReportsItsOwnError() throws Exception {
		KubeStep step = new KubeStep(mTemp.getRoot());
		step.setWorkflowExecutionContext(context(mTemp.newFile("config").getPath(),
				"instance.K8S.FDCLOUD_ACCOUNT_CODE=AZ1", "instance.AZ1.FDAZACCT_SUBSCRIPTION_ID=sub1"));
		try {
			step.execute();
			fail("ran without a tenant id");
		} catch (FlexCheckedException e) {
			assertEquals("FDAZ_00156: Tenant Id required for Azure account.", e.getMessage());
		}
	}
}
