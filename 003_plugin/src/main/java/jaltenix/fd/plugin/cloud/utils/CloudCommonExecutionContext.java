/*
 * Builds cloud account credential objects for a workflow step from instance properties looked up
 * by an account code, and exposes a few workflow inputs. getAccountType classifies an account by
 * probing one marker property per provider in a fixed order. The four account getters each fill a
 * model object by reading required properties in a fixed sequence, throwing FlexCheckedException
 * at the first one that fails its isNotEmpty check. Each marker that getAccountType probes is also
 * required by the matching getter, but that getter can still throw when a later property is
 * missing. All methods log through one static logger shared by every instance of the class.
 */
package jaltenix.fd.plugin.cloud.utils;

import jaltenix.fd.core.plugin.BasePluginExecutionContext;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.cloud.model.AWSAccount;
import jaltenix.fd.plugin.cloud.model.AzureAccount;
import jaltenix.fd.plugin.cloud.model.GCPAccount;
import jaltenix.fd.plugin.cloud.model.OCIAccount;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

public class CloudCommonExecutionContext extends BasePluginExecutionContext {

  public CloudCommonExecutionContext(WorkflowExecutionContext pWorkflowExecutionContext) {
    super(pWorkflowExecutionContext);
  }

  public CloudCommonExecutionContext() {
    super();
  }

  private final static String CLZ_NAM = CloudCommonExecutionContext.class.getName();

  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * Reads the snippet straight from the workflow input map and casts it, rather than going through
   * getStringInput as the other inputs do, so a non-String value would fail the cast with a
   * ClassCastException.
   */
  public String getCloudCLICode() {
    return (String) this.getWorkflowExecutionContext().getInput("FDCLOUD_CLI_INP_CODE_SNIPPET");
  }
  
  public String getInputRestrictEnvironment() {
    return getStringInput("FDCLOUD_CLI_INP_RESTRICT_ENVIRONMENT");
  }

  /**
   * When the input is absent, the supplied default makes the result Boolean.FALSE.
   */
  public Boolean getInputNoSecureVariables() {
    return getBooleanInputOrDefault("FDCLOUD_CLI_INP_NO_SECURE_VARIABLES",Boolean.FALSE);
  }


  /**
   * Checks the markers in the order AWS, Azure, GCP, OCI, so an account that has both an access
   * key and a subscription id reports "AWS". When none of the four markers passes, the result is
   * the literal "Others"; null is never returned.
   */
  public String getAccountType(String pAccountCode) throws FlexCheckedException {
    String methodName = "getAccountType";
    LOG.logFinerEntering(methodName, pAccountCode);
    String awsAccessKey = getStringInstancePropertyValue(pAccountCode,"FDAWSACCT_ACCESS_KEY");
    String azureSubscriptionId = getStringInstancePropertyValue(pAccountCode,"FDAZACCT_SUBSCRIPTION_ID");
    String keyFile = getStringInstancePropertyValue(pAccountCode,"FDGCP_KEY_FILE");
    String ocid = getStringInstancePropertyValue(pAccountCode,"FDOCIACCT_USER_OCID");
    String accountType = null;
    if (FlexCommonUtils.isNotEmpty(awsAccessKey))
    {
      accountType = "AWS";
    }
    else if (FlexCommonUtils.isNotEmpty(azureSubscriptionId))
    {
      accountType = "Azure";
    }
    else if (FlexCommonUtils.isNotEmpty(keyFile))
    {
      accountType = "GCP";
    }
    else if (FlexCommonUtils.isNotEmpty(ocid))
    {
      accountType = "OCI";
    }
    else
    {
      accountType = "Others";
    }

    LOG.logInfo(methodName, "Account Type is set to {0}",accountType);
    LOG.logFinerExiting(methodName, accountType);
    return accountType;
  }

