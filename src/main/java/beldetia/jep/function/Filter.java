package beldetia.jep.function;

import org.nfunk.jep.ParseException;
import beldetia.util.IntVector;

/**
 * Returns the integer array of all atoms of the target molecule 
 * for that the filtering functor expression is true.
 */
public class Filter extends AtomEvaluatorFunction {

    protected AtomEvaluatorFunction newInstance() {
        return new Filter();
    }

	/**
	 * Returns the indices of atoms whose condition is true, in evaluation order; no match gives an
	 * empty array.
	 */
	protected Object evaluate() throws ParseException {
        IntVector result = new IntVector();
        int size = (atoms != null) ? 
            atoms.length : target.getAtomCount();
        for (int i = 0; i < size; i++) {
            int atom = (atoms != null) ? atoms[i] : i;
            innerContext.setAtom(atom);
            if (innerJEP.evaluate_boolean(innerContext)) 
                result.addElement(atom);
        }
        return result.toArray();
	}
}
