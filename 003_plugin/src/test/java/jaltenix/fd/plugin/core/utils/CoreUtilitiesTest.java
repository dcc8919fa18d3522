/*
 * Exercises several plug-in core helpers through their public calls: a retry loop, a per-folder
 * lock shared across threads and cleared when the process exits, source folders derived from
 * workflow properties, compact stack trace text, and class path extension with wildcards. Workflow
 * files are written into a per-test temporary folder and loaded by the plug-in runner. The runner
 * loads them in-process through loadContext or launch, or in a separate JVM. Two nested operations
 * run inside the runner, so lock and class loader behaviour is checked as an operation sees it.
 */
package jaltenix.fd.plugin.core.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.plugin.AbstractPluginProvider;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.exceptions.FlexPluginException;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Retry and locks, source folders, stack traces and the class path helper of the plug-in core.
 */
public class CoreUtilitiesTest
{
  /**
   * TemporaryFolder gives each test a fresh root that JUnit deletes afterwards, so workflow files,
   * jars and lock folders never carry over between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes each argument as one line of a UTF-8 workflow file, e.g. "input.DIR=/x", in the
   * key=value form the runner reads; a call with no arguments gives an empty workflow.
   */
  private File workflow(String... pLines) throws IOException
  {
    File workflow = tmp.newFile();
    FileUtils.writeLines(workflow, UTF_8.name(), Arrays.asList(pLines));
    return workflow;
  }

