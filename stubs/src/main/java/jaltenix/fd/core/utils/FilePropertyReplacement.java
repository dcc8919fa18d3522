// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.utils;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Replaces property references ${NAME} in a text file (UTF-8), in place; see StringPropertyReplacement.
 */
public class FilePropertyReplacement
{
  private static final String CLZ_NAM = FilePropertyReplacement.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private final PropertyReplacementContext mContext;
  private final File mFile;

  public FilePropertyReplacement(PropertyReplacementContext pContext, File pFile)
  {
    mContext = pContext;
    mFile = pFile;
  }

  public FilePropertyReplacement(WorkflowExecutionContext pContext, String pFilePath)
  {
    this(new PropertyReplacementContext(pContext), new File(pFilePath));
  }

  public void replaceAll() throws FlexCheckedException
  {
    final String methodName = "replaceAll";
    LOG.logFinerEntering(methodName, mFile);
    try
    {
      String text = new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8);
      String replaced = new StringPropertyReplacement(mContext).replaceProperties(text);
      if (!replaced.equals(text))
      {
        Files.write(mFile.toPath(), replaced.getBytes(StandardCharsets.UTF_8));
      }
    }
    catch (IOException e)
    {
      throw new FlexCheckedException("FDCORE-00003", "Property replacement failed on " + mFile, e);
    }
    LOG.logFinerExiting(methodName);
  }
}
