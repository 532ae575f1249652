/*
 * A menu action that applies an R group number to one atom through the canvas. The number is a
 * fixed value, the unnumbered "R" for 0, or a number typed in a dialog when the action is built
 * with CUSTOM.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action for setting the specified R group label on selected atoms.
 */
class RGroupAction extends AbstractStateAction {

    /**
     * Sentinel value meaning the number is asked for in a dialog rather than fixed.
     */
    static final int CUSTOM = Integer.MIN_VALUE;

    private static final ResourceBundle bundle = BundleUtil.getBundle(RGroupAction.class.getName(), RGroupAction.class);

    private SketchPanel panel;
    private MolAtom atom;
    private final int value;

    public RGroupAction(SketchPanel panel, int value) {
        this.panel = panel;
        this.value = value;
        init();
        update();
    }

    private void init() {
        if (value == CUSTOM) { // show custom dialog
            putValue(NAME, "R...");
        } else if (value == 0) {
            putValue(NAME, "R");
        } else {
            putValue(NAME, "R" + value);
        }
    }

    // R group atoms and atoms allowed to be an R group are active
    private boolean isEnabled(MolAtom a) {
        // An atom qualifies if it is already an R group, or if the editor allows a one-atom
        // molecule of atomic number 115, the number that update checks. That second test does not
        // depend on the atom. LP atoms and SgroupAtom instances are always excluded.
        return a != null && (AbstractSketchAction.isRGroup(a) || panel.getEditor().isAllowed(new Molecule(null, new MolAtom(115)))) && !AbstractSketchAction
                .isLP(a) && !(a instanceof SgroupAtom);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    private void update() {
        setEnabled(isEnabled(atom));
        // Selected only when the atom has atomic number 115 and its R group number equals value.
        setSelected(isEnabled() && atom.getAtno() == 115 && atom.getRgroup() == value);
    }

    // onClick
    public void actionPerformed(ActionEvent e) {
        int number = value;
        if (value == CUSTOM) { // show custom dialog
            // The "R" prefix lets input such as "R2" be read as 2. A cancel or a non-integer entry
            // leaves the atom unchanged.
            Integer input = MenuUtil.showIntegerInputDialog(panel, bundle.getString("custom.message"),
                                                            bundle.getString("title"), "R");
            if (input == null) {
                return;
            }
            number = input.intValue();
        }
        panel.getCanvas().setRGroup(atom, number);
    }
}
