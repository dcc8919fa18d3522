/*
 * Recursively collects the directories under a base folder whose name equals a given name. Names
 * are always compared without case, because mIgnoreCase has no setter. find hands back the filled
 * list and keeps a fresh one for the next call.
 */
package jaltenix.fd.plugin.core.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlexFindFolders 
{
	private File mBaseFile;
	private String mMatchString;
	private boolean mIgnoreCase = true;

	private List<File> mMatchingFolders = new ArrayList<>();
	
	public FlexFindFolders(File pFile) {
		mBaseFile = pFile;
	}

	public FlexFindFolders withName(String pName) {
		mMatchString = pName;
		return this;
	}
	
	public List<File> find() 
	{
		mMatchingFolders.clear();
		findRecursively(mBaseFile);
		List<File> folders = mMatchingFolders;
		mMatchingFolders = new ArrayList<>();
		return folders;
	}
	
	private boolean isMatch(File pFile) 
	{
		if(pFile.isDirectory()) 
		{
			String folderName = pFile.getName();
			if(mIgnoreCase) 
			{
				return folderName.equalsIgnoreCase(mMatchString);
			}
			else 
			{
				return folderName.equals(mMatchString);
			}
		}
		
		return false;
	}
	
	private void findRecursively(File pFile) 
	{
		File[] files = pFile.listFiles();
		if(files != null) 
		{
			for(File f : files) 
			{
				if(f.isDirectory()) 
				{
					// A matching folder is not searched further, so a same-named folder nested
					// inside a match is not returned. With no name set nothing matches, and every
					// folder is walked.
					if(isMatch(f)) 
					{
						mMatchingFolders.add(f);
					}
					else 
					{
						findRecursively(f);
					}
				}
			}
		}
	}
}
