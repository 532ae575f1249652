package beldetia.marvin.alignment;

/**
 * Constraints that can be mapped dynamically by the coordinates of the dragged atoms in a drawing. This interface
 * lists all the possible operations on the map-like objects.
 */
interface Mappable {
    /**
     * Removes the map of this constraint.
     */
    public void resetMap();

    /**
     * Tries to map the constraint to the given atom of the given point index. If the specified point or atom
     * index not belongs to this constraint, nothing is done and the method returns false. If the map succeeded the
     * method returns true.
     * @param atomSeq atom index of the atom
     * @param acrd atom coordinates of the atom
     * @param pID the ID of the atom. This is a point index on the drawing: it may differ from the
     * actual atom index
     * @return true if the atom could be mapped, false if not
     */
    public boolean tryToMap(int atomSeq, double[] acrd, int pID);

    /**
     * Decides if a given pair of atom IDs coincides with the pair that could be mapped on this constraint.
     * @param id1 first id
     * @param id2 second id
     * @return true if the given atom IDs define this map-like object, false if not
     */
    public boolean couldFind(int id1, int id2);
}
