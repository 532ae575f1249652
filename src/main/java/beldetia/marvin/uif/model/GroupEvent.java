package beldetia.marvin.uif.model;

import java.util.EventObject;

/**
 * Tells that an item was added to, removed from or moved in a group.
 */
public class GroupEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Item child;

    private final int index;

    public GroupEvent(ItemGroup source, Item child, int index) {
        super(source);
        this.child = child;
        this.index = index;
    }

    public Item getChild() {
        return child;
    }

    public int getIndex() {
        return index;
    }
}
