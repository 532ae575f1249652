package beldetia.marvin.uif.model;

import beldetia.marvin.uif.util.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * A group of items: menu bar, menu or popup.
 */
public class DefaultItemGroup extends DefaultItem implements ItemGroup {

    private static final long serialVersionUID = 1L;

    private List items;

    private EventListenerList listenerList;

    public DefaultItemGroup(String id) {
        super(id);
        items = new ArrayList();
        listenerList = new EventListenerList();
    }

    public int getItemCount() {
        return items.size();
    }

    public Item getItem(int index) {
        return (Item) items.get(index);
    }

    public Item getItem(String id) {
        int index = indexOf(id);
        return (index == -1) ? null : getItem(index);
    }

    public int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (Utils.equals(id, getItem(i).getID())) {
                return i;
            }
        }
        return -1;
    }

    public void add(Item item) {
        add(item, items.contains(item) ? items.size() - 1 : items.size());
    }

    /**
     * Adds the item at the index; an item of another group is taken out of that group first.
     */
    public void add(Item item, int index) {
        if (item.getParent() != null) {
            item.getParent().remove(item);
        }
        items.add(index, item);
        if (item instanceof DefaultItem) {
            ((DefaultItem) item).setParent(this);
        }
        fireItemAdded(item, index);
    }

    public void remove(Item item) {
        int index = items.indexOf(item);
        if (index == -1) {
            return;
        }
        items.remove(index);
        if (item instanceof DefaultItem) {
            ((DefaultItem) item).setParent(null);
        }
        fireItemRemoved(item, index);
    }

    public void move(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return;
        }
        Item item = (Item) items.remove(fromIndex);
        items.add(toIndex, item);
        fireItemMoved(item, toIndex);
    }

    public void addItemGroupListener(ItemGroupListener listener) {
        listenerList.add(ItemGroupListener.class, listener);
    }

    public void removeItemGroupListener(ItemGroupListener listener) {
        listenerList.remove(ItemGroupListener.class, listener);
    }

    private ItemGroupListener[] getListeners() {
        return listenerList.getListeners(ItemGroupListener.class);
    }

    protected void fireItemAdded(Item item, int index) {
        ItemGroupListener[] listeners = getListeners();
        GroupEvent e = new GroupEvent(this, item, index);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].itemAdded(e);
        }
    }

    protected void fireItemRemoved(Item item, int index) {
        ItemGroupListener[] listeners = getListeners();
        GroupEvent e = new GroupEvent(this, item, index);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].itemRemoved(e);
        }
    }

    protected void fireItemMoved(Item item, int index) {
        ItemGroupListener[] listeners = getListeners();
        GroupEvent e = new GroupEvent(this, item, index);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].itemMoved(e);
        }
    }

    /**
     * Copies the group with copies of all its items and no listeners.
     */
    public Object clone() {
        DefaultItemGroup result = (DefaultItemGroup) super.clone();
        result.listenerList = new EventListenerList();
        result.items = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
            Item copy;
            try {
                copy = (Item) getItem(i).clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            result.items.add(copy);
            if (copy instanceof DefaultItem) {
                ((DefaultItem) copy).setParent(result);
            }
        }
        return result;
    }
}
