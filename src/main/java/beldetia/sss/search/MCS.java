package beldetia.sss.search;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFrame;

/**
 * A simple wrapper which performs Maximum Common Substructure search.<br>
 * The common substructure of two structures is a third structure which matches with the two
 * searched structures.
 * The search algorithm can be selected with the parameter of the {@link #setMode(int) setMode} method:
 * <ul>
 * <li>If the exact solution is needed, use {@link #MODE_EXACT MODE_EXACT}.
 * <li>{@link #MODE_FAST MODE_FAST} applies heuristics to speed up the search.
 * <li>If {@link #MODE_FAST MODE_FAST} is not fast enough use {@link #MODE_TURBO MODE_TURBO}.
 * </ul>
 */
public class MCS {
    /** Default minimum size of the common substructure */
    public static final int DEFAULT_MIN_COMMON_SIZE = 9;
    /** Exact search mode */
    public static final int MODE_EXACT = 1;
    /** The turbo search mode */
    public static final int MODE_TURBO = 3;
    /** The fast search mode */
    public static final int MODE_FAST = 2;

    private Molecule queryOrig;
    private Molecule targetOrig;
    private beldetia.marvin.modules.MCS css = null;

    /**
     * Constructor.
     */
    public MCS() {
        css = new beldetia.marvin.modules.MCS();
    }

    /**
     * Sets the query molecule.
     * @param query the query molecule
     */
    public void setQuery(Molecule query) {
        queryOrig = query;
        css.setQuery(query);    
    }

    /**
     * Sets the targeted molecule to be searched.
     * @param target the target molecule.
     */
    public void setTarget(Molecule target) {
        targetOrig = target;
        css.setTarget(target);
    }

    /**
     * This setting controls that the searched common fragmets should consist
     * of at least as many atoms as <code>minMCSsize</code> specifies.
     * @param minMCSsize defines the minimum required size of MCS
     * @see #getResultSize()
     */
    public void setMinimumCommonSize(int minMCSsize){css.setMinimumCommonSize(minMCSsize);}

    /**
     * Gives the possibility to ignore the atom type when searching the mcs of two molecules.
     * @param ignore if true the atom type will be ignored during the search
     * @see #setDontBreakRingBonds(boolean dontBreakRingBond)
     */
    public void setIgnoreAtomType(boolean ignore){css.setIgnoreAtomType(ignore);}

    /**
     * Sets query molecule to the first parameter, the target molecule to the second parameter.
     * @param query the query molecule
     * @param target the target molecule
     */
    public void setMolecules(Molecule query, Molecule target){
        targetOrig = target;
        queryOrig = query;
        css.setMolecules(query, target);
    }

    /**
     * Gives the possibility to ignore the charge when searching the mcs of two molecules.
     * @param ignore if true the charge will be ignored during the search
     * @see #setDontBreakRingBonds(boolean dontBreakRingBond)
     */
    public void setIgnoreCharge(boolean ignore){css.setIgnoreCharge(ignore);}

    /**
     * Gives the possibility to ignore the hybridization when searching the mcs of two molecules.
     * @param ignore if true the hybridization will be ignored during the search
     * @see #setDontBreakRingBonds(boolean dontBreakRingBond)
     */
    public void setIgnoreHybridization(boolean ignore){css.setIgnoreHybridization(ignore);}

    /**
     * Gives the possibility to ignore the isotops when searching the mcs of two molecules.
     * @param ignore if true the isotopes will be ignored during the search
     * @see #setDontBreakRingBonds(boolean dontBreakRingBond)
     */
    public void setIgnoreIsotopes(boolean ignore){css.setIgnoreIsotopes(ignore);}

    /**
     * Gives the possibility to ignore the bond types in the matching process.
     * @param ignore if true the bond type will be ignored during the search
     * @see #setDontBreakRingBonds(boolean dontBreakRingBond)
     */
    public void setIgnoreBondType(boolean ignore){css.setIgnoreBondType(ignore);}

