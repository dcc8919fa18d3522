/*
 * Reports the Node and grunt-cli versions that a shell sees, optionally after putting a given
 * folder first on PATH. Each check writes a small script that redirects the tool's version output
 * to a file in the context's temp directory, reads that file back, deletes it and returns the
 * version text. A command that cannot run, or output with no usable version, ends in a
 * FlexCheckedException. The two checks share only the context and folder passed to the
 * constructor.
 */
package jaltenix.fd.plugin.core.node;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.operations.ShellExecute;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The helper class to get information about the installed Node and grunt-cli.
 * The class FlexNodeInstaller installs Node per version in the agent. This
 * class returns the installed version.
 *
 */
public class FlexNodeVersionHelper {

    private static final String CLZ_NAM = FlexNodeVersionHelper.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    private final WorkflowExecutionContext mContext;
    /**
     * When null or empty the PATH is left unchanged and the tools are looked up on the existing
     * PATH.
     */
    private final String mNodeExePath;

    /**
     *
     * @param pContext
     *            - Workflow context where ShellExecute is called.
     * @param pNodeExePath
     *            - Folder containing the Node executable, prepended to PATH
     *            when not empty.
     */
    public FlexNodeVersionHelper(final WorkflowExecutionContext pContext, final String pNodeExePath) {
        mContext = pContext;
        mNodeExePath = pNodeExePath;
    }

    /**
     * Executes node -v and returns the version. Without a Node executable path
     * node is assumed to be on PATH.
     * Also intended at sanity check.
     */
    public String checkNodeVersion() throws FlexCheckedException {
        final String methodName = "checkNodeVersion";
        LOG.logInfoEntering(methodName);

        // A fixed name in the temp directory, deleted in the finally block whether the check
        // succeeds or fails.
        final File outputFile = new File(mContext.getTempDirectory() + File.separator + "nodeVersion.txt");
        String nodeVersion = "";

        List<String> unixCommands = new ArrayList<String>();
        List<String> winCommands = new ArrayList<String>();

        if (FlexCommonUtils.isNotEmpty(mNodeExePath)) {
            unixCommands.add("export PATH=\"" + mNodeExePath + ":$PATH\"");
            winCommands.add("set PATH=" + mNodeExePath + ";%PATH%");
        }
        unixCommands.add("node -v > \"" + outputFile.getAbsolutePath() + "\"");
        winCommands.add("node -v > \"" + outputFile.getAbsolutePath() + "\"");

        ShellExecute shell = new ShellExecute("NodeVersion", unixCommands, winCommands);
        shell.setWorkflowExecutionContext(mContext);
        // A missing node exits non-zero and prints nothing, which is reported below as not found.
        shell.getExternalProcess().setThrowExceptionOnProcessFailure(false);
        shell.setDeleteScriptOnCompletion(true);
        shell.setPrintEnvironmentVariables(false);
        shell.setSilentMode(true);
        shell.setCaptureLogs(true);

        Scanner scanner = null;
        try {
            shell.execute();
            scanner = new Scanner(outputFile);
            // The last line read wins; node -v prints a single line such as "v18.17.1".
            while (scanner.hasNextLine()) {
                nodeVersion = scanner.nextLine();
            }
        } catch (Exception e) {
            LOG.logFinest(methodName, "Exception trying to check node version. Assuming Node is not installed.", e);
            // Any failure, including the Scanner not finding the output file, is reported as this
            // exception with the original as cause.
            throw new FlexCheckedException("node -v failed to execute", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }

        // An empty file, as left by a missing node whose process failure was not thrown, ends
        // here; the message names PATH or the given folder.
        if (FlexCommonUtils.isEmpty(nodeVersion)) {
            String exceptionMessage = FlexCommonUtils.isEmpty(mNodeExePath)
                    ? "Node installation not found on PATH"
                    : "Node installation not found at " + mNodeExePath;
            throw new FlexCheckedException(exceptionMessage);
        }

        LOG.logInfoExiting(methodName, nodeVersion);
        return nodeVersion;
    }

    /**
     * Executes grunt -V and returns the grunt-cli version, failing if grunt-cli
     * is not found.
     *
     */
    public String checkGruntCliVersion() throws FlexCheckedException {
        final String methodName = "checkGruntCliVersion";
        LOG.logInfoEntering(methodName);

        final File outputFile = new File(mContext.getTempDirectory() + File.separator + "gruntVersion.txt");
        String gruntCliVersion = "";

        List<String> unixCommands = new ArrayList<String>();
        List<String> winCommands = new ArrayList<String>();

        if (FlexCommonUtils.isNotEmpty(mNodeExePath)) {
            unixCommands.add("export PATH=\"" + mNodeExePath + ":$PATH\"");
            winCommands.add("set PATH=" + mNodeExePath + ";%PATH%");
        }

        unixCommands.add("grunt -V > \"" + outputFile.getAbsolutePath() + "\"");
        winCommands.add("grunt -V > \"" + outputFile.getAbsolutePath() + "\"");

        // Unlike the node check, process failure is not switched off here, so a grunt that is
        // missing or fails makes execute throw and is reported as "grunt -V failed to execute".
        ShellExecute shell = new ShellExecute("GruntVersion", unixCommands, winCommands);
        shell.setWorkflowExecutionContext(mContext);
        shell.setDeleteScriptOnCompletion(true);
        shell.setPrintEnvironmentVariables(false);
        shell.setSilentMode(true);
        shell.setCaptureLogs(true);

        Scanner scanner = null;
        try {
            shell.execute();
            scanner = new Scanner(outputFile);
            while (scanner.hasNextLine()) {
                String vers = scanner.nextLine();
                // Only lines starting "grunt-cli" count and the text after the last space is kept,
                // e.g. "grunt-cli v1.4.3" gives "v1.4.3"; with several such lines the last wins.
                if (vers.startsWith("grunt-cli")) {
                    gruntCliVersion = vers.substring(vers.lastIndexOf(" ") + 1);
                }
            }
        } catch (Exception e) {
            LOG.logFinest(methodName, "Exception trying to check grunt version. Assuming grunt is not installed.", e);
            throw new FlexCheckedException("grunt -V failed to execute", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            if (outputFile != null && outputFile.exists()) {
                outputFile.delete();
            }
        }

        // Output without a "grunt-cli" line, for example only a local grunt line, is reported as
        // grunt-cli not found.
        if (FlexCommonUtils.isEmpty(gruntCliVersion)) {
            String exceptionMessage = FlexCommonUtils.isEmpty(mNodeExePath)
                    ? "grunt-cli installation not found on PATH"
                    : "grunt-cli installation not found at " + mNodeExePath;
            throw new FlexCheckedException(exceptionMessage);
        }

        LOG.logInfoExiting(methodName, gruntCliVersion);
        return gruntCliVersion;
    }

}
