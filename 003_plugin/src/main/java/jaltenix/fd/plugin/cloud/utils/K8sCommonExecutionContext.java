/*
 * Adds Kubernetes and cloud CLI locations, plus the account code used to select credentials, to
 * the cloud execution context, all read from the current instance's properties.
 * getKubernetesBinPath is derived from getKubernetesHome, and getAccountCode wraps
 * getCloudAccountCode with a fixed fallback value.
 */
package jaltenix.fd.plugin.cloud.utils;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.utils.FlexFileName;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

public class K8sCommonExecutionContext extends CloudCommonExecutionContext {

  public K8sCommonExecutionContext(WorkflowExecutionContext pWorkflowExecutionContext) {
    super(pWorkflowExecutionContext);
  }

  public K8sCommonExecutionContext() {
    super();
  }

  private final static String CLZ_NAM = K8sCommonExecutionContext.class.getName();

  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * When the home is set, the result is the trimmed home with the segments "kubernetes" and "bin"
   * appended through FlexFileName. When the home fails the isNotEmpty check, the result is null.
   */
  public String getKubernetesBinPath() {
    String home = getKubernetesHome();
    if (FlexCommonUtils.isNotEmpty(home)) {
      return new FlexFileName(home).append("kubernetes").append("bin").getFullName();
    }
    return null;
  }

  /**
   * Trims surrounding whitespace so that paths built from the home carry no stray spaces. A null
   * property value is returned as null.
   */
  public String getKubernetesHome() {
    String home = getStringCurrentInstancePropertyValue("FDKN_KUBERNETES_HOME");
    if (home != null) {
      return home.trim();
    }
    return home;
  }


  public String getKubeConfigFileAbsolutePath() {
    return getStringCurrentInstancePropertyValue("FDKN_KUBE_CONFIG_PATH");
  }

  public String getCloudCliAbsolutePath() {
    return getStringCurrentInstancePropertyValue("FDCLOUD_CLI_PATH");
  }

  public String getCloudAccountCode() {
    return getStringCurrentInstancePropertyValue("FDCLOUD_ACCOUNT_CODE");
  }

  /**
   * When the instance has no account code, the result falls back to the literal "Non-Cloud", so an
   * empty value is never returned.
   */
  public String getAccountCode() throws FlexCheckedException {
    String methodName = "getAccountCode";
    LOG.logFinerEntering(methodName);
    String accountCode = getCloudAccountCode();
    if (FlexCommonUtils.isNotEmpty(accountCode)) {
      LOG.logFine(methodName, "Using instance account {0}", accountCode);
    } else {
      accountCode = "Non-Cloud";
      LOG.logFine(methodName, "Using default non cloud account {0}", accountCode);
    }

    LOG.logFinerExiting(methodName, accountCode);

    return accountCode;
  }
}
