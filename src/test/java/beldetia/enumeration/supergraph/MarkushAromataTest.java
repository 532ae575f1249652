package beldetia.enumeration.supergraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.Test;

public class MarkushAromataTest {

    /**
     * A ring closed through R1 (cyclopentadiene core, R1 = {CH2, NH}) is ambiguous: its root atoms
     * and the member atoms between the attachment points are marked, and the marks survive a
     * file round trip.
     */
    @Test
    public void ringThroughRgroupIsMarked() throws Exception {
        Molecule root = MolImporter.importMol("C1=CC=CC1");
        MolAtom c5 = root.getAtom(4);
        MolAtom r = new MolAtom(115);
        r.setRgroup(1);
        root.add(r);
        root.removeEdge((MolBond) root.getAtom(0).getEdgeTo(c5));
        root.add(new MolBond(root.getAtom(0), r, 1));
        root.add(new MolBond(c5, r, 1));
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        String[] subs = {"C", "N"};
        for (int i = 0; i < subs.length; i++) {
            Molecule m = MolImporter.importMol(subs[i]);
            m.getAtom(0).setAttach(3);
            rg.addRgroup(1, m);
        }
        rg.clean(2, null);
        new MarkushAromata().aromatize(rg);
        assertEquals(1, root.getAtom(2).getQPropAsInt("AMBIG_RING1"));
        assertEquals(1, rg.getRgroupMember(0, 1).getAtom(0).getQPropAsInt("AMBIG_RING1"));

        MarkushAromata.saveRingProperties(rg);
        Molecule read = MolImporter.importMol(rg.toFormat("mrv"));
        MarkushAromata.loadRingProperties(read);
        assertEquals(1, read.getGraphUnion().getAtom(2).getQPropAsInt("AMBIG_RING1"));
        assertNull(read.getGraphUnion().getAtom(2).getQProp("AMBIG_RING2"));
    }
}
