/*
 * Ordered, growable list of SQL files; getFiles hands out the same list that addFile appends to,
 * so callers see later additions.
 */
package jaltenix.fd.plugin.core.model;

import java.util.ArrayList;
import java.util.List;

public class FlexSqlFileSet
{
    private List<FlexSqlFile> mFiles = new ArrayList<FlexSqlFile>();

    public FlexSqlFileSet()
    {
        super();
    }

    public List<FlexSqlFile> getFiles()
    {
        return mFiles;
    }

    public void addFile(FlexSqlFile pFile)
    {
        mFiles.add(pFile);
    }

}
