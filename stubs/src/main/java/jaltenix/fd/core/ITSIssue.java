// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core;

import java.io.Serializable;

/**
 * An issue-tracking-system ticket linked to the build. The stand-in has no issue tracker, so a context
 * never holds any; the type exists for WorkflowExecutionContext.getIssues().
 */
public class ITSIssue implements Serializable
{
  private static final long serialVersionUID = 1L;
}
