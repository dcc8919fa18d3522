/*
 * Exercises the cloud account handling of CloudExecute for AWS, Azure, GCP and OCI through a
 * subclass with an empty validate. newStep writes the given lines as a workflow properties file,
 * loads it into mContext and binds a new step to it. property reads back from that same context,
 * so newStep must run first in each test. Each login is checked through the properties or files it
 * leaves behind, and each logout must blank those properties or delete those folders. Azure and
 * GCP logins are given CLI_PATH, the stubs/bin folder under the directory named by the
 * jaltenix.fd.root system property.
 */
package jaltenix.fd.plugin.cloud.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.cloud.utils.CloudCommonExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudExecuteTest {

	private static final String CLI_PATH = new File(System.getProperty("jaltenix.fd.root"), "stubs/bin").getPath();

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Set by newStep and shared with property; it holds the context of the most recent step.
	 */
	private WorkflowExecutionContext mContext;

	/** A cloud CLI step as a plug-in would hand it in; only the account handling is used. */
	public static class CloudStep extends CloudExecute {
		@Override
		public void validate() {
		}
	}

	private CloudStep newStep(String... pWorkflowLines) throws Exception {
		File workflow = mTemp.newFile("workflow.properties");
		Files.write(workflow.toPath(), Arrays.asList(pWorkflowLines), StandardCharsets.UTF_8);
		mContext = PluginRunner.loadContext(workflow);
		CloudStep step = new CloudStep();
		step.setWorkflowExecutionContext(mContext);
		return step;
	}

	private Object property(String pName) {
		return mContext.getPropertyValue(pName);
	}

	@Test
	public void logsInAndOutOfEachKindOfAccount() throws Exception {
		CloudStep step = newStep("project.name=P", "instance.code=I",
				"instance.AWS1.FDAWSACCT_ACCESS_KEY=AKIA1", "instance.AWS1.FDAWSACCT_SECRET_KEY=aws-secret",
				"instance.AWS1.FDAWSACCT_DEFAULT_REGION=eu-west-1",
				"instance.AZ1.FDAZACCT_SUBSCRIPTION_ID=sub-1", "instance.AZ1.FDAZACCT_TENANT_ID=tenant-1",
				"instance.AZ1.FDAZACCT_CLIENT_ID=client-1", "instance.AZ1.FDAZACCT_CLIENT_SECRET=az-secret",
				"instance.GCP1.FDGCP_PROJECT_ID=proj-1", "instance.GCP1.FDGCP_KEY_FILE={\"client_email\": \"sa@proj-1\"}",
				"instance.OCI1.FDOCIACCT_TENANCY_ID=tenancy-1", "instance.OCI1.FDOCIACCT_USER_OCID=user-1",
				"instance.OCI1.FDOCIACCT_PRIVATE_KEY_PATH=/keys/oci.pem", "instance.OCI1.FDOCIACCT_KEY_FINGERPRINT=aa:bb");
		CloudCommonExecutionContext accounts = step.getCloudCommonExecutionContext();
		// The type comes from which account properties exist for a code. NONE has none and so is
		// typed Others.
		assertEquals(Arrays.asList("AWS", "Azure", "GCP", "OCI", "Others"),
				Arrays.asList(accounts.getAccountType("AWS1"), accounts.getAccountType("AZ1"),
						accounts.getAccountType("GCP1"), accounts.getAccountType("OCI1"), accounts.getAccountType("NONE")));

		// AWS login is given no CLI path; it only sets the three AWS environment properties
		// checked next.
		step.cloudAccountLogin("AWS1", null);
		assertEquals(Arrays.asList("AKIA1", "aws-secret", "eu-west-1"), Arrays.asList(property("AWS_ACCESS_KEY_ID"),
				property("AWS_SECRET_ACCESS_KEY"), property("AWS_DEFAULT_REGION")));
		step.cloudAccountLogout("AWS1");
		// Logout blanks the values to empty strings rather than removing them.
		assertEquals(Arrays.asList("", "", ""), Arrays.asList(property("AWS_ACCESS_KEY_ID"),
				property("AWS_SECRET_ACCESS_KEY"), property("AWS_DEFAULT_REGION")));

		// The Azure login writes its files under AzureExecConfigDir in the internal directory, and
		// logout deletes the whole folder.
		File azureDir = new File(mContext.getInternalDirectory(), "AzureExecConfigDir");
		step.cloudAccountLogin("AZ1", CLI_PATH);
		assertEquals("{\"tenantId\": \"tenant-1\", \"user\": \"client-1\", \"subscription\": \"sub-1\"}",
				Files.readString(new File(azureDir, "login.json").toPath()));
		step.cloudAccountLogout("AZ1");
		assertFalse(azureDir.exists());

		File gcpDir = new File(mContext.getInternalDirectory(), "GCPExecConfigDir");
		// The GCP key file lands in the temp directory as temp_key_file.json. doGCPLogout leaves
		// it in place, and only deleteTempKeyFile removes it.
		File keyFile = new File(mContext.getTempDirectory(), "temp_key_file.json");
		step.setGCPContext(accounts.getGCPAccount("GCP1"), CLI_PATH);
		// The account is taken from client_email in the key JSON, and the project from
		// FDGCP_PROJECT_ID.
		assertEquals("{\"account\": \"sa@proj-1\", \"project\": \"proj-1\"}",
				Files.readString(new File(gcpDir, "credentials.json").toPath()));
		step.doGCPLogout();
		assertFalse(gcpDir.exists());
		assertTrue(keyFile.isFile());
		step.deleteTempKeyFile();
		assertFalse(keyFile.exists());

		// OCI needs no CLI path here; its login maps the four account fields onto OCI_CLI_*
		// properties.
		step.setEnvironmentVariablesForOCILogin(accounts.getOCIAccount("OCI1"), null);
		assertEquals(Arrays.asList("tenancy-1", "user-1", "/keys/oci.pem", "aa:bb"), Arrays.asList(property("OCI_CLI_TENANCY"),
				property("OCI_CLI_USER"), property("OCI_CLI_KEY_FILE"), property("OCI_CLI_FINGERPRINT")));
		step.resetEnvironmentVariablesForOCILogout();
		assertEquals(Arrays.asList("", "", "", ""), Arrays.asList(property("OCI_CLI_TENANCY"),
				property("OCI_CLI_USER"), property("OCI_CLI_KEY_FILE"), property("OCI_CLI_FINGERPRINT")));
	}

	@Test
	public void azureAccountWithoutClientSecretFails() throws Exception {
		CloudStep step = newStep("project.name=P", "instance.code=I",
				"instance.AZ1.FDAZACCT_SUBSCRIPTION_ID=sub-1", "instance.AZ1.FDAZACCT_TENANT_ID=tenant-1",
				"instance.AZ1.FDAZACCT_CLIENT_ID=client-1");
		try {
			step.cloudAccountLogin("AZ1", CLI_PATH);
			fail("login without a client secret");
		} catch (FlexCheckedException e) {
			// Client ID and tenant are present, so the check that fails is for the missing client
			// secret.
			assertEquals("FDAZ_00156: Client Secret required for Azure account.", e.getMessage());
		}
		// A refused login leaves no Azure config folder behind.
		assertFalse(new File(mContext.getInternalDirectory(), "AzureExecConfigDir").exists());
	}
}
