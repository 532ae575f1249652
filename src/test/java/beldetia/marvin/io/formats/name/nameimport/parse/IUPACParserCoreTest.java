package beldetia.marvin.io.formats.name.nameimport.parse;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.io.formats.name.nameimport.lex.IUPACLexer;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Names through the lexer and the parser, the way IUPACNameReader reads them behind its license
 * check.
 */
public class IUPACParserCoreTest {

    private static Molecule mol(String name) throws Exception {
        return IUPACParserCore.parseTokens(new IUPACLexer().parseName(name)).getMolecule();
    }

    private static String smiles(String name) throws Exception {
        return mol(name).toFormat("smiles:u");
    }

    private static String unique(String smiles) {
        return beldetia.marvin.io.formats.name.nameexport.Util.moleculeFromSmiles(smiles).toFormat("smiles:u");
    }

    @Test
    public void branchedChain() throws Exception {
        assertEquals(unique("CC(C)C"), smiles("2-methylpropane"));
    }

    @Test
    public void suffixAtItsLocant() throws Exception {
        assertEquals(unique("CC(O)C"), smiles("propan-2-ol"));
        assertEquals(unique("CCCCC(C)=O"), smiles("hexan-2-one"));
    }

    @Test
    public void unlocatedSuffixTakesTheFirstFreePlace() throws Exception {
        assertEquals(unique("CCCC(O)=O"), smiles("butanoic acid"));
    }

    @Test
    public void multipliedSubstituentsTakeTheirLocantsInOrder() throws Exception {
        assertEquals(unique("CCC(C)(C)C"), smiles("2,2-dimethylbutane"));
    }

    @Test
    public void cycloGivesARing() throws Exception {
        assertEquals("C6H12O", mol("cyclohexanol").getFormula());
    }

    @Test
    public void nitrogenLocantsGoToTheNitrogenOfTheSuffix() throws Exception {
        assertEquals(unique("CN(C)C"), smiles("N,N-dimethylmethanamine"));
    }

    @Test
    public void hantzschWidmanRing() throws Exception {
        assertEquals(unique("C1COCO1"), smiles("1,3-dioxolane"));
    }

    @Test
    public void hydroPrefixesSaturateTheirAtoms() throws Exception {
        assertEquals("C10H12", mol("1,2,3,4-tetrahydronaphthalene").getFormula());
        assertEquals(unique("O1C=CCC=C1"), smiles("4H-pyran"));
    }

    @Test
    public void addedHydrogenMakesRoomForTheSuffix() throws Exception {
        assertEquals("C9H7NO", mol("quinolin-2(1H)-one").getFormula());
    }

    @Test
    public void bracketHydrogenGivesWayToASubstituent() throws Exception {
        assertEquals("C5H7N", mol("1-methylpyrrole").getFormula());
    }

    @Test
    public void multiplierWithSeriesEnding() throws Exception {
        assertEquals("C18H12", mol("tetracene").getFormula());
        assertEquals("C8H6", mol("pentalene").getFormula());
    }

    @Test
    public void vonBaeyerAndSpiroSystems() throws Exception {
        assertEquals("C7H12", mol("bicyclo[2.2.1]heptane").getFormula());
        assertEquals("C10H18", mol("spiro[4.5]decane").getFormula());
    }

    @Test
    public void bondStereoWithoutLocant() throws Exception {
        assertEquals(unique("C/C=C/C"), smiles("(E)-but-2-ene"));
    }
}
