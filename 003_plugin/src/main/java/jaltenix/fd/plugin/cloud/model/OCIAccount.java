/*
 * Holds the OCI login details of one account: tenant, OCID, private key path, key fingerprint, key
 * passphrase and region; KubernetesExecute passes it with the CLI path to its OCI pre-execution
 * step, which sets the login environment variables.
 */
package jaltenix.fd.plugin.cloud.model;

public class OCIAccount extends CloudAccount {
	private static final long serialVersionUID = -6019185873670366886L;
	
	private String mTenantId;
	private String mOcid;
	private String mPrivateKeyPath;
	private String mFingerPrint;
	private String mPrivateKeyPassPhrase;
	private String mRegion;
	
	public String getTenantId() {
		return mTenantId;
	}
	public void setTenantId(String pTenantId) {
		this.mTenantId = pTenantId;
	}
	public String getOcid() {
		return mOcid;
	}
	public void setOcid(String pOcid) {
		this.mOcid = pOcid;
	}
	public String getPrivateKeyPath() {
		return mPrivateKeyPath;
	}
	public void setPrivateKeyPath(String pPrivateKeyPath) {
		this.mPrivateKeyPath = pPrivateKeyPath;
	}
	public String getFingerPrint() {
		return mFingerPrint;
	}
	public void setFingerPrint(String pFingerPrint) {
		this.mFingerPrint = pFingerPrint;
	}
	public String getPrivateKeyPassPhrase() {
		return mPrivateKeyPassPhrase;
	}
	public void setPrivateKeyPassPhrase(String pPrivateKeyPassPhrase) {
		this.mPrivateKeyPassPhrase = pPrivateKeyPassPhrase;
	}
	
	public String getRegion() {
		return mRegion;
	}
	
	public void setRegion(String pRegion) {
		this.mRegion = pRegion;
	}
	
	/**
	 * Masks the OCID, private key path and passphrase with asterisks while printing tenant,
	 * fingerprint and region in clear; the output ends with a colon just before the closing
	 * parenthesis.
	 */
	@Override
	public String toString() {
		return this.getClass().getName() + "@" + System.identityHashCode(this) + "(" + mTenantId + ":Ocid - *****:PrivateKeyPath - *****:" + mFingerPrint + ":mPrivateKeyPassPhrase - *****:" + mRegion + ":)";
	}
}
