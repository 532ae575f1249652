package beldetia.struc;

/**
 * Interface for containing MObject elements.
 */
public interface MObjectContainer {

    /**
     * Returns the number of elements in this container.
     * 
     * @return number
     */
    int getObjectCount();

    /**
     * Returns a live reference to the specified element.
     * 
     * @param index index
     * @return the specified element
     */
    MObject getObject(int index);

    /**
     * Removes all element.
     */
    void clearObjects();

    /**
     * Removes the specified element from this container.
     * 
     * @param mo element
     */
    void removeObject(MObject mo);

    /**
     * Sets the selected state of all elements in the container.
     * 
     * @param selected the new selected state
     */
    void selectAllObjects(boolean selected);

    /**
     * Returns the index of the specified element in this container.
     * 
     * @param object element
     * @return index or -1
     */
    int indexOf(MObject object);
}
