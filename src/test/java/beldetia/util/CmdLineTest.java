package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CmdLineTest {

    @Test
    public void repeatedOptionsAndBlocks() throws Exception {
        CmdLine c = new CmdLine(new String[] {"in.sdf", "out.sdf", "-k", "CF", "-M", "Tanimoto",
            "-k", "PF", "-M", "a", "Euclidean", "-M", "Tanimoto", "-n", "-3", "extra"});
        assertEquals("out.sdf", c.getFileName(1));
        assertEquals(2, c.countFlag('k', "descriptor"));

        c.lockDynamicBlock('k', "descriptor");
        assertEquals("CF", c.getParamString('k', "descriptor"));
        assertEquals(1, c.countFlag('M', "metric"));
        assertEquals(4, c.find('M', "metric", 1, 2));
        c.unlockDynamicBlock();

        c.lockDynamicBlock('k', "descriptor");
        assertEquals("PF", c.getParamString('k', "descriptor"));
        assertEquals(2, c.countFlag('M', "metric"));
        int m = c.find('M', "metric", 1, 2);
        assertEquals(2, c.getParamCount(m));
        assertEquals("Euclidean", c.getString(m + 2));
        assertEquals("Tanimoto", c.getString(c.find('M', "metric", 1, 2) + 1));
        assertEquals(-1, c.find('M', "metric", 1, 2));
        c.unlockDynamicBlock();

        // "-3" is a negative number, so it is the parameter of -n
        int n = c.find('n', "size", 1);
        assertEquals(-3, c.getInt(n + 1));
        // find takes at most one parameter; the rest stays unused
        assertEquals("in.sdf", c.getUnused());
        assertEquals("extra", c.getUnused());
        assertNull(c.getUnused());
    }

    @Test(expected = ArgumentException.class)
    public void badNumberIsAnArgumentError() throws Exception {
        CmdLine c = new CmdLine(new String[] {"-n", "x"});
        c.getInt(c.find('n', "size", 1) + 1);
    }
}
