package beldetia.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConfigTools;

import org.junit.Test;

/** Reactions behind the license check, run as Reactor's reactMain runs them. */
public class ReactionQueryTest {

    private static ReactionPerformer performer(Molecule rxn, String... reactants) throws Exception {
        Reaction r = new Reaction("r");
        r.setReaction(rxn, false, false);
        ReactionPerformer p = new ReactionPerformer(r);
        Molecule[] mols = new Molecule[reactants.length];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = MolImporter.importMol(reactants[i]);
        }
        p.setReactants(mols);
        return p;
    }

    private static ReactionPerformer performer(String smarts, String... reactants) throws Exception {
        return performer(ConfigTools.getQueryMolecule(smarts, "string", null), reactants);
    }

    /** The mapped N of a query atom stays, with its methyl and one H: acetic acid and methylamine give the amide. */
    @Test(timeout = 60000)
    public void amideKeepsTheMappedQueryAtom() throws Exception {
        ReactionPerformer p = performer("[C:1](=[O:2])[OH:3].[N;!H0:4]>>[C:1](=[O:2])[N:4]", "CC(=O)O", "CN");
        Molecule[] products = p.react();
        assertEquals(1, products.length);
        assertEquals(MolImporter.importMol("CC(=O)NC").toFormat("smiles:u"), products[0].toFormat("smiles:u"));
    }

    /** [CH1] matches exactly one hydrogen, as SMARTS says: not propane, only the tertiary C of isobutane. */
    @Test(timeout = 60000)
    public void smartsHydrogenCountIsExact() throws Exception {
        String rule = "[CH1:1]>>[C:1]O";
        assertNull(performer(rule, "CCC").react());
        ReactionPerformer p = performer(rule, "CC(C)C");
        Molecule[] products = p.react();
        assertEquals(MolImporter.importMol("CC(C)(C)O").toFormat("smiles:u"), products[0].toFormat("smiles:u"));
        assertNull(p.react());
    }

    /**
     * A new group joins through the attachment point it has in the reaction, C to its C and N to
     * its O, and the product carries the group with its atoms.
     */
    @Test(timeout = 60000)
    public void groupBondsThroughItsAttachmentPoint() throws Exception {
        Molecule p = new Molecule();
        MolAtom c = new MolAtom(6, 0, 0, 0);
        MolAtom gc = new MolAtom(6, 1.5, 0, 0);
        MolAtom go = new MolAtom(8, 3, 0, 0);
        MolAtom n = new MolAtom(7, 4.5, 0, 0);
        c.setAtomMap(1);
        n.setAtomMap(2);
        p.add(c);
        p.add(gc);
        p.add(go);
        p.add(n);
        p.add(new MolBond(c, gc));
        p.add(new MolBond(gc, go));
        p.add(new MolBond(go, n));
        SuperatomSgroup sg = new SuperatomSgroup(p);
        sg.setSubscript("CH2O");
        p.setSgroupParent(gc, sg, true);
        p.setSgroupParent(go, sg, true);
        sg.contract(2);
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(ConfigTools.getQueryMolecule("[C:1]", "string", null), RxnMolecule.REACTANTS);
        rxn.addComponent(ConfigTools.getQueryMolecule("[N:2]", "string", null), RxnMolecule.REACTANTS);
        rxn.addComponent(p, RxnMolecule.PRODUCTS);
        Molecule[] products = performer(rxn, "C", "N").react();
        assertEquals(1, products.length);
        // C-O-C-N would be the group joined the wrong way round
        assertEquals("CCON", products[0].toFormat("smiles:u"));
        assertEquals(1, products[0].getSgroupCount());
        assertEquals("CH2O", products[0].getSgroup(0).getSubscript());
    }
}
