package jaltenix.fd.plugin.core;

import jaltenix.fd.core.Environment;
import jaltenix.fd.core.ITSIssue;
import jaltenix.fd.core.Instance;
import jaltenix.fd.core.Project;
import jaltenix.fd.core.PropertyDefinition;
import jaltenix.fd.core.ScmCommit;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.util.List;
import java.util.Map;

/**
 * This is the wf context wrapper class that is handed to scripts.
 */
public class WorkflowExecutionContextWrapper
{
  /**
   * Every method delegates to this context, so a null context makes every call throw
   * NullPointerException.
   */
  private WorkflowExecutionContext mWorkflowExecutionContext;

  public WorkflowExecutionContextWrapper(WorkflowExecutionContext pContext)
  {
    mWorkflowExecutionContext = pContext;
  }

  public Long getWorkflowExecutionId()
  {
    return mWorkflowExecutionContext.getWorkflowExecutionId();
  }

  public Long getWorkflowRequestId()
  {
    return mWorkflowExecutionContext.getWorkflowRequestId();
  }

  public Long getPluginExecutionId()
  {
    return mWorkflowExecutionContext.getPluginExecutionId();
  }

  public String getWorkflowType()
  {
    return mWorkflowExecutionContext.getWorkflowType();
  }

  public Instance getCurrentInstance()
  {
    return mWorkflowExecutionContext.getInstance();
  }

  public String getCurrentInstanceCode()
  {
    // Throws NullPointerException when the context has no instance, whereas getCurrentInstance
    // just returns null.
    return mWorkflowExecutionContext.getInstance().getCode();
  }

  public Environment getCurrentEnvironment()
  {
    return mWorkflowExecutionContext.getEnvironment();
  }

  public String getCurrentEnvironmentCode()
  {
    // Throws NullPointerException when the context has no environment.
    return mWorkflowExecutionContext.getEnvironment().getCode();
  }

  public Project getCurrentProject()
  {
    return mWorkflowExecutionContext.getProject();
  }

  public String getCurrentProjectName()
  {
    // Throws NullPointerException when the context has no project.
    return mWorkflowExecutionContext.getProject().getName();
  }

  public String getArtifactsDirectory()
  {
    return mWorkflowExecutionContext.getArtifactsDirectory();
  }

  public String getTempDirectory()
  {
    return mWorkflowExecutionContext.getTempDirectory();
  }
  
  public String getInternalDirectory()
  {
    return mWorkflowExecutionContext.getInternalDirectory();
  }

  public Object getInput(String pName)
  {
    return mWorkflowExecutionContext.getInput(pName);
  }

  public Object getPropertyValue(String pKey)
  {
    return mWorkflowExecutionContext.getPropertyValue(pKey);
  }

  public Object getPropertyValue(String pInstanceCode, String pKey)
  {
    return mWorkflowExecutionContext.getPropertyValue(pInstanceCode, pKey);
  }

  public Object getCurrentInstancePropertyValue(String pKey)
  {
    // Same lookup as the two-argument getPropertyValue, scoped to the current instance code.
    return mWorkflowExecutionContext.getPropertyValue(getCurrentInstanceCode(), pKey);
  }

  public Object getPropertyValueOrDefault(String pKey, Object pDefault)
  {
    return mWorkflowExecutionContext.getPropertyValueOrDefault(pKey, pDefault);
  }

  public Object getPropertyValueOrDefault(String pInstanceCode, String pKey, Object pDefault)
  {
    return mWorkflowExecutionContext.getPropertyValueOrDefault(pInstanceCode, pKey, pDefault);
  }

  public Object getCurrentInstancePropertyValueOrDefault(String pKey, Object pDefault)
  {
    // Same lookup as the three-argument getPropertyValueOrDefault, scoped to the current instance
    // code.
    return mWorkflowExecutionContext.getPropertyValueOrDefault(getCurrentInstanceCode(), pKey, pDefault);
  }

  /**
   * Determines if this is a forced deployment.
   */
  public boolean isForceDeploy()
  {
    return mWorkflowExecutionContext.isForceDeploy();
  }

  /**
   * Determines if the current workflow is a build workflow.
   */
  public boolean isBuildWorkflow()
  {
    return mWorkflowExecutionContext.isBuildWorkflow();
  }

  /**
   * Determines if the current workflow is a deploy workflow.
   */
  public boolean isDeployWorkflow()
  {
    return mWorkflowExecutionContext.isDeployWorkflow();
  }

  /**
   * Determines if the current workflow is a pre-deploy workflow.
   */
  public boolean isPreDeployWorkflow()
  {
    return mWorkflowExecutionContext.isPreDeployWorkflow();
  }

  /**
   * Determines if the current workflow is a utility workflow.
   */
  public boolean isUtilityWorkflow()
  {
    return mWorkflowExecutionContext.isUtilityWorkflow();
  }

  /**
   * Determines if the current workflow is a test workflow.
   */
  public boolean isTestWorkflow()
  {
    return mWorkflowExecutionContext.isTestWorkflow();
  }

  /**
   * Determines if the current workflow is a deploy or a utility workflow.
   */
  public boolean isDeployOrUtilityWorkflow()
  {
    return mWorkflowExecutionContext.isDeployOrUtilityWorkflow();
  }

  /**
   * Determines if the current workflow is a deploy or a pre-deploy workflow.
   */
  public boolean isDeployOrPreDeployWorkflow()
  {
    return mWorkflowExecutionContext.isDeployOrPreDeployWorkflow();
  }

  public Map<String, PropertyDefinition> getPropertyDefinitions()
  {
    return mWorkflowExecutionContext.getPropertyDefinitions();
  }

  public List<ITSIssue> getIssues()
  {
    return mWorkflowExecutionContext.getIssues();
  }
  
  public List<ScmCommit> getCommits()
  {
    return mWorkflowExecutionContext.getCommits();
  }


  /**
   * A target group is the same object as the current instance. These methods are alternate names
   * for the instance accessors.
   */
  public Instance getCurrentTargetGroup()
  {
    return mWorkflowExecutionContext.getInstance();
  }

  public String getCurrentTargetGroupCode()
  {
    return mWorkflowExecutionContext.getInstance().getCode();
  }

  /**
   * Gets a property value based on the current target group.
   * 
   * @param pKey
   * @return
   */
  public Object getCurrentTargetGroupPropertyValue(String pKey)
  {
    // Same result as getCurrentInstancePropertyValue.
    return mWorkflowExecutionContext.getPropertyValue(getCurrentTargetGroupCode(), pKey);
  }

  /**
   * Gets a property value based on the current target group, or the default if it has none.
   * 
   * @param pKey
   * @param pDefault
   * @return
   */
  public Object getCurrentTargetGroupPropertyValueOrDefault(String pKey, Object pDefault)
  {
    return mWorkflowExecutionContext.getPropertyValueOrDefault(getCurrentTargetGroupCode(), pKey, pDefault);
  }

}