    /**
     * This method has no effect.
     */
    public void setIgnoreQueryProperties(boolean ignore){}

    /**
     * This proeperty sets whether to allow mcs solutions which destroy rings.  If it is set to
     * true, then the result will not break any ring bonds in the query and target
     * molecules.
     * @param dontBreakRingBond if true no ring bond will be destroyed
     */
    public void setDontBreakRingBonds(boolean dontBreakRingBond){css.setDontBreakRingBonds(dontBreakRingBond);}

    /**
     * This method has no effect.
     */
    public void setMCSMode(boolean mcsMode){}

    /**
     * This method has no effect.
     */
    public void setMCESMode(boolean mcesMode){}

    /**
     * This method has no effect.
     */
    public void setSSSMode(boolean sssMode){}

    /**
     * <code>mode</code> could be {@link #MODE_EXACT MCS.MODE_EXACT}, {@link #MODE_FAST MCS.MODE_FAST} or
     * {@link #MODE_TURBO MCS.MODE_TURBO}
     * @param mcsMode the mode integer constant
     * @see #getResultSize()
     */
    public void setMode(int mcsMode){css.setMode(mcsMode);}
    /**
     * Switches the search to {@link #MODE_TURBO MODE_TURBO}.
     * The value of <code>fastSearch</code> is not used.
     * @param fastSearch not used
     * @see #setMode(int)
     */
    public void setFastSearch(boolean fastSearch) {
        css.setMode(MODE_TURBO);
    }

    /**
     * Search the MCS of the two molecules
     *
     * @return <code>true</code> if search in one of the solutions was successful
     */

    public boolean search() {
        return css.search();
    }

    /**
     * Searches the first solution
     *
     * @return <code>true</code> if search in one of the solutions was successful
     */

    public boolean findFirst() {
        return css.findFirst();
    }

    /**
     * Searches the next solution
     *
     * @return <code>true</code> if search in one of the solutions was successful
     */

    public boolean findNext() {
        return css.findNext();
    }

    /**
     * Returns the result MCS mapping between query and target molecules.
     * Position in result array represents the index of the query atom
     * (method returns the result value after search is done).
     * Value under the index in result array shows the index of the matched target atom.
     * If the position of the array has value of -1,
     * it means that it doesn't correspond to anything in the target molecule.
     *
     * @return Maping in the form of array between query and target
     */
    public int[] getResult() {
        return css.getResult();
    }

    /**
      * The number represents MCS in terms of atoms for results found up to now.
      *
      * @return the number of atoms in the MCS found up to now.
      * @see #setMinimumCommonSize(int minMCSsize)
      */
    public int getResultSize() {
        return css.getResultSize();
    }

    /**
     * Returns result smiles in terms of query atoms.
     *
     * @param unique the unique smiles flag
     * @return the smiles representation of the matching part of the query molecules
     */
    public String getResultAsSmiles(boolean unique) {
        return css.getResultAsSmiles(unique);
    }

    /**
     * Returns result as molecule in terms of query atoms.
     *
     * @return the matching part of the query molecule
     */
    public Molecule getResultAsMolecule() {
        return css.getResultAsMolecule();
    }

    /**
     * Returns the indices of the aligning atoms of the query molecule with respect to the MCS.
     * @return the indexes
     */
    public int[] getResultQueryAtoms(){
        return css.getResultQueryAtoms();
    }

    /**
     * Returns the indices of the aligning atoms of the target molecule with respect to the MCS.
     * @return the indexes
     */
    public int[] getResultTargetAtoms(){
        return css.getResultTargetAtoms();
    }

