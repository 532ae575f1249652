package beldetia.clustering.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Progress monitor whose update methods can be called from worker threads.
 */
public class JKProgressMonitor extends ProgressMonitor {

	/**
	 * Initializes the progress monitor.
	 * 
	 * @param parent
	 * @param message
	 * @param note
	 * @param min
	 * @param max
	 */
	public JKProgressMonitor(Component parent, Object message, String note, int min, int max) {
		super(parent, message, note, min, max);
	}

	/**
	 * Sets the progress value. This method can be called by any thread to
	 * set the progress value.  It safely hands off the work to the event
	 * dispatching thread.
	 * 
	 * @param v
	 */
	public void setProgressValue(final int v) {
	    // The call is queued on the event dispatch thread, so it may take effect after this method
	    // returns, and updates apply in the order they were queued.
	    SwingUtilities.invokeLater(new Runnable() {
	          public void run() {
	        	  setProgress(v);
	          }
	      });
	}//setProgressValue
	
	/**
	 * Sets the progress string. This method can be called by any thread to
	 * set the progress message.  It safely hands off the work to the event
	 * dispatching thread.
	 * 
	 * @param s
	 */
	public void setProgressString(final String s) {
	    SwingUtilities.invokeLater(new Runnable() {
	          public void run() {
	        	  setNote(s);
	          }
	      });
	}//setProgressString
	
}//JKProgressMonitor
