/*
 * Unchecked exception that adds no state or behaviour; each of its three constructors hands a
 * message, a cause, or both straight to the parent.
 */
package jaltenix.fd.plugin.core.exceptions;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

public class FlexXPathException extends FlexRuntimeException {
	private static final long serialVersionUID = -822579244764307097L;

	public FlexXPathException(String message) {
		super(message);
	}

	public FlexXPathException(Throwable throwable) {
		super(throwable);
	}

	public FlexXPathException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