    /**
     * Returns the aligning bond of the query molecule with respect to the MCS and according to the
     * {@link #setIgnoreBondType(boolean ignore) bondtype setting}.
     * @return the list of the matched bonds
     */
    public MolBond[]  getResultQueryBonds() {
        // Bond tables of the molecules passed to setQuery, setTarget or setMolecules; a null query
        // or target here throws a NullPointerException, so one of those setters must be called
        // before this method.
        int[][] queryBTab = queryOrig.getBtab();
        int[][] targetBTab = targetOrig.getBtab();
        int[] qa = getResultQueryAtoms();
        int[] ta = getResultTargetAtoms();
        // The array is sized by a first pass with the same condition as the loop below; if the two
        // conditions ever differ, the array is either too short or ends in nulls.
        int bondCount = getMatchingBondCount(queryBTab, targetBTab, qa,ta);
        int bondIndex = 0;
        MolBond[] bonds = new MolBond[bondCount];
        // qa and ta are read in parallel: qa[k] and ta[k] are the query and target atoms matched
        // to the same MCS atom, so each pair (ai1, ai2) is visited once.
        for (int ai1 = 0; ai1 < qa.length; ai1++){
            for (int ai2 = ai1 + 1; ai2 < qa.length; ai2++){
                // A bond counts only if it exists in both molecules (-1 in the bond table means no
                // bond) and the search accepts the two bonds as matching under the current bond
                // type setting.
                if (queryBTab[qa[ai1]][qa[ai2]] != -1  &&
                    targetBTab[ta[ai1]][ta[ai2]] != -1 &&
                    css.matchingBonds(qa[ai1],qa[ai2],ta[ai1], ta[ai2])
                ){
                    bonds[bondIndex++] = queryOrig.getBond(queryBTab[qa[ai1]][qa[ai2]]);
                }
            }
        }
        return bonds;
    }

    /**
     * Returns the aligning bond of the target molecule with respect to the MCS and according to the
     * {@link #setIgnoreBondType(boolean ignore) bondtype setting}.
     * @return the list of the matched bonds
     */
    public MolBond[]  getResultTargetBonds() {
        int[][] queryBTab = queryOrig.getBtab();
        int[][] targetBTab = targetOrig.getBtab();
        int[] qa = getResultQueryAtoms();
        int[] ta = getResultTargetAtoms();
        // Same counting pass as in getResultQueryBonds, so both methods return arrays of equal
        // length whose entries correspond by position.
        int bondCount = getMatchingBondCount(queryBTab, targetBTab, qa,ta);
        int bondIndex = 0;
        MolBond[] bonds = new MolBond[bondCount];
        for (int ai1 = 0; ai1 < qa.length; ai1++){
            for (int ai2 = ai1 + 1; ai2 < qa.length; ai2++){
                if (queryBTab[qa[ai1]][qa[ai2]] != -1  &&
                    targetBTab[ta[ai1]][ta[ai2]] != -1 &&
                    css.matchingBonds(qa[ai1],qa[ai2],ta[ai1], ta[ai2])
                ){
                    // Only the lookup differs from getResultQueryBonds: the bond is taken from the
                    // target table using the target atom indices.
                    bonds[bondIndex++] = targetOrig.getBond(targetBTab[ta[ai1]][ta[ai2]]);
                }
            }
        }
        return bonds;
    }

    /**
     * Counts the bond pairs that getResultQueryBonds and getResultTargetBonds collect; both loops
     * must keep the same condition as this one.
     */
    private int getMatchingBondCount(int[][] qbt, int[][] tbt, int[] qa, int[] ta){
        int bondCount = 0;
        for (int ai1 = 0; ai1 < qa.length; ai1++){
            for (int ai2 = ai1 + 1; ai2 < qa.length; ai2++){
                if (qbt[qa[ai1]][qa[ai2]] != -1  &&
                    tbt[ta[ai1]][ta[ai2]] != -1 &&
                    css.matchingBonds(qa[ai1],qa[ai2],ta[ai1], ta[ai2])
                ){
                    bondCount++;
                }
            }
        }
        return bondCount;
    }


    /**
     *
     * Command line application: command line parsing and result printing
     */

    private static final String NL = System.getProperty("line.separator");
    private static final String PrgName = "mcs";
    private static final String PrgHeader = NL+PrgName+" - "+
    		"Maximum Common Structure Search "+VersionInfo.JCHEM_VERSION+
    		", (C) 2004-2008 Sample Labs Inc."+NL;

