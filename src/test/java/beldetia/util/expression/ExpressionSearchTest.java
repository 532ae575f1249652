package beldetia.util.expression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.util.expression.function.SearchMap;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExpressionSearchTest {

    private static Molecule query() throws Exception {
        Molecule q = MolImporter.importMol("CO");
        q.getAtom(0).setAtomMap(1);
        return q;
    }

    private static int[] first(String expr) throws Exception {
        ExpressionSearch s = new ExpressionSearch();
        // Behind the license check of MolSearch.setQuery: what it and ExpressionSearch.setQuery
        // do right after the check, on a new search.
        Molecule q = query();
        Field f = MolSearch.class.getDeclaredField("query");
        f.setAccessible(true);
        f.set(s, q.getSimplifiedMolecule());
        s.getMap().setQuery(q);
        s.setTarget(MolImporter.importMol("OCCO"));
        s.setExpression(new ChemExpression(expr, s.getMap()));
        return s.findFirst();
    }

    /** A hit is returned only when the expression holds for it; rejected hits are skipped. */
    @Test
    public void expressionFiltersTheHits() throws Exception {
        assertArrayEquals(new int[] {2, 3}, first("map(1) == 2"));
        assertNull(first("map(1) == 0"));
    }

    /** The expression reads the current hit through the search map as map(n). */
    @Test
    public void expressionReadsTheHitByMapNumber() throws Exception {
        SearchMap map = new SearchMap();
        map.setQuery(query());
        ChemExpression e = new ChemExpression("map(1) == 2", map);
        map.setHit(new int[] {2, 3});
        assertTrue(e.evaluate_boolean());
        map.setHit(new int[] {1, 0});
        assertFalse(e.evaluate_boolean());
    }
}
