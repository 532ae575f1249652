package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;

public class ReactorTest {

    private static final String ESTERIFICATION =
        "[C:1](=[O:2])[OH:3].[O:4][C:5]>>[C:1](=[O:2])[O:4][C:5]";

    private static Reaction reaction(String smarts) throws Exception {
        Reaction r = new Reaction("r");
        r.setReaction(ConfigTools.getQueryMolecule(smarts, "string", null), false, false);
        return r;
    }

    /** The job behind the license check: the mapped reaction gives the ester of the acid and the alcohol. */
    @Test(timeout = 60000)
    public void esterification() throws Exception {
        ReactionPerformer performer = new ReactionPerformer(reaction(ESTERIFICATION));
        performer.setReactants(new Molecule[] {MolImporter.importMol("CC(=O)O"), MolImporter.importMol("CCO")});
        Molecule[] products = performer.react();
        assertEquals(1, products.length);
        assertEquals(MolImporter.importMol("CCOC(C)=O").toFormat("smiles:u"), products[0].toFormat("smiles:u"));
        assertNull(performer.react());
    }

    /** A reaction of a configuration is found by its ID. */
    @Test(timeout = 60000)
    public void reactionFromConfiguration() throws Exception {
        String xml = "<Reactor><Reactions><Reaction ID=\"ester\" Structure=\"" + ESTERIFICATION + "\"/></Reactions></Reactor>";
        ReactorConfiguration config = new ReactorConfiguration(new java.io.ByteArrayInputStream(xml.getBytes()));
        Reaction[] reactions = config.getReactionSequence("ester");
        assertEquals(1, reactions.length);
        assertEquals("ester", reactions[0].getID());
        assertEquals(2, reactions[0].getReactantCount());
    }

    /** Without a reactant match there is no product. */
    @Test(timeout = 60000)
    public void noMatchGivesNoProduct() throws Exception {
        ReactionPerformer performer = new ReactionPerformer(reaction(ESTERIFICATION));
        performer.setReactants(new Molecule[] {MolImporter.importMol("CCC"), MolImporter.importMol("CCO")});
        assertNull(performer.react());
    }

    /** The changing atoms and bonds: the acid C-O bond breaks and the ester C-O bond forms. */
    @Test(timeout = 60000)
    public void changingAtomsAndBonds() throws Exception {
        Reaction r = reaction(ESTERIFICATION);
        assertEquals(3, r.getChangingAtoms(false, 1).length);
        assertEquals(2, r.getChangingAtoms(false, 2).length);
        int[][] bonds = r.getChangingBondData(false);
        assertEquals(2, bonds.length);
        for (int i = 0; i < bonds.length; i++) {
            // each changed bond is on one side only
            assertEquals(-1, Math.min(bonds[i][0], bonds[i][3]));
        }
    }

    /** A map number used twice on one side is refused. */
    @Test(expected = ReactionException.class)
    public void duplicateMapIsRefused() throws Exception {
        reaction("[C:1][C:1]>>[C:1]");
    }

    /** Reactor keeps its license check: without a license it refuses to react. */
    @Test(timeout = 60000)
    public void reactorWithoutLicenseIsRefused() throws Exception {
        Reactor reactor = new Reactor();
        reactor.setReactionString(ESTERIFICATION);
        reactor.setReactants(new Molecule[] {MolImporter.importMol("CC(=O)O"), MolImporter.importMol("CCO")});
        try {
            reactor.react();
            fail("Reactor ran without a license");
        } catch (LicenseException e) {
            // expected
        }
    }

    /** With caching, the same reactants reacted again give each product set once. */
    @Test(timeout = 60000)
    public void cachedHitsAreNotRepeated() throws Exception {
        ReactionPerformer performer = new ReactionPerformer(reaction(ESTERIFICATION));
        performer.setCached(true);
        performer.setDuplicateFiltering(0);
        Molecule[] reactants = {MolImporter.importMol("OC(=O)CCC(=O)O"), MolImporter.importMol("CCO")};
        performer.setReactants(reactants);
        performer.react();
        performer.setReactants(reactants);
        int n = 0;
        while (performer.react() != null) {
            n++;
        }
        assertEquals(2, n);
    }
}
