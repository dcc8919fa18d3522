/*
 * Builds the set of local folders that hold a build's checked-out sources, using properties from a
 * workflow context. The property FDBLD_SCM_TYPE picks one version-control family, and each family
 * reads numbered per-source properties such as FDBLD_GIT_SOURCE1_INSTANCE, starting at 1 and
 * stopping at the first index with an empty instance. Each found source becomes a folder under the
 * context's temp directory, joined with that source's checkout folder, plus sub-folders for CVS
 * modules or Git sparse folders. The set is built once in the constructor and is never rebuilt, so
 * later property changes are not seen.
 */
package jaltenix.fd.plugin.core.utils;

import jaltenix.fd.core.enums.SCMTypeEnum;
import jaltenix.fd.core.workflow.WorkflowExecutionContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FlexSourceFolders
{
	private static final String CLZ_NAM = FlexSourceFolders.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);
	/**
	 * Holds the context passed to the constructor; every property lookup in this class reads from
	 * it.
	 */
	private WorkflowExecutionContext mContext = null;
	/**
	 * The initializer runs before the constructor body, so init can add to this set before the
	 * constructor assigns the result back to the field. Being a set, it drops duplicate File paths
	 * that two sources may produce.
	 */
	private Set<File> mSourceFolders = new HashSet<File>();

	public FlexSourceFolders(WorkflowExecutionContext pContext)
	{
		mContext = pContext;
		// init fills and returns this same set, so the assignment changes nothing but keeps the
		// field explicit.
		mSourceFolders = init();
	}

	/**
	 * Returns the live internal set, not a copy, so callers that change it change this object's
	 * state.
	 */
	public Collection<File> getSourceFolders()
	{
		return mSourceFolders;
	}

	/**
	 * Resolves only the checkout folder property for one source index of the current SCM type,
	 * without the temp directory prefix. For example, with type GIT and index 2 it reads
	 * FDBLD_GIT_SOURCE2_CHECKOUT_FOLDER.
	 */
	public String getCheckoutFolderString(int pSourceIndex)
	{
		// An absent type falls back to NONE, which matches no branch below and so gives an empty
		// string.
		String lSCMType = (String) mContext.getPropertyValueOrDefault("FDBLD_SCM_TYPE", "NONE");

		// Comparison ignores case, so a stored value of git or Git selects the GIT branch.
		if (SCMTypeEnum.SVN.name().equalsIgnoreCase(lSCMType))
		{
			return getSVNCheckoutFolderForSourceIndex(pSourceIndex);
		}

		if (SCMTypeEnum.PERF.name().equalsIgnoreCase(lSCMType))
		{
			return getPERFCheckoutFolderForSourceIndex(pSourceIndex);
		}

		if (SCMTypeEnum.GIT.name().equalsIgnoreCase(lSCMType))
		{
			return getGITCheckoutFolderForSourceIndex(pSourceIndex);
		}

		if (SCMTypeEnum.TFVC.name().equalsIgnoreCase(lSCMType))
		{
			// TFVC reads a GET_FOLDER property, not CHECKOUT_FOLDER like the other types.
			return getTFVCGetFolderForSourceIndex(pSourceIndex);
		}

		if (SCMTypeEnum.CVS.name().equalsIgnoreCase(lSCMType))
		{
			return getCVSCheckoutFolderForSourceIndex(pSourceIndex);
		}

		if (SCMTypeEnum.PVCS.name().equalsIgnoreCase(lSCMType))
		{
			return getPVCSCheckoutFolderForSourceIndex(pSourceIndex);
		}

		if (SCMTypeEnum.FILE.name().equalsIgnoreCase(lSCMType))
		{
			return getFILECheckoutFolderForSourceIndex(pSourceIndex);
		}

		if (SCMTypeEnum.SURROUND.name().equalsIgnoreCase(lSCMType))
		{
			return getSurroundCheckoutFolderForSourceIndex(pSourceIndex);
		}

		// Reached for NONE or any type not listed above.
		return "";
	}

	/**
	 * Dispatches to exactly one finder for the configured SCM type, then applies a fallback. Each
	 * finder adds straight into mSourceFolders rather than returning a result.
	 */
	private Set<File> init()
	{
		String lMethodName = "init";

		String lSCMType = (String) mContext.getPropertyValueOrDefault("FDBLD_SCM_TYPE", "NONE");

		if(SCMTypeEnum.SVN.name().equalsIgnoreCase(lSCMType))
		{
			findSVNDirectories();
		}
		else if(SCMTypeEnum.PERF.name().equalsIgnoreCase(lSCMType))
		{
			findPERFDirectories();
		}
		else if(SCMTypeEnum.GIT.name().equalsIgnoreCase(lSCMType))
		{
			findGITDirectories();
		}
		else if(SCMTypeEnum.TFVC.name().equalsIgnoreCase(lSCMType))
		{
			findTFVCDirectories();
		}
		else if(SCMTypeEnum.CVS.name().equalsIgnoreCase(lSCMType))
		{
			findCVSDirectories();
		}
		else if(SCMTypeEnum.PVCS.name().equalsIgnoreCase(lSCMType))
		{
			findPVCSDirectories();
		}
		else if(SCMTypeEnum.FILE.name().equalsIgnoreCase(lSCMType))
		{
			findFILEDirectories();
		}
		else if(SCMTypeEnum.SURROUND.name().equalsIgnoreCase(lSCMType))
		{
			findSurroundDirectories();
		}

		// If no source was found, or the type is NONE or unknown, the temp directory itself
		// becomes the single source folder, so callers never get an empty set.
		if(FlexCommonUtils.isEmpty(mSourceFolders))
		{
			mSourceFolders.add(new File(mContext.getTempDirectory()));
		}

		LOG.logInfo(lMethodName, "Source Directory list {0}", new Object[]{mSourceFolders});

		return mSourceFolders;
	}

	/**
	 * Scans SVN sources 1, 2, 3 and so on. Scanning stops at the first gap: if sources 1 and 3 are
	 * set but 2 is not, only source 1 is added.
	 */
	private void findSVNDirectories()
	{
		boolean lBreak = false;

		int lSVNSource = 1;

		while (!lBreak)
		{
			String lSVNInstance = getSVNInstanceForSourceIndex(lSVNSource);

			if (!FlexCommonUtils.isEmpty(lSVNInstance))
			{
				// Each folder is the temp directory with this source's checkout folder appended
				// through FlexFileName.
				mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
					getSVNCheckoutFolderForSourceIndex(lSVNSource)).asFile());
			}
			else
			{
				lBreak = true;
			}

			// Also runs on the stopping pass, which is harmless because the loop exits next.
			lSVNSource++;
		}
	}

	private void findPERFDirectories()
	{
		boolean lBreak = false;
		int lPERFSource = 1;

		while (!lBreak)
		{
			String lPERFInstance = getPERFInstanceForSourceIndex(lPERFSource);

			if (!FlexCommonUtils.isEmpty(lPERFInstance))
			{
				mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
					getPERFCheckoutFolderForSourceIndex(lPERFSource)).asFile());
			}
			else
			{
				lBreak = true;
			}

			lPERFSource++;
		}
	}

	/**
	 * Same scan as for SVN, but the path part comes from the TFVC GET_FOLDER property.
	 */
	private void findTFVCDirectories()
	{
		boolean lBreak = false;
		int lTFVCSource = 1;

		while (!lBreak)
		{
			String lTFVCInstance = getTFVCInstanceForSourceIndex(lTFVCSource);

			if (!FlexCommonUtils.isEmpty(lTFVCInstance))
			{
				mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
					getTFVCGetFolderForSourceIndex(lTFVCSource)).asFile());
			}
			else
			{
				lBreak = true;
			}

			lTFVCSource++;
		}
	}

	/**
	 * Scans CVS sources like the other finders, but a source that lists modules adds one folder
	 * per module in place of its checkout folder.
	 */
	private void findCVSDirectories()
	{
		boolean lBreak = false;
		int lCVSSource = 1;

		while (!lBreak)
		{
			String lCVSInstance = getCVSInstanceForSourceIndex(lCVSSource);

			if (FlexCommonUtils.isEmpty(lCVSInstance))
			{
				// Sets the flag and skips the increment; the loop condition then ends the scan.
				lBreak = true;
				continue;
			}

			String lCheckoutModules = getCVSModulesForSourceIndex(lCVSSource);

			// With no MODULES value, the checkout folder itself is used, as the other types do.
			if (FlexCommonUtils.isNotEmpty(lCheckoutModules))
			{
				// If MODULES yields a and b for source 1, the folders added are temp/checkout/a
				// and temp/checkout/b, where checkout is source 1's CHECKOUT_FOLDER.
				List<String> lCheckoutModuleStrings = FlexCommonUtils.splitByComma(lCheckoutModules);

				for (String lCheckoutModuleDir : lCheckoutModuleStrings)
				{
					mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
						getCVSCheckoutFolderForSourceIndex(lCVSSource)).append(lCheckoutModuleDir).asFile());
				}

			}
			else
			{
				mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
					getCVSCheckoutFolderForSourceIndex(lCVSSource)).asFile());
			}

			// Runs only for sources that were found, because the empty case leaves through
			// continue above.
			lCVSSource++;
		}
	}

	/**
	 * Scans Git sources; a source with sparse checkout folders adds one folder per sparse entry
	 * below its checkout folder in place of the checkout folder.
	 */
	private void findGITDirectories()
	{
		boolean lBreak = false;
		int lGITSource = 1;

		while (!lBreak)
		{
			String lGITInstance = getGITInstanceForSourceIndex(lGITSource);

			if (!FlexCommonUtils.isEmpty(lGITInstance))
			{
				String lSparseCheckoutDirs = getGITSparseCheckoutFoldersForSourceIndex(lGITSource);

				// For example, SPARSE_CHECKOUT_FOLDERS giving src and lib for source 2 adds
				// temp/checkout/src and temp/checkout/lib, with checkout read from
				// FDBLD_GIT_SOURCE2_CHECKOUT_FOLDER.
				if (FlexCommonUtils.isNotEmpty(lSparseCheckoutDirs))
				{
					List<String> lSparseCheckoutStrings = FlexCommonUtils.splitByComma(lSparseCheckoutDirs);

					for (String lSparseCheckoutDir : lSparseCheckoutStrings)
					{
						mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
							getGITCheckoutFolderForSourceIndex(lGITSource)).append(lSparseCheckoutDir).asFile());
					}

				}
				else
				{
					mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
						getGITCheckoutFolderForSourceIndex(lGITSource)).asFile());
				}
			}
			else
			{
				lBreak = true;
			}

			lGITSource++;
		}
	}

	/**
	 * Same scan-until-gap pattern as SVN, using PVCS property names.
	 */
	private void findPVCSDirectories()
	{
		boolean lBreak = false;
		int lPVCSSource = 1;

		while (!lBreak)
		{
			String lPVCSInstance = getPVCSInstanceForSourceIndex(lPVCSSource);

			if (!FlexCommonUtils.isEmpty(lPVCSInstance))
			{
				mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
					getPVCSCheckoutFolderForSourceIndex(lPVCSSource)).asFile());
			}
			else
			{
				lBreak = true;
			}

			lPVCSSource++;
		}
	}

	/**
	 * Same scan-until-gap pattern, using FILE property names.
	 */
	private void findFILEDirectories()
	{
		boolean lBreak = false;
		int lFILESource = 1;

		while (!lBreak)
		{
			String lFILEInstance = getFILEInstanceForSourceIndex(lFILESource);

			if (!FlexCommonUtils.isEmpty(lFILEInstance))
			{
				mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
					getFILECheckoutFolderForSourceIndex(lFILESource)).asFile());
			}
			else
			{
				lBreak = true;
			}

			lFILESource++;
		}
	}

	/**
	 * Same scan-until-gap pattern, using SURROUND property names.
	 */
	private void findSurroundDirectories()
	{
		boolean lBreak = false;
		int lSurroundSource = 1;

		while (!lBreak)
		{
			String lSurroundInstance = getSurroundInstanceForSourceIndex(lSurroundSource);

			if (!FlexCommonUtils.isEmpty(lSurroundInstance))
			{
				mSourceFolders.add(new FlexFileName(mContext.getTempDirectory()).append(
					getSurroundCheckoutFolderForSourceIndex(lSurroundSource)).asFile());
			}
			else
			{
				lBreak = true;
			}

			lSurroundSource++;
		}
	}

	/**
	 * The INSTANCE property marks whether a source index exists; the finders treat an empty value
	 * as the end of the list.
	 */
	private String getSVNInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getSVNProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	private String getGITInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getGITProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	private String getTFVCInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getTFVCProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	private String getPERFInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getPERFProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	private String getCVSInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getCVSProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	private String getPVCSInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getPVCSProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	private String getFILEInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getFILEProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	private String getSurroundInstanceForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getSurroundProjectSourcePropertyNameForSourceIndex(pSourceIndex, "INSTANCE"));
	}

	/**
	 * Builds property names as prefix, index, underscore, suffix; index 1 with INSTANCE gives
	 * FDBLD_SVN_SOURCE1_INSTANCE. The other name builders below follow the same form with their
	 * own prefix.
	 */
	private String getSVNProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_SVN_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getGITProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_GIT_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getPERFProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_PERF_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getTFVCProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_TFVC_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getCVSProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_CVS_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getPVCSProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_PVCS_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getFILEProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_FILE_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getSurroundProjectSourcePropertyNameForSourceIndex(int pSourceIndex, String pProperty)
	{
		return "FDBLD_SURROUND_SOURCE" + pSourceIndex + "_" + pProperty;
	}

	private String getSVNCheckoutFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getSVNProjectSourcePropertyNameForSourceIndex(pSourceIndex, "CHECKOUT_FOLDER"));
	}

	private String getGITCheckoutFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getGITProjectSourcePropertyNameForSourceIndex(pSourceIndex, "CHECKOUT_FOLDER"));
	}

	/**
	 * Raw sparse folder string; findGITDirectories splits it with splitByComma.
	 */
	private String getGITSparseCheckoutFoldersForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getGITProjectSourcePropertyNameForSourceIndex(pSourceIndex, "SPARSE_CHECKOUT_FOLDERS"));
	}

	private String getTFVCGetFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getTFVCProjectSourcePropertyNameForSourceIndex(pSourceIndex, "GET_FOLDER"));
	}

	private String getCVSCheckoutFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getCVSProjectSourcePropertyNameForSourceIndex(pSourceIndex, "CHECKOUT_FOLDER"));
	}

	private String getPVCSCheckoutFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getPVCSProjectSourcePropertyNameForSourceIndex(pSourceIndex, "CHECKOUT_FOLDER"));
	}

	private String getFILECheckoutFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getFILEProjectSourcePropertyNameForSourceIndex(pSourceIndex, "CHECKOUT_FOLDER"));
	}

	private String getSurroundCheckoutFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getSurroundProjectSourcePropertyNameForSourceIndex(pSourceIndex, "CHECKOUT_FOLDER"));
	}

	/**
	 * Raw module string for a CVS source; findCVSDirectories splits it with splitByComma.
	 */
	private String getCVSModulesForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getCVSProjectSourcePropertyNameForSourceIndex(pSourceIndex, "MODULES"));
	}

	private String getPERFCheckoutFolderForSourceIndex(int pSourceIndex)
	{
		return (String) mContext.getPropertyValue(getPERFProjectSourcePropertyNameForSourceIndex(pSourceIndex, "CHECKOUT_FOLDER"));
	}
}
