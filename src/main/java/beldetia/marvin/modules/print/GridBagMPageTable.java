/*
 * Prints a file of molecules as pages of a JTable in which each cell shows one record, laid out as
 * rowPerPage rows by the view's visible column count. Records come from the inherited docStorage,
 * which holds a window of one page starting at record offset shift. The first print call for a new
 * page builds the table panel; each later call for a new page index runs nextPage, which moves
 * shift forward one page and reloads the window before the panel is printed. PageTableModel maps a
 * cell to window index row*cols+column, and MViewCellRenderer, a single ViewPanel reused for every
 * cell, shows the molecule plus optional label and text lines chosen from the viewer's CellFiller
 * settings.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Multiple page table printing extended with gridbagged layout support.
 * It  uses MDocStorage to dispatch records to pages.
 * Uses MViewCellRenderer internally to render a molecule.
 */
class GridBagMPageTable extends MultiPageTable 
{
    private PageTableModel tableModel;
    private JTable table;
    private JPanel tablePanel = null;
    private int cols;
    
    public GridBagMPageTable(ViewPanel viewPanel, File f, Integer molcount)
    {
    	super(viewPanel, f, molcount);
        // Must be set before initDocStorage, because that method sizes the first window with
        // getMaxRecPerPage, which reads cols.
        cols = viewPanel.getVisibleCols();
		tableModel = new PageTableModel();
    	initDocStorage();
    }

	public int getMaxRecPerPage()
	{
		// Records per page: for example, 4 rows and 3 columns give 12, which is also how far shift
		// moves per page.
		return rowPerPage*cols;
	}
	
    public boolean isFirstPage()
    {
    	return shift == 0;
    }
    
	public void nextPage() 
    {
    	// Revalidating the component to be able to paint the next page is necessary.
    	boolean visible = tablePanel.isVisible();
    	// When the panel is visible it is hidden during the reload; otherwise it is invalidated
    	// and then validated after the reload.
    	if(visible)
    	{
    		tablePanel.setVisible(false);
    	}
    	else
    	{
    		tablePanel.invalidate();
    	}
    	
    	hasMorePages();
    	
		shift += getMaxRecPerPage();

		// The cache holds two pages of records, and the window restarts at the new shift with one
		// page of records.
		docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
		docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
		
		// adjust the storage size once the page runs past the last record
		if (maxrec != -1 && shift > maxrec){
			docStorage.setSize(shift - maxrec);
		}
		hasMorePages();
    	
    	// Restores visibility or revalidates, matching the branch taken above, so the table takes
    	// up the new rows before it is printed.
    	if(visible)
    	{
    		tablePanel.setVisible(true);
    	}
    	else
    	{
    		tablePanel.validate();
    	}
    }
    
	
    public void previousPage() 
	{
		// Moves the window back one page, without the panel handling that nextPage performs.
		shift -= getMaxRecPerPage();
	
		docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
		docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
    }
    
    public boolean hasMorePages() 
    {
    	// True while the page after the last one printed still starts before the record count. For
    	// example, with 12 per page and maxrec 30, previousPage 1 gives 24 < 30, which is true,
    	// and previousPage 2 gives 36 < 30, which is false. Before any page, previousPage is -1,
    	// so the test is 0 < maxrec.
    	return (previousPage + 1) * getMaxRecPerPage() < maxrec;
    }

    protected void initTablePanel(int paperWidth, int paperHeight) 
    {
		tablePanel = new JPanel();	
		table = new JTable(tableModel);
        MViewCellRenderer cellRenderer = new MViewCellRenderer();
		// Every column is declared as MDocument, so this renderer draws every cell.
		table.setDefaultRenderer(MDocument.class, cellRenderer);
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(table, BorderLayout.CENTER);

		// Splits the imageable height evenly between the page rows, truncated by integer division;
		// for example, 720 over 4 rows gives 180 per row.
		int defaultRowHeight = paperHeight/rowPerPage;
		tablePanel.setPreferredSize(new Dimension(paperWidth, paperHeight));
		table.setRowHeight(defaultRowHeight);
        table.setGridColor(Color.black);
		tablePanel.validate();
    }
	
