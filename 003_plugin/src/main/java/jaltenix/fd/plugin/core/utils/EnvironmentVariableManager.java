/*
 * Builds the environment-variable lists passed to external processes from a workflow context's
 * properties, through a new ContextPropertyUtil for each public call. The current-instance view
 * gathers project, metadata, system, input and current-instance properties in that order. The full
 * environment either takes all properties or, when instances are named, extends that view with
 * those instances. It can then drop secure entries.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.utils.ContextPropertyUtil;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.externalprocess.EnvironmentKeyValue;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages environment variables for External Processes
 *
 */
public class EnvironmentVariableManager
{
  private EnvironmentVariableManager()
  {
  }

  public static List<EnvironmentKeyValue> getCurrentInstanceEnvironment( WorkflowExecutionContext pContext )
  {
    ContextPropertyUtil cpu = new ContextPropertyUtil( pContext );

    // The one-argument form always includes the prefixed current-instance properties as well.
    return getCurrentInstanceEnvironment( cpu, true );
  }

  public static List<EnvironmentKeyValue> getCurrentInstanceEnvironment( WorkflowExecutionContext pContext, boolean pAlsoPrefixedCurrentInstance )
  {
    ContextPropertyUtil cpu = new ContextPropertyUtil( pContext );

    return getCurrentInstanceEnvironment( cpu, pAlsoPrefixedCurrentInstance );
  }

  private static List<EnvironmentKeyValue> getCurrentInstanceEnvironment( ContextPropertyUtil pContextPropertyUtil,
      boolean pAlsoPrefixedCurrentInstance )
  {
    // Sources are appended, not merged, so a key supplied by several sources appears once per
    // source, in this order.
    List<EnvironmentKeyValue>  newEnvironment = new ArrayList<>();

    newEnvironment.addAll( pContextPropertyUtil.getProjectProperties());
    newEnvironment.addAll( pContextPropertyUtil.getMetaDataProperties());
    newEnvironment.addAll( pContextPropertyUtil.getSysEnvProperties());
    newEnvironment.addAll( pContextPropertyUtil.getInputs());
    if ( pAlsoPrefixedCurrentInstance ) {

      // When requested, the prefixed current-instance properties go in before the unprefixed ones.
      newEnvironment.addAll( pContextPropertyUtil.getCurrentInstanceProperties( true ));
    }

    newEnvironment.addAll( pContextPropertyUtil.getCurrentInstanceProperties( false ));

    return newEnvironment;
  }

  public static List<EnvironmentKeyValue> getFullEnvironment( final WorkflowExecutionContext pContext, final boolean pNoSecureVariables, final String pRestrictEnvironment )
  {
    List<EnvironmentKeyValue> environment;
    ContextPropertyUtil cpu = new ContextPropertyUtil( pContext );

    if ( FlexCommonUtils.isNotEmpty( pRestrictEnvironment )) {

      List<EnvironmentKeyValue> newEnvironment = getCurrentInstanceEnvironment( cpu, true );
      List<String> requestedInstances = FlexCommonUtils.toList( pRestrictEnvironment );
      String currentInstance = pContext.getInstance().getCode();

      for ( String instance : requestedInstances ) {

        // The current instance is skipped because its properties are already in the list from
        // getCurrentInstanceEnvironment.
        if ( !instance.equals( currentInstance )) {

          newEnvironment.addAll( cpu.getInstanceProperties( instance, true ));
        }
      }

      environment = newEnvironment;
    }
    else {

      // With no restriction, every property the utility provides is used.
      environment = cpu.getAllProperties();
    }

    // Runs after either branch and builds a new list holding only entries whose isSecure is false.
    if ( pNoSecureVariables ) {

      List<EnvironmentKeyValue> newEnvironment = new ArrayList<>();

      for ( EnvironmentKeyValue envKeyValue : environment ) {

        if ( !envKeyValue.isSecure()) {

          newEnvironment.add( envKeyValue );
        }
      }

      environment = newEnvironment;
    }

    return environment;
  }

}
