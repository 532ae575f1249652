package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Regenerate Bonds dialog of a molecule panel, driven by the callbacks "show" (with the panel,
 * the cell index, the bond length cut-off factor, bond order guessing and the maximum number of
 * bonds of each element by atomic number), then "getBondFudge", "getGuessBonds" and "getMaxBonds".
 * On OK the bonds of the cell's molecule are built again from its coordinates by BondsFromCoords.
 */
public class RegenBonds implements CallbackIface {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(RegenBonds.class.getName());

    private double bondFudge;
    private boolean guessBonds;
    private int[] maxBonds;

    public Object callback(String method, Object arg) {
        if (method.equals("show")) {
            Object[] args = (Object[])arg;
            bondFudge = ((Double)args[2]).doubleValue();
            guessBonds = ((Boolean)args[3]).booleanValue();
            maxBonds = ((int[])args[4]).clone();
            show((MolPanel)args[0], ((Integer)args[1]).intValue());
        } else if (method.equals("getBondFudge")) {
            return new Double(bondFudge);
        } else if (method.equals("getGuessBonds")) {
            return Boolean.valueOf(guessBonds);
        } else if (method.equals("getMaxBonds")) {
            return maxBonds;
        }
        return null;
    }

    /** The element limits as the options of BondsFromCoords, e.g. "C4 Cl1". */
    private String maxBondsString() {
        StringBuilder s = new StringBuilder();
        for (int z = 1; z < maxBonds.length; z++) {
            if (maxBonds[z] != Integer.MAX_VALUE && PeriodicSystem.getSymbol(z) != null) {
                s.append(s.length() > 0 ? " " : "").append(PeriodicSystem.getSymbol(z)).append(maxBonds[z]);
            }
        }
        return s.toString();
    }

    private void show(MolPanel panel, int icell) {
        MDocument doc = panel.getDocument(icell);
        Molecule mol = doc != null ? doc.getPrimaryMolecule() : null;
        if (mol == null) {
            return;
        }
        JTextField fudge = new JTextField(String.valueOf(bondFudge), 6);
        JCheckBox guess = new JCheckBox(RESOURCES.getString("guessBonds"), guessBonds);
        JTextField max = new JTextField(maxBondsString(), 12);
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 0;
        p.add(new JLabel(RESOURCES.getString("bondFudge")), c);
        p.add(fudge, c);
        c.gridy = 1;
        p.add(new JLabel(RESOURCES.getString("maxBonds")), c);
        p.add(max, c);
        c.gridy = 2;
        c.gridwidth = 2;
        p.add(guess, c);
        while (true) {
            int r = JOptionPane.showConfirmDialog(panel, p, RESOURCES.getString("title"),
                                                  JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (r != JOptionPane.OK_OPTION) {
                return;
            }
            String error = apply(fudge.getText().trim(), guess.isSelected(), max.getText());
            if (error == null) {
                break;
            }
            JOptionPane.showMessageDialog(panel, error, RESOURCES.getString("title"),
                                          JOptionPane.ERROR_MESSAGE);
        }
        BondsFromCoords bfc = new BondsFromCoords();
        String opts = "f" + bondFudge + (guessBonds ? " b " : " ") + maxBondsString();
        for (int i = 0; i < opts.length(); ) {
            int j = bfc.parseOption(opts, i);
            i = j != i ? j : i + 1;
        }
        bfc.calc(mol);
        panel.repaintMolComponent(icell);
    }

    /**
     * Takes the settings of the dialog.
     * @return null, or the message on an invalid entry (the settings are then kept)
     */
    private String apply(String fudge, boolean guess, String max) {
        double f;
        try {
            f = Double.parseDouble(fudge);
        } catch (NumberFormatException ex) {
            f = 0;
        }
        if (!(f > 0)) {
            return RESOURCES.getString("badFudge") + " " + fudge;
        }
        int[] mb = new int[maxBonds.length];
        Arrays.fill(mb, Integer.MAX_VALUE);
        for (StringTokenizer st = new StringTokenizer(max, " ,;"); st.hasMoreTokens(); ) {
            String t = st.nextToken();
            int k = 0;
            while (k < t.length() && Character.isLetter(t.charAt(k))) {
                ++k;
            }
            int z = PeriodicSystem.getAtomicNumber(t.substring(0, k));
            int n;
            try {
                n = Integer.parseInt(t.substring(k));
            } catch (NumberFormatException ex) {
                n = -1;
            }
            if (z <= 0 || z >= mb.length || n < 0) {
                return RESOURCES.getString("badMaxBonds") + " " + t;
            }
            mb[z] = n;
        }
        bondFudge = f;
        guessBonds = guess;
        maxBonds = mb;
        return null;
    }
}
