package beldetia.struc;

/**
 * A molecule graph with R-groups: a root structure and R-group definitions, each with its members.
 */
public interface RgMoleculeGraphIface {
    /**
     * Returns the root structure.
     */
    MoleculeGraph getRootG();

    int getRgroupCount();

    /**
     * Returns the R-group number of the i-th R-group definition.
     */
    int getRgroupId(int i);

    int getRgroupMemberCount(int i);

    MoleculeGraph getRgroupMemberG(int i, int j);

    /**
     * Returns the identifier of the R-group member containing the node (R-group index and member
     * index packed), or -1 if it is in the root.
     */
    long getRgroupMemberID(CNode node);

    /**
     * Returns the R-group index packed in a member identifier.
     */
    int getRgroupIndex(long id);

    /**
     * Returns the member index packed in a member identifier.
     */
    int getRgroupMemberIndex(long id);

    /**
     * Called when the member m of an R-group became empty and was removed.
     */
    void cleanupRemovedRgroupMember(MoleculeGraph m, int cleanupFlags);
}
