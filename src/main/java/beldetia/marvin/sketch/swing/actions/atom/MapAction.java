/*
 * A radio action that sets the atom map number of one atom. The number is a fixed value, none for
 * 0, or a number asked for in a dialog when the action is built with CUSTOM.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

class MapAction extends AbstractStateAction {

    /**
     * Sentinel value meaning the number is read from a dialog instead of being fixed.
     */
    static final int CUSTOM = Integer.MIN_VALUE;

    private static final ResourceBundle bundle = BundleUtil.getBundle(MapAction.class.getName(),
            MapAction.class);

    private SketchPanel panel;
    private MolAtom atom;
    private int value;

    public MapAction(SketchPanel panel, int value) {
        this.panel = panel;
        this.value = value;
        setRadio(true);
        init();
        update();
    }

    private void init() {
        if (value == CUSTOM) {
            putValue(NAME, "M..."); // don't I18n
        } else if (value == 0) {
            putValue(NAME, bundle.getString("noneLabel"));
        } else {
            putValue(NAME, "M" + value); // don't I18n
        }
    }

    private void update() {
        // An atom that already carries a map number stays enabled even if it is not mappable, so
        // its number can still be changed.
        setEnabled(atom != null && (atom.isMappable() || atom.getAtomMap() > 0));
        setSelected(isEnabled() && atom.getAtomMap() == value);
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    // onClick
    public void actionPerformed(ActionEvent ignored) {
        int number = value;
        if (value == CUSTOM) {
            String initialValue = atom.getAtomMap() > 0 ? Integer.toString(atom.getAtomMap())
                    : null;
            // The "M" prefix lets input like "M5" be read as 5. A cancel or a non-integer entry
            // returns without changing the atom.
            Integer result = MenuUtil.showIntegerInputDialog(panel,
                    bundle.getString("custom.message"), bundle.getString("title"), "M"); // don't i18n
            if (result == null) {
                return;
            }
            number = result.intValue();
        }
        panel.getCanvas().setAtomMap(atom, number);
    }

}
