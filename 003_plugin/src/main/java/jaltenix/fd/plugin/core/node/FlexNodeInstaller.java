/*
 * Installs a Node.js runtime for one workflow step and Node version under the context's base
 * install directory, then installs the requested npm global packages with that runtime.
 * checkAndInstall runs the Node install first and the package install second. Both steps take the
 * FileSystemLock on the install folder so that concurrent callers in other threads or processes do
 * not work in the same folder at once, and both check their state again once the lock is held. The
 * download goes to a temp folder that is deleted after every attempt. Installed global package
 * specs are kept in a ".flexinstalledpkgs" file inside the install folder, which decides what is
 * missing and is rewritten after a successful package install.
 */
package jaltenix.fd.plugin.core.node;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.model.NodeVersion;
import jaltenix.fd.plugin.core.operations.ShellExecute;
import jaltenix.fd.plugin.core.utils.FileSystemLock;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.fd.plugin.core.utils.FlexReadAsciiFile;
import jaltenix.fd.plugin.core.utils.FlexWriteAsciiFile;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the utility class that installs node into the integration agent. Each
 * instance creates a node installation unique with name and version.
 *
 */
public class FlexNodeInstaller {

    private static final String CLZ_NAM = FlexNodeInstaller.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
    /**
     * The same owner string is passed to every lock and unlock call in this class.
     */
    private static final String LOCK_OWNER = "FlexNodeInstaller";

    /**
     * File name where installed packages are tracked.
     */
    private static final String INSTALL_PACKAGELIST_FILENAME = ".flexinstalledpkgs";

    // The Workflow context, the install directory will be obtained from the
    // context's base install directory.
    private final WorkflowExecutionContext mContext;

    // Step name within a workflow unique with a workflow version
    private final String mInstallName;

    /**
     * Parsed with NodeVersion.valueOf, so a name that is not a constant of the enum fails in the
     * constructor with IllegalArgumentException, and a null name fails with NullPointerException.
     */
    private final NodeVersion mNodeVersion;

    /**
     * Package specs from the constructor's space-separated string with empty tokens dropped; a
     * set, so a spec given twice is kept once, e.g. "grunt-cli eslint@8 grunt-cli" gives
     * {grunt-cli, eslint@8}.
     */
    private final Set<String> mGlobalPackages = new HashSet<String>();

    // Install folder deterministic from the base install directory, install
    // name and node version.
    private final File mInstallFolder;

    // Temp Install folder where the downloaded installer or archive is stored
    // during the install.
    private final File mTempInstallFolder;
    // Path of the Node installation
    private final File mNodeExe;
    /**
     * Folder holding the executable; it is also the folder put first on PATH for npm commands and,
     * on Windows, the npm global prefix.
     */
    private final File mNodePath;

    /**
     * @param pInstallName
     *            - Step name within workflow
     */
    public FlexNodeInstaller(final WorkflowExecutionContext pContext, final String pInstallName, final String pNodeVersion, final String pGlobalPackages) {
        mContext = pContext;
        mInstallName = pInstallName;
        mNodeVersion = NodeVersion.valueOf(pNodeVersion);
        // Example: base /opt/agent, step "build", v18 gives /opt/agent/installs/nodejs/build/v18,
        // and the next line gives /opt/agent/installs/nodejs/build/temp/v18. The temp folder sits
        // beside the version folders, not inside one, so deleting either folder leaves the other
        // alone.
        mInstallFolder = new FlexFileName(mContext.getBaseInstallDirectory()).append("installs").append("nodejs").append(mInstallName).append(mNodeVersion.name()).asFile();
        mTempInstallFolder = new FlexFileName(mContext.getBaseInstallDirectory()).append("installs").append("nodejs").append(mInstallName).append("temp").append(mNodeVersion.name()).asFile();

        if (mContext.isWindows()) {
            mNodePath = new File(mInstallFolder, "nodejs");
            mNodeExe = new File(mNodePath, "node.exe");
        } else {
            mNodePath = new File(mInstallFolder, "bin");
            mNodeExe = new File(mNodePath, "node");
        }

        // Tokens that are empty after splitting, such as those from repeated spaces, are skipped.
        List<String> parsedLine = FlexCommonUtils.splitBySpace(pGlobalPackages);
        for (String singlePkg : parsedLine) {
            if (FlexCommonUtils.isNotEmpty(singlePkg)) {
                mGlobalPackages.add(singlePkg);
            }
        }
    }

