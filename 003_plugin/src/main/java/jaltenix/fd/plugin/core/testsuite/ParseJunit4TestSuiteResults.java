/*
 * Reads JUnit XML result files with JAXB into Testsuites objects and turns each file into one
 * TestResult, which is appended to the inherited list that writeTestResults later marshals. Each
 * testcase element becomes a TestCase marked SKIPPED, ERROR, FAILED or PASSED; a suite whose tests
 * attribute is "0" becomes one synthetic case built from the suite's own attributes. Every file is
 * parsed before any result is added, so a file that fails to parse leaves the stored results
 * unchanged.
 */
package jaltenix.fd.plugin.core.testsuite;

import jaltenix.fd.core.testing.jaxb.StatusType;
import jaltenix.fd.core.testing.jaxb.TestCase;
import jaltenix.fd.core.testing.jaxb.TestResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.jaxb.junit4.Testcase;
import jaltenix.fd.plugin.core.jaxb.junit4.Testsuite;
import jaltenix.fd.plugin.core.jaxb.junit4.Testsuites;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

/**
 * Parse the JUnit results files
 *
 */
public class ParseJunit4TestSuiteResults extends FlexDeployTestResults {

    // ========================================================================
    // CLASS VARIABLES
    // ========================================================================
    private static final String CLZ_NAM = ParseJunit4TestSuiteResults.class
        .getName();
    private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);


    // ========================================================================
    // CONSTRUCTOR(S)
    // ========================================================================
    public ParseJunit4TestSuiteResults(WorkflowExecutionContext pContext) {
        super(pContext);
    }

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    /**
     * Parse the JUnit test result files
     *
     * @param pTestResultFiles The list of test result files
     * @throws FlexCheckedException
     */
    @Override
    public void parseTestingToolResultFiles(List<TestResultFileDetails> pTestResultFiles) throws FlexCheckedException {


        // Parsed roots, kept in the same order as pTestResultFiles.
        List<Testsuites> suites = new ArrayList<Testsuites>();

        //Read in details from all the JUnit result files
        for (TestResultFileDetails resultFile : pTestResultFiles) {
            try {
                // A new JAXB context and unmarshaller are built for every file.
                JAXBContext jaxbContext = JAXBContext.newInstance(Testsuites.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                suites
                    .add((Testsuites) jaxbUnmarshaller
                        .unmarshal(resultFile.getFile()));
            } catch (Exception ex) {
                // Any failure, whether reading the file or unmarshalling it, stops the whole call
                // here before any TestResult is added.
                throw new FlexCheckedException("Unable to parse junit results.", ex);
            }

        }

        //Convert each parsed file into a test result, using the times of its file.
        int i = 0;
        // Every file added exactly one entry or threw, so the counter i lines each parsed root up
        // with the file it came from.
        for (Testsuites junitTestSuites : suites) {
            TestResult testResults = getTestResultsFromSuites(junitTestSuites);

            // Start and end times come from the caller's file details, not from the XML.
            TestResultFileDetails result = pTestResultFiles.get(i);
            // The suite name is taken from the root testsuites element.
            testResults.setTestSuiteName(junitTestSuites.getName());
            testResults.setStartTime(result.getStartTime());
            testResults.setEndTime(result.getEndTime());

            addTestResult(testResults);

            i++;
        }
    }

    /**
     * Merges the cases of every testsuite element in one file into a single TestResult.
     */
    private TestResult getTestResultsFromSuites(Testsuites pJunitTestSuites) {
        String methodName = "getTestResultsFromSuites";
        LOG.logFinestEntering(methodName, new Object[]{pJunitTestSuites});
        // junit Testresults can either be in a Testsuite or in a Testcase.
        TestResult testResults = new TestResult();
        for (Testsuite junitTestSuite : pJunitTestSuites.getTestsuite()) {
            String testCount = junitTestSuite.getTests();
            // Only the exact string "0" selects the synthetic case; any other count walks the
            // testcase elements, so a suite with a non-zero count and no testcase elements adds no
            // case.
            if (testCount.equals("0")) {
                // True there is no testCase entries
                testResults.getTestCases()
                    .add(getTestCaseFromJunitTestSuite(testResults, junitTestSuite));
            } else {
                //loop through and get add the test cases to the results.
                for (Testcase testCase : junitTestSuite.getTestcase()) {
                    // One TestCase per JUnit testcase, in document order.
                    testResults.getTestCases().add(getTestCaseFromJunitTestCase(junitTestSuite, testCase));
                }
            }
        }
        LOG.logFinestExiting(methodName, testResults);
        return testResults;
    }

    /**
     * Builds the name from suite and case, e.g. suite "MathTest" and case "testAdd" give
     * "MathTest- testAdd".
     */
    private TestCase getTestCaseFromJunitTestCase(Testsuite pJunitTestSuite, Testcase pTestCase) {
        String methodName = "getTestCaseFromJunitTestCase";
        LOG.logFinestEntering(methodName, new Object[]{pJunitTestSuite, pTestCase});

        TestCase flexTestCase = new TestCase();

        flexTestCase
            .setName(pJunitTestSuite.getName() + "- " + pTestCase.getName());
        // A skipped case gets neither a duration nor a message.
        if (!FlexCommonUtils.isEmpty(pTestCase.getSkipped())) {
            flexTestCase.setStatus(StatusType.SKIPPED);
        } else {
            // JUnit times are in seconds; multiplying by 1000 and casting truncates, e.g. 1.2345
            // becomes 1234 ms.
            flexTestCase.setDuration((long) (1000 * (pTestCase.getTime())));
            // Error is checked before failure, so a case with both is ERROR; the message is its first error's text.
            if (!FlexCommonUtils.isEmpty(pTestCase.getError())) {
                flexTestCase.setStatus(StatusType.ERROR);
                flexTestCase.setMessage(pTestCase.getError().get(0).getContent());
            } else if (!FlexCommonUtils.isEmpty(pTestCase.getFailure())) {
                flexTestCase.setStatus(StatusType.FAILED);
                // The message joins the first failure's type and content, e.g.
                // "java.lang.AssertionError - expected 1".
                flexTestCase.setMessage(pTestCase.getFailure().get(0).getType() + " - "
                    + pTestCase.getFailure().get(0).getContent());
            } else {
                flexTestCase.setStatus(StatusType.PASSED);
            }
        }

        LOG.logFinestExiting(methodName, flexTestCase);
        return flexTestCase;
    }

    /**
     * pTestResults is only logged; the caller adds the returned case itself.
     */
    private TestCase getTestCaseFromJunitTestSuite(TestResult pTestResults, Testsuite pJunitTestSuite) {
        String methodName = "getTestCaseFromJunitTestSuite";
        LOG.logFinestEntering(methodName, new Object[]{pTestResults, pJunitTestSuite});

        TestCase flexTestCase = new TestCase();

        flexTestCase.setName(pJunitTestSuite.getName() + "-No testcase defined");
        if (!FlexCommonUtils.isEmpty(pJunitTestSuite.getSkipped())) {
            flexTestCase.setStatus(StatusType.SKIPPED);
        } else {
            // The time attribute is parsed from text, e.g. "0.5" gives a duration of 500 ms.
            Double timeduration = Double.parseDouble(pJunitTestSuite.getTime());
            flexTestCase.setDuration((long) (1000 * (timeduration)));
            // An error element counts only when its content is non-empty.
            if (pJunitTestSuite.getError() != null && !FlexCommonUtils.isEmpty(pJunitTestSuite.getError().getContent())) {
                flexTestCase.setStatus(StatusType.ERROR);
                flexTestCase.setMessage(pJunitTestSuite.getError().getContent());
            } else { // a non-zero failure count marks the suite as failed, otherwise passed.
                if (!FlexCommonUtils.isEmpty(pJunitTestSuite.getFailures()) && !"0".equals(pJunitTestSuite.getFailures())) {
                    flexTestCase.setStatus(StatusType.FAILED);
                    // The message holds the failure count text itself, e.g. "3".
                    flexTestCase.setMessage(pJunitTestSuite.getFailures());
                } else {
                    flexTestCase.setStatus(StatusType.PASSED);
                }
            }
        }

        LOG.logFinestExiting(methodName, flexTestCase);
        return flexTestCase;
    }
}
