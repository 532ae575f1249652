/*
 * Makes a template button a drop target: any drag over it is accepted as a move or copy. A dropped
 * molecule is decoded from the transfer, valence-checked and added to the user's templates through
 * the button. Data that does not yield a molecule brings up an error message over the sketch
 * panel, and the drop is completed as failed and rejected. Only "init", "dragOver" and "drop" are
 * handled; other names are ignored and every call returns null.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;

public class TemplateButtonDnD implements CallbackIface {
    
    /**
     * Helper supplied by "init"; the target button and sketch panel are both reached through it.
     */
    private DnD theDnD;

    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            theDnD = (DnD)arg;
        } else if (method.equals("dragOver")) {
            DropTargetDragEvent ev = (DropTargetDragEvent)arg;
            ev.acceptDrag(DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY);
        } else if (method.equals("drop")) {
            DropTargetDropEvent ev = (DropTargetDropEvent)arg;
            DropTargetContext targetContext = ev.getDropTargetContext();
            // The drop is accepted with the source's actions before the data is read; a failed
            // decode then completes it with false and rejects it.
            ev.acceptDrop(ev.getSourceActions());
            Transferable t = ev.getTransferable();
            Molecule dropMol = (Molecule)ClipboardHandler.getObjectFromTransferable(t, false);            
            if (dropMol != null) {
                dropMol.valenceCheck();
                TemplateButton b = getDropTargetButton();
                b.addToMyTemplates(dropMol);
                targetContext.dropComplete(true);
            } else {
                JOptionPane.showMessageDialog(getSketchPanel(),
                    "Cannot import molecule from this object.", "Cannot drop",
                    JOptionPane.ERROR_MESSAGE);
                targetContext.dropComplete(false);
                ev.rejectDrop();
            }
        }
        return null;
    }

    /**
     * The helper's component is the TemplateButton this handler serves.
     */
    private TemplateButton getDropTargetButton() {
        return (TemplateButton)theDnD.getComponent();
    }

    private SketchPanel getSketchPanel() {
        return (SketchPanel)theDnD.getMolPanel();
    }
}
