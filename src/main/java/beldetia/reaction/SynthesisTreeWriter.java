/*
 * Writes one row per call into the synthesis tree table, linking a compound to a reaction
 * component. The constructor resolves the schema-qualified table name once. put prepares its
 * insert on first use and executes each row immediately, so close releases that statement
 * afterwards.
 */
package beldetia.reaction;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class stores the reactions and/or building blocks 
 * used in the synthesis of a given compound
 * in the tree table of the synthesis.
 */
public class SynthesisTreeWriter
{
    private ConnectionHandler ch = null;
    private String synthesisName = null;
    
    private PreparedStatement psmt = null;
    private String tableName = null;
    private Connection con = null;
    
    public SynthesisTreeWriter ( ConnectionHandler ch, String synthesisName )
        throws SQLException
    {
        this.ch = ch;
        this.synthesisName = synthesisName;
        tableName = SynthesisHandler.getTreeTableName(synthesisName);
        con = ch.getConnection();
        tableName = TableInfo.getTableNameWithSchema(con, tableName);
    }
    
    public void put ( int compound_id,
                      int reactionID,
                      String genericReactionID,
                      boolean isReactant,
                      int componentIndex)
        throws Exception
    {
        // Prepared only once because the table name is fixed after construction; later calls just
        // rebind the five parameters.
        if(psmt==null)
        {
            String sql = "INSERT INTO "+tableName+
                 " ( COMPOUND_ID, REACTION_ID, "+
                 "GENERIC_REACTION_ID, COMPONENT_TYPE, COMPONENT_INDEX ) VALUES"+
                 " ( ?, ?, ?, ?, ? )";
            psmt = con.prepareStatement(sql);
        }
        psmt.setInt(1,compound_id);
        psmt.setInt(2,reactionID);
        psmt.setString(3,genericReactionID);
        // Component type is stored as the letter R for a reactant and P otherwise.
        psmt.setString(4,(isReactant?"R":"P"));
        psmt.setInt(5,componentIndex);
        psmt.execute();
    }
    
    public void close()
        throws SQLException
    {
        // Does nothing when put was never called, since the statement is then still null.
        if(psmt!=null) psmt.close();
    }
}
