package beldetia.marvin.io.formats.pdb;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolInputStream;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PDBResiduesTest {

    @Test
    public void importedResidueAtomsGetTheirPartialCharges() throws Exception {
        String pdb = "ATOM      1  CG  ASP A   1       0.000   0.000   0.000  1.00  0.00           C\n"
            + "ATOM      2  OD1 ASP A   1       1.250   0.000   0.000  1.00  0.00           O\n"
            + "END\n";
        PDBImport imp = new PDBImport();
        imp.initMolImport(new MolInputStream(new ByteArrayInputStream(pdb.getBytes()), "pdb"));
        Molecule m = imp.createMol();
        imp.readMol(m);
        PDBResidues.readPartialCharges();
        MoleculeIterators.AtomPropertyInterface p =
            new MacroMolecule(m).getIterator().next().getAtomProperty();
        assertEquals(0f, p.getPartialAtomCharge(0), 0f);
        assertEquals(-0.5f, p.getPartialAtomCharge(1), 0f);
    }
}
