package beldetia.struc.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.MProp;

import org.junit.Test;

public class MStringPropTest {

    @Test
    public void factoryMakesStringProperties() throws Exception {
        MProp p = MPropFactory.createScalar("string", " a b ");
        assertTrue(p instanceof MStringProp);
        assertEquals(" a b ", ((MStringProp)p).stringValue());
        assertEquals("string", p.getPropType());
        // an unknown XSD type falls back to a string
        assertTrue(MPropFactory.createScalarXSD("token", "x") instanceof MStringProp);
        assertTrue(MPropFactory.getMProp("y") instanceof MStringProp);
    }
}
