package beldetia.metabolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

public class MetabolizerTest {

    private static RxnMolecule reaction(String smarts, String speed) throws Exception {
        RxnMolecule rxn = RxnMolecule.getReaction(MolImporter.importMol(smarts, "smarts"));
        if (speed != null) {
            rxn.setProperty("SPEED_CATEGORY", speed);
        }
        return rxn;
    }

    /** The job: the library is set up, and the metabolites are refused without a license. */
    @Test(timeout = 60000)
    public void metabolizeWithoutLicenseIsRefused() throws Exception {
        Metabolizer metabolizer = new Metabolizer(1, true);
        metabolizer.setReactions(new RxnMolecule[] {reaction("[CH3:1][c:2]>>[OH:3][CH2:1][c:2]", "2")});
        metabolizer.setSubstrates(new Molecule[] {MolImporter.importMol("Cc1ccccc1")});
        try {
            metabolizer.next();
            fail("Metabolizer ran without a license");
        } catch (MetabolizerException e) {
            assertTrue(e.getCause() instanceof LicenseException);
        }
    }

    /** A library without speed categories is usable without dominance calculation. */
    @Test(timeout = 60000)
    public void librarySpeedCategories() throws Exception {
        LibraryTester tester = new LibraryTester();
        assertEquals(0, tester.testLibrary(new RxnMolecule[] {reaction("[CH3:1][c:2]>>[OH:3][CH2:1][c:2]", "2")}));
        assertEquals(1, tester.testLibrary(new RxnMolecule[] {reaction("[CH3:1][c:2]>>[OH:3][CH2:1][c:2]", null)}));
    }

    /** A library read from RDF as the metabolizer window reads it keeps the fields of its reactions. */
    @Test(timeout = 60000)
    public void rdfLibraryWithDataFields() throws Exception {
        String rdf = "$RDFILE 1\n$DATM    01/01/24 00:00\n$RFMT\n"
                + reaction("[CH3:1][c:2]>>[OH:3][CH2:1][c:2]", null).toFormat("rxn")
                + "$DTYPE NAME\n$DATUM benzylic hydroxylation\n$DTYPE SYNTHESIS_CODE\n$DATUM BH\n"
                + "$DTYPE SPEED_CATEGORY\n$DATUM 2\n";
        MolImporter importer = new MolImporter(new ByteArrayInputStream(rdf.getBytes()));
        RxnMolecule rxn = RxnMolecule.getReaction(importer.read());
        importer.close();
        LibraryTester tester = new LibraryTester();
        assertEquals(tester.getMessage(), 0, tester.testLibrary(new RxnMolecule[] {rxn}));
        assertEquals("BH", rxn.getProperty("SYNTHESIS_CODE"));
        assertEquals("benzylic hydroxylation", rxn.getProperty("NAME"));
    }

    /** An empty library or a reaction that Reactor refuses makes the library unusable. */
    @Test(timeout = 60000)
    public void unusableLibrary() throws Exception {
        LibraryTester tester = new LibraryTester();
        assertEquals(2, tester.testLibrary(new RxnMolecule[0]));
        assertEquals(2, tester.testLibrary(new RxnMolecule[] {reaction("[C:1][C:1]>>[C:1]", "1")}));
        assertTrue(tester.getMessage().length() > 0);
    }
}
