/*
 * Lets the user browse a synthesis as a lazily loaded tree and view each compound's structure.
 * Level 0 is a fixed root and level 1 holds the synthesizer's set IDs. Level 2 holds the compounds
 * of a set from the data table, and each deeper level the products of reactions that use the
 * parent compound as a reactant. Children are queried when a node is about to expand and dropped
 * when it collapses. Selecting a compound draws it in the viewer; the button, a double-click or
 * Enter passes the selected compound ID to the parent frame's showPath, once setSynthesis has set
 * the tables and synthesizer.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.Synthesizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SynthesisTreePanel extends JPanel{

    /**
     * User object of compound nodes: toString gives the text the tree shows, and id is read back
     * when the node is expanded, selected or matched in showStructure.
     */
    private class CompoundInfo{
        public String name;
        public int id;

        public CompoundInfo(String name,int id){
            this.name = name;
            this.id = id;
        }

        public String toString(){
            return name;
        }
    }

    private JTree tree = null;
    private DefaultMutableTreeNode treeRoot = null;
    private DefaultTreeModel treeModel = null;

    private ConnectionHandler conh;

    private Connection con;

    private MViewPane mpan = null;

    private String synthesisName = null;

    private String treeTableName = null;

    private String dataTableName = null;

    private SynthesisHandler synthesisHandler = null;

    private Synthesizer synthesizer = null;

    /**
     * Receives path requests; while it is null, showPath(TreePath) returns without doing anything.
     */
    private SynthesisBrowserFrame parent = null;

    private JButton pathButton = null;

    /**
     * init builds the tree, viewer and button; its failures are only printed, so construction
     * still succeeds.
     */
    public SynthesisTreePanel(ConnectionHandler ch,SynthesisBrowserFrame parent) throws SQLException{
        this.parent = parent;
        conh = ch;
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
     * Rebuilds the set level for the new synthesizer, clears the viewer and gives each atom set
     * index the synthesizer's color for that index.
     */
    public void setSynthesis(String synthesisName,Synthesizer synthesizer){
        try{
            this.synthesisName = synthesisName;
            treeTableName = SynthesisHandler.getTreeTableName(synthesisName);
            dataTableName = SynthesisHandler.getDataTableName(synthesisName);
            this.synthesizer = synthesizer;
            initTree();
            mpan.setM(0,"");
            Color[] setColors = synthesizer.getAtomSetColors();
            for(int y=0;y<setColors.length;y++){
                mpan.setAtomSetColor(y,setColors[y]);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts on the current selection; without one nothing happens.
     */
    private void showPath() throws Exception{
        TreePath selPath = tree.getSelectionPath();
        if(selPath != null){
            showPath(selPath);
        }
    }

    /**
     * Starts disabled; treeSelectionChanged enables it only while a compound node (level 2 or
     * deeper) is selected.
     */
    private JButton getPathButton(){
        if(pathButton == null){
            pathButton = new JButton("View synthesis path");
            pathButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event){
                    try{
                        showPath();
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
            pathButton.setEnabled(false);
        }
        return pathButton;
    }

    private void init() throws Exception{
        setLayout(new BorderLayout());
        // The left side holds the tree; the right side holds the button above the viewer, and only
        // the viewer row takes extra height.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.add(new JScrollPane(getTree()));
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;
        gc.insets = new Insets(5,5,5,5);
        panel.add(getPathButton(),gc);
        gc.fill = GridBagConstraints.BOTH;
        gc.insets = new Insets(0,0,0,0);
        gc.gridy++;
        gc.weighty = 1.0;
        panel.add(getMarvin(),gc);
        splitPane.add(panel);
        add(splitPane);
    }

    private MViewPane getMarvin(){
        if(mpan == null){
            mpan = new MViewPane();
        }
        return mpan;
    }

    private JTree getTree(){
        if(tree == null){
            treeRoot = new DefaultMutableTreeNode("Synthesis sets");
            treeModel = new DefaultTreeModel(treeRoot);
            // With this set, nodes that allow children show as expandable before any are loaded,
            // so the first expand can trigger loading.
            treeModel.setAsksAllowsChildren(true);
            tree = new JTree(treeModel);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            // A toggle count of 0 stops double-clicks from expanding nodes, leaving double-click
            // for opening the path.
            tree.setToggleClickCount(0);
            tree.addTreeWillExpandListener(new TreeWillExpandListener(){
                public void treeWillExpand(TreeExpansionEvent e){
                    TreePath path = e.getPath();
                    try{
                        treeExpanding(path);
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                // Vetoing collapse of the root keeps the set list visible.
                public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException{
                    TreePath path = e.getPath();
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                    int level = node.getLevel();
                    if(level == 0){
                        throw new ExpandVetoException(e);
                    }
                }
            });
            tree.addTreeExpansionListener(new TreeExpansionListener(){
                public void treeExpanded(TreeExpansionEvent e){
                    TreePath path = e.getPath();
                    try{
                        treeExpand(path);
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                public void treeCollapsed(TreeExpansionEvent e){
                    TreePath path = e.getPath();
                    try{
                        treeCollapse(path);
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            tree.addTreeSelectionListener(new TreeSelectionListener(){
                public void valueChanged(TreeSelectionEvent e){
                    try{
                        treeSelectionChanged(e.getPath());
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            tree.addMouseListener(new MouseAdapter(){
                public void mousePressed(MouseEvent e){
                    try{
                        if(e.getClickCount() == 2){
                            showPath();
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            tree.addKeyListener(new KeyListener(){
                public void keyTyped(KeyEvent e){}
                public void keyReleased(KeyEvent e){}
                public void keyPressed(KeyEvent e){
                    if(e.getKeyCode() == KeyEvent.VK_ENTER){
                        try{
                            showPath();
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
        return tree;
    }

    /**
     * Follows producing reactions upward from id and returns the IDs visited, id first and a
     * compound with no producing reaction last. Each step takes the first ancestor that has
     * ancestors itself; if none has, the last one tried ends the path. Example: 9 made from 7 and
     * 8, 7 an input, 8 made from 2: the result is [9, 8, 2].
     */
    private ArrayList getPath(int id) throws SQLException{
	ArrayList path = new ArrayList();
	ArrayList ancestors = getAncestors(id);
	while(true){
	    path.add(new Integer(id));
	    if(ancestors.size()==0){
		break;
	    }
	    id = ((Integer)ancestors.get(0)).intValue();
	    ArrayList ancestors2 = getAncestors(id);
	    int x = 1;
	    while(ancestors2.size()==0 && x<ancestors.size()){
		id = ((Integer)ancestors.get(x)).intValue();
		ancestors2 = getAncestors(id);
		x++;
	    }
	    ancestors = ancestors2;
	}
	return path;
    }

    /**
     * Opens the tree down to compound id. The last path element is the starting compound, so its
     * set node is expanded first. Then each path ID, from that start toward id, is matched among
     * the current node's children and expanded. The final one is selected and scrolled to.
     * expandPath fires treeExpanding at once, which loads the children searched in the next step.
     */
    public void showStructure(int id){
        try{
	    ArrayList path = getPath(id);
	    if(path.size()>0){
		id = ((Integer)path.get(path.size()-1)).intValue();
	    }
	    String set = getSet(id);

            // Rebuilding discards loaded children, so the walk starts from the set level.
            initTree();

	    int sets = treeRoot.getChildCount();
            DefaultMutableTreeNode node = null;
	    for(int x=0;x<sets;x++){
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)treeRoot.getChildAt(x);
		String name = child.toString();
                if(name.equals(set)){
                    tree.expandPath(new TreePath(child.getPath()));
                    node = child;
                    break;
                }
	    }

	    for(int x=path.size()-1;x>=0;x--){
		id = ((Integer)path.get(x)).intValue();
		int nodes = node.getChildCount();
                DefaultMutableTreeNode child = null;
		for(int y=0;y<nodes;y++){
		    child = (DefaultMutableTreeNode)node.getChildAt(y);
                    int childId = ((CompoundInfo)child.getUserObject()).id;
		    if(childId == id){
                        TreePath treePath = new TreePath(child.getPath());
                        if(x > 0){
                            node = child;
                            tree.expandPath(treePath);
                            break;
                        }
                        else{
                            tree.setSelectionPath(treePath);
                            tree.scrollPathToVisible(treePath);
                        }
		    }
		}
	    }
            setCursor(Cursor.getDefaultCursor());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the set_id of the first matching data row, or null when the compound has none.
     */
    private String getSet(int id) throws SQLException{
        Statement stmt = con.createStatement();

	String sql = "SELECT set_id";
        sql += " FROM " + dataTableName +" WHERE ";
	sql += "compound_id = " + id;
        ResultSet rs = stmt.executeQuery(sql);
        String setName = null;
        if(rs.next()){
            setName = rs.getString(1);
        }
        rs.close();
        stmt.close();
        return setName;
    }

    /**
     * Returns the reactants of the first reaction found producing id, or an empty list when no
     * reaction produces it.
     */
    private ArrayList getAncestors(int id) throws SQLException{
        ArrayList list = new ArrayList();
        Statement stmt = con.createStatement();
	String sql = "SELECT reaction_id";
	sql += " FROM " + treeTableName +" WHERE ";
	sql += "compound_id = " + id + " AND component_type='P'";
	ResultSet rs = stmt.executeQuery(sql);
	int rID;
	if(rs.next()){
	    rID = rs.getInt(1);
	}
	else{
            rs.close();
            stmt.close();
	    return list;
	}
	rs.close();
	sql = "SELECT compound_id FROM " + treeTableName +" WHERE ";
	sql += "reaction_id = " + rID + " AND component_type='R'";
	rs = stmt.executeQuery(sql);
	while(rs.next()){
	    list.add(new Integer(rs.getInt(1)));
	}
        rs.close();
        stmt.close();
	return list;
    }

    /**
     * Dropping children here makes the next expansion run its queries again instead of adding the
     * same children twice.
     */
    private void treeCollapse(TreePath path) throws Exception{
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        node.removeAllChildren();
        treeModel.reload(node);
    }

    /**
     * After expansion, scrolls so the first loaded child is visible.
     */
    private void treeExpand(TreePath path) throws Exception{
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if(node.getChildCount()>0){
            TreeNode child = node.getChildAt(0);
            path = path.pathByAddingChild(child);
            tree.scrollPathToVisible(path);
        }
    }

    /**
     * Loads the children of the node about to expand; the root is skipped because initTree already
     * filled it. A set node (level 1) gets the compounds whose set_id equals its text. Deeper
     * nodes get the products of every reaction that uses the node's compound as a reactant.
     */
    private void treeExpanding(TreePath path) throws Exception{
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        int level = node.getLevel();
        if(level == 0){
            return;
        }
        Cursor prevCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try{
            ResultSet rs;
            if(level == 1){
                String sql = "SELECT compound_id FROM " + dataTableName+" WHERE set_id=?";
                PreparedStatement stmt = con.prepareStatement(sql);
                stmt.setString(1,String.valueOf(node));
                rs = stmt.executeQuery();
                while(rs.next()){
                    int id = rs.getInt(1);
                    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new CompoundInfo("ID: "+id,id));
                    node.add(newNode);
                }
                rs.close();
                stmt.close();
            }
            else{
                String sql = "SELECT reaction_id FROM " + treeTableName +" WHERE ";
                sql += "compound_id = " + ((CompoundInfo)node.getUserObject()).id + " AND component_type='R'";
                Statement stmt = con.createStatement();
                rs = stmt.executeQuery(sql);
                // Reaction IDs are collected and the first statement closed before the product
                // query runs once per reaction.
                IntVector reactions = new IntVector();
                while(rs.next()){
                    int rid = rs.getInt(1);
                    reactions.addElement(rid);
                }
                rs.close();
                stmt.close();

                sql = "SELECT compound_id FROM " + treeTableName +" WHERE ";
                sql += "reaction_id = ? AND component_type='P'";

                PreparedStatement pstmt = con.prepareStatement(sql);
                for(int x=0;x<reactions.size();x++){
                    int rid = reactions.elementAt(x);
                    pstmt.setInt(1,rid);
                    rs = pstmt.executeQuery();
                    while(rs.next()){
                        int id = rs.getInt(1);
                        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new CompoundInfo("ID: "+id,id));
                        node.add(newNode);
                    }
                    rs.close();
                }
                pstmt.close();
            }
        }
        finally{
            // Restored in finally, so a failed query does not leave the wait cursor showing.
            setCursor(prevCursor);
        }
    }

    /**
     * Replaces all set nodes with the synthesizer's set IDs; reload tells the tree its whole
     * structure changed.
     */
    private void initTree(){
	treeRoot.removeAllChildren();

	String[] setNames = synthesizer.getSetIds();
        DefaultMutableTreeNode[] sets = new DefaultMutableTreeNode[setNames.length];
	for(int x=0;x<setNames.length;x++){
	    sets[x] = new DefaultMutableTreeNode(setNames[x]);
	    treeRoot.add(sets[x]);
	}
	tree.expandPath(new TreePath(treeRoot));
	treeModel.reload();
    }

    /**
     * Only compound nodes (level 2 and deeper) are passed on, and the wait cursor is restored even
     * if parent.showPath throws.
     */
    private void showPath(TreePath selPath) throws Exception{
        if(parent == null){
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        int level = node.getLevel();
        if(level < 2){
            return;
        }
        int cd_id = ((CompoundInfo)node.getUserObject()).id;
        Cursor prevCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try{
            parent.showPath(cd_id);
        }
        finally{
            setCursor(prevCursor);
        }
    }

    /**
     * Selecting the root or a set clears the viewer and disables the path button. Selecting a
     * compound loads its structure, shows it and enables the button.
     */
    private void treeSelectionChanged(TreePath selPath) throws SQLException{
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selPath.getLastPathComponent();
        int level = node.getLevel();
        if(level < 2){
            mpan.setM(0,"");
            pathButton.setEnabled(false);
            return;
        }
        Cursor prevCursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try{
            int cd_id = ((CompoundInfo)node.getUserObject()).id;
            Molecule structure = synthesisHandler.getStructure(cd_id,synthesisName,synthesizer);
            structure.aromatize(false);
            mpan.setM(0,structure);
            pathButton.setEnabled(true);
        }
        finally{
            setCursor(prevCursor);
        }
    }


}
