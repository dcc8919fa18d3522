/*
 * Builds the process environment from a workflow context in which instance-scoped properties
 * become variables prefixed with their instance code. The current instance's values also appear
 * unprefixed, and a secure property is added. It then checks that restricting to one instance
 * drops the other instances' variables and every secure value.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EnvironmentVariableManagerTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Renders each entry as "KEY=value" so whole pairs can be checked with containsAll.
	 */
	private static List<String> keys(List<EnvironmentKeyValue> pEnvironment) {
		return pEnvironment.stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.toList());
	}

	@Test
	public void fullEnvironmentRestrictsInstancesAndDropsSecureValues() throws Exception {
		File wf = mTemp.newFile();
		Files.write(wf.toPath(), Arrays.asList("project.name=Proj", "instance.code=DEV", "instance.DEV.K=dev", "instance.QA.K=qa",
				"instance.PROD.K=prod"));
		WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);
		// The final true marks SECRET as secure.
		ctx.addProperty("SECRET", "s3cret", DataTypeEnum.String, true);

		// Unrestricted, every instance gets a variable prefixed with its code, DEV as current
		// instance also gives plain K, and the secure value is included.
		List<String> all = keys(EnvironmentVariableManager.getFullEnvironment(ctx, false, null));
		assertTrue(all.containsAll(Arrays.asList("K=dev", "DEV_K=dev", "QA_K=qa", "PROD_K=prod", "SECRET=s3cret")));

		// Restricted to QA, the current DEV and the named QA instance are kept while PROD and
		// SECRET are dropped.
		List<String> restricted = keys(EnvironmentVariableManager.getFullEnvironment(ctx, true, "QA"));
		assertTrue(restricted.containsAll(Arrays.asList("K=dev", "DEV_K=dev", "QA_K=qa")));
		assertFalse(restricted.contains("PROD_K=prod"));
		assertFalse(restricted.contains("SECRET=s3cret"));
	}
}
