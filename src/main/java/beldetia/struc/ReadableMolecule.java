package beldetia.struc;

/**
 * Read access to the atoms of a molecule by their indices.
 */
public interface ReadableMolecule {
    int getAtomCount();

    int getBondCount();

    int getCharge(int k);

    int getRadical(int k);

    int getHybridizationState(int k);

    int getMassno(int k);

    int getNeighborCount(int k);

    int getNeighbor(int k, int i);
}
