/*
 * Swaps configuration files for override variants found under a folder, and can later restore
 * them. The constructor turns a pattern string into a list of entries, each written as fileName or
 * fileName=overrideFileName. applyOverrides searches the folder recursively for every fileName and
 * pairs each hit with its sibling override file in a FlexOverrideFile, then applies them all.
 * Those wrappers are kept in mOverrideFiles, which revert walks to undo the changes, so revert
 * only has work after applyOverrides has run.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlexFileOverrides 
{
	private static final String	CLZ_NAM	= FlexFileOverrides.class.getName();
	private static final FlexLogger	LOG		= FlexLogger.getLogger(CLZ_NAM);

	private final List<String> mSearchPatterns;
	private final File mSearchFolder;
	private final File mTemporaryFolder;
	private final WorkflowExecutionContext mWorkflowExecutionContext;
	
	/**
	 * Filled by applyOverrides and read by revert; entries added by earlier calls stay in the
	 * list.
	 */
	List<FlexOverrideFile> mOverrideFiles = new ArrayList<>();

	public FlexFileOverrides(String pSearchPatterns, 
				File pSearchFolder, 
				File pTempFolder, 
				WorkflowExecutionContext pWorkflowExecutionContext) 
	{
		mSearchPatterns = FlexCommonUtils.toList(pSearchPatterns);
		mSearchFolder   = pSearchFolder;
		mTemporaryFolder = pTempFolder;
		mWorkflowExecutionContext = pWorkflowExecutionContext;
	}

	public void applyOverrides() throws FlexCheckedException
	{
		final String methodName = "applyOverrides";
		LOG.logFinestEntering(methodName);

		//search for files and create the FlexOverrideFile list
		for(final String pattern : mSearchPatterns) 
		{
			LOG.logFine(methodName, "Finding files for pattern {0}", pattern);

			//typically in the form fileName=overrideFileName
			final String[] parts = pattern.split("=");
			final String fileName = parts[0];
			String overrideFileName = null;
			if(parts.length >= 2) {
				overrideFileName = parts[1];
			}

			final List<File> matchingFiles = 
						new FlexFindFiles(mSearchFolder).withName(fileName).find();
			for(final File matchingFile : matchingFiles) 
			{
				LOG.logFine(methodName, "Processing file {0}", matchingFile);

				File overrideFile = null;
				if(FlexCommonUtils.isNotEmpty(overrideFileName)) 
				{
					// The override name is resolved in the folder of each match, so one pattern
					// can pair several same-named files with their own neighbours.
					overrideFile = new File(matchingFile.getParent(), overrideFileName);
					LOG.logFine(methodName, "Override file {0}", overrideFile);
				}
				
				final FlexOverrideFile flexOverrideFile = 
					new FlexOverrideFile(matchingFile, overrideFile,
							mTemporaryFolder, mWorkflowExecutionContext);
				mOverrideFiles.add(flexOverrideFile);
			}
		}

		// All searches finish before any file is touched, so copying and deleting override files
		// cannot change what later patterns find.
		for(final FlexOverrideFile flexOverrideFile : mOverrideFiles) 
		{
			flexOverrideFile.applyOverrides();
		}

		LOG.logFinestExiting(methodName);
	}

	public void revert() 
	{
		final String methodName = "revert";
		LOG.logFinestEntering(methodName);

		for(final FlexOverrideFile flexOverrideFile : mOverrideFiles) 
		{
			flexOverrideFile.revert();
		}

		LOG.logFinestExiting(methodName);
	}
}
