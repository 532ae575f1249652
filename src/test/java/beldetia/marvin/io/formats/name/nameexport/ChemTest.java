package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChemTest {

    @Test
    public void chainNamesAndMultipliers() {
        assertEquals("pentane", Chem.carbonChainName(5));
        assertEquals("henicosane", Chem.carbonChainName(21));
        assertEquals("docosane", Chem.carbonChainName(22));
        assertEquals("undecane", Chem.carbonChainName(11));
        assertEquals("bis", Chem.complexMultiplier(2));
        assertEquals("tetrakis", Chem.complexMultiplier(4));
        assertEquals("bi", Chem.multiplier(2));
    }

    @Test
    public void locantsKeepLettersAndPrimes() {
        int l = Util.locant("4a'");
        assertEquals(4, Util.getNumber(l));
        assertEquals(1, Util.getLetter(l));
        assertEquals(1, Util.getPrime(l));
        assertEquals("4a'", Util.locant(l));
        // "4a" sorts after 4 and a primed locant after the unprimed ones
        assertTrue(Util.locant("4") < Util.locant("4a"));
        assertTrue(Util.locant("9") < Util.locant("1'"));
    }

    @Test
    public void lowestLocantSetWins() {
        assertTrue(Util.setComparison(new int[] {4, 1}, new int[] {2, 3}) < 0);
        assertEquals(0, Util.setComparison(new int[] {3, 1}, new int[] {1, 3}));
    }

    @Test
    public void metalNamesStayAsSubstituents() {
        assertEquals("sodium", Chem.elementNameAsSubstituent("sodium"));
        assertEquals("chloro", Chem.elementNameAsSubstituent("chlorine"));
    }

    @Test
    public void aromaticCationTakesIum() throws Exception {
        assertEquals("pyridin-1-ium", IUPACNamerThread.generateName(Util.moleculeFromSmiles("c1cc[nH+]cc1"), 0, true));
    }
}
