/*
 * Builds a script from command lines supplied by a subclass, writes it to the workflow temp
 * directory and runs it as an external process with the workflow's environment. execute takes a
 * file-system lock named by the FDSHELL_INP_LOCK input, generates the script, sets the command
 * line and environment on the ExternalProcess and waits for it. It then releases the lock in a
 * finally block, deleting the script first if asked. Values the script wrote through the generated
 * set-output helpers are then copied into the workflow outputs. setWorkflowExecutionContext must
 * run before execute, because it creates the ExternalProcess that execute and the result getters
 * use.
 */
package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.plugin.PluginProvider;
import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.FlexDeployPluginCoreProperties;
import jaltenix.fd.plugin.core.utils.EnvironmentVariableManager;
import jaltenix.fd.plugin.core.utils.FileSystemLock;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.fd.plugin.core.utils.FlexWriteAsciiFile;
import jaltenix.fd.plugin.core.utils.OutputsHandler;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;
import jaltenix.ff.common.core.externalprocess.ExternalProcess;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This plugin launches one shell script.
 *
 */
public abstract class AbstractShellExecute implements PluginProvider {

	private static final String CLZ_NAM = AbstractShellExecute.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    private static final String WINDOWS_SCRIPT_EXTENSION = ".bat";
    private static final String POWERSHELL_SCRIPT_EXTENSION = ".ps1";
    private static final String UNIX_SCRIPT_EXTENSION = ".sh";

    protected static String NOT_OK_ON_WINDOWS = "This operation is only supported on Unix operating systems at this time. " +
            "If you need Windows support, please open a support ticket requesting it.";


	/**
	 * Set only through setWorkflowExecutionContext; most methods dereference it without a null
	 * check.
	 */
	private WorkflowExecutionContext mWorkflowExecutionContext;

	// The following are involved in execution of the script
	private ExternalProcess mExternalProcess = null;
	/**
	 * Defaults to true, so stderr is merged into the captured output unless a caller turns it off.
	 */
	private boolean mPipeErrorStreamToOutput = true;

	// The following are involved in building the script
	private boolean mFailOnError = false;
	private boolean mEchoEnabled = false;
	/**
	 * Only requests output handling; the handler itself is created in generateScript, so
	 * mOutputsHandler stays null until a script with managed outputs has been generated.
	 */
	private boolean mManageOutputs = false;
    private OutputsHandler mOutputsHandler = null;
    private boolean mPrintScriptCode = false;
	/**
	 * The initial true is replaced in the constructor by whether finest logging is on.
	 */
	private boolean mPrintEnvironmentVariables = true;
	private boolean mPowershell = false;

	private String mRestrictInstances = null;
	private boolean mNoSecureVariables = false;
	private boolean mCaptureLogs;
    private boolean mSilentMode = false;

	/**
	 * Appended after filtering in setupEnvironmentVariables, so these entries bypass the ignore
	 * list, the empty-value check and the script-key exclusions.
	 */
	private final List<EnvironmentKeyValue> mEnvironmentOverrides = new ArrayList<EnvironmentKeyValue>();
	private final List<String> mIgnoreEnvironmentVariables = new ArrayList<String>();

	/**
	 * Refreshed from the project on every execute call and used only to decide whether
	 * process-flag helper functions go into the script.
	 */
	private boolean mPartialDeploy = false;
    private boolean mDeleteScriptOnCompletion = false;


    public AbstractShellExecute() {
        mPrintEnvironmentVariables = LOG.isFinest();
    }

    /**
     * Keys added here are matched exactly against environment keys and dropped before the process
     * starts.
     */
    protected void addToIgnoreEnvironmentVariables(String pKey){
        mIgnoreEnvironmentVariables.add(pKey);
    }

    /**
     * The secure flag travels with the entry to the ExternalProcess.
     */
    protected void addEnvironmentOverride(String pKey, String pValue, boolean pSecure){
        mEnvironmentOverrides.add(new EnvironmentKeyValue(pKey, pValue, pSecure));
    }

	public boolean isCaptureLogs() {
		return mCaptureLogs;
	}

	public void setCaptureLogs(boolean pCaptureLogs) {
		this.mCaptureLogs = pCaptureLogs;
	}
	public void setPrintEnvironmentVariables(boolean pPrintEnvironmentVariables) {
		this.mPrintEnvironmentVariables = pPrintEnvironmentVariables;
	}

	public boolean isPowershell() {
		return mPowershell;
	}
	public void setPowershell(boolean pPowershell) {
		this.mPowershell = pPowershell;
	}

