package beldetia.marvin.io.formats.gaussian;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

public class CubeExportTest {

    @Test
    public void atomCoordinatesAreWrittenInBohr() throws Exception {
        Molecule m = new Molecule();
        MolAtom o = new MolAtom(8);
        o.setXYZ(CubeImport.BOHR, 0, 0);
        m.add(o);
        m.setDim(3);
        CubeExport exp = new CubeExport();
        exp.open("cube");
        String[] lines = ((String) exp.convert(m)).split("\n");
        String[] f = lines[6].trim().split("\\s+");
        assertEquals("8", f[0]);
        assertEquals(1.0, Double.parseDouble(f[2]), 1e-6);
    }
}
