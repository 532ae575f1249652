/*
 * Enables a popup action only when the selection is one whole reaction component, and labels the
 * action with that component's role. On each property notification, findType checks the selection
 * against the reaction and classifies every selected atom by its position. The resulting type is
 * stored before the subclass's isValidSelection decides enablement. A localized label is then put
 * under the "target" key.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.ResourceBundle;

import javax.swing.Action;

public abstract class AbstractReactionFragsAction extends AbstractPropertyAction implements PopupActionProvider {

    private static final String AGENT = "agent";

    private static final String REACTANT = "reactant";

    private static final String PRODUCT = "product";

    private static final String SELECTION_CHANGED = "selectionChanged";

    private static final String TARGET = "target";

    /**
     * Role code read by getLabel and, through getType, by subclasses. After findType has succeeded
     * it is 0 for reactant, 1 for product and 2 for agent.
     */
    private int type;

    private ResourceBundle bundle;

    public AbstractReactionFragsAction(SketchPanel panel) {
        super(panel, SELECTION_CHANGED);
        init();
        propertyChanged();
    }

    public AbstractReactionFragsAction() {
        super(SELECTION_CHANGED);
        init();
    }

    private void init() {
        // Bundle looked up by this class's name. getLabel reads its reactant, product and agent
        // strings from it.
        bundle = BundleUtil.getBundle(AbstractReactionFragsAction.class.getName(),
                AbstractReactionFragsAction.class);
        // reactant
        setType(RxnMolecule.REACTANTS);
        putValue(TARGET, getLabel(getType()));
    }

    @Override
    protected void propertyChanged() {
        int newType = findType();
        if (newType != -1) {
            // The type is stored first so that isValidSelection, implemented in subclasses, can
            // read it through getType.
            setType(newType);
            setEnabled(isValidSelection());
            putValue(TARGET, getLabel(getType()));
        } else { // selection is not a single reaction component
            // The previous type and target label are kept; only enablement changes.
            setEnabled(false);
        }
    }

    protected abstract boolean isValidSelection();

    public Action createLocalInstance(Context context) {
        // Hands itself out as the popup instance when enabled, and null otherwise.
        return isEnabled() ? this : null;
    }

    // type: 0 reactant, 1 product, 2 agent
    protected String getLabel(int type) {
        if (type == 1) {
            return bundle.getString(PRODUCT);
        } else if (type == 0) {
            return bundle.getString(REACTANT);
        }
        // Any code other than 0 or 1 gets the agent label.
        return bundle.getString(AGENT);
    }

    private int findType() {
        RxnMolecule rxmol = null;

        rxmol = RxnMolecule.getReaction(getEditor().getMol());

        SelectionMolecule sel = getEditor().getSelectionMolecule();

        // No reaction in the editor's molecule, or nothing selected, means there is no component.
        if (rxmol == null || sel.isEmpty()) {
            return -1;
        }

        int r = 0, p = 0, a = 0;

        for (int i = sel.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = sel.getAtom(i);

            /*
             * all the atoms should belong to a reaction
             */
            if (!rxmol.contains(atom)) {
                return -1;
            }

            for (int j = atom.getEdgeCount() - 1; j >= 0; j--) {
                CEdge edge = atom.getEdge(j);

                // An edge leading outside the selection means only part of a component is chosen,
                // so the result is -1.
                if (!sel.contains(edge)) {
                    return -1;
                }
            }

            // Atoms are classified by their coordinates within the reaction. A type outside the
            // three cases counts nowhere, and that atom later makes the all-atoms test fail.
            int t = rxmol.determineType(atom.getX(), atom.getY(), atom.getZ());

            switch (t) {
                case RxnMolecule.AGENTS:
                    a++;
                    break;
                case RxnMolecule.REACTANTS:
                    r++;
                    break;
                case RxnMolecule.PRODUCTS:
                    p++;
                    break;
            }
        }

        // Every atom must fall in a single role. For three atoms in the product region, r=0, p=3,
        // a=0 passes; r=2, p=1 returns -1.
        if (r != sel.getAtomCount() && p != sel.getAtomCount() && a != sel.getAtomCount()) {
            return -1;
        }

        // After the check above, the largest count equals the atom count, so p=3 yields 1, the
        // product code.
        int m = Math.max(Math.max(r, p), a);

        if (m == r) {
            return 0;
        } else if (m == p) {
            return 1;
        } else {
            return 2;
        }

    }

    protected void setType(int type) {
        this.type = type;
    }

    protected int getType() {
        return type;
    }
}
