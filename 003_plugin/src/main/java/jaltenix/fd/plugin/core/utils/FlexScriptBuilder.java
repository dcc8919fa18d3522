package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexInternalException;

/**
 * Utility class that allows you to easily build scripts with the correct indentation.
 */
public class FlexScriptBuilder {
	
	private static final String	ONE_INDENT	= "  ";

	private int								mCurrentIndent	= 0;

	private StringBuilder mScript		  = new StringBuilder("");

	public String getCompleteScript() {
		return mScript.toString();
	}

	public void increaseIndent() {
		mCurrentIndent ++;
	}

	public void decreaseIndent() {
		mCurrentIndent --;

		// The decrement happens before the check, so after this throw the counter stays at -1.
		if (mCurrentIndent < 0) {
			throw new FlexInternalException("Invalid indent for Script - " + mCurrentIndent);
		}
	}

	/**
	 * Appends a line to the script.
	 */
	public void append(final String sc) {
		// Two spaces per level, so level 2 gives four spaces. Every line ends with "\n" whatever
		// the platform.
		mScript.append(indentString());
		mScript.append(sc);
		mScript.append("\n");
	}

	/**
	 * Creates the indentation for the given line, based on {#mCurrentIndent}.
	 */
	private String indentString() {
		String indentString = "";
		for (int i = 0; i < mCurrentIndent; i++) {
			indentString += ONE_INDENT;
		}

		return indentString;
	}
}
