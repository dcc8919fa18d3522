// Stand-in for the server's plug-in API: the test cases of one test suite run.
package jaltenix.fd.core.testing.jaxb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TestResult {

    @XmlElement(name = "testSuiteName")
    private String mTestSuiteName;
    @XmlElement(name = "startTime")
    private Calendar mStartTime;
    @XmlElement(name = "endTime")
    private Calendar mEndTime;
    @XmlElement(name = "testCase")
    private final List<TestCase> mTestCases = new ArrayList<TestCase>();

    /**
     * The live list.
     */
    public List<TestCase> getTestCases() {
        return mTestCases;
    }

    public void setTestSuiteName(String pTestSuiteName) {
        mTestSuiteName = pTestSuiteName;
    }

    public void setStartTime(Calendar pStartTime) {
        mStartTime = pStartTime;
    }

    public void setEndTime(Calendar pEndTime) {
        mEndTime = pEndTime;
    }
}
