/*
 * Version constants; toString swaps underscores for dots, so v1_3_2 prints "v1.3.2".
 */
package jaltenix.fd.plugin.core.model;

public enum GruntCLIVersion {
    v1_3_2,
    v1_2_0,
    v1_1_0,
    v1_0_1,
    v0_1_13;

    @Override
    public String toString() {
        return this.name().replaceAll("_", ".");
    }
}
