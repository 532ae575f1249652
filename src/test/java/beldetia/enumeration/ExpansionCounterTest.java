package beldetia.enumeration;

import static org.junit.Assert.assertEquals;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.Test;

public class ExpansionCounterTest {

    /** The counting job: R1 = {Cl, Br, OH} counts 3. */
    @Test
    public void countsRgroupMembers() throws Exception {
        ExpansionCounter c = new ExpansionCounter();
        c.setLicenseEnvironment(EnumeratorFactoryTest.ENV);
        c.setMolecule(EnumeratorFactoryTest.markush());
        assertEquals(3, c.countExpansions());
    }

    /** A count taken at full precision first does not make the long count overflow. */
    @Test
    public void longCountAfterLargeCount() throws Exception {
        ExpansionCounter c = new ExpansionCounter();
        c.setLicenseEnvironment(EnumeratorFactoryTest.ENV);
        c.setMolecule(EnumeratorFactoryTest.markush());
        assertEquals("3", c.countExpansionsString());
        assertEquals(3, c.countExpansions());
    }

    /** Independent positions multiply, and the count matches the enumeration. */
    @Test
    public void countMatchesEnumeration() throws Exception {
        RgMolecule rg = EnumeratorFactoryTest.markush();
        Molecule root = rg.getRoot();
        MolAtom la = new MolAtom(110);
        la.setList(new int[] {7, 8});
        root.add(la);
        root.add(new MolBond(root.getAtom(0), la, 1));
        ExpansionCounter c = new ExpansionCounter();
        c.setLicenseEnvironment(EnumeratorFactoryTest.ENV);
        c.setMolecule(rg);
        assertEquals("6", c.countExpansionsString());
        assertEquals(6, EnumeratorFactoryTest.formulas(EnumeratorFactory.createMarkushEnumerator(rg)).size());
    }
}
