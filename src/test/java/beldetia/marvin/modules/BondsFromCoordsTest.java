package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

public class BondsFromCoordsTest {

    private static Molecule ethene() {
        Molecule m = new Molecule();
        m.add(new MolAtom(6, 0, 0, 0));
        m.add(new MolAtom(6, 1.33, 0, 0));
        m.add(new MolAtom(1, -0.55, 0.93, 0));
        m.add(new MolAtom(1, -0.55, -0.93, 0));
        m.add(new MolAtom(1, 1.88, 0.93, 0));
        m.add(new MolAtom(1, 1.88, -0.93, 0));
        m.setDim(3);
        return m;
    }

    @Test
    public void bondsAreAnyBondsWithoutOrderGuessing() {
        Molecule m = ethene();
        BondsFromCoords b = new BondsFromCoords();
        b.initParser();
        b.calc(m);
        assertEquals(5, m.getBondCount());
        assertEquals(MolBond.ANY, m.getBond(0).getType());
        assertEquals("true", m.getProperty("anyBondsFromCoords"));
    }

    @Test
    public void guessedOrdersGiveTheDoubleBond() {
        Molecule m = ethene();
        BondsFromCoords b = new BondsFromCoords();
        b.initParser();
        assertEquals(1, b.parseOption("b", 0));
        b.calc(m);
        int doubles = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            doubles += m.getBond(i).getType() == 2 ? 1 : 0;
        }
        assertEquals(1, doubles);
    }

    @Test
    public void connectionLimitKeepsTheShortestBonds() {
        Molecule m = ethene();
        BondsFromCoords b = new BondsFromCoords();
        b.initParser();
        String opts = "C2";
        assertEquals(2, b.parseOption(opts, 0));
        b.calc(m);
        assertEquals(2, m.getAtom(0).getBondCount());
    }
}
