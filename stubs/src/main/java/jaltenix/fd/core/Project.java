// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core;

import java.io.Serializable;

/**
 * The project a workflow runs for.
 */
public class Project implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Long mProjectId;
  private final String mName;
  private boolean mPartialDeployment;

  public Project(Long pProjectId, String pName)
  {
    mProjectId = pProjectId;
    mName = pName;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * True for a package (partial) deployment project.
   */
  public boolean isPartialDeployment()
  {
    return mPartialDeployment;
  }

  public void setPartialDeployment(boolean pPartialDeployment)
  {
    mPartialDeployment = pPartialDeployment;
  }

  /**
   * PARTIAL for a package deployment project, else STANDARD.
   */
  public Serializable getProjectType()
  {
    return mPartialDeployment ? "PARTIAL" : "STANDARD";
  }

  @Override
  public String toString()
  {
    return "Project[" + mProjectId + ", " + mName + "]";
  }
}
