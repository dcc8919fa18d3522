/*
 * Gathers scan details in memory, up to a fixed cap, and writes them together with a ScanResult as
 * results.xml in the context's scan results directory. setScanResult must be called before
 * writeScanResult; otherwise no file is written and only an info message is logged. At write time
 * the gathered details are copied into a new ScanDetails wrapper, which replaces any details the
 * ScanResult already held.
 */
package jaltenix.fd.plugin.core.scanresult;

import jaltenix.fd.core.scanning.jaxb.ScanDetail;
import jaltenix.fd.core.scanning.jaxb.ScanDetails;
import jaltenix.fd.core.scanning.jaxb.ScanResult;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.utils.FlexMarshaller;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FlexDeploy Scan result
 *
 */
public class FlexDeployScanResult
{
    // ========================================================================
    // CONSTANTS
    // ========================================================================
    public static final String RESULT_FILE_NAME   = "results.xml";

    // ========================================================================
    // CLASS VARIABLES
    // ========================================================================
    private static final String          CLZ_NAM   = FlexDeployScanResult.class.getName();
    private static final FlexLogger      LOG = FlexLogger.getLogger( CLZ_NAM );

    /**
     * Most details kept per instance; details offered after this many are dropped without error.
     */
    private static final int SCAN_DETAIL_LIMIT = 2000;

    // ========================================================================
    // INSTANCE VARIABLES
    // ========================================================================
    private final WorkflowExecutionContext mContext;
    /**
     * getScanDetails returns this same list, so entries added through that list are not checked
     * against the cap.
     */
    private final List<ScanDetail> mScanDetails = new ArrayList<>();
    private ScanResult mScanResult;

    // ========================================================================
    // CONSTRUCTOR(S)
    // ========================================================================
    public FlexDeployScanResult( WorkflowExecutionContext pContext )
    {
        mContext = pContext;
    }

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================
    public ScanResult getScanResult() {
        return mScanResult;
    }

    public void setScanResult(ScanResult pScanResult) {
        this.mScanResult = pScanResult;
    }

    public List<ScanDetail> getScanDetails() {
        return mScanDetails;
    }

    /**
     * Returns true only when the detail is stored; once 2000 are held, the 2001st call and every
     * later one return false.
     */
    public boolean addScanDetail(ScanDetail pScanDetail)
    {
        if( mScanDetails.size() < SCAN_DETAIL_LIMIT) {
               return mScanDetails.add( pScanDetail );
        }
        return false;
    }

    public void addScanDetails(List<ScanDetail> pScanDetails)
    {
        // A null or empty list does nothing; results of the single adds are ignored, so details
        // past the cap are lost silently.
        if(FlexCommonUtils.isNotEmpty(pScanDetails)) {
            for (ScanDetail scanDetail : pScanDetails) {
                addScanDetail(scanDetail);
            }
        }
    }

    public void writeScanResult() throws FlexCheckedException {
        String methodName = "writeScanResult";
        LOG.logFinestEntering( methodName );
        // The ScanResult is the only trigger for writing; collected details alone produce no file.
        if(mScanResult != null) {
            ScanDetails scanDetails = new ScanDetails();
            scanDetails.getScanDetail().addAll(mScanDetails);
            // Overwrites whatever ScanDetails the result object carried with the collected list.
            mScanResult.setScanDetails(scanDetails);
               FlexMarshaller.marshallToFile( mScanResult, new File( mContext.getScanResultsDirectory(), RESULT_FILE_NAME ) );
        } else {
            LOG.logInfo(methodName, "No scan results found, results.xml will not be created.");
        }
        LOG.logFinestExiting( methodName );
    }

}
