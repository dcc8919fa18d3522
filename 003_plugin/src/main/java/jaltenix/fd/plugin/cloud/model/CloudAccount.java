/*
 * Serializable base shared by the cloud account models; areEqual hands comparison to
 * FlexCommonUtils.
 */
package jaltenix.fd.plugin.cloud.model;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;

public abstract class CloudAccount implements Serializable {
	
	protected boolean areEqual(Object pObject1, Object pObject2) {
		return FlexCommonUtils.areEqual(pObject1, pObject2);
	}
	
}
