package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * @see FlexFileName
 */
public class FileDirPathUtils
   {

   /**
    * @see FlexFileName
    */
   public static String verify(String filePath, String filePathToPrefixIfRelative)
      {
      // Don't just assume that file path being passed are absolute file paths
      // If they are relative, modify them to be absolute paths
      
      if(isAbsolutePath(filePath))
         return filePath;
      else
         {
         // Prepending the artifactDirectoryPath to filePath to make it absolute
         FlexFileName artifactDirectoryPathName = new FlexFileName(filePathToPrefixIfRelative);
         // For example, "lib/a.jar" with prefix "/opt/art" gives "/opt/art/lib/a.jar". An empty
         // filePath counts as relative and is ignored by append, so the result is the absolute
         // prefix itself.
         artifactDirectoryPathName.append(filePath);
         return artifactDirectoryPathName.getFullName();
         }
      }

   /**
    * @see FlexFileName
    */
   public static String toAbsolutePathIfNecessary(String filePath, String filePathToPrefixIfRelative)
      {
      // Same as verify.
      return verify(filePath, filePathToPrefixIfRelative);
      }

   /**
    * @see FlexFileName
    */
   public static Boolean isAbsolutePath(String pFilePath)
      {
      // An empty or null path counts as relative, so it is never absolute.
      return !isRelativePath(pFilePath);
      }

   /**
    * @see #isAbsolutePath, FlexFileName
    */
   public static Boolean isRelativePath(String filePath)
      {
      if(FlexCommonUtils.isEmpty(filePath))
         return true;
      
      // Purely textual, with no file system access. A colon anywhere (as in "C:\x") or a leading
      // slash, backslash or "~" makes a path absolute. "~" is not expanded.
      if(filePath.contains(":")
            || filePath.startsWith("/")
            || filePath.startsWith("\\")
            || filePath.startsWith("~") )
          return false;
      else
          return true;
      }

   /**
    * @see FlexFileName
    */
   public static Boolean directoryCompare(String filePath1, String filePath2)
      {
      // Reference comparison only: two nulls are equal, but equal strings held in different
      // objects go on to the file system check.
      if(filePath1==filePath2)
         return true;

      // Canonical forms resolve relative paths against the JVM working directory and drop "." and
      // "..". This lets different spellings of one folder compare equal.
      File file1 = new File(filePath1);
      File file2 = new File(filePath2);

      try
         {
         //If the file is declared relative, this exception might get thrown.
         filePath1 = file1.getCanonicalPath();
         }
      catch(IOException e)
         {
         throw new FlexRuntimeException
               (
               file1.getAbsolutePath()
               + " caused an error when parsed. "
               + "Perhaps the path doesn't exist on the file system?"
               , e
               );
         }

      try
         {
         //If the file is declared relative, this exception might get thrown.
         filePath2 = file2.getCanonicalPath();
         }
      catch(IOException e)
         {
         throw new FlexRuntimeException
               (
               file2.getAbsolutePath()
               + " caused an error when parsed. "
               + "Perhaps the path doesn't exist on the file system?"
               , e
               );
         }

      // Plain string comparison of the canonical paths, so letter case counts.
      if(filePath1.equals(filePath2))
         {
         return true;
         }
      else
         {
         return false;
         }
      }

   public static int lastPathSlash(String filePath)
      {
      // The regex matches either a forward slash or a backslash, so both separator styles are
      // found on any platform.
      return FlexStringUtils.lastIndexOfRegex(filePath, "\\/|\\\\");
      }
   
   /**
    * 
    * @param commaSeparatedPaths
    * @param fileExtension
    * @param defaultPath When defined, this path will be used as the default
    *           path for all relative paths found in commaSeparatedPath.
    * @return
    * @throws FlexCheckedException
    */
   public static String[] getFilePaths(
         String commaSeparatedPaths,
         String fileExtension,
         String defaultPath )
      throws FlexCheckedException
      {
      final String methodName = "getFilePaths";
      String [] filePaths;
      
      // With no list, the default path is the only entry. With neither a list nor a default, the
      // exception has an empty message.
      if(FlexCommonUtils.isEmpty(commaSeparatedPaths))
         {
         if ( defaultPath == null )
            throw new FlexCheckedException(methodName,"");
         
         filePaths = new String[1];
         filePaths[0] = defaultPath;
         }
      else
         {
         // Entries are not trimmed, so "a, b" yields " b" with a leading space. Duplicates are
         // kept.
         filePaths = commaSeparatedPaths.split(",");
         }
      
      List<String> outputs = new ArrayList<String>();

      for (int i = 0; i < filePaths.length; i++)
         {

         // Only when a default exists are relative entries made absolute. Otherwise File resolves
         // them against the JVM working directory.
         if (defaultPath != null)
            {
            filePaths[i] = FileDirPathUtils.verify(filePaths[i], defaultPath);
            }

         File file2Check = new File (filePaths[i]);
         
         // A folder adds every matching file directly inside it and fails if none match. A path
         // that is neither a file nor a folder fails the whole call.
         if(file2Check.isDirectory())
            {
            List<String>hits = filesOfType(file2Check.getAbsolutePath(), fileExtension);
            
            if(hits.size() > 0 )
               outputs.addAll(hits);
            else
               {
               String msg = "No [" 
                  + fileExtension 
                  + "] files were found in " 
                  + file2Check.getAbsolutePath();
               throw new FlexCheckedException(methodName,msg);
               }
            }
         else if(file2Check.isFile())
            {
            outputs.add(filePaths[i]);
            }
         else
            {
            throw new FlexCheckedException(methodName,"["
               +commaSeparatedPaths
               +"] contained an invalid path, "
               + file2Check.getAbsolutePath());
            }
         }
      
      return outputs.toArray(new String[outputs.size()]);
      }
   
   /**
    * 
    * Returns a string list containing paths to all files with the given
    * extension directly beneath the provided directoryPath.
    * 
    * @param directoryPath Path to a folder containing files of the 
    *    provided extension.
    * @param extension The extension of files to be searched for beneath the
    *    provided path.
    * @return
    * @throws FlexCheckedException
    */
   private static List<String> filesOfType(
         String directoryPath, String extension
         ) throws FlexCheckedException
      {
      
      if(FlexCommonUtils.isEmpty(directoryPath))
         throw new FlexCheckedException("filesOfType", "directoryPath was null.");
      
      List<String> results = new ArrayList<String>();

      // A null or empty extension gives the filter "*", which matches every file in the folder.
      if (extension == null) extension = "";

      // For example, "xml" becomes ".xml" and the filter becomes "*.xml". ".xml" is left as is.
      if (!extension.startsWith(".") && extension.length()>0)
         extension = "." + extension;

      // Passing FALSE as the directory filter also means subfolders are never searched.
      Collection<File> matchingFiles
            = FileUtils.listFiles
            (
                  new File(directoryPath),
                  new WildcardFileFilter ( "*"+extension ),
                  FalseFileFilter.FALSE  // don't include folders
            );
      for ( File matchingFile : matchingFiles )
         {
         results.add(matchingFile.getAbsolutePath ( ));
         }

      return results;
      }
   }
