package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import beldetia.struc.Molecule;

import org.junit.Test;

public class LonePairCounterTest {

    @Test
    public void lonePairsFollowTheValenceElectrons() {
        Molecule water = Mols.build(new int[] {8}, new int[0][]);
        assertEquals(2, water.getLonePairCount(0));
        Molecule ammonium = Mols.build(new int[] {7}, new int[0][]);
        ammonium.getAtom(0).setCharge(1);
        ammonium.valenceCheck();
        assertEquals(0, ammonium.getLonePairCount(0));
        Molecule pyridine = Mols.ring(new int[] {7, 6, 6, 6, 6, 6}, true);
        assertEquals(1, pyridine.getLonePairCount(0));
    }

    @Test
    public void electronCountsGiveTheOctet() {
        Molecule water = Mols.build(new int[] {8}, new int[0][]);
        LonePairCounter c = new LonePairCounter();
        c.callback("count", water);
        assertEquals(8, c.getAllEC()[0]);
    }
}
