package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.externalprocess.ExternalProcess;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @see ExternalProcess for details. This is used where a native script or set
 *      of commands is needed in order to properly execute a series of commands
 *      and configuration in the local file system.
 * 
 */
public class ExternalProcessScriptRunner extends ExternalProcess
   {
   // =========================================
   // Fields...
   // =========================================
   private static final String CLZ_NAM = ExternalProcessScriptRunner.class.getName ( );
   private static final FlexLogger LOG = FlexLogger.getLogger ( CLZ_NAM );
 
   final List<String> mCommandsToRun;
   
   boolean mDestroyScript = false;
   
   File scriptFile;
   String fileName = "commands";
   
   
   // =========================================
   // Constructors...
   // =========================================
   /**
    * Runs the given commands in the specified location.
    * 
    * @param context
    * @param commandsToRun
    * @param pFile File path to where the scripts should be run.
    */
   public ExternalProcessScriptRunner (
         WorkflowExecutionContext context,
         List<String> commandsToRun,
         File pFile )
      {
      super(pFile);
      
      mCommandsToRun = commandsToRun;
      // The name becomes "commands.bat" on Windows and "commands.sh" elsewhere, in the context's
      // temp directory. Every runner sharing that temp directory writes to the same file.
      fileName = scriptWithExtension(fileName);      
      scriptFile = new File (context.getTempDirectory(), fileName);
      List<String> commands = new ArrayList<String>();
      // The process is only given the script's path. The commands themselves reach it solely
      // through the script written in execute.
      commands.add(scriptFile.getAbsolutePath ( ));
      
      setCommands ( commands );
      // Asks the base process to raise an exception when the process fails. Deletion in execute
      // still runs because it sits in a finally block.
      setThrowExceptionOnProcessFailure( true );
      }
   
   public ExternalProcessScriptRunner (
         WorkflowExecutionContext context,
         List<String> commandsToRun )
      {
      // Passes a null location to the base class.
      this ( context, commandsToRun, null );
      }
   
   
   // =========================================
   // Static Methods...
   // =========================================
   public static String scriptWithExtension(String scriptName)
      {
      // For example, "deploy" becomes "deploy.bat" on Windows and "deploy.sh" elsewhere.
      if (FlexCommonUtils.isWindows())
         scriptName = scriptName + ".bat";
      else
         scriptName = scriptName + ".sh";
      return scriptName;
      }
   
   public static String getCdCommand( String destinationPath )
      {
      String cdCommand = "cd ";
      // On Windows, "/d" lets cmd switch drives as well as folders, e.g. "cd /d "D:\my work"".
      // Elsewhere the result is "cd '/opt/my work'". The path is quoted, so a space stays in it.
      if (FlexCommonUtils.isWindows())
         cdCommand += "/d ";
      
      return cdCommand + (FlexCommonUtils.isWindows() ? "\"" + destinationPath + "\"" : "'" + destinationPath.replace("'", "'\\''") + "'");
      }
   
   
   // =========================================
   // Setter Methods...
   // =========================================
   /**
    * Used to specify whether or not this script should be deleted upon
    * completion.
    * 
    * @param destroyScript
    * @return
    */
   public ExternalProcessScriptRunner setDestroyScript(boolean destroyScript)
      {
      // Returns this runner so the call can be chained after the constructor.
      mDestroyScript = destroyScript;      
      return this;
      }
   
   
   // =========================================
   // Methods...
   // =========================================
   @Override
   public void execute ( )
      {
      final String methodName = "execute";
      
      try
         {
         // Write script file to temp directory
         new FlexWriteAsciiFile (scriptFile, mCommandsToRun).write ( );
         
         // Set execute permissions if necessary here.
         if (!FlexCommonUtils.isWindows())
            scriptFile.setExecutable(true);
         
         // Execute the script
         super.execute ( );
         } 
      finally
         {
         // Runs whether writing or running the script failed, so a destroyed script never outlives
         // the call.
         if (mDestroyScript)
            {
            LOG.logInfo (methodName, "Deleting the script.");
            scriptFile.delete ( );
            }
         }
      }
   }
