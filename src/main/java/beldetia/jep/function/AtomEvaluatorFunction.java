package beldetia.jep.function;

import beldetia.jep.ChemJEP;
import beldetia.jep.EvaluatorFunction;
import beldetia.jep.context.AtomContext;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Base class for atom evaluator functions with a single filtering condition
 * for atoms.
 */
public class AtomEvaluatorFunction extends EvaluatorFunction {

    /** Inner JEP for filtering condition. */
    protected ChemJEP innerJEP = null;

    /** Inner context (for atom filtering JEP). */
    protected AtomContext innerContext = new AtomContext();

    /** Current target molecule. */
    protected Molecule target = null;

    /** Evaluation order of atoms. */
    protected int[] atoms = null;

    /** Current computational argument. */
    protected Object arg = null;


    ////////////////////////////////////////////////////////////////////


    /** Constructor. */
    public AtomEvaluatorFunction() {
        // A parameter count of -1 accepts any number of arguments; the actual count arrives in
        // curNumberOfParameters.
        super(-1);
    }

    /**
     * Subclasses override this so getFunction copies keep the subclass type and its evaluate().
     */
    protected AtomEvaluatorFunction newInstance() {
        return new AtomEvaluatorFunction();
    }


    ////////////////////////////////////////////////////////////////////


    protected Object evaluate() throws ParseException {
        int size = (atoms != null) ? 
            atoms.length : target.getAtomCount();
        double[] result = new double[size];
        for (int i = 0; i < size; i++) {
            int atom = (atoms != null) ? atoms[i] : i;
            innerContext.setAtom(atom);
            result[i] = innerJEP.evaluate_double(innerContext);
        }
        return result;
    }


    ////////////////////////////////////////////////////////////////////


    /** Standard command. */
    public void run(Stack s) throws ParseException {	
        int n = 0;
        int c = curNumberOfParameters - 1;
        ArrayList list = new ArrayList(curNumberOfParameters);
        for (int i = c; i >= 0; i--) {
            Object p = s.pop();
            if (p instanceof Molecule) {
                target = (Molecule)p;
            } else {
                list.add(p);
                // Counts the slots needed in atoms; the last non-molecule argument is never
                // counted as a Number, which leaves room for a trailing computational number.
                if (list.size() > 1 && p instanceof Number || p instanceof MolAtom)
                    n++;
            }
        }

        // Falls back to the 'mol' variable only when no Molecule argument was given.
        if (target == null) target = (Molecule)callback("mol", null);
        if (n > 0) atoms = new int[n];

        // determining arguments
        int t = 0;
        String condition = null;
        // Walks list backwards, so arguments are read in their written order; index 0 is the last
        // argument.
        for (int i = list.size() - 1; i >= 0; i--) {
            Object p = list.get(i);
            if (i > 0 && p instanceof Number) {
                // An int[] argument later in the list replaces this array, losing indices already
                // stored.
                atoms[t++] = getInt(p);
            } else if (p instanceof MolAtom) {
                MolAtom atom = (MolAtom)p;
                // Without any molecule, the parent of the first atom argument becomes the target.
                if (target == null) target = (Molecule)atom.getParent();
                int index = target.indexOf((MolAtom)p);
                if (index == -1) throw new ParseException
                    ("atom parameter does not belong to the target molecule");
                atoms[t++] = index;
            } else if (p instanceof int[]) {
                atoms = (int[])p;
            } else if (p instanceof String) {
                condition = (String)p;
            } else if (arg == null) {
                arg = p;
            } else throw new ParseException("Illegal argument: " + p);
        }

        // Without a molecule the result cannot be computed, so UNDECIDED is pushed rather than an
        // error raised.
        if (target == null) { //in case of missing callback with 'mol' token
            atoms = null;
            arg = null;
            s.push(UNDECIDED);
            return;
        }
        if (condition == null) 
            throw new ParseException("No filtering condition specified.");

        // The condition is compiled once and cached; later calls on this instance reuse it even if
        // the condition string differs.
        if (innerJEP == null) innerJEP = compile(condition, AtomContext.class);
        innerContext.setMolecule(target);
        // the following line sets up the contexts of the inner variables
        Object result = evaluate();
        // Fields are reset after each call so a later call starts without leftover target, atoms
        // or arg.
        innerContext.setMolecule(null);

        target = null;
        atoms = null;
        arg = null;
        s.push(result);
    }

    /** Returns a new instance with the same JEP and evaluator. */
    public PostfixMathCommandI getFunction() {
        AtomEvaluatorFunction fun = newInstance();
        fun.setJEP(getJEP());
        fun.setEvaluator(getEvaluator());
        return fun;
    }
}
