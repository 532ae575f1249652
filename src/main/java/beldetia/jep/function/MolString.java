/*
 * Converts a molecule, or only the atoms listed in an int[] filter, into a string in the given
 * format, taking the molecule from the context when none is passed.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Molecule to string function
 */
public class MolString extends ChemFunction {
	
	
	public MolString() {
		super(-1);
	}

	public void run(Stack stack) throws ParseException {
		
		Molecule mol = null;
		String format = null;
		int[] filter = null;
		
		// Arguments are told apart by type, so their order does not matter.
		for(int i = curNumberOfParameters-1; i>=0; i--){
			Object param = stack.pop();
			if(param instanceof String)
				format = (String)param;
			else if(param instanceof Molecule)
				mol = (Molecule)param;
			else if(param instanceof int[])
				filter = (int[])param;
			else
				throw new ParseException("Illegal argument: "+param);
		}
		
		
		if(format == null)
			throw new ParseException("Format parameter is not set.");
		if(mol == null){
			mol =  (Molecule)callback("mol",null);
			if(mol == null)
				throw new ParseException("No input molecule.");
		}
		
		
		// A filtered call copies just the listed atoms into a new molecule and converts that copy.
		if(filter == null || filter.length == 0)
			stack.push(mol.toFormat(format));
		else{
			Molecule mol1 = new Molecule();
			mol.clonecopy(filter,mol1);
			stack.push(mol1.toFormat(format));
		}
	}
}