	public String getRestrictInstances() {
		return mRestrictInstances;
	}
	public void setRestrictInstances(String pRestrictEnvironmentInstances) {
		this.mRestrictInstances = pRestrictEnvironmentInstances;
	}

	public boolean isNoSecureVariables() {
		return mNoSecureVariables;
	}
	public void setNoSecureVariables(boolean pNoSecureVariables) {
		this.mNoSecureVariables = pNoSecureVariables;
	}

	public void setPrintScriptCode(boolean pPrintScriptCode) {
		this.mPrintScriptCode = pPrintScriptCode;
	}

	public void setManageOutputs(boolean pManageOutputs) {
        mManageOutputs = pManageOutputs;
	}


    /**
     * Read for both lock and unlock, so both calls see the same name as long as the input does not
     * change during execution.
     */
    private String getLockName() {
        return (String)getWorkflowExecutionContext().getInput("FDSHELL_INP_LOCK");
    }

    @Override
	public PluginResult execute() throws FlexCheckedException {
		final String methodName = "execute";
        if (!mSilentMode) {
            LOG.logFinestEntering(methodName);
        }

		PluginResult result;

		mPartialDeploy = getWorkflowExecutionContext().getProject().isPartialDeployment();

		String scriptName = getShellScriptFileName();
		FlexFileName scriptFileName = getShellScriptFlexFileName(scriptName);

        if (!mSilentMode) {
            LOG.logFinest(methodName, "Using script {0}", scriptFileName.getFullName());
        }

        try {
            // Locking is inside the try, so the finally block releases it if script generation or
            // process execution throws.
            FileSystemLock.getInstance().lockExecutionOnCurrentEndpoint(getWorkflowExecutionContext(), getLockName());

		    generateScript(scriptFileName);

		    setExternalProcessCommands(scriptFileName);
		    setupEnvironmentVariables(mExternalProcess);

		    mExternalProcess.setCaptureLogs(isCaptureLogs());
		    mExternalProcess.setWaitForProcess(true);
            mExternalProcess.setSilentMode(mSilentMode);
		    mExternalProcess.setPrintEnvVariables(mPrintEnvironmentVariables);
		    mExternalProcess.execute();
        }
        finally {
            // The script is deleted before the lock is released, while this endpoint is still
            // held.
            if (isDeleteScriptOnCompletion()) {
                deleteScript(scriptFileName);
            }
            FileSystemLock.getInstance().unlockExecutionOnCurrentEndpoint(getWorkflowExecutionContext(), getLockName());
        }

		// Runs only when execution returned normally; an exception from the process skips output
		// collection.
		manageOutputs();

		result = PluginResult.createPluginResult(getWorkflowExecutionContext());

		if (!mSilentMode) {
            LOG.logFinestExiting(methodName, result);
        }
		return result;

	}

	/**
	 * Copies every key/value pair the handler reads back into the workflow context as String
	 * outputs; does nothing when outputs were not managed for this run.
	 */
	protected void manageOutputs() {
		if (mOutputsHandler != null) {
            final String methodName = "manageOutputs";
			Map<String, String> outputs = mOutputsHandler.readOutputs();

			for (Map.Entry<String, String> output : outputs.entrySet()) {
                if (!mSilentMode) {
                    LOG.logInfo(methodName, "Setting output value {0} for key {1}", output.getValue(), output.getKey());
                }
				mWorkflowExecutionContext.setOutput(output.getKey(), output.getValue(), DataTypeEnum.String);
			}
		}
	}

