/*
 * A rubber-band selection mode that passes its work to a SelectUtil bound to the editor. Button
 * presses go through the editor's callInteger under the name "RubberUtil.buttonDown". Moving the
 * pointer grows a polygon selection, and dragging with no current fragment grows a rectangle
 * selection. Release calls endS and applies the editor's DELSEL edit. Painting and reset go to the
 * same SelectUtil, and serialization writes a version byte and then that object.
 */
package beldetia.marvin.sketch;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RubberSM extends SketchMode {

    
    private static final long serialVersionUID = -7010050364100540729L;
    private SelectUtil selectUtil;

    /**
     * Leaves selectUtil null until initSketchMode supplies an editor.
     */
    public RubberSM() {
	}

    public RubberSM(MolEditor e) {
		super(e);
        selectUtil = new SelectUtil(e);
    }

    public RubberSM(final RubberSM so) {
		super(so);
        // The copy works on its own clone of the selection helper.
        selectUtil = (SelectUtil)so.selectUtil.clone();
    }

    public void initSketchMode(MolEditor e) {
        super.initSketchMode(e);
        // A null editor gives a null selectUtil.
        selectUtil = (e != null ? new SelectUtil(e) : null);
    }

    public boolean isRubber() { return true; }

    public boolean containedObjectEquals(SketchMode o) {
        // Holds no molecule, so any two RubberSM instances count as equal.
        return (o != null && o instanceof RubberSM);
    }

    public Object clone() {
        return new RubberSM(this);
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public boolean canPointToMObject() {
        return true;
    }

    public int buttonDown(boolean dblClick, int modifiers) {
        final MolEditor medit = getEditor();
        // Argument order is selectUtil, the double-click flag as a Boolean and the modifiers as an
        // Integer.
        final Object[] args = new Object[] {selectUtil, 
                                          (dblClick ? Boolean.TRUE : Boolean.FALSE),
                                          new Integer(modifiers)};
        return medit.callInteger("RubberUtil.buttonDown", args);
    }

    public int buttonUp(int modifiers, boolean doHist) {
        final MolEditor medit = getEditor();
        // Runs only while a polygon or rectangle selection is in progress; the method always
        // returns 0 and never records history.
        if (selectUtil.selPoly != null || selectUtil.selRect != null) {
            selectUtil.endS();
            medit.edit0(MolEditor.DELSEL);
        }

        medit.setDragged(false);
        return 0;
    }

    public boolean pointerMove(int modifiers) {
        final MolEditor medit = getEditor();
        boolean dirty = false;
        if (selectUtil.selPoly != null) {
            // Any existing selection is cleared before the polygon is extended; dirty is true if
            // it was cleared or doS reports a change.
            if (!medit.getSelectionMolecule().isEmpty()) {
                medit.edit0(MolEditor.UNSELECTALL); //before new selection
                dirty = true;
            }
            dirty |= selectUtil.doS();
        }
        return dirty;
    }

    public boolean pointerDrag(int modifiers) {
        final MolEditor medit = getEditor();
        boolean dirty = false;
        // Rectangle selection grows only when no current fragment is being dragged.
        if (medit.getCurfrag().isEmpty()
            && selectUtil.selRect != null) {
            if (!medit.getSelectionMolecule().isEmpty()) {
                medit.edit0(MolEditor.UNSELECTALL); //before new selection
                dirty = true;
            }
            dirty |= selectUtil.doS();
        }
        return dirty;
    }

    public boolean pointerCopyDrag(int modifiers){
        return true;
    }

    public void reset() {
        selectUtil.reset();
    }

    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }

    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    public SelectUtil getSelectUtil() {
        return selectUtil;
    }

    
    /**
     * @serialData
     * <pre> 0... version number (0x0)
     *   selectUtil ...  select util </pre>
     */
    private void writeObject (ObjectOutputStream oos) throws IOException {
        oos.writeByte(0x0);
        oos.writeObject(selectUtil);
    }

    
    private void readObject (ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        selectUtil = (SelectUtil)ois.readObject();
    }        



}
