/*
 * Holds a GCP project id and the key file's content; KubernetesExecute hands it with the CLI path
 * to its GCP pre-execution step.
 */
package jaltenix.fd.plugin.cloud.model;

public class GCPAccount extends CloudAccount {
	private static final long serialVersionUID = -6019185873670366886L;
	
	private String mProjectId;
	private String mKeyFile;

	public String getProjectId() {
		return mProjectId;
	}
	
	public void setProjectId(String pProjectId) {
		this.mProjectId = pProjectId;
	}
	
	public String getKeyFileContent() {
		return mKeyFile;
	}
	
	public void setKeyFileContent(String pKeyFile) {
		this.mKeyFile = pKeyFile;
	}
	
	/**
	 * Prints the project id and masks the key content with asterisks.
	 */
	public String toString() {
		return this.getClass().getName() + "@" + System.identityHashCode(this) + "(" + mProjectId + "KeyFile - *****)";
	}
}
