// Stand-in for the deployment server's plug-in API (the server itself is absent).
package jaltenix.fd.core.enums;

/**
 * Source-control types a build can check out from; the names appear in the FDBLD_<SCM>_... properties.
 */
public enum SCMTypeEnum
{
  SVN,
  PERF,
  GIT,
  TFVC,
  CVS,
  PVCS,
  FILE,
  SURROUND
}
