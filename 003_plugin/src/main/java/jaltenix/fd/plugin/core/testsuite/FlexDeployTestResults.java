package jaltenix.fd.plugin.core.testsuite;

import jaltenix.fd.core.testing.jaxb.TestResult;
import jaltenix.fd.core.testing.jaxb.TestSuiteResults;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.utils.FlexMarshaller;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FlexDeploy Test Results
 * <p/>
 * Default implementation does not support parsing result files
 *
 */
public class FlexDeployTestResults {

    // ========================================================================
    // CONSTANTS
    // ========================================================================
    public static final String RESULT_FILE_NAME = "results.xml";

    // ========================================================================
    // CLASS VARIABLES
    // ========================================================================
    private static final String CLZ_NAM = FlexDeployTestResults.class
        .getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

    // ========================================================================
    // INSTANCE VARIABLES
    // ========================================================================
    private final WorkflowExecutionContext mContext;
    private final List<TestResult> mTestResults = new ArrayList<TestResult>();

    // ========================================================================
    // CONSTRUCTOR(S)
    // ========================================================================
    public FlexDeployTestResults(WorkflowExecutionContext pContext) {
        mContext = pContext;
    }

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    /**
     * Parse the test result files. Not supported here, derived classes provide the parsing.
     *
     * @param pTestResultFiles The list of test result files
     * @throws FlexCheckedException
     */
    public void parseTestingToolResultFiles(List<TestResultFileDetails> pTestResultFiles) throws FlexCheckedException {
        // The base class always throws. Subclasses such as ParseJunit4TestSuiteResults override
        // this to parse their tool's files.
        throw new FlexCheckedException("Parse not supported by this implementation.");
    }

    public List<TestResult> getTestResults() {
        // Returns the live list, so changes made through it are written by writeTestResults.
        return mTestResults;
    }


    /**
     * Add a Test result from the test parsing task
     *
     * @param pTestResults The test result
     */
    public void addTestResult(TestResult pTestResults) {
        // Stored as given; a null result is not rejected here.
        mTestResults.add(pTestResults);
    }

    public void addTestResults(List<TestResult> pTestResults) {
        // Appends in order. A null list throws NullPointerException from ArrayList.addAll.
        mTestResults.addAll(pTestResults);
    }

    /**
     * Write out the test results to a file
     *
     * @throws FlexCheckedException
     */
    public void writeTestResults() throws FlexCheckedException {
        String methodName = "writeTestResults";
        LOG.logFinestEntering(methodName);
        // A null or empty list writes nothing. This method does not remove a results.xml left by
        // an earlier write.
        if (FlexCommonUtils.isNotEmpty(mTestResults)) {
            TestSuiteResults testSuiteResults = new TestSuiteResults();
            testSuiteResults.getTestResults().addAll(mTestResults);
            // Each call rewrites results.xml in the context's test results directory with every
            // result accumulated so far.
            FlexMarshaller
                .marshallToFile(testSuiteResults, new File(
                    mContext.getTestResultsDirectory(), RESULT_FILE_NAME));
        } else {
            LOG.logInfo(methodName, "No test results found, results.xml will not be created.");
        }

        LOG.logFinestExiting(methodName);
    }

}
