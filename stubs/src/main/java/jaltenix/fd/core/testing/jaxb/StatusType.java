// Stand-in for the server's plug-in API: the status of one test case.
package jaltenix.fd.core.testing.jaxb;

public enum StatusType {
    PASSED,
    FAILED,
    ERROR,
    SKIPPED
}