    /**
     * Returns the folder containing the executable, not the executable itself.
     */
    public File getNodePath() {
        return mNodePath;
    }

    /**
     * Determines if the install already exists and installs node if necessary.
     */
    public void checkAndInstall() throws FlexCheckedException {
        // Node must be in place before the packages because they are installed with the npm in
        // mNodePath; an exception from the Node step ends the call before any package is tried.
        final String methodName = "checkAndInstall";
        LOG.logFinestEntering(methodName);

        // Check the install folder and install node if necessary
        installNodeIfNecessary();

        // Check global packages
        installGlobalPackagesIfNecessary();

        LOG.logFinestExiting(methodName);
    }

    /**
     * Installs Node unless the executable exists and no lock file is present, re-checking under
     * the lock so that a caller that waited on another installer does not install a second time.
     */
    private void installNodeIfNecessary() throws FlexCheckedException {
        final String methodName = "installNodeIfNecessary";
        LOG.logFinestEntering(methodName);

        // Lock the installing folder to ensure only one install thread per
        // install folder in unique across threads or processes.
        boolean installStarted = false, success = false, hasLock = false;
        // The executable serves as the installed marker once no lock is held on the folder, since
        // the folder may be half extracted while another installer holds it. A failed install
        // deletes the folder, so a later call tries again.
        if (mNodeExe.exists() && !new File(mInstallFolder, FileSystemLock.LOCK_FILE_NAME).exists()) {
            LOG.logInfo(methodName, "Node already installed in {0}", mNodePath);
        } else {
            try {
                // The folder is created before locking, since the lock file checked above lives
                // inside it.
                FlexFileUtils.ensureDirectory(mInstallFolder);
                FileSystemLock.getInstance().lock(mInstallFolder, LOCK_OWNER);
                // Set only after lock returns, so the finally block never unlocks a lock this call
                // did not obtain.
                hasLock = true;
                // Another holder of the lock may have finished the install while this call waited.
                if (mNodeExe.exists()) {
                    LOG.logInfo(methodName, "Node found to be already installed in {0}", mNodePath);
                } else {
                    // Install Node recording the status.
                    installStarted = true;
                    FlexFileUtils.ensureDirectory(mTempInstallFolder);
                    install();
                    // Reached only when install returns normally; any exception leaves it false
                    // and the finally block removes the half-built install folder.
                    success = true;
                }
            } finally {
                if (hasLock) {
                    FileSystemLock.getInstance().unlock(mInstallFolder, LOCK_OWNER);
                }

                // On exit cleanup
                cleanupAfterInstall(installStarted, success);
            }
        }
        LOG.logFinestExiting(methodName);
    }

    /**
     * Outcomes: executable found under the lock (not started) deletes only the temp folder;
     * started and succeeded deletes only the temp folder; started and failed deletes the temp and
     * the install folder, so the next call starts from scratch.
     */
    private void cleanupAfterInstall(final boolean pInstallStarted, final boolean pInstallSuccess) {
        final String methodName = "cleanupAfterInstall";
        // On success and on failure cleanup the temp folder.
        deleteFolderSafely(mTempInstallFolder);

        // Install failed, clean the install folder
        if (pInstallStarted && !pInstallSuccess) {
            LOG.logInfo(methodName, "Install failed, clean install folder {0}", mInstallFolder);
            deleteFolderSafely(mInstallFolder);
        }
    }

    /**
     * Exceptions are swallowed because this runs inside a finally block, where a new exception
     * would replace the one that made the install fail.
     */
    private void deleteFolderSafely(final File pFolder) {
        final String methodName = "deleteFolderSafely";
        if (pFolder != null && pFolder.exists()) {
            try {
                LOG.logFine(methodName, "Delete {0}", pFolder);
                FlexFileUtils.deleteDirectory(pFolder);
            } catch (Exception e) {
                // Ignore any exception on deleting folder.
            }
        }
    }

