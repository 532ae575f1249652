/*
 * Wraps one structure, parsed once at construction, as a producer that yields it a single time per
 * pass; restart makes it available again. importStructure is the parser shared with the database
 * producer.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.cartridge.servlets.react.Reactant;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reactant producer consisting of a single reactant.
 *
 */
public class SimpleReactantProducer implements ReactantProducer {
    private Reactant reactant;
    /**
     * True once the reactant has been handed out; nextReactant then returns null until restart.
     */
    private boolean served;

    public SimpleReactantProducer(String struct) throws Exception {
        Molecule mol = importStructure(struct.getBytes("US-ASCII"));
        this.reactant = new Reactant(mol, null);
    }

    public Reactant nextReactant() throws Exception {
        if (served) {
            return null;
        }
        served = true;
        return reactant;
    }

    public void restart() throws Exception {
        served = false;
    }

    public void cleanup() {}

    /**
     * Reads only the first molecule from the bytes, with query mode turned off.
     */
    public static Molecule importStructure(byte[] struct) throws Exception {
        InputStream is = new ByteArrayInputStream(struct);
        MolInputStream mis = new MolInputStream(is);
        MolImporter mi = new MolImporter(mis);
        mi.setQueryMode(false);
        return mi.read();
    }
}
