package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Implementation of {@link DialogFactory} for creating generic dialogs.
 * Uses {@link beldetia.marvin.sketch.swing.modules.GenericGroupsDialog GenericGroupsDialog}
 * as displayed dialog. 
 */
public class GenericsDialogFactoryImpl implements DialogFactory {

	private SketchPanel panel;

	/**
	 * Sets the sketch panel for this factory.
	 * This factory will create dialogs with the window ancestor of this panel as parent of the dialog.
	 * @param panel the sketch panel the dialog belongs to.
	 */
	public void setSketchPanel(SketchPanel panel) {
		this.panel = panel;		
	}

	/**
	 * Creates the dialog and opens it.
	 * @see beldetia.marvin.sketch.swing.DialogFactory#showDialog() 
	 */
	public void showDialog() {
		// The cast holds because createDialog always returns a GenericGroupsDialog built by the
		// static method.
		AbstractDialog dlg = (AbstractDialog)createDialog();
		dlg.open();
	}
    
	public Object createDialog() {
		// setSketchPanel must be called first; the panel's window ancestor becomes the dialog
		// parent.
		return createDialog(SwingUtilities.getWindowAncestor(panel), panel);
	}
	
    /**
     * @param parent The parent of the created dialog.
     * @return A generic groups dialog with the given parent.
     */
    public static AbstractDialog createDialog(Window parent, SketchPanel panel) {
    	GenericGroupsDialog dialog = null;
        // The dialog constructors take a Frame or a Dialog owner, so the parent's type decides
        // which one is used; any other parent, null included, gives a dialog with no owner.
        if (parent instanceof Frame) {
            dialog = new GenericGroupsDialog((Frame)parent, panel);
        } else if (parent instanceof Dialog) {
        	dialog = new GenericGroupsDialog((Dialog)parent, panel);
        } else {
        	dialog = new GenericGroupsDialog((Dialog)null, panel);
        }
        return dialog;
    }

}