	/**
	 * Chooses one of three layouts: a .bat file with an exit-code check, a PowerShell
	 * Try/Catch/Finally wrapper, or a Unix script with the shebang kept first. Non-Flex exceptions
	 * from writing are wrapped in a FlexCheckedException that names the file.
	 */
	private void generateScript(FlexFileName scriptFileName) throws FlexCheckedException {
		final String methodName = "generateScript";
        if (!mSilentMode) {
            LOG.logFinestEntering(methodName);
        }

		try {

            if (mManageOutputs) {
                // Created before the script text so the generated set-output functions and the
                // later readOutputs call share one handler.
                mOutputsHandler = new OutputsHandler(mWorkflowExecutionContext);
                mOutputsHandler.ensureOutputsFolder();
            }

			List<String> fileData = null;
			if (mWorkflowExecutionContext.isWindows() && !mPowershell) {
				fileData = getWindowsScriptCommands();

                // Propagate a non-zero exit code
                fileData.add("if not %ERRORLEVEL% == 0 (");
                fileData.add("  exit /b %ERRORLEVEL%");
                fileData.add(")");

				// The output helper functions are appended after the commands and the exit check,
				// so they sit at the end of the batch file.
				if (mManageOutputs) {
					fileData.add(mOutputsHandler.generateWindowsSetOutputFunction());
					if (mPartialDeploy) {
						fileData.add(mOutputsHandler.generateWindowsProcessFlagFunctions());
					}
				}

			} else if (mWorkflowExecutionContext.isWindows() && mPowershell) {
                // The Try block sets $EXITRESULT to 0 before the commands; any error caught sets
                // it to 1, and Finally always exits with that value.
                fileData = new ArrayList<String>();
                if (mFailOnError){
                    fileData.add("$ErrorActionPreference = 'Stop'");
                } else {
                    fileData.add("$ErrorActionPreference = 'Continue'");
                }
				if (mManageOutputs) {
					fileData.add(mOutputsHandler.generatePowerShellSetOutputFunction());
					if (mPartialDeploy) {
						fileData.add(mOutputsHandler.generatePowerShellProcessFlagFunctions());
					}
				}
				fileData.add("Try{");
				fileData.add("$EXITRESULT = 0");
				fileData.addAll(getWindowsScriptCommands());
				fileData.add("}\n");
				fileData.add("Catch{");
				fileData.add("$_");
				fileData.add("$EXITRESULT = 1");
				fileData.add("}\n");
				fileData.add("Finally{");
				// $x is the policy saved by the command-line prefix in setExternalProcessCommands,
				// so the previous CurrentUser policy is restored whatever happens in the script.
				fileData.add("Set-ExecutionPolicy -Scope CurrentUser $x -Force");
				fileData.add("exit $EXITRESULT");
				fileData.add("}");

			} else {
				// The list returned by the subclass is modified in place: moveHashBang removes its
				// first line when that line is a shebang.
				fileData = getUnixScriptCommands();

				List<String> modifiedData = new ArrayList<String>(fileData.size() + 10);

				// A shebang only works as the first line, so it is moved ahead of the set command
				// and the helper functions. Example: commands ["#!/bin/bash","echo hi"] with
				// fail-on-error and echo enabled become ["#!/bin/bash","","set -xe","","echo
				// hi",""].
				moveHashBang(fileData, modifiedData);

				if (mFailOnError || mEchoEnabled) {
					modifiedData.add(getLinuxSetCommand());
					modifiedData.add("");
				}

				if (mManageOutputs) {
					modifiedData.add(mOutputsHandler.generateUnixSetOutputFunction());
					if (mPartialDeploy) {
						modifiedData.add(mOutputsHandler.generateUnixProcessFlagFunctions());
					}
					modifiedData.add("");
				}

				modifiedData.addAll(fileData);
				modifiedData.add("");

				fileData = modifiedData;
			}

			File script = scriptFileName.asFile();
			// The script file is written with the final line list, which is also the list shown
			// when mPrintScriptCode is set.
			new FlexWriteAsciiFile(script, fileData).write();

			if (mPrintScriptCode) {
                StringBuilder sb = new StringBuilder("");
                sb.append("\n");
                sb.append("----------------------------- Script code ----------------------------------------\n");
                for (String line : fileData){
                    sb.append(line + "\n");
                }
                sb.append("--------------------------------------------------------------------------------\n");
                sb.append("\n");
                LOG.logInfo(methodName, "" + sb.toString());
            }

			if (!mWorkflowExecutionContext.isWindows()) {
                if (!mSilentMode) {
                    LOG.logFinest(methodName, "Make script executable {0}", script);
                }
				// The second argument limits the executable bit to the file owner.
				script.setExecutable(true, true);
			}

		} catch (FlexRuntimeException fre) {
			// Flex exceptions are rethrown unchanged so their codes survive; only other exceptions
			// get wrapped.
			throw fre;
		} catch (FlexCheckedException fe) {
			throw fe;
		} catch (Exception e) {
			throw new FlexCheckedException(FlexDeployPluginCoreProperties.FDPCO_00251_FPC_EXE__UNABLE_TO_WRITE_SCRIPT_FILE, "Unable to write to " + scriptFileName.getFullName(), e);
		}

        if (!mSilentMode) {
            LOG.logFinestExiting(methodName);
        }
	}