    private void displayTablePanel()
    {
        // The panel goes into a packed frame that is never made visible here; packing lays out the
        // panel and table so they can paint into the printer graphics.
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(tablePanel);
    	frame.pack();
    }
    

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException 
    {
    	Graphics2D graphics = (Graphics2D) g;
    	
    	// The printing system may ask for the same page more than once, and a repeated request
    	// repaints the current panel without advancing.
    	if(pageIndex == previousPage && tablePanel != null)
    	{
    		tablePanel.print(graphics);
    		return Printable.PAGE_EXISTS;
    	}
    	// Checked before previousPage changes, so it asks whether a page exists after the last one
    	// printed.
    	if(!hasMorePages())
    	{
    		return Printable.NO_SUCH_PAGE;
    	}
	
		previousPage = pageIndex;

    	Dimension d = new Dimension();

    	d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
		// The first page uses the window loaded at construction, and every later new index
		// advances exactly one page; records therefore follow the order of the print calls, not
		// the index value.
		if(tablePanel == null)
		{
		    initTablePanel(d.width, d.height);
		    displayTablePanel();
		}
		else
		{
		    // advance to the next page
			nextPage();
		}
    	
    	tablePanel.print(graphics);
    	
    	return Printable.PAGE_EXISTS;
    }
    
   
    /**
     * Joins the lines that appendField produces for each field and drops the final newline; the
     * result is empty when no field has a value.
     */
    private String getFields(Molecule mol, String []incFields) 
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < incFields.length; ++i ) 
        {
        	appendField(mol,incFields[i],sb);
        }
        sb.setLength(sb.length() == 0 ? 0 : sb.length()-1);
        return sb.toString();
    }
    
   
    /**
     * Appends a molecule field (property) to the existing string buffer. The new property is separated 
     * from the others by a newline. Newline characters are introduced by the separator, no need for more.
     * @param mol the molecule to read
     * @param key a field name
     * @param sb a non-null StringBuffer to be filled
     * @return the property value as string
     */
    private static String appendField(Molecule mol, String key, StringBuffer sb) {
        String value = mol.getProperty(key);
        if (value != null) {
            value = value.trim();
            // Numeric text is normalised through Integer and then Double, so " 007 " becomes "7"
            // and "1.50" becomes "1.5"; other text is only trimmed.
            try {
                Integer inum = Integer.valueOf(value);
                value = inum.toString();
            } catch (NumberFormatException ex) {
                try {
                    Double dnum = Double.valueOf(value);
                    value = dnum.toString();
                } catch (NumberFormatException ex1) {
                    // not a number: keep the trimmed text
                }
            }
            // A blank value adds nothing to sb, though the trimmed value is still returned.
            if (!value.equals("")) {
                sb.append(key + ": " + value + "\n");
            }
        }
        return value;
    }
    
    class PageTableModel extends AbstractTableModel 
    {
        public Class getColumnClass(int columnIndex) 
        {
            return MDocument.class;
        }
        
		public int getColumnCount() 
		{
			return cols;
		}
		
		public int getRowCount() 
		{
		    // Rows needed for the records in the window, capped by the records left before maxrec
		    // when that is known, then rounded up; for example, 7 records over 3 columns give 3
		    // rows. At least one row is reported, so an empty page still has a table.
		    int rc = docStorage.getSize();
		    if (maxrec != -1) {
		        rc = Math.min(rc, maxrec - shift);
		    }
		    rc = (rc + cols - 1) / cols;
		    if (rc == 0) {
		        rc = 1;
		    }
		    return rc;
		}
		
		public Object getValueAt(int rowIndex, int columnIndex) 
		{
		    MDocument doc = null;
		    try {
		        // Index within the current window; any lookup failure yields null, and the
		        // renderer returns null for such cells.
		        int index = rowIndex * cols + columnIndex;
		    	doc = docStorage.getDoc(index, null, null);
		    }
		    catch(Exception e) {}
		    return doc;
		}
    
    }
    
    class MViewCellRenderer extends ViewPanel implements TableCellRenderer
    {
        private ArrayList labelComps = new ArrayList();
        private ArrayList textComps = new ArrayList();

        public MViewCellRenderer()
        {
        	super(null, 2, null);    
        	initLayout();
        }
        
        private void setParams(String s) {
        	
        	// Starts from the viewer's user settings, then lets the generated layout and param
        	// lines replace matching keys before the properties are applied.
        	ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
        	Properties props = new Properties();
			UserSettings settings = getUserSettings();
        	settings.addTo(props);
			try {
				props.load(bais);			
			} catch(IOException ex) {
			    ex.printStackTrace();	
			}
        	setProperties(props);
        }
        
        private void initLayout()
        {
        	// get preferences from CellFiller
        	CellFiller cf = viewPanel.getViewHandler().getCellFiller();
        	boolean isMolNameShown = cf.isMolNameShown();
        	boolean isGenNameShown = cf.isGenNameShown() && LicenseHandler.getInstance().isLicensed("Structure to Name"); 
        	boolean isSMILESShown = cf.isSMILESShown();
        	boolean isSelectedFieldsShown = cf.getFieldsShown(); 
        	       	
        	// Builds two parallel strings with one segment per component in the same order: sb0
        	// places the component on a row, sb1 holds its parameters, and row counts the rows
        	// used.
        	int row = 0;
        	labelComps = new ArrayList();
        	textComps = new ArrayList();
        	StringBuffer sb0 = new StringBuffer();
        	StringBuffer sb1 = new StringBuffer();
        	// The index label appears only when a page holds more than one record.
        	if(getMaxRecPerPage() > 1)
        	{
        		sb0.append(":L:" + Integer.toString(row++) + ":0:1:1:c:n:0:0");
        	    sb1.append(":L:10b");
        		labelComps.add("$index");
        	}
			sb0.append(":M:" + Integer.toString(row++) + ":0:1:1:c:b:1:1");
            sb1.append(":M:100:100");
    		if (isMolNameShown)
    		{
    			sb0.append(":T:" + Integer.toString(row++) + ":0:1:1:nw:h:0:0");
                sb1.append(":T:10:10:r");	
    			textComps.add("$molname");
    		}
    		if (isGenNameShown)
    		{
    			sb0.append(":T:" + Integer.toString(row++) + ":0:1:1:nw:h:0:0");
                sb1.append(":T:10:10:r");	
    			textComps.add("$genname");
    		}
    		if (isSMILESShown)
    		{
    			sb0.append(":T:" + Integer.toString(row++) + ":0:1:1:nw:h:0:0");
                sb1.append(":T:10:10:r");	
    			textComps.add("$smiles");
    		}
    		String []fields = cf.getSelectedFields();
    		if(isSelectedFieldsShown && fields != null && fields.length > 0)
    		{
    			// The fields component spans one row per selected field, and row moves past all of
    			// them.
    			sb0.append(":T:"+ Integer.toString(row++) + ":0:"+Integer.toString(fields.length)+":1:nw:h:0:0");
    			sb1.append(":T:10:10:r");
    			textComps.add("$fields");
    			row += fields.length -1;
    		}

        	// The layout is prefixed with the total row count; for example, an index label, the
        	// molecule and a name give three rows.
        	String layout = ":" + Integer.toString(row) + ":1" + sb0.toString();
            String param = sb1.toString();
            String s = "layout=" + layout + "\n" + "param=" + param + "\n";
            setParams(s);        
        	
        	this.setBackground(Color.white);//this is the page color
        	
        }
        
        private String getKeyValue(int index, MDocument document, String key)
		{	
    		String s = null;		    			
			if(key.equals("$index"))
			{
				// Shown 1-based, so record 0 of the file is labelled "1".
				s = Integer.toString(index + 1);
			}
			else if(key.equals("$molname"))
			{
    			s = document.getMainMoleculeGraph().getName();
				if(s == null)
				{
					s = " ";
				}
			}
			else if(key.equals("$genname"))
			{
				// Without the licence, s stays null for this key.
				if(LicenseHandler.getInstance().isLicensed("Structure to Name"))
				{
					Molecule mol = document.getPrimaryMolecule();
					try 
					{
						s = mol.exportToFormat("name");
					}
					catch (MolExportException ex)
					{
					    // Walks to the innermost cause, so the cell shows that cause's message in
					    // place of a name.
					    Throwable t = ex;
						while (t != null)
						{
							s = t.getMessage();
							t = t.getCause();
						}
					}
				}
			}
			else if(key.equals("$smiles"))
			{ 			
				try 
				{
					String []res = MFileFormatUtil.convertToSmilingFormat(document.getPrimaryMolecule());
					s = res[0];
				}
                catch (Throwable ex)
                {
                    Throwable t = ex;
                    while (t != null)
                    {
                        s = t.getMessage();
                        t = t.getCause();
                    }
                }
			}
			else if(key.equals("$fields"))
			{
				// Fields are read from the main molecule graph cast to Molecule; when it has no
				// properties, s stays null.
				Molecule mainmol = (Molecule) document.getMainMoleculeGraph();
				if(mainmol.getPropertyCount() > 0)
				{
					CellFiller cf = viewPanel.getViewHandler().getCellFiller();
					s = getFields(mainmol, cf.getSelectedFields());
				}
			}
			return s;
		}
        
        private void fillCell(int index, MDocument document) {
        	// Sets molecule slot 0, then fills label and text slots in the order initLayout
        	// registered their keys, so slot i matches the i-th key.
        	Molecule m = (Molecule) document.getMainMoleculeGraph();
    		setM(0, m);
        	for (int i = 0; i < labelComps.size(); i++) {            		            			
				String label = getKeyValue(index, document, (String) labelComps.get(i));
                setL(i, label);
			}
        	for (int i = 0; i < textComps.size(); i++) {	            		
        		String text = getKeyValue(index, document, (String) textComps.get(i));
        		setT(i, text);                        
        	}	
        }
        
		public Component getTableCellRendererComponent(JTable table, Object doc, boolean isSelected,
				boolean hasFocus, int rowIndex, int columnIndex)
		{
	            if(doc == null)
	            {
	            	return null;
	            }
	            
        		// Each cell takes the table's row height and an equal share of the table width.
        		int rh = table.getRowHeight(rowIndex);
				int cellwidth = table.getWidth()/GridBagMPageTable.this.cols;
	            
                setPreferredSize(new Dimension(cellwidth, rh)); 
                
				MDocument document = (MDocument) doc;    
				// Absolute record number in the file: for example, shift 12, 3 columns, row 1 and
				// column 2 give 17, which is shown as label 18.
				int index = shift + rowIndex * cols + columnIndex;
				fillCell(index, document);
             
				// The same panel is returned for every cell; the table paints it before asking for
				// the next cell, which then refills it.
				return this;
		}
    }
}
