package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the model beside the atoms: S-groups through a copy, transformations, property keys
 * and the macromolecule parts.
 */
public class StructureModelTest {

    @Test
    public void everyElementHasItsDataAndItsSymbolLeadsBack() {
        assertEquals(109, PeriodicSystem.getElementCount());
        for (int z = 1; z <= PeriodicSystem.getElementCount(); z++) {
            String s = PeriodicSystem.getSymbol(z);
            assertEquals(s, z, MolAtom.numOf(s));
            assertTrue(s, PeriodicSystem.getMass(z) >= z);
            assertTrue(s, PeriodicSystem.getColumn(z) >= 1 && PeriodicSystem.getColumn(z) <= 18);
            assertTrue(s, PeriodicSystem.getRow(z) >= 1 && PeriodicSystem.getRow(z) <= 7);
            assertTrue(s, PeriodicSystem.getMostFrequentNaturalIsotope(z) > 0);
        }
        assertEquals(55.845, PeriodicSystem.getMass(26), 1e-9);
        assertEquals(2, MolAtom.isotopeType(6, 14)); // radioactive
        assertEquals(0, MolAtom.isotopeType(6, 40)); // unknown
        assertEquals(40.0, PeriodicSystem.getMass(6, 40), 0);
    }

    @Test
    public void sgroupOfACopyHoldsTheCopiedAtoms() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        MolAtom n = new MolAtom(7);
        m.add(c);
        m.add(o);
        m.add(n);
        m.add(new MolBond(c, o, 1));
        m.add(new MolBond(o, n, 1));
        Sgroup sg = new Sgroup(m, 3);
        m.setSgroupParent(c, sg, true);
        m.setSgroupParent(o, sg, true);
        assertEquals(1, m.getSgroupCount());
        assertEquals(2, sg.getAtomCount());
        assertEquals(1, sg.findCrossingBonds().length);

