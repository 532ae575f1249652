/*
 * Brings the selection in front of other drawn content: a graphical object moves to the top of the
 * canvas stacking order, and a bond is placed over the bonds it crosses through the editor. When
 * both an object and a bond are selected, the object is used. Bonds count as valid only while the
 * editor works in two dimensions. A popup copy binds to whichever object or bond the context
 * holds.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class MoveObjectToFrontAction extends AbstractSelectionAction implements PopupActionProvider {
    public MoveObjectToFrontAction() {
    }

    public MoveObjectToFrontAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    /**
     * The front arrangement runs only if canArrangeCrossingBond approves it for this bond. A
     * selection that is neither an object nor a bond is ignored.
     */
    protected void actionPerformed(Object selection) {
        if (selection instanceof MObject) {
            MObject mo = (MObject) selection;
            getCanvas().moveObjectToFront(mo);
        } else if (selection instanceof MolBond) {
            MolBond bond = (MolBond) selection;
            if (getEditor().canArrangeCrossingBond(bond, MolEditor.ARRANGE_FRONT)) {
                getEditor().arrangeCrossingBond(bond, MolEditor.ARRANGE_FRONT);
            }
        }
    }

    protected Object getSelection() {
        if (getSelectedMObject() != null) {
            return getSelectedMObject();
        }
        return getSelectedBond();
    }

    /**
     * A 3D molecule (getMolDim other than 2) disables the action for bonds but not for objects.
     */
    protected boolean isEnabledFor(Object sel) {
        return ((sel instanceof MObject)
                || ((sel instanceof MolBond)
                    && (getEditor().getMolDim() == 2)));
    }

    public Action createLocalInstance(Context context) {
        Object result = lookupContainedMObject(context);
        if (result == null) {
            result = lookupBond(context);
        }
        return (result != null) ? createLocalInstance(result) : null;
    }
}
