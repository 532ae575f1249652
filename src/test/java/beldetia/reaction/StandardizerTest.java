package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

public class StandardizerTest {

    /** The job: actions read from an action list are applied to the molecule. */
    @Test(timeout = 60000)
    public void aromatizeAndRemoveExplicitH() throws Exception {
        Standardizer standardizer = new Standardizer("removeexplicith..aromatize");
        Molecule mol = MolImporter.importMol("[H]OC1=CC=CC=C1");
        standardizer.standardize(mol);
        assertEquals(MolImporter.importMol("Oc1ccccc1").toFormat("smiles:u"), mol.toFormat("smiles:u"));
    }

    /** Behind the license check: a reaction action transforms the molecule in place. */
    @Test(timeout = 60000)
    public void reactionActionTransformsInPlace() throws Exception {
        StandardizerConfiguration config = new StandardizerConfiguration();
        config.read("[C:1](=[O:2])[OH:3]>>[C:1](=[O:2])[O-:3]");
        ReactionPerformer performer = config.getData()[0].performer;
        Molecule mol = MolImporter.importMol("OC(=O)CCC(O)=O");
        performer.setReactant(mol);
        performer.react();
        assertEquals(MolImporter.importMol("[O-]C(=O)CCC([O-])=O").toFormat("smiles:u"), mol.toFormat("smiles:u"));
    }

    /** A licensed action without a license is refused. */
    @Test(timeout = 60000)
    public void neutralizeWithoutLicenseIsRefused() throws Exception {
        try {
            new Standardizer("neutralize").standardize(MolImporter.importMol("[O-]C(=O)C"));
            fail("neutralize ran without a license");
        } catch (LicenseException e) {
            // expected
        }
    }

    /** An unknown XML action element is an error. */
    @Test(expected = StandardizerException.class)
    public void unknownActionIsRefused() throws Exception {
        new Standardizer("<Standardizer><Actions><Frobnicate/></Actions></Standardizer>");
    }

    /** A StandardizerConfiguration document, the form written by the configuration builder and
     *  the table default, is read as XML, not as an action list. */
    @Test(timeout = 60000)
    public void standardizerConfigurationDocumentIsReadAsXML() throws Exception {
        Standardizer standardizer = new Standardizer(beldetia.jchem.db.TableInfo.DEFAULT_STANDARDIZER_CONFIG);
        Molecule mol = MolImporter.importMol("[H]OC1=CC=CC=C1");
        standardizer.standardize(mol);
        assertEquals(MolImporter.importMol("Oc1ccccc1").toFormat("smiles:u"), mol.toFormat("smiles:u"));
    }
}
