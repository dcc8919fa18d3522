package jaltenix.fd.plugin.core.testsuite;

import jaltenix.ff.common.core.pojos.BasePOJO;

import java.io.File;
import java.util.Calendar;

/**
 * File and start/ end time of the test result file
 *
 */
public class TestResultFileDetails extends BasePOJO {

    /**
     * Keep this fixed while the serialized fields stay the same.
     */
    private static final long serialVersionUID = 1438254249705870013L;
    //Incoming Data
    private File mFile = null;
    /**
     * Copied unchanged into the TestResult by ParseJunit4TestSuiteResults. Null until set, and
     * nothing checks that the end comes after the start.
     */
    private Calendar mStartTime = null;
    private Calendar mEndTime = null;


    /**
     * @return the File
     */
    public File getFile() {
        // This is the file unmarshalled by the parser; a null file makes that parse fail.
        return mFile;
    }

    /**
     * @param pFile the File to set
     */
    public void setFile(File pFile) {
        mFile = pFile;
    }

    /**
     * @return the StartTime
     */
    public Calendar getStartTime() {
        return mStartTime;
    }

    /**
     * @param pStartTime the StartTime to set
     */
    public void setStartTime(Calendar pStartTime) {
        mStartTime = pStartTime;
    }

    /**
     * @return the EndTime
     */
    public Calendar getEndTime() {
        return mEndTime;
    }

    /**
     * @param pEndTime the EndTime to set
     */
    public void setEndTime(Calendar pEndTime) {
        mEndTime = pEndTime;
    }

}
