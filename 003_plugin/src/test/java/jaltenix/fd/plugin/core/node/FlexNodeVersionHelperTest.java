/*
 * Tests that FlexNodeVersionHelper runs node and grunt from a given folder and returns the version
 * they print. It must throw a FlexCheckedException when the folder has no node. The context's PATH
 * property points at an empty folder, so only the given folder can supply the commands. A last
 * case puts both the install root property and the node folder under names containing a space, and
 * restores the property afterwards.
 */
package jaltenix.fd.plugin.core.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexNodeVersionHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsNodeAndGruntCliVersions() throws Exception {
        File bin = tmp.newFolder("bin");
        writeScript(new File(bin, "node"), "echo v18.17.1");
        // The grunt script prints two lines; checkGruntCliVersion must take v1.5.0 from the
        // grunt-cli line, not v1.6.3 from the grunt line.
        writeScript(new File(bin, "grunt"), "echo grunt-cli v1.5.0; echo grunt v1.6.3");
        File empty = tmp.newFolder("empty");
        // PATH holds only an empty folder, so node and grunt come from the given folder alone.
        File wf = tmp.newFile("wf.properties");
        Files.write(wf.toPath(), ("project.name=node\nproperty.PATH=" + empty + "\n").getBytes());
        WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);

        // A fresh helper per check keeps the two calls independent of each other.
        assertEquals("v18.17.1", new FlexNodeVersionHelper(ctx, bin.getPath()).checkNodeVersion());
        assertEquals("v1.5.0", new FlexNodeVersionHelper(ctx, bin.getPath()).checkGruntCliVersion());
        try {
            new FlexNodeVersionHelper(ctx, empty.getPath()).checkNodeVersion();
            fail("node found in " + empty);
        } catch (FlexCheckedException e) {
            // Only the start of the message is fixed.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Node installation not found"));
        }

        // Folders with a space, as under a Windows user profile.
        String root = System.getProperty("jaltenix.fd.install.root");
        // The install root moves to a folder named with a space for this case only; the finally
        // block puts back the earlier value.
        System.setProperty("jaltenix.fd.install.root", tmp.newFolder("fd root").getPath());
        File spaced = tmp.newFolder("node bin");
        writeScript(new File(spaced, "node"), "echo v18.17.1");
        try {
            // node lives in "node bin", so the command path must survive the space.
            assertEquals("v18.17.1", new FlexNodeVersionHelper(ctx, spaced.getPath()).checkNodeVersion());
        } finally {
            System.setProperty("jaltenix.fd.install.root", root);
        }
    }

    private static void writeScript(File pFile, String pLine) throws Exception {
        Files.write(pFile.toPath(), ("#!/bin/sh\n" + pLine + "\n").getBytes());
        pFile.setExecutable(true);
    }
}
