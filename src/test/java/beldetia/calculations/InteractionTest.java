package beldetia.calculations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import beldetia.formats.MolImporter;

public class InteractionTest {

    /** Acetamide: two N-H donor sites; the carbonyl O has two acceptor sites, the amide N none. */
    @Test
    public void acetamide() throws Exception {
        Interaction in = new Interaction();
        in.setMolecule(MolImporter.importMol("CC(N)=O"));
        in.calcAcceptorDonorCount();
        assertEquals(2, in.getDonorSiteCountOfMicrospecies());
        assertEquals(2, in.getAcceptorSiteCountOfMicrospecies());
        assertEquals(1, in.getDonorAtomCountOfMicrospecies());
        assertEquals(0, in.getAcceptorSiteCountListOfMicrospecies()[2]);
    }

    /** Pyrrole drawn in Kekulé form: its ring N gives its pair to the ring and is no acceptor. */
    @Test
    public void kekulePyrrole() throws Exception {
        Interaction in = new Interaction();
        in.setMolecule(MolImporter.importMol("C1=CC=CN1"));
        in.calcAcceptorDonorCount();
        assertEquals(0, in.getAcceptorSiteCountOfMicrospecies());
        assertEquals(1, in.getDonorSiteCountOfMicrospecies());
    }
}
