/*
 * Holds the error code used when one or more plugin worker threads fail.
 */
package jaltenix.fd.plugin.core;

public class FlexDeployPluginCoreConstants
{
  public static final String PLUGIN_THREADS_FAILED = "FDCR-00050";
}
