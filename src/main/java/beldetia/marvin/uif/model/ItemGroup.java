package beldetia.marvin.uif.model;

/**
 * An item holding an ordered list of items: a menu bar, menu, popup or toolbar.
 */
public interface ItemGroup extends Item {

    int getItemCount();

    Item getItem(int index);

    /**
     * @return the first child with the ID, or null
     */
    Item getItem(String id);

    /**
     * @return the index of the first child with the ID, or -1
     */
    int indexOf(String id);

    void add(Item item);

    void add(Item item, int index);

    void remove(Item item);

    void move(int fromIndex, int toIndex);

    void addItemGroupListener(ItemGroupListener listener);

    void removeItemGroupListener(ItemGroupListener listener);
}
