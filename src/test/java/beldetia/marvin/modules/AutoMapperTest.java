package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.Test;

public class AutoMapperTest {

    /** Ethanol to acetaldehyde: C-C-O becomes C-C=O. */
    private static RxnMolecule oxidation() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(Mols.build(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 1}}), RxnMolecule.REACTANTS);
        rxn.addComponent(Mols.build(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 2}}), RxnMolecule.PRODUCTS);
        return rxn;
    }

    private static String maps(Molecule m) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(m.getAtom(i).getAtomMap()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void completeMappingPairsEveryAtom() throws AutoMapperException {
        RxnMolecule rxn = oxidation();
        assertEquals(2, new AutoMapper().map(rxn));
        assertEquals("1 2 3", maps(rxn.getReactant(0)));
        assertEquals("1 2 3", maps(rxn.getProduct(0)));
    }

    @Test
    public void changingStyleMapsOnlyTheReactionCenter() throws AutoMapperException {
        RxnMolecule rxn = oxidation();
        AutoMapper mapper = new AutoMapper();
        mapper.setMappingStyle(4);
        mapper.map(rxn);
        assertEquals("0 1 2", maps(rxn.getReactant(0)));
    }

    /** The ignored hydrogen's old map 1 is cleared when mapping anew and kept free when keeping maps. */
    @Test
    public void ignoredHydrogenMapsDoNotCollideWithNewMaps() throws AutoMapperException {
        for (int mode = 0; mode < 2; mode++) {
            RxnMolecule rxn = new RxnMolecule();
            rxn.addComponent(Mols.build(new int[] {6, 6, 8, 1}, new int[][] {{0, 1, 1}, {1, 2, 1}, {2, 3, 1}}), RxnMolecule.REACTANTS);
            rxn.addComponent(Mols.build(new int[] {6, 6, 8}, new int[][] {{0, 1, 1}, {1, 2, 2}}), RxnMolecule.PRODUCTS);
            rxn.getReactant(0).getAtom(3).setAtomMap(1);
            AutoMapper mapper = new AutoMapper();
            mapper.setIgnoreH(true);
            mapper.setMappingMode(mode);
            mapper.map(rxn);
            assertEquals(mode == 0 ? "1 2 3 0" : "2 3 4 1", maps(rxn.getReactant(0)));
        }
    }

    @Test(expected = AutoMapperException.class)
    public void stepLimitFailsTheMapping() throws AutoMapperException {
        AutoMapper mapper = new AutoMapper();
        mapper.setStepCountLimit(1);
        mapper.map(oxidation());
    }
}
