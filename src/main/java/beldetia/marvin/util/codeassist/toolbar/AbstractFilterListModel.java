/*
 * Keeps every added object in a full backing list and shows Swing only those that the subclass's
 * filter(Object) accepts, so a JList can display a narrowed view while the full set is kept. A new
 * element is tested once, when it is added. If the criteria used by filter(Object) change,
 * filter() must be called to rebuild the visible list from the full one. Listeners are told of
 * each change through interval-added and interval-removed events.
 */
package beldetia.marvin.util.codeassist.toolbar;

import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * The model to use in the lists of completable items. Objects can be filtered by the {@link #filter(Object)} method.
 */
public abstract class AbstractFilterListModel extends AbstractListModel {
    private static final long serialVersionUID = -6551880309445711529L;
    /**
     * Full contents in insertion order; filteredVector holds the accepted ones in the same
     * relative order.
     */
    protected Vector<Object> vector = new Vector<Object>();
    protected Vector<Object> filteredVector = new Vector<Object>();
    
    public void addElement(Object element) {
        vector.add(element);
        if(filter(element)) {
            // The size before the add is the new element's position, e.g. three visible items give
            // index 3, which is the interval reported to listeners.
            int index = filteredVector.size();
            filteredVector.add(element);
            this.fireIntervalAdded(this, index, index);
        }
    }
    
    public Object getElementAt(int index) {
        if(index < filteredVector.size() && index >= 0) {
            return filteredVector.get(index);
        }
        return null;
    }

    public Object getUnfilteredElementAt(int index) {
        if(index < vector.size() && index >= 0) {
            return vector.get(index);
        }
        return null;
    }

    public boolean removeElement(Object element) {
        // The event index refers to the filtered view, while the return value reports removal from
        // the full list.
        int index = filteredVector.indexOf(element);
        filteredVector.remove(element);
        fireIntervalRemoved(this, index, index);
        return vector.remove(element);
    }
    
    /**
     * The index is a position in the filtered view, as JList selection indices are; the first
     * equal object is then also removed from the full list.
     */
    public Object removeElement(int index) {
        if(index < filteredVector.size() && index >= 0) {
            Object obj = filteredVector.remove(index);
            fireIntervalRemoved(this, index, index);
            if(obj != null) {
                vector.remove(obj);
            }
            return obj;
        }
        return null;
    }

    public void removeAllElements() {
        int length = filteredVector.size();
        vector.removeAllElements();
        if(length > 0) {
            filteredVector.removeAllElements();
            fireIntervalRemoved(this, 0, length-1);
        }
    }
    
    public int getSize() {
        return filteredVector.size();
    }
    
    /**
     * Re-tests every stored element in insertion order, so the visible list keeps the original
     * relative order.
     */
    public void filter() {
        int index = filteredVector.size();
        filteredVector.clear();
        fireIntervalRemoved(this, 0, index);
        for(Object element : vector) {
           if(filter(element)) {
               filteredVector.add(element);
           }
        }
        fireIntervalAdded(this, 0, filteredVector.size());
    }
    
    /**
     * Returns true for elements that should be visible; it is run on each add and on every
     * filter() call.
     */
    protected abstract boolean filter(Object element);
    
    public void clear() {
        int index = filteredVector.size();
        vector.clear();
        filteredVector.clear();
        fireIntervalRemoved(this, 0, index);
    }
    
    public int getUnfilteredIndexOf(Object elem) {
        return vector.indexOf(elem);
    }
    
    public int getFilteredIndexOf(Object elem) {
        return filteredVector.indexOf(elem);
    }
    
}
