/*
 * Handles drag and drop on the sketch canvas through string-named callbacks from a DnD helper.
 * "init" stores the helper, "dragGestureRecognized" starts dragging the current selection,
 * "dragOver" and "drop" act as the drop target, and "dragDropEnd" finishes on the source side.
 * dragger and dropper are set to the helper when this instance is the drag source and the drop
 * target respectively. When both match at dragDropEnd, the transfer was local and the editor ends
 * the drag in place instead of copying or deleting. Both are cleared when a drag ends.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.struc.Molecule;

import java.awt.Component;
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
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class SketchDnD implements CallbackIface {

   /**
    * Helper supplied by "init"; the other callbacks reach the canvas and panel through it, so it
    * must be set first.
    */
   private DnD theDnD;
   private DnD dragger = null;
   private DnD dropper = null;
   /**
    * Selection captured when a drag starts; a local drop reuses it instead of decoding the
    * transfer data.
    */
   private Molecule dragMol = null;

   public Object callback(String method, Object arg){
      if(method.equals("init")){
         theDnD = (DnD)arg;
      } else if (method.equals("dragGestureRecognized")) {
         DragGestureEvent ev = (DragGestureEvent)arg;
         SketchCanvas sketchCanvas = getSketchCanvas();
         MolEditor medit = sketchCanvas.getEditor();
         dragMol = medit.getMolSelection();
         if (getSketchPanel() != null) {
             getSketchPanel().beginHourglass();
         }
         // The Transferable is built while the panel, if any, shows the hourglass.
         Transferable dataTransfer = ClipboardHandler.getTransferableFor(dragMol, null);
         if (getSketchPanel() != null) {
             getSketchPanel().endHourglass();
         }
         int na = dragMol.getNodeCount();
         // Cleared so an earlier drag's state does not carry over; if neither branch below starts
         // a drag, dragger stays null.
         dropper = null;
         dragger = null;
         // Now start drag:
         if(sketchCanvas.callback("canbeDnDcopy",null) != null){
            dragger = theDnD;
            theDnD.getDragSource().
               startDrag(ev,DragSource.DefaultCopyDrop,dataTransfer,theDnD);
            // After the drag starts, the pointer is placed at the drag origin and the editor
            // receives POINTEREXIT.
            Point p = ev.getDragOrigin();
            sketchCanvas.setScreenPointerPos(p.x,p.y);
            medit.command(MolEditor.POINTEREXIT,0);
         } else if(na > 0 && sketchCanvas.callback("canbeDnDdrag",null) != null){
            theDnD.log("GESTURE RECOGNIZED, "+na+" atoms selected");
            dragger = theDnD;
            theDnD.getDragSource().
               startDrag(ev,DragSource.DefaultMoveDrop,dataTransfer,theDnD);
            Point p = ev.getDragOrigin();
            sketchCanvas.setScreenPointerPos(p.x,p.y);
            medit.command(MolEditor.POINTEREXIT,0);
         }
      } else if (method.equals("dragOver")) {
         DropTargetDragEvent ev = (DropTargetDragEvent)arg;
         SketchCanvas sketchCanvas = getSketchCanvas();
         if (theDnD == dragger){
            // dragger and me are the same, then subtract
            // the dragged molecule from the screen (temporarily):
            Point p = ev.getLocation();
            sketchCanvas.setScreenPointerPos(p.x,p.y);
            MolEditor medit = sketchCanvas.getEditor();
            medit.command(MolEditor.POINTERDRAG,0);
            sketchCanvas.repaint();
         }
         // Move and copy are accepted on every drag-over, whatever the data.
         ev.acceptDrag(DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY);
         Point p = ev.getLocation();
         sketchCanvas.doDragging(p.x,p.y);
         theDnD.log("[Target] dragOver "+p);
      } else if(method.equals("dragDropEnd")){
         DragSourceDropEvent ev = (DragSourceDropEvent)arg;
         SketchCanvas sketchCanvas = getSketchCanvas();
         SketchPanel sketchPanel = getSketchPanel();
         MolEditor medit = sketchCanvas.getEditor();
         if (ev.getDropSuccess()) {
            // dropper is set by "drop" on this instance, so equality means the drop landed on this
            // canvas and the molecule already sits in its new place (ENDDRAG true). A move to
            // another target deletes the source selection, and a copy ends the drag with false.
            if (dropper == theDnD) {
               theDnD.log("SUCCESS (local transfer)");
               // local drop, do not add it with copy!
               medit.edit(MolEditor.ENDDRAG, true);
            } else if (ev.getDropAction() == DnDConstants.ACTION_MOVE) {
               theDnD.log("SUCCESS (deleting original selection)");
               // foreign drop - source selection must be deleted!
               medit.edit(MolEditor.DELSEL);
            } else {
               theDnD.log("SUCCESS (copy)");
               medit.edit(MolEditor.ENDDRAG, false);
            }
            medit.edit(MolEditor.RESET1);
         } else {
            theDnD.log("REJECTED");
            medit.edit(MolEditor.ENDDRAG, false);
         }
         // When the editor ends up with no selection, releaseAll(null) is called on the panel.
         if (!medit.hasSelection()) {
            sketchPanel.releaseAll(null);
         }
         sketchPanel.updateControls();
         sketchPanel.setScrollbars();
         sketchCanvas.repaint();
         // Cleared so the next gesture starts with no source or target recorded.
         dropper = null;
         dragger = null;
      } else if(method.equals("drop")){
         DropTargetDropEvent ev = (DropTargetDropEvent)arg;
         SketchCanvas sketchCanvas = getSketchCanvas();
         SketchPanel sketchPanel = getSketchPanel();
         // Set before anything else so that this instance's own dragDropEnd, as the source, sees a
         // local transfer.
         dropper = theDnD;
         DropTargetContext targetContext = ev.getDropTargetContext();
         ev.acceptDrop(ev.getSourceActions());
         Transferable t = ev.getTransferable();
         // A local drop reuses dragMol; otherwise the molecule is decoded from the transfer, and a
         // null result leads to the rejection branch.
         Molecule dropMol = theDnD == dragger ? dragMol :
             (Molecule)ClipboardHandler.getObjectFromTransferable(t, false);
         if(dropMol != null){
            MolEditor medit = sketchCanvas.getEditor();
            Point p = ev.getLocation();
            if (theDnD == dragger) {
               // dragger and me are the same, screen shows dropped molecule
               sketchCanvas.setScreenPointerPos(p.x, p.y);
            } else {
               // import data from other instances (also dragged ones)
               dropMol.valenceCheck();
               sketchCanvas.setScreenPointerPos(p.x, p.y);
               Molecule[] m = new Molecule[1];
               m[0] = dropMol;
               // molLoaded gets 0 when the panel's molecule is empty and a nonzero value
               // otherwise.
               int id = sketchPanel.getMol().isEmpty() ? 0 : 131073;
               sketchPanel.molLoaded(m, id);
            }
            // In copy mode the carried piece is put down with BUTTONDOWN; a single atom also gets
            // BUTTONUP to finish placing it.
            if(sketchCanvas.callback("canbeDnDcopy",null) != null){
               Molecule m = medit.getPiece();
               medit.command(MolEditor.BUTTONDOWN,0); // put the molecule down
               if(m != null && m.isAtom()){
                  medit.command(MolEditor.BUTTONUP,0);
               }
            }
            // Exit followed by enter resets the editor's pointer state at the drop position.
            medit.command(MolEditor.POINTEREXIT,0);
            medit.command(MolEditor.POINTERENTER,0);

            sketchPanel.updateControls();
            sketchPanel.repaint();

            // remember the dropped files in the user settings
            Object data = null;
            // Only drops that carry a file list provide this flavor; I/O and unsupported-flavor
            // failures leave data null and skip the step.
            try {
                data = t.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (IOException ex) {
            } catch (UnsupportedFlavorException ex) {
            }
            if (data != null) {
                // Each dropped file is recorded as a recent file and also as the load directory
                // setting.
                for (Iterator<?> it = ((List) data).iterator(); it.hasNext(); ) {
                    File f = (File)it.next();
                    sketchPanel.addRecentFileToUserSettings(f);
                    sketchPanel.setLoadCwdToUserSettings(f);
                }
            }
            targetContext.dropComplete(true);
         } else {
            // The error box is parented on the helper's hourglass component.
            Component c = (Component)theDnD.getHourglass();
            JOptionPane.showMessageDialog(c,
                                          "Cannot import molecule from this object.",
                                          "Cannot drop",
                                          JOptionPane.ERROR_MESSAGE);
            targetContext.dropComplete(false);
            ev.rejectDrop();
         }
      }
      return null;
   }

    private SketchCanvas getSketchCanvas() {
        return (SketchCanvas) theDnD.getComponent();
    }

    private SketchPanel getSketchPanel() {
        return (SketchPanel) theDnD.getMolPanel();
    }
}
