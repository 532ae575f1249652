package beldetia.reaction.tester;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.Test;

public class ReactionMapperTest {

    private static String maps(Molecule m) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(m.getAtom(i).getAtomMap()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Matching and partial mapping keep the user's maps, map the other atoms and leave the components. */
    @Test(timeout = 60000)
    public void givenMapsStay() throws Exception {
        for (int style = 1; style <= 2; style++) {
            RxnMolecule rxn = RxnMolecule.getReaction(MolImporter.importMol("[CH3:7]C(=O)O.OCC.[Na+]>>[CH3:7]C(=O)OCC"));
            ReactionMapper mapper = new ReactionMapper();
            mapper.setMappingStyle(style);
            mapper.setUnmappedTransformType(ReactionMapper.UNMAPPED_LEAVE);
            mapper.map(rxn);
            assertEquals(3, rxn.getReactantCount());
            assertEquals(0, rxn.getAgentCount());
            assertEquals("7 1 2 3", maps(rxn.getReactant(0)));
            assertEquals("7 1 2 3 4 5", maps(rxn.getProduct(0)));
        }
    }
}
