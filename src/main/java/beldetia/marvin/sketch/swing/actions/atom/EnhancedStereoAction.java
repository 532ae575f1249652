/*
 * A menu action that assigns an enhanced stereo group to one atom: none, absolute, a numbered OR
 * or AND group, or a custom OR or AND group whose number is asked for. The group type and number
 * are packed into one Integer. update compares that stored value with the atom's packed setting to
 * decide whether the item is shown selected.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchAction;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.resource.BundleUtil;
import beldetia.marvin.uif.util.Utils;
import beldetia.struc.MolAtom;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 *  Action for setting enhanced stereo specifications on atoms.
 */
class EnhancedStereoAction extends AbstractStateAction {

    private static final ResourceBundle bundle = BundleUtil.getBundle(EnhancedStereoAction.class.getName(),
            EnhancedStereoAction.class);

    private SketchPanel panel;
    private MolAtom atom;

    /** Stored stereo value (group type and number), null means ask the user. */
    private Integer stereo;

    /** Stereo group type: 0 none, 1 absolute, 2 OR, 3 AND. */
    private int flag;

    public EnhancedStereoAction(SketchPanel panel, int flag, int index) {
        this.panel = panel;
        this.flag = flag;
        init(flag, index);
        update();
    }

    /**
     * An index of -1 with type 2 or 3 makes a custom action with no stored value. Types 0 and 1
     * ignore the index. Any other type leaves the name unset and stereo null.
     */
    private void init(int flag, int index) {
        this.flag = flag;
        if (flag == 0) {
            putValue(NAME, Utils.getString(bundle, "none.name", "Off"));
            stereo = new Integer(flag);
        } else if (flag == 2 && index != -1) {
            putValue(NAME, Utils.getString(bundle, "or.name", "OR") + index);
            stereo = convert(index);
        } else if (flag == 2 && index == -1) {
            putValue(NAME, Utils.getString(bundle, "custom.or.name", "OR..."));
            stereo = null;
        } else if (flag == 1) {
            putValue(NAME, Utils.getString(bundle, "absolute.name", "Absolute"));
            stereo = new Integer(flag);
        } else if (flag == 3 && index != -1) {
            putValue(NAME, Utils.getString(bundle, "and.name", "AND") + index);
            stereo = convert(index);
        } else if (flag == 3 && index == -1) {
            putValue(NAME, Utils.getString(bundle, "custom.and.name", "AND..."));
            stereo = null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        Integer value = stereo;
        if (value == null) {
            value = convert(showCustomDialog());
        }
        // The dialog yields null when it is cancelled or when the input is not an integer.
        if (value != null) { // null means do nothing
            panel.getCanvas().setEnhancedStereo(atom, value.intValue());
        }
    }

    void setAtom(MolAtom atom) {
        this.atom = atom;
        update();
    }

    /**
     * Type 2 uses the OR texts and any other type uses the AND texts. The prefix lets input such
     * as "OR3" or "or 3" be read as 3.
     */
    private Integer showCustomDialog() {
        String key, prefix, title;
        if (flag == 2) {
            key = "custom.or.message";
            prefix = "OR";
            title = "or.title";
        } else {
            key = "custom.and.message";
            prefix = "AND";
            title = "and.title";
        }
        return MenuUtil.showIntegerInputDialog(panel, bundle.getString(key), bundle.getString(title), prefix);
    }

    // convert value to stored format
    private Integer convert(int i) {
        return convert(new Integer(i));
    }

    /**
     * Packs the type into the low bits and the group number into the upper 16 bits, e.g. type 2
     * with number 3 gives 2 | (3 << 16) = 196610.
     */
    private Integer convert(Integer i) {
        if (i == null) {
            return null;
        } else {
            return new Integer(flag | (i.intValue() << 16));
        }
    }

    // retrieves the flag and number from atom
    private Integer getStereo() {
        // Types 0 and 1 are returned without a number, matching how init stores them. Group
        // numbers above 0x7FFF give null, so the shifted value never reaches the sign bit and the
        // action shows unselected.
        int result = atom.getStereoGroupType();
        if (result == 2 || result == 3) {
            int number = atom.getStereoGroupNumber();
            if (number > 0x00007FFF) {
                return null;
            }
            result |= (number << 16);
        }
        return new Integer(result);
    }

    private void update() {
        setEnabled(AbstractSketchAction.isNormalAtom(atom));
        setSelected(isEnabled() && stereo != null && stereo.equals(getStereo()));
    }

}
