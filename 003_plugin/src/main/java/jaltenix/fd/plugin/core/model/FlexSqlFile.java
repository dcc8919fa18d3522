/*
 * Groups the SQL statements read for one file, kept in the order they were added, together with
 * the file and a display name. dissallowDestructive applies the destructive-statement check to
 * every statement in that order, so the first offending statement stops the scan by throwing.
 */
package jaltenix.fd.plugin.core.model;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FlexSqlFile
{
    private static final String UNKNOWN_FILE = "Unknown File";
    private final List<FlexSqlStatement> mStatements = new ArrayList<FlexSqlStatement>();
    private File mFile = null;
    /**
     * Sentinel value until a file or name is given; toString compares against it to decide whether
     * to print the file.
     */
    private String mFileName = UNKNOWN_FILE;

    public FlexSqlFile()
    {
        super();
    }

    public FlexSqlFile(File pFile)
    {
        // pFile must be non-null, since its name is read at once.
        mFile = pFile;
        mFileName = pFile.getName();
    }

    public List<FlexSqlStatement> getStatements()
    {
        return mStatements;
    }

    public void addStatement(FlexSqlStatement pSqlStatement)
    {
        mStatements.add(pSqlStatement);
    }

    /**
     * @return the fileName
     */
    public String getFileName()
    {
        return mFileName;
    }

    /**
     * @param pFileName the fileName to set
     */
    public void setFileName(String pFileName)
    {
        mFileName = pFileName;
    }

    /**
     * @return the file
     */
    public File getFile()
    {
        return mFile;
    }

    @Override
    public String toString()
    {
        if (UNKNOWN_FILE.equals(mFileName))
        {
            return "FlexSqlFile - containing " + getStatements().size() + " statements.";
        }

        return "FlexSqlFile - " + mFile + " - containing " + getStatements().size() + " statements.";
    }

    public void dissallowDestructive() throws FlexCheckedException
    {
        for (FlexSqlStatement stmt : mStatements)
        {
            stmt.dissallowDestructive();
        }
    }

}