  /**
   * The access key and the secret key are required, checked in that order; the region is optional
   * and left unset when no source provides one.
   */
  public AWSAccount getAWSAccount(String pAccountCode) throws FlexCheckedException {
    String methodName = "getAWSAccount";
    LOG.logFinerEntering(methodName, pAccountCode);
    AWSAccount awsAccount = new AWSAccount();
    String accessKey = getStringInstancePropertyValue(pAccountCode,"FDAWSACCT_ACCESS_KEY");
    if (FlexCommonUtils.isNotEmpty(accessKey))
    {
      awsAccount.setAccessKey(accessKey);
      String accessSecret = getStringInstancePropertyValue(pAccountCode,"FDAWSACCT_SECRET_KEY");
      if (FlexCommonUtils.isNotEmpty(accessSecret))
      {
        awsAccount.setSecretAccessKey(accessSecret);
        // A region set on the current instance takes precedence, and the account's default region
        // is read only when that value is empty. When both are empty, setRegion is never called
        // and the region log line is skipped.
        String region = getStringCurrentInstancePropertyValue("FDAWS_REGION");
        if (FlexCommonUtils.isEmpty(region)) {
          region = getStringInstancePropertyValue(pAccountCode,"FDAWSACCT_DEFAULT_REGION");
        }
        if (FlexCommonUtils.isNotEmpty(region)) {
          awsAccount.setRegion(region);
          LOG.logInfo(methodName, "Using AWS Account default region {0}",region);
        }
      } else {
        throw new FlexCheckedException("FDAWS-00001", "Secret Access Key required for AWS account.");
      }
    } else {
      // The same error code is used for both missing AWS fields, so only the message tells them
      // apart.
      throw new FlexCheckedException("FDAWS-00001", "Access Key required for AWS account.");
    }

    LOG.logInfo(methodName, "Cloud provider is AWS and AWS account configured.");
    LOG.logFinerExiting(methodName, awsAccount);
    return awsAccount;
  }

  /**
   * Requires the subscription id, tenant id, client id and client secret, in that order. The first
   * one that is missing throws, so any later fields are never read. All four failures share the
   * code FDAZ_00156, and only the message names the field.
   */
  public AzureAccount getAzureAccount(String pAccountCode) throws FlexCheckedException {
    String methodName = "getAzureAccount";
    LOG.logFinerEntering(methodName, pAccountCode);
    AzureAccount azureAccount = new AzureAccount();
    String subscriptionId = getStringInstancePropertyValue(pAccountCode,"FDAZACCT_SUBSCRIPTION_ID");
    if (FlexCommonUtils.isNotEmpty(subscriptionId))
    {
      azureAccount.setSubscriptionId(subscriptionId);
      String tenantId = getStringInstancePropertyValue(pAccountCode,"FDAZACCT_TENANT_ID");
      if (FlexCommonUtils.isNotEmpty(tenantId))
      {
        azureAccount.setTenantId(tenantId);
        String clientId = getStringInstancePropertyValue(pAccountCode,"FDAZACCT_CLIENT_ID");
        if (FlexCommonUtils.isNotEmpty(clientId))
        {
          azureAccount.setClientId(clientId);
          String clientSecret = getStringInstancePropertyValue(pAccountCode,"FDAZACCT_CLIENT_SECRET");
          if (FlexCommonUtils.isNotEmpty(clientSecret))
          {
            azureAccount.setClientSecret(clientSecret);
          } else {
            throw new FlexCheckedException("FDAZ_00156", "Client Secret required for Azure account.");
          }
        } else {
          throw new FlexCheckedException("FDAZ_00156", "Client Id required for Azure account.");
        }
      } else {
        throw new FlexCheckedException("FDAZ_00156", "Tenant Id required for Azure account.");
      }
    } else {
      throw new FlexCheckedException("FDAZ_00156", "Subscription Id required for Azure account.");
    }

    LOG.logInfo(methodName, "Cloud provider is Azure and Azure account configured.");
    LOG.logFinerExiting(methodName, azureAccount);
    return azureAccount;
  }

