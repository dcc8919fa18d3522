/*
 * Exercises the plug-in core's file helpers on files built in a per-test temporary folder. It
 * covers finding files and folders by name, extension, regex and include/exclude patterns, and
 * resolving paths against a base folder or a workflow context. It also covers reading, writing and
 * replacing text, converting line endings, backing up and overriding files, and packing and
 * unpacking tgz, zip and ear archives. Workflow contexts are loaded from small key=value files
 * written in that folder. Zip data is built in memory, so one archive can be nested inside
 * another.
 */
package jaltenix.fd.plugin.core.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.match.FlexFileIncludeExclude;
import jaltenix.fd.plugin.core.match.FlexMatchFiles;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file helpers of the plug-in core, each through its own public calls on files made here.
 */
public class FileUtilitiesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The path is relative to the temp root; writeStringToFile creates missing parent folders, so
   * "src/conf/app.xml" works without a separate mkdirs.
   */
  private File write(String pPath, String pText) throws IOException
  {
    File file = new File(tmp.getRoot(), pPath);
    FileUtils.writeStringToFile(file, pText, UTF_8);
    return file;
  }

  private static String read(File pFile) throws IOException
  {
    return FileUtils.readFileToString(pFile, UTF_8);
  }

  /**
   * Writes lines such as "property.HOST=db1" to a workflow file and loads a context from it as the
   * runner does.
   */
  private WorkflowExecutionContext context(String... pLines) throws IOException
  {
    File workflow = tmp.newFile();
    FileUtils.writeLines(workflow, UTF_8.name(), Arrays.asList(pLines));
    return PluginRunner.loadContext(workflow);
  }

  /**
   * Arguments alternate entry name and content: a String is written as UTF-8 and a byte[] as is,
   * so zip("a", zip(...)) nests one archive in another; an odd count fails on the missing content.
   */
  private static byte[] zip(Object... pNamesAndData) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes))
    {
      for (int i = 0; i < pNamesAndData.length; i += 2)
      {
        zip.putNextEntry(new ZipEntry((String) pNamesAndData[i]));
        Object data = pNamesAndData[i + 1];
        zip.write(data instanceof byte[] ? (byte[]) data : ((String) data).getBytes(UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  @Test
  public void findsFilesAndFolders() throws Exception
  {
    File base = tmp.getRoot();
    File appXml = write("src/conf/app.xml", "");
    File otherXml = write("src/lib/Other.XML", "");
    File sql = write("src/db/a.sql", "");
    write("src/.svn/b.sql", "");
    write("src/CVS/app.xml", "");
    write("skipme/c.sql", "");

    // Name matching ignores case, so APP.xml finds app.xml, while the copy under CVS is not
    // returned.
    assertEquals(Arrays.asList(appXml), new FlexFindFiles(base).withName("APP.xml").find());
    // Extension matching also ignores case, so Other.XML is found next to app.xml.
    assertEquals(new HashSet<>(Arrays.asList(appXml, otherXml)), new HashSet<>(new FlexFindFiles(new File(base, "src")).withExtension("xml").find()));
    // "*.sql" under src returns only db/a.sql; the copy under .svn is left out.
    assertEquals(Arrays.asList(sql), new FlexFindFiles(new File(base, "src")).withRegex("*.sql").find());
    assertEquals(Arrays.asList(new File(base, "src/lib")), new FlexFindFolders(base).withName("LIB").find());
    // A real regular expression over the path, where "." also stands for the separator.
    assertEquals(Arrays.asList(sql), new FlexMatchFiles(base, ".*db.a\\.sql").find());

    // The include list is comma separated and mixes globs such as *conf* with regexes such as
    // lib/[a-z]+\.sql, and the exclude "*old*" overrides a matching include.
    FlexFileIncludeExclude filter = new FlexFileIncludeExclude("*conf*, db/*, *.XML, lib/[a-z]+\\.sql", "*old*");
    for (String path : new String[] { "src/conf/app.xml", "db/a.sql", "x/Other.XML", "lib/ab.sql" })
    {
      assertTrue(path, filter.isMatch(path));
    }
    // lib/AB.sql fails because [a-z] is case sensitive, conf/old/app.xml hits the exclude, and
    // other.txt matches no include.
    for (String path : new String[] { "lib/AB.sql", "conf/old/app.xml", "other.txt" })
    {
      assertFalse(path, filter.isMatch(path));
    }
    // A null include list matches anything not excluded.
    assertTrue(new FlexFileIncludeExclude(null, "*old*").isMatch("any.txt"));

    // Folders with these names are pruned; the compiled form filters files while the object itself
    // filters which folders are entered.
    ExcludingDirectoryFilter excluding = new ExcludingDirectoryFilter(new String[] { "CVS", ".svn", "skipme" });
    // Files under CVS, .svn and skipme are all absent from the result.
    assertEquals(new HashSet<>(Arrays.asList(appXml, otherXml, sql)), new HashSet<>(FileUtils.listFiles(base, excluding.compile(), excluding)));
    ExcludingDirectoryFilter anyCase = new ExcludingDirectoryFilter(new String[] { "cvs", ".SVN", "SKIPME" });
    // With case ignored, differently cased names prune the same folders, and the compiled filter
    // alone keeps their files out even though the directory filter here accepts everything.
    anyCase.setIOCase(IOCase.INSENSITIVE);
    assertEquals(new HashSet<>(Arrays.asList(appXml, otherXml, sql)), new HashSet<>(FileUtils.listFiles(base, anyCase.compile(), TrueFileFilter.INSTANCE)));
  }

  @Test
  public void resolvesPaths() throws Exception
  {
    File base = tmp.getRoot();
    write("a.sql", "");
    File bSql = write("dir/b.sql", "");
    write("dir/c.txt", "");
    write("dir/sub/d.sql", "");
    assertEquals(Arrays.asList(new File(base, "a.sql").getPath(), bSql.getPath()),
        Arrays.asList(FileDirPathUtils.getFilePaths("a.sql,dir", "sql", base.getPath())));
    // A relative path is joined to the base, while an absolute one is returned unchanged whatever
    // base is given.
    assertEquals(new File(base, "x/y").getPath(), FileDirPathUtils.toAbsolutePathIfNecessary("x/y", base.getPath()));
    assertEquals(bSql.getPath(), FileDirPathUtils.toAbsolutePathIfNecessary(bSql.getPath(), "/elsewhere"));
    // Paths are compared after normalising, so dir/.. equals the base, while dir does not.
    assertTrue(FileDirPathUtils.directoryCompare(base + "/dir/..", base.getPath()));
    assertFalse(FileDirPathUtils.directoryCompare(base + "/dir", base.getPath()));
    // The empty segment adds nothing, giving base/a/b.txt.
    assertEquals(new File(base, "a/b.txt").getPath(), new FlexFileName(base).append("a").append("").append("b.txt").getFullName());

    WorkflowExecutionContext context = context();
    File artifacts = new File(context.getArtifactsDirectory());
    // The artifacts directory, chosen last, is used instead of the temp directory, and the value
    // "web" resolves under it.
    assertEquals(new File(artifacts, "web"), new FlexDirectoryPath(context).useTempDirectory().useArtifactsDirectory()
        .setPluginInputOrPropertyValue("web").getDirectoryPathAsFile());
    FileUtils.touch(new File(artifacts, "app/model/project.jws"));
    // With a project file extension given, the result is the folder under app that holds the .jws
    // file, app/model.
    assertEquals(new File(artifacts, "app/model").getPath(), new FlexDirectoryPath(context).useArtifactsDirectory()
        .setPluginInputOrPropertyValue("app").setApplicationOrProjectFileExtension("jws").getDirectoryPathAsString());
  }

  @Test
  public void readsWritesAndReplacesText() throws Exception
  {
    File text = tmp.newFile("text.txt");
    new FlexWriteAsciiFile(text, Arrays.asList("Hello world hellos", "a.b axb")).write();
    assertEquals(Arrays.asList("Hello world hellos", "a.b axb"), new FlexReadAsciiFile(text).getFileData());
    // The manifest is not a file under the working folder; this read expects its contents anyway,
    // starting with "Manifest-Version".
    assertTrue(new FlexReadAsciiFile("META-INF/MANIFEST.MF").getFileDataAsString().startsWith("Manifest-Version"));

    // With these flags the match ignores case and takes whole words only: "Hello" becomes "bye"
    // but "hellos" is kept.
    FlexStringUtils.replaceText(text, "hello", "bye", true, true, true);
    Map<String, String> replacements = new LinkedHashMap<>();
    replacements.put("a.b", "$1");
    replacements.put("WORLD", "earth");
    // Here "a.b" is matched literally, so "axb" stays, "$1" is inserted as plain text rather than
    // a group reference, and "WORLD" still replaces "world".
    FlexStringUtils.replaceMultiText(text, replacements, false, true, true);
    assertEquals(Arrays.asList("bye earth hellos", "$1 axb"), new FlexReadAsciiFile(text).getFileData());
    try
    {
      // An empty search text is refused before any replacing starts.
      FlexStringUtils.replaceText("text", "", "x", false, false, false);
      fail("an empty search text is refused");
    }
    catch (FlexCheckedException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("Search text is required"));
    }
    // The limit includes the three dots: 12 letters plus "..." make 15.
    assertEquals("abcdefghijkl...", FlexStringUtils.safeSubStringDotDotDot("abcdefghijklmnopqrstuvwxyz", 15));
    // The cut falls back to the last space: "the quick brown fox " is 20 characters, plus "..."
    // gives 23, within 25.
    assertEquals("the quick brown fox ...", FlexStringUtils.safeSubStringDotDotDot("the quick brown fox jumps over", 25));
    assertEquals("a, b", FlexStringUtils.joinList(Arrays.asList("a", "b"), ", "));

    File props = write("app.properties", "url=${HOST}:80\nname=x\n");
    // Plain reading leaves the placeholder as written; the in-memory replacement fills ${HOST}
    // from the context property HOST.
    assertEquals("${HOST}:80", new FlexReadPropertiesFile(props).getProperties().getProperty("url"));
    assertEquals("db1:80", new FlexInMemoryPropertyReplacement(context("property.HOST=db1")).replace(props).getProperty("url"));
  }

  @Test
  public void convertsLineEndings() throws Exception
  {
    File file = tmp.newFile("run.sh");
    // The content starts with a UTF-8 byte order mark and uses CRLF; conversion must strip the
    // mark and turn each CRLF into LF.
    Files.write(file.toPath(), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', '\r', '\n', 'b', '\r', '\n' });
    Dos2Unix dos2Unix = new Dos2Unix();
    dos2Unix.dos2Unix(file);
    assertEquals("a\nb\n", new String(Files.readAllBytes(file.toPath()), UTF_8));
    // No file with a .tmp suffix may remain beside the converted file.
    assertFalse(new File(file.getPath() + ".tmp").exists());
    // Binary detection goes by extension with case ignored, so LIB.JAR counts and run.sh does not.
    assertTrue(dos2Unix.isKnownBinaryExtension(new File("LIB.JAR")));
    assertFalse(dos2Unix.isKnownBinaryExtension(file));

    // The byte 0xE9 is not valid UTF-8 on its own; it must pass through unchanged (shown as -23,
    // its signed value) while only the CR is removed.
    Files.write(file.toPath(), new byte[] { 'c', 'a', 'f', (byte) 0xE9, '\r', '\n' });
    dos2Unix.dos2Unix(file);
    assertEquals("[99, 97, 102, -23, 10]", Arrays.toString(Files.readAllBytes(file.toPath())));
  }

  @Test
  public void backsUpAndOverridesFiles() throws Exception
  {
    File app = write("conf/app.properties", "k=dev");
    File prod = write("conf/app.prod.properties", "k=${P1}");
    File temp = tmp.newFolder("temp");

    // The backup is kept in temp; revertBackup restores the original text and deletes the backup
    // copy.
    FlexBackupFile backup = new FlexBackupFile(app, temp);
    backup.createBackup();
    write("conf/app.properties", "changed");
    backup.revertBackup();
    assertEquals("k=dev", read(app));
    assertFalse(backup.getBackupFile().exists());

    // The mapping app.properties=app.prod.properties puts the override's text, with ${P1} filled
    // from the context, over the target and moves the override out of conf; revert restores both
    // files.
    FlexFileOverrides overrides = new FlexFileOverrides("app.properties=app.prod.properties", app.getParentFile(), temp, context("property.P1=v1"));
    overrides.applyOverrides();
    assertEquals("k=v1", read(app));
    assertFalse(prod.exists());
    overrides.revert();
    assertEquals("k=dev", read(app));
    assertEquals("k=${P1}", read(prod));
  }

  @Test
  public void packsAndUnpacksArchives() throws Exception
  {
    write("src/a/b.txt", "B");
    write("src/run.sh", "echo");
    File tgz = new File(tmp.newFolder("archive"), "out.tgz");
    FlexTgzUtils.tgzCompressFile(new File(tmp.getRoot(), "src"), tgz, true);
    File out = new File(tmp.getRoot(), "out");
    FlexTgzUtils.extractTarGz(tgz, out);
    assertEquals("B", read(new File(out, "a/b.txt")));
    assertEquals("echo", read(new File(out, "run.sh")));
    // The archive is found by searching the folder that holds it.
    assertEquals(tgz, FlexTgzUtils.getArchiveFile(tgz.getParentFile()));

    // The first entry's name climbs out of the target with "..".
    File evil = tmp.newFile("evil.tgz");
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(evil))))
    {
      for (String name : new String[] { "../escaped.txt", "ok.txt" })
      {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(1);
        tar.putArchiveEntry(entry);
        tar.write('x');
        tar.closeArchiveEntry();
      }
    }
    // Extraction must still write the plain entry and must not create escaped.txt in x, the
    // target's parent.
    FlexTgzUtils.extractTarGz(evil, new File(tmp.getRoot(), "x/out"));
    assertTrue(new File(tmp.getRoot(), "x/out/ok.txt").exists());
    assertFalse(new File(tmp.getRoot(), "x/escaped.txt").exists());

    File zip = tmp.newFile("a.zip");
    Files.write(zip.toPath(), zip("d/e.txt", "E"));
    new FlexUnzipTool().source(zip).target(new File(tmp.getRoot(), "unzipped")).unzip();
    assertEquals("E", read(new File(tmp.getRoot(), "unzipped/d/e.txt")));

    File ear = tmp.newFile("app.ear");
    // The ear holds a descriptor and a nested war archive built with the zip helper.
    Files.write(ear.toPath(), zip("META-INF/application.xml", "<application/>", "web.war", zip("index.html", "hi")));
    // After unzipping, the ear path is a folder of the same name with the nested war also expanded
    // into a folder, and no app.ear.copy is left.
    new FlexUnzipEAR(ear).unzip();
    assertEquals("<application/>", read(new File(ear, "META-INF/application.xml")));
    assertEquals("hi", read(new File(ear, "web.war/index.html")));
    assertFalse(new File(tmp.getRoot(), "app.ear.copy").exists());
    try
    {
      // A non-empty folder named taken.ear.copy is already in place, and unzipping must then end
      // in a checked exception rather than return normally.
      write("taken.ear.copy/in-the-way.txt", "");
      new FlexUnzipEAR(write("taken.ear", "x")).unzip();
      fail("a failed rename reported as success");
    }
    catch (FlexCheckedException e)
    {
      // reported to the caller
    }
  }
}
