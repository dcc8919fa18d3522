package jaltenix.fd.plugin.core.operations;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes a WLST python script made of the given commands.
 */
public class WLSTShellExecute extends AbstractWLSTShellExecute {

	private List<String> mScriptCommands = new ArrayList<String>();
	private String mPythonFileName;

	public WLSTShellExecute() {
		super();
		// Adds the shared utility functions and prints the generated Python code instead of the
		// wrapping shell script.
		super.setAddUtilityFunctions(true);
		super.setPrintScriptCode(false);
		super.setPrintPythonScriptCode(true);
	}

	@Override
	protected String getPythonFileName() {
		// Falls back to fdsimplewlst.py when no name was set or it was set to an empty string.
		if (FlexCommonUtils.isNotEmpty(mPythonFileName)) {
			return mPythonFileName;
		}
		return "fdsimplewlst.py";
	}

	/**
	 * Set the PythonFileName for this object.
	 *
	 * @param pPythonFileName
	 *            the filename
	 */
	public void setPythonFileName(String pPythonFileName) {
		mPythonFileName = pPythonFileName;
	}

	/**
	 * Returns the script commands for this object.
	 *
	 * @return the set of commands requested for this Script
	 */
	@Override
	protected List<String> getPythonCommands() {
		return mScriptCommands;
	}

	/**
	 * Use this method to set the script for this object using a list
	 *
	 * @param pScriptCommands
	 *            scriptCommands
	 */
	public void setPythonCommands(List<String> pScriptCommands) {
		mScriptCommands = pScriptCommands;
	}

	/**
	 * Use this method to set the script for this object.
	 *
	 * @param pScript
	 *            the script text.
	 */
	public void setPythonCommands(String pScript) {
		try {
			// getBytes and InputStreamReader both use the platform default charset, so the text
			// comes back as it was.
			// The lines replace any earlier commands and never go into a list a caller gave.
			mScriptCommands = new ArrayList<String>();
			InputStream is = new ByteArrayInputStream(pScript.getBytes());
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bfr = new BufferedReader(isr);
			String line = bfr.readLine();
			while (line != null) {
				mScriptCommands.add(line);
				line = bfr.readLine();
			}
		} catch (IOException ioe) {
			// Reading from memory does not do I/O, but readLine declares IOException, so it is
			// wrapped unchecked.
			throw new FlexRuntimeException("Unknown exception while parsing WLST script.", ioe);
		}
	}

	@Override
	public void validate() throws FlexCheckedException {
	}

}