    private static final String UsageInfo = PrgHeader +
    		"Searches the largest common substructure of two molecules."+NL+
    		""+NL+
    		"Usage: "+PrgName+" [options] "+
    		NL+""+NL+
    		"Options: " + NL+
    		"  -h, --help                    this help message" +NL+
    		"  -v, --verbose                 verbose mode" +NL+
    		"  -q, --query <string>          query structure string or file name"+NL+
    		"  -t, --target <filename>       target structures file name"+NL+
    		"  -s, --size <mcs size>         minimum required size of MCS "+NL+
    		"  -i, --ignore (a(tomtype) | b(ondtype) | c(harge) | h(ybridization) | i(sotopes) | r(ings) "+NL+
    		"                                  q(ueryproperties) "+NL+
    		"                                 ignore the specified property"+NL+
    		"                                 if + follows the property name, it is not ignored"+NL+
    		"                                 by default isotopes and query properties are ignored"+NL+
    		"  -m, --mode (exact|fast|turbo) heuristic level in MCS search"+NL+
    		"  -w, --viewResult              display structures MCS highlighted"+NL+
			""+NL;
    private static final String Examples =
    	""+NL+
    	"Examples:"+NL+
    	"1) Searching the maximum common substructure of cyclohexane and the structure"+NL+
    	"given in file struc.smiles and display result:"+NL+
		"  "+PrgName+
    	" -q \"C1CCCCC1\" -t struc.smiles -w "+NL+
    	""+NL+
    	"2) Searching the maximum common edge substructure of the structures"+NL+
    	"given in files q.smiles and struc.smiles and display result: "+NL+
		"  "+PrgName+" -q q.smiles -t struc.smiles -w  "+NL+
    	"3) Search the above files by allowing ring braking and ignoring bond types:  "+NL+
		"  "+PrgName+" -q q.smiles -t struc.smiles"+
    	" -i r- b-  "+NL+
    	""+NL+""
    	;

    private static CmdLine cmdLine = null;
    private static boolean verbose = false;
    private static MolImporter molimp = null;
    private static Molecule query = null;
    private static Molecule target = null;
    private static boolean visRes = false;
    private static MCS mcs = null;
    private static boolean hibrCalc = true;

    /**
     * A null file name reads from standard input. The importer is kept in a static field so that
     * readNext can continue with the following molecules of the same source.
     */
    static Molecule readFromFile(String fileName) throws Exception {
        MolInputStream mis = null;
        try {
            mis = fileName != null ?
            	new MolInputStream(new FileInputStream(fileName)) :
            	new MolInputStream(System.in) ;
        }
        catch (FileNotFoundException e) {
            // Only a missing file is converted to a message; other I/O errors propagate unchanged.
            throw new Exception("File not found:"+fileName);
        }

        molimp = new MolImporter(mis);
        return readNext();
    }

    private static Molecule readNext() throws SearchException, IOException {
        Molecule mol = null;
        mol = molimp.read();
        // A null from the importer means the input is exhausted; main uses that null to end its
        // target loop.
        return (mol != null) ? prepare(mol) : null;
    }

    /**
     * Aromatizing both molecules the same way lets aromatic and alternating single/double bonds
     * match. Hybridization is computed because the search can compare it unless told to ignore it.
     */
    private static Molecule prepare(Molecule mol) throws SearchException {
    	mol.aromatize();
        // 2D coordinates are needed only for the viewer; molecules with dimension 0 or 1 are
        // cleaned to 2D.
        if(visRes && mol.getDim() < 2) mol.clean(2,"");
        if(hibrCalc) mol.calcHybridization();
        return mol;
    }

