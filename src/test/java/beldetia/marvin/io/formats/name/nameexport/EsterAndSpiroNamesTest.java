package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.formats.name.nameimport.IUPACNameReader;

import org.junit.Test;

public class EsterAndSpiroNamesTest {

    private static String name(String smiles) throws Exception {
        return IUPACNamerThread.generateName(Util.moleculeFromSmiles(smiles), 0, true);
    }

    /** The alkyl of an ester takes the space label: it stands apart, without locant or brackets. */
    @Test
    public void esterAlkylTakesNoLocant() throws Exception {
        assertEquals("methyl 2-methylpropanoate", name("CC(C)C(=O)OC"));
        assertEquals("tert-butyl acetate", name("CC(=O)OC(C)(C)C"));
    }

    /** One alkyl on all the acid groups takes no locants; different ones keep theirs. */
    @Test
    public void diesterAlkylsTakeLocantsOnlyWhenTheyDiffer() throws Exception {
        assertEquals("dimethyl butanedioate", name("COC(=O)CCC(=O)OC"));
        assertEquals("diethyl propanedioate", name("CCOC(=O)CC(=O)OCC"));
        assertEquals("dimethyl 2-methylbutanedioate", name("COC(=O)CC(C)C(=O)OC"));
        assertEquals("1-ethyl 4-methyl butanedioate", name("CCOC(=O)CCC(=O)OC"));
        assertEquals("4-ethyl 1-methyl 2-methylbutanedioate", name("CCOC(=O)CC(C)C(=O)OC"));
    }

    /** The names the namer writes for esters, amides and carbonyls read back to the same structure. */
    @Test
    public void namesReadBackToTheStructure() throws Exception {
        String[] smiles = {"CCC(=O)OC(C)C", "CCOC(=O)CCC(=O)OC", "CC(C)OC(=O)CC(=O)OC(C)C", "CCOC(=O)C1CCCCC1",
            "COC(=O)c1ccncc1", "CC(N)=O", "CN(C)C=O", "CCC(=O)OCc1ccccc1", "CC(=O)c1ccccc1", "O=Cc1ccncc1"};
        for (String s : smiles) {
            String name = name(s);
            assertEquals(name, Util.moleculeFromSmiles(s).toFormat("smiles:u"),
                    IUPACNameReader.importSystematicName(name).toFormat("smiles:u"));
        }
    }

    /** Spiro unions of one ring system with three others, and a chain of equal end components. */
    @Test
    public void polyspiroSystemsAreNamed() throws Exception {
        assertEquals("2''',3'''-dihydrotrispiro[cyclopropane-1,1'-cyclohexane-3',1''-cyclopropane-5',1'''-indene]",
                name("C12(CCc3ccccc31)CC4(CC4)CC6(CC6)C2"));
        // the two directions of the chain are equal, and either may be chosen
        String chain = name("C1CC2(CCc3ccccc32)CCC14CCc5ccccc45");
        assertTrue(chain, chain.matches(
                "2,3,2'',3''-tetrahydrodispiro\\[indene-1,(1'-cyclohexane-4|4'-cyclohexane-1)',1''-indene\\]"));
    }

    /** Three ring systems on one spiro atom: each union cites that atom's locant in the first component. */
    @Test
    public void threeComponentsOnOneSpiroAtom() throws Exception {
        assertEquals("1,3-dihydro-2$l^{6}-spiro[benzothiophene-2,1':2,1''-bis(thiolane)]",
                name("S123(Cc4ccccc4C1)(CCCC2)CCCC3"));
    }
}
