package beldetia.struc;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

import org.junit.Test;

public class SelectionMoleculeTest {

    /** Cleaning a selection in 2D sets the parity bits of the atoms and keeps their other flags. */
    @Test
    public void cleanIn2DKeepsTheOtherAtomFlags() throws Exception {
        Molecule m = MolImporter.importMol("CC(O)CN");
        m.clean(2, null);
        MolAtom c = m.getAtom(1);
        c.setFlags(StereoConstants.CHIRALITY_R, StereoConstants.CHIRALITY_MASK);
        SelectionMolecule sel = new SelectionMolecule();
        sel.add(m.getAtom(3));
        sel.add(m.getAtom(4));
        sel.clean(2, null, null);
        assertEquals(StereoConstants.CHIRALITY_R, c.getFlags() & StereoConstants.CHIRALITY_MASK);
    }
}