    private static void outputResults() {
        int[] m = mcs.getResult();
        // A null mapping means no result was stored, so nothing else is printed.
        if(m == null) {
            System.out.println("no common substructure found");
            return;
        }
        System.out.println("query atom -> target atom mapping:");
        for(int j = 0; j < m.length; j++) {
        	// Unmatched query atoms are skipped; indices are printed 1-based, so a mapping of 0 to
        	// 4 prints "1 -> 5".
        	if(m[j] == -1) continue;
            System.out.println((j+1)+" -> "+(m[j]+1));
        }
        System.out.println("query molecule bonds:");
        MolBond[] qb = mcs.getResultQueryBonds();
        for(int i = 0; i < qb.length; i++){
            System.out.println(1 + query.indexOf(qb[i].getAtom1())
                               + "-" + (1 + query.indexOf(qb[i].getAtom2())));
        }

        System.out.println("target molecule bonds:");
        MolBond[] tb = mcs.getResultTargetBonds();
        for(int i = 0; i < tb.length; i++){
            System.out.println(1 + target.indexOf(tb[i].getAtom1())
                   + "-" + (1 + target.indexOf(tb[i].getAtom2())));
        }
        if(!visRes) return;

        // The target is aligned to the query along the atom mapping so that the common part
        // appears in the same orientation in both panes.
        MolHandler mh = new MolHandler(query);
        mh.align(target, m);
        MViewPane mpan = new MViewPane();
        mpan.setAtomSetColor(0,Color.black);
        mpan.setAtomSetColor(1,Color.red);
        // Matched atoms are placed in set 1, shown red; all other atoms keep set 0, shown black.
        for(int x = 0; x < m.length; x++) {
        	if(m[x] < 0) continue;
        	target.getAtom(m[x]).setSetSeq(1);
        	query.getAtom(x).setSetSeq(1);
        }
        // All bonds are first placed in set 1 (black), then the matched bonds are moved to set 2
        // (red); this order is needed so that matched bonds end up red.
        for(int i = 0; i < query.getBondCount(); i++)
            query.getBond(i).setSetSeq(1);
        for(int i = 0; i < target.getBondCount(); i++)
            target.getBond(i).setSetSeq(1);
        MolBond[] hb = mcs.getResultQueryBonds();
        for(int x = 0; x < hb.length; x++) hb[x].setSetSeq(2);
        hb = mcs.getResultTargetBonds();
        for(int x = 0; x < hb.length; x++) hb[x].setSetSeq(2);
        mpan.setBondSetColor(1,Color.black);
        mpan.setBondSetColor(2,Color.red);
        mpan.setParams("cols:2");
        mpan.setParams("border:1");
        mpan.setM(0, query);
        mpan.setM(1, target);
        JFrame frame = new JFrame("MCS");
        // Closing the window ends the program, which is the last step of the run.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(mpan);
        frame.pack();
        frame.setSize(600, 300);
        frame.setVisible(true);
    }

    private static void setIgnore(String ignoreString) {
		// A trailing "+" keeps the property (false); any other ending ignores it, so "b" and "b-"
		// both pass true, as the usage text says.
		boolean ignoreFlag = !ignoreString.endsWith("+");
        // Either the first letter or the full name selects the property, so "atomtype+" and "a+"
        // have the same effect. An empty argument throws StringIndexOutOfBoundsException.
        char flag = ignoreString.charAt(0);
        if(flag == 'a' || ignoreString.startsWith("atomtype")){
        	mcs.setIgnoreAtomType(ignoreFlag);
	    }
        else if(flag == 'b' || ignoreString.startsWith("bondtype")){
        	mcs.setIgnoreBondType(ignoreFlag);
	    }
        else if(flag == 'c' || ignoreString.startsWith("charge")){
        	mcs.setIgnoreCharge(ignoreFlag);
	    }
        else if(flag == 'h' || ignoreString.startsWith("hybridization")){
        	mcs.setIgnoreHybridization(ignoreFlag);
	    }
        else if(flag == 'i' || ignoreString.startsWith("isotopes")){
        	mcs.setIgnoreIsotopes(ignoreFlag);
	    }
        else if(flag == 'r' || ignoreString.startsWith("rings")){
        	// The rings flag is inverted: passing true means rings may be broken, so ring bonds
        	// are allowed to break.
        	mcs.setDontBreakRingBonds(!ignoreFlag);
	    }
        else {
        	// Unknown flags are reported only in verbose mode and otherwise ignored without
        	// notice.
        	if(verbose)
		        System.err.println("Invalid flag "+ignoreString+" in --ingore option.");
	    }
	}



