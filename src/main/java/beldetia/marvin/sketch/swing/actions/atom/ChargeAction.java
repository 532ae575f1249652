/*
 * A radio-style action that sets one atom's charge to a fixed value, or asks the user for a charge
 * when it is built with Integer.MAX_VALUE. setAtom stores the target atom and refreshes the
 * enabled and selected state, and actionPerformed passes the value to the panel's canvas.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ChargeAction extends AbstractStateAction {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(
            ChargeAction.class.getName());

    private SketchPanel panel;
    private MolAtom atom;
    private int charge;

    ChargeAction(SketchPanel panel, int charge) {
        super(createName(charge));
        this.panel = panel;
        this.charge = charge;
        setRadio(true);
        update();
    }

    private static String createName(int charge) {
        // Integer.MAX_VALUE is the sentinel for asking. Any other value is labelled with its sign,
        // e.g. 2 gives "+2", -1 gives "-1" and 0 gives "0".
        if (charge == Integer.MAX_VALUE) { // show custom dialog
            try {
                return bundle.getString("custom.label");
            } catch (MissingResourceException e) {
                return "Custom...";
            }
        }
        String prefix = charge > 0 ? "+" : "";
        return prefix + Integer.toString(charge);
    }

    public void actionPerformed(ActionEvent e) {
        int value = charge;
        if (charge == Integer.MAX_VALUE) {
            Integer input = MenuUtil.showIntegerInputDialog(panel, bundle.getString("message"),
                    bundle.getString("title"));
            // A cancelled dialog, or input that does not parse as an integer, leaves the atom
            // unchanged.
            if (input == null) {
                return;
            }
            // The entered value is applied once, so later clicks ask again.
            value = input.intValue();
        }
        panel.getCanvas().setCharge(atom, value);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        // Selected only when the action is enabled and the atom's current charge equals this
        // action's charge.
        setSelected(isEnabled() && atom != null && atom.getCharge() == charge);
    }

}
