package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FunctionalClassNamesTest {

    private static String read(String name) throws Exception {
        return IUPACNameReader.importSystematicName(name).toFormat("smiles");
    }

    @Test
    public void alkylaminesBondTheAlkylsToTheNitrogen() throws Exception {
        assertEquals("NC", read("methylamine"));
        assertEquals("N(CC)(CC)CC", read("triethylamine"));
        assertEquals("NCCC", read("propan-1-amine"));
    }

    @Test
    public void estersJoinTheAlkylToTheAcidOxygen() throws Exception {
        assertEquals("CC(=O)OC", read("methyl acetate"));
        assertEquals("O(C(=O)c1ccccc1)C", read("methyl benzoate"));
        assertEquals("C(C(C)C)(=O)OC", read("methyl 2-methylpropanoate"));
        assertEquals("C(CCC(=O)OC)(=O)OC", read("dimethyl butanedioate"));
    }
}
