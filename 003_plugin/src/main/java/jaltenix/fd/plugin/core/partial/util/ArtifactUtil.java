/*
 * Adds nothing to FlexBuildArtifacts; construction only hands the workflow execution context to
 * the parent constructor.
 */
package jaltenix.fd.plugin.core.partial.util;

import jaltenix.fd.core.plugin.FlexBuildArtifacts;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

public class ArtifactUtil extends FlexBuildArtifacts {

    public ArtifactUtil(WorkflowExecutionContext pWorkflowExecutionContext) {
        super(pWorkflowExecutionContext);
    }

}
