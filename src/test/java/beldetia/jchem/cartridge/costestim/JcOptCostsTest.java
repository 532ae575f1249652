package beldetia.jchem.cartridge.costestim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JcOptCostsTest {

    @Test
    public void volatileFactorsAreScaledByTheOptions() throws Exception {
        JcOptCosts.setVolatileCostEstimation("jc_compare", 1.5e6, 0.5, 3, 1.e7, 0, 0);

        // perfect search index costs get 0.75, then indexCost multiplies
        assertEquals(2.25e6, JcOptCosts.getCostFactor("index", "JC_COMPARE", "t:p indexCost:2", "cpu",
                "JCUSER", "IDX"), 1e-6);
        // EQUALS is costed as a perfect JC_COMPARE search
        assertEquals(2.25, JcOptCosts.getCostFactor("index", "JC_EQUALS", null, "net",
                "JCUSER", "IDX"), 1e-9);
        assertEquals(1.e7, JcOptCosts.getCostFactor("func", "JC_COMPARE", "t:p", "cpu",
                "JCUSER", "IDX"), 1e-6);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownResourceIsRejected() throws Exception {
        JcOptCosts.setVolatileCostEstimation("JC_COMPARE", 1, 1, 1, 1, 1, 1);
        JcOptCosts.getCostFactor("index", "JC_COMPARE", null, "disk", "JCUSER", "IDX");
    }
}
