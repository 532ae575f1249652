/*
 * Pops a variable number of arguments and pushes an int array holding them in call order. Each
 * atom becomes its index in its parent molecule, and every other value is converted by
 * ChemFunction.getInt.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.MolAtom;

import java.util.Stack;

/** Converts a sequence of double, int or atom parameters into an int array. */
public class IntArray extends PostfixMathCommand {

    /** Constructor. */
    public IntArray() {
        numberOfParameters = -1;
        curNumberOfParameters = -1;
    }

    /** Standard command. */
    public void run(Stack s) throws ParseException { 
        int[] array = new int[curNumberOfParameters];
        // Filling from the end keeps call order, since the last argument is popped first.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof MolAtom) {
                MolAtom atom = (MolAtom)p;
                array[i] = atom.getParent().indexOf(atom);
            } else {
                array[i] = ChemFunction.getInt(p);
            }
        }
        s.push(array);
    }
}
