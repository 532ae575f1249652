/*
 * A radio action that sets one atom's isotope to a packed value holding a mass number and,
 * optionally, SPEC_ISOTOPE_SYMBOL_FLAG.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class IsotopeAction extends AbstractStateAction {

    private SketchPanel panel;
    private int isotope;
    private MolAtom atom;

    public IsotopeAction(SketchPanel panel, MolAtom atom, String name, int isotope) {
        super(name);
        this.panel = panel;
        this.isotope = isotope;
        setRadio(true);
        this.atom = atom;
        update();
    }

    /**
     * The atom must be non-null here, since getMassno is called regardless of enablement.
     * Selection needs the mass number, with the flag masked off, to match, and the flag's presence
     * to match the atom's symbol preference.
     */
    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        int massNumber = atom.getMassno();
        boolean spec1 = (isotope & MolEditor.SPEC_ISOTOPE_SYMBOL_FLAG) != 0; // 0x1000 flags the special isotope symbol
        boolean spec2 = atom.isSpecIsotopeSymbolPreferred();
        setSelected(isEnabled() && massNumber == (isotope & ~MolEditor.SPEC_ISOTOPE_SYMBOL_FLAG) && spec1 == spec2);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    // onClick
    public void actionPerformed(ActionEvent e) {
        // The whole packed value, flag included, goes to the canvas.
        panel.getCanvas().setIsotope(atom, isotope);
    }

}
