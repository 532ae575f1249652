package beldetia.sss.search;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Compares data sgroups of a pair of molecules.
 * When comparing two molecules, all non-ignored data sgroups are collected from each.
 * When checking the two atoms for containment, data sgroups containing the respective
 * atom are compared based on the "checking mode".
 * In exact mode all data fields correspond to the exact data field in the other
 * molecule (field name, field value and query operator). In general mode,
 * the data fields are treated as query features (e.g. target molecule can contain
 * value 5 in the field of interest if query molecule corresponds to 5 (or <6) / between 4 and 6 / contains 5 / like %5 and so on.
 * Different prefixes can be associated to the comparison mode.
 */
public class DataSgroupComparator extends MolComparator {

    /**
     * data fields are ignored, every atom pair is compatible
     */
    private static final int IGNORE = 0;
    /**
     * data fields are treated as query features
     */
    private static final int	GENERAL = 1;
    /**
     * data fields are matched exactly
     */
	private static final int	EXACT = 2;
    
    /**
     * Cached data sgroup lists are rebuilt lazily in compareAtoms only while one of these flags is
     * set; any setter that changes what is collected must set the matching flag.
     */
    private boolean dirtyPrefixes = true;
    private boolean dirtyQuery = true;
    private boolean dirtyTarget = true;
    /**
     * Equal to the sizes of qComparedDataSgroups and tComparedDataSgroups after initialiseSgroups,
     * since collectSgroupsToCompare counts exactly what it adds.
     */
    private int	sgqno, sgtno; // number of data sgroups in query molecule and target
    private boolean[] foundQuerySgroupInTarget; // does the query mol contain a data sgroup with field name that exists in the target?
 	private int mode = IGNORE;
 	private String[] prefixesToCheck = null; // contains those prefixes based on which the data sgroups are compared
 	
 	ArrayList<DataSgroup> qComparedDataSgroups;
 	ArrayList<DataSgroup> tComparedDataSgroups;
    ArrayList<ArrayList<Integer>> qDataSgroupsForAtoms;
    ArrayList<ArrayList<Integer>> tDataSgroupsForAtoms;
 	
    public DataSgroupComparator() {
    	
    }
    
    public DataSgroupComparator(int matchMode, String sgNamePrefixes) {
    	setCheckMode(matchMode);
    	setPrefixes(sgNamePrefixes);
    }

    public DataSgroupComparator(String sgNamePrefixes) {
    	setPrefixes(sgNamePrefixes);
    }

    /**
	 * @param value the mode to set
	 */
	public void setCheckMode(final int value) {
		if(value != IGNORE && value != GENERAL && value != EXACT) {
			throw new IllegalArgumentException("Illegal value of data sgroup comparison mode: " + value);
		}
        this.mode = value;
	}


	/**
	 * @param prefixes the prefixes to set
	 */
	public void setPrefixes(final String prefixes) {
		// A null or empty string clears the filter, so every data sgroup is compared; "a,b" gives
		// two prefixes, matched case-insensitively in isPrefixOK.
		if(prefixes != null && !prefixes.equals("")) {
			prefixesToCheck = prefixes.split(",");
		} else {
			prefixesToCheck = null;
		}
		dirtyPrefixes = true;
	}

	@Override
	public void setQuery(final Molecule _query) {
		super.setQuery(_query);
		dirtyQuery = true;
	}


	@Override
	public void setTarget(final Molecule _target) {
		super.setTarget(_target);
		dirtyTarget = true;
	}

	

    /**
     * Are all the data sgroups in the given lists have a matching counterpart?
     * A data sgroup "q" is matched by the data field "t" if field names are equal
     * and q.op corresponds to t.data.
     * @param queryList
     * @param targetList
     * @param isExactComparison
     * @return do the lists correspond to each other
     */
	public static boolean areCompatibleLists(final ArrayList<DataSgroup> queryList, final ArrayList<DataSgroup> targetList, final boolean isExactComparison) {
		return isMatching(null, null, queryList, targetList, (isExactComparison ? EXACT : GENERAL), null);
	}

	@Override
	public boolean compareAtoms(final int q, int t) {
		// IGNORE never builds the sgroup caches, so every atom pair is compatible without touching
		// the molecules.
		if(mode == IGNORE) return true;
		
		// The flags are cleared only after initialiseSgroups returns, so an exception there leaves
		// the caches marked stale for the next call.
		if(dirtyPrefixes || dirtyQuery || dirtyTarget) { // general initialisation if something has been changed
			initialiseSgroups();
			dirtyPrefixes = false;
			dirtyQuery = false;
			dirtyTarget = false;
		}
		
		// Atom indices are mapped back to original molecule indices because the per-atom lists are
		// indexed by position in the query and target molecules.
		return isMatching(
				qDataSgroupsForAtoms.get(getOrigQueryAtom(q)), 
				tDataSgroupsForAtoms.get(getOrigTargetAtom(t)),
				qComparedDataSgroups, tComparedDataSgroups, mode, foundQuerySgroupInTarget);
	}
	

	private static boolean isMatching(final ArrayList<Integer> qsg, final ArrayList<Integer> tsg, final ArrayList<DataSgroup> qdg, final ArrayList<DataSgroup> tdg, final int compareMode, final boolean[] queryExistsInTarget) {
		// Null atom lists mean whole-list comparison, as used by areCompatibleLists;
		// queryExistsInTarget is then never read, so it may be null too.
		boolean compareWholeLists = (qsg == null || tsg == null);
		int qsize = compareWholeLists ? qdg.size() : qsg.size();
		int tsize = compareWholeLists ? tdg.size() : tsg.size();
		ArrayList<Integer> matchedTarget = new ArrayList<Integer>();
		// 1) check query
		for (int i = 0; i < qsize; i++) {
			// A query sgroup whose field name occurs nowhere in the target fails at once, before
			// any per-atom search.
			if(!compareWholeLists && !queryExistsInTarget[qsg.get(i)]) return false; // data sgroups belonging to q missing from t
			boolean match = false;
			for (int j = 0; j < tsize; j++) {
				if(compareWholeLists ? checkMatch(qdg.get(i), tdg.get(j), compareMode) : checkMatch(qdg.get(qsg.get(i)), tdg.get(tsg.get(j)), compareMode)) {
					matchedTarget.add(j);
					match = true;
					break;
				}
			}
			if(!match) return false;
		}
		// GENERAL only requires each query sgroup to be satisfied; unmatched target sgroups are
		// allowed. EXACT continues to require the reverse direction too.
		if(compareMode == GENERAL) return true;
		// 2) check target (t has been stored in matchedTarget)
		
		for (int i = 0; i < tsize; i++) {
			// matchedTarget holds target positions from step 1, so those are skipped here; the
			// indices added in this loop are target positions already passed and skip nothing.
			if(matchedTarget.contains(i)) continue;
			boolean match = false;
			for (int j = 0; j < qsize; j++) {
				if(compareWholeLists ? checkMatch(qdg.get(j), tdg.get(i), compareMode) : checkMatch(qdg.get(qsg.get(j)), tdg.get(tsg.get(i)), compareMode)) {
					matchedTarget.add(i);
					match = true;
					break;
				}
			}
			if(!match) return false;
		}
		return true;
	}
	
	/**
	 * Compares the given data fields.
	 * If the compare mode is EXACT, q corresponds to the molecule property and t is the target mol. property.
	 * Otherwise q is query feature and t is a feature in the target.
	 * @param q
	 * @param t
	 * @param compareMode
	 * @return do the data fields match
	 */
	private static boolean checkMatch(final DataSgroup q, final DataSgroup t, final int compareMode) {
		// Field names must agree, ignoring case, in every mode before data or operators are
		// considered.
		if(!q.getFieldName().equalsIgnoreCase(t.getFieldName())) {
			return false;
		}
		String qdata = q.getData();
		String tdata = t.getData();
		String qop = q.getQueryOp();
		String top = t.getQueryOp();
		switch(compareMode) {
			case GENERAL:
				// A missing operator means plain equality, ignoring case; qdata must then be
				// non-null or this throws.
				if(qop == null || qop.equalsIgnoreCase("=")) return qdata.equalsIgnoreCase(tdata); // in this field a fixed value is expected
				if(qop.equalsIgnoreCase("contains")) return tdata.contains(qdata);
				if(qop.equalsIgnoreCase("like")) return Pattern.matches(likeConversion(qdata), tdata);
				// Example: qdata "4 6" with tdata "5" matches because 4 <= 5 <= 6; fewer than two
				// numbers or any non-number yields false through the catch.
				if(qop.equalsIgnoreCase("between")) { // assume that qdata contains 2 numbers and tdata one
					String[] qd = qdata.trim().split("\\s");
					try {
						double qd1 = Double.parseDouble(qd[0]);
						double qd2 = Double.parseDouble(qd[1]);
						double td = Double.parseDouble(tdata.trim());
						return qd1 <= td && qd2 >= td;
					} catch(Exception e) {
						return false;
					}
				} else {
					// at this point assume that qdata and tdata contains one number
					double qd = 0, td = 0;
					try {
						qd = Double.parseDouble(qdata.trim());
						td = Double.parseDouble(tdata.trim());
					} catch(Exception e) { // at least one of them is not a number, return false
						return false;
					}
					// Comparisons read target against query value: operator "<" with qdata 6
					// matches tdata 5.
					if(qop.equalsIgnoreCase("<")) return td < qd;
					if(qop.equalsIgnoreCase(">")) return td > qd;
					if(qop.equalsIgnoreCase("<=")) return td <= qd;
					if(qop.equalsIgnoreCase(">=")) return td >= qd;
					// Inequality uses a tolerance, so values closer than 1e-18 count as equal.
					if(qop.equalsIgnoreCase("<>")) return Math.abs(qd - td) > 1e-18;
				}
				// An unknown operator with numeric data falls through to the final false.
				break;
				
			case EXACT:
				// Both data and operator must agree, ignoring case, with null only equal to null.
				return ((qdata == null) ? tdata == null : (tdata != null && qdata.equalsIgnoreCase(tdata))) && ((qop == null) ? (top == null) : (top != null && qop.equalsIgnoreCase(top)));
			default:
				break;
		}
		return false;		
	}
	
	
	
	/**
	 * Collects all non-ignored data sgroups that take part in the comparison process.
	 */
	private void initialiseSgroups() {
		int qac = query.getAtomCount();
		int tac = target.getAtomCount();
		// Only the side whose inputs changed is rebuilt; a prefix change invalidates both.
		if(dirtyPrefixes || dirtyQuery) {
			qComparedDataSgroups = new ArrayList<DataSgroup>();
			qDataSgroupsForAtoms = new ArrayList<ArrayList<Integer>>();
			initArrayArrayList(qac, qDataSgroupsForAtoms);
            sgqno = collectSgroupsToCompare(query, qComparedDataSgroups);
            for (int i = 0; i < qComparedDataSgroups.size(); i++) {
                for (int j = 0; j < qac; j++) {
                    // An atom may belong to several sgroups, so each per-atom list can hold
                    // several sgroup indices, in collection order.
                    if (qComparedDataSgroups.get(i).hasAtom(query.getAtom(j))) {
                    	qDataSgroupsForAtoms.get(j).add(i);
                    }
                }                
            }
		}

		if(dirtyPrefixes || dirtyTarget) {
			tComparedDataSgroups = new ArrayList<DataSgroup>();
			tDataSgroupsForAtoms = new ArrayList<ArrayList<Integer>>();
			initArrayArrayList(tac, tDataSgroupsForAtoms);
            sgtno = collectSgroupsToCompare(target, tComparedDataSgroups);
            for (int i = 0; i < tComparedDataSgroups.size(); i++) {
                for (int j = 0; j < tac; j++) {
                    if (tComparedDataSgroups.get(i).hasAtom(target.getAtom(j))) {
                    	tDataSgroupsForAtoms.get(j).add(i);
                    }
                } 
            }
		}
        // Always recomputed because it depends on both sides, even if only one changed.
        foundQuerySgroupInTarget = new boolean[sgqno];
        for (int i = 0; i < sgqno; i++) {
        	for (int j = 0; j < sgtno; j++) {
				if(qComparedDataSgroups.get(i).getFieldName().equalsIgnoreCase(tComparedDataSgroups.get(j).getFieldName())) {
					foundQuerySgroupInTarget[i] = true;
					break;
				}
			}
		}
	}
	
	
	/**
     * Returns the number of non-ignored data sgroups, and stores them in <b>al</b>.
	 * @param mol the molecule, whose data sgroups will be stored
	 * @param al will contain all non-ignored data sgroups from <b>mol</b> 
	 * @return the number of non-ignored data sgroups
	 */
	private int collectSgroupsToCompare(final Molecule mol, final ArrayList<DataSgroup> al) {
		int counter = 0;
        int sgc = mol.getSgroupCount();
        for (int i = 0; i < sgc; i++) {
            Sgroup sg = mol.getSgroup(i);
            // type 10: data sgroup
            if (sg.getType() == 10 && isPrefixOK(((DataSgroup)sg).getFieldName())) {
                al.add((DataSgroup) sg);
                counter++;
            }
        }
        return counter;
	}
	
	
	private void initArrayArrayList(final int n, final ArrayList<ArrayList<Integer>> aal) {
		for (int i = 0; i < n; i++) {
			aal.add(new ArrayList<Integer>());
		}
	}
	
	
	/**
	 * Checks whether the given field name contains the required prefixes to create comparison.
	 * @param fieldName
	 * @return is a prefix for the given field name
	 */
	private boolean isPrefixOK(final String fieldName) {
		if(prefixesToCheck == null) return true;
		for (int i = 0; i < prefixesToCheck.length; i++) {
			// A prefix match is case-insensitive; "NaMe" passes the prefix "name".
			if(fieldName.toLowerCase().startsWith(prefixesToCheck[i].toLowerCase())) return true;
		}
		return false;
	}
	

	
	private static final char[] escapedChars = new char[] {
  		'\\', '(', ')', '[', ']', '{', '}', '^', '-', '$', '|', '?', '*', '+', '.'
  	};
    /**
     * "like" string conversion
     * @param in input string
     * @return corresponds to regex
     */
    private static String likeConversion(final String in) {
    	String ret = escape(in);
    	if(!ret.startsWith("%")) ret = "^" + ret;
    	if(!ret.endsWith("%")) ret += "$";
        // "%" becomes ".*" and "_" becomes "."; an anchor is added only where the pattern does not
        // already start or end with "%". Example: "ab%" gives "^ab.*".
        return ret.replace("%", ".*").replace("_", ".");
    }
    /**
     * Backslash is escaped first so the backslashes added for later characters are not escaped
     * again.
     */
    private static String escape(String in) {
    	for(int i = 0; i<escapedChars.length; i++) {
    		in = escape0(in, escapedChars[i]);
    	}
    	return in;
    }
    private static String escape0(final String in, final char what) {
    	int where = in.indexOf(what);
    	if(where >= 0) {
    		// Recursion escapes every occurrence; one level per occurrence of the character.
    		return in.substring(0, where) + "\\" + what + escape0(in.substring(where+1), what);
    	}
    	return in;
    }

}
