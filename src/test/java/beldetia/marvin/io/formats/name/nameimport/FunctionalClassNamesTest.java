package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;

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

    private static void assertReads(String smiles, String name) throws Exception {
        assertEquals(name, MolImporter.importMol(smiles).toFormat("smiles:u"),
                IUPACNameReader.importSingleName(name).toFormat("smiles:u"));
    }

    /** An alkyl with a locant goes to the acid group at that locant; a whole word alkyl joins too. */
    @Test
    public void esterAlkylsWithLocantsAndWholeWordAlkyls() throws Exception {
        assertReads("CCOC(=O)CCC(=O)OC", "1-ethyl 4-methyl butanedioate");
        assertReads("CCC(=O)OC(C)C", "isopropyl propanoate");
        assertReads("CC(C)OC(=O)CC(=O)OC(C)C", "diisopropyl propanedioate");
        assertReads("CCC(=O)OC=C", "vinyl propanoate");
    }

    @Test
    public void carboxylatesAndAmides() throws Exception {
        assertReads("CCOC(=O)C1CCCCC1", "ethyl cyclohexanecarboxylate");
        assertReads("COC(=O)c1ccncc1", "methyl pyridine-4-carboxylate");
        assertReads("CC(N)=O", "acetamide");
        assertReads("CN(C)C=O", "N,N-dimethylformamide");
    }

    @Test
    public void benzylIsPhenylmethyl() throws Exception {
        assertReads("NCc1ccccc1", "benzylamine");
        assertReads("CC(=O)OCc1ccccc1", "benzyl acetate");
    }
}
