package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.partial.pojo.DeployStatusEnum;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lets a script return outputs to the step. Each execution gets its own folder under the internal
 * directory, exported to the script as FD_OUTPUTS_DIR; a script stores an output as one file named
 * after the output, holding the value.
 */
public class OutputsHandler {

	private static final String CLZ_NAM = OutputsHandler.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	private static final String OUTPUTS_DIR_VARIABLE = "FD_OUTPUTS_DIR";
	private static final String PROCESSING_STATUS_OUTPUT = "FILE_PROCESSING_STATUS";

	/**
	 * Script function names for the package object status, as in PackageFunctions.
	 */
	private static final Map<String, DeployStatusEnum> PROCESS_FLAG_FUNCTIONS = new LinkedHashMap<String, DeployStatusEnum>();
	static {
		PROCESS_FLAG_FUNCTIONS.put("setObjectResultStatusSuccess", DeployStatusEnum.SUCCESS);
		PROCESS_FLAG_FUNCTIONS.put("setObjectResultStatusFailed", DeployStatusEnum.FAILED);
		PROCESS_FLAG_FUNCTIONS.put("setObjectResultStatusSkipped", DeployStatusEnum.SKIPPED);
		PROCESS_FLAG_FUNCTIONS.put("setObjectResultStatusNotAttempted", DeployStatusEnum.NOT_ATTEMPTED);
		PROCESS_FLAG_FUNCTIONS.put("setObjectResultStatusIgnore", DeployStatusEnum.UNKNOWN);
	}

	private final WorkflowExecutionContext mWorkflowExecutionContext;
	private File mOutputsFolder = null;

	public OutputsHandler(WorkflowExecutionContext pWorkflowExecutionContext) {
		mWorkflowExecutionContext = pWorkflowExecutionContext;
	}

	/**
	 * Creates a new, empty folder for this execution and sets FD_OUTPUTS_DIR to it, so the script
	 * environment built afterwards carries it.
	 */
	public void ensureOutputsFolder() throws FlexCheckedException {
		final String methodName = "ensureOutputsFolder";
		LOG.logFinerEntering(methodName);

		try {
			File internal = new File(mWorkflowExecutionContext.getInternalDirectory());
			mOutputsFolder = Files.createTempDirectory(internal.toPath(), "outputs").toFile();
		} catch (IOException e) {
			throw new FlexCheckedException("FDPCO-00252", "Unable to create the outputs folder", e);
		}
		mWorkflowExecutionContext.addProperty(OUTPUTS_DIR_VARIABLE, mOutputsFolder.getAbsolutePath(), DataTypeEnum.String, false);

		LOG.logFinerExiting(methodName, mOutputsFolder);
	}

	public String generateUnixSetOutputFunction() {
		// POSIX sh: every argument after the name makes up the value, so it may contain spaces.
		return "setOutput() {\n"
				+ "  _fdOutputName=\"$1\"\n"
				+ "  shift\n"
				+ "  printf '%s' \"$*\" > \"$" + OUTPUTS_DIR_VARIABLE + "/$_fdOutputName\"\n"
				+ "}\n";
	}

	public String generateWindowsSetOutputFunction() {
		// Appended after the commands, so it first jumps over the labels. A value with spaces is
		// quoted: call :setOutput NAME "a value". Redirection comes first so a trailing digit in the
		// value is not read as a handle.
		return "goto :eof\n"
				+ ":setOutput\n"
				+ ">\"%" + OUTPUTS_DIR_VARIABLE + "%\\%~1\" echo(%~2\n"
				+ "goto :eof\n";
	}

	public String generatePowerShellSetOutputFunction() {
		return "function setOutput([string]$pName, [string]$pValue) {\n"
				+ "  [System.IO.File]::WriteAllText((Join-Path $env:" + OUTPUTS_DIR_VARIABLE + " $pName), $pValue)\n"
				+ "}\n";
	}

	public String generateUnixProcessFlagFunctions() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, DeployStatusEnum> function : PROCESS_FLAG_FUNCTIONS.entrySet()) {
			sb.append(function.getKey()).append("() {\n  setOutput ").append(PROCESSING_STATUS_OUTPUT).append(" ")
					.append(function.getValue().toString()).append("\n}\n");
		}
		return sb.toString();
	}

	public String generateWindowsProcessFlagFunctions() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, DeployStatusEnum> function : PROCESS_FLAG_FUNCTIONS.entrySet()) {
			sb.append(":").append(function.getKey()).append("\ncall :setOutput ").append(PROCESSING_STATUS_OUTPUT)
					.append(" ").append(function.getValue().toString()).append("\ngoto :eof\n");
		}
		return sb.toString();
	}

	public String generatePowerShellProcessFlagFunctions() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, DeployStatusEnum> function : PROCESS_FLAG_FUNCTIONS.entrySet()) {
			sb.append("function ").append(function.getKey()).append(" { setOutput '").append(PROCESSING_STATUS_OUTPUT)
					.append("' '").append(function.getValue().toString()).append("' }\n");
		}
		return sb.toString();
	}

	/**
	 * Returns NAME to value for each file in the folder. One trailing line break (a Windows echo
	 * adds one) is dropped.
	 */
	public Map<String, String> readOutputs() {
		final String methodName = "readOutputs";
		LOG.logFinerEntering(methodName, mOutputsFolder);

		Map<String, String> outputs = new TreeMap<String, String>();
		File[] files = mOutputsFolder == null ? null : mOutputsFolder.listFiles();
		if (files != null) {
			for (File file : files) {
				try {
					String value = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
					value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2)
							: value.endsWith("\n") ? value.substring(0, value.length() - 1) : value;
					outputs.put(file.getName(), value);
				} catch (IOException e) {
					LOG.logWarning(methodName, "Unable to read output {0}: {1}", file, e.getMessage());
				}
			}
		}

		LOG.logFinerExiting(methodName, outputs);
		return outputs;
	}

	public void cleanOutputs() {
		final String methodName = "cleanOutputs";
		LOG.logFinerEntering(methodName, mOutputsFolder);

		File[] files = mOutputsFolder == null ? null : mOutputsFolder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
			if (!mOutputsFolder.delete()) {
				LOG.logWarning(methodName, "Unable to remove outputs folder {0}", mOutputsFolder);
			}
		}

		LOG.logFinerExiting(methodName);
	}
}
