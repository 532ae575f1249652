/*
 * Lists the isotopes of the selected atom's element as IsotopeAction items, headed by a "none"
 * entry with value 0. The list depends on the element, so updateActions rebuilds it rather than
 * rebinding. Labels come from addIsotope. The special-symbol variant marks its value with
 * MolEditor.SPEC_ISOTOPE_SYMBOL_FLAG.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractDynamicAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;

public class AtomIsotopeListAction extends AbstractDynamicAction implements PopupActionProvider {
    private static final ResourceBundle bundle = BundleUtil.getBundle(AtomIsotopeListAction.class.getName(), AtomIsotopeListAction.class);

    public AtomIsotopeListAction() {
    }

    public AtomIsotopeListAction(SketchPanel panel) {
        super(panel);
    }

    protected Object getSelection() {
        return this.getSelectedAtom();
    }

    protected Action[] createActions(Object selection) {
        // With no atom, an empty array means no menu entries at all.
        if (selection == null) {
            return new Action[0];
        } else {
            MolAtom atom = (MolAtom)selection;
            List result = new ArrayList();
            result.add(new IsotopeAction(this.getPanel(), atom, bundle.getString("noneLabel"), 0));
            int z = atom.getAtno();

            // Tries every mass number from 0 to 299 and keeps those for which isotopeType reports
            // a positive type.
            for(int i = 0; i < 300; ++i) {
                int isoType = MolAtom.isotopeType(z, i);
                if (isoType > 0) {
                    this.addIsotope(result, atom, i, isoType, false);
                    // Hydrogen mass 2 and 3 each get a second entry that uses the element's
                    // special isotope symbol.
                    if (z == 1 && (i == 2 || i == 3)) {
                        this.addIsotope(result, atom, i, isoType, true);
                    }
                }
            }

            // If only the "none" entry was added, the element has no listed isotopes, so no menu
            // is offered.
            return result.size() > 1 ? (Action[])result.toArray(new Action[result.size()]) : new Action[0];
        }
    }

    /**
     * Example for z 1, mass 2: plain gives "H-2"; special gives the symbol symbolOf returns for
     * that isotope, with "-2" added only if it matches the plain symbol; an isoType above 1
     * appends " *".
     */
    private void addIsotope(List result, MolAtom atom, int isotope, int isoType, boolean specSymPreferred) {
        int z = atom.getAtno();
        String sym = MolAtom.symbolOf(z);
        String specSym = MolAtom.symbolOf(z, isotope);
        StringBuffer buffer = new StringBuffer(specSymPreferred ? specSym : sym);
        if (!specSymPreferred || specSym.equals(sym)) {
            buffer.append('-');
            buffer.append(isotope);
        }

        if (isoType > 1) {
            buffer.append(" *");
        }

        if (specSymPreferred) {
            // The flag is OR'd into the mass number, so one int carries both the isotope and the
            // label choice.
            isotope |= MolEditor.SPEC_ISOTOPE_SYMBOL_FLAG;
        }

        result.add(new IsotopeAction(this.getPanel(), atom, buffer.toString(), isotope));
    }

    protected Action[] updateActions(Action[] actions, Object selection) {
        return this.createActions(selection);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = this.lookupAtom(context);
        return atom != null ? this.createLocalInstance(atom) : null;
    }
}
