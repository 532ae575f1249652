/*
 * Selection action that asks the canvas to align the drawing to a chosen bond, using an alignment
 * code fixed per instance. The code reaches alignToBond unchanged. The nested Horizontal and
 * Vertical classes pass 0 and 1 respectively. Candidates come from the selected bond or from a
 * popup context, and only a MolBond enables the action.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolBond;

import javax.swing.Action;

public abstract class AlignToBondAction extends AbstractSelectionAction implements PopupActionProvider {

    /**
     * Alignment code forwarded as is to getCanvas().alignToBond.
     */
    private final int type;

    public AlignToBondAction(SketchPanel panel, int type) {
        super(panel);
        this.type = type;

        stateChanged();
    }

    /**
     * Panel-less constructor used by the nested subclasses; unlike the panel constructor, it does
     * not call stateChanged.
     */
    protected AlignToBondAction(int type) {
        this.type = type;
    }

    protected void actionPerformed(Object object) {
        MolBond bond = (MolBond)object;
        getCanvas().alignToBond(bond, type);
    }

    protected Object getSelection() {
        return getSelectedBond();
    }

    protected boolean isEnabledFor(Object object) {
        return object instanceof MolBond;
    }

    public Action createLocalInstance(Context context) {
        MolBond bond = (MolBond)context.lookup(MolBond.class);
        // A context without a MolBond yields null, so no popup entry is made.
        if (bond == null) return null;
        return createLocalInstance(bond);
    }

    public static final class Horizontal extends AlignToBondAction {

        public Horizontal() {
            super(0);
        }

    }

    public static final class Vertical extends AlignToBondAction {

        public Vertical() {
            super(1);
        }

    }
}
