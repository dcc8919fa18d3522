package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.plugin.core.FlexDeployPluginCoreProperties;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class Dos2Unix
{
  public static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

  private static final String CLZ_NAM = Dos2Unix.class.getName();
  private static final FlexLogger LOG = FlexLogger.getLogger( CLZ_NAM );

  private List<String> mKnownBinaryExtensions = new ArrayList<>();

  /**
   * Constructor
   */
  public Dos2Unix()
  {
    initKnownBinaryExtensions();
  }

  /**
   * initialize the list of binary extensions
   */
  private void initKnownBinaryExtensions()
  {
    mKnownBinaryExtensions.add( ".gz" );
    mKnownBinaryExtensions.add( ".gzip" );
    mKnownBinaryExtensions.add( ".exe" );
    mKnownBinaryExtensions.add( ".rpm" );
    mKnownBinaryExtensions.add( ".png" );
    mKnownBinaryExtensions.add( ".jpg" );
    mKnownBinaryExtensions.add( ".jpeg" );
    mKnownBinaryExtensions.add( ".bmp" );
    mKnownBinaryExtensions.add( ".gif" );
    mKnownBinaryExtensions.add( ".jar" );
    mKnownBinaryExtensions.add( ".zip" );
    mKnownBinaryExtensions.add( ".7z" );
    mKnownBinaryExtensions.add( ".pdf" );
    mKnownBinaryExtensions.add( ".pll" );
    mKnownBinaryExtensions.add( ".pld" );
    mKnownBinaryExtensions.add( ".fmb" );
    mKnownBinaryExtensions.add( ".fmx" );
    mKnownBinaryExtensions.add( ".mmb" );
    mKnownBinaryExtensions.add( ".mmx" );
    mKnownBinaryExtensions.add( ".rdf" );
    mKnownBinaryExtensions.add( ".rep" );
    mKnownBinaryExtensions.add( ".rex" );
    mKnownBinaryExtensions.add( ".ear" );
    mKnownBinaryExtensions.add( ".war" );
    mKnownBinaryExtensions.add( ".class" );
    mKnownBinaryExtensions.add( ".png" );
    mKnownBinaryExtensions.add( ".tif" );
    mKnownBinaryExtensions.add( ".tiff" );
    mKnownBinaryExtensions.add( ".dll" );

    // Adding MS Office file exension
    mKnownBinaryExtensions.add( ".xls" );
    mKnownBinaryExtensions.add( ".xlsx" );
    mKnownBinaryExtensions.add( ".doc" );
    mKnownBinaryExtensions.add( ".docx" );
    mKnownBinaryExtensions.add( ".ppt" );
    mKnownBinaryExtensions.add( ".pptx" );

    // Adding non Oracle or generica binary
    mKnownBinaryExtensions.add( ".tgz" );   // Unix compressed tapes
    mKnownBinaryExtensions.add( ".pyc" );   // Python compiled byte code
    mKnownBinaryExtensions.add( ".pyo" );
    mKnownBinaryExtensions.add( ".pyd" );
    mKnownBinaryExtensions.add( ".sys" );   // Drivers

    // Audio/Video
    mKnownBinaryExtensions.add( ".mp4" );
    mKnownBinaryExtensions.add( ".mkv" );
    mKnownBinaryExtensions.add( ".avi" );
    mKnownBinaryExtensions.add( ".mov" );
    mKnownBinaryExtensions.add( ".mpg" );
    mKnownBinaryExtensions.add( ".vob" );
    mKnownBinaryExtensions.add( ".mp3" );
    mKnownBinaryExtensions.add( ".aac" );
    mKnownBinaryExtensions.add( ".wav" );
    mKnownBinaryExtensions.add( ".flac" );
    mKnownBinaryExtensions.add( ".mka" );
    mKnownBinaryExtensions.add( ".wma" );

    // Databases
    mKnownBinaryExtensions.add( ".mdb" );
    mKnownBinaryExtensions.add( ".sqlite" );
  }

  public boolean isKnownBinaryExtension( File pSelectedFile )
  {
    // The name is lower-cased so "IMAGE.PNG" matches. Matching is by suffix, so "a.tar.gz" matches
    // ".gz".
    String filename = pSelectedFile.getName().toLowerCase();

    for ( String ext : mKnownBinaryExtensions ) {

      if ( filename.endsWith( ext )) {

        return true;
      }
    }

    return false;
  }

  public void dos2Unix( File pConvertFile )
      throws FlexCheckedException
  {
    String methodName = "dos2Unix";

    LOG.logInfo( methodName, "Run Dos2Unix on {0}", new Object[]{ pConvertFile } );

    File originalFile = pConvertFile;
    // A temporary copy is kept next to the original as "<name>.tmp". Any leftover copy from an
    // earlier run is deleted first.
    File copyFile = new File( originalFile.getParent(), originalFile.getName() + ".tmp" );

    FileInputStream fi = null;
    BufferedReader bfr = null;

    FileOutputStream fos = null;
    OutputStreamWriter osw = null;
    BufferedWriter writer = null;
    boolean converted = false;

    try {

      if ( copyFile.exists() ) {

        FlexFileUtils.delete( copyFile );
      }

      // Reading from the copy lets the original be truncated and rewritten in place.
      FlexFileUtils.copyFile( originalFile, copyFile );
      fi = new FileInputStream( copyFile );

      // Detect the encoding from a byte order mark, if present
      BOMInputStream bomis = new BOMInputStream( fi,
          ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE );

      // BOMInputStream consumes the byte order mark, so it is not written back. Without a BOM the
      // file is read as ISO-8859-1, one character a byte, so UTF-8 and single-byte text alike are
      // written back byte for byte. It is rewritten in the same charset it was read with.
      String charsetName = bomis.getBOMCharsetName();
      Charset charset = charsetName != null ? Charset.forName( bomis.getBOMCharsetName() ) : Charset.forName( "ISO-8859-1" );

      bfr = new BufferedReader( new InputStreamReader( bomis, charset ));

      // The first line is read before the original is opened for overwrite.
      String line = bfr.readLine();

      fos = new FileOutputStream( originalFile, false /* overwrite */ );
      osw = new OutputStreamWriter( fos, charset );
      writer = new BufferedWriter( osw );

      while ( line != null ) {

        // readLine drops "\r\n", "\n" or "\r", and every line is ended with "\n". A last line
        // without a terminator gains one, and an empty file stays empty.
        writer.write( line );
        writer.write( "\n" );

        line = bfr.readLine();
      }

      fi.close();
      writer.flush();
      converted = true;
    }
    catch ( Exception e ) {

      throw new FlexCheckedException( FlexDeployPluginCoreProperties.FDPCO_00256_FPC__DOS_TO_UNIX_FAILED, "convert to dos format failed for : " + pConvertFile, e );
    }
    finally {

      FlexCommonUtils.close( fi );
      FlexCommonUtils.close( writer );

      // A failure after the original was opened for overwrite puts the copy back first. If that
      // fails too, the copy is kept.
      if ( fos != null && !converted ) {

        FlexFileUtils.copyFile( copyFile, originalFile );
      }

      // Otherwise the temporary copy is removed on both success and failure.
      if ( copyFile.exists() ) {

        FlexFileUtils.delete( copyFile );
      }
    }
  }

}
