package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class ClassPathHelper
{
  private static final String CLZ_NAM = ClassPathHelper.class.getName();

  private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

  /**
   * <p>
   * Retrieves a ClassLoader with a list of URLs including all entries in a String that is in the format of a Java classpath. The classpath may be colon or semicolon delimited.
   * Wildcards are also supported (e.g. {@code /my/classpath/*.jar})
   * </p>
   * <p>
   * This method is intended for ClassLoaders that are to be used solely with the Groovy Script Engine. In short, the Groovy Script Engine does not properly parse Drive Letters and
   * Wildcards.
   * </p>
   * 
   * @param pClassPath - A String Version of a Classpath
   * @param pIsWindows - If true classpath is assumed to be in Windows format on Windows Server. This is used so that we can properly parse out a Drive Letter classpath entry (e.g. D:).
   * @return ClassLoader
   * @throws FlexCheckedException
   */
  public static ClassLoader groovyClasspathOf( final String pClassPath, final boolean pIsWindows ) throws FlexCheckedException
  {
    String methodName = "makeGroovyClasspathOf";

    LOG.logFinestEntering( methodName );

    List<URL> classesToLoad = new ArrayList<>();

    if ( FlexCommonUtils.isNotEmpty( pClassPath )) {

      // Runs of ';' or ':' count as one separator, so "a.jar;;b.jar" yields no empty entries. A
      // Windows entry such as "D:\lib\a.jar" is split into "D" and "\lib\a.jar", and the loop
      // below joins them back.
      String[] splitClasspath = pClassPath.split( "[;:]+" );
      String driveLetter = "";

      for ( String classpath : splitClasspath ) {

        if ( FlexCommonUtils.isNotEmpty( classpath )) {

          // On Windows a one-character entry is held as a drive letter and joined to the next
          // non-empty entry. For example, "D" followed by "\lib\a.jar" becomes "D:\lib\a.jar".
          if (( classpath.length() == 1 ) && pIsWindows ) {

            driveLetter = classpath;
            LOG.logFinest( methodName, "Found single character entry on windows, assuming {0} is a drive letter.", new Object[]{ driveLetter } );
          }
          else {

            if ( FlexCommonUtils.isNotEmpty( driveLetter )) {

              LOG.logFinest( methodName, "Prepending drive letter {0} to entry {1}.", new Object[]{ driveLetter, classpath } );
              classpath = driveLetter + ":" + classpath;
              // Cleared so the drive letter applies to exactly one following entry.
              driveLetter = "";
            }

            if ( classpath.contains( "*" )) {

              // Without a separator past the first character the folder is the current one
              // ("*.jar") or the root ("/*.jar").
              String dirPath  = lastIndexOfSlash( classpath ) > -1 ? classpath.substring( 0, lastIndexOfSlash( classpath )) : FilenameUtils.getFullPath( classpath ) + ".";
              String wildcardPath = lastIndexOfSlash( classpath ) > -1 ? classpath.substring( lastIndexOfSlash( classpath ) + 1 ) : FilenameUtils.getName( classpath );
              LOG.logFinest( methodName, "Found wildcard entry. Searching for {0} in directory {1}.", new Object[]{ wildcardPath, dirPath } );

              if (( lastIndexOfSlash( wildcardPath ) != -1 ) || dirPath.contains( "*" )) {

                throw new FlexCheckedException( "Wildcards are only allowed in the last element of a classpath entry. e.g. /foo/bar/*.jar" );
              }

              File dir = new File( dirPath );
              FileFilter fileFilter = new WildcardFileFilter( wildcardPath );
              // listFiles returns null when the directory is missing or is not a directory. That
              // entry is then skipped with a warning, and the call does not fail.
              File[] files = dir.listFiles( fileFilter );

              if ( files != null ) {

                for ( File pFile : files ) {

                  LOG.logFinest( methodName, "Adding classpath entry: {0}", new Object[]{ pFile.getAbsolutePath() } );

                  try {

                    classesToLoad.add( new URL( "file:///" + pFile.getAbsolutePath().replace( "\\", "\\\\" )));
                  }
                  catch ( MalformedURLException pE ) {

                    // This is rethrown unchecked, so it does not surface as FlexCheckedException.
                    throw new RuntimeException( pE );
                  }
                }
              }
              else {

                LOG.logWarning( methodName, "{0} is not found, or is not a directory", new Object[]{ dirPath } );
              }

            }
            else {

              LOG.logFinest( methodName, "Adding classpath entry: {0}", new Object[]{ classpath } );

              try {

                classesToLoad.add( new URL( "file:///" + classpath.replace( "\\", "\\\\" )));
              }
              catch ( MalformedURLException pE ) {

                throw new RuntimeException( pE );
              }
            }
          }
        }
      }
    }

    LOG.logFinestExiting( methodName, classesToLoad );
    // With no usable entries this is a loader with no URLs. Its parent is the system class loader.
    return new URLClassLoader( classesToLoad.toArray( new URL[ 0 ] ));
  }

  /**
   * <p>
   * Adds all entries in a String that is in the format of a Java classpath. The classpath may be colon or semicolon delimited.
   * </p>
   *
   * @param pClassPath - A String Version of a Classpath
   * @throws FlexCheckedException
   */
  public static void addClassPath( final String pClassPath, final boolean pIsWindows ) throws FlexCheckedException
  {
    String methodName = "addClassPath";

    LOG.logFinestEntering( methodName );

    if ( FlexCommonUtils.isNotEmpty( pClassPath )) {

      // Parsing follows the same rules as groovyClasspathOf. The difference is that each entry is
      // added to this class's own loader rather than to a new one.
      String[] splitClasspath = pClassPath.split( "[;:]+" );
      String driveLetter = "";

      for ( String classpath : splitClasspath ) {

        if ( FlexCommonUtils.isNotEmpty( classpath )) {

          if (( classpath.length() == 1 ) && pIsWindows ) {

              driveLetter = classpath;
              LOG.logFinest( methodName, "Found single character entry on windows, assuming {0} is a drive letter.", new Object[]{ driveLetter } );
          }
          else {

            if ( FlexCommonUtils.isNotEmpty( driveLetter )) {

              LOG.logFinest( methodName, "Prepending drive letter {0} to entry {1}.", new Object[]{ driveLetter, classpath } );
              classpath = driveLetter + ":" + classpath;
              driveLetter = "";
            }

            if ( classpath.contains( "*" )) {

              // Without a separator past the first character the folder is the current one
              // ("*.jar") or the root ("/*.jar").
              String dirPath  = lastIndexOfSlash( classpath ) > -1 ? classpath.substring( 0, lastIndexOfSlash( classpath )) : FilenameUtils.getFullPath( classpath ) + ".";
              String wildcardPath = lastIndexOfSlash( classpath ) > -1 ? classpath.substring( lastIndexOfSlash( classpath ) + 1 ) : FilenameUtils.getName( classpath );
              LOG.logFinest( methodName, "Found wildcard entry. Searching for {0} in directory {1}.", new Object[]{ wildcardPath, dirPath } );

              if (( lastIndexOfSlash( wildcardPath ) != -1 ) || dirPath.contains( "*" )) {

                throw new FlexCheckedException( "Wildcards are only allowed in the last element of a classpath entry. e.g. /foo/bar/*.jar" );
              }

              File dir = new File( dirPath );
              FileFilter fileFilter = new WildcardFileFilter( wildcardPath );
              File[] files = dir.listFiles( fileFilter );

              if ( files != null ) {

                for ( File pFile : files ) {

                  LOG.logFinest( methodName, "Adding classpath entry: {0}", new Object[]{ pFile.getAbsolutePath() } );
                  addToClasspath( pFile.getAbsolutePath() );
                }
              }
              else {

                LOG.logWarning( methodName, "{0} is not found, or is not a directory", new Object[]{ dirPath } );
              }

            }
            else {

              LOG.logFinest( methodName, "Adding classpath entry: {0}", new Object[]{ classpath } );
              addToClasspath( classpath );
            }
          }
        }
      }
    }

    LOG.logFinestExiting(methodName);
  }

  /**
   * Returns the location of the last forward or backslash in a String.
   * @param pPath
   * @return
   */
  private static int lastIndexOfSlash( String pPath )
  {
    // A separator at index 0 counts as not found, so "/a.jar" gives -1. When both kinds are
    // present, the last '/' wins over any '\'.
    if ( pPath.lastIndexOf( "/" ) > 0 ) {

      return pPath.lastIndexOf( "/" );
    }
    else if ( pPath.lastIndexOf( "\\" ) > 0 ) {

      return pPath.lastIndexOf( "\\" );
    }
    else {

      return -1;
    }
  }

  @SuppressWarnings( "squid:S3011" )
  private static void addToClasspath( String file )
      throws FlexCheckedException
  {
    String methodName = "addToClasspath";

    LOG.logFinestEntering( methodName, new Object[]{ file } );

    try {

      // This only works when this class was loaded by a URLClassLoader. Otherwise the
      // ClassCastException is wrapped below.
      URLClassLoader cl = (URLClassLoader) ClassPathHelper.class.getClassLoader();

      // addURL is protected, so it is reached through reflection. Any failure, including the
      // access change being refused, becomes a FlexCheckedException.
      Method method = URLClassLoader.class.getDeclaredMethod( "addURL", URL.class );

      method.setAccessible( true );
      method.invoke( cl, new File( file ).toURI().toURL() );
    }
    catch ( Exception e ) {

      throw new FlexCheckedException( "failed to add " +  file + " to classpath", e );
    }

    LOG.logFinestExiting( methodName );
  }

  public void createFileFromClasspath( String pQualifiedFileName, String pQualifiedTargetFileName )
      throws FlexCheckedException
  {
    InputStream input = null;
    FileOutputStream output = null;

    try {
      // The name is resolved by the class loader, so it is given without a leading slash.
      input = getClass().getClassLoader().getResourceAsStream(pQualifiedFileName);

      // The target is created or truncated before the resource is checked. A missing resource
      // therefore still leaves an empty target file.
      output=new FileOutputStream(pQualifiedTargetFileName);

      if (input == null) {

        throw new FlexCheckedException( "Unable to locate file " + pQualifiedFileName + " on the class path." );
      }

      int EOF = -1;
      int currentChar = input.read();

      // The copy is made one byte at a time until read returns -1.
      while ( currentChar != EOF ) {

        output.write( currentChar );
        currentChar = input.read();
      }

    }
    catch ( FileNotFoundException pE ) {

      throw new FlexCheckedException( "Unable to retrieve config file(" + pQualifiedFileName + ") from classpath", pE );
    }
    catch ( IOException pE ) {

      throw new FlexCheckedException( "Unable to create config file(" + pQualifiedTargetFileName + ") on file system", pE );
    }
    finally {

      // Both streams are closed whether the copy succeeded or not.
      FlexCommonUtils.close( input );
      FlexCommonUtils.close( output );
    }
  }
}
