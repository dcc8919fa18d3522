/*
 * Checks that the script builder indents lines by two spaces per level and rejects an indent below
 * zero.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexInternalException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FlexScriptBuilderTest {

	@Test
	public void indentsLinesAndRefusesIndentBelowZero() {
		FlexScriptBuilder builder = new FlexScriptBuilder();
		builder.append("if x:");
		builder.increaseIndent();
		builder.append("y()");
		builder.decreaseIndent();
		builder.append("z()");
		assertEquals("if x:\n  y()\nz()\n", builder.getCompleteScript());
		try {
			// The indent is back at zero here, so one more decrease asks for -1.
			builder.decreaseIndent();
			fail();
		} catch (FlexInternalException e) {
			assertEquals("Invalid indent for Script - -1", e.getMessage());
		}
	}
}
