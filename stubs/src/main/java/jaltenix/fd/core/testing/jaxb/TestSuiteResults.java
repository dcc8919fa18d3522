// Stand-in for the server's plug-in API: all test results of a test run, written to the test results folder as XML.
package jaltenix.fd.core.testing.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "testSuiteResults")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestSuiteResults {

    @XmlElement(name = "testResult")
    private final List<TestResult> mTestResults = new ArrayList<TestResult>();

    /**
     * The live list.
     */
    public List<TestResult> getTestResults() {
        return mTestResults;
    }
}
