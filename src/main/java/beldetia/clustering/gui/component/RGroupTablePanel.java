/*
 * Shows each molecule of a cluster as one table row: the molecule, its scaffold with R atoms at
 * the attachment points, and one column per substituent, with atoms colored by set numbers taken
 * from each molecule's DMAP string. setMolCount sizes the model first, then setNode is called per
 * row and runs a two-pass R-group decomposition against the node's selected parent, which fills
 * the scaffold and ligand columns and may widen the table. colorMolecule maps DMAP tokens to set
 * numbers through colorKeys, which the renderer's constructor fills from colorTable in the same
 * order as its color slots. Moving the mouse over a row makes that row's node active in the
 * cluster viewer.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MBaseNode;
import beldetia.marvin.MolPrinter;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Displays the structures and decomposition of the selected cluster.
 *
 */
public class RGroupTablePanel extends JPanel{
    /**
     * Fixed column indices; DEFAULT_COLUMN_COUNT is the number of fixed columns, so R column k
     * sits at index DEFAULT_COLUMN_COUNT + k.
     */
    public static final int STRUCTURE_COLUMN = 0;
    public static final int RELATION_2_COLUMN = 1;
    public static final int DEFAULT_COLUMN_COUNT = 2;
    /**
     * One decompositor is reused for every row; each decomposition call resets its query and
     * target before searching.
     */
    private RGroupDecomposition decompositor = new RGroupDecomposition();
    protected RGroupTableModel model;
    protected JTable rGroupTable;
    protected int molCount = 0;
    protected int molSet = 0;
    protected int rowCount = DEFAULT_COLUMN_COUNT;
    protected int columnCount = DEFAULT_COLUMN_COUNT;
    /**
     * One Integer per row, read by the renderer: 0 selects the top-level background, 1 the
     * inner-level background, anything else white.
     */
    protected ArrayList molFlag = new ArrayList(); //flags for molecule level
    /**
     * Row-indexed nodes, read by the mouse listener to find the node under the pointer.
     */
    protected ArrayList nodes = new ArrayList();
    /**
     * Sorted DMAP keys; a key's index plus one is both the atom set number and the renderer's
     * color slot.
     */
    private ArrayList colorKeys = new ArrayList();
    Hashtable colorTable=new Hashtable(); //colors
    private ClusterViewer clusterViewer;
    private MouseMotionListener mml = null; //activates the node of the row under the mouse
    /**
     * Starts at -1 so the first mouse move over any row triggers an update.
     */
    private int activeRow = -1;
    /**
     * Index is column minus DEFAULT_COLUMN_COUNT; true once any row puts more than a single
     * hydrogen in that column, which gives it the wide width.
     */
    private boolean[] enabledRGroups = null; //R group columns that have a non-hydrogen ligand


