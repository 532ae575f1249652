package beldetia.marvin.io.formats.name.nameimport.parse.data;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;

import org.junit.Test;

public class PolyHeliceneTest {

    /** The sixth ring of hexahelicene rises over the first: it shares no atom with it. */
    @Test
    public void hexaheliceneStaysOpen() throws Exception {
        assertEquals("C26H16", IUPACNameReader.importSystematicName("hexahelicene").getFormula());
    }
}
