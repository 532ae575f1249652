/*
 * Prints spreadsheet records across several pages by laying them out in an off-screen JTable that
 * is filled from the inherited document storage, one page-sized window of records at a time. The
 * constructor reads the column layout from the text after "SpreadsheetView:" in the view handler's
 * name. The first print call builds the table panel at the imageable size and packs it in a frame.
 * Each later new page index moves shift forward by rowPerPage and points the storage at the next
 * window before the panel is printed. The model maps each column to a record number, a structure
 * document or a text value found by column name.
 */
package beldetia.marvin.modules.print;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.TextCellRenderer;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

class SpreadsheetMPageTable extends MultiPageTable {

    /**
     * Column kinds kept in cellTypes; they decide the column class and the default header.
     */
    private static final int T_RECORD_NUMBER = 0;
    private static final int T_MOLECULE = 1;
    private static final int T_TEXT = 2;

    private PageTableModel tableModel;
    private JTable table;
    private JPanel tablePanel = null;

    /*
    * For structures
    */
    public SpreadsheetMPageTable(ViewPanel viewPanel, File f, Integer molcount) {
        super(viewPanel,f,molcount);
        tableModel = new PageTableModel();
        initDocStorage();
        String nameargs = viewPanel.getViewHandler().getNameAndArgs();
        String headerdef = null;
        // Only text after the "SpreadsheetView:" prefix defines columns; a name without the prefix
        // leaves headerdef null, which selects the default record-number and structure columns.
        if ( nameargs.startsWith("SpreadsheetView:") ){
            headerdef = nameargs.substring("SpreadsheetView:".length());
        }
        tableModel.createHeader(headerdef);
    }

    public int getMaxRecPerPage(){
        return rowPerPage;
    }

    protected void initTablePanel(int paperWidth, int paperHeight){
        tablePanel = new JPanel();
        // The row count is overridden to the page capacity, so the table lays out rowPerPage rows
        // even when fewer records remain; getValueAt returns null for rows past a known total.
        table = new JTable(tableModel){
            public int getRowCount(){
                return getMaxRecPerPage();
            }
        };

        // String and Integer columns use text cell renderers, and structure columns use
        // MViewCellRenderer.
        table.setDefaultRenderer(String.class, new TextCellRenderer(0, null));
        table.setDefaultRenderer(Integer.class, new TextCellRenderer(1, null));

        MViewCellRenderer cellRenderer = new MViewCellRenderer();

        table.setDefaultRenderer(MDocument.class, cellRenderer);

        tablePanel.setLayout(new BorderLayout());

        tablePanel.add(table.getTableHeader(), BorderLayout.PAGE_START);
        tablePanel.add(table, BorderLayout.CENTER);

        // Rows share the paper height evenly, e.g. 720 px over 10 rows gives 72 px each; integer
        // division drops any remainder.
        int defaultRowHeight = paperHeight / rowPerPage;

        tablePanel.setPreferredSize( new Dimension(paperWidth, paperHeight) );
        table.setRowHeight(defaultRowHeight);
        tablePanel.validate();
    }

    private void displayTablePanel(){
        // Packing lays the panel out at its preferred size; the frame is not made visible here.
        final JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(tablePanel);
        frame.pack();
    }

   public boolean isFirstPage() {
        // shift is the index of the first record on the current page, so 0 means the first page.
        return shift == 0;
    }

    public void nextPage(){
        // The panel is hidden or invalidated while the storage window moves, then shown again or
        // revalidated, so the table is laid out against the new rows.
        boolean visible = tablePanel.isVisible();
        if (visible){
            tablePanel.setVisible(false);
        }
        else{
            tablePanel.invalidate();
        }
        hasMorePages();
        // shift advances one page, e.g. from 0 to 10 with 10 rows per page; the cache holds two
        // pages and the source window restarts at the new shift.
        shift += getMaxRecPerPage();
        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
        // Once shift passes a known total, the storage size is set to the overshoot, e.g. shift 30
        // and maxrec 25 give 5.
        if ( maxrec != -1 && shift > maxrec ) {
            docStorage.setSize(shift - maxrec);
        }
        hasMorePages();
        if (visible){
            tablePanel.setVisible(true);
        }
        else{
            tablePanel.validate();
        }
    }

