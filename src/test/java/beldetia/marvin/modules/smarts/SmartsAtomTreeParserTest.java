package beldetia.marvin.modules.smarts;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class SmartsAtomTreeParserTest {

    private static SimpleNode parse(String s) throws ParseException {
        return new SmartsAtomTreeParser(new StringReader(s)).parseSmartsAtomExpression();
    }

    @Test
    public void lowAndOverOrOverHighAndRoundTrips() throws ParseException {
        SimpleNode n = parse("[C,N;X4!H2]");
        assertEquals(1, n.getId());
        assertEquals(2, ((SimpleNode) n.jjtGetChild(0)).getId());
        assertEquals("[C,N;X4!H2]", n.toSmartsAtom());
    }

    @Test
    public void atomicNumberRecursiveSmartsAndMap() throws ParseException {
        SimpleNode n = parse("#6&$(C=O):3");
        assertEquals(3, n.jjtGetNumChildren());
        assertEquals("#6", ((SimpleNode) n.jjtGetChild(0)).getValue());
        assertEquals("C=O", ((SimpleNode) n.jjtGetChild(1)).getValue());
        assertEquals(9, ((SimpleNode) n.jjtGetChild(2)).getId());
    }

    @Test(expected = ParseException.class)
    public void unclosedRecursiveSmartsFails() throws ParseException {
        parse("$(C=O");
    }
}
