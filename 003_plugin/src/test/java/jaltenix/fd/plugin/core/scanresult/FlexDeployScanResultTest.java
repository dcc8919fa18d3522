/*
 * Tests that FlexDeployScanResult collects scan details before any ScanResult is set, and writes
 * results.xml to the scan results directory only once one is set. Details added earlier are kept,
 * so the written file holds all three.
 */
package jaltenix.fd.plugin.core.scanresult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import jaltenix.fd.core.scanning.jaxb.ScanDetail;
import jaltenix.fd.core.scanning.jaxb.ScanResult;
import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlexDeployScanResultTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void writesScanResultWithDetailsOnlyOnceOneIsSet() throws Exception {
        File wf = mTemp.newFile();
        Files.write(wf.toPath(), "project.name=App\nworkflow.type=BUILD\n".getBytes(StandardCharsets.UTF_8));
        WorkflowExecutionContext ctx = PluginRunner.loadContext(wf);
        File results = new File(ctx.getScanResultsDirectory(), "results.xml");

        FlexDeployScanResult scan = new FlexDeployScanResult(ctx);
        scan.addScanDetail(new ScanDetail());
        scan.addScanDetails(Arrays.asList(new ScanDetail(), new ScanDetail()));
        scan.writeScanResult();
        // Nothing is written while the scan result is unset.
        assertFalse(results.exists());

        scan.setScanResult(new ScanResult());
        scan.writeScanResult();
        // One detail from addScanDetail and two from addScanDetails give three scanDetail
        // elements.
        assertEquals(3, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(results)
            .getElementsByTagName("scanDetail").getLength());
    }
}
