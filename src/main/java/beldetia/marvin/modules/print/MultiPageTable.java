/*
 * Abstract base for printing a molecule file as table pages. It keeps the view, the input file,
 * rows per page taken from the view's visible rows, the current record offset and the total record
 * count. It also builds the document storage that subclasses page through, while subclasses supply
 * the page size, navigation and printed panel.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base implementation for multiple page JTable printing.
 * Concrete classes must implement page-dispatching and table generation.
 */
abstract class MultiPageTable implements PrintProvider
{
    protected ViewPanel viewPanel;
    protected File inputFile;
    protected MDocStorage docStorage;
    protected int rowPerPage;
    /**
     * First record of the current page, moved in steps of whole pages.
     */
    protected int shift = 0;
    /**
     * Total record count supplied by the caller; the subclass treats -1 as unknown.
     */
    protected int maxrec;
	/**
	 * Index of the last page printed, or -1 before the first page.
	 */
	protected int previousPage = -1;

    public MultiPageTable(ViewPanel viewPanel, File f, Integer molcount)
    {
    	super();
        this.viewPanel = viewPanel;
        this.inputFile = f;
        rowPerPage = viewPanel.getVisibleRows();
        maxrec = molcount;
    }

    protected void initDocStorage()
    {
        // Loads one page window from the file starting at shift, so it must run after everything
        // getMaxRecPerPage reads has been set. Any error is only printed and can leave docStorage
        // null.
        try
        {
            FileInputStream fin = new FileInputStream(inputFile);
            MolImporter importer = new MolImporter(fin);
            
            docStorage = new MDocStorage();            
            MDocSource docSource = importer; 
            docStorage.setDocSource(docSource, shift, getMaxRecPerPage());
            docStorage.setSize( getMaxRecPerPage() );
        }
        catch(IOException ioex) {ioex.printStackTrace();}
        catch(Exception e) {e.printStackTrace();}   	
    }
    
    public abstract int getMaxRecPerPage();
    public abstract void nextPage();
    public abstract void previousPage();
    public abstract boolean isFirstPage();
    public abstract boolean hasMorePages();
    
    public boolean isMultiPageSupported() 
    {
    	return true;
    }

    protected abstract void initTablePanel(int paperWidth, int paperHeight);
    public abstract int print(Graphics g, PageFormat pageFormat, int pageIndex) 
    	throws PrinterException;
}
