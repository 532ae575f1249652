/*
 * Writes the reactions stored for one synthesis to a text file, one SMILES line per reaction
 * followed by " rID:" and its generic reaction ID. It selects the distinct reaction IDs that have
 * product rows in the synthesis tree table. For each ID it reads every component row and loads the
 * structure through SynthesisHandler. It places each structure in a reactant or product array by
 * its index, then builds a reaction molecule with ReactionUtil and converts it. The connection is
 * taken from the handler in the constructor, and export runs both queries on it.
 */
package beldetia.reaction;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SynthesisReactionExporter {

    private ConnectionHandler ch = null;
    private Connection con = null;
    private String synthesisName = null;
    private String format = null;
    private String fileName = null;
 
    public SynthesisReactionExporter(ConnectionHandler ch, String synthesisName, String fileName, String format) {
        this.ch = ch;
        this.synthesisName = synthesisName;
        this.format = format;
        this.fileName = fileName;
        // This one connection is reused for the plain statement and the prepared statement in
        // export.
        this.con = ch.getConnection();
    }
    
    public int export() throws SQLException, ReactionException, IOException {
        int exported = 0;
        BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));
        SynthesisHandler synthesisHandler = new SynthesisHandler(ch);
        Synthesizer synthesizer = new Synthesizer(ch,synthesisName, false);
        
        String treeTableName = SynthesisHandler.getTreeTableName(synthesisName);
        Statement stmt = con.createStatement();
        // Lists each reaction ID once, even for a reaction with several products.
        String sql = "SELECT DISTINCT reaction_id";
        sql +=" FROM " + treeTableName + " WHERE component_type='P'";
        
        ResultSet  rs = stmt.executeQuery(sql);
        
        // Prepared once and rebound with each reaction ID inside the loop, so the SQL is not
        // rebuilt per reaction.
        sql = "SELECT compound_id, generic_reaction_id, component_type,component_index FROM " + treeTableName + " WHERE " +
              "reaction_id = ?";
        PreparedStatement pstmt = con.prepareStatement(sql);
        
        while (rs.next()) {
            int r_id = rs.getInt(1);
            
            pstmt.setInt(1, r_id);
            ResultSet rs1 =  pstmt.executeQuery();
            
            // component_index is 1-based: index 1 fills slot 0, and an index above 10 throws
            // ArrayIndexOutOfBoundsException. Slots with no row stay null.
            Molecule[] reactants = new Molecule[10];
            Molecule[] products = new Molecule[10];
            String genRID = null;
            while (rs1.next()) {
                int compound_id = rs1.getInt(1);
                // genRID keeps the value from the last row read; a reaction with no rows leaves it
                // null and is skipped below.
                genRID = rs1.getString(2);
                String type = rs1.getString(3);
                int compIdx = rs1.getInt(4);
                
                Molecule structure = synthesisHandler.getStructure(compound_id, synthesisName, synthesizer);
                
                // The match is case-insensitive, and any type other than R is stored as a product.
                if (type.equalsIgnoreCase("R")) {
                    reactants[compIdx - 1] = structure;
                } else {
                    products[compIdx - 1] = structure;
                }
                
            }
            rs1.close();
            
            if (genRID != null) {
                
                 RxnMolecule genericReaction = synthesizer.getReactionMolecule(genRID);
                
                 int agentCount = 0;
                 Molecule[] agents = new Molecule[agentCount];
                 
                 for (int x =0; x < agentCount ; x++)
                     agents[x] = genericReaction.getAgent(x);

                RxnMolecule reaction = ReactionUtil.createReactionMolecule(reactants, products, agents, false);

                try {

                    // If conversion or writing fails for one reaction, the stack trace is printed,
                    // that reaction is not counted, and the loop goes on.
                    String molString = reaction.toFormat("smiles");
                    bw.write(molString);
                    bw.write(" rID:");
                    bw.write(genRID);
                    bw.write("\n");

                    exported++;
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
        }
        rs.close();
        stmt.close();
        pstmt.close();
        
        //flush the file
        bw.close();
        
        // Counts only the lines actually written, not every reaction ID selected.
        return exported;
    }
}
