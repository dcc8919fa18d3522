/*
 * Both tests launch PluginRunner in a child JVM with the test class path, an install root in a
 * temp folder and a script at plugins/demo/1.0/bin/commands.sh. They then inspect the child's exit
 * code and combined output. One script writes a file into its temp directory using the project
 * name. The other exits with 3, and the runner must exit with 1 while logging the script's code.
 */
package jaltenix.fd.plugin.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jaltenix.fd.core.workflow.PluginRunner;

/**
 * Starts ShellExecute as the server does: the runner in its own JVM, the plug-in named by FD_PLUGIN_NAME and
 * FD_PLUGIN_VERSION, its bin/commands.sh under the install plugins directory.
 */
public class ShellExecuteRunTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * Waits for the child to finish before returning, so the caller can read exitValue at once.
   */
  private Process run(String pScript, File pOutput) throws Exception
  {
    File root = mFolder.newFolder("root");
    File bin = new File(root, "plugins/demo/1.0/bin");
    bin.mkdirs();
    File script = new File(bin, "commands.sh");
    Files.write(script.toPath(), pScript.getBytes(StandardCharsets.UTF_8));
    script.setExecutable(true);
    File workflow = mFolder.newFile("wf.properties");
    Files.write(workflow.toPath(), "project.name=Demo\nenvironment.code=DEV\ninstance.code=LOCAL\nworkflow.type=DEPLOY\n"
        .getBytes(StandardCharsets.UTF_8));
    // The child runs the same java as the test.
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // The install root reaches the child as a system property, and the test class path lets it
    // load PluginRunner and ShellExecute.
    ProcessBuilder builder = new ProcessBuilder(java, "-Djaltenix.fd.install.root=" + root, "-cp", System.getProperty("java.class.path"),
        PluginRunner.class.getName(), ShellExecute.class.getName(), workflow.getPath());
    builder.environment().put("FD_PLUGIN_NAME", "demo");
    builder.environment().put("FD_PLUGIN_VERSION", "1.0");
    // stderr is merged into the log file, so the exit-code message can be searched wherever it was
    // printed.
    Process process = builder.redirectErrorStream(true).redirectOutput(pOutput).start();
    process.waitFor();
    return process;
  }

  @Test
  public void runsThePluginScript() throws Exception
  {
    File log = mFolder.newFile("log");
    Process process = run("echo \"made by $FD_PROJECT_NAME\" > \"$FD_TEMP_DIR/made.txt\"\n", log);
    assertEquals(0, process.exitValue());
    // The test takes the first folder listed under root/work and expects temp/made.txt inside it.
    File[] made = new File(mFolder.getRoot(), "root/work").listFiles();
    assertEquals("made by Demo", Files.readAllLines(new File(made[0], "temp/made.txt").toPath()).get(0));
  }

  @Test
  public void failsWithTheScriptsExitCode() throws Exception
  {
    File log = mFolder.newFile("log");
    Process process = run("exit 3\n", log);
    // The runner exits with 1, not with the script's 3; the 3 appears only in the log.
    assertEquals(1, process.exitValue());
    assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("exit code 3"));
  }
}
