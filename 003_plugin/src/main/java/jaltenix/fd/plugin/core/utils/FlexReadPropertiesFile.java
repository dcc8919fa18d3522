/*
 * Loads a java.util.Properties from a path, trying the file system first and the classpath second,
 * and caches the result after the first successful load. The lookup follows the same rules as
 * FlexReadAsciiFile. An existing but unreadable file is an error rather than a reason to fall back
 * to the classpath. A name found in neither place throws FlexRuntimeException.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Attempts to load a properties file by first checking file name and
 * then by searching for the resources on
 * the classpath. The search order for two files with the same name is
 * dependent on the ordering of search items on the classpath.
 *
 */
public class FlexReadPropertiesFile
{
	private static final String CLZ_NAM = FlexReadPropertiesFile.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	private String mFileName;
	private Properties mProperties;
	
	public FlexReadPropertiesFile(final String pFileName)
	{
		mFileName = pFileName;
	}

	public FlexReadPropertiesFile(final File pFile)
	{
		mFileName = pFile.getAbsolutePath();
	}
	
	public String getFileName()
	{
		return mFileName;
	}
	
	public Properties getProperties()
	{
		// A failed load leaves mProperties null, so each later call retries the lookup.
		if(mProperties == null) 
		{
			readProperties();
		}
		return mProperties;
	}
	
	private void readProperties()
	{
		final String methodName = "readProperties";
		LOG.logFinestEntering(methodName);

		InputStream in = null;
		try
		{
			final File file = new File(mFileName);
			// An existing file wins over a classpath resource of the same name.
			if (file.exists())
			{
				LOG.logInfo(methodName, "File found using absolute path - " + file.getAbsolutePath());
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
				// A leading "/" makes the lookup start at the classpath root; "app.properties"
				// becomes "/app.properties".
				String modifiedFileName = mFileName;
				if (!modifiedFileName.startsWith("/"))
				{
					modifiedFileName = "/" + modifiedFileName;
				}
				final URL fileOnClasspath = FlexCommonUtils.class.getResource(modifiedFileName);
				if (fileOnClasspath != null)
				{
					LOG.logInfo(methodName, "File found on classpath - " + fileOnClasspath.getPath());
					in = fileOnClasspath.openStream();
				}
			}

			if (in == null)
			{
				LOG.logWarning(methodName, "Unable to locate file {0}", mFileName);
				throw new FlexRuntimeException("Unable to locate file - " + mFileName);
			}

			// Properties.load on a byte stream decodes it as ISO-8859-1, so other characters must
			// appear as Unicode escapes in the file.
			mProperties = readPropertiesFromInputStream(in);
		}
		catch (RuntimeException e)
		{
			// Runtime failures are logged with their message and rethrown; checked I/O errors are
			// wrapped below with the file name.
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
			// closeInputStream in finally closes the stream whether loading succeeded or not.
			FlexCommonUtils.closeInputStream(in);
		}
		LOG.logFinestExiting(methodName);
	}

	private Properties readPropertiesFromInputStream(InputStream in) throws IOException
	{
		final String methodName = "readPropertiesFromInputStream";
		LOG.logFinestEntering(methodName, in);

		Properties prop = new Properties();
		prop.load(in);

		FlexCommonUtils.close(in);

		LOG.logFinestExiting(methodName);
		return prop;
	}
}
