/*
 * Tests that FlexNodeInstaller fetches a Node archive from a download location given by a system
 * property, unpacks it under the context's install directory and installs each requested global
 * npm package. A second installer for the same name and version must then neither download nor run
 * npm again. The archive is built with tar from a local folder, and its npm script appends its
 * arguments to npm.log so the calls can be counted. The property is set before the first install
 * and cleared after the second. A version that is not a NodeVersion name is rejected in the
 * constructor.
 */
package jaltenix.fd.plugin.core.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexNodeInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installsNodeAndGlobalPackagesOnce() throws Exception {
        // A local mirror laid out like the download site: <base>/v18.17.1/node-v18.17.1-linux-x64.tar.xz,
        // holding one top-level folder with stand-in bin/node and bin/npm (npm records its arguments).
        File bin = new File(tmp.getRoot(), "src/node-v18.17.1-linux-x64/bin");
        // mkdirs also creates src and the versioned folder, which becomes the single top-level
        // folder in the archive.
        bin.mkdirs();
        writeScript(new File(bin, "node"), "echo v18.17.1");
        writeScript(new File(bin, "npm"), "echo \"$@\" >> \"$(dirname \"$0\")/../npm.log\"");
        File dist = tmp.newFolder("dist");
        File archive = new File(dist, "v18.17.1/node-v18.17.1-linux-x64.tar.xz");
        archive.getParentFile().mkdirs();
        // tar -C changes into src, so entries start with node-v18.17.1-linux-x64/ and not with
        // absolute paths. Exit code 0 is asserted so a failed tar stops the test here instead of
        // at the install.
        assertEquals(0, new ProcessBuilder("tar", "-cJf", archive.getPath(), "-C", bin.getParentFile().getParent(), "node-v18.17.1-linux-x64").inheritIO().start().waitFor());
        // A file: location makes the installer read the local dist folder laid out like the
        // download site.
        System.setProperty("jaltenix.fd.node.download.url", "file:" + dist.getPath());

        File wf = tmp.newFile("wf.properties");
        Files.write(wf.toPath(), "project.name=node\n".getBytes());
        WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);
        // The temp root's name makes the install name unique per run, and the added space puts a
        // space into every install path.
        String installName = tmp.getRoot().getName() + " step";
        // Expected layout: <base install>/installs/nodejs/<installName>/v18.
        File install = new File(ctx.getBaseInstallDirectory(), "installs/nodejs/" + installName + "/v18");

        FlexNodeInstaller installer = new FlexNodeInstaller(ctx, installName, "v18", "grunt-cli@1.5.0 grunt@1.6.3");
        installer.checkAndInstall();
        assertEquals(new File(install, "bin"), installer.getNodePath());
        assertTrue(new File(installer.getNodePath(), "node").canExecute());
        // The unpack folder temp/v18, beside the version folder, must be removed once the install
        // finishes.
        assertFalse(new File(install.getParentFile(), "temp/v18").exists());
        // .flexinstalledpkgs lists the installed packages separated by spaces; comparing as sets
        // ignores their order.
        assertEquals(new HashSet<>(Arrays.asList("grunt-cli@1.5.0", "grunt@1.6.3")),
                new HashSet<>(Arrays.asList(new String(Files.readAllBytes(new File(install, ".flexinstalledpkgs").toPath())).trim().split(" "))));

        // Already installed: no download (the archive is gone) and no npm run.
        archive.delete();
        // The archive is gone, so any download attempt would fail; passing shows the existing
        // install is reused.
        new FlexNodeInstaller(ctx, installName, "v18", "grunt-cli@1.5.0 grunt@1.6.3").checkAndInstall();
        System.clearProperty("jaltenix.fd.node.download.url");
        // npm.log sits at the install root because the npm script writes to its own folder's
        // parent, bin/.., i.e. install.
        List<String> npmCalls = Files.readAllLines(new File(install, "npm.log").toPath());
        Collections.sort(npmCalls);
        // Sorting removes the dependence on install order. Two lines across both installers mean
        // each package was installed with -fg exactly once.
        assertEquals(Arrays.asList("install -fg grunt-cli@1.5.0", "install -fg grunt@1.6.3"), npmCalls);

        try {
            // The constructor itself throws, before checkAndInstall is ever called.
            new FlexNodeInstaller(ctx, installName, "18", "");
            fail("version 18 accepted");
        } catch (IllegalArgumentException e) {
            // "18" is not a NodeVersion name
        }
    }

    /**
     * Writes a one-line sh script with a shebang and marks it executable so it can be started
     * directly.
     */
    private static void writeScript(File pFile, String pLine) throws Exception {
        Files.write(pFile.toPath(), ("#!/bin/sh\n" + pLine + "\n").getBytes());
        pFile.setExecutable(true);
    }
}
