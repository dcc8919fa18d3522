package jaltenix.fd.plugin.core.partial;

import jaltenix.fd.core.partial.pojo.DeployStatusEnum;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

/**
 * Holds the result status of the package object being processed.
 *
 */
public class PackageFunctions {
    // ========================================================================
    // INSTANCE VARIABLES
    // ========================================================================

    private DeployStatusEnum mDeployStatus = null;

    // ========================================================================
    // PUBLIC METHODS
    // ========================================================================

    public DeployStatusEnum getDeployStatus() {
        // Null until one of the setters below has run; each later call overwrites the earlier
        // status.
        return mDeployStatus;
    }

    public void setDeployStatus(DeployStatusEnum pDeployStatus) {
        mDeployStatus = pDeployStatus;
    }

    //----------------------------------------------------------------------------

    /**
     * Allows for the object to be marked as successfully processed.
     *
     * @throws FlexCheckedException
     */
    public void setObjectResultStatusSuccess() throws FlexCheckedException {
        // The result-status setters declare FlexCheckedException, but none of their bodies here
        // throws it.
        mDeployStatus = DeployStatusEnum.SUCCESS;
    }

    //----------------------------------------------------------------------------

    /**
     * Allows for the object processing to be marked as failed.
     *
     * @throws jaltenix.ff.common.core.exceptions.FlexCheckedException
     */
    public void setObjectResultStatusFailed() throws FlexCheckedException {
        mDeployStatus = DeployStatusEnum.FAILED;
    }

    //----------------------------------------------------------------------------

    /**
     * Allows for the object to be flagged as skipped.
     *
     * @throws jaltenix.ff.common.core.exceptions.FlexCheckedException
     */
    public void setObjectResultStatusSkipped() throws FlexCheckedException {
        mDeployStatus = DeployStatusEnum.SKIPPED;
    }

    //----------------------------------------------------------------------------

    /**
     * Allows for the object to be flagged as not attempted.
     *
     * @throws jaltenix.ff.common.core.exceptions.FlexCheckedException
     */
    public void setObjectResultStatusNotAttempted() throws FlexCheckedException {
        mDeployStatus = DeployStatusEnum.NOT_ATTEMPTED;
    }

    //----------------------------------------------------------------------------

    /**
     * Allows for the object to be flagged as ignored or unknown status.
     *
     * @throws jaltenix.ff.common.core.exceptions.FlexCheckedException
     */
    public void setObjectResultStatusIgnore() throws FlexCheckedException {
        // "Ignore" maps to UNKNOWN; there is no separate ignored status, so ignored and unknown
        // objects cannot be told apart.
        mDeployStatus = DeployStatusEnum.UNKNOWN;
    }
}
