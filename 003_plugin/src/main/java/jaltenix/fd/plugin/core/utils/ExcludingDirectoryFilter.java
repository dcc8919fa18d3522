package jaltenix.fd.plugin.core.utils;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * This class is a wrapper on {@link org.apache.commons.io.filefilter.WildcardFileFilter} except that it excludes a {@link List} of directories.
 * 
 * @see "org.apache.commons.io.filefilter.WildcardFileFilter"
 *
 */
public class ExcludingDirectoryFilter implements IOFileFilter
{
  List<String> mExcluding = new ArrayList<>();
  IOCase mIOCase = IOCase.SENSITIVE;

  public ExcludingDirectoryFilter()
  {
  }

  /**
   * Construct a new case-sensitive exclude directory filter for a single filename.
   * 
   * @param pExcluding The name of the directory to exclude.
   */
  public ExcludingDirectoryFilter( final String pExcluding )
  {
    mExcluding.add( pExcluding );
  }

  /**
   * @param pExcluding
   */
  public ExcludingDirectoryFilter( final List<String> pExcluding )
  {
    // The given list itself is kept rather than copied, so addExclusion writes into the caller's
    // list.
    mExcluding = pExcluding;
  }

  /**
   * @param pExcluding
   */
  public ExcludingDirectoryFilter( final String[] pExcluding )
  {
    mExcluding.addAll( Arrays.asList( pExcluding ));
  }

  @Override
  public boolean accept( final File pDir, final String pName )
  {
    return accept( new FlexFileName( pDir ).append( pName ).asFile());
  }

  /*
   * @see java.io.FileFilter#accept(java.io.File) (excludes directories of mExlcuding filter value)
   */
  @Override
  public boolean accept( final File pFile )
  {
    // With no patterns nothing is excluded.
    if ( FlexCommonUtils.isEmpty( mExcluding )) {
      
      return true;
    }
    else {
      
      // The absolute path is split on ':', '\' and '/', so each component is matched separately,
      // including the drive letter and the file name. For example, "/src/build/a.txt" is rejected
      // by "build".
      String[] pathParts = pFile.getAbsolutePath().split( "[:\\\\/]" );

      for ( String pathPart : pathParts ) {

        for ( String exclude : mExcluding ) {

          if ( FilenameUtils.wildcardMatch( pathPart, exclude, mIOCase )) {

            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * We need to exclude the expanded 'exclude tree'
   */
  public IOFileFilter compile()
  {
    // Accepts only files where no path component matches a pattern and the file name itself does
    // not match one either, both with this filter's case sensitivity.
    ExcludingDirectoryFilter directoryFilter = new ExcludingDirectoryFilter( mExcluding );
    directoryFilter.setIOCase( getIOCase());
    return FileFilterUtils.and(
      directoryFilter,
      new NotFileFilter( FileFilterUtils.or(
        new WildcardFileFilter( mExcluding, getIOCase())
      ))
    );
  }

  /**
   * @return
   */
  public IOCase getIOCase()
  {
    return mIOCase;
  }

  /**
   * @param pIOCase
   */
  public void setIOCase( IOCase pIOCase )
  {
    mIOCase = pIOCase;
  }

  /**
   * @param exclusion
   */
  public void addExclusion( String exclusion )
  {
    mExcluding.add( exclusion );
  }

  @Override
  public FileVisitResult accept( final Path path, final BasicFileAttributes attributes )
  {
    // A rejected path ends the whole walk, not just that subtree.
    return accept( path.toFile()) ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
  }
}