	/**
	 * Has no effect on an empty list or on a first line without a shebang.
	 */
	private void moveHashBang(List<String> inFileData, List<String> outModifiedData) {
		if (!inFileData.isEmpty() && inFileData.get(0).startsWith("#!")) {
			outModifiedData.add(inFileData.get(0));
			outModifiedData.add("");
			inFileData.remove(0);
			// We alter the list that is passed
		}
	}

	public ExternalProcess getExternalProcess() {
		return mExternalProcess;
	}

	/**
	 * Meaningful only after execute has run the process.
	 */
	public int getReturnCode() {
		return mExternalProcess.getReturnCode();
	}

	public List<String> getProcessOutput() {
		return mExternalProcess.getProcessOutput();
	}

	/**
	 * On a Windows endpoint with PowerShell on, the command starts pwsh or powershell with a
	 * policy-setting prefix before the script path; otherwise the script path is the whole
	 * command. These entering and exiting log calls run even in silent mode.
	 */
	private void setExternalProcessCommands(FlexFileName scriptFileName) {
		final String methodName = "setExternalProcessCommands";

		LOG.logFinestEntering(methodName);

		List<String> commands = new ArrayList<String>();

		// Only a Windows endpoint gets a PowerShell script; elsewhere the shell script runs itself.
		if (mPowershell && mWorkflowExecutionContext.isWindows()) {
			if (mPowerShell6OrAbove){
				commands.add("pwsh");
			} else {
				commands.add("powershell");
			}
			// Saves the current CurrentUser execution policy in $x and sets RemoteSigned for the
			// run; the generated Finally block restores it.
			commands.add("$x = Get-ExecutionPolicy -scope CurrentUser; Set-ExecutionPolicy -scope currentuser remotesigned -force; ");
		}

		commands.add(scriptFileName.getFullName());
		// Only a true value is passed on; when false the ExternalProcess keeps its own default.
		if (mPipeErrorStreamToOutput) {
			mExternalProcess.setPipeErrorStreamToOutput(mPipeErrorStreamToOutput);
		}

		mExternalProcess.setCommands(commands);

		LOG.logFinestExiting(methodName);
	}

	/**
	 * Example: base name "run" gives "run.bat" on Windows, "run.ps1" on Windows with PowerShell,
	 * and "run.sh" elsewhere.
	 */
	protected String encodeScriptExtension(String pBaseName){
		String result = pBaseName;

        if (mWorkflowExecutionContext.isWindows() && !mPowershell) {
            result = result.concat(WINDOWS_SCRIPT_EXTENSION);
        } else if (mWorkflowExecutionContext.isWindows() && mPowershell) {
            result = result.concat(POWERSHELL_SCRIPT_EXTENSION);
        } else {
            result = result.concat(UNIX_SCRIPT_EXTENSION);
        }

        return result;
	}




	/**
	 * Starts from the full workflow environment, filtered by mNoSecureVariables and
	 * mRestrictInstances. It drops ignored keys, empty values and any key containing the script or
	 * command input names, so script bodies are not exported. It then appends the overrides and
	 * marks keys that must not be printed.
	 */
	protected void setupEnvironmentVariables(ExternalProcess pExternalProcess) {
		final String methodName = "setupEnvironmentVariables";

        if (!mSilentMode) {
            LOG.logFinestEntering(methodName, mRestrictInstances);
        }

		List<EnvironmentKeyValue> environment = EnvironmentVariableManager.getFullEnvironment(mWorkflowExecutionContext, mNoSecureVariables, mRestrictInstances);

		// Build a filtered copy instead of removing entries from the original list
		List<EnvironmentKeyValue> adjustedEnvironment = new ArrayList<EnvironmentKeyValue>();
		for (EnvironmentKeyValue envKeyValue : environment){

            boolean skip = mIgnoreEnvironmentVariables.contains(envKeyValue.getKey()) ||
                           FlexCommonUtils.isEmpty(envKeyValue.getValue()) ||
			               envKeyValue.getKey().contains("INP_CODE_SNIPPET") ||
                           envKeyValue.getKey().contains("INP_COMMAND") ||
			               envKeyValue.getKey().contains("ADDITIONAL_INFO_SCRIPT") ||
						   envKeyValue.getKey().contains("INP_SCRIPT");

            if (!skip) {
                adjustedEnvironment.add(envKeyValue);
            }
        }
        environment = adjustedEnvironment;

		environment.addAll(mEnvironmentOverrides);

        pExternalProcess.addEnvironment(environment);

        // This loop also covers the overrides, since they were appended to the same list.
        for (EnvironmentKeyValue envKeyValue : environment) {
            if (!printEnvironmentKey(envKeyValue.getKey())) {
                pExternalProcess.addToDoNotPrintKeys(envKeyValue.getKey());
            }

        }
        if (!mSilentMode) {
            LOG.logFinestExiting(methodName);
        }
	}

