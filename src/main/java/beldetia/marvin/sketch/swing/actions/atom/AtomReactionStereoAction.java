/*
 * Toggle actions that set an atom's reaction stereo value, with subclasses for 2, 1 and 0. One is
 * selected when the atom's value matches, and applying it calls the canvas. It is enabled only for
 * atoms that pass isNormalAtom.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class AtomReactionStereoAction extends AbstractSelectionToggleAction implements PopupActionProvider {
    private int value;

    /**
     * No stateChanged here, since there is no panel whose selection could be read.
     */
    protected AtomReactionStereoAction(int value) {
        super(true);
        this.value = value;
    }

    protected AtomReactionStereoAction(SketchPanel panel, int value) {
        super(panel, true);
        this.value = value;
        // Updates the toggle state from the current selection once the panel is set.
        this.stateChanged();
    }

    protected boolean isSelected(Object selection) {
        MolAtom atom = (MolAtom)selection;
        // Returns false for a null atom before getReactionStereo is reached.
        return atom != null && this.isEnabledFor(selection) && atom.getReactionStereo() == this.value;
    }

    protected void actionPerformed(Object selection) {
        MolAtom atom = (MolAtom)selection;
        this.getPanel().getCanvas().setReactionStereo(atom, this.value);
    }

    protected Object getSelection() {
        return this.getSelectedAtom();
    }

    protected boolean isEnabledFor(Object selection) {
        MolAtom atom = (MolAtom)selection;
        return atom != null && this.isNormalAtom(atom);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context);
        // filterAction is applied to the local instance before it is offered.
        return atom != null ? this.filterAction(this.createLocalInstance(atom)) : null;
    }

    /**
     * These subclasses are not final, unlike the radical ones.
     */
    public static class Retained extends AtomReactionStereoAction {
        public Retained() {
            super(2);
        }

        public Retained(SketchPanel panel) {
            super(panel,2);
        }
    }

    public static class Inversed extends AtomReactionStereoAction {
        public Inversed() {
            super(1);
        }

        public Inversed(SketchPanel panel) {
            super(panel,1);
        }
    }

    public static class None extends AtomReactionStereoAction {
        public None() {
            super(0);
        }

        public None(SketchPanel panel) {
            super(panel, 0);
        }
    }
}
