/*
 * Unpacks tar and gzip-compressed tar archives into a folder, packs a directory tree into a
 * gzip-compressed tar, and finds the single archive inside a folder tree. extractTarGz and
 * extractTar only open the input differently: the first adds a decompressing stream, the second
 * passes raw tar bytes, and both hand off to extractTarStream, which writes the entries. Packing
 * walks every file under the input folder and names each entry by its path relative to that
 * folder. IO and compressor failures are rethrown as FlexCheckedException carrying the method
 * name.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Provides utility functionalities for working with TGZ Files.
 * 
 * 
 */
public class FlexTgzUtils {

  private static final String CLZ_NAM = FlexTgzUtils.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /** Static Methods Only */
  private FlexTgzUtils() {}

  /** Extract a .tgz or a .gz File (pass in the Tar file or Tgz file). */
  public static void extractTarGz(final File tarGzFile, final File outputFolder) throws FlexCheckedException {
    final String methodName = "extractTarGz";
    FlexFileUtils.ensureDirectory(outputFolder);
    // CompressorStreamFactory detects the compression format from the first bytes and needs a
    // stream that supports mark/reset, which is why the raw file stream is wrapped in a
    // BufferedInputStream first.
    try (InputStream compressedInputStream = Files.newInputStream(tarGzFile.toPath());
        final BufferedInputStream bis = new BufferedInputStream(compressedInputStream);
        // the compressor stream decompresses '.tgz' to a '.tar' stream
        final CompressorInputStream input = new CompressorStreamFactory().createCompressorInputStream(bis);) {
      extractTarStream(input, outputFolder);
    } catch (final CompressorException | IOException e) {
      throw new FlexCheckedException(methodName, "Error extracting gz file.", e);
    }
  }

  private static void extractTarStream(final InputStream inputStream, final File outputFolder) throws FlexCheckedException {
    final String methodName = "extractTarStream";
    FlexFileUtils.ensureDirectory(outputFolder);

    try (TarArchiveInputStream in = new TarArchiveInputStream(inputStream);) {
      TarArchiveEntry entry;
      File outputFile;
      // Canonical paths resolve ".." segments and links, so the check compares where an entry
      // really lands. For example, with output folder /out, an entry named "../etc/x" resolves to
      // /etc/x and is skipped, while "a/b.txt" resolves to /out/a/b.txt and is written.
      String okPath = outputFolder.getCanonicalPath();
      // Entries must resolve inside the output folder, not merely share its path prefix
      String okPrefix = okPath.endsWith(File.separator) ? okPath : okPath + File.separator;

      while ((entry = in.getNextEntry()) != null) {
        // Entry names are resolved against outputFolder, so a leading path in the archive becomes
        // a subfolder of the output.
        outputFile = new File(outputFolder, entry.getName());
        String outputPath = outputFile.getCanonicalPath();
        if (!outputPath.equals(okPath) && !outputPath.startsWith(okPrefix)) {
          LOG.logWarning(methodName, "Skipped file [" + outputFile + "].");
        } else {
          if (!entry.isDirectory()) {
            // Parent folders are created per file because tar entries for files may come before,
            // or without, entries for their directories.
            FlexFileUtils.ensureDirectory(new File(outputFolder, entry.getName()).getParentFile()); // parentFile: not null, asserted that we are not outside
                                                                                                    // the dest dir before.
            try (FileOutputStream out = new FileOutputStream(outputFile);) {
              // TarArchiveInputStream reads only up to the end of the current entry, so this copy
              // writes just this entry's bytes and leaves the stream at the next header.
              IOUtils.copy(in, out);
              FlexCommonUtils.close(out);
            }
          } else {
            FlexFileUtils.ensureDirectory(new File(outputFolder, entry.getName())); // not null, asserted that we are not outside
          }
        }
      }
    } catch (final IOException e) {
      throw new FlexCheckedException(methodName, "Error extracting tar file.", e);
    }
  }

  public static void extractTar(final File tarFile, final File outputFolder) throws FlexCheckedException {
    final String methodName = "extractTar";
    // The file is read as an uncompressed tar, so passing a .tgz here would not be decompressed.
    try (InputStream is = Files.newInputStream(tarFile.toPath())) {
      extractTarStream(is, outputFolder);
    } catch (final IOException e) {
      throw new FlexCheckedException(methodName, "Error extracting tar file.", e);
    }
  }

  /** Create a Tgz File by compressing the given Input and providing the Output file. */
  public static void tgzCompressFile(final File input, final File outputFile) throws FlexCheckedException {
    // Uses the default of leaving file modes as taken from the files themselves.
    tgzCompressFile(input, outputFile, false);
  }

