/*
 * Reads a text file into a list of lines, looking first on the file system and then on the
 * classpath. Reading is lazy: the first getFileData call loads and caches the lines, and later
 * calls return the cache. setDebug only switches the informational and trace logging. The warning
 * for a missing file and the severe log for runtime failures are written either way.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The non-binary file reader.
 * Attempts to load a file by first file name and
 * then by searching for the resources on
 * the classpath.
 */
public class FlexReadAsciiFile
{
	private static final String CLZ_NAM = FlexReadAsciiFile.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	private String mFileName;
	private List<String> mFileData;
	private boolean mDebug = true;
	
	public FlexReadAsciiFile(final String pFileName)
	{
		mFileName = pFileName;
	}

	public FlexReadAsciiFile(final File pFile)
	{
		mFileName = pFile.getAbsolutePath();
	}
	
	public String getFileName()
	{
		return mFileName;
	}
	
	public List<String> getFileData()
	{
		if(mFileData == null) 
		{
			// If the read throws, mFileData stays null, so the next call tries again.
			readData();
		}
		return mFileData;
	}

	public String getFileDataAsString()
	{
		final List<String> fileData = getFileData();
		if(fileData != null) 
		{
			// Lines are joined with the platform line separator, so the result can differ from the
			// line endings in the file itself.
			return FlexStringUtils.joinList(fileData, System.getProperty("line.separator"));
		}
		return "";
	}
	
	public void setDebug(boolean pDebug) {
		mDebug = pDebug;
	}

	private void readData()
	{
		final String methodName = "readData";
		if(mDebug) {
			LOG.logFinestEntering(methodName);
		}

		InputStream in = null;
		try
		{
			// Check if file name is not null
			if (mFileName == null)
			{
				throw new FlexRuntimeException("The file passed to FlexReadAsciiFile was null.");
			}
			final File file = new File(mFileName);
			if (file.exists())
			{
				if(mDebug) {
					LOG.logInfo(methodName, "File found using absolute path - " + file.getAbsolutePath());
				}
				// A file that exists but cannot be read is an error; the classpath is not tried in
				// that case.
				if (file.canRead())
				{
					in = new FileInputStream(file);
				}
				else
				{
					throw new FlexRuntimeException("File is not readable - "
							+ file.getAbsolutePath());
				}
			}
			else
			{
				// The resource name is made absolute so it resolves from the classpath root
				// instead of relative to the FlexCommonUtils package; "conf/a.txt" becomes
				// "/conf/a.txt".
				String modifiedFileName = mFileName;
				if (!modifiedFileName.startsWith("/"))
				{
					modifiedFileName = "/" + modifiedFileName;
				}
				final URL fileOnClasspath = FlexCommonUtils.class.getResource(modifiedFileName);
				if (fileOnClasspath != null)
				{
					if(mDebug) {
						LOG.logInfo(methodName, "File found on classpath - " + fileOnClasspath.getPath());
					}
					in = fileOnClasspath.openStream();
				}
			}

			// Reached with no stream when the file is found neither on disk nor on the classpath.
			if (in == null)
			{
				LOG.logWarning(methodName, "Unable to locate file {0}", mFileName);
				throw new FlexRuntimeException("Unable to locate file - " + mFileName);
			}

			mFileData = FlexFileUtils.read(in);
		}
		catch (RuntimeException e)
		{
			// Runtime failures, including the not-found and unreadable cases above, are logged and
			// rethrown unchanged; checked ones are wrapped below with the file name.
			LOG.logSevere(methodName, e.getMessage(), e);
			throw e;
		}
		catch (Exception e)
		{
			final String msg = "Unable to load file " + mFileName;
			throw new FlexRuntimeException(msg, e);
		}
		finally
		{
			// The stream is closed on every path, including after a failure.
			FlexCommonUtils.closeInputStream(in);
		}
		if (mDebug) {
			LOG.logFinestExiting(methodName);
		}
	}
}
