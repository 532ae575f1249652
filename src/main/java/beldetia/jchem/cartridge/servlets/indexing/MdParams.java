/*
 * Holds one molecular descriptor definition (name, type, settings and comment) and creates the
 * matching descriptor table through an MDTableHandler. instanceArrayFromFullSql is the way
 * instances get filled: it runs a caller-supplied query and reads the first three columns of each
 * row as name, settings and comment, one instance per row.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MdParams
{
    public static final String PARAM_SEPARATOR = ";";
    public static final char PARAM_NVDIVIDER = '=';
    private String mdName;
    private String mdType;
    private String mdSettings;
    private String mdComment;

    public MdParams()
    {
    }
    
    public void createMdTable(MDTableHandler mdTableHandler) throws SQLException
    {
        // Needs the fields set by instanceArrayFromFullSql; on a freshly constructed instance all
        // four are null.
        mdTableHandler.createMDTable(mdName, mdType, mdSettings, mdComment, true);
        
    }

    public static MdParams[] instanceArrayFromFullSql(Connection conn, String sql) throws SQLException
    {
        ArrayList paramsList = new ArrayList();
        ResultSet rs = null;
        // The SQL runs as given, with no bound parameters.
        PreparedStatement ps = conn.prepareStatement(sql);
        try
        {
            rs = ps.executeQuery();
            while(rs.next())
            {
                MdParams params = new MdParams();
                params.mdName = DatabaseTools.readString(rs, 1);
                params.mdSettings = DatabaseTools.readString(rs, 2);
                // The type is not a query column: it is the class name of the descriptor built
                // from the settings text in column 2.
                params.mdType = MolecularDescriptor.newInstanceFromXML(params.mdSettings).getClass().getName();
                params.mdComment = DatabaseTools.readString(rs, 3);
                paramsList.add(params);
            }
        }
        finally 
        {
            // Close failures are printed rather than thrown, so they cannot replace an exception
            // raised by the query itself.
            if(rs != null)
                try
                {
                    rs.close();
                }
                catch(SQLException e)
                {
                    e.printStackTrace();
                }
            try
            {
                ps.close();
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
        // No rows give an empty array.
        MdParams[] parr = new MdParams[paramsList.size()];
        paramsList.toArray(parr);
        return parr;
    }

    public String getMdComment()
    {
        return mdComment;
    }

    public String getMdName()
    {
        return mdName;
    }

    public String getMdSettings()
    {
        return mdSettings;
    }

    public String getMdType()
    {
        return mdType;
    }
    
}
