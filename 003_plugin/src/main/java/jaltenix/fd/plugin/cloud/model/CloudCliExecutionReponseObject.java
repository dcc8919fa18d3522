/*
 * Result of one cloud CLI run: a response code, message and error text, set only by the
 * constructor and read through getters, as no setters are declared here.
 */
package jaltenix.fd.plugin.cloud.model;

import jaltenix.ff.common.core.pojos.BasePOJO;

public class CloudCliExecutionReponseObject extends BasePOJO {
	private static final long serialVersionUID = -6019185873670366886L;
	
	private int respCode;
	private String respMsg;
	private String respError;

	public CloudCliExecutionReponseObject(int respCode, String respMsg, String respError) {
		this.respCode = respCode;
		this.respMsg = respMsg;
		this.respError = respError;
		
	}
	public int getRespCode() {
		return respCode;
	}
	public String getRespMsg() {
		return respMsg;
	}
	public String getRespError() {
		return respError;
	}
	

	/**
	 * Unlike the account models, nothing is masked here: code, message and error are all printed,
	 * separated by colons.
	 */
	@Override
	public String toString() {
		return this.getClass().getName() + "@" + System.identityHashCode(this) + " (" + getRespCode() + ":" + getRespMsg() + ":"+ getRespError() + ")"; 
	}
}
