/*
 * Runs a calculator plugin, created from its class and jar on first use, on a molecule and pushes
 * its result for expression evaluation. run sorts its arguments into pH, argument, result type,
 * local options, atom indices, molecule and atom, and merges the local options over the global
 * params. It then evaluates either one result or, for atomic results, one double per requested
 * atom. Each result is cached on the molecule under a getPID key, valid while the molecule's
 * grinvCC is unchanged, and multi-fragment molecules are split when the plugin cannot handle them.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.calculations.ConformerPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.calculations.MarkushEnumerationPlugin;
import beldetia.marvin.calculations.StereoisomerPlugin;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CxOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

public class Plugin extends ChemFunction {
	
	
	static class Data extends MoleculeData {
		private Object result = null;
		
		public Data(long grinvCC){
			super(grinvCC);
		}
		
		public void setResult(Object result){
			this.result = result; 
		}
		public Object getResult(){
			return result;
		}
	}
	
	
	private static final String lineSep = System.getProperty("line.separator");
	
	private String id = null;
	private String cl = null;
	private String jar = null;
	private Properties params = null;
	/**
	 * Reused across calls; localParams records the option string last applied, and it starts null
	 * so the first call always sets parameters.
	 */
	private transient CalculatorPlugin plugin = null;
	private String localParams = null;
	private Properties combinedParams = null;
	
	private String licenseEnvironment = "";
	
	
	

	
	public Plugin(String id, String cl, String jar, Properties params) {
		super(-1);
		this.id = id;
		this.cl = cl;
		this.jar = jar;
		this.params = params;
	}
	
	
	
	public void setLicenseEnvironment(String env){
		licenseEnvironment = env;
	}


	public void run(Stack stack) throws ParseException {

		Molecule mol = null;
		double pH = Double.NaN;
		String currentParams = "";
		String arg = null;
		String cacheKeyArg = null;
		String type = null;
		int index = -1;
		int[] indices = null;
		MolAtom atom = null;

		int numberCount = 0;
		ArrayList list = new ArrayList(curNumberOfParameters);
		for(int i = curNumberOfParameters-1; i >= 0; i--){
			Object param = stack.pop();
			list.add(param);
			if(param instanceof Number)
				numberCount++;
		}
		
		// Several numbers form an index list in call order; a single number is one atom index.
		if(numberCount > 1){
			indices = new int[numberCount];
		}

		int pos = 0;
		for(int i = curNumberOfParameters-1; i >= 0; i--){
			Object param = list.get(i);
			if(param == null){
				stack.push(NAN);
				return;
			}
			
			if(param instanceof String){
				String str = (String)param;
				try{
					// A numeric string is both the pH and the argument; a non-numeric one without
					// '-' or ',' is the local option string when it has ':' and the result type
					// otherwise; one with '-' or ',' becomes the argument.
					double d = Double.parseDouble(str);
					pH = d;
					arg = str;
				}catch(NumberFormatException e){
					if(str.indexOf("-") == -1 && str.indexOf(",") == -1){
						if(str.indexOf(":") != -1)
							currentParams = str;
						else
							type = str;
					}else
						arg = str;
				}
			}else if(param instanceof Number){
				if(numberCount==1)
					index = getInt(param);
				else
					indices[pos++] = getInt(param);
			}else if(param instanceof int[]){
				indices = (int[])param;
			}else if(param instanceof Molecule){
				mol = (Molecule)param;
			}else if(param instanceof MolAtom){
				atom = (MolAtom)param;
			}else
				throw new ParseException("Illegal argument: "+param);
		}

		
		try{
			if(plugin == null)
				plugin = CalculatorPlugin.create(cl,jar);
			plugin.setLicenseEnvironment(licenseEnvironment);
			if(!currentParams.equals(localParams)){
				combinedParams = getCombinedParams(params,currentParams);
				plugin.setParameters(combinedParams);
				localParams = currentParams;
			}
		}catch(PluginException e){
			throw new ParseException(e.toString());
		}


		if(plugin instanceof ConformerPlugin){
			if(arg == null)
				((ConformerPlugin)plugin).setMaxNumberOfConformers(100);
			else{
				// The argument's last character is dropped and the rest is parsed as the limit;
				// without an argument the limit is 100.
				try{
					((ConformerPlugin)plugin).setMaxNumberOfConformers(Integer.parseInt(arg.substring(0,arg.length()-1)));
				}catch(NumberFormatException e){
					throw new ParseException("Max number of conformers is not set properly: " + arg);
				}
			}
			arg = null;
		}
		if(plugin instanceof StereoisomerPlugin){
			if(arg != null){
				try{
					((StereoisomerPlugin)plugin).setMaxNumberOfStereoisomers(Integer.parseInt(arg.substring(0,arg.length()-1)));
				}catch(NumberFormatException e){
					throw new ParseException("Max number of stereoisomers is not set properly: " + arg);
				}
			}
			arg = null;
		}

		// Taken after the conformer and stereoisomer limits have used arg but before the pH step
		// clears it, so results at different pH values get separate cache entries.
		cacheKeyArg = arg;
		
		// The pH goes to the plugin only when the options set no ph, and it is NaN when no numeric
		// string was given; for these plugins arg is cleared so the pH is not read as a result
		// argument.
		if(combinedParams == null || combinedParams.getProperty("ph") == null){
			if(plugin instanceof MajorMicrospeciesAccessorPlugin){
				((MajorMicrospeciesAccessorPlugin)plugin).setpH(pH);
				arg = null;
			}else if(plugin instanceof MajorMicrospeciesPlugin){
				((MajorMicrospeciesPlugin)plugin).setpH(pH);
				arg = null;
			}else if(plugin instanceof TautomerizationPlugin){
				((TautomerizationPlugin)plugin).setpH(pH);
				arg = null;
			}
		}


		if(atom == null){
			if(indices == null && index == -1){
				Object param = callback("atom",null);
				if(param != null)
					index = getInt(param);
			}
			
			if(mol == null)
				mol = (Molecule)callback("mol",null);
			if(mol == null){
				stack.push(UNDECIDED);
				return;
			}
		}else{
			if(mol == null)
				mol = (Molecule)atom.getParent();
			index = mol.indexOf(atom);
		}


		// bit 1 of the result domain marks atomic properties
		boolean atomic = (type == null && (plugin.getResultDomain() & 1) != 0
				|| type != null && (plugin.getResultDomain(type) & 1) != 0); 
		


		// With no argument and no index, an index list or an atomic result widens the loop to
		// every listed atom or every atom, collecting doubles in r. Otherwise a single run is
		// made, at index 0 when no index was given.
		pos = index;
		int end = index + 1;
		double[] r = null;
		if(arg == null && index == -1){
			if(indices != null){
				if(indices.length > 0){
					end = indices.length;
					r = new double[end];
					pos = 0;
				}else{
					stack.push(new double[0]);
					return;
				}
			}else{
				if(atomic){
					end = mol.getAtomCount();
					r = new double[end];
					pos = 0;
				}
			}
		}
		
		
		// Atoms are looked up in a clone before it is split, so each position can find its
		// fragment and its index inside that fragment.
		boolean multi = atomic && !plugin.handlesMultiFragmentMolecules() && mol.getFragCount() > 1;
		Molecule[] frags = null;
		MolAtom[] atoms = null;
		Molecule frag = null;


		if(multi){
			atoms = new MolAtom[end];
			Molecule cmol = (Molecule)mol.clone();
			for (int i = 0; i < end; i++) {
				index = indices != null ? indices[i] : i;
				atoms[i] = cmol.getAtom(index);
			}
			frags = cmol.convertToFrags();
		}


		Object result = null;
		for(; pos < end; pos++){
			index = indices != null && pos != -1 ? indices[pos] : pos;

			Data data = null;
			String pid = null;
			if(isCached()){
				pid = getPID(index,cacheKeyArg,type,currentParams);
				data = (Data)mol.getPropertyObject(pid);
				long grinvCC = mol.getGrinvCC();
				// A valid hit for a single result is pushed at once; in array mode it fills its
				// slot and the loop moves on.
				if(data != null && data.getGrinvCC() == grinvCC){
					if(r == null){
						stack.push(data.getResult());
						return;
					}
					r[pos] = getDoubleResult(data.getResult());
					continue;
				}

				data = new Data(grinvCC);
			}


			if(frags != null && pos != -1){
				MolAtom a = atoms[pos];
				for (int i = 0; i < frags.length; i++) {
					if((index = frags[i].indexOf(a)) != -1){
						frag = frags[i];
						break;
					}
				}
			}else
				frag = mol;



			try{
				if(type != null && plugin instanceof logPPlugin)
					((logPPlugin)plugin).setUserTypes(type);
				
				// The index serves as the maximum structure count unless the options give max, and
				// the result is then read at index 0.
				if(plugin instanceof MarkushEnumerationPlugin){
					if(combinedParams == null || combinedParams.getProperty("max") == null){
						((MarkushEnumerationPlugin)plugin).setMaxStructureCount(index);
					}
					index = -1;
				}
				
				plugin.checkMolecule(frag);
				plugin.setMolecule(frag);
				plugin.run();
				// Without a type, the plugin's first result type is used and stays set for later
				// positions in this call.
				if(type == null)
					type = (String)plugin.getResultTypes()[0];
				if(arg == null){
					if(index == -1)
						index = 0;
					result = plugin.getResult(type,index);
					if(r != null)
						r[pos] = getDoubleResult(result);
				}else
					result = plugin.getResult(type,arg);
				
				// The entry goes on the molecule after the run, so that result molecules the
				// plugin clones from it do not carry it (an object property cannot be exported).
				if(data != null){
					data.setResult(result);
					mol.setPropertyObject(pid,data);
				}
			}catch(PluginException e){
				if(e.getErrorLevel() > 1)
					System.err.println("Error during expression evaluation:" + lineSep + e.getException());
				throw new ParseException(e.toString());
			}
		}
		
		stack.push(r != null ? r : result);
	}

	
	/**
	 * An empty local string returns the global params object itself; otherwise a copy is overlaid
	 * with each parsed option, so a local value replaces a global one of the same name.
	 */
	private static Properties getCombinedParams(Properties globalParams, String localParamsString){
		if(localParamsString.length() == 0)
			return globalParams;
		
		Properties combinedParams = (Properties)globalParams.clone();
		CxOptions co = new CxOptions(localParamsString);
		for(Iterator optionNameIt = co.optionNames(); optionNameIt.hasNext(); ){
			String name = (String)optionNameIt.next();
			String value = co.getStringValue(name);
			combinedParams.setProperty(name,value);
		}
		return combinedParams;
	}
	
	
	/**
	 * Only Double and Integer results can fill the double array; any other type raises a
	 * ParseException.
	 */
	private static double getDoubleResult(Object result) throws ParseException{
		if(result instanceof Double)
			return ((Double)result).doubleValue();
		else if(result instanceof Integer)
			return ((Integer)result).intValue();
		else
			throw new ParseException("Invalid plugin result type: " + result.getClass());
	}
	

	/**
	 * Null parts appear as "null", so calls that differ in index, argument, type or local options
	 * get distinct keys.
	 */
	private String getPID(int index, String arg, String type, String currentParams){
		return id + "(" + index + "," + arg + "," + type + "," + currentParams + ")"; 
	}
}
