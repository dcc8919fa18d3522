// Stand-in for the server's plug-in API: runs an external command and captures its output.
package jaltenix.ff.common.core.externalprocess;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a command list in an optional working directory, with the added environment on top of the
 * inherited one (a later key overrides an earlier one). Output and error lines are read on two
 * threads and kept when captureLogs is on. Defaults: capture, print command and output, wait,
 * throw an unchecked FlexRuntimeException on a non-zero exit; stderr kept apart; environment not
 * printed. Silent mode prints nothing. Secure values and do-not-print keys are masked as ****.
 */
public class ExternalProcess {

  private static final String CLZ_NAM = ExternalProcess.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
  private static final String MASK = "****";

  private final File mWorkingDirectory;
  private final List<EnvironmentKeyValue> mEnvironment = new ArrayList<>();
  private final Set<String> mDoNotPrintKeys = new HashSet<>();
  private List<String> mCommands = new ArrayList<>();
  private List<String> mProcessOutput = new ArrayList<>();
  private List<String> mProcessError = new ArrayList<>();
  private int mReturnCode = -1;
  private boolean mPrintOutput = true;
  private boolean mCaptureLogs = true;
  private boolean mPrintEnvVariables = false;
  private boolean mWaitForProcess = true;
  private boolean mPrintCommand = true;
  private boolean mSilentMode = false;
  private boolean mPipeErrorStreamToOutput = false;
  private boolean mThrowExceptionOnProcessFailure = true;

  public ExternalProcess() {
    this(null);
  }

  public ExternalProcess(File pWorkingDirectory) {
    mWorkingDirectory = pWorkingDirectory;
  }

  public void setCommands(List<String> pCommands) {
    mCommands = pCommands;
  }

  public void addEnvironment(List<EnvironmentKeyValue> pEnvironment) {
    mEnvironment.addAll(pEnvironment);
  }

  public void addToDoNotPrintKeys(String pKey) {
    mDoNotPrintKeys.add(pKey);
  }

  public void setPrintOutput(boolean pPrintOutput) {
    mPrintOutput = pPrintOutput;
  }

  public void setCaptureLogs(boolean pCaptureLogs) {
    mCaptureLogs = pCaptureLogs;
  }

  public void setPrintEnvVariables(boolean pPrintEnvVariables) {
    mPrintEnvVariables = pPrintEnvVariables;
  }

  public void setWaitForProcess(boolean pWaitForProcess) {
    mWaitForProcess = pWaitForProcess;
  }

  public void setPrintCommand(boolean pPrintCommand) {
    mPrintCommand = pPrintCommand;
  }

  public void setSilentMode(boolean pSilentMode) {
    mSilentMode = pSilentMode;
  }

  public void setPipeErrorStreamToOutput(boolean pPipeErrorStreamToOutput) {
    mPipeErrorStreamToOutput = pPipeErrorStreamToOutput;
  }

  public void setThrowExceptionOnProcessFailure(boolean pThrowExceptionOnProcessFailure) {
    mThrowExceptionOnProcessFailure = pThrowExceptionOnProcessFailure;
  }

  public List<String> getProcessOutput() {
    return mProcessOutput;
  }

  public List<String> getProcessError() {
    return mProcessError;
  }

  public int getReturnCode() {
    return mReturnCode;
  }

  /** Runs the command; a non-zero exit throws FlexRuntimeException unless told otherwise. */
  public void execute() {
    final String methodName = "execute";
    LOG.logFinerEntering(methodName);
    mProcessOutput = new ArrayList<>();
    mProcessError = new ArrayList<>();
    mReturnCode = -1;
    ProcessBuilder builder = new ProcessBuilder(mCommands);
    builder.directory(mWorkingDirectory);
    builder.redirectErrorStream(mPipeErrorStreamToOutput);
    Map<String, String> env = builder.environment();
    for (EnvironmentKeyValue keyValue : mEnvironment) {
      if (keyValue.getKey() == null) {
        continue;
      }
      if (keyValue.getValue() == null) {
        env.remove(keyValue.getKey());
      } else {
        env.put(keyValue.getKey(), keyValue.getValue());
      }
      if (mPrintEnvVariables && !mSilentMode) {
        boolean hidden = keyValue.isSecure() || mDoNotPrintKeys.contains(keyValue.getKey());
        LOG.logInfo(methodName, "{0}={1}", keyValue.getKey(), hidden ? MASK : keyValue.getValue());
      }
    }
    String command = mask(String.join(" ", mCommands));
    if (mPrintCommand && !mSilentMode) {
      LOG.logInfo(methodName, "Executing {0}", command);
    }
    try {
      Process process = builder.start();
      Thread outReader = read(process.getInputStream(), mProcessOutput);
      Thread errReader = read(process.getErrorStream(), mProcessError);
      if (mWaitForProcess) {
        mReturnCode = process.waitFor();
        outReader.join();
        errReader.join();
      }
    } catch (IOException e) {
      throw new FlexRuntimeException("Unable to start " + command + ": " + e.getMessage(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new FlexRuntimeException("Interrupted while running " + command, e);
    }
    if (mWaitForProcess && mReturnCode != 0 && mThrowExceptionOnProcessFailure) {
      throw new FlexRuntimeException("Process failed with exit code " + mReturnCode + ": " + command);
    }
    LOG.logFinerExiting(methodName, mReturnCode);
  }

  private Thread read(InputStream pStream, List<String> pLines) {
    Thread thread = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(pStream, Charset.defaultCharset()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (mCaptureLogs) {
            synchronized (pLines) {
              pLines.add(line);
            }
          }
          if (mPrintOutput && !mSilentMode) {
            LOG.logInfo("execute", "{0}", mask(line));
          }
        }
      } catch (IOException e) {
        LOG.logWarning("execute", "Reading process output failed", e);
      }
    });
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private String mask(String pText) {
    String text = pText;
    for (EnvironmentKeyValue keyValue : mEnvironment) {
      if (keyValue.isSecure() && keyValue.getValue() != null && !keyValue.getValue().isEmpty()) {
        text = text.replace(keyValue.getValue(), MASK);
      }
    }
    return text;
  }
}
