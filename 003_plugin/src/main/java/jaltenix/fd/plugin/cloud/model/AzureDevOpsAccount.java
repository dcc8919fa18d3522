/*
 * Holds an Azure DevOps organization and its personal access token as a serializable CloudAccount.
 */
package jaltenix.fd.plugin.cloud.model;

public class AzureDevOpsAccount extends CloudAccount{
	
	private String mOrganization;
	private String mPersonalAccessToken;
	
	public String getOrganization() {
		return mOrganization;
	}
	public void setOrganization(String pOrganization) {
		this.mOrganization = pOrganization;
	}
	public String getPersonalAccessToken() {
		return mPersonalAccessToken;
	}
	public void setPersonalAccessToken(String pPersonalAccessToken) {
		this.mPersonalAccessToken = pPersonalAccessToken;
	}
	
	/**
	 * Prints the organization but masks the token with asterisks, so logging the object does not
	 * reveal it.
	 */
	@Override
	public String toString() {
		return this.getClass().getName() + "@" + System.identityHashCode(this) + "(" + mOrganization + ": Personal Access Token - *****)";
	}
}
