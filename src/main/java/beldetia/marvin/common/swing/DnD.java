package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Adapts AWT drag-and-drop to a module loaded by name. Most source and target events only log.
 * Gesture, target dragOver, dragDropEnd and drop are forwarded as callback(eventName, event).
 */
public class DnD implements Serializable, DragGestureListener, DragSourceListener, DropTargetListener {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -5098079184957405432L;

    /**
     * These are bit flags, so DRAG | DROP (value 3) enables both sides on one component.
     */
    public static final int DRAG = 1 << 0; //constant for drag
    public static final int DROP = 1 << 1; //constant for drop

    private Component theComponent = null; //component to be dnd
    private HourglassHandler theHourglass = null; //hourglassHandler
    private MolPanel theMolPanel = null; //panel

    private String dndModuleName = null; //name of the drag and drop module
    private int dndFlags = 0; //flags
    private String dragOptString = null; //draging options

    private int debugLevel = 0; //log level

    /**
     * Transient, so null after deserialization; getDnDModule reloads it on first use.
     */
    private transient CallbackIface dndModule = null; //loaded DNDModule; needs not be serialized

    private transient DropTarget dropTarget; //AWT data not to be serialized
    private transient DragSource dragSource; //AWT data not to be serialized

    //CONSTRUCTOR
    public DnD(String modname, Component component, HourglassHandler hourglass, MolPanel molPanel, int flags, String dragOpts, int debug) {
        dndModuleName = modname;
        theComponent = component;
        theHourglass = hourglass;
        theMolPanel = molPanel;
        dndFlags = flags;

        // dragOpts is kept only when DRAG is set, and must then be non-null because initDrag
        // tokenizes it.
        if ((flags & DRAG) != 0) {
            dragOptString = dragOpts;
            initDrag();
        }
        if ((flags & DROP) != 0) {
            initDrop();
        }

        // Set after initDrag and initDrop, so any logging during setup would still use level 0.
        debugLevel = debug;
    }

    //get functions
    public Component getComponent() {
        return theComponent;
    }

    public HourglassHandler getHourglass() {
        return theHourglass;
    }

    public MolPanel getMolPanel() {
        return theMolPanel;
    }

    public DragSource getDragSource() {
        return dragSource;
    }

    //debug functions
    public int getDebug() {
        return debugLevel;
    }

    public void setDebug(int debug) {
        debugLevel = debug;
    }

    public void log(String s) {
        if (debugLevel > 0)
            System.err.println("dnd." + dndModuleName + ": " + s);
    }


    //Drag

    // This method is invoked by the DragGestureRecognizer
    // when it detects a platform dependent Drag and Drop gesture
    // to initiate the Drag operation on behalf of the user
    public void dragGestureRecognized(DragGestureEvent ev) {
        log("[Source] dragGestureRecognized");
        CallbackIface c = getDnDModule();
        if (c != null)
            c.callback("dragGestureRecognized", ev);
    }

    // This method will be called by the
    // DragSourceListener when the cursor has entered
    // the drop site and a drop action is allowable.
    public void dragEnter(DragSourceDragEvent ev) {
        log("[Source] dragEnter");
    }

    // This method will be called by the
    // DropTargetListener when the cursor has entered
    // the drop site and a drop action is allowable.
    public void dragEnter(DropTargetDragEvent ev) {
        log("[Target] dragEnter");
        // Both move and copy are accepted for every incoming drag, before the module is consulted.
        ev.acceptDrag(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);
    }


    // This method is called by the
    // DragSourceListener while the cursor
    // moves over a drop site
    public void dragOver(DragSourceDragEvent ev) {
        log("[Source] dragOver");
    }

    // This method will be called by the
    // DropTargetListener while the cursor is
    // still over the drop site
    public void dragOver(DropTargetDragEvent ev) {
        // The first hover can be what loads the module, so loading may happen in the middle of a
        // drag.
        CallbackIface c = getDnDModule();
        if (c != null)
            c.callback("dragOver", ev);

        log("[Target] dragOver");
    }

    // This method is invoked when the cursor
    // leaves the drop site
    public void dragExit(DragSourceEvent ev) {
        log("[Source] dragExit");
    }

    // This method is invoked when the cursor
    // leaves the drop site
    public void dragExit(DropTargetEvent ev) {
        log("[Target] dragExit");
    }

    // This method is invoked to signify
    // the Drag operation is completed
    public void dragDropEnd(DragSourceDropEvent ev) {
        CallbackIface c = getDnDModule();
        if (c != null)
            c.callback("dragDropEnd", ev);
    }


    //Drop

    // This method is invoked when a Drag Item
    // is dropped on the Drop Site;
    // it handles the drop
    public void drop(DropTargetDropEvent ev) {
        // If the module could not be loaded, nothing is logged and the drop is not handled here.
        CallbackIface c = getDnDModule();
        if (c != null) {
            log("DROP");
            c.callback("drop", ev);
        }
    }

    public void dropActionChanged(DragSourceDragEvent ev) {
        log("[Source] dragActionChanged");
    }

    public void dropActionChanged(DropTargetDragEvent ev) {
        log("[Target] dropActionChanged");
    }


    //Initialization functions

    private void initDrag() {

        // parse the string and get the accepted drag options
        int opts = 0;
        // Whitespace is stripped first, so "ACTION_COPY | ACTION_MOVE" yields the tokens
        // ACTION_COPY and ACTION_MOVE. Unknown tokens are ignored. An empty or unrecognised string
        // leaves opts at 0.
        StringTokenizer st = new StringTokenizer(dragOptString, " \t\n\r");
        StringBuffer sb = new StringBuffer();
        while (st.hasMoreTokens())
            sb.append(st.nextToken());
        st = new StringTokenizer(sb.toString(), "|");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.equals("ACTION_COPY"))
                opts |= DnDConstants.ACTION_COPY;
            else if (s.equals("ACTION_MOVE"))
                opts |= DnDConstants.ACTION_MOVE;
        }

        // inicialize DragSource
        dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(theComponent, opts, this);
    }

    private void initDrop() {

        // initialize DropTarget
        dropTarget = new DropTarget(theComponent, this);
        theComponent.setDropTarget(dropTarget);
    }


    /**
     * Loads lazily and sends "init" with this instance once per successful load. If loading
     * returns null, the load is retried on every later event.
     */
    private CallbackIface getDnDModule() {
        if (dndModule == null) {
            dndModule = (CallbackIface) MarvinModule.load(dndModuleName, theHourglass);

            if (dndModule != null) {
                dndModule.callback("init", this);
            }
        }
        return dndModule;
    }

    /**
     * After a module had been serialized and deserialized, dropTarget and
     * dragSource has to be reinitialized.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Fields are restored first because initDrag and initDrop read dndFlags, dragOptString and
        // theComponent. The module stays unloaded until the next event.
        in.defaultReadObject();
        if ((dndFlags & DRAG) != 0) {
            initDrag();
        }

        if ((dndFlags & DROP) != 0) {
            initDrop();
        }
    }
}