  /** Tgz Compress the File with a switch to mark the .sh files as executable by the owner. */
  public static void tgzCompressFile(final File input, final File outputFile, final boolean markShExecutable) throws FlexCheckedException {
    final String methodName = "tgzCompressFile";
    // Entry names are built by stripping this absolute prefix, so the archive holds paths relative
    // to the input folder rather than absolute ones.
    final String removeThisPath = input.getAbsolutePath();
    final int removeThisPathLength = removeThisPath.length();
    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        GzipCompressorOutputStream gzipOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
        TarArchiveOutputStream tarArchiveOutputStream = new TarArchiveOutputStream(gzipOutputStream);) {
      // POSIX big-number mode lets entries exceed the classic tar size limits, and GNU long-file
      // mode allows names longer than 100 characters, which deep relative paths can need.
      tarArchiveOutputStream.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
      tarArchiveOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
      // The regex accepts any name, and the directory filter makes the listing recurse into every
      // subfolder; only files are returned, so empty folders produce no entries.
      List<File> files = new ArrayList<>(FileUtils.listFiles(input, new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY));

      TarArchiveEntry tarEntry;
      FileInputStream currentFileStream;
      for (File currentFile : files) {
        String relativeFilePath = currentFile.getAbsolutePath();
        // For example, input /a/b and file /a/b/c/run.sh give "c/run.sh": the extra character
        // removed is the separator after the prefix.
        if (relativeFilePath.startsWith(removeThisPath)) {
          // +1 to remove starting slash
          relativeFilePath = relativeFilePath.substring(removeThisPathLength + 1);
        }
        tarEntry = new TarArchiveEntry(currentFile, relativeFilePath);
        tarEntry.setSize(currentFile.length());
        // Only regular files ending in .sh are changed, and only when the flag is set; every other
        // entry keeps the mode read from the file.
        if (markShExecutable && currentFile.getName().endsWith(".sh") && currentFile.isFile()) {
          tarEntry.setMode(33252); // should translate into -rwxr--r--
        }
        // Each entry must be put, fully written and closed before the next one is put;
        // closeArchiveEntry fails with an IOException if fewer bytes were written than the size
        // set above.
        tarArchiveOutputStream.putArchiveEntry(tarEntry);
        currentFileStream = new FileInputStream(currentFile);
        try {
          IOUtils.copy(currentFileStream, tarArchiveOutputStream);
          FlexCommonUtils.close(currentFileStream);
          tarArchiveOutputStream.closeArchiveEntry();
        } finally {
          // The finally block makes sure the file stream is closed even when the copy or
          // closeArchiveEntry throws.
          if (currentFileStream != null) {
            currentFileStream.close();
          }          
        }
      }
    } catch (final IOException e) {
      throw new FlexCheckedException(methodName, "Error compressing tgz file.", e);
    }
  }

  /** Attempt to locate the Archive file inside a Folder. */
  public static File getArchiveFile(final File folderToSearch) throws FlexCheckedException {
    final String methodName = "getArchiveFile";
    //
    // Verify the given File is actually a Folder
    //
    if (!folderToSearch.isDirectory()) {
      throw new FlexCheckedException(methodName, "The given File was not a directory.");
    }

    //
    // List of valid Archive file extension types
    //
    List<IOFileFilter> extensionFilters = new ArrayList<>();
    // WildcardFileFilter matches case-sensitively by default, so a name like "X.ZIP" is not
    // counted; "*.gz" also matches names ending in ".tar.gz".
    extensionFilters.add(new WildcardFileFilter("*.zip"));
    extensionFilters.add(new WildcardFileFilter("*.gz"));
    extensionFilters.add(new WildcardFileFilter("*.tgz"));

    //
    // Combines the extension Filters into a single Filter object
    // 
    OrFileFilter filter = new OrFileFilter(extensionFilters);
    
    //
    // List the archive files
    //
    List<File> files = new ArrayList<>(FileUtils.listFiles(folderToSearch, filter, DirectoryFileFilter.DIRECTORY));

    //
    // Validate that there is only one valid Archive file and return it (if valid)
    //
    int archiveFileCount = files.size();
    // Exactly one match is accepted. For example, a.zip at the top level plus sub/b.tgz gives a
    // count of 2 and throws, and an empty folder gives 0 and throws.
    if (archiveFileCount > 1) {
      LOG.logSevere(methodName, "Multiple archive files found: {0}", new Object[] { files });
      throw new FlexCheckedException(methodName, "Multiple archive files were found. " +
          "Please remove some from the build step so that it is clear which one is desired.");
    } else if (archiveFileCount == 0) {
      throw new FlexCheckedException(methodName, "No archive files were found in [" + folderToSearch + "].");
    } else {
      LOG.logInfo(methodName, "Valid archive file found. {0}", new Object[] { files.get(0) });
      return files.get(0);
    }
  }
}
