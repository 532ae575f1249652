/*
 * Contract for rowid sources read in batches: check how many remain, fetch up to count, then clean
 * up.
 */
package beldetia.jchem.cartridge.resultset;

import java.sql.ResultSet;

public interface JCCartResultSet
{
    public abstract ResultSet getRowids(int count) throws Exception;

    public abstract int getNrRemainingRowids() throws Exception;

    public void cleanup() throws Exception;
}
