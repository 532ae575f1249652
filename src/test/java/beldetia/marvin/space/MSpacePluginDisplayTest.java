package beldetia.marvin.space;

import static org.junit.Assume.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MSpacePluginDisplayTest {

    @Test
    public void labelColourModesSkipAMoleculeWithoutValues() throws Exception {
        // The viewer dialog needs a display (e.g. Xvfb).
        assumeFalse(GraphicsEnvironment.isHeadless());
        MSpacePluginDisplay d = new MSpacePluginDisplay(false, null);
        Molecule water = MolImporter.importMol("O", "smiles");
        d.setMolecules(new Molecule[] {water, water.cloneMolecule()});
        // values (one per atom, hydrogens included) for the first molecule only
        d.setResultValues(new ArrayList(Arrays.asList(new ArrayList(Arrays.asList(-0.4, 0.2, 0.2)))));
        Dialog dialog = d.getMSpaceDialog();
        MSpacePluginDisplay.LabelColorListener l = d.new LabelColorListener();
        l.actionPerformed(new ActionEvent(d, 0, "ColoredForeground"));
        l.actionPerformed(new ActionEvent(d, 0, "Monochrome"));
        dialog.dispose();
    }
}
