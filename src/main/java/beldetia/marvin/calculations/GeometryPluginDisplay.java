/*
 * Stores each calculation's result molecules for display and draws intramolecular hydrogen bonds
 * on them. store() gets the plugin's result molecules. If the first one carries the hbondcount
 * result, it adds a line between the donor and acceptor atoms of each bond the plugin found. Each
 * array is then appended to resultMolList.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

/**
 * Displays geometry calculation results.
 * Intramolecular hydrogen bonds are drawn as lines on the result molecule.
 */
public class GeometryPluginDisplay extends MultipleDataDisplay {
    private static final Color HBOND_COLOR = Color.cyan.darker();

    public GeometryPluginDisplay() {
        setCellSize(400, 400);
    }

    public void store() throws PluginException {
        GeometryPlugin plugin =
                    (GeometryPlugin) getPlugin();
        // A null return means there is no molecule-level or per-atom result, so nothing is stored.
        // Otherwise the array has at least one element, so mols[0] exists.
        Molecule[] mols = getPlugin().getResultMolecules();
        if (mols == null) {
            return;
        }
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        Molecule mol0 = mols[0];
        // The bond's two index values from the plugin are used directly as atom indexes of mol0.
        if (mol0.getProperty("hbondcount") != null) {
            // draw bonds for every hbond
            MDocument doc = mol0.getDocument();
            // The lines are added to a document, so a molecule without one gets a new document
            // that wraps it.
            if (doc == null) {
                doc = new MDocument(mol0);
            }
            for (int j = 0; j < plugin.getHBondCount(); j++) {
                int[] hb = plugin.getHBond(j);
                MolAtom atom1 = mol0.getAtom(hb[0]);
                MolAtom atom2 = mol0.getAtom(hb[1]);
                MPolyline line = new MPolyline(
                        new MAtomSetPoint(new MolAtom[]{atom1}),
                        new MAtomSetPoint(new MolAtom[]{atom2}));
                line.setColor(HBOND_COLOR);
                line.setThickness(0.04);
                doc.addObject(line);
            }
            mols[0] = mol0;
        }
        resultMolList.add(mols);
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm =
                new MDialogProgressMonitor(parent, getTitle());
        // Delays of 5 ms make the progress dialog appear almost at once.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
