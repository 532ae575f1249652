/*
 * Toggle actions that set an atom's radical value, one subclass per value: 0, 1, 2, 3, 6, 7, 10
 * and 11. An action counts as selected when the atom's current radical equals its value. Applying
 * it calls the canvas with that value. Only atoms that pass isNormalAtom enable the action.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public abstract class AtomRadicalAction extends AbstractSelectionToggleAction implements PopupActionProvider {
    /**
     * The radical code written to the atom and compared against it.
     */
    private int value;

    /**
     * Without a panel, stateChanged is not called, so the toggle state is left for later.
     */
    protected AtomRadicalAction(int value) {
        super(true);
        this.value = value;
    }

    protected AtomRadicalAction(SketchPanel panel, int value) {
        super(panel, true);
        this.value = value;
        // Syncs the toggle with the current selection as soon as a panel is available.
        this.stateChanged();
    }

    protected boolean isSelected(Object selection) {
        MolAtom atom = (MolAtom)selection;
        // isEnabledFor runs first and rejects null, so getRadical is never called on a null atom.
        return this.isEnabledFor(atom) && atom.getRadical() == this.value;
    }

    protected Object getSelection() {
        return this.getSelectedAtom();
    }

    protected boolean isEnabledFor(Object selection) {
        MolAtom atom = (MolAtom)selection;
        return atom != null && this.isNormalAtom(atom);
    }

    protected void actionPerformed(Object selection) {
        // The change goes through the canvas rather than straight to the atom.
        this.getPanel().getCanvas().setRadical((MolAtom)selection, this.value);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context);
        // filterAction is applied to the local instance before it is offered.
        return atom != null ? this.filterAction(this.createLocalInstance(atom)) : null;
    }

    /**
     * Unlike the other subclasses, None has no panel constructor.
     */
    public static final class None extends AtomRadicalAction {
        public None() {
            super(0);
        }
    }

    public static final class Rad3Quartet extends AtomRadicalAction {
        public Rad3Quartet() {
            super(11);
        }

        public Rad3Quartet(SketchPanel panel) {
            super(panel,11);
        }
    }

    public static final class Rad2Triplet extends AtomRadicalAction {
        public Rad2Triplet() {
            super(10);
        }

        public Rad2Triplet(SketchPanel panel) {
            super(panel,10);
        }
    }

    public static final class Rad3Doublet extends AtomRadicalAction {
        public Rad3Doublet() {
            super(7);
        }

        public Rad3Doublet(SketchPanel panel) {
            super(panel,7);
        }
    }

    public static final class Rad2Singlet extends AtomRadicalAction {
        public Rad2Singlet() {
            super(6);
        }

        public Rad2Singlet(SketchPanel panel) {
            super(panel,6);
        }
    }

    public static final class Rad3 extends AtomRadicalAction {
        public Rad3() {
            super(3);
        }

        public Rad3(SketchPanel panel) {
            super(panel,3);
        }
    }

    public static final class Rad2 extends AtomRadicalAction {
        public Rad2() {
            super(2);
        }

        public Rad2(SketchPanel panel) {
            super(panel,2);
        }
    }

    public static final class Rad1 extends AtomRadicalAction {
        public Rad1() {
            super(1);
        }

        public Rad1(SketchPanel panel) {
            super(panel,1);
        }
    }
}
