/*
 * Base for result sets built over an in-memory array of ids. Each constructor hands raw bytes or
 * int hits to the subclass's createIdArray, wrapped in profiling points. Subclasses report how
 * many ids remain and build a query for a slice that starts at idArrayIdx. getRowids here caps
 * each slice and moves the index forward.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 
 * Common functionality of result sets built over an array of ids.
 * 
 */
public abstract class ResultSetBase implements JCCartResultSet, Debug
{

    /**
     * Upper limit on the rows returned by one getRowids call, whatever count is asked for.
     */
    public final static int NR_MAX_FETCH = 300;

    /**
     * A static cache shared by all instances; the first getOracleVersion call fills it.
     */
    public static String oracleVersion = null;

    /**
     * Position of the next unread id; only getRowids moves it forward.
     */
    protected int idArrayIdx;

    protected boolean isJChemTable;

    protected String idxTblQName;
    
    public ResultSetBase(final String idxTblQName, final boolean isJChemTable,
            final byte[] data) throws Exception
    {
        this.idxTblQName = idxTblQName;
        this.isJChemTable = isJChemTable;
        idArrayIdx = 0;
        prepareIdArray(data);
    }
    
/**
 * 
 * @param idxTblQName
 * @param isJChemTable
 * @param hits array of cdid-s
 * @throws Exception
 */
    public ResultSetBase(final String idxTblQName, final boolean isJChemTable,
            final int hits[]) throws Exception
    {

        this.idxTblQName = idxTblQName;
        this.isJChemTable = isJChemTable;
        idArrayIdx = 0;
        prepareIdArray(hits);
    }

    private void prepareIdArray(byte[] data) throws Exception
    {
        if (JFunctions.isProfiling())
        {
            JFunctions.newProfilePoint();
        }
        
        // Data that JFunctions.isNullString treats as empty is replaced by an empty array, so
        // createIdArray sees zero hits.
        if (JFunctions.isNullString(data))
        {
            data = new byte[0]; // no hit
        }
        createIdArray(data);
        if (JFunctions.isProfiling()) JFunctions.newProfilePoint();
    }

    private void prepareIdArray(final int[] data) throws Exception
    {
        if (JFunctions.isProfiling())        {
            JFunctions.newProfilePoint();
        }
        createIdArray(data);
        if (JFunctions.isProfiling()) JFunctions.newProfilePoint();
    }

    /**
     * Example: asking for 500 rows with 420 remaining gives min(500, 420) = 420, then min(300,
     * 420) = 300 rows.
     */
    public ResultSet getRowids(final int nrows) throws Exception
    {
        final int rest = getNrRemainingRowids();
        final int maxNextCount = Math.min(nrows, rest);
        final int nextCount = Math.min(NR_MAX_FETCH, maxNextCount);
        final ResultSet rs = prepareExec(nextCount);
        // Moved forward only after prepareExec, so the subclass builds its query from the start of
        // the slice.
        idArrayIdx += nextCount;
        return rs;
    }

    /**
     * The first call reads the product version from the connection metadata of the current
     * DbContext session.
     */
    protected static String getOracleVersion() throws SQLException
    {
        if (oracleVersion == null)
        {
            final Connection conn = DbContext.getSession().getConnection();
            final DatabaseMetaData md = conn.getMetaData();
            oracleVersion = md.getDatabaseProductVersion();
            JFunctions.trace("Oracle major version is: " + oracleVersion);
        }
        return oracleVersion;
    }

    protected abstract void createIdArray(byte[] data);

    protected abstract void createIdArray(int[] hits);

    public abstract ResultSet prepareExec(int count) throws Exception;
    
    public abstract int getNrRemainingRowids();
    
}
