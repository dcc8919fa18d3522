/*
 * Turns a subclass's Python commands into a WLST run launched through the shell wrapper. Each call
 * to getWindowsScriptCommands or getUnixScriptCommands writes the Python file into the temp
 * directory. When utility functions are enabled, the helper library is inserted after the script's
 * leading imports. Each call then returns one wlst command for that file, with an optional stdin
 * redirect from mWLSTInputFile. execute deletes the Python file afterwards when deletion is
 * enabled, even if execution threw. getPythonFileName must therefore return the same name during
 * generation and cleanup.
 */
package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.plugin.core.FlexDeployPluginCoreProperties;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.fd.plugin.core.utils.FlexReadAsciiFile;
import jaltenix.fd.plugin.core.utils.FlexWriteAsciiFile;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Abstract base class for classes that need to execute WLST commands.
 *
 */
public abstract class AbstractWLSTShellExecute extends AbstractShellExecute {

    private static final String CLZ_NAM = AbstractWLSTShellExecute.class.getName();

    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    /**
     * Returned by getShellScriptFileName as the wrapper script's name.
     */
    private static final String WLST_WRAPPER_SHELL_SCRIPT_NAME = "wlstwrapper";
    private static final String DEFAULT_WLST_SUB_FOLDER = "oracle_common";

    /**
     * Folder under FD_ORACLE_MW_HOME that holds common/bin/wlst; getWLSTSubFolder restores the
     * default when it is null or empty.
     */
    private String mWLSTSubFolder = DEFAULT_WLST_SUB_FOLDER;
    /**
     * When set, the wlst command reads its stdin from this file through a " < file" redirect.
     */
    private String mWLSTInputFile = null;
    private boolean mAddUtilityFunctions = false;
    private boolean mPrintPythonScriptCode = false;

    public AbstractWLSTShellExecute() {
        super();

        //Enable output management
        setManageOutputs(true);
    }

    @Override
    public PluginResult execute() throws FlexCheckedException {
        String methodName = "execute";
        PluginResult pr = null;
        // Cleanup is in finally, so the Python file is removed after failures too. A failed delete
        // is silent; only a success is logged.
        try {
            pr = super.execute();
        } finally {
            if (isDeleteScriptOnCompletion()) {
                String pythonScriptName = getPythonFileName();

                FlexFileName pythonFlexFileName = new FlexFileName(getWorkflowExecutionContext().getTempDirectory()).append(pythonScriptName);

                File scriptFile = pythonFlexFileName.asFile();

                if (scriptFile != null && scriptFile.delete()) {
                    LOG.logFinest(methodName, "Deleted script file {0}", scriptFile);
                }
            }
        }
        return pr;
    }

    public void setPrintPythonScriptCode(boolean pPrintPythonScriptCode) {
        mPrintPythonScriptCode = pPrintPythonScriptCode;
    }

    public void setAddUtilityFunctions(boolean pAddHelperFunctions) {
        mAddUtilityFunctions = pAddHelperFunctions;
    }

    /**
     * Falls back to the default sub folder when none is set
     * @return WLST SUBFolder
     */
    public String getWLSTSubFolder() {
        // An empty value is replaced in the field itself, so later calls see the default as well.
        if(FlexCommonUtils.isEmpty(mWLSTSubFolder)){
            mWLSTSubFolder = DEFAULT_WLST_SUB_FOLDER;
        }
        return mWLSTSubFolder;
    }

    public void setWLSTSubFolder(String pWLSTSubFolder) {
        mWLSTSubFolder = pWLSTSubFolder;
    }

    @Override
    protected String getShellScriptFileName() {
        return WLST_WRAPPER_SHELL_SCRIPT_NAME;
    }

    /**
     * Only unindented lines match. A line starting with "import" matches even without a space; a
     * "from " line matches only if it contains "import".
     */
    private boolean isImportStatement(String line) {
        if (line.startsWith("import")) {
            return true;
        } else if (line.startsWith("from ") && line.contains("import")) {
            return true;
        }
        return false;
    }

