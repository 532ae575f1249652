/*
 * Builds and shows the chain of reactions that leads to one compound of a stored synthesis.
 * setSynthesis must run before displayStructure, because the queries use the tree table name and
 * synthesizer it stores. displayStructure resets the shared lists and lets getReactions walk the
 * tree table backwards. The walk goes from the compound through its producing reaction to each
 * reactant. Every collected reaction is then drawn, with a text label, as one row of a single
 * viewer pane.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Synthesizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SynthesisPathPanel extends JPanel {

    private ConnectionHandler conh = null;

    private Connection con = null;

    private JPanel pathPanel = null;

    private String synthesisName = null;

    private String treeTableName = null;

    private SynthesisHandler synthesisHandler = null;

    private Synthesizer synthesizer = null;

    private JScrollPane scrollPane = null;

    /**
     * The connection is fetched once here and reused by every query; init failures are only
     * printed, so construction still succeeds.
     */
    public SynthesisPathPanel(ConnectionHandler conh) throws SQLException{
	this.conh = conh;
	con = conh.getConnection();
	synthesisHandler = new SynthesisHandler(conh);
        try{
            init();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must run before displayStructure: the tree table name derived here names the table that
     * every query in getReactions reads.
     */
    public void setSynthesis(String synthesisName,Synthesizer synthesizer) throws Exception{
        this.synthesisName = synthesisName;
        treeTableName = SynthesisHandler.getTreeTableName(synthesisName);
        this.synthesizer = synthesizer;
    }

    /**
     * Working state for one displayStructure call. reactions holds lists of Reaction entries, and
     * list is the one new entries go into. processedProducts holds compound IDs already walked, so
     * each product is expanded at most once.
     */
    private ArrayList list = null;
    private ArrayList reactions = null;
    private ArrayList processedProducts = null;

    private class Reaction{
        public Molecule mol = null;
        public String label = null;

        Reaction(Molecule mol,String label){
            this.mol = mol;
            this.label = label;
        }
    }

    /**
     * Walks backwards from compound id: finds the first reaction producing it, recurses into each
     * reactant, then appends that reaction, so reactions making reactants come before the reaction
     * that uses them. Example: 5 made from 3 and 4, 3 made from 1 and 2, 4 an input:
     * getReactions(5,false) adds 1+2>>3, finds no producer for 4, then adds 3+4>>5.
     */
    private void getReactions(int id,boolean newList) throws Exception{
        if(processedProducts.contains(new Integer(id))){
            return;
        }
        Statement stmt = con.createStatement();
        String sql = "SELECT reaction_id";
        sql += " FROM "+treeTableName+" WHERE ";
        sql += "compound_id = "+id+" AND component_type='P'";
        ResultSet rs = stmt.executeQuery(sql);
        // No producing reaction means id is an input structure, so nothing is added and no new
        // list is opened.
        if(!rs.next()){
            rs.close();
            stmt.close();
            return;
        }
        if(newList){
            list = new ArrayList();
            reactions.add(list);
        }
        int rID = rs.getInt(1);
        rs.close();
        // Marked before recursing, so a reactant chain that leads back to id stops at the check
        // above.
        processedProducts.add(new Integer(id));

        sql = "SELECT compound_id, generic_reaction_id, component_type,component_index FROM "+treeTableName+" WHERE ";
        sql += "reaction_id = "+rID;
        rs = stmt.executeQuery(sql);
        // component_index is 1-based: slot compIdx-1 receives the structure and ID, so these
        // arrays hold up to 10 reactants and 10 products.
        Molecule[] reactants = new Molecule[10];
        Molecule[] products = new Molecule[10];
        int[] reactantIDs = new int[10];
        int[] productIDs = new int[10];
        String genRID = null;
        // The first reactant continues in the current list; later reactants ask for a new list
        // only when the current one already has entries.
        boolean firstRecursion = true;
        while(rs.next()){
            int compound_id = rs.getInt(1);
            genRID = rs.getString(2);
            String type = rs.getString(3);
            int compIdx = rs.getInt(4);
            Molecule structure = synthesisHandler.getStructure(compound_id,synthesisName,synthesizer);
            if(type.equalsIgnoreCase("R")){
                reactants[compIdx-1] = structure;
                reactantIDs[compIdx-1] = compound_id;
                boolean newL = false;
                if(!firstRecursion && list.size()>0){
                    newL = true;
                }
                firstRecursion = false;
                getReactions(compound_id,newL);
            }
            else{
                products[compIdx-1] = structure;
                productIDs[compIdx-1] = compound_id;
            }
        }

        // genRID stays null when the reaction has no rows; otherwise it holds the generic reaction
        // ID of the last row read, whose agents are copied into the built reaction.
        if(genRID != null){
            RxnMolecule genericReaction = synthesizer.getReactionMolecule(genRID);
            int agentCount = genericReaction.getAgentCount();
            Molecule[] agents = new Molecule[agentCount];
            for(int x=0;x<agentCount;x++){
                agents[x] = genericReaction.getAgent(x);
            }

            RxnMolecule reaction = ReactionUtil.createReactionMolecule(reactants,products,agents);
            // Label example: generic ID G, reactants 3 and 4, product 5 gives "G : 3 + 4 >> 5"
            // with wider spacing. Each loop stops at the first slot still 0.
            String label = genRID + " :           ";

            for(int x=0;x<reactantIDs.length && reactantIDs[x] != 0;x++){
                if(x > 0){
                    label += " + ";
                }
                label += reactantIDs[x];
            }
            label += "   >>   ";
            for(int x=0;x<productIDs.length && productIDs[x] != 0;x++){
                if(x > 0){
                    label += " + ";
                }
                label += productIDs[x];
            }
            // Goes into whichever list the field names now; a nested call with newList true may
            // have replaced it with a newer one.
            list.add(new Reaction(reaction,label));
        }
        rs.close();
        stmt.close();
    }

    /**
     * The lists are reset first because getReactions only appends to them.
     */
    public void displayStructure(int id) throws Exception{
        reactions = new ArrayList();
        list = new ArrayList();
        reactions.add(list);
        processedProducts = new ArrayList();
        getReactions(id,false);
        pathPanel.removeAll();
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridx = 0;
        gc.gridy = 0;
        // Flattens the lists in the order they were opened; viewer row y shows entry y.
        ArrayList allReactions = new ArrayList();
        for(int x=0;x<reactions.size();x++){
            allReactions.addAll((ArrayList)reactions.get(x));
        }
        if(allReactions.size()>0){
            // One row per reaction in a single column; the layout and param entries define the M
            // and L cells that setM and setL fill below.
            String marvinLayout = "rows="+allReactions.size()+"\n";
            marvinLayout += "cols=1\n";
            marvinLayout += "border=1\n";
            marvinLayout += "layout0=:2:1:";
            marvinLayout += "M:1:0:1:1:c:b:1:1:";
            marvinLayout += "L:0:0:1:1:c:n:0:1\n";
            marvinLayout += "param0=:M:100:100:L:12b\n";
            MViewPane mpan = new MViewPane();
            mpan.setParams(marvinLayout);
            pathPanel.add(mpan,gc);
            Color[] setColors = synthesizer.getAtomSetColors();
            for(int y=0;y<setColors.length;y++){
                mpan.setAtomSetColor(y,setColors[y]);
            }
            for(int y=0;y<allReactions.size();y++){
                Reaction reaction = (Reaction)allReactions.get(y);
                reaction.mol.aromatize(false);
                mpan.setM(y,reaction.mol);
                mpan.setL(y,reaction.label);
            }
        }
        else{
            gc.fill = GridBagConstraints.NONE;
            pathPanel.add(new JLabel("Structure "+id+ " is not a reaction product (input structure)"),gc);
        }
        pathPanel.revalidate();
        pathPanel.repaint();
        // Scrolls to the bottom, where the reaction producing id itself was appended last.
        scrollPane.getViewport().setViewPosition(new Point(0,Integer.MAX_VALUE));
    }

    /**
     * Created once on first call; displayStructure relies on init having created it.
     */
    private JPanel getPathPanel(){
        if(pathPanel == null){
            pathPanel = new JPanel();
            pathPanel.setLayout(new GridBagLayout());
        }
        return pathPanel;
    }

    private void init(){
        setLayout(new BorderLayout());
        add(scrollPane = new JScrollPane(getPathPanel()));
    }
}
