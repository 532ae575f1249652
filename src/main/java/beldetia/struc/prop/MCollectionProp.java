package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.Iterator;
import java.util.Set;

/**
 * Containers containing a collection of other <tt>MProp</tt>s must
 * inherit this class if they want to be included in a <tt>MoleculeGraph</tt>.
 */
public abstract class MCollectionProp extends MProp {
    
    private static final long serialVersionUID = -7479938988131387052L;
    
    /**
     * Returns an <tt>java.util.Iterator</tt> iterating over this
     * property's items in no particular order.
     */
    abstract public Iterator unorderedIterator();

    /**
     * Returns true if the container <tt>contains</tt> the specified element.
     * @param p element whose presence in the list is to be tested.
     */
    public final boolean contains(MProp p) {
		// Elements are compared by identity, not equals, and nested collections are searched
		// recursively.
		Iterator it = unorderedIterator();
		while (it.hasNext()) {
			MProp q = (MProp) it.next();
			// A collection that contains itself, directly or in a cycle, makes this recursion
			// never end.
			if (q == p) {
			    return true;
			}
			if (q instanceof MCollectionProp) {
			   if (((MCollectionProp) q).contains(p)) {
                   return true; 
			   }
			}
		}
		return false;
    }

    /**
     * Replaces an <tt>MProp</tt> with another.
     */
    abstract public void replace(MProp oldProp, MProp newProp);

    /**
     * Returns "ENTITY".
     */
    public String getPropXSDType() {
		return "ENTITY";
    }

    /**
     * Returns a deep clone of this MCollectionProp.
     * @param propsEncountered contains the clones of the properties 
     * found in the object graph before this collection
     */
    abstract public MCollectionProp cloneCollectionProp(Set propsEncountered);

    /**
     * Returns a deep clone of this MCollectionProp.
     */
    public final MProp cloneProp() {
        // Null means no properties have been met yet, at the top of a clone.
        return cloneCollectionProp(null);
    }

    /*
     * @exclude
     * @return == cloneProp
     * @see #cloneProp
     */
    public final Object clone() {
		return cloneCollectionProp(null);
    }
    
}
