/*
 * A radio action that sets the maximum repetition count of a link node. It targets the given atom,
 * or passes a null target when built as a middle-atom action.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;

class LinkNodeAction extends AbstractStateAction {

    private SketchPanel panel;
    private int value;
    private MolAtom atom;
    private boolean middleAtom;

    public LinkNodeAction(SketchPanel panel, String name, MolAtom atom, boolean middleAtom,
            int value) {
        super(name);
        this.panel = panel;
        this.value = value;
        this.atom = atom;
        this.middleAtom = middleAtom;
        setRadio(true);
        update();
    }

    private void update() {
        setEnabled(isEnabledFor(atom));
        // Checked when the atom's current maximum repetitions equal this action's value.
        setSelected(isEnabled() && atom.getMaxRepetitions() == value);
    }

    /**
     * Applies only to an existing atom that has at least one bond and for which isLP is false.
     */
    static boolean isEnabledFor(MolAtom atom) {
        return atom != null && atom.getBondCount() != 0 && !AbstractSketchAction.isLP(atom);
    }

    // onClick
    public void actionPerformed(ActionEvent e) {
        MolAtom target = middleAtom ? null : atom;
        panel.getCanvas().setLinkNodeMaxRepetition(target, value);
    }
}
