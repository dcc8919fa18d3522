/*
 * Holds the access key, secret key and region of one AWS account; KubernetesExecute fetches one by
 * account code and hands it to its AWS pre-execution step.
 */
package jaltenix.fd.plugin.cloud.model;

public class AWSAccount extends CloudAccount {
	private static final long serialVersionUID = -6019185873670366886L;
	
	private String mAccessKey;
	private String mSecretAccessKey;
	private String mRegion;


	public String getAccessKey() {
		return mAccessKey;
	}
	public void setAccessKey(String pAccessKey) {
		mAccessKey = pAccessKey;
	}
	public String getSecretAccessKey() {
		return mSecretAccessKey;
	}
	public void setSecretAccessKey(String pSecretAccessKey) {
		mSecretAccessKey = pSecretAccessKey;
	}
	public String getRegion() {
		return mRegion;
	}
	public void setRegion(String pRegion) {
		mRegion = pRegion;
	}


	/**
	 * Masks the secret key with asterisks, so printing this object shows only the identity hash,
	 * access key and region.
	 */
	public String toString() {
		return this.getClass().getName() + "@" + System.identityHashCode(this) + "(" + mAccessKey + ":" + mRegion + ":SecretAccessKey - *****)";
	}
}