    public void previousPage(){
        // Moves shift back one page and reloads the storage window as nextPage does, without
        // hiding or revalidating the panel.
        shift -= getMaxRecPerPage();
        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
    }

    public boolean hasMorePages(){
        // True while the page after the last printed one starts before maxrec; e.g. with 10 rows
        // per page and maxrec 25, previousPage 1 gives 20 < 25, true, and previousPage 2 gives 30,
        // false.
        return (previousPage+1) * getMaxRecPerPage() < maxrec;
    }

    public int print(Graphics g, PageFormat pageFormat, final int pageIndex) throws PrinterException {
        Graphics2D graphics = (Graphics2D)g;
        // A repeated index reprints the current panel without moving the window, since the
        // printing system may ask for the same page more than once.
        if (pageIndex == previousPage && tablePanel != null) { // same page requested again: render it once more
            tablePanel.print(graphics);
            return Printable.PAGE_EXISTS;
        }
        if (!hasMorePages()){
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex; //this is the last page.

        //imageable area of the page
        Dimension d = new Dimension();
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());

        // The first printed page builds the table and keeps shift as it is; each new page after it
        // moves to the next window.
        if (tablePanel == null){
            initTablePanel( d.width, d.height );
            displayTablePanel();
        }
        else{
            nextPage();
        }
        tablePanel.print(graphics);                                        // print feedback table
        return Printable.PAGE_EXISTS;
    }

    class PageTableModel extends AbstractTableModel{

        /**
         * Header text for each column; null means the header comes from the column kind.
         */
        private String[] cellOptions = null;
        private int[] cellTypes = null;

        public PageTableModel(){
        }

        private void createHeader(String args){
           // With no definition the layout is a record-number and a structure column; cellOptions
           // has a third entry, but getColumnCount takes its count from cellTypes.
           if (args == null) {
               cellOptions = new String[]{
                   null, null, "$MolName"
               };
               cellTypes = new int[]{
                   T_RECORD_NUMBER, T_MOLECULE
               };
               return;
           }
           String pat = "@#%", nocommargs;
           String args1 = args.replaceFirst(",\\|", "");
           // The first ",|" is removed, and escaped commas are swapped for a placeholder so the
           // tokenizer splits only on plain commas; each token gets its commas back, e.g.
           // "M,#,T:a\,b" yields structure, record number and a text column titled "a,b".
           nocommargs = args1.indexOf("\\,")!=-1 ? args1.replaceAll("\\\\,", pat) : args1; // escaped commas are replaced by a placeholder
           StringTokenizer stk = new StringTokenizer(nocommargs,",");
           cellOptions = new String[stk.countTokens()];
           cellTypes = new int[stk.countTokens()];
           String s;
           for (int i=0; i<cellTypes.length; i++){
               s = stk.nextToken();
               if ( !nocommargs.equals(args1) )
                   s = s.replaceAll(pat,",");
               // "#" and "M" select record-number and structure columns, and "T:name" makes a text
               // column titled name; any other token makes a text column headed "*", whose value
               // is looked up as a field named "*".
               if ( s.equals("#") ) {
                   cellTypes[i] = T_RECORD_NUMBER;
                   cellOptions[i]=null;
               } else if ( s.equals("M") ){
                   cellTypes[i] = T_MOLECULE;
                   cellOptions[i]=null;
               } else if ( s.startsWith("T:") ){
                   cellTypes[i] = T_TEXT;
                   cellOptions[i]=s.substring("T:".length());
               } else{
                   cellTypes[i] = T_TEXT;
                   cellOptions[i] = null;
               }
           }
       }

        /**
         * The header also serves as the lookup key in getValueAt, so a text column's title decides
         * what it shows.
         */
        public String getColumnName(int i){
            String name = cellOptions[i];
            if (name != null) {
                return name;
            }

            final int t = cellTypes[i];
            if (t == T_MOLECULE) {
                return "structure";
            } else if (t == T_RECORD_NUMBER) {
                return "#";
            }
            return "*";
        }

        public Class getColumnClass(int columnIndex) {
            int t = cellTypes[columnIndex];
            if (t == T_RECORD_NUMBER) {
                return Integer.class;
            } else if (t == T_MOLECULE) {
                return MDocument.class;
            } else if (t == T_TEXT) {
                return String.class;
            }
            return super.getColumnClass(columnIndex);
        }