	/**
	 * Hook for subclasses to hide a key from environment printing; the base class prints every
	 * key.
	 */
	protected boolean printEnvironmentKey(String pKey) {
		return true;
	}

	protected WorkflowExecutionContext getWorkflowExecutionContext() {
		return mWorkflowExecutionContext;
	}

	@Override
	public void setWorkflowExecutionContext(WorkflowExecutionContext pWorkflowExecutionContext) {
		mWorkflowExecutionContext = pWorkflowExecutionContext;
		// A fresh ExternalProcess rooted at the temp directory is created each time the context is
		// set, replacing any earlier process and its results.
		mExternalProcess = new ExternalProcess(new File(pWorkflowExecutionContext.getTempDirectory()));
	}


	public boolean isPipeErrorStreamToOutput() {
		return mPipeErrorStreamToOutput;
	}
	public void setPipeErrorStreamToOutput(boolean pPipeErrorStreamToOutput) {
		mPipeErrorStreamToOutput = pPipeErrorStreamToOutput;
	}

	public boolean isFailOnError() {
		return mFailOnError;
	}
	public void setFailOnError(boolean pFailOnError) {
		mFailOnError = pFailOnError;
	}

	public boolean isEchoEnabled() {
		return mEchoEnabled;
	}

	public void setEchoEnabled(boolean pIsDebug) {
		mEchoEnabled = pIsDebug;
	}

	/**
	 * The script lives in the workflow temp directory under the subclass name plus the extension
	 * for the endpoint and shell.
	 */
	protected FlexFileName getShellScriptFlexFileName(String scriptName){
		return new FlexFileName(getWorkflowExecutionContext().getTempDirectory()).append(
						encodeScriptExtension(scriptName));

	}


	/**
	 * Base name without extension; encodeScriptExtension adds it.
	 */
	protected abstract String getShellScriptFileName();

	/**
	 * Used both for .bat scripts and as the body of the PowerShell Try block.
	 */
	protected abstract List<String> getWindowsScriptCommands() throws FlexCheckedException;

	/**
	 * A leading shebang line is kept first in the generated script.
	 */
	protected abstract List<String> getUnixScriptCommands() throws FlexCheckedException;

	/**
	 * Cleans outputs only if a handler was created during generateScript.
	 */
	@Override
    public void cleanup() {
        if (mOutputsHandler != null) {
			mOutputsHandler.cleanOutputs();
		}
    }

    public boolean isDeleteScriptOnCompletion() {
        return mDeleteScriptOnCompletion;
    }

    public void setDeleteScriptOnCompletion(boolean pDeleteScriptOnCompletion) {
        mDeleteScriptOnCompletion = pDeleteScriptOnCompletion;
    }

    /**
     * A failed delete is silent; the message is logged only when File.delete returns true.
     */
    private void deleteScript(FlexFileName pScriptFileName) {
        final String methodName = "deleteScript";
        if (pScriptFileName.asFile().delete()) {
            if (!mSilentMode) {
                LOG.logInfo(methodName, "Secure Data cleaned up.");
            }
        }
    }

	/**
	 * Builds a single set command from both flags, x before e. Example: both on gives "set -xe",
	 * fail-on-error alone gives "set -e"; with neither it returns "", but generateScript only
	 * calls it when at least one is on.
	 */
	private String getLinuxSetCommand() {
		String setCommand = "";
		if (mEchoEnabled) {
			if (FlexCommonUtils.isEmpty(setCommand)) {
				setCommand = "set -";
			}
			setCommand += "x";
		}
		if (mFailOnError) {
			if (FlexCommonUtils.isEmpty(setCommand)) {
				setCommand = "set -";
			}
			setCommand += "e";
		}
		return setCommand;
	}

    /**
     * Suppresses most logging in this class and is passed to the ExternalProcess.
     */
    public void setSilentMode(boolean pSilentMode) {
        mSilentMode = pSilentMode;
    }

	/**
	 * Chooses pwsh over powershell when the script runs under PowerShell on Windows.
	 */
	public boolean isPowerShell6OrAbove() {
		return mPowerShell6OrAbove;
	}

	public void setPowerShell6OrAbove(boolean pPowerShell6OrAbove) {
		mPowerShell6OrAbove = pPowerShell6OrAbove;
	}

	private boolean mPowerShell6OrAbove;
}
