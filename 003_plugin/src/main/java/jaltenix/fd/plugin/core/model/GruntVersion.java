/*
 * Version constants; toString swaps underscores for dots, so v0_4_5 prints "v0.4.5".
 */
package jaltenix.fd.plugin.core.model;

public enum GruntVersion {
    v1_3_0,
    v1_2_1,
	v1_1_0,
	v1_0_4,
	v0_4_5;

	@Override
	public String toString() {
		return this.name().replaceAll("_", ".");
	}
}
