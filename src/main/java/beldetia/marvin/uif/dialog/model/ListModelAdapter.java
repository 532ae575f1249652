package beldetia.marvin.uif.dialog.model;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model showing a list; the list can be replaced. A null list shows no elements.
 */
public class ListModelAdapter extends AbstractListModel {

    private static final long serialVersionUID = 1L;

    private List delegate;

    public ListModelAdapter(List delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(List delegate) {
        int oldSize = getSize();
        this.delegate = delegate;
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        if (getSize() > 0) {
            fireIntervalAdded(this, 0, getSize() - 1);
        }
    }

    public int getSize() {
        return (delegate != null) ? delegate.size() : 0;
    }

    public Object getElementAt(int index) {
        return delegate.get(index);
    }

    /**
     * Removes the element from the shown list.
     */
    public void removeElement(Object element) {
        int index = (delegate != null) ? delegate.indexOf(element) : -1;
        if (index != -1) {
            delegate.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }
}
