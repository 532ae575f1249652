/*
 * Radio-style action that stands for one valence value in a menu and writes it into the valence
 * property of the atom it is pointed at. The constructor fixes the value, sets the label and
 * computes the initial state. setAtom retargets the action and recomputes its enabled and selected
 * flags. One special value makes actionPerformed ask the user for the number instead.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Action;

public class ValenceAction extends AbstractStateAction {

    private static final ResourceBundle bundle = BundleUtil.getBundle(ValenceAction.class.getName(), ValenceAction.class);

    private SketchPanel panel;

    private MolAtom atom;
    /**
     * Integer.MAX_VALUE marks the prompting entry labelled "Valence...", -1 takes the bundle's
     * noneLabel text, and any other value is shown as its digits; for example, 3 gives the label
     * "3".
     */
    private int valence;

    public ValenceAction(SketchPanel panel, int valence) {
        this.panel = panel;
        this.valence = valence;
        setRadio(true);
        init();
        update();
    }

    private void init() {
        if (valence == Integer.MAX_VALUE) {
            putValue(Action.NAME, "Valence...");
        } else if (valence == -1) {
            putValue(Action.NAME, bundle.getString("noneLabel"));
        } else {
            putValue(Action.NAME, valence + "");
        }
    }

    /**
     * Enabled only for atoms that AbstractSketchAction.isNormalAtom accepts. Selected only when
     * enabled, an atom is set and its valence property equals this entry's value, so at most the
     * matching entry of a group shows as chosen.
     */
    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));

        setSelected(isEnabled()
                && (atom != null)
                && (atom.getValenceProp() == valence));
    }

    /**
     * Package-private hook for pointing the action at another atom; update runs at once so the
     * label's state follows the new atom.
     */
    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    public void actionPerformed(ActionEvent ignored) {
        int newValence = valence;
        if (valence == Integer.MAX_VALUE) {
            Integer result = MenuUtil.showIntegerInputDialog(panel, bundle.getString("message"), bundle.getString("title"));
            // A null result from the dialog returns early and leaves the atom unchanged.
            if (result == null) {
                return;
            }
            // The entered number applies to this call only, so this instance keeps prompting.
            newValence = result.intValue();
        }

        atom.setValenceProp(newValence);
    }

}
