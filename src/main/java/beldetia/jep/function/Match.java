/*
 * Evaluates a substructure match of a query against a target molecule and pushes a boolean (type
 * 0), a summed match count (type 1) or a count of non-overlapping hits (type 2). run sorts its
 * stack arguments into target, query, atom index and atom-map numbers. setQueryData turns the
 * query and map numbers into query atom indices to anchor, and removeRepetitions drops
 * symmetry-equivalent ones. Results are cached on the target, a fingerprint screen can answer
 * without a search, and the MolSearch is built once and reused. A query given as a string is
 * loaded once and kept for all later calls.
 */
package beldetia.jep.function;

import beldetia.jep.MatchFunction;
import beldetia.jchem.db.FingerprintHandler;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.IntVector;
import beldetia.util.SearchAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Match extends MatchFunction {
	
	
	/**
	 * Cache entry kept on the target molecule: result holds 1 for a match or the count, and stays
	 * 0 until set, so an unset type 0 entry reads as no match.
	 */
	static class Data extends MoleculeData {
		private int result = 0;
		

		public Data(long grinvCC) {
			super(grinvCC);
		}
		
		public void setMatched(boolean b){
			result = 1;
		}
		
		public boolean isMatched(){
			return result > 0;
		}
		
		public void setCount(int c){
			result = c;
		}
		
		public int getCount(){
			return result;
		}
	}
	
	
	private MolSearch searcher = null;
	/**
	 * Set only when the query came as a string; once non-null, run no longer rebuilds query,
	 * qindices or qfingerprint from its arguments.
	 */
	private String qstr = null;
	private Molecule query = null;
	/**
	 * Query atoms that are pinned one at a time to the target atom; null means they are rebuilt
	 * from all query atoms when needed.
	 */
	private int[] qindices = null;
	private int[] qfingerprint = null;
	private Standardizer standardizer = null;
	

	public Match(){
		super(null,0,null);
	}

	public Match(int type, SearchAttributes attributes) {
		super(null,type,attributes);
	}
	
	public void setStandardizer(beldetia.jep.Standardizer standardizer){
		this.standardizer = (Standardizer)standardizer;
	}
	

	
	public void run(Stack stack) throws ParseException {
		
		Molecule target = null;
		int index = -1;
		MolAtom atom = null;
		
		
		//arguments
		ArrayList list = new ArrayList(curNumberOfParameters);
		int argCount = 0;
		for (int i = curNumberOfParameters-1; i >= 0; i--) {
			Object param = stack.pop();
			
			if(param instanceof Molecule || param instanceof String)
				argCount++;
			
			if(param != null)
				list.add(param);
		}
		
		boolean qset = false;
		for (int i = list.size()-1; i >= 0 ; i--) {
			Object param = list.get(i);
			if(param instanceof Number){
				// Only a number before any query becomes the atom index; numbers after the query
				// stay in the list as atom-map numbers for setQueryData.
				if(!qset && index == -1){
					index = getInt(param);
					list.remove(i);
				}
			}else if(param instanceof Molecule){
				// With two molecule or string arguments the first molecule is the target; a single
				// one is the query and stays in the list.
				if(argCount == 2 && target == null){
					target = (Molecule)param;
					list.remove(i);
				}else
					qset = true;
			}else if(param instanceof MolAtom){
				atom = (MolAtom)param;
				list.remove(i);
			}else if(param instanceof String)
				qset = true;
		}
		
		
		// With a string query this is skipped, so later calls keep the first loaded query even if
		// they pass a different one.
		if(qstr == null){
			query = null;
			if(!list.isEmpty())
				setQueryData(list);
		}
		
		
		if(atom == null){
			if(target == null)
				target = (Molecule)callback("mol",null);
			if(index == -1){
				Object param = callback("atom",null);
				if(param != null)
					index = getInt(param);
			}
		}else{
			if(target == null)
				target = (Molecule)atom.getParent();
			index = target.indexOf(atom);
		}
		// A query from the context carries no map numbers, so qindices is cleared and later
		// rebuilt from all its atoms.
		if(query == null){
			query = (Molecule)callback("query",null);
			qindices = null;
		}
		
		
		Data data = null;
		// The cache key includes this function's identity and the atom index, and an entry is valid only while
		// the target's grinvCC is unchanged, so an edited molecule is searched again.
		if(isCached() && target != null){
			String mid = getMID(index);
			data = (Data)target.getPropertyObject(mid);
			long grinvCC = target.getGrinvCC();
			if(data != null && data.getGrinvCC() == grinvCC){
				switch(type){
					case 0: 
						stack.push(data.isMatched() ? TRUE : FALSE);
					break;
					
					case 1:
					case 2:
						stack.push(new Double(data.getCount()));
					break;
				}
				return;
			}
			
			// The fresh entry starts at 0 and is stored before the screen and search, so a call
			// that ends without setting it leaves a cached false or zero.
			data = new Data(grinvCC);
			target.setPropertyObject(mid,data);
		}
		
		
		
		// If any query fingerprint bit is missing from the target, no match is possible, so false
		// or 0 is pushed without a search.
		int[] tfingerprint = (int[])callback("fingerprint",target);
		if(tfingerprint != null){
			
			// A string query never changes, so its fingerprint is generated once and kept; other
			// queries get theirs from the context on each call.
			if(qstr != null){
				if(qfingerprint == null && fingerprintGenerator != null )
					qfingerprint = fingerprintGenerator.getFingerprint(query);
			} else{
				qfingerprint = (int[])callback("qfingerprint",query);
			}
			
			
			
			if(qfingerprint != null){
				if(!FingerprintHandler.targetContainsQuery(qfingerprint,tfingerprint)){
					stack.push(type == 0 ? FALSE : new Double(0));
					return;
				}else if(query == null || target == null){
					stack.push(UNDECIDED);
					return;
				}
			}
		}
		
		if(searcher == null){
			if(query == null)
				throw new ParseException("No query specified for match function.");
			
			searcher = new MolSearch();
			searcher.setLicenseEnvironment(licenseEnvironment);
			searcher.setStandardizer(standardizer,true,true);
			setSearchAttributes();
			searcher.setQuery(query);
		}else if(qstr == null){
			if(query == null)
				throw new ParseException("No query specified for match function.");
			searcher.setQuery(query);
		}
		
		if(target == null)
			throw new ParseException("No target specified for match function.");
		searcher.setTarget(target);
		
		
		int count = 0;
		try{
			// Each listed query atom is pinned to the target atom in turn: type 0 stops at the
			// first hit, type 1 adds the counts of all pins, type 2 stops once any pin matches,
			// giving 0 or 1.
			if(index != -1){
				if(qindices == null){
					qindices = new int[query.getAtomCount()];
					for (int i = 0; i < qindices.length; i++)
						qindices[i] = i;
					qindices = removeRepetitions(qindices,query);
				}
				for (int i = 0; i < qindices.length; i++) {
					searcher.clearMatch();
					searcher.addMatch(qindices[i],index);
				
					switch(type){
						case 0: 
							if(searcher.isMatching()){
								if(data != null)
									data.setMatched(true);
								stack.push(TRUE);
								return;
							}
							break;
							
						case 1:
							count += searcher.getMatchCount();
							break;
							
						case 2:
							if(searcher.isMatching())
								count = 1;
							break;
					}
					if(type == 2 && count > 0)
						break;
				}
			}else{
				switch(type){
					case 0:
						if(searcher.isMatching()){
							if(data != null)
								data.setMatched(true);
							stack.push(TRUE);
							return;
						}
						break;
						
					case 1:
						count += searcher.getMatchCount();
						break;
						
					case 2:
						// count disjoint occurrences by searching with growing copies of the query
						Molecule q = null;
						// Each round fuses one more copy of the query, so the k-th search needs k
						// copies at once; with three separate occurrences, searches with 1, 2 and
						// 3 copies succeed, 4 fails, and count is 3.
						while(searcher.isMatching()){
							count++;
							if(q == null)
								q = query.cloneMolecule();
							q.fuse(query.cloneMolecule());
							searcher.setQuery(q);
						}
						if(q != null)
							searcher.setQuery(query);
						break;
				}
			}
		}catch(SearchException e){
			throw new ParseException(e.toString());
		}
		
		
		switch(type){
			case 0:
				stack.push(FALSE);
				break;
				
			case 1:
			case 2:
				if(data != null)
					data.setCount(count);
				stack.push(new Double(count));
				break;
		}
	}
	
	
	/**
	 * Takes the first molecule or string in call order as the query and reads the remaining
	 * arguments as atom-map numbers. Query atoms carrying one of those maps become qindices; with
	 * no maps or no atom matching them, every query atom is used. Without a molecule or string,
	 * nothing changes.
	 */
	private void setQueryData(List list) throws ParseException{
		int size = list.size();
		if(size == 0)
			return;
		
		try{
			for(int i = size-1; i >= 0; i--){
				Object q = list.get(i);
				if(q instanceof Molecule){
					query = (Molecule)q;
					list.remove(i);
					break;
				}else if(q instanceof String){
					qstr = (String)q;
					query = ConfigTools.getQueryMolecule((String)q,null,dir);
					list.remove(i);
					break;
				}
			}
			
			if(query == null)
				return;
			
			size--;
			qindices = null;
			
			int[] qmaps = null;
			if(size > 0){
				qmaps = new int[size];
				for (int j = 0; j < size; j++) {
					qmaps[j] = getInt(list.get(j));
				}
				IntVector qatoms = new IntVector(size);
				for(int j = query.getAtomCount()-1; j >= 0; j--){
					if(isQueryAtom(query.getAtom(j),qmaps))
						qatoms.addElement(j);
				}
				
				if(!qatoms.isEmpty())
					qindices = qatoms.toArray();
			}
			
			if(qindices == null){
				qindices = new int[query.getAtomCount()];
				for (int i = 0; i < qindices.length; i++) {
					qindices[i] = i;
				}
			}
			qindices = removeRepetitions(qindices,query);
		}catch(IOException e){
			throw new ParseException(e.toString());
		}
	}
	
	
	private void setSearchAttributes(){
		if(attributes != null){
			MolSearchOptions mso = searcher.getSearchOptions();
			mso.setStereoSearch(attributes.isStereoSearch());
			mso.setDoubleBondStereoMatchingMode(attributes.getDoubleBondStereoMatchingMode());
			mso.setSubgraphSearch(attributes.isSubgraphSearch());
			boolean exact = attributes.isExactAtomMatching(); 
			if(exact){
				mso.setRadicalMatching(MolSearchOptions.RADICAL_MATCHING_EXACT);
				mso.setChargeMatching(MolSearchOptions.CHARGE_MATCHING_EXACT);
				mso.setIsotopeMatching(MolSearchOptions.ISOTOPE_MATCHING_EXACT);
			}else{
				mso.setRadicalMatching(MolSearchOptions.RADICAL_MATCHING_DEFAULT);
				mso.setChargeMatching(MolSearchOptions.CHARGE_MATCHING_DEFAULT);
				mso.setIsotopeMatching(MolSearchOptions.ISOTOPE_MATCHING_DEFAULT);
			}
			mso.setExactQueryAtomMatching(exact);
			mso.setExactStereoMatching(attributes.isExactStereoMatching());
			searcher.setSearchOptions(mso);
		}
	}
	
	
	
	/**
	 * Keeps the first index, then each index whose graph invariant differs from all earlier ones;
	 * for invariants 5, 7, 5 on indices 0, 1, 2 the result is 0, 1.
	 */
	private static int[] removeRepetitions(int[] qindices, Molecule query){
		if(qindices.length <= 1)
			return qindices;
		
		int[] grinv = new int[query.getAtomCount()];
		query.getGrinv(grinv);
		IntVector v = new IntVector(qindices.length);
		v.addElement(qindices[0]);
		for(int i = 1; i < qindices.length; i++){
			if(!isRepeatedGrinv(i,qindices,grinv))
				v.addElement(qindices[i]);
		}
		return v.toArray();
	}
	
	
	private static boolean isRepeatedGrinv(int t, int[] qindices, int[] grinv){
		int gi = grinv[qindices[t]];
		for(int i = t-1; i >= 0; i--){
			if(grinv[qindices[i]] == gi)
				return true;
		}
		return false;
	}
	
	
	
	private static boolean isQueryAtom(MolAtom atom, int[] qmaps){
		if(qmaps == null)
			return true;
		
		int map = atom.getAtomMap();
		for (int i = 0; i < qmaps.length; i++) {
			if(map == qmaps[i])
				return true;
		}
		return false;
	}
	
	
	
	/**
	 * The index is -1 when no atom was given, so whole-molecule and per-atom results get separate
	 * entries.
	 */
	private String getMID(int index){
		return "JEP_MATCH(" + System.identityHashCode(this) + "," + index + ")"; 
	}
}
