/*
 * An empty result set: its count is always zero, getRowids returns null, and cleanup has nothing
 * to release.
 */
package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

public class NullResultSet implements JCCartResultSet
{

    @Override
    public void cleanup() throws Exception
    {
    
    }

    @Override
    public int getNrRemainingRowids()
    {
        return 0;
    }

    @Override
    public ResultSet getRowids(final int count) throws Exception
    {        
        return null;
    }

}
