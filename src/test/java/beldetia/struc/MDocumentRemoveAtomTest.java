package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MDocumentRemoveAtomTest {

    @Test
    public void removeAtomTakesTheAtomOutOfItsMolecule() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        m.add(c);
        m.add(o);
        m.add(new MolBond(c, o));
        MDocument doc = new MDocument(m);
        doc.removeAtom(o);
        assertEquals(1, m.getAtomCount());
        assertEquals(0, c.getBondCount());
        assertNull(o.getParent());
        doc.removeAtom(o); // removing it again changes nothing
        assertEquals(1, m.getAtomCount());
    }

    @Test
    public void sgroupKeepsItsAtomsSoTheEraserCanWalkThem() {
        Molecule m = new Molecule();
        Sgroup sg = new Sgroup(m, 26); // generic
        for (int i = 0; i < 3; i++) {
            MolAtom a = new MolAtom(6);
            m.add(a);
            sg.add(a);
        }
        m.addSgroup(sg, true);
        MDocument doc = new MDocument(m);
        // as the sketcher's eraser does for a pointed S-group
        for (int i = 0; i < sg.getAtomCount(); i++) {
            doc.removeAtom(sg.getAtom(i));
        }
        assertEquals(0, m.getAtomCount());
    }
}
