/*
 * Records each performed reaction in the reaction tree through a SynthesisTreeWriter, linking
 * reactant and product IDs to a running reaction index and a reaction ID. The stored autoCommit
 * flag decides whether store() commits the shared connection after each reaction, and close() then
 * closes the writer.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.reaction.SynthesisTreeWriter;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

public class DbTree implements TreeHandler
{
    private SynthesisTreeWriter writer = null;
    private ConnectionHandler conn = null;

    /**
     * The original autoCommit property of the connection
     */
    private boolean originalAutoCommit = true;

    public DbTree(ConnectionHandler conn, String name) throws ReactionException
    {
        this.conn = conn;
        try
            { writer = new SynthesisTreeWriter(conn, name); }
        catch (SQLException e)
            { throw new ReactionException(e); }
    }

    /**
     * Sets the original autoCommit property of the connection.
     */
    public void setOriginalAutoCommit(boolean originalAutoCommit) {
        this.originalAutoCommit = originalAutoCommit;
    }

    /**
     * Returns the original autoCommit property of the connection.
     */
    public boolean getOriginalAutoCommit() {
        return originalAutoCommit;
    }

    /**
     * Reactants keep their array position, counted from 1. Negative product IDs are skipped and
     * the rest are numbered consecutively: for pids {7, -1, 9}, ID 7 is written at position 1 and
     * ID 9 at position 2.
     */
    public void store(int index, String rid, int[] rids, int[] pids)
    throws ReactionException
    {
        try
        {
            for (int i = 0; i < rids.length; i++)
                writer.put(rids[i], index, rid, true, i + 1);
            int k = 0;
            for (int i = 0; i < pids.length; i++)
                if (pids[i] >= 0)
                    writer.put(pids[i], index, rid, false, ++k);
            // A commit is made per reaction only when the flag is true; otherwise no commit is
            // made here.
            if( getOriginalAutoCommit() )
                conn.getConnection().commit();
        }
        catch (Exception e)
            { throw new ReactionException(e); }
    }

    public void close() throws ReactionException
    {
        try
            { writer.close(); }
        catch (Exception e)
            { throw new ReactionException(e); }
    }
}
