/*
 * Pops a mix of an int array or collection, an index number or an atom. It pushes TRUE or FALSE
 * for whether the index occurs in the container; the index comes from the atom, the number, or the
 * 'atom' callback.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;

import java.util.Collection;
import java.util.Stack;

/** Checks if an atom index is contained in an integer array or collection. */
public class In extends ChemFunction {

	/** Constructor. */
	public In() { super(-1); }
    
	/** Standard command. */
	public void run(Stack s) throws ParseException {	
        int index = -1;
        MolAtom atom = null;
        int[] array = null;
        Collection coll = null;
        Number number = null;
		for (int i = curNumberOfParameters - 1; i >= 0; i--) {
			Object p = s.pop();
            if (p instanceof int[]) {
                array = (int[])p;
            } else if (p instanceof Collection) {
                coll = (Collection)p;
            } else if (p instanceof Number) {
                // A number that getInt rejects is kept as it is and is used only for a collection
                // lookup.
                try { index = getInt(p); } 
                catch (ParseException e) { number = (Number)p;  }
            } else if (p instanceof MolAtom) {
                atom = (MolAtom)p;    
            } else throw new ParseException("Illegal argument: " + p);
        }
            
        if (array == null && coll == null)
            throw new ParseException("Array parameter is missing.");

        // An atom overrides any numeric index and is resolved through its parent molecule.
        if (atom != null) index = atom.getParent().indexOf(atom);
        
        if (index == -1) {
            Object p = callback("atom", null);
            if (p != null) index = getInt(p);
            if (index == -1) 
		throw new ParseException("Atom index parameter is missing.");
        }
        
        // A collection takes precedence over an array when both are given.
        if (coll != null) {
            // The collection is tested with a Double of the index unless a rejected number was
            // kept, so a match needs equal Double elements in it.
            if (number == null) number = new Double(index);
            s.push(coll.contains(number) ? TRUE : FALSE);
            return;
        } 
		
        for (int i = 0; i < array.length; i++) {
            if (index == array[i]) {
                s.push(TRUE);
                return;
            }
        }
        
        s.push(FALSE);
    }
}
