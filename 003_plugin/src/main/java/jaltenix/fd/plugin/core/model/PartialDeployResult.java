/*
 * Tracks the deploy status and timing of each project object in a partial deploy and writes the
 * outcome to results.xml. The constructor seeds one result per package object from the workflow
 * context, keyed by project object id; the update and start-time methods then change those
 * entries, and any id that was never seeded throws. writeXml stamps the overall end time at the
 * moment it is called, so changes made after it are not in the file unless it is called again.
 */
package jaltenix.fd.plugin.core.model;

import jaltenix.fd.core.partial.pojo.DeployObjectResult;
import jaltenix.fd.core.partial.pojo.DeployResult;
import jaltenix.fd.core.partial.pojo.DeployStatusEnum;
import jaltenix.fd.core.partial.pojo.PackageObject;
import jaltenix.fd.core.partial.pojo.ProjectObject;
import jaltenix.fd.core.partial.util.DeployResultsXMLUtil;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.fd.plugin.core.utils.FlexWriteAsciiFile;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Partial Deploy Result. Contains both the result object, plus what is
 * needed to write/create the results.xml file.
 */
public class PartialDeployResult
{
    private final DeployResult mDeployResult;
    /**
     * Insertion-ordered so results.xml lists objects in the order the context supplied them; the
     * map is returned live by getDeployResultsMap.
     */
    private final Map<Long, DeployObjectResult> mDeployResultMap;
    private final File mObjectResultsDirectory;

    public PartialDeployResult(WorkflowExecutionContext pContext)
    {
        this(pContext, DeployStatusEnum.NOT_ATTEMPTED);
    }

    public PartialDeployResult(WorkflowExecutionContext pContext, DeployStatusEnum pInitialStatus)
    {
        mDeployResult = new DeployResult();
        mDeployResult.setStartTime(Calendar.getInstance());
        mDeployResultMap = new LinkedHashMap<Long, DeployObjectResult>();
        mObjectResultsDirectory = new File(pContext.getObjectResultsDirectory());
        // initialize map with all objects, and with initial status.
        for (PackageObject po : pContext.getPackageObjects())
        {
            this.addPackageObject(po, pInitialStatus);
        }
    }

    public Map<Long, DeployObjectResult> getDeployResultsMap()
    {
        return mDeployResultMap;
    }

    public void addPackageObject(PackageObject pPo, DeployStatusEnum pInitialStatus)
    {
        // Keyed by project object id, not package object id, so a second package object for the
        // same project object replaces the first entry while keeping its original position.
        Long id = pPo.getProjectObject().getProjectObjectId();
        DeployObjectResult dor = new DeployObjectResult();
        dor.setPackageObjectId(pPo.getPackageObjectId());
        dor.setProjectObjectId(pPo.getProjectObject().getProjectObjectId());
        dor.setStatus(pInitialStatus);
        mDeployResultMap.put(id, dor);
    }

    public void updateStatusForPackageObject(PackageObject pPo, DeployStatusEnum pStatus)
            throws FlexCheckedException
    {
        this.updateStatusForProjectObject(pPo.getProjectObject(), pStatus);
    }

    public void updateStatusForProjectObject(ProjectObject pPo, DeployStatusEnum pStatus)
            throws FlexCheckedException
    {
        this.updateStatusForProjectObjectId(pPo.getProjectObjectId(), pStatus);
    }

    private void updateStatusForProjectObjectId(Long pProjectObjectId, DeployStatusEnum pStatus)
            throws FlexCheckedException
    {
        // Both status and end time change here, so calling this marks the object as finished now;
        // updating a status twice moves the end time to the later call.
        DeployObjectResult dor = mDeployResultMap.get(pProjectObjectId);
        if (dor != null)
        {
            dor.setStatus(pStatus);
            dor.setEndTime(Calendar.getInstance());
            return;
        }
        throw new FlexCheckedException("ProjectObjectID " + pProjectObjectId + " was not found.");
    }

    public void setStartTimeForPackageObject(PackageObject pPo) throws FlexCheckedException
    {
        this.setStartTimeForProjectObject(pPo.getProjectObject());
    }

    public void setStartTimeForProjectObject(ProjectObject pPo)
            throws FlexCheckedException
    {
        this.setStartTimeForProjectObjectId(pPo.getProjectObjectId());
    }

    private void setStartTimeForProjectObjectId(Long pProjectObjectId)
            throws FlexCheckedException
    {
        // Only the start time is touched; the status stays whatever was set at seeding or by an
        // update.
        DeployObjectResult dor = mDeployResultMap.get(pProjectObjectId);
        if (dor != null)
        {
            dor.setStartTime(Calendar.getInstance());
            return;
        }
        throw new FlexCheckedException("ProjectObjectID " + pProjectObjectId + " was not found.");
    }

    public void writeXml() throws FlexCheckedException
    {
        mDeployResult.setEndTime(Calendar.getInstance());
        // A new list is built from the map values on each call, so the DeployResult gets the
        // entries in map order.
        mDeployResult.setDeployObjects(new ArrayList<DeployObjectResult>(mDeployResultMap.values()));

        String lXMLString = DeployResultsXMLUtil.singleton().marshal(mDeployResult);
        // The file name is fixed as results.xml inside the object results directory taken from the
        // context.
        new FlexWriteAsciiFile(new File(mObjectResultsDirectory, "results.xml"), lXMLString).write();
    }
}
