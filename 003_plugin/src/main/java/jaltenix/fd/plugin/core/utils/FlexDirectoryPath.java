package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder resolving a folder from a plugin value, relative to whichever prefix the last
 * use...Directory call chose.
 */
public class FlexDirectoryPath
   {

   private WorkflowExecutionContext mWorkflowExecutionContext;
   private File                     mPrefix;
   private String                   mSuffix;
   private String                   mFileExtension;

   public FlexDirectoryPath(WorkflowExecutionContext pWorkflowExecutionContext)
      {
      mWorkflowExecutionContext = pWorkflowExecutionContext;
      }

   /**
    * Returns the starting directory itself when no file extension is set, otherwise
    * the parent directories of all files with that extension found beneath it.
    * 
    * @return
    */
   public List<File> getDirectoryPaths()
      {
      List<File> folders = new ArrayList<File> ( );
      File startingFolder = getStartingDirectoryPath ( );
      if (FlexCommonUtils.isEmpty ( mFileExtension ))
         {
         folders.add ( startingFolder );
         }
      else
         {
         List<File> matches = new FlexFindFiles ( startingFolder ).withExtension ( mFileExtension ).find ( );
         for ( File match : matches )
            {
            // One entry per matching file, so several matches in one folder give repeated parents.
            folders.add ( match.getParentFile ( ) );
            }
         }
      return folders;
      }

   /**
    * Will return the first found path if you are expecting only 1 result
    * 
    * @return
    */
   public File getDirectoryPathAsFile()
      {
      List<File> list = getDirectoryPaths ( );
      if (FlexCommonUtils.isNotEmpty ( list ))
         return list.get ( 0 );
      // Null when no matching file was found.
      return null;
      }

   /**
    * Uses the value as is when it is absolute, otherwise resolves it against the prefix.
    */
   private File getStartingDirectoryPath()
      {
      FlexFileName util = null;
      // An empty value counts as relative and resolves to the prefix itself. Without a prefix, a
      // relative "x" becomes File.separator + "x", e.g. "/x" on Unix.
      if (FileDirPathUtils.isAbsolutePath ( mSuffix ))
         util = new FlexFileName ( mSuffix );
      else
         util = new FlexFileName ( mPrefix ).append ( mSuffix );
      
      return util.asFile ( );
      }

   /**
    * Will return the first found path if you are expecting only 1 result
    * 
    * @return
    */
   public String getDirectoryPathAsString()
      {
      File path = getDirectoryPathAsFile ( );
      if (path != null)
         return path.getAbsolutePath ( );
      return null;
      }

   /**
    * 
    * The name of the folder or the absolute path to search in.
    * 
    * @param pValue
    * @return
    */
   public FlexDirectoryPath setPluginInputOrPropertyValue( String pValue )
      {
      mSuffix = pValue;
      return this;
      }

   /**
    * The file extension of files whose parent folders should be found beneath the starting path.
    * 
    * @param pExtension
    * @return
    */
   public FlexDirectoryPath setApplicationOrProjectFileExtension( String pExtension )
      {
      mFileExtension = pExtension;
      return this;
      }

   /**
    * If the subpaths are your ARTIFACTS folder hierarchy
    * 
    */
   public FlexDirectoryPath useArtifactsDirectory()
      {
      // Each use...Directory call replaces the prefix; the last one wins.
      mPrefix = new File ( this.mWorkflowExecutionContext.getArtifactsDirectory ( ) );
      return this;
      }

   /**
    * If the subpaths are your INTERNAL folder hierarchy
    * 
    */
   public FlexDirectoryPath useInternalDirectory()
      {
      mPrefix = new File ( this.mWorkflowExecutionContext.getInternalDirectory ( ) );
      return this;
      }

   /**
    * If the subpaths are in your TEMP folder
    * 
    */
   public FlexDirectoryPath useTempDirectory()
      {
      mPrefix = new File ( this.mWorkflowExecutionContext.getTempDirectory ( ) );
      return this;
      }

   /**
    * If the subpaths are relative to the current WORKING DIRECTORY
    * 
    */
   public FlexDirectoryPath useWorkingDirectory()
      {
      mPrefix = new File ( this.mWorkflowExecutionContext.getWorkingDirectory ( ) );
      return this;
      }

   }
