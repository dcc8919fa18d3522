package jaltenix.fd.core.utils;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtility
{
	private static final ZipUtility sSingleton = new ZipUtility();
	private static final String CLZ_NAM = ZipUtility.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	// Private Constructor
	private ZipUtility()
	{
	}

	/**
	 * Returns the one shared instance; it holds no per-call state, so callers can share it.
	 */
	public static ZipUtility singleton()
	{
		return sSingleton;
	}

	/**
	 * Each map key becomes an entry name and its value that entry's content, encoded with the
	 * platform default charset.
	 */
	public byte[] zip(Map<String, String> pData) throws IOException
	{
		ZipOutputStream zos = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(bos);

			for (Map.Entry<String, String> mapEntry : pData.entrySet())
			{
				ZipEntry zipentry = new ZipEntry(mapEntry.getKey());
				zos.putNextEntry(zipentry);
				String data = mapEntry.getValue();
				// The declared size must equal the bytes written below, or closeEntry rejects the
				// entry.
				zipentry.setSize(data.getBytes().length);
				zos.write(data.getBytes());
				zos.closeEntry();
			}

			// Writes the central directory; without it toByteArray would return an incomplete
			// archive.
			zos.finish();

			return bos.toByteArray();
		}
		finally
		{
			// Runs on success too; finish has already run, so these calls only close the stream.
			if (zos != null)
			{
				zos.closeEntry();
				zos.finish();
				zos.close();
			}
		}
	}
}
