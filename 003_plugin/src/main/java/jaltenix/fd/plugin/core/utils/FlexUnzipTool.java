/*
 * Unzips a zip file into a folder through a fluent setup. source and target set fields and return
 * this so they can be chained, and both must be called before unzip, which validates them and then
 * delegates to FlexFileUtils.unZip.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;

/**
 * Unzips a File to a Folder.
 * 
 */
public class FlexUnzipTool {

	private File mSourceFile;

	private File mTargetFolder;

	public FlexUnzipTool source(final File pSourceZipFile) {
		mSourceFile = pSourceZipFile;
		return this;
	}

	public FlexUnzipTool target(final File pTargetFolder) {
		mTargetFolder = pTargetFolder;
		return this;
	}

	public void unzip() throws FlexCheckedException {
		if (mSourceFile == null) {
			throw new FlexRuntimeException("Source File must be specified.");
		}
		
		if (!mSourceFile.exists()) {
			throw new FlexRuntimeException(mSourceFile + " does not exist.");
		}
		
		if (mTargetFolder == null) {
			throw new FlexRuntimeException("Target Folder must be specified.");
		}
		
		// A target folder that does not exist yet passes this check; only an existing path that is
		// not a directory is rejected.
		if (mTargetFolder.exists() && !mTargetFolder.isDirectory()) {
			throw new FlexRuntimeException(mTargetFolder + " is a file, Folder must be specified as target.");
		}
		
		FlexFileUtils.unZip(mSourceFile, mTargetFolder);
	}
}
