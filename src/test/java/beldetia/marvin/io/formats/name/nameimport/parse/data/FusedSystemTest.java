package beldetia.marvin.io.formats.name.nameimport.parse.data;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;

import org.junit.Test;

public class FusedSystemTest {

    /** Each letter of "dibenzo[b,e]" fuses one benzo ring: the name is acridine. */
    @Test
    public void multipliedPrefixFusesACopyAtEachLetter() throws Exception {
        assertEquals("C13H9N", IUPACNameReader.importSystematicName("dibenzo[b,e]pyridine").getFormula());
    }
}
