package jaltenix.fd.plugin.core.partial.util;

import jaltenix.fd.core.PropertyValue;
import jaltenix.fd.core.enums.DataTypeEnum;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class used to collect workflow outputs across several subworkflow calls and merge them into comma
 * separated values.
 *
 */
public class OutputMerge {

    // ========================================================================
    // INSTANCE VARIABLES
    // ========================================================================
    private WorkflowExecutionContext mWorkflowExecutionContext;

    /**
     * Output name mapped to one entry per saveOutputs call, in call order. Nulls are kept here and
     * dropped in finalizeOutputs.
     */
    private Map<String, List<Object>> mRunningOutputs = new HashMap<String, List<Object>>();

    private static final String CLZ_NAM = OutputMerge.class.getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    // ========================================================================
    // CONSTRUCTORS
    // ========================================================================

    public OutputMerge(WorkflowExecutionContext pWorkflowExecutionContext) {
        mWorkflowExecutionContext = pWorkflowExecutionContext;
    }

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================
    /**
     * Call this method after merging outputs for ALL subworkflow calls. Sets each output to the comma separated list
     * of its saved values.
     */
    public void finalizeOutputs() {
        String methodName = "finalizeOutputs";

        // Only names recorded by saveOutputs are rewritten. Outputs set after the last save keep
        // whatever value the context holds.
        for (String outputName : mRunningOutputs.keySet()) {
            List<Object> outputValues = mRunningOutputs.get(outputName);
            String csvValue = "";
            if (outputValues != null) {
                List<String> strOutputList = new ArrayList<String>();
                for (Object o : outputValues) {
                    // Null values are skipped, so saved values ["a", null, "b"] are joined with
                    // "," into "a,b".
                    if (o != null) {
                        strOutputList.add("" + o);
                    }
                }
                csvValue = FlexCommonUtils.toString(strOutputList, ",");
            }
            LOG.logFinest(methodName, "Finalizing output {0} with value {1}", new Object[]{outputName, csvValue});
            // Replaces the context output with the merged string, always typed String whatever the
            // original data type was.
            mWorkflowExecutionContext.setOutput(outputName, csvValue, DataTypeEnum.String);
        }
    }

    /**
     * Store the output log before calling the next subworkflow this can keep us from erasing the log value.
     *
     */
    public void saveOutputs() {

        // Call after each subworkflow and before the next. An output still present on two calls is
        // recorded twice; duplicates are not removed.
        for (String key : mWorkflowExecutionContext.getOutputMap().keySet()) {
            // Every output map entry must be a PropertyValue, or this cast throws
            // ClassCastException.
            Object value = ((PropertyValue) mWorkflowExecutionContext.getOutputMap().get(key)).getValue();
            if (mRunningOutputs.get(key) == null) {
                List<Object> values = new ArrayList<Object>();
                values.add(value);
                mRunningOutputs.put(key, values);
            } else {
                mRunningOutputs.get(key).add(value);
            }
        }
    }
}
