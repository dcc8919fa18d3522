package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;

/**
 * Utility that captures a backup of a given file using utilities in FlexFileUtils
 * and performs a restore back into the original location. This is done by 
 * creating a fdback extension file in the specified temp directory.  In 
 * order to prevent collisions the fdback is created using the name of the path
 * elements concatenated together using an underscore as delimiter to prevent
 * collisions of files with the same name in different directories. Backup and
 * restore are both type of file copy operations but the restore will delete the 
 * fdback when it is done restoring the original file.
 * 
 * @see FlexFileUtils
 */
public class FlexBackupFile
   {
   // ---------------------------------------------------
   // Fields...
   // ---------------------------------------------------
   private static final String CLZ_NAM = FlexBackupFile.class.getName();
   private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

   
   private final File mOriginalFile;
   private final File mBackupFile;
   
   
   // ---------------------------------------------------
   // Constructors...
   // ---------------------------------------------------
   public FlexBackupFile( File pOriginalFile, File pTempFolder )
      {
      mOriginalFile = pOriginalFile;
      
      File backupFolder = new File(pTempFolder,"filebackups");
      String path = pOriginalFile.getAbsolutePath();
      // For example, "C:\app\conf\a.xml" becomes "C__app_conf_a.xml". Paths differing only in ':',
      // '\' or '/' versus '_' share one backup file.
      path = path.replace(':', '_');
      path = path.replace('\\', '_');
      path = path.replace('/', '_');
      // The backup lives at <temp>/filebackups/<flattened path>.fdback.
      mBackupFile = new File(backupFolder,path + ".fdback"); 
      }
   
   
   // ---------------------------------------------------
   // Methods...
   // ---------------------------------------------------
   public void createBackup( )
      {
      final String methodName = "createBackup";
      LOG.logFinestEntering(methodName);
      LOG.logFine(methodName, "Create backup file {0} from {1}", new Object[]{mBackupFile, mOriginalFile});
      FlexFileUtils.copyFile(mOriginalFile, mBackupFile);
      LOG.logFinestExiting(methodName);
      }
   
   public void revertBackup( )
      {
      final String methodName = "revertBackup";
      LOG.logFinestEntering(methodName);
      // Without a backup this does nothing, so a second revert is a no-op.
      if ( mBackupFile.exists() ) {
         LOG.logFine(methodName, "Revert {0} from backup file {1}", new Object[]{mOriginalFile, mBackupFile});
         FlexFileUtils.copyFile(mBackupFile, mOriginalFile);
         LOG.logFine(methodName, "delete backup file {0}", new Object[]{mBackupFile});
         // Deleted only after the copy back, so a failed copy leaves the backup in place.
         FlexFileUtils.delete(mBackupFile);
         }
      LOG.logFinestExiting(methodName);
      }
   
   
   // ---------------------------------------------------
   // Getters...
   // ---------------------------------------------------
   public File getOriginalFile()
      {
      return mOriginalFile;
      }
   
   public File getBackupFile()
      {
      return mBackupFile;
      }
   }
