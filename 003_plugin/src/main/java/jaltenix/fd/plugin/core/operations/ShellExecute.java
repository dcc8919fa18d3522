/*
 * Runs command lines as a shell script through AbstractShellExecute, which reads the script file
 * name and the per-OS command lists back through the overridden getters. The single-list
 * constructor uses the same list for Unix and Windows and names the script "commands". When both
 * lists are empty at execute time, the plugin's own bin script takes the place of the current OS's
 * list. That script's folder is found from two environment variables.
 */
package jaltenix.fd.plugin.core.operations;

import jaltenix.fd.core.plugin.PluginResult;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes the given commands as a shell script. When no commands are given, the plugin's bin/commands script
 * is run instead.
 */
public class ShellExecute extends AbstractShellExecute {


	private static final String CLZ_NAM = ShellExecute.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	private String mScriptFileName;
	/**
	 * Every constructor ends in the three-argument one, which overwrites these initial lists. With
	 * the no-arg constructor both are null.
	 */
	private List<String> mUnixCommands = new ArrayList<>();
	private List<String> mWindowsCommands = new ArrayList<>();

	public ShellExecute() {
		this(null);
	}

	public ShellExecute(List<String> commands) {
		// Both OS slots hold the same list object, so the base class gets identical commands
		// whichever OS it runs on.
		this("commands", commands, commands);
	}

	public ShellExecute(String pScriptFileName, List<String> pUnixCommands, List<String> pWindowsCommands) {
		super();

		mScriptFileName = pScriptFileName;
		mUnixCommands = pUnixCommands;
		mWindowsCommands = pWindowsCommands;

		// Environment printing defaults to whether finest logging is on. Callers such as
		// FlexPartialDeploy set it again after construction.
		super.setPrintEnvironmentVariables(LOG.isFinest());
	}


	@Override
	public PluginResult execute() throws FlexCheckedException {
		String methodName = "execute";

		// No commands given (the no-arg constructor passes null). Only the list
		// for the current OS is replaced with the plugin's bin script.
		if (FlexCommonUtils.isEmpty(mUnixCommands) && FlexCommonUtils.isEmpty(mWindowsCommands)) {

			String pluginFolder = getPluginFolder();

			if (getWorkflowExecutionContext().isWindows()) {
				File commandFile = new FlexFileName(pluginFolder).append("bin").append("commands.bat").asFile();
				mWindowsCommands = new ArrayList<>();
				mWindowsCommands.add(commandFile.getAbsolutePath());

			} else {
				File commandFile = new FlexFileName(pluginFolder).append("bin").append("commands.sh").asFile();
				mUnixCommands = new ArrayList<>();
				mUnixCommands.add(commandFile.getAbsolutePath());
			}

		}

		return super.execute();
	}

    private String getPluginFolder() {
        // The plugin name and version come from this process's environment, not from the workflow
        // context.
        String pluginFolder = getWorkflowExecutionContext().getInstallPluginsDirectory(System.getenv("FD_PLUGIN_NAME"), System.getenv("FD_PLUGIN_VERSION"));
        try {
            // The canonical form makes the script path absolute and resolved, and an IOException
            // is rethrown as an unchecked exception.
            return new File(pluginFolder).getCanonicalPath();
        } catch (IOException e) {
            throw new FlexRuntimeException("Failed to convert " + pluginFolder + " to canonical path.");
        }
    }

    @Override
	protected String getShellScriptFileName() {
		return mScriptFileName;
	}

	@Override
	protected List<String> getWindowsScriptCommands() throws FlexCheckedException {
		return mWindowsCommands;
	}

	@Override
	protected List<String> getUnixScriptCommands() throws FlexCheckedException {
		return mUnixCommands;
	}

	/**
	 * There is nothing to validate, and no command list is checked here.
	 */
	@Override
	public void validate() throws FlexCheckedException {
	}

	@Override
	public void addEnvironmentOverride(String pKey, String pValue, boolean pSecure) {
		super.addEnvironmentOverride(pKey, pValue, pSecure);
	}


}
