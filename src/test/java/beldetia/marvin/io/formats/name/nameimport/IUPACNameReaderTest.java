package beldetia.marvin.io.formats.name.nameimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IUPACNameReaderTest {

    /** The built-in licenses cover their own environments only, so here the reader refuses. */
    @Test(expected = LicenseException.class)
    public void nameToStructureIsLicensed() throws Exception {
        IUPACNameReader.importName("ethanol");
    }

    @Test
    public void commonNamesComeFromTheTraditionalDictionary() throws Exception {
        assertEquals("C7H8", TraditionalDictionary.find("Toluene").getFormula());
        assertNull(TraditionalDictionary.find("no such compound"));
    }

    @Test
    public void systematicNameBehindTheCheck() throws Exception {
        assertEquals("C2H6O", IUPACNameReader.importSystematicName("ethanol").getFormula());
    }

    /** On a ring atom an acid or amide ending brings its own carbon; on a chain it is the end atom. */
    @Test
    public void ringEndingsKeepTheirCarbon() throws Exception {
        assertEquals("C7H6O2", IUPACNameReader.importSystematicName("benzoic acid").getFormula());
        assertEquals("C7H7NO", IUPACNameReader.importSystematicName("benzamide").getFormula());
        assertEquals("C7H12O2", IUPACNameReader.importSystematicName("cyclohexanecarboxylic acid").getFormula());
        assertEquals("C3H6O2", IUPACNameReader.importSystematicName("propanoic acid").getFormula());
    }

    private static void assertReads(String smiles, String name) throws Exception {
        assertEquals(name, MolImporter.importMol(smiles).toFormat("smiles:u"),
                IUPACNameReader.importSingleName(name).toFormat("smiles:u"));
    }

    /** Without locants a substituent keeps off the carbon of the acid or aldehyde group, not off a ketone's. */
    @Test
    public void unlocatedSubstituentsKeepOffTheCarbonOfTheSuffix() throws Exception {
        assertReads("CC(C)C(O)=O", "methylpropanoic acid");
        assertReads("NCC(O)=O", "aminoethanoic acid");
        assertReads("O=CCc1ccccc1", "phenylethanal");
        assertReads("O=CCCl", "chloroethanal");
        assertReads("CC(=O)c1ccccc1", "phenylethanone");
    }

    /** Without locants an alkyl keeps off the ends of a chain, where it would lengthen the chain; a halogen does not. */
    @Test
    public void unlocatedAlkylsKeepOffTheChainEnds() throws Exception {
        assertReads("CCC(C)C", "methylbutane");
        assertReads("CC(C)(C)O", "methylpropan-2-ol");
        assertReads("CC(C)(C)C", "dimethylpropane");
        assertReads("CC(C)C(C)=O", "methylbutanone");
        assertReads("C=C(C)C", "methylpropene");
        assertReads("CCC(CC)CC", "ethylpentane"); // as far off the ends as the alkyl is long
        assertReads("C=C(CC)CC", "ethylbut-1-ene"); // nearer where the chain is too short
        assertReads("CCCC(CCC)C(O)=O", "propylpentanoic acid"); // the acid's end is no end to keep off
        assertReads("CCCCCl", "chlorobutane");
    }

    /** Mononuclear and chain hydrides: silicon keeps the hydrogens of its valence, "azane" is no ring. */
    @Test
    public void parentHydridesOfHeteroAtoms() throws Exception {
        assertReads("[SiH4]", "silane");
        assertReads("C[SiH](C)C", "trimethylsilane");
        assertReads("[SiH3][SiH3]", "disilane");
        assertReads("O1[SiH2]O[SiH2]O[SiH2]1", "cyclotrisiloxane");
        assertReads("N", "azane");
        assertReads("NN", "diazane");
    }

    /** A capitalized name in the user dictionary is found, as lookups ignore the case. */
    @Test
    public void userDictionaryNamesIgnoreTheCase() throws Exception {
        File dict = File.createTempFile("names", ".smi");
        dict.deleteOnExit();
        Files.write(dict.toPath(), "CC(=O)Oc1ccccc1C(O)=O\tAcetylsalicylic\n".getBytes("UTF-8"));
        IUPACNameReader.setUserDefineDictionary(dict.getPath());
        try {
            assertEquals("C9H8O4", IUPACNameReader.importSingleName("Acetylsalicylic").getFormula());
        } finally {
            IUPACNameReader.resetUserDefineDictionaryPath();
        }
    }

    /** Each copy of a multiplied chain substituent keeps the whole chain. */
    @Test
    public void multipliedHeteroChainsStayWhole() throws Exception {
        assertReads("N([SiH2][SiH2][SiH3])[SiH2][SiH2][SiH3]", "di(trisilan-1-yl)amine");
    }

    /** Each copy of a multiplied ring substituent keeps both of its ring atoms. */
    @Test
    public void multipliedHeteroRingsStayWhole() throws Exception {
        assertReads("C([SiH]1O[SiH2]O[SiH2]O1)[SiH]1O[SiH2]O[SiH2]O1", "bis(cyclotrisiloxanyl)methane");
    }

    /** Without locants every double bond of the multiplier is placed, cumulated where the chain is short. */
    @Test
    public void unlocatedMultipleBondsAreAllPlaced() throws Exception {
        assertReads("C1=CC=CCC1", "cyclohexadiene");
        assertReads("C=C=C", "propadiene");
    }

    @Test(expected = MolNameFormatException.LexerException.class)
    public void unknownWordGivesTheReadersError() throws Exception {
        IUPACNameReader.importSystematicName("foobarane");
    }

    /** The bond order sum counts a triple bond as 3 and an aromatic bond as 1.5. */
    @Test
    public void bondOrderSum() throws Exception {
        assertEquals(3, Util.sumBonds(MolImporter.importMol("C#N").getAtom(1)));
        assertEquals(4, Util.sumBonds(MolImporter.importMol("Cc1ccccc1").getAtom(1)));
    }
}
