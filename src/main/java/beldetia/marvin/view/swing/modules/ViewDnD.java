/*
 * Handles drag-and-drop for a molecule view canvas; each event arrives by name through callback,
 * after an "init" call has supplied the DnD helper. A drag gesture on a canvas whose main molecule
 * has nodes starts a copy drag and saves the canvas transform. While its own drag passes over the
 * canvas, the pointer is fed back to the canvas as mouse-drag events. A drop from elsewhere loads
 * the transferred molecule into the target cell, asking first if the cell is not empty.
 * dragDropEnd may restore the saved transform and then clears the dragger and dropper markers.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class ViewDnD implements CallbackIface {
    private DnD theDnD;
    /**
     * Canvas transform captured at drag start; dragDropEnd hands it back to the canvas in some
     * outcomes.
     */
    private CTransform3D savedTransform = null;
    private Molecule dragMol = null;
    /**
     * Each marker equals theDnD while this instance is the drag source or drop target. Comparing
     * them with theDnD tells a drop onto its own view from one across views.
     */
    private DnD dragger = null, dropper = null;

    

    /**
     * Every branch returns null. "init" must arrive before any other method, since the others
     * dereference theDnD.
     */
    public Object callback(String method, Object arg) {
        if ( method.equals("init") ) {
            theDnD = (DnD)arg;
        }

        else if ( method.equals("dragGestureRecognized") ) {
            DragGestureEvent ev = (DragGestureEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            MDocument d = viewCanvas.getDocument();
            if ( d == null )
                return null;
            dragMol = (Molecule)d.getMainMoleculeGraph();
            if ( dragMol == null )
                return null;
            
            Transferable dataTransfer = ClipboardHandler.getTransferableFor(dragMol, null);
            int na = dragMol.getNodeCount();
            // Cleared so markers from an earlier drag cannot make this one look local.
            dropper = dragger = null;
            // A drag starts only when the molecule has at least one node and the canvas answers
            // "canbeDnDdrag" with a non-null value.
            if ( na > 0 && viewCanvas.callback("canbeDnDdrag", null) != null ) {
                savedTransform = (CTransform3D)viewCanvas.callback("getSavedTransform", null);
                theDnD.log("GESTURE RECOGNIZED, "+na+" atoms selected");
                dragger = theDnD;
                // theDnD is the drag source listener, so the end of this drag comes back here as
                // "dragDropEnd".
                theDnD.getDragSource().startDrag(ev, DragSource.DefaultCopyDrop, dataTransfer, theDnD);
            }
        }

        else if ( method.equals("dragOver") ) {
            DropTargetDragEvent ev = (DropTargetDragEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            // Only for this instance's own drag, a synthetic MOUSE_DRAGGED event with timestamp 0
            // and no modifiers is sent at the pointer position.
            if ( theDnD == dragger ) {
                Point p = ev.getLocation();
                MouseEvent mev = new MouseEvent(viewCanvas, MouseEvent.MOUSE_DRAGGED, 0, 0, p.x, p.y, 0, false);
                viewCanvas.mouseDragged(mev);
                viewCanvas.repaint();
            }
            // Every dragOver is accepted as copy-or-move, whatever its source.
            ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        }

        else if ( method.equals("dragDropEnd") ) {
            DragSourceDropEvent ev = (DragSourceDropEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            // A successful local drop or a move only logs. A successful copy to another target
            // restores the saved transform. A failed drop restores it only if this instance
            // received the drop.
            if ( ev.getDropSuccess() ){
                if ( dropper == theDnD ) {
                    theDnD.log("SUCCESS (local transfer)");
                } else if ( ev.getDropAction() == DnDConstants.ACTION_MOVE ) {
                    theDnD.log("SUCCESS (move)");
                } else {
                    viewCanvas.callback("setTransform", savedTransform);
                }
            } else {
                theDnD.log("REJECTED "+dropper+" "+theDnD);
                if ( dropper != null ) { 
                    viewCanvas.callback("setTransform", savedTransform);
                }
            }
            dropper = dragger = null;
        }

        else if ( method.equals("drop") ) {
            DropTargetDropEvent ev = (DropTargetDropEvent)arg;
            ViewCanvas viewCanvas = getViewCanvas();
            ViewPanel viewPanel = getViewPanel();
            int index = getIndex();
            // Marked before the outcome is known, so a rejected local drop still restores the
            // transform in dragDropEnd.
            dropper = theDnD;

            DropTargetContext targetContext = ev.getDropTargetContext();
            Transferable t = ev.getTransferable();
            // The drop is accepted with all source actions before deciding; a later rejection
            // still follows if nothing is loaded.
            ev.acceptDrop(ev.getSourceActions());
            Molecule molAtTarget = null;
            // A drop onto its own source never asks about replacing, so molAtTarget stays null.
            if ( theDnD != dragger ) {
                MDocument d = viewPanel.getDocument(index);
                molAtTarget = d != null ? d.getPrimaryMolecule() : null;
            }
            int confirm;
            if ( molAtTarget != null ) {
                if ( molAtTarget.isEmpty() )
                    molAtTarget = null;
                else {
                    // With import disabled, confirm is CLOSED_OPTION, so a non-empty target is
                    // kept and the drop is rejected without asking.
                    if ( viewPanel.isImportEnabled() ) {
                        confirm = JOptionPane.showConfirmDialog(viewPanel, "Replace molecule?", "Replace?",
                                                                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    } else {
                        confirm = JOptionPane.CLOSED_OPTION;
                    }
                    if ( confirm == JOptionPane.YES_OPTION )
                        molAtTarget = null;
                }
            }

            if ( molAtTarget == null ) {
                // A local drop reuses the dragged molecule; a foreign one is decoded from the
                // transferable and may yield null.
                Molecule dropMol = (Molecule)(theDnD == dragger ? dragMol : ClipboardHandler.getObjectFromTransferable(t, false));
                if ( dropMol != null ) {
                    // Only a foreign molecule is valence-checked and loaded into the cell at
                    // index; a local drop just repaints.
                    if ( theDnD != dragger ) {
                        dropMol.valenceCheck();
                        Molecule m[] = new Molecule[1];
                        m[0] = dropMol;
                        viewPanel.molLoaded(m, index);
                        viewPanel.setFile(null);
                    }
                    viewCanvas.repaint();
                    Object data = null;
                    // The file-list flavour is optional; its exceptions are ignored and data stays
                    // null.
                    try {
                        data = t.getTransferData(DataFlavor.javaFileListFlavor);
                    } catch (IOException ex) {
                    } catch (UnsupportedFlavorException ex) {
                    }
                    if ( data != null ) {
                        // Each dropped file is recorded as a recent file and as the load directory
                        // in the user settings.
                        for(Iterator it = ((List)data).iterator(); it.hasNext(); ) {
                            File f = (File)it.next();
                            viewPanel.addRecentFileToUserSettings(f);
                            viewPanel.setLoadCwdToUserSettings(f);
                        }
                    }
                    // Success returns early, skipping the rejection below.
                    targetContext.dropComplete(true);
                    return null;
                } else {
                    JOptionPane.showMessageDialog(viewPanel, "Cannot import molecule from this object.", "Cannot drop", JOptionPane.ERROR_MESSAGE);
                }
            }
            // Reached when the target molecule is kept or no molecule could be decoded.
            targetContext.dropComplete(false);
            ev.rejectDrop();
        }

        return null;
    }

    private ViewCanvas getViewCanvas() {
        return (ViewCanvas)theDnD.getComponent();
    }

    private ViewPanel getViewPanel() {
        return (ViewPanel)theDnD.getMolPanel();
    }

    /**
     * The canvas answers "getIndex" with an Integer, the cell index used for document lookup and
     * loading.
     */
    private int getIndex() {
        return ((Integer)getViewCanvas().callback("getIndex", null)).intValue();
    }
}
