// Stand-in for the server's plug-in API: the deploy status of one package object.
package jaltenix.fd.core.partial.pojo;

public enum DeployStatusEnum {
    SUCCESS,
    FAILED,
    SKIPPED,
    UNKNOWN,
    NOT_ATTEMPTED,
    ENDPOINT_SKIPPED
}
