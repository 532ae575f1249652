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

    /** Locant 9 of acridine is the CH between the benzo rings, not the fusion atom 8a. */
    @Test
    public void letteredLocantsKeepTheirOwnAtom() throws Exception {
        assertEquals("C13H10N2", IUPACNameReader.importSystematicName("benzo[b]quinolin-9-amine").getFormula());
    }
}