  /**
   * Builds a jar with exactly one entry; try-with-resources closes the zip stream so its directory
   * is written before anything opens the file as a jar.
   */
  private static File jar(File pJar, String pEntry, byte[] pData) throws IOException
  {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pJar)))
    {
      zip.putNextEntry(new ZipEntry(pEntry));
      zip.write(pData);
    }
    return pJar;
  }

  @Test
  public void retriesAndLocks() throws Exception
  {
    // One counter spans both retry calls, so the second check sees the running total rather than a
    // fresh count.
    AtomicInteger calls = new AtomicInteger();
    // The last argument caps the attempts at 3; the action fails twice and then succeeds, so it
    // must run exactly 3 times and no exception may escape.
    FlexRetry.retryWithWait("test", "testing", 1, 3, () -> {
      if (calls.incrementAndGet() < 3)
      {
        throw new IllegalStateException("not yet");
      }
    });
    assertEquals(3, calls.get());
    try
    {
      // With a cap of 2 and an action that always throws, the helper gives up after two runs with
      // a checked exception, taking the counter from 3 to 5.
      FlexRetry.retryWithWait("test", "testing", 1, 2, () -> {
        calls.incrementAndGet();
        throw new IllegalStateException("never");
      });
      fail("gives up after the last attempt");
    }
    catch (FlexCheckedException e)
    {
      // The message is built from the second argument, "testing".
      assertEquals("Exhausted retries when testing.", e.getMessage());
      assertEquals(5, calls.get());
    }

    File dir = tmp.getRoot();
    // Both threads use the one object from getInstance, so they contend on the same folder and
    // key.
    FileSystemLock lock = FileSystemLock.getInstance();
    // The main thread holds the lock on the temp root under key "K" before the other thread
    // starts.
    lock.lock(dir, "K");
    AtomicReference<FlexRuntimeException> refused = new AtomicReference<>();
    AtomicBoolean locked = new AtomicBoolean();
    // The other thread first tries to release a lock it does not hold, which must throw, and then
    // blocks in lock until the main thread lets go.
    Thread other = new Thread(() -> {
      try
      {
        lock.unlock(dir, "K");
      }
      catch (FlexRuntimeException e)
      {
        refused.set(e);
      }
      lock.lock(dir, "K");
      locked.set(true);
      lock.unlock(dir, "K");
    });
    other.start();
    // Polls until the other thread is parked in a timed wait, taken as the sign that its lock call
    // is waiting; the loop also ends if the thread dies.
    while (other.isAlive() && other.getState() != Thread.State.TIMED_WAITING)
    {
      Thread.sleep(10);
    }
    // While the main thread still holds the lock, the other thread must not have acquired it.
    assertFalse(locked.get());
    lock.unlock(dir, "K");
    // The 30 second cap makes a lock that never frees fail the test instead of hanging it.
    other.join(30000);
    assertTrue(locked.get());
    assertNotNull("a lock owned by another thread cannot be unlocked", refused.get());
    // Once the last holder unlocks, no lock file may remain in the folder.
    assertFalse(new File(dir, FileSystemLock.LOCK_FILE_NAME).exists());
  }

  /**
   * Takes a lock and returns without releasing it.
   */
  public static class KeepLockOperation extends AbstractPluginProvider
  {
    @Override
    public void validate()
    {
    }

    @Override
    public PluginResult execute() throws FlexCheckedException
    {
      // Locks the folder named by the DIR input and returns without unlocking, so the lock is
      // still held when the runner's JVM exits.
      FileSystemLock.getInstance().lock(new File(getStringInput("DIR")), "K");
      return null;
    }

    @Override
    public void cleanup()
    {
    }
  }

  @Test
  public void locksHeldAtExitAreRemoved() throws Exception
  {
    File dir = tmp.newFolder("locked");
    // Starts a child java with this test's class path and a fresh install root property, running
    // the runner's main on KeepLockOperation with a workflow that sets DIR; inheritIO sends the
    // child's output to the test log.
    Process runner = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djaltenix.fd.install.root=" + tmp.newFolder("root"), "-cp", System.getProperty("java.class.path"),
        PluginRunner.class.getName(), KeepLockOperation.class.getName(), workflow("input.DIR=" + dir).getPath())
        .inheritIO().start();
    // Exit code 0 means the operation succeeded; the lock file must be gone even though execute
    // never unlocked.
    assertEquals(0, runner.waitFor());
    assertFalse(new File(dir, FileSystemLock.LOCK_FILE_NAME).exists());
  }

  @Test
  public void listsSourceFolders() throws Exception
  {
    // The first git source has sparse folders a and b under checkout folder repo, so it yields
    // repo/a and repo/b; the second has none and yields its checkout folder, other.
    WorkflowExecutionContext git = PluginRunner.loadContext(workflow("property.FDBLD_SCM_TYPE=git",
        "property.FDBLD_GIT_SOURCE1_INSTANCE=G1", "property.FDBLD_GIT_SOURCE1_CHECKOUT_FOLDER=repo",
        "property.FDBLD_GIT_SOURCE1_SPARSE_CHECKOUT_FOLDERS=a,b",
        "property.FDBLD_GIT_SOURCE2_INSTANCE=G2", "property.FDBLD_GIT_SOURCE2_CHECKOUT_FOLDER=other"));
    String temp = git.getTempDirectory();
    // Compared as sets, so the order of the returned folders does not matter.
    assertEquals(new HashSet<>(Arrays.asList(new File(temp, "repo/a"), new File(temp, "repo/b"), new File(temp, "other"))),
        new HashSet<>(new FlexSourceFolders(git).getSourceFolders()));

    // A TFVC source resolves to its GET_FOLDER under the temp directory.
    WorkflowExecutionContext tfvc = PluginRunner.loadContext(workflow("property.FDBLD_SCM_TYPE=TFVC",
        "property.FDBLD_TFVC_SOURCE1_INSTANCE=T1", "property.FDBLD_TFVC_SOURCE1_GET_FOLDER=tf"));
    assertEquals(Collections.singleton(new File(tfvc.getTempDirectory(), "tf")), new HashSet<>(new FlexSourceFolders(tfvc).getSourceFolders()));

    // With no SCM properties at all, the temp directory itself is the only source folder.
    WorkflowExecutionContext none = PluginRunner.loadContext(workflow());
    assertEquals(Collections.singleton(new File(none.getTempDirectory())), new HashSet<>(new FlexSourceFolders(none).getSourceFolders()));
  }

  @Test
  public void formatsStackTraces()
  {
    // The second argument limits frames per exception: with 1, outer and cause each show one "at"
    // line, so the split counts 2; limit -1 keeps trailing empty parts so the count stays exact.
    String trace = FlexExceptionUtil.getStackTrace(new RuntimeException("outer", new IllegalStateException("inner")), 1);
    // Each exception is written as its class name, " - ", its message, then frames naming only the
    // method and the file with its line.
    assertTrue(trace, trace.startsWith("java.lang.RuntimeException - outer\n\tat formatsStackTraces(CoreUtilitiesTest.java:"));
    // Frames that are cut off are summed up in a line ending in " more" before the cause appears
    // after "Caused by: ".
    assertTrue(trace, trace.contains(" more\nCaused by: java.lang.IllegalStateException - inner\n\tat formatsStackTraces("));
    assertEquals(trace, 2, trace.split("\tat ", -1).length - 1);

    // A plug-in exception shows its code and message as "code: message" after the class name.
    FlexPluginException plugin = new FlexPluginException("FDCR-00050", "failed");
    // An added exception is appended to the trace on its own line with its own frames.
    plugin.addException(new IOException("disk"));
    String pluginTrace = plugin.getStackTrace(1);
    assertTrue(pluginTrace, pluginTrace.startsWith(FlexPluginException.class.getName() + " - FDCR-00050: failed\n\tat "));
    assertTrue(pluginTrace, pluginTrace.contains("\njava.io.IOException - disk\n\tat formatsStackTraces("));
  }

  /**
   * Run by the runner under its own class loader, as the server runs an operation.
   */
  public static class AddJarOperation extends AbstractPluginProvider
  {
    @Override
    public void validate()
    {
    }

    @Override
    public PluginResult execute() throws FlexCheckedException
    {
      // Extends the class path with the JAR input, then resolves gen.Hello through this
      // operation's own loader, which must now see the new jar.
      ClassPathHelper.addClassPath(getStringInput("JAR"), false);
      try
      {
        Class.forName("gen.Hello", true, getClass().getClassLoader());
      }
      catch (ClassNotFoundException e)
      {
        throw new FlexCheckedException(e);
      }
      // Copies the gen/Hello.class resource, as found on the class path, to the OUT file so the
      // test can compare its bytes.
      new ClassPathHelper().createFileFromClasspath("gen/Hello.class", getStringInput("OUT"));
      return null;
    }

    @Override
    public void cleanup()
    {
    }
  }

  @Test
  public void extendsTheClassPath() throws Exception
  {
    File src = tmp.newFolder("gen");
    File java = new File(src, "Hello.java");
    FileUtils.writeStringToFile(java, "package gen; public class Hello {}", UTF_8);
    // Compiles the one-line source with the system compiler; 0 means success, and because of the
    // package, -d src puts the class at src/gen/Hello.class.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath()));
    byte[] helloClass = Files.readAllBytes(new File(src, "gen/Hello.class").toPath());
    File lib = tmp.newFolder("lib");
    File hello = jar(new File(lib, "hello.jar"), "gen/Hello.class", helloClass);
    // A second jar holding only a text resource, kept outside lib, checks that a named jar and a
    // folder wildcard combine.
    File other = jar(tmp.newFile("a.jar"), "a.txt", "A".getBytes(UTF_8));

    URLClassLoader loader = (URLClassLoader) ClassPathHelper.groovyClasspathOf(other + ":" + lib + "/*", false);
    assertEquals(2, loader.getURLs().length);
    // The class must come from this loader itself, not a parent, since only the new jar holds it.
    assertEquals(loader, loader.loadClass("gen.Hello").getClassLoader());
    assertNotNull(loader.getResource("a.txt"));
    try
    {
      // A wildcard in a middle path element is refused with a checked exception.
      ClassPathHelper.groovyClasspathOf(lib + "/*/hello.jar", false);
      fail("a * not in the last element is refused");
    }
    catch (FlexCheckedException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Wildcards are only allowed in the last element"));
    }
    // No folder part lists the current folder (this module's), a leading separator alone the root.
    assertTrue(Arrays.toString(((URLClassLoader) ClassPathHelper.groovyClasspathOf("*.xml", false)).getURLs()).contains("/pom.xml"));
    assertTrue(((URLClassLoader) ClassPathHelper.groovyClasspathOf("/*", false)).getURLs().length > 0);
    // Patterns that match nothing are accepted without an error.
    ClassPathHelper.addClassPath("/*.none:*.none", false);

    File out = new File(tmp.getRoot(), "Hello.class");
    // launch runs AddJarOperation under the runner's own class loader; 0 means success.
    assertEquals(0, PluginRunner.launch(AddJarOperation.class.getName(), workflow("input.JAR=" + hello, "input.OUT=" + out)));
    // Identical bytes show that the copied resource came from the jar added at run time.
    assertArrayEquals(helloClass, Files.readAllBytes(out.toPath()));
  }
}
