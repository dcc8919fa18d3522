/*
 * Major version constants, highest first; each prints as its constant name, such as "v21".
 */
package jaltenix.fd.plugin.core.model;

public enum NodeVersion {
    v21,
	v20,
    v18,
	v16,
	v14,
	v13,
	v12,
	v11,
	v10,
	v8,
    v6,
    v4
}
