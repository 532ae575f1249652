package beldetia.marvin.io.formats.name.nameexport;

import static org.junit.Assert.assertEquals;

import beldetia.license.LicenseException;

import org.junit.Test;

public class IUPACNamerTest {

    /** Structure to name is licensed; without a license for this environment it refuses. */
    @Test(expected = LicenseException.class)
    public void structureToNameIsLicensed() throws Exception {
        IUPACNamer.generateName(Util.moleculeFromSmiles("CCO"));
    }

    @Test
    public void namesBehindTheCheck() throws Exception {
        assertEquals("2-methylpropane", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CC(C)C"), 0, true));
        assertEquals("propan-2-one", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CC(C)=O"), 0, true));
    }

    /** The lowest locant set wins before the first-cited substituent takes the lower locant. */
    @Test
    public void lowestLocantSetBeforeAlphabeticalOrder() throws Exception {
        assertEquals("2,2,4-trimethylpentane", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CC(C)CC(C)(C)C"), 0, true));
        assertEquals("4-ethyl-2-methylhexane", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CCC(CC)CC(C)C"), 0, true));
    }

    @Test
    public void amideNitrogenSubstituentTakesLocant() throws Exception {
        assertEquals("N-methylpropanamide", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CCC(=O)NC"), 0, true));
    }

    @Test
    public void esterAlkylStandsApart() throws Exception {
        assertEquals("ethyl acetate", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CCOC(C)=O"), 0, true));
    }

    /** A part cut off a ring keeps the hydrogens of its carbonyl carbon: ketones are no aldehydes. */
    @Test
    public void carbonylNamesCountTheHydrogensOfTheMolecule() throws Exception {
        assertEquals("1-phenylethanone", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CC(=O)c1ccccc1"), 0, true));
        assertEquals("1-phenylpropan-1-one", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CCC(=O)c1ccccc1"), 0, true));
        assertEquals("benzaldehyde", IUPACNamerThread.generateName(Util.moleculeFromSmiles("O=Cc1ccccc1"), 0, true));
        assertEquals("pyridine-4-carbaldehyde", IUPACNamerThread.generateName(Util.moleculeFromSmiles("O=Cc1ccncc1"), 0, true));
    }

    /** Perimidine has two ring nitrogens. */
    @Test
    public void perimidineIsNamed() throws Exception {
        assertEquals("1-methylperimidine", IUPACNamerThread.generateName(Util.moleculeFromSmiles("CN1C=Nc2cccc3cccc1c23"), 0, true));
    }

    @Test
    public void aromaticRingsNeedNoLambda() throws Exception {
        assertEquals("pyridine", IUPACNamerThread.generateName(Util.moleculeFromSmiles("c1ccncc1"), 0, true));
        assertEquals("1-benzothiophene", IUPACNamerThread.generateName(Util.moleculeFromSmiles("c1ccc2sccc2c1"), 0, true));
    }
}