    /**
     * Install node in this agent. The node binaries are downloaded from
     * nodejs.org.
     *
     * @throws FlexCheckedException
     *             if the download URL is malformed or the download cannot be
     *             copied.
     */

    private void install() throws FlexCheckedException {
        // Downloads the release for mNodeVersion into the temp folder, then unpacks it into the
        // install folder with a shell command: msiexec on Windows, tar elsewhere.
        final String methodName = "install";
        LOG.logInfo(methodName, "Install node in {0}", mInstallFolder);

        try {
            // The system property jaltenix.fd.node.download.url, when set, replaces the base https://nodejs.org/dist.
            final String downloadURL = getDownloadURLForNodeVersion(mNodeVersion).replace("https://nodejs.org/dist",
                    System.getProperty("jaltenix.fd.node.download.url", "https://nodejs.org/dist"));
            // Example with the property set to a value M on Linux: the v18 address becomes
            // M/v18.17.1/node-v18.17.1-linux-x64.tar.xz.
            final URL url = new URL(downloadURL);
            if (mContext.isWindows()) {
                LOG.logInfo(methodName, "Installing using installer for Windows.");
                File installerFile = new File(mTempInstallFolder + File.separator + "node.msi");
                installerFile.mkdirs();
                installerFile.createNewFile();
                try (InputStream in = url.openStream()) {
                    // REPLACE_EXISTING lets the copy overwrite whatever is already at the target
                    // path.
                    Files.copy(in, installerFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                LOG.logInfo(methodName, "Using downloaded file {0}", installerFile);

                // Run the msi installer
                String msiCommand = "msiexec TARGETDIR=\"" + mInstallFolder + "\" /a \"" + installerFile.toPath() + "\" /qn /L* \"" + mInstallFolder + File.separator + "nodeInstallLog.txt\"";
                List<String> commands = new ArrayList<String>();
                commands.add(msiCommand);
                // The single msiexec command is passed as both command lists.
                ShellExecute shell = new ShellExecute("WindowsNodeInstall", commands, commands);
                shell.setWorkflowExecutionContext(mContext);
                shell.setDeleteScriptOnCompletion(true);
                shell.setPrintEnvironmentVariables(false);
                shell.setSilentMode(true);
                shell.setCaptureLogs(true);
                shell.execute();
            } else {
                LOG.logFinest(methodName, "Installing by downloading and extracting tar");
                // The archive is saved under a fixed name in the temp folder, so each install
                // downloads afresh.
                File tarFile = new File(mTempInstallFolder + File.separator + "node.tar.xz");
                try (InputStream in = url.openStream()) {
                    Files.copy(in, tarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                List<String> commands = new ArrayList<String>();
                // --strip-components 1 drops the archive's top-level folder, so the executable
                // lands at bin/node under the install folder, where mNodeExe expects it. The paths
                // are quoted, so a space in them stays.
                commands.add("tar -xf " + quoteForUnixShell(tarFile.getAbsolutePath()) + " --strip-components 1 -C " + quoteForUnixShell(mInstallFolder.getAbsolutePath()));
                ShellExecute tar = new ShellExecute(commands);
                tar.setDeleteScriptOnCompletion(true);
                tar.setPrintEnvironmentVariables(false);
                tar.setWorkflowExecutionContext(mContext);
                tar.setSilentMode(true);
                tar.setCaptureLogs(true);
                tar.execute();
            }

            LOG.logFinest(methodName, "Installation complete.");
        } catch (MalformedURLException e) {
            // Both handlers wrap the failure as a FlexCheckedException carrying only the text of
            // e; the finally block in installNodeIfNecessary then deletes the install folder.
            throw new FlexCheckedException("Node Download URL is malformed: " + e);
        } catch (IOException e) {
            throw new FlexCheckedException("Unable to copy the downloaded Node installation: " + e);
        }
    }

    /**
     * Maps each listed version to one fixed release: an x64 MSI on Windows and the linux-x64
     * tarball on every other platform.
     */
    private String getDownloadURLForNodeVersion(final NodeVersion pNodeVersion) {
        boolean windows = mContext.isWindows();
        switch (pNodeVersion) {
        case v21:
            return windows
                    ? "https://nodejs.org/dist/v21.5.0/node-v21.5.0-x64.msi"
                    : "https://nodejs.org/dist/v21.5.0/node-v21.5.0-linux-x64.tar.xz";

        case v20:
            return windows
                    ? "https://nodejs.org/dist/v20.6.1/node-v20.6.1-x64.msi"
                    : "https://nodejs.org/dist/v20.6.1/node-v20.6.1-linux-x64.tar.xz";

        case v18:
            return windows
                    ? "https://nodejs.org/dist/v18.17.1/node-v18.17.1-x64.msi"
                    : "https://nodejs.org/dist/v18.17.1/node-v18.17.1-linux-x64.tar.xz";

        case v16:
            return windows
                    ? "https://nodejs.org/dist/v16.16.0/node-v16.16.0-x64.msi"
                    : "https://nodejs.org/dist/v16.16.0/node-v16.16.0-linux-x64.tar.xz";

        case v14:
            return windows
                    ? "https://nodejs.org/dist/v14.16.0/node-v14.16.0-x64.msi"
                    : "https://nodejs.org/dist/v14.16.0/node-v14.16.0-linux-x64.tar.xz";

        case v13:
            return windows
                    ? "https://nodejs.org/dist/latest-v13.x/node-v13.14.0-x64.msi"
                    : "https://nodejs.org/dist/latest-v13.x/node-v13.14.0-linux-x64.tar.xz";

        case v12:
            return windows
                    ? "https://nodejs.org/dist/v12.22.12/node-v12.22.12-x64.msi"
                    : "https://nodejs.org/dist/v12.22.12/node-v12.22.12-linux-x64.tar.xz";

        case v11:
            return windows
                    ? "https://nodejs.org/dist/latest-v11.x/node-v11.15.0-x64.msi"
                    : "https://nodejs.org/dist/latest-v11.x/node-v11.15.0-linux-x64.tar.xz";

        case v10:
            return windows
                    ? "https://nodejs.org/dist/v10.24.1/node-v10.24.1-x64.msi"
                    : "https://nodejs.org/dist/v10.24.1/node-v10.24.1-linux-x64.tar.xz";

        case v8:
            return windows
                    ? "https://nodejs.org/dist/latest-v8.x/node-v8.17.0-x64.msi"
                    : "https://nodejs.org/dist/latest-v8.x/node-v8.17.0-linux-x64.tar.xz";

        case v6:
            return windows
                    ? "https://nodejs.org/dist/latest-v6.x/node-v6.17.1-x64.msi"
                    : "https://nodejs.org/dist/latest-v6.x/node-v6.17.1-linux-x64.tar.xz";

        case v4:
            return windows
                    ? "https://nodejs.org/dist/latest-v4.x/node-v4.9.1-x64.msi"
                    : "https://nodejs.org/dist/latest-v4.x/node-v4.9.1-linux-x64.tar.xz";
        // A constant not listed above yields null.
        default:
            return null;
        }
    }

    /**
     * Counts missing packages first without the lock, so a call with nothing to install never
     * touches the lock; when some are missing it locks, counts again and installs what is still
     * missing.
     */
    private void installGlobalPackagesIfNecessary() throws FlexCheckedException {
        final String methodName = "installGlobalPackagesIfNecessary";
        LOG.logFinestEntering(methodName);

        // Lock the installing folder to ensure only one install thread per
        // install folder in unique across threads or processes.
        boolean success = false, hasLock = false;
        // Based on the record file, not on what npm actually has installed.
        Set<String> toBeInstalled = determinedToBeInstalledGlobalPackages();
        if (toBeInstalled.size() > 0) {
            try {
                FileSystemLock.getInstance().lock(mInstallFolder, LOCK_OWNER);
                hasLock = true;

                // Some other thread may have done what I needed, so check again.
                toBeInstalled = determinedToBeInstalledGlobalPackages();
                if (toBeInstalled.size() > 0) {
                    installGlobalPackages(toBeInstalled);
                }

                // Also set when the recount finds nothing, in which case the record is rewritten
                // with its current entries.
                success = true;
            } finally {
                if (success) {
                    // Record the successful installation.
                    updateInstalledGlobalPackages(toBeInstalled);
                }
                if (hasLock) {
                    FileSystemLock.getInstance().unlock(mInstallFolder, LOCK_OWNER);
                }
            }
        } else {
            LOG.logInfo(methodName, "Node global packages are already installed.");
        }
        LOG.logFinestExiting(methodName);
    }

    /**
     * Compares whole spec strings. Example: wanted {grunt-cli, eslint@8} with record "grunt-cli
     * eslint@7" gives {eslint@8}, and a wanted "eslint" would not match a recorded "eslint@8".
     */
    private Set<String> determinedToBeInstalledGlobalPackages() {
        final String methodName = "determinedToBeInstalledGlobalPackages";
        Set<String> toBeInstalled = new HashSet<String>();
        Set<String> current = readInstalledGlobalPackages();
        for (String pkg : mGlobalPackages) {
            if (!current.contains(pkg)) {
                toBeInstalled.add(pkg);
            }
        }
        if (toBeInstalled.size() > 0) {
            LOG.logInfo(methodName, "Missing global packages {0}", toBeInstalled);
        }
        return toBeInstalled;
    }

    /**
     * Without a record file the result is empty, so on the first run every wanted package counts
     * as missing; every line is split on spaces.
     */
    private Set<String> readInstalledGlobalPackages() {
        final String methodName = "readInstalledGlobalPackages";
        LOG.logFinestEntering(methodName);
        Set<String> installedPkgs = new HashSet<String>();
        final File installedPackagesFile = new File(mInstallFolder, INSTALL_PACKAGELIST_FILENAME);
        if (installedPackagesFile.exists()) {
            FlexReadAsciiFile reader = new FlexReadAsciiFile(installedPackagesFile);
            List<String> fileData = reader.getFileData();
            for (String line : fileData) {
                List<String> parsedLine = FlexCommonUtils.splitBySpace(line);
                for (String singlePkg : parsedLine) {
                    if (FlexCommonUtils.isNotEmpty(singlePkg)) {
                        installedPkgs.add(singlePkg);
                    }
                }
            }
        }
        LOG.logFinestExiting(methodName, installedPkgs);
        return installedPkgs;
    }

    /**
     * Generally package spec looks like <module-name>@<version>
     *
     * @param pPackageSpec
     *            - package spec
     * @return the module name part of the spec
     */
    private String parseGlobalPackageName(final String pPackageSpec) {
        // An '@' at the start begins a scope ("@scope/pkg"), not a version.
        if (pPackageSpec.lastIndexOf('@') > 0) {
            return pPackageSpec.substring(0, pPackageSpec.lastIndexOf('@'));
        } else {
            return pPackageSpec;
        }
    }

    /**
     * Without a version '@' the whole spec is returned, the same value as the name.
     */
    private String parseGlobalPackageVersion(final String pPackageSpec) {
        if (pPackageSpec.lastIndexOf('@') > 0) {
            return pPackageSpec.substring(pPackageSpec.lastIndexOf('@') + 1);
        } else {
            return pPackageSpec;
        }
    }

    /**
     * Merges by module name so a newly installed version replaces the old entry. Example: record
     * "eslint@7 grunt-cli" and new {eslint@8}: eslint@7 is dropped because its name is among the
     * new ones and grunt-cli is kept, giving "eslint@8 grunt-cli" in HashSet order.
     */
    private void updateInstalledGlobalPackages(final Set<String> pNewlyInstalled) {
        final String methodName = "updateInstalledGlobalPackages";

        Map<String, String> moduleVersion = new HashMap<String, String>();
        for (String pkgSpec : pNewlyInstalled) {
            moduleVersion.put(parseGlobalPackageName(pkgSpec), parseGlobalPackageVersion(pkgSpec));
        }

        Set<String> newData = new HashSet<String>();
        newData.addAll(pNewlyInstalled);

        Set<String> current = readInstalledGlobalPackages();
        for (String installed : current) {
            if (!moduleVersion.containsKey(parseGlobalPackageName(installed))) {
                newData.add(installed);
            }
        }

        // Everything goes on one line joined by single spaces, which readInstalledGlobalPackages
        // splits again.
        String data = FlexCommonUtils.toString(new ArrayList<String>(newData), " ", false);
        LOG.logInfo(methodName, "Installed packages are {0}", data);
        FlexWriteAsciiFile writer = new FlexWriteAsciiFile(new File(mInstallFolder, INSTALL_PACKAGELIST_FILENAME), data);
        writer.write();
    }

    /**
     * Installs one package per shell run in set order; the first failure throws and the remaining
     * packages are not tried.
     */
    private void installGlobalPackages(final Set<String> pGlobalPackages) throws FlexCheckedException {
        if (mContext.isWindows()) {
            setConfigPrefix();
        }

        for (String pkg : pGlobalPackages) {
            installGlobalPackage(pkg);
        }
    }

    /**
     * Points npm's global prefix at mNodePath, so -g installs land beside node.exe; the Unix
     * command list only sets PATH.
     */
    private void setConfigPrefix() throws FlexCheckedException {
        final String methodName = "setConfigPrefix";
        LOG.logFinestEntering(methodName);

        List<String> commands = new ArrayList<String>();
        List<String> winCommands = new ArrayList<String>();

        winCommands.add("set PATH=" + mNodePath + ";%PATH%");
        commands.add("export PATH=\"" + mNodePath + ":$PATH\"");

        // Calls the npm in mNodePath by full path, so another npm earlier on PATH cannot be picked
        // up.
        winCommands.add("\"" + mNodePath + File.separator + "npm\" config -g set prefix=\"" + mNodePath + "\"");

        ShellExecute shell = new ShellExecute("npmconfigprefix", commands, winCommands);
        shell.setWorkflowExecutionContext(mContext);
        shell.setDeleteScriptOnCompletion(true);
        shell.setPrintEnvironmentVariables(false);
        shell.setSilentMode(true);
        shell.setCaptureLogs(true);

        shell.execute();

        LOG.logFinestExiting(methodName);
    }

    private void installGlobalPackage(final String pkg) throws FlexCheckedException {
        final String methodName = "installGlobalPackage";
        LOG.logFinestEntering(methodName, pkg);

        LOG.logInfo(methodName, "Installing global package {0}", pkg);

        List<String> commands = new ArrayList<String>();
        List<String> winCommands = new ArrayList<String>();

        winCommands.add("set PATH=" + mNodePath + ";%PATH%");
        commands.add("export PATH=\"" + mNodePath + ":$PATH\"");

        // On Windows the spec is wrapped in double quotes in a cmd line, where a '"' would end the
        // quoting and '%' would expand a variable, so such specs are refused before anything runs.
        if (mContext.isWindows() && (pkg.indexOf('"') >= 0 || pkg.indexOf('%') >= 0)) {
            throw new FlexCheckedException("Invalid global package specification: " + pkg);
        }
        // -fg is npm's force and global flags together.
        winCommands.add("\"" + mNodePath + File.separator + "npm\" install -fg \"" + pkg + "\"");
        commands.add(quoteForUnixShell(mNodePath + File.separator + "npm") + " install -fg " + quoteForUnixShell(pkg));

        ShellExecute shell = new ShellExecute("globalpkginstall", commands, winCommands);
        shell.setWorkflowExecutionContext(mContext);
        shell.setDeleteScriptOnCompletion(true);
        shell.setPrintEnvironmentVariables(false);
        shell.setSilentMode(true);
        shell.setCaptureLogs(true);

        shell.execute();

        LOG.logFinestExiting(methodName);

    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), e.g. it's becomes 'it'\''s'.
     */
    private static String quoteForUnixShell(final String pValue) {
        return "'" + pValue.replace("'", "'\\''") + "'";
    }

}
