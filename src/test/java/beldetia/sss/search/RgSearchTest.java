package beldetia.sss.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.Test;

public class RgSearchTest {

    /** Phenyl-R1 with R1 = O or NC. */
    private static RgMolecule query(String range, boolean restH) throws Exception {
        RgMolecule rg = new RgMolecule();
        Molecule root = MolImporter.importMol("c1ccccc1C");
        root.getAtom(6).setAtno(115);
        root.getAtom(6).setRgroup(1);
        rg.setRoot(root);
        Molecule o = MolImporter.importMol("O");
        o.getAtom(0).setAttach(1);
        Molecule nc = MolImporter.importMol("NC");
        nc.getAtom(0).setAttach(1);
        rg.addRgroup(1 | (restH ? RgMolecule.RG_RESTH : 0), o);
        rg.addRgroup(1, nc);
        if (range != null) {
            rg.setRlogicRange(0, range);
        }
        return rg;
    }

    private static boolean matches(RgMolecule q, String target) throws Exception {
        RgSearch s = new RgSearch();
        s.setQuery(q);
        s.setTarget(MolImporter.importMol(target));
        return s.isMatching();
    }

    @Test
    public void membersReplaceTheRAtom() throws Exception {
        RgSearch s = new RgSearch();
        s.setQuery(query(null, false));
        s.setTarget(MolImporter.importMol("CNc1ccccc1"));
        // the R atom gets the target atom of the attachment atom (the N)
        assertArrayEquals(new int[] {3, 4, 5, 6, 7, 2, 1}, s.findFirst());
        assertFalse(matches(query(null, false), "Clc1ccccc1"));
    }

    @Test
    public void excludedQueryAtomsAreLeftOut() throws Exception {
        RgSearch s = new RgSearch();
        // the ring atom across from R1 is left out, so a pyridine ring matches there
        s.setQuery(query(null, false), new int[] {2});
        s.setTarget(MolImporter.importMol("Oc1ccncc1"));
        assertArrayEquals(new int[] {2, 3, -1, 5, 6, 1, 0}, s.findFirst());
        assertFalse(matches(query(null, false), "Oc1ccncc1"));
    }

    @Test
    public void occurrenceRangeAndRestH() throws Exception {
        String noH = "Clc1c(Cl)c(Cl)c(Cl)c(Cl)c1Cl";
        assertFalse(matches(query(null, false), noH));
        assertTrue(matches(query("0-1", false), noH));
        assertFalse(matches(query("0-1", true), noH));
        assertTrue(RgSearch.inRange(4, "1-3,>3"));
        assertFalse(RgSearch.inRange(0, ">0"));
    }
}
