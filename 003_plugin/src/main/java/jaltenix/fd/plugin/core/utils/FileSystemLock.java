package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.logging.FlexMessageOnlyLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Locks a directory by creating a lock file in it that records the owning JVM, thread and key. A
 * single shared instance tracks the locks this JVM created.
 */
public class FileSystemLock
   {
   public static final String      LOCK_FILE_NAME   = "FlexDirectory.lck";
   public static final String      OWNER_KEY        = "OwnerKey";

   private static final String     CLZ_NAM          = FileSystemLock.class.getName ( );
   private static final FlexLogger LOG              = FlexLogger.getLogger ( CLZ_NAM );

   private static final String     OWNER_PROCESS    = "OwnerProcess";
   private static final String     OWNER_THREAD     = "OwnerThread";

   /**
    * Created eagerly, so the shutdown hook is registered exactly once per class loader.
    */
   private static final FileSystemLock _instance = new FileSystemLock ( );
   /**
    * Absolute lock file paths created by this JVM, deleted on shutdown. Safe for threads that lock
    * and unlock at once, and for the shutdown loop that runs meanwhile.
    */
   private final List<String>          mCurrentLocks;

   private FileSystemLock()
      {
      mCurrentLocks = new CopyOnWriteArrayList<String>();
      Runtime.getRuntime().addShutdownHook(new FlexCleanupLocksThread());
      }

   public static FileSystemLock getInstance()
      {
      return _instance;
      }

   /**
    * Deletes the given lock file waiting for 3 seconds between attempts with a
    * maximum of 10 attempts. Raises an exception if the file can not be removed
    * from the file system and it still exists.
    * 
    * @param lockFile Lock file to be removed from the file system.
    */
   private void retryDeleteLockFile( final File lockFile )
      {
      try
         {
         // Waits 3000 ms between up to 10 attempts, so it gives up after roughly 30 seconds.
         FlexRetry.retryWithWait
         (
               "unlock",
               "Deleting lock file " + lockFile,
               3 * 1000L,
               10,
               new FlexRetry.Command ( )
                  {
                  @Override
                  public void execute()
                     {
                     // A file that is already gone counts as success. Throwing when it survives
                     // makes the attempt fail and retry.
                     if (lockFile.exists ( ))
                        {
                        lockFile.delete ( );
                        if (lockFile.exists ( )) throw new RuntimeException ( "Unable to delete - " + lockFile );
                        }
                     }
                  }
         );
         }
      catch (FlexCheckedException e)
         {
         throw new FlexRuntimeException ( e );
         }
      }

   private String getJVMName()
      {
      // Identifies this JVM, so locks from other processes never match.
      return ManagementFactory.getRuntimeMXBean ( ).getName ( );
      }

   /**
    * Locks the given directory for exclusive use by the given key. Note that the
    * directory will NOT be created if it does not exist.
    * 
    * @param directory
    * @param ownerKey
    */
   public void lock( File directory, String ownerKey )
      {
      try
         {
         // The lock info includes the current thread id, so ownership is per JVM, thread and key
         // together.
         Map<String, String> lockInfo =
            getCurrentLockInfo ( ownerKey );
         File lockFile = new File ( directory, LOCK_FILE_NAME );
         boolean success = checkLock ( directory, lockInfo );
         // Re-entrant for the same owner, but no count is kept. The first unlock releases the lock
         // for every nested lock call.
         if (success) // If an existing lock is already there, don't make a new one
            {
            LOG.logInfo ( "lock", "Lock already present - " + directory );
            }
         else
            {
            while (!success)
               {
               // createNewFile only succeeds when no file exists, so only one creator wins. The
               // owner data is written afterwards.
               success = lockFile.createNewFile ( ); // Attempt to create an atomic lock
               if (success)
                  {
                  mCurrentLocks.add ( lockFile.getAbsolutePath ( ) );
                  FlexFileUtils.writeAsMap ( lockFile, lockInfo );
                  }
               else
                  {
                  LOG.logInfo ( "lock", "Waiting for lock on " + directory );
                  // Polls every 10 seconds with no upper bound until the file can be created.
                  FlexCommonUtils.sleep ( 10000L );
                  }
               }
            LOG.logInfo ( "lock", "Locked - " + directory );
            }
         } 
      catch (IOException e)
         {
         throw new FlexRuntimeException ( "Exception during lockDirectory", e );
         }
      }

   /**
    * Unlocks the given directory provided that the same caller attempted to
    * unlock it. Verifies that the same owner of a lock is trying to release
    * it. 
    * 
    * @param directory
    * @param ownerKey
    */
   public void unlock( File directory, String ownerKey )
      {
      File lockFile = new File ( directory, LOCK_FILE_NAME );
      Map<String, String> lockInfo = getCurrentLockInfo ( ownerKey );
      // Only succeeds from the same JVM and thread with the same key that locked. Any other
      // caller, even in the same JVM, gets an exception.
      boolean success = checkLock ( directory, lockInfo );
      if (success) // only remove a lock owned by this caller
         {
         // Forgotten before deletion, so shutdown cleanup will not retry it even if deletion
         // fails.
         mCurrentLocks.remove ( lockFile.getAbsolutePath ( ) );
         retryDeleteLockFile ( lockFile );
         LOG.logInfo ( "unlock", "Released lock on " + directory );
         }
      else
         {
         throw new FlexRuntimeException ( "Not owner, so can not release lock - " + directory );
         }
      }

   /**
    * Returns true if the current process already owns the given directory lock.
    * 
    * @param directory
    * @param lockInfo
    * @return
    */
   private boolean checkLock( File directory, Map<String, String> lockInfo )
      {
      boolean success = false;
      File lockFile = new File ( directory, LOCK_FILE_NAME );
      if (lockFile.exists ( )) // If lock is present check for identity
         {
         Map<String, String> lockDataFromFile =
            FlexFileUtils.readAsMap ( lockFile );
         // All three entries (process, thread, key) must match. Extra or missing entries in the
         // file also fail.
         success = lockDataFromFile.equals ( lockInfo );
         }
      return success;
      }

   /**
    * Builds a map containing information about the current thread and consuming
    * process.
    * 
    * @param ownerKey
    * @return
    */
   private Map<String, String> getCurrentLockInfo( String ownerKey )
      {
      Map<String, String> lockInfo = new HashMap<String, String> ( );
      lockInfo.put ( OWNER_PROCESS, getJVMName ( ) );
      // The thread id is stored as a decimal string so it compares equal to the value read back
      // from the file.
      lockInfo.put ( OWNER_THREAD, Thread.currentThread ( ).getId ( ) + "" );
      lockInfo.put ( OWNER_KEY, ownerKey );
      return lockInfo;
      }

   /**
    * Deletes all locks that were created by this JVM.
    */
   void cleanupOnShutdown()
      {
      // Runs on the shutdown hook thread, so checkLock ownership is not consulted here.
      for ( String fileName : mCurrentLocks )
         {
         FlexMessageOnlyLogger.singleton ( ).log ( "cleanupOnShutdown Removing lock " + fileName );
         File file = new File ( fileName );
         retryDeleteLockFile ( file );
         }
      }

   private class FlexCleanupLocksThread extends Thread
      {
      @Override
      public void run()
         {
         cleanupOnShutdown ( );
         }
      }

   private String cleanupLockName(String lockName)
      {
      // Every character other than letters, digits, '_', '-' and '.' becomes '_'. For example,
      // "build#1 / x" becomes "build_1___x".
      return lockName.replaceAll("[^a-zA-Z0-9_\\-.]","_");
      }

   private File endpointLocksFolder( WorkflowExecutionContext context )
      {
      // Endpoint locks live under <base working directory>/locks/<cleaned name>.
      return new FlexFileName ( context.getBaseWorkingDirectory ( ) ).append ( "locks" ).asFile ( );
      }

   public void lockExecutionOnCurrentEndpoint(
         WorkflowExecutionContext pContext, String pLockName )
      {
      final String methodName = "lockExecutionOnCurrentEndpoint";
      // A null context or empty name makes this a no-op with no lock taken.
      if (pContext != null && FlexCommonUtils.isNotEmpty ( pLockName ))
         {
         String lockName = cleanupLockName ( pLockName );
         File lockFolder = new FlexFileName(endpointLocksFolder(pContext)).append ( lockName ).asFile();
         LOG.logInfo
            (
            methodName,
            "Adding Lock {0} to endpoint to prevent additional executions with the same lock name from running in parallel",
            new Object[]{pLockName});
         // lock() does not create the directory, so it is made first.
         lockFolder.mkdirs ( );
         // Every endpoint lock uses the class name as key. The unlock must therefore come from the
         // same thread that locked.
         lock ( lockFolder, CLZ_NAM );
         LOG.logInfo ( methodName, "Lock {0} granted. Executing now.", new Object[]{pLockName} );
         }
      }

   public void unlockExecutionOnCurrentEndpoint(
         WorkflowExecutionContext pContext,
         String pLockName )
      {
      final String methodName = "unlockExecutionOnCurrentEndpoint";
      if (pContext != null && FlexCommonUtils.isNotEmpty ( pLockName ))
         {
         String lockName = cleanupLockName ( pLockName );
         File lockFolder = new FlexFileName(endpointLocksFolder(pContext)).append ( lockName ).asFile();
         LOG.logInfo ( methodName, "Work completed. Releasing {0} Lock.", new Object[]{pLockName} );
         unlock ( lockFolder, CLZ_NAM );
         LOG.logInfo ( methodName, "Lock {0} released.", new Object[]{pLockName} );
         }
      }

   }
