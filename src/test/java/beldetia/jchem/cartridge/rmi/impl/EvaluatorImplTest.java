package beldetia.jchem.cartridge.rmi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import org.junit.Test;

public class EvaluatorImplTest {

    private final EvaluatorImpl evaluator = new EvaluatorImpl();

    /** JFunctions.doSearch passes the term itself; evaluate and evaluateToArray pass options. */
    @Test
    public void evaluatesTheTermOnTheStandardizedTarget() throws Exception {
        assertEquals("46.0684", evaluator.evaluateToNumeric("CCO", null, "mass()"));
        assertEquals("46.0684", evaluator.evaluateToNumeric("CCO", "aromatize", "mass()"));
        assertEquals("c1ccccc1", evaluator.evaluate("C1=CC=CC=C1", null, "chemTerms:molString(\"smiles\")"));
        assertArrayEquals(new String[] {"46.0684"}, evaluator.evaluateToArray("CCO", null, "chemTerms:mass()"));
    }

    @Test
    public void errorsReachTheCallerWithTheirMessage() {
        assertFails("Expressions must yield one single number", "CCO", "molString(\"smiles\")");
        assertFails("Problem importing query structure: C1CC", "C1CC", "mass()");
        assertFails("No license file has been found for Partitioning Plugin Group", "CCO", "logP()");
        try {
            evaluator.evaluate("CCO", null, "chemTerms:mass() foo:1");
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Illegal option: foo"));
        }
    }

    private void assertFails(String message, String target, String term) {
        try {
            evaluator.evaluateToNumeric(target, null, term);
            fail(term + " on " + target);
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