  /**
   * The project id is checked before the key file, so an account missing both reports the project
   * id. The FDGCP_KEY_FILE value is passed unchanged to setKeyFileContent.
   */
  public GCPAccount getGCPAccount(String pAccountCode) throws FlexCheckedException {
    String methodName = "getGCPAccount";
    LOG.logFinerEntering(methodName, pAccountCode);
    GCPAccount gcpAccount = new GCPAccount();
    String projectId = getStringInstancePropertyValue(pAccountCode,"FDGCP_PROJECT_ID");

    if (FlexCommonUtils.isNotEmpty(projectId))
    {
      gcpAccount.setProjectId(projectId);
      String keyFile = getStringInstancePropertyValue(pAccountCode,"FDGCP_KEY_FILE");
      if (FlexCommonUtils.isNotEmpty(keyFile))
      {
        gcpAccount.setKeyFileContent(keyFile);
      } else {
        throw new FlexCheckedException("FDGCP-00001", "Key File required for GCP account.");
      }
    } else {
      throw new FlexCheckedException("FDGCP-00001", "Project Id required for GCP account.");
    }

    LOG.logInfo(methodName, "Cloud provider is GCP and GCP account configured.");
    LOG.logFinerExiting(methodName, gcpAccount);
    return gcpAccount;
  }

  /**
   * The tenancy id, user OCID, private key path and fingerprint are required, in that order. The
   * passphrase and the region are optional: when either is missing, only a fine-level message is
   * logged and the field stays unset.
   */
  public OCIAccount getOCIAccount(String pAccountCode) throws FlexCheckedException {
    String methodName = "getOCIAccount";
    LOG.logFinerEntering(methodName, pAccountCode);
    OCIAccount ociAccount = new OCIAccount();
    // The FDOCIACCT_TENANCY_ID property is stored through setTenantId.
    String tenantId = getStringInstancePropertyValue(pAccountCode, "FDOCIACCT_TENANCY_ID");
    if (FlexCommonUtils.isNotEmpty(tenantId))
    {
      ociAccount.setTenantId(tenantId);
      String ocid = getStringInstancePropertyValue(pAccountCode, "FDOCIACCT_USER_OCID");
      if (FlexCommonUtils.isNotEmpty(ocid))
      {
        ociAccount.setOcid(ocid);
        String privateKeyPath = getStringInstancePropertyValue(pAccountCode, "FDOCIACCT_PRIVATE_KEY_PATH");
        if (FlexCommonUtils.isNotEmpty(privateKeyPath))
        {
          ociAccount.setPrivateKeyPath(privateKeyPath);
          String fingerPrint = getStringInstancePropertyValue(pAccountCode, "FDOCIACCT_KEY_FINGERPRINT");
          if (FlexCommonUtils.isNotEmpty(fingerPrint))
          {
            ociAccount.setFingerPrint(fingerPrint);
            String passphrase = getStringInstancePropertyValue(pAccountCode, "FDOCIACCT_KEY_PASSPHRASE");
            if (FlexCommonUtils.isNotEmpty(passphrase))
            {
              ociAccount.setPrivateKeyPassPhrase(passphrase);
            } else {
              LOG.logFine(methodName, "Passphrase not set for OCI account.");
            }
          } else {
            throw new FlexCheckedException("FDOCI-00001", "FingerPrint required for OCI account.");
          }
          // The region is read only after the fingerprint check passes, because a missing
          // fingerprint throws before this point.
          String region = getStringInstancePropertyValue(pAccountCode, "FDOCIACCT_REGION");
          if (FlexCommonUtils.isNotEmpty(region))
          {
            ociAccount.setRegion(region);
          } else {
            LOG.logFine(methodName, "Region not set for OCI account.");
          }
        } else {
          throw new FlexCheckedException("FDOCI-00001", "Private Key Path required for OCI account.");
        }
      } else {
        throw new FlexCheckedException("FDOCI-00001", "OCID required for OCI account.");
      }
    } else {
      throw new FlexCheckedException("FDOCI-00001", "TenantId required for OCI account.");
    }

    LOG.logInfo(methodName, "Cloud provider is OCI and OCI account configured.");
    LOG.logFinerExiting(methodName, ociAccount);
    return ociAccount;
  }
}
