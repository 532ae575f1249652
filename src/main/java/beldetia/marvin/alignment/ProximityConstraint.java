/*
 * Non-bonded distance constraint whose potential is picked by potType, either ProximityPotential
 * or ProximityPotentialSimple; getVDW0 reads the contact distance from whichever was built and
 * returns -1 for any other type.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class is responsible to handle the proximity of non-bonded atoms (van der Waals interaction)
 */
class ProximityConstraint extends OwnConstraint {
    int potType;
    public ProximityConstraint(double weight, double vdw0, int potType) {
        if (potType == FlexibleAlignmentBase.PROX_POT_COMPLICATED) {
            pot = new ProximityPotential(weight, vdw0);
        }
        if (potType == FlexibleAlignmentBase.PROX_POT_SIMPLE) {
            pot = new ProximityPotentialSimple(weight, vdw0);
        }
        this.potType = potType;
    }

    public double getVDW0() {
        if (potType == FlexibleAlignmentBase.PROX_POT_COMPLICATED) {
            return ((ProximityPotential) pot).getVDW0();
        }
        if (potType == FlexibleAlignmentBase.PROX_POT_SIMPLE) {
            return ((ProximityPotentialSimple) pot).getVDW0();
        }
        return -1;
    }

    public String toString() {
        String onoff = "ON";
        // OFF when the atoms are farther apart than VDW0. Example: VDW0 3.0 and distance 3.5 print
        // diff -0.5 OFF; distance 2.8 prints diff 0.2 ON.
        if (getVDW0() < getDist()) {
            onoff = "OFF";
        }
        NumberFormat f = new DecimalFormat("0.00000");
        String s = "Proximity" + super.toString() + "\tD0: " + f.format(getVDW0()) +
                "\tdiff:" + f.format(getVDW0() - getDist()) + " " + onoff;

        return s;
    }
}
