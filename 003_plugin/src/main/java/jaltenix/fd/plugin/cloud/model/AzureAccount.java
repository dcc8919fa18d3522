/*
 * Holds the subscription, tenant, client id and client secret of one Azure account;
 * KubernetesExecute passes it with the CLI path to its Azure pre-execution step, which sets the
 * Azure context.
 */
package jaltenix.fd.plugin.cloud.model;

public class AzureAccount extends CloudAccount {
	private static final long serialVersionUID = -6019185873670366886L;
	
	private String mSubscriptionId;
	private String mTenantId;
	private String mClientId;
	private String mClientSecret;
	
	public String getSubscriptionId() {
		return mSubscriptionId;
	}
	public void setSubscriptionId(String pSubscriptionId) {
		mSubscriptionId = pSubscriptionId;
	}
	public String getTenantId() {
		return mTenantId;
	}
	public void setTenantId(String pTenantId) {
		mTenantId = pTenantId;
	}
	public String getClientId() {
		return mClientId;
	}
	public void setClientId(String pClientId) {
		mClientId = pClientId;
	}
	public String getClientSecret() {
		return mClientSecret;
	}
	public void setClientSecret(String pClientSecret) {
		mClientSecret = pClientSecret;
	}
	
	/**
	 * Only the client secret is masked; subscription, tenant and client id are printed as plain
	 * text, separated by colons.
	 */
	public String toString() {
		return this.getClass().getName() + "@" + System.identityHashCode(this) + "(" + mSubscriptionId + ":" + mTenantId + ":" + mClientId + ":ClientSecret - *****)";
	}
}
