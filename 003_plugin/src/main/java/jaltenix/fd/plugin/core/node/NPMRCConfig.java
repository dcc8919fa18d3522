package jaltenix.fd.plugin.core.node;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common Node plugin support for .npmrc configuration file.
 * Ensures the .npmrc file content is written to the context's internal
 * directory and its path is configured as part of jobs runtime environment.
 *
 */
public class NPMRCConfig {

	private static final String CLZ_NAM = NPMRCConfig.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	
	private final WorkflowExecutionContext mContext;

	public NPMRCConfig(WorkflowExecutionContext pContext) {
		this.mContext = pContext;
	}
	
	/**
	 * Write the input content to .npmrc file in a folder relative to the 
	 * workflow context.
	 * 
	 * @param pNpmrcInputContent
	 *            - content of the .npmrc file, lines separated by newline
	 */
	public void createNPMRCFile(final String pNpmrcInputContent) {
		final String methodName = "createNPMRCFile";
		// The content may hold registry credentials, so it is not logged.
		LOG.logFinestEntering(methodName);
		// Null or empty content writes no file and sets no property, so npm keeps its default user
		// config.
		if (FlexCommonUtils.isNotEmpty(pNpmrcInputContent)) {
			List<String> npmrcFileContent = new ArrayList<String>();
			npmrcFileContent.addAll(Arrays.asList(pNpmrcInputContent.split("\n")));

			/**
			 * Write the content to a file in the context file system.
			 */
			File fileFolder = new File(mContext.getInternalDirectory());
			FlexFileUtils.ensureDirectory(fileFolder);
			File npmrcFile = new File(fileFolder, ".npmrc");
			FlexFileUtils.write(npmrcFile, npmrcFileContent);
			// npm reads its user config path from NPM_CONFIG_USERCONFIG, so this file is used in
			// place of the default ~/.npmrc.
			mContext.getProperties().addStringProperty("NPM_CONFIG_USERCONFIG", npmrcFile.getAbsolutePath());			
		}
		LOG.logFinestExiting(methodName);
	}
}
