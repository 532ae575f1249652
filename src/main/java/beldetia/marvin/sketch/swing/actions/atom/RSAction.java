/*
 * Toggle actions that set a stereo configuration value on the selected atom, enabled only where
 * the atom's computed chirality is non-zero. isEnabledFor computes the chirality and caches it
 * with a weak reference to the atom. isSelected reuses that result for the same atom and
 * recomputes it otherwise. Preset subclasses fix the configuration value.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionToggleAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.lang.ref.WeakReference;

import javax.swing.Action;

/**
 * Action for setting R or S configuration on selected stereocenter.
 */
public class RSAction extends AbstractSelectionToggleAction implements PopupActionProvider {

    private final int value;

    /**
     * ref and calculatedValue form a one-entry cache guarded by synchronized(this). The weak
     * reference does not keep the atom alive.
     */
    private WeakReference ref;

    private int calculatedValue;

    public RSAction(int value) {
        super(true);
        this.value = value;
    }

    /**
     * Unlike the constructor without a panel, this one calls stateChanged at once.
     */
    public RSAction(SketchPanel panel, int value) {
        super(panel, true);
        this.value = value;
        stateChanged();
    }

    @Override
    protected void actionPerformed(Object selection) {
        MolAtom atom = (MolAtom)selection;
        getCanvas().setStereo(atom, value);
    }

    @Override
    protected Object getSelection() {
        MolAtom atom = getSelectedAtom();
        return isNormalAtom(atom) ? atom : null;
    }

    @Override
    protected boolean isEnabledFor(Object o) {
        if (o == null) {
            return false;
        }
        int chirality = getChirality((MolAtom)o);
        synchronized (this) {
            ref = new WeakReference(o);
            calculatedValue = chirality;
            return chirality != 0;
        }
    }

    /**
     * Expands contracted groups for the calculation and restores contraction in finally, even if
     * the calculation throws. An atom missing from the graph gives 0.
     */
    private int getChirality(MolAtom atom) {
        Molecule mol = getEditor().getMol();
        try {
            mol.setGUIContracted(false);
            MoleculeGraph graph = mol.getGraphUnion();
            int index = graph.indexOf(atom);
            // When the graph union is not a Molecule and S-groups exist, the union is cloned and
            // fused into a fresh molecule. The atom's index is then looked up again through its
            // copy.
            if (!(graph instanceof Molecule) && index >= 0 && mol.getSgroupCount() > 0) {
                // copy the graph union into a new molecule before computing chirality
                MoleculeGraph copy = (MoleculeGraph)graph.clone();
                MolAtom copiedAtom = copy.getAtom(index);
                graph = (Molecule)mol.newInstance();
                graph.fuse(copy);
                index = graph.indexOf(copiedAtom);
                copy = null;
            }
            return index >= 0 ? graph.getChirality(index) : 0;
        } finally {
            mol.setGUIContracted(true);
        }
    }

    @Override
    protected boolean isSelected(Object o) {
        int chirality = -1;
        synchronized (this) {
            if (o == ref.get()) {
                chirality = calculatedValue;
            }
        }
        // -1 means the cached entry belongs to another atom, so the chirality is computed again.
        if (chirality == -1) {
            // this selection hasn't been checked by isEnabledFor method
            chirality = getChirality((MolAtom)o);
        }
        return chirality == value;
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context);
        Action delegate = createLocalInstance(atom);
        // Returns the local instance only when it is enabled, and null otherwise.
        return delegate.isEnabled() ? delegate : null;
    }

    public static class Off extends RSAction {

        public Off() {
            super(48);
        }

        public Off(SketchPanel panel) {
            super(panel, 48);
        }

    }

    public static class ChiralityR extends RSAction {

        public ChiralityR() {
            super(128);
        }

        public ChiralityR(SketchPanel panel) {
            super(panel, 128);
        }

    }

    public static class ChiralityS extends RSAction {

        public ChiralityS() {
            super(256);
        }

        public ChiralityS(SketchPanel panel) {
            super(panel, 256);
        }

    }

}