        public int getColumnCount() {
            return cellTypes.length;
        }

        public int getRowCount() {
            // The stored count is capped at the records left after shift when the total is known,
            // and never drops below 1, e.g. maxrec 25, shift 20 and 10 stored give 5.
            int rc = docStorage.getSize();
            if (maxrec != -1) {
                rc = Math.min(rc, maxrec-shift);
            }

            if (rc == 0) {
                rc = 1;
            }
            return rc;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // The absolute record index is shift + rowIndex; rows past a known total yield null.
            if (!isInRowIndexRange(shift + rowIndex)) {
                return null;
            }

            // Any exception while reading a value leaves the cell null, because the catch below
            // ignores it.
            Object v=null;
            try {
                // The document is fetched with the page-relative row, while the record-number
                // column adds shift to show the absolute 1-based number.
                MDocument doc = docStorage.getDoc(rowIndex, null, null);
                String colName = getColumnName(columnIndex);

                // Columns are chosen by header name: "structure", "#", the "$MolName", "$SMILES"
                // and "$GenName" keywords, and any other name read as a field of the record.
                if (colName.equals("structure")) {
                    v = doc;
                } else if (colName.equals("#")) {
                    v = new Integer(shift+rowIndex + 1); //1-index start
                } else if (colName.equals("$MolName")) {
                    Molecule m = doc.getPrimaryMolecule();
                    v = m.getName();
                } else if (colName.equals("$SMILES")) {
                    try {
                        v = doc.exportToFormat("smiles");
                    } catch (MolExportException mex) {
                        v = null;
                    }
                } else if (colName.equals("$GenName")){
                    String name = null;
                    // A generated name needs the "Structure to Name" license, otherwise the cell
                    // is null; on export failure the cell shows the message of the last cause in
                    // the exception chain.
                    if ( LicenseHandler.getInstance().isLicensed("Structure to Name") ) {
                        Molecule mol = doc.getPrimaryMolecule();
                        try {
                          name = mol.exportToFormat("name");
                        }catch (MolExportException ex){
                          for(Throwable t=ex; t!=null; t=t.getCause()){
                            name = t.getMessage();
                          }
                        }
                    }
                    v = name;
                } else {
                    MFieldAccessor mfa = docStorage.getFieldAccessor();
                    Molecule mol = (Molecule)doc.getMainMoleculeGraph();

                    // All field keys of the row are read, and the last one equal to the column
                    // name wins; string properties are unwrapped to their plain value.
                    String[] keys = mfa.getKeys(rowIndex, mol);
                    MProp[] values = new MProp[keys.length];
                    mfa.getFields(rowIndex, mol, keys, values);
                    for (int i=0; i<values.length; i++){
                        if (keys[i].equals(colName)) v=values[i];
                    }

                    if (v instanceof MStringProp) {
                        final MStringProp msp = (MStringProp) v;
                        v = msp.getPropValue();
                    }
                }
            } catch (Exception e) {
            }

            return v;
        }

        boolean isInRowIndexRange(int x) {
            // Without a known total, with maxrec -1, every non-negative index counts as in range.
            if (x < 0) {
                return false;
            }
            if (maxrec != -1) {
                return maxrec > x;
            } else {            //file end unknown
                return true;
            }
      }

    }

    /**
     * One viewer panel is reused for every structure cell: each call sizes it to an even share of
     * the table width and the row height, and loads the document's main molecule into cell 0; a
     * null document returns no component.
     */
    class MViewCellRenderer extends ViewPanel implements TableCellRenderer{
        public MViewCellRenderer() {
            super(null,2,null);
            super.init();
        };

        public Component getTableCellRendererComponent(JTable table,
                                                       Object doc,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int rowIndex,
                                                       int columnIndex) {
            if (doc==null) return null;
            int rh = table.getRowHeight(rowIndex);
            int cc = table.getColumnCount();
            // Every column gets the same share, e.g. a 600 px table with 3 columns gives 200 px
            // per cell, whatever the column's real width.
            int cellwidth = table.getWidth()/cc;
            setPreferredSize( new Dimension(cellwidth, rh) );
            MDocument document = (MDocument)doc;
            Molecule m = (Molecule)document.getMainMoleculeGraph();
            if ( m != null ) {
                setM(0, m);
            }

            return this;
        }

    }


}
