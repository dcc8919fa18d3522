/*
 * String keys that identify a package object's values to the framework. Each constant's value
 * matches its name, except FILE_PROCESSING_OUTPUT, whose value is "FILE_PROCESSING_STATUS", so
 * lookups must use that string.
 */
package jaltenix.fd.plugin.core.partial;

/**
 * Constants used to identify that package object to the framework.
 *
 */
public class PackageObjectVariableNames {
    public static final String OBJECT_TYPE_CODE = "OBJECT_TYPE_CODE";
    public static final String PROJECT_TYPE = "PROJECT_TYPE";

    public static final String SOURCE_FILE = "SOURCE_FILE";
    public static final String FILE_PATH = "FILE_PATH";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String FILE_PATH_PREFIX = "FILE_PATH_PREFIX";
    public static final String FILE_EXTENSION = "FILE_EXTENSION";
    public static final String FILE_SCM_REVISION = "FILE_SCM_REVISION";
    public static final String FILE_HASH = "FILE_HASH";

    public static final String FILE_PROCESSING_OUTPUT = "FILE_PROCESSING_STATUS";
}
