/*
 * Prints the molecule grid of a ViewPanel, one screenful of visible rows and columns per page, by
 * scrolling the live view to each page and painting its visible components. PrinterJob calls
 * print(), which on the AWT event thread saves the background and scroll state and stretches the
 * vertical scrollbar maximum, calls print0() to scroll and draw, then restores that state.
 * print0() scrolls to the page's first row, waits for the view handler's scheduler, and draws with
 * a white background inside the page margins. The "print" command shows the page and print dialogs
 * and runs the job on a new thread, because the printing methods use EventQueue.invokeAndWait,
 * which cannot be called from the event thread.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class PrintView extends Print implements CallbackIface,
                                                Runnable, WindowListener, Printable {
    private ViewPanel viewPanel = null;
	
    /**
     * Pages are counted from the records stored now, e.g. 25 records in a 2x3 view give ceil(25/6)
     * = 5 pages, so index 5 or more returns NO_SUCH_PAGE before anything is changed.
     */
    public int print(Graphics g, PageFormat format, int pageIndex) {
        final ViewHandler viewHandler = viewPanel.getViewHandler();
        MDocStorage ds = viewHandler.getStorage();


        final int vrows = viewPanel.getVisibleRows();
        final int vcols = viewPanel.getVisibleCols();

        int nrecords = ds.getSize();
        int np = (int) Math.ceil(nrecords / (double) (vrows * vcols));
        if (pageIndex >= np) {
            return Printable.NO_SUCH_PAGE;
        }

        // PERFORMING PRINT ON AWT THREAD


        final int[] scrollBarsMax = new int[2];
        final int[] defScrollValue = new int[2];
        final Color[] colorArray = new Color[1];
        try {
        	// The saved state is read and the scrollbar changed on the event thread, and this
        	// thread waits until that is done so the arrays are filled below.
        	EventQueue.invokeAndWait(new Runnable () {
        		public void run() {
        			colorArray[0] = molPanel.getBackground();
                    int[] scrval = viewPanel.getScrollBarsMax();
                    int oldrows = scrval[1];
        			
                    System.arraycopy(scrval, 0, scrollBarsMax, 0, 2);
                    scrval = viewPanel.getScrollBarsValue();
                    System.arraycopy(scrval, 0, defScrollValue, 0, 2);
        			
        			// round the vertical scrollbar maximum up to a
        			// multiple of the rows per page
        			int rows = (oldrows - 1) / vrows + 1;
        			// e.g. 7 rows with 2 per page: (7-1)/2+1 = 4, maximum 8, so the last, partial
        			// page can still start at a multiple of vrows.
        			viewPanel.setVerticalScrollBarMaximum(rows * vrows);
        		}
        	});
        } catch (InterruptedException ex) {
		} catch (InvocationTargetException ex) {
		}
		final Color oldbg = colorArray[0];
        final int oldrows = scrollBarsMax[1];
		
        // The finally block restores the scrollbar maximum, scroll position and background even if
        // drawing the page throws.
        try {
        	print0((Graphics2D) g, format, pageIndex, vrows, vcols, defScrollValue);
        }
        finally {
        	try {
            	EventQueue.invokeAndWait(new Runnable () {
    	   			public void run() {
    	   		    	viewPanel.setVerticalScrollBarMaximum(oldrows);
    	   		    	
    	   		    	// queue-crawl definitely requires to restore the prev.
            		    // scroll-pos.
    	   		    	viewHandler.setScrollBarsValue(0, defScrollValue[1]);
    	   		    	try {
    	   		    		// Waits for the scheduler's pending work after the scroll change
    	   		    		// before the background is put back.
    	   		    		viewHandler.getScheduler().waitForAll();
    	   		    	} catch (InterruptedException ex) {
    	   		    	}
    	   		    	
    	   		    	// restore previous background color
    	   		    	
    						molPanel.setBackground(oldbg);
    	   		    }	});
    			} catch (InterruptedException ex) {
    	   		} catch (InvocationTargetException ex) {
    	   		}
        }
		
        // querying the record count again 
        nrecords = ds.getSize();
        // The size is read again after asking for record nrecords - 1, whether or not that read
        // succeeds, and the page count is recomputed from this second value.
        if (nrecords > 0) {
        	// for queue-crawl source record indexing is absolute
        	try {
                ds.getMainDoc(nrecords - 1);
            } catch (MDocStorage.RecordUnavailableException ex) {
            } catch (IOException ex) {
            }
            nrecords = ds.getSize();
        }
        
        np = (int) Math.ceil(nrecords / (double) (vrows *vcols));
        
        return (pageIndex < np) ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
    }
	
    private void print0(final Graphics2D g, final PageFormat format, final int pageIndex,
    					final int vrows, final int vcols, final int[] defScrollValue) {
        final ViewHandler viewHandler = 
        	viewPanel.getViewHandler();
        // Imageable size, page size and margin are rounded up; the margin centres the imageable
        // area, e.g. a 612x792 page with 468x648 imageable gives 72x72.
        final Dimension image = new Dimension((int)Math.ceil(format.getImageableWidth()),
                                        (int)Math.ceil(format.getImageableHeight()));
        final Dimension page =  new Dimension((int)Math.ceil(format.getWidth()),
                                        (int)Math.ceil(format.getHeight()));
        final Dimension margin = new Dimension((int)Math.ceil((page.width - image.width)/2.0),
                                        (int)Math.ceil((page.height - image.height)/2.0));
        
        final int[] scrollBarsMin = new int[2];
        
        // PREPARING BACKGROUND AND SCROLLBAR MINIMA ON AWT THREAD
		try {
			EventQueue.invokeAndWait(new Runnable () {
	   			public void run() {

	   		    	// ... the imageable area must be white
	   				molPanel.setBackground(Color.white);
	   		    	// The drawing colour is taken from the background just set to white.
	   		    	g.setColor(molPanel.getBackground());

	   				int scrval[] = viewPanel.getScrollBarsMin();
	   				System.arraycopy(scrval, 0, scrollBarsMin, 0, 2);
	   		    }
	   		});
		} catch (InterruptedException ex) {
		} catch (InvocationTargetException ex) {
		}

		// The paging scroll runs only when the saved horizontal value is -1.
		if (defScrollValue[0] == -1) {
            // INITIALIZING VIEWHANDLER FOR PRINTING ON AWT THREAD
       		final int vertical = -1;
			try { 
           		EventQueue.invokeAndWait(new Runnable () {
           			public void run() {
           	    		int rowInc = viewHandler.getScrollBarRowIncrement();
           	    		// First row of the page in scrollbar units, e.g. minimum 0, page 2, 3 rows
           	    		// per page and row increment 10 give 60.
           	    		int scrValue = scrollBarsMin[1] + pageIndex * vrows * rowInc;
           	    		viewHandler.setScrollBarsValue(vertical, scrValue);
           			}});
           		// Waits until the scheduler has finished the work started by the scroll, so the
           		// cells of this page are in place before painting.
           		viewHandler.getScheduler().waitForAll();
           	} catch (InterruptedException ex) {
           	} catch (InvocationTargetException ex) {
           	}
		} else {
	    	// TODO: horizontal paging in case defScrollValue[0]
	    	System.out.println("other scrollbar(s)");
	    }

		try {	
			EventQueue.invokeAndWait(new Runnable () {
				public void run() {

					// Paints the visible components with the imageable size and margin computed
					// above.
					printVisibleComponents(g, image, margin);
		   		    
		   		}});
			viewHandler.getScheduler().waitForAll();
		} catch (InterruptedException ex) {
		} catch (InvocationTargetException ex) {
		}
	}
	
	public Object callback(String method, Object arg) {
	    // The same argument is kept as viewPanel when it is a ViewPanel and always as molPanel,
	    // whose background the printing code changes and restores.
	    if (method.equals("setViewPanel")) {
	        if (arg instanceof ViewPanel) {
	            viewPanel = (ViewPanel)arg;
	        }
	        molPanel = (MolPanel)arg;
	    } else if (method.equals("print")) {
	    	PrinterJob printerJob;
	    	try {
	    		printerJob = PrinterJob.getPrinterJob();
	    	} catch (SecurityException sex) {
	    		showWarning();
	    		return null;
	    	}
			PageFormat format0 = new PageFormat();
	        // pageDialog returns the same object it was given when the user cancels, so printing
	        // goes on only when a different format comes back.
	        PageFormat format = printerJob.pageDialog(format0);
	        if(format != format0) {
	            printerJob.setPrintable(this, format);
	            boolean doPrint = printerJob.printDialog();
	            if (doPrint) {
	                final PrinterJob job = printerJob;
	                // The job runs on its own thread because print() and print0() use
	                // EventQueue.invokeAndWait, which throws when called on the event thread.
	                Thread t =	new Thread() {
	                	public void run() {
	                		try {
	                			job.print();
	                		} catch (PrinterException pex) {
	                			pex.printStackTrace();
	                		}
	                	}
	            	};
					t.start();
	            }
	        }
	    }
	    return null;
	}
};
