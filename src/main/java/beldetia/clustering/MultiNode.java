package beldetia.clustering;

import beldetia.struc.Molecule;

import java.util.Vector;

/**
 * Use for describing nodes which have multiple instances
 */
public interface MultiNode {
    /**
     * In MMultiMoleculeNode this vector is shared by all instances and includes each of them.
     */
    public java.util.Vector getInstances();
    public int countInstances();
    public MBaseNode instance(int i);
    public Molecule	getMolecule();
    public Molecule getMoleculeWithProperty();
}
