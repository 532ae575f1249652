/*
 * Adapts a MolecularDynamics run to the StructureStream interface: each next() advances the
 * simulation one step and returns the result of NextStep. A settings panel on the same MDSettings
 * object is created and started during construction. Every constructor goes through init, which
 * supplies default settings when none are given, builds the simulation only for a non-null,
 * non-empty molecule and creates the panel once. hasNext reports whether both a simulation and a
 * non-empty molecule exist; remove clears the molecule so that hasNext turns false. getLabel reads
 * the latest time and energy values from the simulation.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

public class MD implements StructureStream {
    private Molecule m = null;
    private MolecularDynamics mDyn = null;
    private MDSettings settings = null;
    private UserSettings userSettings = null;
    private MDSettingsPanel settingsPanel = null;

    public MD(Molecule m) {
        // A null or empty molecule leaves m null, so no simulation is built and hasNext returns
        // false.
        if (m != null && !m.isEmpty()) {
            this.m = m;
        }
        init();
    }

    public MD(MDSettings settings, Molecule m) {
        if (m != null && !m.isEmpty()) {
            this.m = m;
        }
        this.settings = settings;
        init();
    }


    public MD() {
        init();
    }

    public MD(MDSettings settings) {
        this.settings = settings;
        init();
    }

    /**
     * The simulation and the panel are each created only while still null, so calling init again
     * from setMolecule rebuilds neither.
     */
    private void init() {
        if (settings == null) {
            settings = new MDSettings();
        }
        if ((mDyn == null) && (m != null) && !(m.isEmpty())) {
            if (m != null) {
                try {
                    // If construction throws, mDyn stays null and the stack trace is printed; a
                    // later hasNext() then returns false.
                    mDyn = new MolecularDynamics(settings, m);
                } catch (MDException e) {
                    e.printStackTrace();
                }
            } else {
                mDyn = new MolecularDynamics(settings);
            }
        }
        // userSettings reaches the panel here only if it was set before the panel exists;
        // setUserSettings forwards it in the later case.
        if (settingsPanel == null) {
            settingsPanel = new MDSettingsPanel(settings);
            if (userSettings != null) {
            settingsPanel.setUserSettings(userSettings);
            }

            settingsPanel.run();
        }
    }

    public void exit() {
        if (settingsPanel != null) {
            settingsPanel.exit();
        }
    }

    public boolean isVisible() {
        if (settingsPanel != null) {
            return settingsPanel.isVisible();
        }
        return false;
    }

    public void run() {}

    public void setCanceller(Canceller canceller) {

    }


    /**
     * Unlike the constructors, this stores the molecule even when it is null or empty. If no
     * simulation exists, init builds one only for a non-empty molecule; otherwise the existing
     * simulation receives the new input.
     */
    public void setMolecule(Molecule m) {
        this.m = m;
        try {
            if (mDyn == null) {
                init();
            } else {
                mDyn.setInputMolecule(m);
            }
        } catch (MDException e) {
            e.printStackTrace();
        }
    }

    public void setVisible(boolean visible) {
        if (settingsPanel != null) {
            settingsPanel.setVisible(visible);
        }
    }

    public boolean hasNext() {
        return ((mDyn != null) && (m != null) && !m.isEmpty());
    }

    /**
     * Call this only after hasNext() returns true, because mDyn is used without a null check. If
     * NextStep throws MDException, the trace is printed and null is returned.
     */
    public Object next() {
        Object retVal = null;
        try {
            retVal = mDyn.NextStep();
        } catch (MDException e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Clearing the molecule is enough to end iteration because hasNext checks it; the simulation
     * object is kept.
     */
    public void remove() {
        m = null;
    }

    public static void main(String[] args) {
    }

    public void setUserSettings(UserSettings userSettings) {
         this.userSettings = userSettings;
        if (settingsPanel != null) {
            settingsPanel.setUserSettings(userSettings);
        }
    }

    /**
     * Returns an empty string until a simulation exists.
     */
    public String getLabel() {
        String label = "";
        if (mDyn != null) {
            label += "t (fs): ";
            label += nDigit(mDyn.getElapsedTime(), 8, 1);
            label += " T: ";
            label += nDigit(mDyn.getLastTemperature(), 5, 0);
            label += " Ek: ";
            label += nDigit(mDyn.getLastKineticEnergy(), 5, 0);
            label += " Ep: ";
            label += nDigit(mDyn.getLastPotentialEnergy(), 5, 0);
            label += " E: ";
            label += nDigit(mDyn.getLastTotalEnergy(), 5, 0);

        }
        return label;
    }

     /** Rounds value to the given number of decimals and left-pads it with spaces to the given length. */
     public String nDigit(double value, int length, int decimals) {
           // The loop makes nDig = 10^decimals. For example, 12.345 with length 8 and decimals 1
           // gives round(123.45) = 123, then 12.3, padded to "    12.3". With decimals 0, 300.4
           // becomes "300.0" because Double.toString keeps the ".0". Strings longer than length
           // are not cut.
           int nDig = 1;
           int i = 0;
           for (; i < decimals; nDig *= 10, i++);

           String nD = Double.toString(Math.round(value * nDig) / (double) nDig);
           while (nD.length() < length) {
               nD = " " + nD;
           }
           return nD;
     }

}
