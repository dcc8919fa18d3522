/*
 * Builds an absolute path string step by step: each constructor resolves its input with
 * File.getAbsolutePath, and append joins one more part with the platform separator and resolves
 * again, so getFullName and asFile see an absolute path once any non-empty part is given.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.logging.FlexMessageOnlyLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;

public class FlexFileName
   {
   private String mFileName = "";

   public FlexFileName(String pFileName)
      {
      if(FlexCommonUtils.isNotEmpty(pFileName))
         mFileName = new File(pFileName).getAbsolutePath();
      }

   public FlexFileName(File pFile)
      {
      if(pFile != null)
         mFileName = pFile.getAbsolutePath();
      }
   
   public static void main( String[] args )
      {
      FlexMessageOnlyLogger.singleton().log( new FlexFileName("/u01/abc/eee").append( "/aaaa\\ccccc" ).append( "file1.txt" ).getFullName() );
      FlexMessageOnlyLogger.singleton().log( new FlexFileName("u01/abc/eee").append( "/aaaa\\ccccc" ).append( "file1.txt" ).getFullName() );
      FlexMessageOnlyLogger.singleton().log( new FlexFileName("//").append( "u01/abc/eee" ).append( "/aaaa\\ccccc" ).append( "file1.txt" ).getFullName() );
      }
   
   public FlexFileName append(String pPathOrFileName)
      {
      if( FlexCommonUtils.isNotEmpty(pPathOrFileName) )
         {
         String separator = File.separator;
         // Starting from an empty name, this adds a leading separator, so appending "a" to a name
         // built from null gives "/a" on Unix.
         if( !mFileName.endsWith( separator ) )
            {
            mFileName = mFileName + separator;
            }
         mFileName = mFileName + pPathOrFileName;
         // A part that begins with a separator still lands beneath the current path, since
         // java.io.File collapses the doubled separator.
         mFileName = new File(mFileName).getAbsolutePath();
         }
      return this;
      }

   public String getFullName()
      {
      return mFileName;
      }

   public File asFile()
      {
      return new File(mFileName);
      }
   }
