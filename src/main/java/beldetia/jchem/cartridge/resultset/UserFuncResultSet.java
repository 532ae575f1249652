/*
 * Serves rowids that arrive as a comma-separated byte string. Each batch is a "select rowid ...
 * where rowid in (...)" query run as a ref cursor on the session connection. Only the byte
 * constructor fills the array, because the int[] path does nothing. isJChemTable is always false
 * here.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.dbsession.DbContext;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import oracle.jdbc.OracleConnection;

public class UserFuncResultSet extends ResultSetBase
{

    private String[] rowidArray;
    
    public UserFuncResultSet(final String tblQName, final byte[] data)
        throws Exception
    {
        super(tblQName, false, data);
    }  

    /**
     * The array length is the number of comma bytes, and StringTokenizer fills it in order,
     * skipping empty tokens; for example, "a,b," has 2 commas and gives the tokens a and b.
     */
    protected void createIdArray(final byte[] data)
    {
        int counter = 0;
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == (byte) ',')
            {
                counter++;
            }
        }
        final int resultCount = counter;
        rowidArray = new String[resultCount];
        int index = 0; counter = 0;
        final StringTokenizer st = new StringTokenizer(new String(data), ",");
        while (st.hasMoreTokens())
        {      
          rowidArray[counter++] = st.nextToken();
        }
    }

    @Override
    protected void createIdArray(final int[] hits)
    {
        
    }

    @Override
    public int getNrRemainingRowids()
    {
        if (rowidArray == null)
        {
            return 0;
        }
        return rowidArray.length - idArrayIdx;
    }

    @Override
    public ResultSet prepareExec(final int nextCount)
            throws Exception
    {
        final String stmt = prepareStatement(nextCount);

        final OracleConnection oconn = (OracleConnection) DbContext.getSession().getConnection();
        // Ref-cursor mode is switched on only for this createStatement call and switched off right
        // after, so later statements on the shared session connection are created normally.
        oconn.setCreateStatementAsRefCursor(true);
        final Statement statement = oconn.createStatement();
        oconn.setCreateStatementAsRefCursor(false);        
        final ResultSet rs = statement.executeQuery(stmt);

        // When this slice reaches the end of the array, the array is dropped, and
        // getNrRemainingRowids returns 0 from then on.
        if (idArrayIdx + nextCount == rowidArray.length)
        {
            rowidArray = null;
            System.gc();
        }

        return rs;
    }

    /**
     * Needs count of at least 1, because the first rowid is always appended. Each later rowid is
     * appended as well, and every 1000th one opens a new "OR rowid IN (" group, keeping each IN
     * list within Oracle's 1000-item limit. For example, a count of 2500 opens new groups at ix
     * 999 and 1999, giving lists of 1000, 1000 and 500.
     */
    public String prepareStatement(final int count) throws Exception
    {
        final StringBuffer sb = new StringBuffer(
                "select rowid from " + idxTblQName + " where rowid in ("
                        + rowidArray[idArrayIdx + 0]);

        // Split the IN list every 1000 elements
        for (int ix = 0; ix < count - 1; ix++)
        {
            if ((ix + 1) % 1000 == 0)
            {
                sb.append(") OR rowid IN (" + rowidArray[idArrayIdx + ix + 1]);
            } else
            {
                sb.append(", " + rowidArray[idArrayIdx + ix + 1]);
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Once the array is dropped, getNrRemainingRowids returns 0.
     */
    public void cleanup() throws Exception
    {
        rowidArray = null;
    }

}
