/*
 * Handles one target file. It backs the file up, replaces its contents with a sibling override
 * file when one exists, deletes that override, and runs property replacement on the result.
 * Backups go into the temporary folder through FlexBackupFile and are kept in fields so revert can
 * restore both files. revert depends on applyOverrides having run first, because the original's
 * backup is only created there.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.utils.FilePropertyReplacement;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;

class FlexOverrideFile 
{
	private static final String	CLZ_NAM	= FlexOverrideFile.class.getName();
	private static final FlexLogger	LOG		= FlexLogger.getLogger(CLZ_NAM);

	private File	mOriginalFile; //original file that needs to be replaced
	private File	mOverrideFile; //override file that is to replace the original file
	private File mTemporaryFolder;
	private WorkflowExecutionContext mWorkflowExecutionContext;
	
	private FlexBackupFile mOriginalFileBackup;
	private FlexBackupFile mOverrideFileBackup;

	public FlexOverrideFile(File pOriginalFile, File pOverrideFile, 
			File pTempFolder,
			WorkflowExecutionContext pWorkflowExecutionContext) 
	{
		mOriginalFile = pOriginalFile;
		mOverrideFile = pOverrideFile;
		mTemporaryFolder = pTempFolder;
		mWorkflowExecutionContext = pWorkflowExecutionContext;
	}

	public void applyOverrides() throws FlexCheckedException 
	{
		final String methodName = "applyOverrides";
		LOG.logFinestEntering(methodName);

		// The backup is taken before any copy or replacement, so it holds the file as it was
		// found.
		mOriginalFileBackup = new FlexBackupFile(mOriginalFile, mTemporaryFolder);
		mOriginalFileBackup.createBackup();
		
		if(mOverrideFile != null && mOverrideFile.exists()) 
		{
			// The override is backed up too, because it is deleted below once its contents have
			// been copied.
			mOverrideFileBackup = new FlexBackupFile(mOverrideFile, mTemporaryFolder);
			mOverrideFileBackup.createBackup();
		}
		else 
		{
			LOG.logFine(methodName, "No override file for {0}", mOriginalFile);
		}

		//make the override file as the original file
		if(mOverrideFile != null && mOverrideFile.exists()) 
		{
			LOG.logFine(methodName, "Copy override file {0} to original file {1}", 
						new Object[] { mOverrideFile, mOriginalFile});
			FlexFileUtils.copyFile(mOverrideFile, mOriginalFile);
			FlexFileUtils.delete(mOverrideFile);
		}

		// Property replacement runs whether or not an override was copied, and is skipped entirely
		// when no workflow context was given.
		if(mWorkflowExecutionContext != null) 
		{
			LOG.logFine(methodName, "Run property replacement on {0}", mOriginalFile);
			
			FilePropertyReplacement fileProperty = new FilePropertyReplacement(
						mWorkflowExecutionContext, mOriginalFile.getAbsolutePath());
			fileProperty.replaceAll();
		}
		
		LOG.logFinestExiting(methodName);
	}

	public void revert() 
	{
		final String methodName = "revert";
		LOG.logFinestEntering(methodName);

		mOriginalFileBackup.revertBackup();
		
		// This is null when no override file existed at apply time; in that case only the original
		// is restored.
		if(mOverrideFileBackup != null) 
		{
			mOverrideFileBackup.revertBackup();
		}

		LOG.logFinestExiting(methodName);
	}

	
}