    protected void generatePythonScript(FlexFileName pythonScriptFileName) throws FlexCheckedException {
        String methodName = "generatePythonScript";
        LOG.logFinestEntering(methodName);
        try {

            List<String> customScriptData = getPythonCommands();

            List<String> fileData = new ArrayList();

            // Imports must precede the helper code. Example: ["import os", "from a import b",
            // "print 1"] becomes the two imports, a blank line, the helper lines, a blank line,
            // then "print 1".
            if (mAddUtilityFunctions) {
                List<String> utilityScript = new FlexReadAsciiFile("/jaltenix/fd/plugin/core/operations/fdwlsthelper.py").getFileData();

                List<String> customScriptImports = new ArrayList();
                List<String> customScript = new ArrayList();


                boolean importsDone = false;
                for (String line : customScriptData) {
                    // The first non-import line, even a blank one, ends the import section; later
                    // imports stay in the body.
                    if (!importsDone) {
                        boolean isImport = isImportStatement(line);
                        if (isImport) {
                            customScriptImports.add(line);
                        } else {
                            importsDone = true;
                            customScript.add(line);
                        }
                    } else {
                        customScript.add(line);
                    }
                }

                fileData.addAll(customScriptImports);
                fileData.add("");
                fileData.addAll(utilityScript);
                fileData.add("");
                fileData.addAll(customScript);
            } else {
                fileData.addAll(customScriptData);
            }

            File script = pythonScriptFileName.asFile();
            new FlexWriteAsciiFile(script, fileData).write();

            // Echoes the exact generated file to the log, with the helper inserted if it was used.
            if (mPrintPythonScriptCode) {
                StringBuilder sb = new StringBuilder();
                sb.append("\n");
                sb.append("----------------------------- Python Script code ----------------------------------\n");
                for (String line : fileData) {
                    sb.append(line).append("\n");
                }
                sb.append("--------------------------------------------------------------------------------\n");
                sb.append("\n");
                LOG.logInfo(methodName, sb.toString() + "");
            }


            if (!FlexCommonUtils.isWindows()) {
                LOG.logFinest(methodName, "Make script executable {0}", script);
                // Executable for the owner only, as the second argument of File.setExecutable
                // requests.
                script.setExecutable(true, true);
            }
        } catch (FlexRuntimeException | FlexCheckedException fre) {
            throw fre;
        } catch (Exception e) {
            throw new FlexCheckedException(FlexDeployPluginCoreProperties.FDPCO_00254_FPC_EXE__UNABLE_TO_WRITE_SCRIPT_FILE, "Unable to write to " + pythonScriptFileName.getFullName(), e);
        }
        LOG.logFinestExiting(methodName);
    }

    @Override
    protected List<String> getWindowsScriptCommands() throws FlexCheckedException {
        String methodName = "getWindowsScriptCommands";
        LOG.logFinestEntering(methodName);

        String pythonScriptName = getPythonFileName();

        FlexFileName pythonFlexFileName = new FlexFileName(getWorkflowExecutionContext().getTempDirectory()).append(pythonScriptName);

        generatePythonScript(pythonFlexFileName);

        List<String> scriptFileCommands = new ArrayList();

        String wlstInvocation = null;
        // Windows passes the Python file's full path.
        if (mWLSTInputFile == null) {
            wlstInvocation
                    = "%FD_ORACLE_MW_HOME%/" +getWLSTSubFolder()+  "/common/bin/wlst.cmd " + pythonFlexFileName.getFullName();
        } else {
            wlstInvocation
                    = "%FD_ORACLE_MW_HOME%/" +getWLSTSubFolder()+  "/common/bin/wlst.cmd " + pythonFlexFileName.getFullName() + " < " + mWLSTInputFile;
        }
        scriptFileCommands.add(wlstInvocation);
        LOG.logFinestExiting(methodName);
        return scriptFileCommands;
    }

    @Override
    protected List<String> getUnixScriptCommands() throws FlexCheckedException {
        String methodName = "getWindowsScriptCommands";
        LOG.logFinestEntering(methodName);

        String pythonScriptName = getPythonFileName();

        FlexFileName pythonFlexFileName = new FlexFileName(getWorkflowExecutionContext().getTempDirectory()).append(pythonScriptName);

        generatePythonScript(pythonFlexFileName);

        List<String> scriptFileCommands = new ArrayList();

        // With set -e, the shell exits at the first failing command, so a nonzero wlst exit ends
        // the script.
        scriptFileCommands.add("set -e");
        scriptFileCommands.add("");
        scriptFileCommands.add("");

        String wlstInvocation = null;
        if (mWLSTInputFile == null) {
            // Unix passes only the file name, which resolves against the shell's working
            // directory.
            wlstInvocation
                    = "$FD_ORACLE_MW_HOME/" + getWLSTSubFolder() + "/common/bin/wlst.sh " + pythonScriptName;
        } else {
            wlstInvocation
                    = "$FD_ORACLE_MW_HOME/" + getWLSTSubFolder() + "/common/bin/wlst.sh " + pythonScriptName + " < " + mWLSTInputFile;
        }
        scriptFileCommands.add(wlstInvocation);
        LOG.logFinestExiting(methodName);
        return scriptFileCommands;
    }

    /**
     * Get the file name for the script (can't have spaces or special chars). 
     * Must not return null.
     *
     * @return
     */
    protected abstract String getPythonFileName();

    /**
     * Return the python commands that will be written to the file.
     *
     * @return python commands
     * @throws FlexCheckedException
     */
    protected abstract List<String> getPythonCommands() throws FlexCheckedException;

    public String getWLSTInputFile() {
        return mWLSTInputFile;
    }

    public void setWLSTInputFile(String pWLSTInputFile) {
        mWLSTInputFile = pWLSTInputFile;
    }
}
