package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.IOException;

import org.dom4j.Element;

/**
 * Decides whether a bond found by a cleaving pattern is cut. This default reviser cuts
 * every chain bond and no ring bond, since cutting a ring bond gives no new fragment.
 * A Reviser element of the Fragmenter configuration may name a subclass in its "Class"
 * attribute.
 */
public class CutBondReviser {

    /** The fragmenter, whose bond classifier knows the ring bonds of the molecule. */
    protected Fragmenter fragmenter = null;

    /** The molecule being fragmented. */
    protected Molecule molecule = null;

    /**
     * Creates the reviser of a configuration element.
     * @param element       the reviser element
     * @param standardizer  the standardizer of the configuration, may be null
     * @param dir           the directory of the configuration, may be null
     */
    public static CutBondReviser create(Element element, Standardizer standardizer, String dir) throws IOException {
        String cl = element.attributeValue("Class");
        if (cl == null) {
            return new CutBondReviser();
        }
        try {
            return (CutBondReviser)Class.forName(cl).newInstance();
        } catch (Exception e) {
            throw new IOException("Cannot create cut bond reviser " + cl + ": " + e);
        }
    }

    public void setFragmenter(Fragmenter fragmenter) {
        this.fragmenter = fragmenter;
    }

    public void setMolecule(Molecule mol) {
        this.molecule = mol;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Returns whether the bond of the two atoms may be cut.
     * @param a1    the first atom index
     * @param a2    the second atom index
     */
    public boolean revise(int a1, int a2) {
        return !fragmenter.getClassifier().isRingBond(a1, a2);
    }

    /**
     * Records a cut bond; the default reviser keeps no record.
     * @param a1    the first atom index
     * @param a2    the second atom index
     */
    public void set(int a1, int a2) {
    }
}
