/*
 * Offers link-node repetition ranges for an atom. The atom is either the selected atom or, failing
 * that, the editor's middle selection atom. getSelection and createLocalInstance wrap the atom and
 * a flag recording which source it came from in a Parameter. createActions turns that Parameter
 * into LinkNodeAction items, one per upper bound up to 100. The labels depend on the atom, so
 * updateActions rebuilds the list each time.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

public class AtomLinkNodeListAction extends AbstractDynamicAction implements PopupActionProvider {
    private static final int MAX_LINK_NUMBER = 100;
    private ResourceBundle bundle = BundleUtil.getBundle(AtomLinkNodeListAction.class.getName(), AtomLinkNodeListAction.class);

    public AtomLinkNodeListAction() {
    }

    public AtomLinkNodeListAction(SketchPanel panel) {
        super(panel);
    }

    protected Action[] createActions(Object selection) {
        // The selection is either a Parameter or null; both null and a disabled atom yield an
        // empty array.
        Parameter parameter = (Parameter)selection;
        MolAtom atom = parameter != null ? parameter.atom : null;
        if (atom != null && LinkNodeAction.isEnabledFor(atom)) {
            List result = new ArrayList();
            // The "none" entry passes 1 as the value.
            result.add(new LinkNodeAction(this.getPanel(), this.bundle.getString("noneLabel"), atom, parameter.middleAtom, 1));
            int min = atom.getMinRepetitions();
            // Skipping 1 when min is 1 keeps "L1-1" out. For min 1 the labels run "L1-2" to
            // "L1-100" (99 items); for min 2 they run "L2-2" to "L2-100".
            int start = min == 1 ? min + 1 : min;

            for(int i = start; i <= 100; ++i) {
                result.add(new LinkNodeAction(this.getPanel(), "L" + min + "-" + i, atom, parameter.middleAtom, i));
            }

            return (Action[])result.toArray(new Action[result.size()]);
        } else {
            return new Action[0];
        }
    }

    private MolAtom getMiddleSelectionAtom() {
        MoleculeGraph molg = this.getEditor().getSelectionDocument().getMainMoleculeGraph();
        // A middle atom is used only when the editor permits link-node creation and the main
        // molecule graph does not contain exactly one atom; otherwise null.
        return this.getEditor().isLinkNodeCreationPossible() && molg.getAtomCount() != 1 ? this.getEditor().getMiddleSelectionAtom() : null;
    }

    protected Object getSelection() {
        boolean middleAtom = false;
        MolAtom atom = this.getSelectedAtom(false);
        if (atom == null) {
            atom = this.getMiddleSelectionAtom();
            // middleAtom is set even if the fallback returns null, but isAllowed then rejects the
            // null atom, so no Parameter is made.
            middleAtom = true;
        }

        return this.isAllowed(atom) ? new Parameter(atom, middleAtom) : null;
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        return this.createActions(selection);
    }

    public Action createLocalInstance(Context context) {
        boolean middleAtom = false;
        MolAtom atom = this.lookupAtom(context, false);
        if (atom == null) {
            atom = this.getMiddleSelectionAtom();
            middleAtom = true;
        }

        return this.isAllowed(atom) ? this.createLocalInstance(new Parameter(atom, middleAtom)) : null;
    }

    private boolean isAllowed(MolAtom atom) {
        // Atoms with atomic number 118 are excluded along with null.
        return atom != null && atom.getAtno() != 118;
    }

    /**
     * Carries the atom and its source flag into createActions as the single selection object.
     */
    private static class Parameter {
        private final MolAtom atom;
        private final boolean middleAtom;

        private Parameter(MolAtom atom, boolean middleAtom) {
            this.atom = atom;
            this.middleAtom = middleAtom;
        }
    }
}