    /**
     * Creates the component with a table in the scroll pane.
     */
    public RGroupTablePanel(ClusterViewer clusterViewer) {
        // Must run before the MolRenderer is built, because the renderer's constructor reads
        // colorTable and fills colorKeys.
        initColorTable();
        this.clusterViewer = clusterViewer;
        model = new RGroupTableModel();
        rGroupTable = new JTable( model );
        // With auto-resize off, the preferred widths from setColumnWidths take effect and extra R
        // columns scroll horizontally.
        rGroupTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        createMouseMotionListener();
        rGroupTable.addMouseMotionListener(mml);
        rGroupTable.setRowHeight(150);
        rGroupTable.setRowSelectionAllowed(false); //there will be clusters selected and not table rows
        MolRenderer molRenderer = new MolRenderer();
        // getColumnClass reports Molecule for every column, so this renderer draws every cell.
        rGroupTable.setDefaultRenderer( Molecule.class, molRenderer );
        JScrollPane scrollPane = new JScrollPane( rGroupTable );

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Detaches this panel from the table and viewer; clear must run before model is nulled because
     * clear calls model.clear.
     */
    public void onRemove() {
        rGroupTable.removeMouseMotionListener(mml);
        rGroupTable.setModel(new DefaultTableModel());
        clusterViewer = null;
        rGroupTable = null;
        clear();
        model = null;
    }

    private void initColorTable(){
        colorTable.put("0", Color.blue);
        colorTable.put("-", Color.lightGray); //an r group is missing or not matches with the rest of the molecules
        colorTable.put("1", new Color(255, 178, 0));
        colorTable.put("2", Color.green);
        colorTable.put("3", new Color(42, 181, 193));
        colorTable.put("4", Color.magenta);
        colorTable.put("5", new Color(39, 143, 36));
        colorTable.put("6", new Color(155, 144, 239));
        colorTable.put("7", new Color(155, 144, 7));
        colorTable.put("8", new Color(177, 45, 193));
        colorTable.put("9", new Color(222, 198, 56));
        colorTable.put("10", new Color(218, 148, 130));
        colorTable.put("11", new Color(204, 72, 76));
        colorTable.put("12", new Color(76, 76, 76));
        colorTable.put("empty", Color.red); //atoms never match with another atoms
        colorTable.put("other", new Color(128,128,128)); //different key combinations of atoms
    }

    /**
     * Deletes the contents of the table.
     */
    public void clear() {
        // Returning to two columns and no R-group flags lets the next cluster start narrow;
        // model.clear drops the cell array so the next set allocates a fresh one.
        columnCount = DEFAULT_COLUMN_COUNT;
        enabledRGroups = null;
        nodes.clear();
        molFlag.clear();
        model.clear();
    }

    /**
     * One row per molecule, using the current column count, which is 2 after clear; with only
     * fixed columns, setColumnWidths never reads enabledRGroups, so its null value is harmless
     * here.
     */
    public void setMolCount (int i) {
        molCount = i;
        rowCount = molCount;
        columnCount = getColumnCount();
        model.set(rowCount, columnCount);
        setColumnWidths();
    }

    public void setColumnVisible(int c, boolean b) {
    }


    /**
     * Returns the column count of the table.
     *
     * @return An integer representing the count of columns.
     */
    private int getColumnCount() {
        return columnCount;
    }

    /**
     * Sets the node of a row and fills the row with its decomposition
     * against the selected parent.
     */
    public void setNode(int i, MBaseNode node, int flag ) {
        // ArrayList.add at index i throws when i exceeds the list size, so rows must be set in
        // order from 0 upward.
        nodes.add(i, node);
        Molecule m = node.getMolecule();
        Molecule queryMol = getSelectedParentOfNode(node).getMolecule();
        model.setValueAt( m, i );
        decomposition(i, queryMol, m);
        molFlag.add(i, new Integer(flag) );
    }

    /**
     * Uses the uppermost selected cluster above n; when that is n itself, falls back to n's
     * top-level cluster.
     */
    private MBaseNode getSelectedParentOfNode(MBaseNode n) {
        MBaseNode pn = n.getGraph().getUppermostSelectedCluster(n);
        return pn == n
                ? n.getGraph().getTopLevelCluster(n)
                : pn;

    }

    /**
     * Adds the actual molecules in a row to a set of columns
     * based on molecular decomposition
     *
     *  @param i Position/index of row in the table
     *  @param query Scaffold to separate the parent from its children
     *  @param target Original molecule
     *  @return Success of trying decomposition
     */
    private boolean decomposition(int i, Molecule query, Molecule target) {
        // The first pass matches the plain query to get a per-atom R map for the scaffold column;
        // without a hit the row shows only its structure.
        try {
            decompositor.setQuery(query);
            decompositor.setTarget(target);
            int[] hit = decompositor.findNext();

            if (hit == null){
                return false;
            }
            int[] ligandIds = decompositor.findLigandIds( hit ); //retrieve all potential ligand ids the target  has (against query)
            String dmap = decompositor.getTargetRMapString(ligandIds); //retrieve real attachment points (each atom is defined as an r group)
            // Works on a clone so the DMAP property and coloring do not touch the molecule shown
            // in the structure column.
            Molecule mol = (Molecule)target.clone();
            int[] rmap = decompositor.getTargetRMap(ligandIds);

            mol.setProperty("DMAP", dmap);

            // decompose against the query extended with R groups
            Molecule rgMol = query.cloneMolecule();
            RGroupDecomposition.addRGroups(rgMol, 0);
            decompositor.setQuery(rgMol);
            Molecule rgTarget = target.cloneMolecule();
            rgTarget.valenceCheck();
            rgTarget.hydrogenize(true);
            decompositor.setTarget(rgTarget);
            hit = decompositor.findFirst();
            // If the extended query fails, the scaffold column is still filled from the first-pass
            // map.
            if (hit == null) {
                    setRGroupedTarget (i, mol, rmap);
                    return false;
            }
            ligandIds = decompositor.findLigandIds(hit);
            dmap = decompositor.getTargetRMapString(ligandIds); //get dmap string depending on n-m correspondences (one or many atoms to one r-group atom)
            rmap = decompositor.getTargetRMap(ligandIds);

            rgTarget.setProperty("DMAP", dmap);
            setRGroupedTarget (i, rgTarget, rmap);

            Molecule[] ligands = decompositor.findLigands(hit);

            // Ligands beyond the query's atom count become R columns; for example 9 ligands
            // against a 6-atom query gives 3 extra columns and a count of 5. The count only grows,
            // and old flags are copied so earlier rows keep their widths.
            int extraColumns = ligands.length - query.getAtomCount();
            if (columnCount < DEFAULT_COLUMN_COUNT + extraColumns){
                    columnCount = DEFAULT_COLUMN_COUNT + extraColumns;
                    model.setColumnCount(columnCount);
                    boolean[] enabledRs = new boolean[extraColumns];
                    if (enabledRGroups != null) System.arraycopy(enabledRGroups, 0, enabledRs, 0, enabledRGroups.length);
                    enabledRGroups = enabledRs;
            }

            // From here rmap is the query-side map, not the target map used above.
            rmap = decompositor.getQueryRMap();

            // Ligands whose map entry is 0, or that are missing, are skipped, so the remaining
            // ligands fill R columns left to right from column 2.
            int molIndex = DEFAULT_COLUMN_COUNT;
            for (int li=0; li<ligands.length; li++){
                    if (rmap[li]==0 || ligands[li] == null)
                            continue;

                    // A ligand that is a single hydrogen atom does not widen its column.
                    if (ligands[li].getAtomCount() > 1 || ligands[li].getAtom(0).getAtno() != 1) {
                            enabledRGroups[molIndex - DEFAULT_COLUMN_COUNT] = true;
                    }

                    final int rootRindex = hit[li] >= 0 ? rmap[ligandIds[hit[li]]] : rmap[li];
                    // The whole ligand gets one uniform DMAP with a single R index, so all its
                    // atoms share one color.
                    dmap = RGroupDecomposition.getUniformRMapString (rootRindex, ligands[li]);
                    ligands[li].setProperty("DMAP", dmap);

                    setMolecule(i, molIndex++, ligands[li]);
            }
            setColumnWidths();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Adds the scaffold of the target molecule, with R atoms at the attachment
     * points, to the scaffold column of the table.
     *
     * @param row Position/index of molecule in table
     * @param rgTarget Actual target molecule
     * @param rmap R group index of each target atom
     */
    private void setRGroupedTarget (int row, Molecule rgTarget, int[] rmap) {
        // Builds the scaffold from target atoms whose rmap is 0, adding an R atom for each bond
        // from a scaffold atom to a mapped non-hydrogen neighbor.
        Molecule rgMol = new Molecule();

        ArrayList rgaAtoms = new ArrayList ();
        ArrayList rgbAtoms = new ArrayList ();

        // A scaffold atom with two mapped neighbors yields two pairs and therefore two R atoms.
        for (int i=0; i<rgTarget.getAtomCount(); i++) {
            if (rmap[i]==0){
                for (int j=0; j<rgTarget.getNeighborCount(i); j++) {
                    int n = rgTarget.getNeighbor (i, j);
                    if ( rgTarget.getAtom(n).getAtno() != 1 && rmap[n] != 0){
                        rgaAtoms.add (new Integer(i));
                        rgbAtoms.add (new Integer (n));
                    }
                }
            }
        }

        // Indexed by target atom index and null for non-scaffold atoms, so bonds can be copied by
        // index.
        MolAtom ma[] = new MolAtom[rgTarget.getAtomCount()];

        for (int i=0; i<rgTarget.getAtomCount(); i++){
            if (rmap[i]==0){
                MolAtom at = rgTarget.getAtom (i);
                ma[i] = new MolAtom (at.getAtno(), at.getX(), at.getY(), at.getZ());
                rgMol.add (ma[i]);
            }
        }

        // btab holds a bond index or -1; the j < i bound adds each bond once.
        int[][] btab = rgTarget.getBtab();

        for (int i=0; i<rgTarget.getAtomCount(); i++){
            if (rmap[i]==0){
                for (int j=0; j<i; j++){
                    if (rmap[j]==0 && btab[i][j] != -1) rgMol.add (new MolBond (ma[i], ma[j], rgTarget.getBond (btab[i][j]).getFlags()));
                }
            }
        }

        // Tokens follow atom insertion order: "0" for each scaffold atom, then each R atom's
        // index, or "-" when its map value is -1. For example 3 scaffold atoms and R atoms with 2
        // and -1 give "0;0;0;2;-", five tokens for five atoms, as colorMolecule requires.
        String rgString = "";
        for (int i=0; i<rgMol.getAtomCount(); i++)
            rgString += (i > 0 ? ";0":"0");

        for (int i=0; i<rgaAtoms.size(); i++){
            int atomIndex = ((Integer)rgbAtoms.get(i)).intValue();
            MolAtom neighbor= rgTarget.getAtom(atomIndex);
            // The R atom sits on the neighbor's coordinates, and a -1 map value is stored as
            // R-group index 0.
            MolAtom rgAtom = new MolAtom (115, neighbor.getX(), neighbor.getY(), neighbor.getZ());
            rgAtom.setRgroup (rmap[atomIndex]==-1 ? 0 : rmap[atomIndex]);
            rgString += ";";
            rgString += rmap[atomIndex]==-1 ? "-" : "" + rmap[atomIndex];

            rgMol.add (rgAtom);

            MolAtom scA = ma[((Integer)rgaAtoms.get(i)).intValue()];
            rgMol.add (new MolBond (scA, rgAtom, 1));
        }
        rgMol.setProperty ("DMAP", rgString);
        setMolecule(row, RELATION_2_COLUMN, rgMol);
    }

    /**
     * R columns that never received a non-hydrogen ligand get 25 pixels and all others get 100;
     * this relies on enabledRGroups covering every R column, which decomposition keeps when it
     * grows the table.
     */
    private void setColumnWidths(){
        for (int i = 0; i < getColumnCount(); i++) {
            if (i >= DEFAULT_COLUMN_COUNT && !enabledRGroups[i - DEFAULT_COLUMN_COUNT]) {
                    rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(25);
            }
            else {
                    rGroupTable.getColumnModel().getColumn(i).setPreferredWidth(100);
            }

        }
    }

    /**
     * Molecules without a DMAP property, such as those set directly into the structure column,
     * stay uncolored.
     */
    public void setMolecule( int r, int c, Molecule m ) {
        model.setValueAt( m, r, c );
        colorMolecule(m, m.getProperty("DMAP"));
    }

    /**
     * Colorize the table elements corresponding to the molecules in table
     * based on DMAP property
     *
     * @param mol Molecule to be colored
     * @param symbols Values from property DMAP
     * @return Whether any atom got a set sequence
     */
    private boolean colorMolecule(Molecule mol, String symbols){
        boolean changed = false;

        if (symbols == null) return changed;

        // Delimiters are returned so empty fields survive: "0;;2" gives "0", "", "2", and a
        // trailing ";" adds a final "". An empty field leaves that atom without a set.
        StringTokenizer st = new StringTokenizer(symbols, ";", true);

        ArrayList atoms = new ArrayList ();
        boolean lastWasDelim = true;

        while (st.hasMoreTokens()){
            String token = st.nextToken();
            if (token.equals(";")){
                if (lastWasDelim){
                        atoms.add ("");
                }
                lastWasDelim = true;
                continue;
            }

            lastWasDelim = false;
            atoms.add (token);
        }

        if (lastWasDelim){
                atoms.add ("");
        }

        // When counts differ, no atom is colored and only a warning is printed.
        if (atoms.size() != mol.getAtomCount()) {
            System.err.println("Warning : Property count (" + atoms.size() + ") and " +
                "molecule atom count (" + mol.getAtomCount() + ") mismatch.");
        }
        else {
            for (int x=0; x< atoms.size(); x++) {
                String atomSt = (String)atoms.get(x);

                if (atomSt.length() > 0){
                        // Sorting the "/" parts lets "2/1" and "1/2" match the same key.
                        atomSt = orderTokens(atomSt, "/");
                        atoms.set(x, atomSt);
                        int num;
                        // Set number num + 1 lines up with the renderer's slot for colorKeys index
                        // num; an unknown key gets 63, the "other" gray slot.
                        if ((num = colorKeys.indexOf(atomSt)) != -1)
                                mol.getAtom(x).setSetSeq(num + 1);
                        else
                                mol.getAtom(x).setSetSeq(63);
                        changed = true;
                    }
            }
	}
        return changed;
    }

    /**
     * Returns null for a null or empty delimiter. Only the delimiter's first character splits the
     * input, but the whole delimiter joins the parts. The sort is by string, so "3/1/2" becomes
     * "1/2/3" while "2/10" becomes "10/2".
     */
    private static String orderTokens(String input, String delimiter) {
        if (delimiter == null)
            return null;

        if (delimiter.length() == 0)
            return null;

        String newSt = "";

        StringTokenizer st = new StringTokenizer(input, delimiter.substring(0, 1));
        ArrayList list = new ArrayList();
        while(st.hasMoreTokens())
            list.add(st.nextToken());

        Collections.sort(list);

        for (int y=0; y< list.size(); y++) {
            if (y>0)
                newSt += delimiter;
            newSt += (String)list.get(y);
        }
        return newSt;
    }

    private void createMouseMotionListener() {
        mml = new MouseMotionListener() {
             public void mouseDragged(MouseEvent e) {
             }

             public void mouseMoved(MouseEvent e) {
                 // clusterViewer is null after onRemove, so events after removal are ignored.
                 if (clusterViewer == null)
                     return;

                 int r = rGroupTable.rowAtPoint(e.getPoint());
                 // The viewer is notified only when the pointer moves to a different row.
                 if (r != activeRow) {
                     activeRow = r;
                     MBaseNode node = (MBaseNode)nodes.get(activeRow);
                     clusterViewer.setActiveNode(node);
                 }
             }
        };
    }

    //**************************
    // represents RGroupTable
    //**************************
    class RGroupTableModel extends AbstractTableModel {
	/**
	 * Cells are stored flat in row-major order at row * cc + col; with 3 rows and 2 columns, cell
	 * (2,1) is at index 5.
	 */
	Object[] data = new Object[0];
	int rc = 0, cc = 0;

	/**
	 * Changes the column count to <code>c</code>.
	 *
	 * @param c the new column count.
	 */
	public void setColumnCount(int c) {
		// Copies every old cell to the new stride; widening from 2 to 5 columns moves cell (1,1)
		// from index 3 to 6 and leaves new columns null.
		Object[] newData = new Object[rc * c];
		for (int i=0; i<rc; i++){
			for (int j=0; j<cc; j++){
				newData[i * c + j] = data[i * cc + j];
			}
		}

		data = newData;
		cc = c;

		// A structure change rebuilds the JTable's column model, which is why setColumnWidths runs
		// after the table widens.
		fireTableStructureChanged();
	}

	public int getColumnCount() {
		return cc;
	}

	public int getRowCount() {
		return rc;
	}

	public String getColumnName(int col) {
		String s = new String();

		switch (col){
			case STRUCTURE_COLUMN: {
				s += "Structure";
				break;
			}
			case RELATION_2_COLUMN: {
				s += "Scaffold";
				break;
			}
			// Column 2 is named R1, column 3 R2, and so on.
			default: s += new StringBuilder().append("R").append(col - DEFAULT_COLUMN_COUNT + 1).toString();
		}

		return s;
	}

	public void clear(){
		// With data null, getValueAt returns null and the next set allocates a new array.
		data = null;
		fireTableStructureChanged();
	}

	public void set(int rc, int cc){
		this.rc = rc;
		this.cc = cc;

		// Allocates only after clear; otherwise the existing array is kept.
		if (data == null) data = new Object[rc * cc];

		fireTableStructureChanged();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
            // Out-of-range or cleared cells read as null, and the renderer then returns no
            // component.
            if (data == null || (rowIndex * cc) + columnIndex < 0) return null;
            if ((rowIndex * cc) + columnIndex >= data.length) return null;

            return data[rowIndex * cc + columnIndex];
	}

	public Class getColumnClass(int c) {
            return Molecule.class;
	}

	public boolean isCellEditable(int row, int col) {
            return false;
	}

	public void setValueAt(Object value, int row, int col) {
            data[row * cc + col] = value;
            fireTableCellUpdated(row, col);
	}

	public void setValueAt(Object value, int idx) {
            setValueAt(value, idx, STRUCTURE_COLUMN);
	}
    }


    //**************************
    // represents cell with Molecule
    //**************************

    class MolRenderer extends JPanel implements TableCellRenderer {
        private MolPrinter printer;
        private Dimension size =new Dimension();
        private Rectangle bounds = new Rectangle();
        private int[] setColorRGB;

        /**
         * Slot 63 holds "other", slot 0 "empty", and the remaining keys fill slots from 1 in
         * Hashtable enumeration order, with colorKeys appended in that same order so key index k
         * maps to slot k + 1.
         */
        public MolRenderer() {
            printer = new MolPrinter();
            printer.setImplicitH("off");
            setColorRGB = new int [ 64 ];

            Enumeration e = colorTable.keys();
            int i = 1;

            while (e.hasMoreElements()){
		String key = (String)e.nextElement();
		Color color = (Color)colorTable.get(key);

		if (key.equals ("other"))
                    setColorRGB [63] = color.getRGB ();
                else
                    if (key.equals ("empty"))
                        setColorRGB [0] = color.getRGB ();
                    else {
                        setColorRGB[i++] = color.getRGB();
                        colorKeys.add(orderTokens(key, "/"));
                    }
            }
        }

        public Component getTableCellRendererComponent ( 
            JTable table, 
            Object value, 
            boolean isSelected, 
            boolean hasFocus, 
            int row, 
            int column ) {
                Molecule m = (Molecule)value;
                if ( m == null || m.getAtomCount() == 0 ) return null;
                // The structure column is drawn plainly; the scaffold and R columns use the set
                // colors.
                boolean setColoringEnabled = column != STRUCTURE_COLUMN;
                if (setColoringEnabled) {
                    MDocument doc = m.getDocument();
                    // Gives a molecule without a document a new one so the set colors can be
                    // attached to it.
                    if (doc == null) {
                        doc = new MDocument(m);
                    }
                    for (int i = 0; i < setColorRGB.length; i++) {
                        doc.setAtomSetRGB(i, setColorRGB[i]);
                    }
                    printer.setDoc(doc);
                }
                else {
                    printer.setMol(m);
                }
                printer.setSetColoringEnabled(setColoringEnabled);
                // A row whose flag is not yet stored throws IndexOutOfBoundsException, which is
                // caught below and gives a white background.
                int f = ((Integer)molFlag.get( row )).intValue();
                try {
                    if ( f == 0 ) printer.setBackgroundColor( MViewTablePanel.topLevelColor );
                    else if ( f == 1 ) printer.setBackgroundColor( MViewTablePanel.innerLevelColor );
                    else printer.setBackgroundColor( Color.WHITE );
                } catch ( IndexOutOfBoundsException ie ) {
                    printer.setBackgroundColor( Color.WHITE );
                }
                return this;
        }

        protected void paintComponent( Graphics g ) {
            bounds.setSize( getSize(size) );
            double scale = printer.maxScale( size );
	    // Capping the scale stops small molecules from being enlarged to fill the whole 150-pixel
	    // row.
	    if(scale > 28){
	        scale = 28;
	    }
            printer.setScale( scale );
            printer.paint( g, bounds );
        }
    }
}