    public static void main(String[] args) {
        try {
            cmdLine = new CmdLine(args);
            if(cmdLine.isEmpty() || cmdLine.exists('h',"help")) {
                System.out.println(UsageInfo+Examples);
                return;
            }
			verbose = cmdLine.find('v', "verbose") != -1;
            if(verbose)
                System.out.println(PrgHeader);
            visRes = cmdLine.find('w',"viewResult") != -1;

			String qfn = cmdLine.getParamString('q',"query");
            if(qfn == null) throw new ArgumentException("Missing query structure.");

            try {
            	// The -q value is first parsed as a molecule string; if it is not valid molecule
            	// syntax it is read as a file name instead. Either way it is read and prepared like
            	// the targets, so its bonds compare with theirs.
            	MolHandler mh = new MolHandler(qfn);
            	query = prepare(mh.getMolecule());
            }
            catch(MolFormatException e) {
            	query = readFromFile(qfn);
            }

            mcs = new MCS();

            // Mode, ignore flags and minimum size are applied after the MCS object is created and
            // before the query is set.
            int modePos = cmdLine.find('m', "mode", 1);
            if(modePos != -1) {
            	String modeStr = cmdLine.getString(modePos+1);
            	if(modeStr.equalsIgnoreCase("exact"))
            		mcs.setMode(MODE_EXACT);
            	else if(modeStr.equalsIgnoreCase("fast"))
            		mcs.setMode(MODE_FAST);
            	else if(modeStr.equalsIgnoreCase("turbo"))
            		mcs.setMode(MODE_TURBO);
            	else System.err.println("Invalid --mode flag "+modeStr);
            }
            // The ignore option takes a variable number of values; each value after the option is
            // handled by setIgnore in turn.
            int ignorePos = cmdLine.find('i',"ignore",1,-1);
			for (int i=0;ignorePos != -1 && i<cmdLine.getParamCount(ignorePos);i++){
			    setIgnore(cmdLine.getString(ignorePos+i+1));
			}

            int sizePos = cmdLine.find('s', "size", 1);
            if(sizePos != -1) mcs.setMinimumCommonSize(cmdLine.getInt(sizePos+1));

            mcs.setQuery(query);
			// Without -t the targets are read from standard input.
			String tfn = cmdLine.getParamString('t', "target");
            target = readFromFile(tfn);
            // Without -w every target in the input is searched in turn. With -w only the first
            // target is searched and displayed.
            if(!visRes) {
            while(target != null) {
                mcs.setTarget(target);
                if(mcs.search()) {
                	System.out.println(mcs.getResultAsMolecule().toFormat("smiles"));
                	System.out.println("query: ");
        			MolBond[] qb = mcs.getResultQueryBonds();
        			for(int i = 0; i < qb.length; i++){
        				MolAtom a1 = qb[i].getAtom1();
        				MolAtom a2 = qb[i].getAtom2();
        			    // Unlike outputResults, atom indices are printed 0-based here.
        			    System.out.println(query.indexOf(a1)+ " - "+query.indexOf(a2));
        			}

        			System.out.println("target: ");
        			MolBond[] tb = mcs.getResultTargetBonds();
        			for(int i = 0; i < tb.length; i++){
        				MolAtom a1 = tb[i].getAtom1();
        				MolAtom a2 = tb[i].getAtom2();
        			    System.out.println(target.indexOf(a1)+ " - "+target.indexOf(a2));
        			}

                }
                target = readNext();
            }
            }
            else if(target != null){
                mcs.setTarget(target);
                if(mcs.search()) {
                	outputResults();
                }
            }
        }
        catch(Exception e) {
            // Every failure, including a missing query, is printed to standard error and ends main
            // without a nonzero exit code.
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

}
