/*
 * Static operations that drop one descriptor table, drop all of them, or create descriptor tables
 * for an index table. Each one obtains a ConnectionHandler from RmiTunnelImpl for the given
 * MolDescInfo and works through an MDTableHandler bound to the index table's qualified name. The
 * handler is closed in finally whether or not the work fails.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.tunnel.MolDescInfo;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

public class MdDescManager
{

    public static void delMdDesc(MolDescInfo molDescInfo) throws Exception
    {
        String idxTableName = molDescInfo.getIndexTableQName();
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try
        {
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName);
            // getMdDescParams is passed here as the name of the table to delete.
            mdTableHandler.deleteMDTable(molDescInfo.getMdDescParams());
        }
        finally
        {
            ch.close();
        }
    }

    public static void delAllMdDesc(MolDescInfo molDescInfo) throws Exception
    {
        String idxTableName = molDescInfo.getIndexTableQName();
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try
        {
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName);
            String mdTables[] = mdTableHandler.getMDTables();
            for(int i = 0; i < mdTables.length; i++)
            {
                String mdTable = mdTables[i];
                // Each table is deleted on its own; a failure is printed and the loop goes on with
                // the rest.
                try
                {
                    mdTableHandler.deleteMDTable(mdTable);
                }
                catch(Throwable tbl)
                {
                    tbl.printStackTrace();
                }
            }
        }
        catch(SQLException sqlException)
        {
            // An SQLException whose message contains this text ends the method without error; any
            // other is rethrown.
            if(sqlException.getMessage().indexOf("is not defined in property table") == -1)
                throw sqlException;
        }
        finally
        {
            ch.close();
        }
    }

    public static void addMdDesc(MolDescInfo molDescInfo) throws Exception
    {
        String idxTableName = molDescInfo.getIndexTableQName();
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(molDescInfo);
        try
        {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
            // Here getMdDescParams is a complete SQL query; each row it returns becomes one
            // MdParams, and a table is created for each one in row order.
            MdParams[] parr = MdParams.instanceArrayFromFullSql(ch.getConnection(), molDescInfo.getMdDescParams());
            MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableName);
            for(int i = 0; i < parr.length; i++)
                parr[i].createMdTable(mdTableHandler);
            
            String[] mdNames = new String[parr.length];
            for(int i = 0; i < parr.length; i++)
                mdNames[i] = parr[i].getMdName();
            
            String sql = "SELECT cdId, " + molDescInfo.getIndexedColumnName() + " FROM " + idxTableName;
        }
        finally
        {
            ch.close();
        }
    }

}
