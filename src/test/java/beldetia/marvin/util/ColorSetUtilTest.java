package beldetia.marvin.util;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class ColorSetUtilTest {

    private static Molecule ethane(MDocument[] doc) {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6);
        MolAtom b = new MolAtom(6);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b, 1));
        doc[0] = new MDocument(m);
        return m;
    }

    /** A pasted piece keeps its colours: its sets go to free or same-coloured sets of the target. */
    @Test
    public void mergeMovesColouredSetsOfThePieceIntoTheTarget() {
        MDocument[] d = new MDocument[1];
        Molecule target = ethane(d);
        MDocument to = d[0];
        Molecule piece = ethane(d);
        MDocument from = d[0];

        to.setAtomSetRGB(1, 0xff0000);        // set 1 of the target is red and used
        target.getAtom(0).setSetSeq(1);
        to.setAtomSetRGB(2, 0x00ff00);        // set 2 of the target is green
        from.setAtomSetRGB(1, 0x0000ff);      // the piece's set 1 is blue
        from.setAtomSetRGB(3, 0x00ff00);      // the piece's set 3 is green
        from.setBondSetRGB(1, 0x0000ff);
        piece.getAtom(0).setSetSeq(1);
        piece.getAtom(1).setSetSeq(3);
        piece.getBond(0).setSetSeq(1);

        ColorSetUtil.mergeSets(from, to);

        assertEquals(3, piece.getAtom(0).getSetSeq());   // first set free in the target
        assertEquals(0x0000ff, to.getAtomSetRGB(3));
        assertEquals(2, piece.getAtom(1).getSetSeq());   // same colour reused
        assertEquals(1, piece.getBond(0).getSetSeq());   // bond set 1 of the target was free
        assertEquals(0x0000ff, to.getBondSetRGB(1));
        assertEquals(0xff0000, to.getAtomSetRGB(1));
        assertEquals(1, target.getAtom(0).getSetSeq());
    }
}
