/*
 * Walks a directory tree and collects the regular files that pass one chosen test: exact name,
 * extension, or a glob-like regular expression on the path. A with... method sets the test and
 * returns the finder for chaining, and find runs the walk from the base folder. Directories are
 * only descended into, never returned. Folders holding version-control metadata are skipped along
 * with everything below them.
 */
package jaltenix.fd.plugin.core.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FlexFindFiles 
{
	/**
	 * Only one test is active at a time: the last with... call replaces any earlier one, and with
	 * none set every file matches.
	 */
	private static final int MATCH_TYPE_NONE = -1;
	private static final int MATCH_TYPE_FILENAME = 1;
	private static final int MATCH_TYPE_EXTENSION = 2;
	private static final int MATCH_TYPE_REGEX = 3;

	
	private final File mBaseFile;
	private int mMatchType = MATCH_TYPE_NONE;
	private String mMatchString;
	private boolean mIgnoreCase = true;
	private List<File> mMatchingFiles = new ArrayList<>();
	
	public FlexFindFiles(File pFile) 
	{
		mBaseFile = pFile;
	}

	public FlexFindFiles(File pFile, boolean pIgnoreCase) 
	{
		mBaseFile = pFile;
		mIgnoreCase = pIgnoreCase;
	}

	public FlexFindFiles withName(String pName) 
	{
		mMatchType = MATCH_TYPE_FILENAME;
		mMatchString = pName;
		return this;
	}
	
	public FlexFindFiles withExtension(String pExt) 
	{
		mMatchType = MATCH_TYPE_EXTENSION;
		mMatchString = pExt;
		return this;
	}

	public FlexFindFiles withRegex(String pRegEx) 
	{
		mMatchType = MATCH_TYPE_REGEX;
		// The order of the two replacements matters. "?" is rewritten first so the "?" added by
		// the "*" rule is not expanded again; "*.xml" becomes ".*?.xml".
		mMatchString = pRegEx.trim()
					.replace("?", ".?")
					.replace("*", ".*?");
		return this;
	}
	
	public List<File> find() 
	{
		mMatchingFiles.clear();
		findRecursively(mBaseFile);
		// The filled list goes to the caller and a fresh one is kept, so a later find cannot alter
		// a list already returned.
		List<File> files = mMatchingFiles;
		mMatchingFiles = new ArrayList<>();
		return files;
	}
	
	private boolean isMatch(File pFile) 
	{
		if(mMatchType == MATCH_TYPE_FILENAME) 
		{
			String filename = pFile.getName();
			if(mIgnoreCase) 
			{
				return filename.equalsIgnoreCase(mMatchString);
			}
			else 
			{
				return filename.equals(mMatchString);
			}
		}
		else if(mMatchType == MATCH_TYPE_EXTENSION) 
		{
			String filename = pFile.getName();
			if(mIgnoreCase) 
			{
				// The extension is passed without its dot; with case ignored, "xml" matches
				// "a.XML".
				return filename.toLowerCase().endsWith("." + mMatchString.toLowerCase());
			}
			else 
			{
				return filename.endsWith("." + mMatchString);
			}
		}
		else if(mMatchType == MATCH_TYPE_REGEX)
		{
			String filePath = pFile.getPath();
			// The converted pattern matches either as a literal suffix of the path or against the
			// whole path.
			return filePath.endsWith(mMatchString) || Pattern.matches(mMatchString, filePath);
		}
		return true;
	}
	
	private void findRecursively(File pFile) 
	{
		if(! isSCMMetadataDirectory(pFile)) 
		{
			File[] files = pFile.listFiles();
			// listFiles gives null for a non-directory or on an I/O error, and such an entry then
			// yields nothing.
			if(files != null) 
			{
				for(File f : files) 
				{
					if(f.isDirectory()) 
					{
						findRecursively(f);
					}
					else if(isMatch(f)) 
					{
						mMatchingFiles.add(f);
					}
				}
			}
		}
	}
	
	private boolean isSCMMetadataDirectory(final File pFile) 
	{
		if (pFile != null && pFile.isDirectory())
		{
			// A .git folder counts only when it holds a config file; CVS and .svn count by name
			// alone.
			if (".git".equals(pFile.getName()) && new File(pFile, "config").exists()) 
			{
				return true;
			}
			else 
			{
				return "CVS".equals(pFile.getName()) || ".svn".equals(pFile.getName());
			}
		}
		return false;
	}
}
