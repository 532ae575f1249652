package beldetia.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class EnumeratorFactoryTest {

    /** The license environment the searches enumerate in. */
    static final String ENV = "FreeMarkushEnumerationForInternalUseLicenseEnvironment";

    /** Toluene core with R1 = {Cl, Br, OH} on the methyl group. */
    static RgMolecule markush() throws Exception {
        Molecule root = MolImporter.importMol("c1ccccc1C");
        MolAtom r = new MolAtom(115);
        r.setRgroup(1);
        root.add(r);
        root.add(new MolBond(root.getAtom(6), r, 1));
        RgMolecule rg = new RgMolecule();
        rg.setRoot(root);
        String[] subs = {"Cl", "Br", "O"};
        for (int i = 0; i < subs.length; i++) {
            Molecule m = MolImporter.importMol(subs[i]);
            m.getAtom(0).setAttach(1);
            rg.addRgroup(1, m);
        }
        return rg;
    }

    /** Toluene core with an atom list [Cl,Br,I] on the methyl group. */
    static Molecule atomList() throws Exception {
        Molecule mol = MolImporter.importMol("c1ccccc1C");
        MolAtom la = new MolAtom(110);
        la.setList(new int[] {17, 35, 53});
        mol.add(la);
        mol.add(new MolBond(mol.getAtom(6), la, 1));
        return mol;
    }

    static Set<String> formulas(MolEnumerator e) {
        e.setLicenseEnvironment(ENV);
        Set<String> result = new TreeSet<String>();
        while (e.hasMoreElements()) {
            result.add(((Molecule) e.nextElement()).getFormula());
        }
        return result;
    }

    /** The enumeration job: R1 = {Cl, Br, OH} gives three products. */
    @Test
    public void rgroupMembersAreEnumerated() throws Exception {
        Set<String> f = formulas(new EnumeratorFactory(8).createEnumerator(markush(), null));
        assertEquals("[C7H7Br, C7H7Cl, C7H8O]", f.toString());
    }

    /** Markush features combine: R-group and atom list are independent positions. */
    @Test
    public void atomListsAreEnumerated() throws Exception {
        Set<String> f = formulas(EnumeratorFactory.createMarkushEnumerator(atomList()));
        assertEquals("[C7H7Br, C7H7Cl, C7H7I]", f.toString());
    }

    /** Only the atoms named by the indexes are enumerated (-a option). */
    @Test
    public void unselectedAtomsAreNotEnumerated() throws Exception {
        MolEnumerator e = new EnumeratorFactory(16).createEnumerator(atomList(), new int[] {0, 1});
        e.setLicenseEnvironment(ENV);
        int n = 0;
        while (e.hasMoreElements()) {
            assertEquals(110, ((Molecule) e.nextElement()).getAtom(7).getAtno());
            ++n;
        }
        assertEquals(1, n);
    }

    /** A "single or double" query bond gives a single and a double bonded product. */
    @Test
    public void bondListsAreEnumerated() throws Exception {
        Molecule mol = MolImporter.importMol("CCC");
        mol.getBond(0).setType(5);
        Set<String> f = formulas(new EnumeratorFactory(32).createEnumerator(mol, null));
        assertEquals("[C3H6, C3H8]", f.toString());
    }

    /** With codes requested, each bond list product tells its bond type, as atom list products do. */
    @Test
    public void bondListProductsCarryTheirCode() throws Exception {
        Molecule mol = MolImporter.importMol("CCC");
        mol.getBond(0).setType(5);
        EnumeratorFactory f = new EnumeratorFactory(32);
        f.setEnumCodeNeeded(true);
        MolEnumerator e = f.createEnumerator(mol, null);
        e.setLicenseEnvironment(ENV);
        Set<String> codes = new TreeSet<String>();
        while (e.hasMoreElements()) {
            codes.add(((Molecule) e.nextElement()).getProperty("Markush code"));
        }
        assertEquals("[B1-2:1, B1-2:2]", codes.toString());
    }

    /** Cl on a multicenter over three benzene atoms (position variation) gives three products. */
    @Test
    public void positionVariationIsEnumerated() throws Exception {
        Molecule mol = MolImporter.importMol("c1ccccc1");
        MulticenterSgroup mc = new MulticenterSgroup(mol);
        for (int i = 0; i < 3; i++) {
            mc.add(mol.getAtom(i));
        }
        mol.addSgroup(mc, true);
        mc.addCentralAtom();
        MolAtom cl = new MolAtom(17);
        mol.add(cl);
        mol.add(new MolBond(mc.getCentralAtom(), cl, 1));
        MolEnumerator e = new EnumeratorFactory(2048).createEnumerator(mol, null);
        e.setLicenseEnvironment(ENV);
        Set<String> sites = new TreeSet<String>();
        while (e.hasMoreElements()) {
            Molecule m = (Molecule) e.nextElement();
            assertEquals("C6H5Cl", m.getFormula());
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).getAtno() == 17) {
                    sites.add(String.valueOf(m.indexOf(m.getAtom(i).getLigand(0))));
                }
            }
        }
        assertEquals("[0, 1, 2]", sites.toString());
    }

    /** A transformation of the expanded structure (vague bonds) runs once per product. */
    @Test
    public void vagueBondsApplyOncePerProduct() throws Exception {
        MolEnumerator e = EnumeratorFactory.createEnumerator(8 | 320, markush());
        e.setLicenseEnvironment(ENV);
        int n = 0;
        while (e.hasMoreElements()) {
            Molecule m = (Molecule) e.nextElement();
            assertEquals(0, m.getBond(0).getType());
            ++n;
        }
        assertEquals(3, n);
    }

    /** A ring atom repeated 1-3 times (link node) gives the 5, 6 and 7 membered rings. */
    @Test
    public void linkNodesAreEnumerated() throws Exception {
        Molecule mol = MolImporter.importMol("C1CCCC1");
        MolAtom ln = mol.getAtom(2);
        ln.setMinRepetitions(1);
        ln.setMaxRepetitions(3);
        ln.setLinkNodeDefaultOuters();
        Set<String> f = formulas(new EnumeratorFactory(4097).createEnumerator(mol, null));
        assertEquals("[C5H10, C6H12, C7H14]", f.toString());
    }

    /** Random enumeration draws products of the set (-r option). */
    @Test
    public void randomEnumerationDrawsMembers() throws Exception {
        EnumeratorFactory factory = new EnumeratorFactory(6201);
        factory.setRandom(true);
        MolEnumerator e = factory.createEnumerator(markush(), null);
        e.setLicenseEnvironment(ENV);
        Set<String> f = new TreeSet<String>();
        for (int i = 0; i < 30; i++) {
            f.add(((Molecule) e.nextElement()).getFormula());
        }
        assertTrue(Arrays.asList("C7H7Br", "C7H7Cl", "C7H8O").containsAll(f));
        assertTrue(f.size() > 1);
    }

    @Test
    public void plainMoleculeIsNotMarkushEnumerable() throws Exception {
        assertFalse(EnumeratorFactory.isEnumerable(MolImporter.importMol("c1ccccc1C"), 6201));
    }
}
