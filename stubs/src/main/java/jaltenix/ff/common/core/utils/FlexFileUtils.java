// Stand-in for the server's plug-in API: file helpers.
package jaltenix.ff.common.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Static file helpers, text in UTF-8. Failures are unchecked (UncheckedIOException) except where
 * a method declares otherwise.
 */
public final class FlexFileUtils {

  private FlexFileUtils() {
  }

  /** Creates the directory and its parents when missing. */
  public static void ensureDirectory(File pDirectory) {
    try {
      FileUtils.forceMkdir(pDirectory);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Copies a file, creating the target's folder. */
  public static void copyFile(File pSource, File pTarget) {
    try {
      FileUtils.copyFile(pSource, pTarget);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void copyDirectory(File pSource, File pTarget) {
    try {
      FileUtils.copyDirectory(pSource, pTarget);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Deletes a file, or a directory with all it holds; a missing one is no error. */
  public static void delete(File pFile) {
    try {
      if (pFile.exists()) {
        FileUtils.forceDelete(pFile);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void deleteDirectory(File pDirectory) {
    delete(pDirectory);
  }

  public static void deleteFile(File pFile) {
    delete(pFile);
  }

  /** Deletes the file or directory, ignoring any failure. */
  public static void deleteFileSafely(File pFile) {
    FileUtils.deleteQuietly(pFile);
  }

  /** The files of the directory (not its subdirectories) named *.pExtension, ignoring case. */
  public static File[] getListOfFilesMatchingExt(File pDirectory, String pExtension) {
    String suffix = "." + pExtension.toLowerCase();
    File[] files = pDirectory.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(suffix));
    return files == null ? new File[0] : files;
  }

  public static List<String> read(InputStream pStream) throws IOException {
    return new ArrayList<>(IOUtils.readLines(pStream, StandardCharsets.UTF_8));
  }

  public static String readFileAsString(File pFile) {
    try {
      return FileUtils.readFileToString(pFile, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String readFileAsMultiLineString(File pFile) {
    return readFileAsString(pFile);
  }

  /** Writes each element as a line, creating the folder. */
  public static void write(File pFile, List<String> pLines) {
    try {
      FileUtils.writeLines(pFile, StandardCharsets.UTF_8.name(), pLines, "\n");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static void writeBytesToFile(File pFile, byte[] pBytes) {
    try {
      FileUtils.writeByteArrayToFile(pFile, pBytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Writes the map in java.util.Properties format. */
  public static void writeAsMap(File pFile, Map<String, String> pMap) throws IOException {
    Properties properties = new Properties();
    properties.putAll(pMap);
    FileUtils.forceMkdirParent(pFile);
    try (OutputStream out = new FileOutputStream(pFile)) {
      properties.store(out, null);
    }
  }

  /** Reads a map written by writeAsMap. */
  public static Map<String, String> readAsMap(File pFile) {
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(pFile)) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<String, String> map = new HashMap<>();
    for (String name : properties.stringPropertyNames()) {
      map.put(name, properties.getProperty(name));
    }
    return map;
  }

  /** Extracts the zip into pDirectory. */
  public static void unZip(File pZipFile, File pDirectory) throws FlexCheckedException {
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pZipFile))) {
      ensureDirectory(pDirectory);
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        File target = new File(pDirectory, entry.getName());
        if (entry.isDirectory()) {
          ensureDirectory(target);
        } else {
          FileUtils.copyToFile(zip, target);
        }
      }
    } catch (IOException e) {
      throw new FlexCheckedException("Unable to unzip " + pZipFile + " into " + pDirectory, e);
    }
  }

  /** Extracts the archive pFileName of folder pParentDir into pDestDir. */
  public static void unZipJar(String pFileName, String pParentDir, String pDestDir) throws FlexCheckedException {
    unZip(new File(pParentDir, pFileName), new File(pDestDir));
  }
}
