/*
 * Writes text to a file through FlexFileUtils.write, retrying while the write fails. Either
 * constructor fills a list of strings, and write() hands that list over, sleeping between attempts
 * until one succeeds or the retries run out.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlexWriteAsciiFile {

  private static final String CLZ_NAM = FlexWriteAsciiFile.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  private File mFile;

  private List<String> mFileData;

  /**
   * Initializes the FlexWriteAsciiFile class to write data to a file.
   * @param pFile
   * @param pFileData
   */
  public FlexWriteAsciiFile(final File pFile, final String pFileData) {
    mFile = pFile;
    List<String> linesArray = new ArrayList<>();
    // The whole string becomes a single list element rather than being split into lines.
    linesArray.add(pFileData);
    mFileData = linesArray;
  }

  /**
   * Initializes the FlexWriteAsciiFile class to write data to a file.
   * @param pFile
   * @param pFileData
   */
  public FlexWriteAsciiFile(final File pFile, final List<String> pFileData) {
    mFile = pFile;
    // The caller's list is stored by reference, so changes made to it before write() are what gets
    // written.
    mFileData = pFileData;
  }

  /** Write the file. */
  public void write() {
    final String methodName = "write";
    boolean complete = false;

    if (mFile == null) {
      throw new FlexRuntimeException("The first parameter into the FlexWriteAsciiFile constructor must not be null.");
    }

    //
    // Complete the write or retry within 5 times
    //
    LOG.logFinest(methodName, "Writing file {0}", new Object[] { mFile });
    // The retry count starts at 5 and drops after each failure, so there are up to six attempts in
    // total with five 500 ms pauses, about 2.5 seconds of waiting before the final exception.
    int retries = 5;
    while (!complete) {
      try {
        FlexFileUtils.write(mFile, mFileData);
        complete = true;
      } catch (final Exception e) {
        if (retries > 0) {
          retries--;
          try {
            Thread.sleep(500);
          } catch (final InterruptedException e1) {
            throw new RuntimeException("The write operation was interrupted and didn't finish.");
          }
        } else {
          throw new RuntimeException("Unable to write to [" + mFile + "] within 5 tries. "
            + "Something is locking the file for longer than expected.", e);
        }
      }
    }
    LOG.logFinest(methodName, "Done writing file.");
  }
}