        Molecule copy = m.cloneMolecule();
        Sgroup sg2 = copy.getSgroup(0);
        assertNotSame(sg, sg2);
        assertEquals(3, sg2.getType());
        assertSame(copy, sg2.getParentMolecule());
        assertSame(copy.getAtom(0), sg2.getAtom(0));
        assertSame(copy.getAtom(1), sg2.getAtom(1));
        assertTrue(sg2.hasAtom(copy.getAtom(0)));
        assertFalse(sg2.hasAtom(c));
    }

    @Test
    public void fragmentsComeInAnArrayOfTheAskedClass() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        m.add(c);
        m.add(o);
        m.add(new MolBond(c, o, 1));
        m.add(new MolAtom(11));
        // callers cast the result to the asked class's array
        CGraph[] frags = m.findFrags(SelectionMolecule.class);
        SelectionMolecule[] sel = (SelectionMolecule[]) frags;
        assertEquals(2, sel.length);
        assertEquals(2, sel[0].getAtomCount());
        assertSame(c, sel[0].getAtom(0));
        Molecule[] mols = m.findFrags(Molecule.class);
        assertEquals(1, mols[1].getAtomCount());
    }

    @Test
    public void clonedSgroupStructureHoldsCopiesOfTheGroup() {
        Molecule m = new Molecule();
        MolAtom c = new MolAtom(6);
        MolAtom o = new MolAtom(8);
        m.add(c);
        m.add(o);
        m.add(new MolBond(c, o, 1));
        Sgroup sg = new Sgroup(m, 3);
        m.setSgroupParent(c, sg, true);
        m.setSgroupParent(o, sg, true);
        SelectionMolecule g = sg.cloneStructure();
        assertEquals(2, g.getAtomCount());
        assertEquals(1, g.getBondCount());
        assertNotSame(c, g.getAtom(0));
        assertEquals(8, g.getAtom(1).getAtno());
        assertSame(g.getAtom(1), g.getBond(0).getOtherAtom(g.getAtom(0)));
        assertEquals(2, sg.getAtomCount());
        assertSame(c, sg.getAtom(0));
    }

    @Test
    public void transformAppliesTheArgumentFirstAndInverts() {
        CTransform3D r = new CTransform3D();
        r.setRotation(0, 0, 1, Math.PI / 2);
        r.setRotationCenter(new DPoint3(1, 0, 0));
        DPoint3 p = new DPoint3(2, 0, 0);
        r.transform(p);
        assertEquals(1, p.x, 1e-12);
        assertEquals(1, p.y, 1e-12);

        CTransform3D t = new CTransform3D();
        t.setTranslation(0, 0, 5);
        t.mul(r); // rotate, then move
        DPoint3 q = new DPoint3(2, 0, 0);
        t.transform(q);
        assertEquals(1, q.x, 1e-12);
        assertEquals(1, q.y, 1e-12);
        assertEquals(5, q.z, 1e-12);
        assertTrue(t.is3d());

        t.invert();
        t.transform(q);
        assertEquals(2, q.x, 1e-12);
        assertEquals(0, q.y, 1e-12);
        assertEquals(0, q.z, 1e-12);
    }

    @Test
    public void eulerAnglesAtMinusNinetyReproduceTheRotation() {
        CTransform3D t = new CTransform3D();
        t.setEuler(0.3, -Math.PI / 2, 0);
        double[] e = t.getEuler();
        CTransform3D u = new CTransform3D();
        u.setEuler(e[0], e[1], e[2]);
        assertEquals(0.3, e[0], 1e-9);
        assertEquals(t.m12, u.m12, 1e-9);
    }

    @Test
    public void propertyKeysIgnoreCaseAndKeepTheirOrder() {
        MPropertyContainer props = new MPropertyContainer();
        props.setString("Name", "x");
        props.setString("b", "y");
        assertEquals("x", props.getString("NAME"));
        props.setString("name", "z");
        assertEquals(2, props.size());
        assertEquals("Name", props.getKey(0));
        assertEquals("z", props.getString("Name"));
        props.setString("NAME", null);
        assertEquals(1, props.size());
        assertNull(props.get("name"));
    }

    private static MolAtom residueAtom(Molecule m, int z, int type, int seq, String name, double x) {
        MolAtom a = new MolAtom(z, x, 0, 0);
        a.setResidueType(type);
        a.setResidueSeq(seq);
        a.setResidueAtomId(beldetia.marvin.modules.ResidueInfo.getAtomId(type, name));
        m.add(a);
        return a;
    }

    @Test
    public void macroMoleculeSplitsChainsWatersAndIons() {
        int gly = MolAtom.residueTypeOf("GLY");
        Molecule m = new Molecule();
        MolAtom prev = null;
        for (int r = 1; r <= 2; r++) {
            MolAtom n = residueAtom(m, 7, gly, r, "N", r * 4);
            MolAtom ca = residueAtom(m, 6, gly, r, "CA", r * 4 + 1);
            MolAtom c = residueAtom(m, 6, gly, r, "C", r * 4 + 2);
            MolAtom o = residueAtom(m, 8, gly, r, "O", r * 4 + 3);
            m.add(new MolBond(n, ca, 1));
            m.add(new MolBond(ca, c, 1));
            m.add(new MolBond(c, o, 2));
            if (prev != null) {
                m.add(new MolBond(prev, n, 1));
            }
            prev = c;
        }
        m.add(new MolAtom(8, 20, 0, 0)); // water
        m.add(new MolAtom(8, 24, 0, 0)); // water
        MolAtom na = new MolAtom(11, 30, 0, 0);
        na.setCharge(1);
        m.add(na);

        MacroMolecule mm = new MacroMolecule(m);
        MacroMolecule.ComponentIterator it = mm.getIterator();
        MacroMolecule.Protein p = (MacroMolecule.Protein) it.next();
        assertEquals(2, p.getResidueCount());
        MacroMolecule.Protein.CAlphaAtomIterator ca = p.getCAlphaAtomIterator();
        assertEquals(2, ca.getCaCoCount());
        assertEquals("CA GLY2", ((MoleculeIterators.AtomIteratorInterface) skip(ca)).getResidueAtomLabel());
        MacroMolecule.HeteroComponent ion = (MacroMolecule.HeteroComponent) it.next();
        assertTrue(ion.isIon());
        assertTrue(it.next() instanceof MacroMolecule.Water);
        assertFalse(it.hasNext());
        assertEquals(11, mm.getAtomCount());
    }

    @Test
    public void staticMoleculeSkipsALeadingMulticenterAtom() {
        Molecule m = new Molecule();
        MolAtom[] at = {new MolAtom(118), new MolAtom(6), new MolAtom(6), new MolAtom(8)};
        for (MolAtom a : at) {
            m.add(a);
        }
        m.add(new MolBond(at[0], at[1], 1));
        m.add(new MolBond(at[1], at[2], 1));
        m.add(new MolBond(at[2], at[3], 2));
        StaticMolecule s = new StaticMolecule(m);
        assertEquals(2, s.getBondCount());
        assertEquals(1, s.getNeighborCount(0));
        assertEquals(1, s.getNeighbor(0, 0));
        assertEquals(2, s.getBondOrder(1, 2));
    }

    private static MacroMolecule.Protein.CAlphaAtomIterator skip(MacroMolecule.Protein.CAlphaAtomIterator it) {
        it.reset();
        it.next();
        return it;
    }
}
