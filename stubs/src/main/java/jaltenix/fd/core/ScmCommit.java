// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core;

import java.io.Serializable;

/**
 * A source-control commit included in the build. The stand-in has no source control, so a context never
 * holds any; the type exists for WorkflowExecutionContext.getCommits().
 */
public class ScmCommit implements Serializable
{
  private static final long serialVersionUID = 1L;
}
