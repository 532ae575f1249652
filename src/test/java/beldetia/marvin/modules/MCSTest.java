package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import org.junit.Test;

public class MCSTest {

    /** The program ends in the parse error of a bad SMILES argument. */
    @Test(expected = MolFormatException.class)
    public void badSmilesArgumentEndsInTheParseError() throws Exception {
        MCS.main(new String[] {"C1CC(", "CCO"});
    }

    @Test
    public void naphthaleneAndMethylnaphthaleneShareTheRingSystem() {
        Molecule q = Mols.naphthalene();
        Molecule t = Mols.build(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, new int[][] {
            {0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 9, 2}, {9, 0, 1},
            {4, 5, 1}, {5, 6, 2}, {6, 7, 1}, {7, 8, 2}, {8, 9, 1}, {2, 10, 1}});
        q.aromatize();
        t.aromatize();
        MCS mcs = new MCS();
        mcs.setMolecules(q, t);
        assertTrue(mcs.search());
        assertEquals(10, mcs.getResultSize());
    }

    @Test
    public void commonStructureSearchFindsTheWholeRingAsSubstructure() {
        Molecule q = Mols.benzene();
        Molecule t = Mols.naphthalene();
        q.aromatize();
        t.aromatize();
        CommonStructureSearch css = new CommonStructureSearch();
        css.setQuery(q);
        css.setTarget(t);
        assertTrue(css.search());
        assertEquals(6, css.getResultSize());
    }

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = new beldetia.util.MolHandler(smiles).getMolecule();
        m.aromatize();
        return m;
    }

    private static int size(MCS mcs, String target) throws Exception {
        mcs.setTarget(mol(target));
        return mcs.search() ? mcs.getResultSize() : 0;
    }

    @Test
    public void secondTargetOnTheSameInstanceIsSearchedAfresh() throws Exception {
        MCS mcs = new MCS();
        mcs.setMinimumCommonSize(3);
        mcs.setQuery(mol("Cc1ccc2ccccc2c1O"));
        assertEquals(10, size(mcs, "c1ccc2cc(N)ccc2c1"));
        assertEquals(10, size(mcs, "Oc1ccc2ccccc2c1"));
        assertEquals(11, size(mcs, "CCc1ccc2ccccc2c1"));
    }

    @Test
    public void queryAtomsWithoutCandidatesAreLeftOutOfTheRoute() throws Exception {
        MCS mcs = new MCS();
        mcs.setMinimumCommonSize(3);
        mcs.setQuery(mol("Cc1ccc2ccccc2c1O"));
        assertEquals(11, size(mcs, "CCc1ccc2ccccc2c1"));
    }

    @Test
    public void ringBondsAreNotBrokenBetweenIdenticalMolecules() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(mol("Cc1ccc2ccccc2c1"), mol("Cc1ccc2ccccc2c1"));
        assertTrue(mcs.search());
        assertEquals(mcs.getResultAsSmiles(false), 12, mcs.getResultAsMolecule().getBondCount());
    }

    @Test
    public void aNewRootNeverReusesAMappedTargetAtom() throws Exception {
        MCS mcs = new MCS();
        mcs.setMinimumCommonSize(3);
        mcs.setQuery(mol("CCOc1ccc2ccccc2c1"));
        mcs.setTarget(mol("Nc1ccc2ccccc2c1"));
        assertTrue(mcs.search());
        assertEquals(mcs.getResultAsSmiles(false), 10, mcs.getResultSize());
    }

    @Test
    public void naphthaleneIsFoundWholeInAnthracene() throws Exception {
        MCS mcs = new MCS();
        mcs.setMolecules(mol("c1ccc2cc3ccccc3cc2c1"), mol("c1ccc2ccccc2c1"));
        assertTrue(mcs.search());
        assertEquals(mcs.getResultAsSmiles(false), 10, mcs.getResultSize());
    }

    @Test
    public void atomsOfOtherChargeOrIsotopeDoNotMatchWhenCompared() throws Exception {
        MCS mcs = new MCS();
        mcs.setMinimumCommonSize(3);
        mcs.setIgnoreCharge(false);
        mcs.setQuery(mol("CCCCO"));
        assertEquals(4, size(mcs, "CCCC[O-]"));
        mcs.setIgnoreIsotopes(false);
        assertEquals(4, size(mcs, "CCCC[18OH]"));
    }
}
