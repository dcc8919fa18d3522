package jaltenix.fd.plugin.core.datafix;

/**
 * Configuration definition for data fix operation
 * 
 */
public class DataFixConfig {

    /* Member variables */
    private String mUser;
    /**
     * Any of user, password or URL may stay null. ExecuteDataFix then requires the data fix XML to
     * name a property that supplies that value instead.
     */
    private String mPassword;
    private String mUrl;
    /**
     * This holds the complete XML text, not a file path. The XSD check and JAXB unmarshalling both
     * read directly from this string.
     */
    private String mXml;

    /* Methods */

    /**
     * @constructor
     */
    public DataFixConfig() {
    }

    /**
     * @constructor
     * 
     * @param pUser
     *            - user id for db connection
     * 
     * @param pPassword
     *            - password for db connection
     * 
     * @param pUrl
     *            - db connection string
     * 
     * @param pXml
     *            - complete String contents of xml file
     */
    public DataFixConfig(String pUser, String pPassword, String pUrl, String pXml) {
        // Values are stored as given, with no checks; nulls and empty strings are accepted here.
        this.mUser = pUser;
        this.mPassword = pPassword;
        this.mUrl = pUrl;
        this.mXml = pXml;
    }

    /**
     * @return The user name for database connection
     */
    public String getUser() {
        return mUser;
    }

    /**
     * @param pUser
     *            - user id for db connection
     */
    public void setUser(String pUser) {
        this.mUser = pUser;
    }

    /**
     * @return The password for database connection
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * @param pPassword
     *            - password for db connection
     */
    public void setPassword(String pPassword) {
        this.mPassword = pPassword;
    }

    /**
     * @return String - URL for database connection
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @param pUrl
     *            - db connection string
     */
    public void setUrl(String pUrl) {
        this.mUrl = pUrl;
    }

    /**
     * @return String - XML contents
     */
    public String getXml() {
        return mXml;
    }

    /**
     * @param pXml
     *            - complete String contents of xml file
     */
    public void setXml(String pXml) {
        this.mXml = pXml;
    }
}
