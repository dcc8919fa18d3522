package jaltenix.fd.plugin.core;

@SuppressWarnings("unused")
public class FlexDeployPluginCoreProperties
{
  // A convenience variable that plugins can use to access
  // the wf context object.
  public static final String WF_CONTEXT_WRAPPER_VAR_NAME = "wfcontext";
  /**
   * Message codes. Each constant name carries its code, so names stay distinct even where the
   * description repeats.
   */
  public static final String FDPCO_00251_FPC_EXE__UNABLE_TO_WRITE_SCRIPT_FILE = "FDPCO-00251";
  public static final String FDPCO_00254_FPC_EXE__UNABLE_TO_WRITE_SCRIPT_FILE = "FDPCO-00254";
  public static final String FDPCO_00256_FPC__DOS_TO_UNIX_FAILED = "FDPCO-00256";
  public static final String FDPCO_00257_SCRIPT_EXE__DESTRUCTIVE_STATEMENT = "FDPCO-00257";
}
