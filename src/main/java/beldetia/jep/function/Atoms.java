/*
 * Pops a variable number of stack arguments, turns each one into an atom index, and pushes a
 * single string of one-based indices joined by hyphens.
 */
package beldetia.jep.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.MolAtom;

import java.util.Stack;

/** 
 * Converts a sequence of double, int or atom parameters into a string. 
 */
public class Atoms extends PostfixMathCommand {

    /** Constructor. */
    public Atoms() { numberOfParameters = -1; }

	/** Standard command. */
	public void run(Stack s) throws ParseException {	
        StringBuffer buffer = new StringBuffer();
        String separator = "";
		for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            // Arguments are popped last-first, so the string lists them in reverse call order. For
            // example, two arguments 2 and 5 pop as 5 then 2 and give "6-3".
            int index = getIndex(s.pop());
            buffer.append(separator + (index + 1));
            separator = "-";
		}
        s.push(new String(buffer));
	}    
    
    private static int getIndex(Object p) throws ParseException {
        if (p instanceof Number) return ((Number)p).intValue();
        // An atom is resolved through its parent molecule, while a Number is truncated by
        // intValue.
        if (p instanceof MolAtom) {
            MolAtom atom = (MolAtom)p;
            return atom.getParent().indexOf(atom);
        }
        throw new ParseException
            ("Invalid parameter type (should be int or MolAtom): " + p);
    }    
}
