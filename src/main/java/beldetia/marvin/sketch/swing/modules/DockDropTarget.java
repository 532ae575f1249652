package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Drop target of the sketch panel's dock pane (toolbars) and canvas panel
 * (canvas and scrollbars): a molecule file dropped there is opened in the
 * panel, as File > Open does. The callback {@code init} takes the panel, the
 * dock pane and the canvas panel.
 */
public class DockDropTarget extends DropTargetAdapter implements CallbackIface {

    private SketchPanel panel;

    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            Object[] v = (Object[])arg;
            panel = (SketchPanel)v[0];
            for (int i = 1; i < v.length; i++) {
                new DropTarget((Component)v[i], DnDConstants.ACTION_COPY, this);
            }
        }
        return null;
    }

    public void dragEnter(DropTargetDragEvent ev) {
        if (ev.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            ev.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            ev.rejectDrag();
        }
    }

    /** Opens the first dropped file. */
    public void drop(DropTargetDropEvent ev) {
        if (!ev.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            ev.rejectDrop();
            return;
        }
        ev.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            List files = (List)ev.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            if (!files.isEmpty()) {
                panel.setMol((File)files.get(0), null);
            }
            ev.dropComplete(true);
        } catch (UnsupportedFlavorException | IOException ex) {
            ev.dropComplete(false);
        }
    }
}
