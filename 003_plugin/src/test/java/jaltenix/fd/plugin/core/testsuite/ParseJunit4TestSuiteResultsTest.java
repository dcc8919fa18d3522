/*
 * Tests ParseJunit4TestSuiteResults reading a JUnit XML report and writing results.xml to the test
 * results directory. The first test checks each case's name, status, duration in milliseconds and
 * message, and that a suite with no test cases still yields a row. The second test checks that a
 * report without a testsuites root, or text that is not XML, is refused with the same message.
 */
package jaltenix.fd.plugin.core.testsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jaltenix.fd.core.workflow.PluginRunner;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParseJunit4TestSuiteResultsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private WorkflowExecutionContext context() throws Exception {
        File wf = mTemp.newFile();
        Files.write(wf.toPath(), "project.name=App\nworkflow.type=TEST\n".getBytes(StandardCharsets.UTF_8));
        return PluginRunner.loadContext(wf);
    }

    /**
     * Wraps one report file with start and end times set to now, in the list form the parser
     * takes.
     */
    private List<TestResultFileDetails> report(String pXml) throws Exception {
        File file = mTemp.newFile();
        Files.write(file.toPath(), pXml.getBytes(StandardCharsets.UTF_8));
        TestResultFileDetails details = new TestResultFileDetails();
        details.setFile(file);
        details.setStartTime(Calendar.getInstance());
        details.setEndTime(Calendar.getInstance());
        return Collections.singletonList(details);
    }

    /**
     * Returns the text of the first descendant element with that name, or an empty string if there
     * is none, so absent fields compare as "".
     */
    private static String text(Element pParent, String pName) {
        NodeList nodes = pParent.getElementsByTagName(pName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    @Test
    public void readsStatusesNamesDurationsAndMessagesAndWritesResults() throws Exception {
        WorkflowExecutionContext ctx = context();
        ParseJunit4TestSuiteResults parser = new ParseJunit4TestSuiteResults(ctx);
        // Durations are given in seconds: 0.25, 0.5 and 0.125 become 250, 500 and 125 ms.
        parser.parseTestingToolResultFiles(report("<testsuites name=\"All\">\n"
            + "<testsuite name=\"Calc\" tests=\"4\" failures=\"1\" time=\"1.5\">\n"
            + "  <testcase name=\"adds\" time=\"0.25\"/>\n"
            + "  <testcase name=\"divides\" time=\"0.5\"><failure type=\"AssertionError\" message=\"m\">expected 2</failure></testcase>\n"
            + "  <testcase name=\"parses\" time=\"0.125\"><error type=\"NumberFormatException\" message=\"x\">bad number</error></testcase>\n"
            + "  <testcase name=\"waits\" time=\"3\"><skipped/></testcase>\n"
            + "</testsuite>\n"
            + "<testsuite name=\"Empty\" tests=\"0\" failures=\"0\" time=\"0.5\"/>\n"
            + "</testsuites>"));
        parser.writeTestResults();

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(ctx.getTestResultsDirectory(), "results.xml"));
        assertEquals("All", text(doc.getDocumentElement(), "testSuiteName"));
        List<String> cases = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName("testCase");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element tc = (Element) nodes.item(i);
            cases.add(text(tc, "name") + "|" + text(tc, "status") + "|" + text(tc, "duration") + "|" + text(tc, "message"));
        }
        // Names join suite and case as "Calc- adds". A failure's message is its type plus its
        // text, while an error gives only its text. The skipped case has no duration. The empty
        // suite yields "Empty-No testcase defined" with its suite time 0.5 reported as 500.
        assertEquals(Arrays.asList("Calc- adds|PASSED|250|", "Calc- divides|FAILED|500|AssertionError - expected 2",
            "Calc- parses|ERROR|125|bad number", "Calc- waits|SKIPPED||", "Empty-No testcase defined|PASSED|500|"), cases);
    }

    @Test
    public void fileThatIsNotAJunitReportFails() throws Exception {
        // The first content is a well-formed testsuite without the testsuites wrapper; both
        // contents must fail with the same message.
        for (String content : new String[]{"<testsuite name=\"Calc\" tests=\"1\"><testcase name=\"adds\"/></testsuite>", "not xml"}) {
            try {
                // Each content gets a new context from a fresh workflow file.
                new ParseJunit4TestSuiteResults(context()).parseTestingToolResultFiles(report(content));
                fail(content);
            } catch (FlexCheckedException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unable to parse junit results."));
            }
        }
    }
}
