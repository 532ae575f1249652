/*
 * Converts the token list a lexer produced for a chemical name into a tree of Structure objects,
 * reading the tokens from right to left. The private parseTokens loop finds the main group that
 * ends at the cursor (findMainGroup, then getMainStructure) and hangs it under the current
 * attachment point. It then consumes the suffixes, multipliers, hydro prefixes, stereo locants and
 * separators around that group, and recurses into bracketed parts. nodes[0], nodes[1] and nodes[2]
 * carry the root, the attachment point and the finished outer result, and actIndex is the shared
 * cursor. Each consumed token is struck from controlList, so any leftover non-separator makes the
 * parse fail. refactorTree then rearranges locants, amine ligands, hydrogens and esters.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.NonStdValenceLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AcidGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Amine;
import beldetia.marvin.io.formats.name.nameimport.parse.data.EsterGenerator;
import beldetia.marvin.io.formats.name.nameimport.parse.data.FusedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HantzschWidmanSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroAtom;
import beldetia.marvin.io.formats.name.nameimport.parse.data.HeteroChain;
import beldetia.marvin.io.formats.name.nameimport.parse.data.MultipliedSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.PolyCyclicSpiroSystem;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SaltEnding;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Suffix;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.marvin.io.formats.name.nameimport.parse.data.VonBaeyerSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Only the static parseTokens creates instances, so the cursor, control list and stereo buffers
 * belong to one token list. addSubstituent also goes through the static entry with a copied
 * sublist, so a multiplied bracket group is parsed by its own instance with its own control list.
 */
public class IUPACParserCore {

    /**
     * Builds concrete structures from token sublists through getStructure, using the type code
     * that the find methods return in the third slot of their index arrays.
     */
    private IUPACParser parser;
    /**
     * The structure built most recently. Suffixes, hydro prefixes, locants and stereo data read
     * from the left of the cursor are attached to it, and each recursive bracket parse replaces
     * it.
     */
    private Structure struc;
    /**
     * handleDash sets this when root and attachment point coincide. While it is set, a later dash
     * moves the attachment point back to the root. Bracket, space and open-bracket handling clear
     * it.
     */
    private boolean dashConnected;
    /**
     * Flat list of triples: structure, atom-stereo LocantList, Boolean. addStereoDataToParents
     * reads it in steps of three and then clears it.
     */
    private ArrayList stereoData;
    /**
     * Created lazily by rePositionLocant and filled with pairs (structure that lost its locant,
     * structure that got the radical suffix). On the final refactor the stereo locants of the
     * first of each pair move to the second.
     */
    private ArrayList rePositionedLocants;
    /**
     * The token sequence being parsed. findMainGroup and changeNumberToCarbonChain may insert or
     * replace tokens in place, which shifts later indices; getMainStructure compensates for that.
     */
    private ArrayList tokenList;
    /**
     * Copy of tokenList, created on the first parseTokens call and shared by recursive calls on
     * the same instance. Entries are removed by object equality as tokens are consumed; whatever
     * non-separator remains is reported as an unknown part of the name.
     */
    private ArrayList controlList;
    /**
     * actIndex is the cursor, which moves leftwards; -1 means every token has been scanned.
     * indexes holds the last main-group result {first index, last index, type code}.
     */
    private int actIndex, indexes[];
    
    
    /**
     * controlList is left null here and built on the first parseTokens call, so that nested calls
     * through handleCloseBracket reuse the same list.
     */
    private IUPACParserCore(ArrayList tokenList) {
        parser = new IUPACParser();
        this.struc=null;
        this.dashConnected=false;
        this.stereoData=new ArrayList();
        this.tokenList = tokenList;
    }
    
    
    /**
     * Entry point: parses the whole list, starting at its last index with no pending close
     * brackets.
     */
    public static Structure parseTokens(ArrayList tokenList) {
        // One-element array used as an in/out argument: recursive calls write back the index where
        // they stopped.
        int lastIndex[] = {tokenList.size()-1};
        return new IUPACParserCore(tokenList).parseTokens(lastIndex, 0);
    }
    
    /**
     * It parses a tokenlist to a structure.
     * @param lastIndex Last index of tokenList
     * @return A parsed structure
     */
    private Structure parseTokens(int lastIndex[], int close) {
        // Only the outermost call copies the tokens; nested calls find the list already built and
        // keep removing from it.
        if (controlList == null) {
            controlList = new ArrayList();
            controlList.addAll(tokenList);
        }
        actIndex = lastIndex[0];
        //Saving structues
        boolean isDoubleParent=false;
        // nodes[0] is the root of the current group, nodes[1] the structure that new substituents
        // attach to, and nodes[2] the finished outer result, set by refactorTree or
        // handleOpenBracket.
        Structure nodes[] = new Structure[3];
        Token token;
        boolean spaceSeparated=false, canBeParent;
        int mul, multiroot = 0, closed;
        //Starting the loop
        while (this.actIndex>-1) {
            // Creating structure from the final tokens
            this.indexes=getMainStructure(close, nodes, spaceSeparated);
            // multiroot comes from the previous iteration: a top-level root that was multiplied
            // more than once and is not joined by a space is folded into suffixes of the new
            // struc.
            if (multiroot>1 && !spaceSeparated) {
                multiParentToSuffix(nodes);
            }
            // Checking, is it double parent chains?
            if (!nodes[0].equals(struc) && nodes[1].equals(nodes[0]) && nodes[0].substituentCount()==1)
                isDoubleParent=setDoubleParent(isDoubleParent, nodes);
            // Once a double parent is set and no outer result exists yet, the old root becomes the
            // result and the attachment point becomes the new root.
            if (isDoubleParent && nodes[2]==null) {
                nodes[2]=nodes[0];
                nodes[0]=nodes[1];
            }
            // Adding sufffixes to the main structure
            isDoubleParent=addSuffixes(isDoubleParent, nodes);
            struc.setSpaceSeparated(spaceSeparated);
            spaceSeparated=false;
            // Moves the cursor just left of the main group's first token. tokenIndex keeps that
            // first index so checkCarboxyGroup can inspect the group's head.
            this.actIndex = this.indexes[0]-1;
            int tokenIndex=this.indexes[1];
            // One-element out parameter: cloneMultipliedSubstitients writes the multiplier into
            // it, which stays 1 when no Number precedes the group.
            int m[] = new int[1];
            m[0] = 1;
            token = cloneMultipliedSubstitients(m, nodes);
            mul = m[0];
            // multiroot is used for contacting with space separater multiplied struc
            multiroot = (nodes[0].equals(struc) && close==0) ? mul:0;
            // Hydro prefixes are read before stereo descriptors because the scan runs right to
            // left and, as the order of these calls implies, hydro tokens sit closer to the group.
            addHydrogens(struc);
            // Bond stereo goes to the attachment point when that is space separated, otherwise to
            // the root.
            addStereoData(struc, nodes[1].isSpaceSeparated() ? nodes[1]:nodes[0], struc);
            closed=0;
            canBeParent=true;
            // This is a loop for the separators before the current structure
            while (this.actIndex>-1 && tokenList.get(this.actIndex) instanceof Separator) {
                canBeParent=false;
                checkCarboxyGroup(nodes, tokenIndex);
                Token t = (Token)tokenList.get(this.actIndex);
                if (t.getType()==2) { // the current ligand is connected with dash sign
                    handleDash(isDoubleParent, nodes);
                }
                else if (t.getType()==1) { // the current structure is in brackets
                    mul=handleCloseBracket(lastIndex, nodes, spaceSeparated, mul, closed, 0);
                    closed++;
                }
                else if (t.getType()==0) { // if this bracket isn't closed at the same parent level
                    close=handleOpenBracket(lastIndex, close, nodes);
                    // All brackets this level owed are matched, so only the control-list entries
                    // to the right of the cursor token are checked before the bracket's tree is
                    // returned.
                    if (close<1) {
                        checkControlList(this.actIndex>-1 ? (Token)tokenList.get(this.actIndex):null);
                        return nodes[2];
                    }
                } else if (t.getType()==3) { // If the space sign
                    spaceSeparated=handleSpace(nodes);
                } else { // other separators are skipped
                    this.actIndex--;
                }
            }
            // If the token is a simple token (with suffixes) then the structure will be the actual parent
            if (this.actIndex>-1 && canBeParent && mul == 1 && (token instanceof EndingToken || token instanceof StructureToken) && !(this.struc instanceof HeteroAtom))
                nodes[1] = struc;
        }
        // The scan has reached the start of the list; every non-separator still in controlList is
        // unparsed and raises MolNameFormatException.
        checkControlList();
        refactorTree(nodes);
        // Reports the stopping index to the caller through the shared array.
        lastIndex[0] = this.actIndex;
        return nodes[2];
    }
    /*
    ------------------------------------------------------------------------------------
    Inner help methods
    ------------------------------------------------------------------------------------
     */
    private void checkControlList() {
        checkControlList(controlList);
    }
    /**
     * The message joins every remaining entry, separators included, with spaces.
     */
    private void checkControlList(ArrayList controlList) {
        if (!controlListCleared(controlList)) {
            String unknown="";
            for (int t=0; t<controlList.size(); t++)
                unknown+=controlList.get(t).toString()+" ";
            throw new MolNameFormatException("There is an unknown part of the name: "+unknown);
        }
    }
    /**
     * With a null token the whole list is checked. Otherwise only entries after the first one
     * equal to from are checked; if from is absent, indexOf gives -1 and the whole list is
     * checked.
     */
    private void checkControlList(Token from) {
        if (from==null)
            checkControlList();
        else {
            ArrayList clist=new ArrayList();
            int index=controlList.indexOf(from)+1;
            clist.addAll(controlList.subList(index, controlList.size()));
            checkControlList(clist);
        }
    }
    /**
     * Space separated ligands with more than one isolated root are more than one parent group.
     * E.g.: methane methanamine methane is invalid as well as other multiparent chains should be
     * invalid without crosswise links!
     * The method converts a sum of invalid parents to suffixes.
     * @param nodes
     */
    private void multiParentToSuffix(Structure nodes[]) {
        int nodecount = nodes[0].substituentCount();
        for (int i=0; i<nodecount-1; i++){
            Suffix suff = SuffixFactory.createSuffix(((SimpleStructure)nodes[0]).getValue(), nodes[0].getSubstituent(0).getLocantInParent(), 1, 1);
            this.struc.addSuffix(suff);
            nodes[0].removeSubstituent(0);
        }
        Suffix suff = SuffixFactory.createSuffix(((SimpleStructure)nodes[0]).getValue(), nodes[0].getLocantInParent(), 1, 1);
        this.struc.addSuffix(suff);
        nodes[0] = this.struc;
        nodes[1] = this.struc;
        this.struc.setParent((Structure)null);
        
    }
    /**
     * This method checks whether the main token is a carbon chain followed by an oxy token.
     * In this case, the current structure becomes the actual parent.
     * @param nodes
     * @param tokenIndex
     */
    private void checkCarboxyGroup(Structure nodes[], int tokenIndex) {
        Token t1 = (Token)tokenList.get(tokenIndex);
        Token t2 = tokenIndex<tokenList.size()-1 ? (Token)tokenList.get(tokenIndex+1):null;
        if (Util.isCharbonChain(t1.getValue()) && t2!=null && t2.getName().equalsIgnoreCase("oxy"))
            nodes[1]=this.struc;
    }
    /**
     * Final rearrangements of the parsed structure tree.
     * @param nodes
     */
    private void refactorTree(Structure nodes[]) {
        this.sulfonamidoCheck(nodes);
        // With no outer result yet, the root is the result.
        if (nodes[2]==null)
            nodes[2]=nodes[0];
        this.addPeroxyToAcidParent(nodes[2]);
        //Reposition locants
        this.replaceLocantsInStructure(nodes[2]);
        replaceChildrenOfSpaceSeparatedLigands(nodes[2]);
        // true makes the call also move the stereo locants recorded by rePositionLocant.
        this.addStereoDataToParents(true);
        this.replaceNLocantedLigands(nodes[2]);
        this.replaceMonoAtomicParentLocants(nodes[2]);
        this.replaceAminLigads(nodes[2]);
        this.replaceHydrogen(nodes[2]);
        if (EsterGenerator.isEster(nodes[2]))
            nodes[2] = EsterGenerator.createEster(nodes[2]);
    }
    /**
     * This is a workaround to detect the substituents of [NaSO2NRR1]
     * @param nodes
     */
    private void sulfonamidoCheck(Structure nodes[]) {
        if (nodes[2]!=null && nodes[2] instanceof SimpleStructure && ((SimpleStructure)nodes[2]).getName().equals("sulfonamido") && nodes[0].substituentCount()>0 && nodes[0].getLocantInParent()==null) {
            boolean needToChange=false;
            for (int i=0; i<nodes[0].substituentCount() && !needToChange; i++) {
                Structure s = nodes[0].getSubstituent(i);
                if  (s.getLocantInParent()==null || s.getLocantInParent().size()==0 || !(s.getLocantInParent().getLocant(0) instanceof AzaLocant))
                    needToChange=true;
            }
            if (needToChange)
                nodes[0].setLocantInParent(new AzaLocant("N"));
        }
    }
    /**
     * It adds peroxy ligand to acid parent.
     * @param struc
     */
    private void addPeroxyToAcidParent(Structure struc) {
        if (Util.isAcid(struc)) {
            int scount = struc.substituentCount();
            for (int i=0; i<scount; i++) {
                Structure s = struc.getSubstituent(i);
                if (s instanceof SimpleStructure && ((SimpleStructure)s).getName().equals("peroxy")) {
                    addPeroxyToAcid(struc);
                    struc.addSubstituent(s.getSubstituentList());
                    struc.removeSubstituent(i);
                    return;
                }
            }
        }
    }
    /**
     * The method converts the group from ...-acid to peroxoic-acid.
     * @param acid
     */
    private void addPeroxyToAcid(Structure acid) {
        SimpleStructure ss = acid instanceof SimpleStructure ? (SimpleStructure)acid:null;
        if (ss!=null && ss.getName().indexOf("acid")>-1)
            ss.setValue(this.addPeroxy(ss.getValue()));
        else {
            for (int i=0; i<acid.suffixCount(); i++) {
                Suffix suff = acid.getSuffix(i);
                if (suff.getType()==0)
                    suff.setValue(this.addPeroxy(suff.getValue()));
            }
        }
    }
    /**
     * It doubles the first single bonded oxygen, =O is kept untouched.
     * @param smi
     * @return
     */
    private String addPeroxy(String smi) {
        smi=smi.replace("=O", "&&");
        smi=smi.replaceFirst("O", "OO");
        return smi.replace("&&", "=O");
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     * The method is called when a close bracket( ")" ) is found in the name.
     */
    private int handleCloseBracket(int lastIndex[], Structure nodes[], boolean spaceSeparated, int mul, int closed, int cl) {
        // Checks whether the token right after the first close bracket is a dash; a dash there
        // forces attachment to the root.
        boolean hasDash = this.actIndex<tokenList.size()-1 && ((Token)tokenList.get(this.actIndex+1)).getType()==2;
        Token t = (Token)tokenList.get(this.actIndex);
        while (t instanceof Separator && t.getType()==1) {
            
            removeFromControlList(this.actIndex--);
            t = (Token)tokenList.get(this.actIndex);
            cl++;
        }
        // The inner parse starts just left of the bracket run.
        lastIndex[0] = this.actIndex;
        boolean followedBySeparator = tokenList.get(this.actIndex+cl+1) instanceof Separator;
        boolean followedByDash = followedBySeparator && ((Separator)tokenList.get(this.actIndex+cl+1)).getType()==2;
        String value=struc instanceof SimpleStructure ? ((SimpleStructure)struc).getValue():"";
        String parentname = nodes[1] instanceof Amine ? ((Amine)nodes[1]).getName() : "";
        // Keeps the structure to the right of the bracket, because the recursive call overwrites
        // this.struc.
        Structure s=this.struc;
        // The inner level starts unconnected so its dashes do not act on this level's nodes.
        this.dashConnected = false;
        this.struc=parseTokens(lastIndex, cl);
        this.struc.setSpaceSeparated(spaceSeparated);
        this.struc.setRoot(true);
        // changeActualNeeded decides whether the structure right of the bracket, rather than the
        // current attachment point, receives the bracketed group.
        if (!hasDash && changeActualNeeded(nodes[1], s, this.struc, mul, closed)) {
            nodes[1]=s;
        } else if (s.isSpaceSeparated() && !this.struc.isSpaceSeparated())
            nodes[1] = s;
        // After a dash, the root takes the group unless the attachment point is space separated.
        if (hasDash && !nodes[1].isSpaceSeparated())
            nodes[1] = nodes[0];
        // Distributes atom stereo data collected inside the bracket, now that the inner tree is
        // linked to parents.
        addStereoDataToParents();
        nodes[1].addSubstituent(this.struc);
        this.actIndex = lastIndex[0];
        LocantList l = null;
        // Pattern: locant list, dash, Number, bracket. With a multiplier of 2 and locants [a,b],
        // one clone gets b and the original gets a.
        if (this.actIndex>1 && isDash((Token)tokenList.get(this.actIndex-1)) && tokenList.get(this.actIndex-2) instanceof LocantList)
            l = (LocantList)tokenList.get(this.actIndex-2);
        if (this.actIndex>-1 && tokenList.get(this.actIndex) instanceof Number) {
            mul = ((Number)tokenList.get(this.actIndex)).getData();
            // Adds mul-1 clones, each taking locant i+1, so the original keeps locant 0.
            for (int i=0; i<mul-1; i++) {
                Structure clone = this.struc.cloneStructure();
                if (l!=null)
                    clone.addLocant(l.getLocant(i+1));
                nodes[1].addSubstituent(clone);
            }
            if (l!=null) {
                this.struc.addLocant(l.getLocant(0));
                // Removes the dash and the Number from the control list and steps to the locant
                // list, which the next line removes; without a locant list only the Number is
                // removed.
                removeFromControlList(new int[] {this.actIndex-1, this.actIndex});
                this.actIndex-=2;
            }
            removeFromControlList(this.actIndex--);
        }
        return mul;
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     * The method is called when an open bracket( "(" ) is found in the name.
     */
    private int handleOpenBracket(int lastIndex[], int close, Structure nodes[]) {
        Token t = (Token)tokenList.get(this.actIndex);
        // Removing open brackets
        while (this.actIndex>-1 && t instanceof Separator && t.getType()==0 && close>0) {
            removeFromControlList(this.actIndex--);
            if (this.actIndex>-1)
                t = (Token)tokenList.get(this.actIndex);
            close--;
        }
        lastIndex[0]=this.actIndex;
        // A bracket closed before any outer result existed makes the root the result.
        if (nodes[2]==null)
            nodes[2]=nodes[0];
        replaceLocantsInStructure(nodes[2]);
        replaceChildrenOfSpaceSeparatedLigands(nodes[2]);
        replaceHydrogen(nodes[2]);
        this.dashConnected=false;
        return close;
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     * The method is called when an space ( " " ) is found in the name.
     */
    private boolean handleSpace(Structure nodes[]) {
        removeFromControlList(this.actIndex--);
        nodes[1] = nodes[0];
        this.dashConnected=false;
        return true;
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     * The method is called when a dash ( "-" ) is found in the name.
     */
    private void handleDash(boolean isDoubleParent, Structure nodes[]) {
        if (tokenList.get(this.actIndex-1) instanceof LocantList && !(((LocantList)tokenList.get(this.actIndex-1)).getLocant(0) instanceof StereoNumber)) {
            this.struc.setLocantInParent((LocantList)tokenList.get(this.actIndex-1));
            // Removes the dash and steps to the locant; the unconditional removal below then takes
            // the locant. When no locant is present, that removal takes the dash itself.
            removeFromControlList(this.actIndex--);
        } else if (tokenList.get(this.actIndex-1) instanceof Atom) {
            AtomLocant loc = new AtomLocant(((Atom)tokenList.get(this.actIndex-1)).getName());
            this.struc.setLocantInParent(loc);
            removeFromControlList(this.actIndex--);
        }
        removeFromControlList(this.actIndex--);
        addHydrogens(this.struc);
        Structure n = nodes[1].isSpaceSeparated() ? nodes[1]:nodes[0];
        // Stereo descriptors go to n when struc is a bracket root and n has no space-separated
        // first child; otherwise they go to struc.
        addStereoData(this.struc.isRoot() && (n.substituentCount()==0 || !n.getSubstituent(0).isSpaceSeparated()) ? n:this.struc, n, this.struc);
        // Root and attachment point are the same object here, so later dashes are allowed to pull
        // the attachment point back to the root.
        if (nodes[0].equals(nodes[1]))
            this.dashConnected=true;
        if (!nodes[1].equals(nodes[0]) && !isDoubleParent  && this.dashConnected && !nodes[1].isSpaceSeparated() ) {
            nodes[1] = nodes[0];
        }
    }
    
    /**
     * True when only separators remain, including when the list is empty.
     */
    private boolean controlListCleared(ArrayList controlList) {
        for (int i=0; i<controlList.size(); i++)
            if (!(controlList.get(i) instanceof Separator))
                return false;
        return true;
    }
    
    /**
     * Removes the inclusive range [indexes[0], indexes[1]] and skips indices outside the list.
     * ArrayList.remove(Object) drops the first equal entry.
     */
    private void removeFromControlList(int indexes[]) {
        for (int i=indexes[0]; i<indexes[1]+1; i++)
            if (i>-1 && i<tokenList.size())
                controlList.remove(tokenList.get(i));
    }
    
    /**
     * The index is not range-checked.
     */
    private void removeFromControlList(int index) {
        controlList.remove(tokenList.get(index));
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     */
    private Token cloneMultipliedSubstitients(int mul[], Structure nodes[]) {
        Token token = this.actIndex>-1 ? (Token)tokenList.get(this.actIndex):null;
        int acidSuff;
        Structure root = nodes[0], actual = nodes[1];
        // Steps over a dash to reach a Number that stands before it.
        if (this.actIndex>0 && token instanceof Separator && token.getType()==2 && tokenList.get(this.actIndex-1) instanceof Number)
            token = --this.actIndex>-1 ? (Token)tokenList.get(this.actIndex):null;
        // cloning substituents
        if (this.actIndex>-1 && token instanceof Number) {
            // A multiplied root carrying an acid suffix is split: the suffix becomes a new
            // SimpleStructure acid that takes struc as substituent and becomes root and attachment
            // point.
            if (this.struc==root && (acidSuff = getAcidSuffixIndex(this.struc))>-1) {
                String acid = this.struc.getSuffix(acidSuff).getValue();
                SimpleStructure s = new SimpleStructure(acid, "acid");
                this.struc.removeSuffix(acidSuff);
                actual = root = s;
                s.addSubstituent(this.struc);
            }
            mul[0] = ((Number)token).getData();
            // struc itself was already attached by getMainStructure, so only mul-1 further objects
            // are added, each a fresh clone. Example: mul 3 adds two clones.
            Structure newStruc = this.struc.cloneStructure();
            for (int i=0; i<mul[0]-1; i++) {
                actual.addSubstituent(newStruc);
                newStruc = newStruc.cloneStructure();
            }
            removeFromControlList(this.actIndex--);
            // The cursor now sits on the token left of the Number (expected to be a dash), and
            // token is the one left of that.
            token = this.actIndex>0 ? (Token)tokenList.get(this.actIndex-1):null;
            if (token!=null && token instanceof LocantList && !(((LocantList)token).getLocant(0) instanceof StereoNumber)) {
                int index=0;
                // Locant k goes to the substituent k places from the end. Example: locants [2,4]
                // with mul 2: the last substituent gets 2 and the one before it gets 4. If the
                // lookup yields null, the attachment point itself takes the locant.
                while (mul[0]>index && index<((LocantList)token).size()) {
                    Structure s = actual.getSubstituent(actual.substituentCount()-index-1);
                    if (s==null) s=actual;
                    s.setLocantInParent(((LocantList)token).getLocant(index));
                    index++;
                }
                // Removes the dash and the locant list, and moves the cursor past both.
                removeFromControlList(new int[] {this.actIndex-1, this.actIndex});
                this.actIndex-=2;
            }
        }
        nodes[0] = root;
        nodes[1] = actual;
        return token;
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     */
    private int[] getMainStructure(int close, Structure nodes[], boolean spaceSeparated) {
        Structure root=nodes[0], actual = nodes[1];
        int size = tokenList.size();
        // findMainGroup may insert tokens (the thiol split adds one), so the cursor is shifted by
        // the change in list size.
        int indexes[] = findMainGroup(this.actIndex, root);
        this.actIndex+=tokenList.size()-size;
        //Get the main structure from the indicated part of the name
        if (indexes[2]==22) {
            // The part parsed so far is finished and becomes the multiplied unit. The cursor is on
            // the multiplier Number, and the locant list, if any, is two tokens to its left.
            this.refactorTree(nodes);
            int mul = ((Number)tokenList.get(this.actIndex)).getData();
            LocantList loc = indexes[0]==indexes[1] ? null : (LocantList)tokenList.get(this.actIndex-2);
            nodes[0] = new MultipliedSystem(mul, nodes[2], loc);
            this.struc = nodes[0];
            root = null;
            nodes[2] = null;
        }
        else if (indexes[2]==25) {
            // Type 25 refactors the previous result only when one exists, then passes the span and
            // the previous root to createFusedSystem.
            if (nodes[2]!=null)
                this.refactorTree(nodes);
            // The span is clamped to the list. A {-1,-1} range becomes the empty sublist [0,0).
            List list = tokenList.subList(Math.max(indexes[0], 0), Math.min(indexes[1]+1, tokenList.size()));
            nodes[0] = IUPACParser.createFusedSystem(list, nodes[0]);
            this.struc = nodes[0];
            root = null;
            nodes[2] = null;
        }
        else {
            List list = tokenList.subList(Math.max(indexes[0], 0), Math.min(indexes[1]+1, tokenList.size()));
            this.struc=this.parser.getStructure(list, indexes[2]);
            this.struc.setSpaceSeparated(spaceSeparated);
        }
        // The first structure of a level becomes root and attachment point. A later
        // space-separated one is attached to the outer result. Otherwise it attaches to the
        // attachment point, possibly lifted to an azan parent by changeActual.
        if (this.struc!=null) {
            if (root==null) {
                root = this.struc;
                actual = this.struc;
            } else
               
            if (spaceSeparated  && nodes[2]!=null)
                nodes[2].addSubstituent(this.struc);
            else {
                actual = changeActual(close, actual, this.struc);
                actual.addSubstituent(this.struc);
            }
            nodes[0] = root;
            nodes[1] = actual;
            // Strikes the whole main-group span from the control list.
            removeFromControlList(indexes);
            return indexes;
        }
        // A null structure from the parser ends the parse with MolNameFormatException.
        throw new MolNameFormatException("Name is not supported yet.");
    }
    /**
     * It finds the main group from the tokenlist.
     * @param lastindex
     * @param root
     * @return
     */
    protected int[] findMainGroup(int lastindex, Structure root) {
        int brackets=0, thiolGroup=-1, index;
        ArrayList openBrackets = new ArrayList();
        ArrayList closeBrackets = new ArrayList();
        Token token;
        boolean canBeMultipliedSystem = true;
        for (index=lastindex; index>-1; index--) {
            token = (Token)tokenList.get(index);
            // getClass() equality, so Separator subclasses are treated as ordinary tokens.
            if(token.getClass()==Separator.class) {
               
                if(token.getType()==1) {
                    brackets++;
                    // Inserting at the front keeps the brackets in left-to-right order, so the
                    // last element is the rightmost close bracket, which findSpecialGroups uses as
                    // the end of a spiro span.
                    closeBrackets.add(0, token);
                } else if(token.getType()==0) {
                    brackets--;
                    openBrackets.add(token);
                    // Back at depth 0 after a bracket, a multiplied system is possible again.
                    if (brackets==0)
                        canBeMultipliedSystem = true;
                } else if(token.getType()==3 && lastindex<tokenList.size()-1 && index<tokenList.size()-1 && !((Token)tokenList.get(index+1)).getName().equals("ion") ) {
                    break;
                }
            } else {
                // Inside brackets never be parent hydride
                if (brackets>0)
                    continue;
               
                // A type-5 locant list outside brackets starts a fused span (type 25) that begins
                // right after the dash or bracket found by getDashOrBracerIndex.
                if (token instanceof LocantList && token.getType() == 5)
                    return new int[] {this.getDashOrBracerIndex(tokenList, index)+1, index, 25};
               
                // Scanning leftwards overwrites this, so it holds the leftmost thiol seen outside
                // brackets; it is used only when no other parent is found.
                if (token.getName().equals("thiol") || token.getName().equals("thiole"))
                    thiolGroup=index;
               
                //token is a possible parent
                if (isParentHydride(token, index, tokenList)) {
                    if (token instanceof Number) {
                        // A Number accepted as a parent is first rewritten into a carbon chain
                        // token.
                        this.changeNumberToCarbonChain(index);
                    }
                    return this.findMainStructure(tokenList, index, root);
                } else if (token.getClass()==SpecialGroup.class) {
                    return this.findSpecialGroups(tokenList, index, closeBrackets);
                } else if (token.getName().endsWith("carbonic acid") && AcidGenerator.structureLength(tokenList, index)>1) {
                    return this.findAcidAsMainGroup(tokenList, index);
                } else if (token.getName().endsWith("acid")) {
                    // An acid that is not the main group is skipped as a whole, together with the
                    // loop's own decrement.
                    index-=AcidGenerator.structureLength(tokenList, index)-1;
                } else if( token.getName().endsWith("peroxol")) {
                    // Peroxol tokens are skipped by their length.
                    index-=peroxolLength(tokenList, index);
                } else if (this.isAmidoParent(tokenList, index)) {
                    return new int[] {index, index, 0};
                } else if (canBeMultipliedSystem && tokenList.get(index) instanceof Number) {
                    int multitype;
                    if ((multitype=isMultipliedStruc(tokenList, index))>-1) {
                        removeFromControlList(0);
                        // When a locant list stands two tokens left of the Number, it is included
                        // in the span.
                        if (index>1 && tokenList.get(index-2) instanceof LocantList)
                            index-=2;
                        
                        // Type 0 spans from the Number to the end of the list (code 17). Type 1
                        // becomes code 22, spanning locant list to Number or the Number alone.
                        if (multitype==0)
                            return new int[] {index, tokenList.size()-1, 17};
                        else 
                       
                        if (tokenList.get(index) instanceof LocantList)
                            return new int[] {index, index+2, 22};
                        else
                            return new int[] {index, index, 22};
                    }
               
                } else {
                    // Any other token outside brackets rules out a multiplied system until a
                    // bracket returns the depth to 0.
                    canBeMultipliedSystem = false;
                }
            }
        }
        if (((Token)tokenList.get(lastindex)).getName().endsWith("acid"))   //the name is acid
            return this.findAcidAsMainGroup(tokenList, lastindex);
        
        // A name made of one ending alone gets code 21 with an empty range.
        if(tokenList.size() == 1 && tokenList.get(0) instanceof EndingToken){
            return new int[]{-1, -1, 21};
        }
        
        // A thiol token is replaced, in both lists at matching positions, by a "thi" structure
        // token and an "ol" ending. The S structure then becomes the main structure. The list
        // grows by one, which getMainStructure accounts for.
        if (thiolGroup>-1) {
            StructureToken S = new StructureToken("thi", "S");
            EndingToken ol = new EndingToken("ol", "O.");
            int i=controlList.indexOf(tokenList.get(thiolGroup));
            controlList.add(i, S);
            controlList.add(i+1, ol);
            controlList.remove(i+2);
            tokenList.add(thiolGroup, S);
            tokenList.add(thiolGroup+1, ol);
            tokenList.remove(thiolGroup+2);
            return this.findMainStructure(tokenList, thiolGroup, root);
        }
        // Thrown as Error, not MolNameFormatException, when no parent was found.
        throw new Error("Could not find parent");
        
    }
    
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     */
    private boolean setDoubleParent(boolean isDoubleParent, Structure nodes[]) {
        Structure actual = nodes[1];
        boolean b = actual.getLocantInParent()!=null && actual.getLocantInParent().getLocant(0) instanceof SimpleLocant && !(actual.getLocantInParent().getLocant(0) instanceof NonStdValenceLocant);
        if (b) {
            isDoubleParent = rePositionLocant(tokenList, this.actIndex, this.struc, actual);
            if (isDoubleParent)
                actual = this.struc;
        }
        nodes[1] = actual;
        return isDoubleParent;
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     * */
    private boolean addSuffixes(boolean isDoubleParent, Structure nodes[]) {
        Suffix s=null;
        boolean first=true;
        int inBracket=0, lastBracket=-1, firstBracket=-1;
        Token actToken;
        // index keeps the starting cursor, used as the right end of the multiplied part when the
        // depth goes negative.
        int mul, index=this.actIndex;
        boolean flags[]; // flags array contains isDoubleParent and first
        while(this.actIndex>this.indexes[1]) {
            actToken=(Token)tokenList.get(this.actIndex);
            if (actToken instanceof Separator && actToken.getType()==1) {
                // Records the first close bracket met, the rightmost one of the run.
                firstBracket = firstBracket==-1 ? this.actIndex:firstBracket;
                inBracket++;
            } else if (actToken instanceof Separator && actToken.getType()==0) {
                lastBracket = this.actIndex;
                inBracket--;
            }
            
            // At depth 0 addSuffix always moves the cursor left, so the loop makes progress.
            if (inBracket==0) {
                flags = new boolean[] {isDoubleParent, first};
                s=addSuffix(actToken, flags, nodes);
                isDoubleParent = flags[0];
                first = flags[1];
                // Open bracket with a Number right before it: the bracket contents are multiplied,
                // and the whole range is struck from the control list.
                if (lastBracket>0 && tokenList.get(lastBracket-1) instanceof Number) {
                    mul=((Number)tokenList.get(lastBracket-1)).getData();
                    // The elements between lastbracket and firsbracket is given number of times
                    addSubstituent(lastBracket, firstBracket, mul);
                    removeFromControlList(new int[] {lastBracket, firstBracket});
                    lastBracket=-1;
                    firstBracket=-1;
                } else if (actToken instanceof Hydro && this.actIndex<tokenList.size()-1 && tokenList.get(this.actIndex+1) instanceof Number) {
                    this.struc.addHydro((Hydro)actToken);
                    removeFromControlList(this.actIndex);
                }
            } else if (inBracket<0) {
                if (lastBracket>0 && tokenList.get(lastBracket-1) instanceof Number) {
                    mul=((Number)tokenList.get(lastBracket-1)).getData();
                    // The elements between lastbracket and firsbracket is given number of times
                    try {
                        this.addSubstituent(lastBracket, index+1, mul);
                    } catch (Error e) {
                        if (s!=null)
                            s.setMultiplicity(mul+1);
                    }
                    lastBracket=-1;
                    firstBracket=-1;
                    inBracket=0;
                    removeFromControlList(this.actIndex);
                }
                this.actIndex--;
            } else {
                this.actIndex--;
            }
        }
        return isDoubleParent;
    }
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     * It adds more than one substituent to the mainstructure.
     */
    private void addSubstituent(int lastBracket, int firstBracket, int mul ) {
        boolean sp = lastBracket>2 && tokenList.get(lastBracket-2) instanceof Separator && ((Separator)tokenList.get(lastBracket-2)).getType()==3;
        LocantList loc = lastBracket>2 && tokenList.get(lastBracket-3) instanceof LocantList ? (LocantList)tokenList.get(lastBracket-3) : null;
        List l=tokenList.subList(lastBracket+1, firstBracket);
        ArrayList l2=new ArrayList();
        l2.addAll(l);
        Structure s = this.parseTokens(l2);
        s.setSpaceSeparated(sp);
        for(int i=0; i<mul; i++) {
            Structure si=s.cloneStructure();
            if (loc!=null)
                si.addLocant(loc.getLocant(i));
            this.struc.addSubstituent(si);
        }
    }
    
    
    /* **********************************************************************
     * This is a part of parseTokens(lastIndex, close)
     * The methods adds suffixes to actstructure
     */
    private Suffix addSuffix(Token actToken, boolean flags[], Structure nodes[]) {
        Structure root=nodes[0], actual=nodes[1], struc2;
        Suffix suffix=null;
        
        if (actToken instanceof EndingToken) {
            suffix = SuffixFactory.createSuffix(tokenList, this.actIndex, this.indexes[1]);
            removeFromControlList(new int[] {this.actIndex-suffix.tokenCount()+1,this.actIndex});
            this.actIndex-=suffix.tokenCount();
            checkSuffix(suffix, this.actIndex);
            // A suffix directly preceded by an open bracket is not added to struc.
            if (this.actIndex<0 || !(tokenList.get(this.actIndex) instanceof Separator) || ((Separator)tokenList.get(this.actIndex)).getType()!=0 )
                this.struc.addSuffix(suffix);
            
            // Only the first ending is considered: an empty-valued one under a root other than
            // struc that has exactly one substituent triggers the double-parent check.
            if (flags[1] && suffix.getValue().equals("") && !root.equals(this.struc) && root.substituentCount()==1)
                flags[0] = this.setDoubleParent(flags[0], nodes);
            flags[1]=false;
        } else {
            if (!(tokenList.get(this.actIndex) instanceof Separator))
                removeFromControlList(this.actIndex);
            this.actIndex--;
        }
        // The suffix reached into the main group's tokens, so findMainGroup runs again from the
        // cursor. The new structure inherits struc's suffixes and replaces it as root or as the
        // attachment point's last substituent.
        if (this.actIndex<this.indexes[1]) {
            this.indexes=this.findMainGroup(this.actIndex, root);
            List list=tokenList.subList(this.indexes[0], this.indexes[1]+1);
            struc2=this.parser.getStructure(list, this.indexes[2]);
            struc2.addSuffix(this.struc.getSuffixList());
            if (root.equals(this.struc)) {
                root=struc2;
                actual=struc2;
            } else {
                actual.removeSubstituent(actual.substituentCount()-1);
                actual.addSubstituent(struc2);
            }
            this.struc=struc2;
        }
        nodes[0] = root;
        nodes[1] = actual;
        return suffix;
    }
    /**
     * Throws an exception if a space stands before an ending without atoms.
     * @param suffix
     * @param actIndex
     */
    private void checkSuffix(Suffix suffix, int actIndex) {
        String sname;
        if (actIndex>-1 && tokenList.get(actIndex) instanceof Separator && ((Separator)tokenList.get(actIndex)).getType()==3 && Util.atomCount(suffix.getValue())==0 && suffix.getType()==-1) {
            sname = ((Token)tokenList.get(actIndex+suffix.tokenCount())).toString();
            throw new MolNameFormatException("Space can't stand before ending: "+sname);
        }
    }
    private Structure changeActual(int close, Structure actual, Structure struc) {
        actual=changeParentOfCarbonChains(close, actual, struc);
        return actual;
    }
    /**
     * If both the actual structure and the new one are carbon chains and the actual one
     * has an azan parent, the parent becomes the actual structure.
     * @param close
     * @param actual
     * @param struc
     * @return
     */
    private Structure changeParentOfCarbonChains(int close, Structure actual, Structure struc) {
        String pname, aname, sname;
        if (close==0 && actual instanceof SimpleStructure && struc instanceof SimpleStructure && actual.getParent()!=null && actual.getParent() instanceof SimpleStructure) {
            pname = ((SimpleStructure)actual.getParent()).getName();
            aname = ((SimpleStructure)actual).getValue();
            sname = ((SimpleStructure)struc).getValue();
            if (pname.indexOf("azan")>-1 && Util.isCharbonChain(aname) && Util.isCharbonChain(sname)) {
                actual = actual.getParent();
            }
        }
        return actual;
    }
    /**
     * Moves the non-N located ligands of amines to their first ligand and
     * dissolves empty structures into their parents.
     * @param struc
     */
    private void replaceAminLigads(Structure struc) {
        if (struc instanceof Amine && struc.substituentCount()>0) {
            Structure l = struc.getSubstituent(0), s;
            LocantList list;
            for (int i=1; i<struc.substituentCount(); i++) {
                s = struc.getSubstituent(i);
                if ((list=s.getLocantInParent())!=null && !(list.getLocant(0) instanceof AzaLocant) && !s.isCloneOf(l)) {
                    // The index is stepped back so the substituent that slides into this position
                    // is not skipped.
                    struc.removeSubstituent(i--);
                    l.addSubstituent(s);
                }
            }
        }
        if (struc.substituentCount()>0) {
            int dummies = 0;
            for (int i=0; i<struc.substituentCount(); i++){
                Structure s = struc.getSubstituent(i);
                if (s instanceof SimpleStructure && ((SimpleStructure)s).getValue()==""){
                    // A placeholder without locants defaults to SimpleLocant(1,0) for the suffixes
                    // it hands over.
                    Locant l = s.getLocantInParent()!=null && s.getLocantInParent().size()>=1 ? s.getLocantInParent().getLocant(0):new SimpleLocant(1,0);
                    LocantList li = new LocantList();
                    li.tryAddLocant(l);
                    for (int j=0; j<s.suffixCount(); j++){
                        s.getSuffix(j).setLocant(li);
                        struc.addSuffix(s.getSuffix(j));
                    }
                    
                    for (int j=0; j<s.substituentCount(); j++) {
                        s.getSubstituent(j).setLocantInParent(l);
                        struc.addSubstituent(s.getSubstituent(j));
                    }
                    struc.removeSubstituent(s);
                    i--;
                    dummies++;
                } else
                    dummies = 0;
            }
        }
        // Recursion runs after the moves, so moved structures are visited at their new place.
        for (int i=0; i<struc.substituentCount(); i++)
            replaceAminLigads(struc.getSubstituent(i));
    }
    /**
     * Hydro ligands can have substituents,
     * therefore monoatomic ligands are checked recursively.
     * @param struc
     */
    private void replaceMonoAtomicParentLocants(Structure struc) {
        for (int i=0; i<struc.substituentCount(); i++)
            replaceMonoAtomicParentLocants(struc.getSubstituent(i));
        replaceMonoAtomicParentLocants(struc, false);
    }
    /**
     * Moves structures with atom locants missing from their parent to the grandparent.
     * @param struc
     */
    private void replaceAtomLocants(Structure struc) {
        boolean hasAtomLocant=true;
        if (struc==null || struc.getParent()==null || struc.getLocantInParent()==null || !(struc.getLocantInParent().getLocant(0) instanceof AtomLocant))
            hasAtomLocant=false;
        AtomLocant loc = hasAtomLocant ? (AtomLocant)struc.getLocantInParent().getLocant(0) : null;
        Structure parentStruc = hasAtomLocant ? struc.getParent() : null;
        Structure parent = hasAtomLocant ? struc.getParent().getParent() : null;
        if ( hasAtomLocant && parent!=null && !parentStruc.hasAtom(loc.toString())) {
            parentStruc.removeSubstituent(struc);
            parent.addSubstituent(struc);
        } else if (hasAtomLocant && parent==null && !parentStruc.hasAtom(loc.toString())) {
            throw new MolNameFormatException("Invalid numbering: "+loc.toString());
        } else
            for (int i=0; i<struc.substituentCount(); i++)
                replaceAtomLocants(struc.getSubstituent(i));
    }
    
    /**
     * The method replaces monoatomic parents.
     * @param struc
     */
    private void replaceMonoAtomicParentLocants(Structure struc, boolean rec) {
        if ( rec && struc.getParent()==null )
            throw new MolNameFormatException("Invalid numbering.");
        if (struc!=null && struc.getParent() instanceof SimpleStructure && struc.getLocantInParent()!=null) {
            HashSet h = new HashSet();
            h.add("sulfon");
            h.add("carbonyl");
            h.add("sulfinyl");
            SimpleStructure parentStruc = (SimpleStructure)struc.getParent();
            int parentAtomCount=Util.atomCount(parentStruc.getValue());
            int locant = 0;
            // FusedSystem locants, and locants that are not SimpleLocant, stay 0, so they never
            // trigger the move.
            if (!(struc instanceof FusedSystem) && struc.getLocantInParent().size()>0 && struc.getLocantInParent().getLocant(0) instanceof SimpleLocant)
                locant = ((SimpleLocant)struc.getLocantInParent().getLocant(0)).getValue();
            if ( struc instanceof SimpleStructure && Util.atomCount(((SimpleStructure)struc).getValue())==1) {
                int a;
                a=struc.hydroCount();
                // a holds the original count because each pass removes index 0.
                for (int i=0; i<a; i++) {
                    parentStruc.addHydro(struc.getHydro(0));
                    struc.removeHydro(0);
                }
            }
            if (locant>1 && (parentAtomCount==1 || h.contains(parentStruc.getName()))) {
                Structure grandparent = parentStruc.getParent();
                LocantList l;
                // A located parent sends the substructure to the grandparent; without a
                // grandparent nothing changes.
                if (parentStruc.getLocantInParent()!=null) {
                    if (grandparent!=null) {
                        grandparent.addSubstituent(struc);
                       
                        parentStruc.removeSubstituent(struc);
                    }
                } else if (grandparent==null && hasRadical(struc)) {
                    // A root parent plus a radical substructure: the locant becomes a "|" suffix
                    // (multiplicity 1, type 2) and the substructure's locant is cleared.
                    struc.addSuffix(SuffixFactory.createSuffix("|", struc.getLocantInParent(), 1, 2));
                    l = null;
                    struc.setLocantInParent(l);
                } else {
                    struc.getParent().setLocantInParent(struc.getLocantInParent());
                    l = null;
                    struc.setLocantInParent(l);
                    replaceMonoAtomicParentLocants(parentStruc, true);
                }
            }
        }
    }
    
    /**
     * Recursive. A "[H+]" substituent directly after a sibling whose value has "-" beyond position
     * 0 moves under that sibling. Example: children [X "A-B", "[H+]"] become [X] with X holding
     * "[H+]". Structures that themselves match the "-" test are not descended into.
     */
    private static void replaceHydrogen( Structure root){
        if (root instanceof SimpleStructure && ((SimpleStructure)root).getValue().indexOf("-")>0)
            return;
        Structure s;
        for (int i=0; i<root.substituentCount(); i++){
            replaceHydrogen(root.getSubstituent(i));
            // Children are processed first, so a nested "[H+]" is already placed before its
            // parent's children are compared.
            if ((s=root.getSubstituent(i)) instanceof SimpleStructure && ((SimpleStructure)s).getValue().equals("[H+]") && i>0 && (s=root.getSubstituent(i-1)) instanceof SimpleStructure && ((SimpleStructure)s).getValue().indexOf("-")>0) {
                s.addSubstituent(root.getSubstituent(i));
                root.removeSubstituent(i);
                i--;
            }
        }
    }
    /**
     * the method returns with -1 if there isn't any acid suffix in the structure
     * or the index of acid suffix.
     * @param struc
     * @return
     */
    private static int getAcidSuffixIndex(Structure struc) {
        ArrayList list=struc.getSuffixList();
        for (int i=0; i<list.size(); i++)
            if (((Suffix)list.get(i)).getType()==0 && !((Suffix)list.get(i)).getValue().startsWith("&"))
                return i;
        return -1;
    }
    /**
     * There won't be any AzaLocant in monovalent parents E.g. propanamide and propan-2-amine.
     * the method replace these nummerical locants to atom locants.
     * The nitrogen atoms will be added as substituents of the Amines!!!
     * @param struc
     */
    private void replaceNLocantedLigands(Structure struc){
        if (struc==null)
            return;
        this.addLigandToAmineChild(struc);
        this.addLigandToAmineParent(struc);
        this.removeLigandFromAmin(struc);
        this.replaceAtomLocants(struc);
    }
    /**
     * Amide ligands can't stand before a nitrogen atom in which a substituent is bonded.
     * E.g: 3-isopropylpentanhydrazide, 2-phenylethanamide, N'-(1-phenylethyl)pentanehydrazide
     * @param struc
     */
    private void removeLigandFromAmin(Structure struc) {
        String name = struc instanceof SimpleStructure ? ((SimpleStructure)struc).getName() : null;
        int removeAt;
        if (isAmide(struc, false) && struc.substituentCount()>0 && (name==null || name.indexOf("acet")<0)) {
            Structure parent = struc.getSubstituent(0), s;
            for (int i=1; i<struc.substituentCount(); i++) {
                s = struc.getSubstituent(i);
                if (s.getLocantInParent()!=null && s.getLocantInParent().getLocant(0) instanceof SimpleLocant && !(s.getLocantInParent().getLocant(0) instanceof AzaLocant)) {
                    struc.removeSubstituent(removeAt=i);
                    // Resets i so that, after the loop's increment, the same position is examined
                    // again.
                    i=removeAt-1;
                    parent.addSubstituent(s);
                }
            }
        }
    }
    /**
     * The method moves the N-located substituents of non-amine children to their amine parent.
     * @param struc
     */
    private void addLigandToAmineParent(Structure struc){
        Structure s;
        int i;
        if (!hasNitrogen(struc) && hasNitrogen(struc.getParent()) || isAmide(struc.getParent()) && !isAmide(struc)) {
            i = 0;
            // i only advances when the substituent stays, since removal shifts the next one into
            // place.
            while (i<struc.substituentCount()) {
                s = struc.getSubstituent(i);
                if (s.getLocantInParent()!=null && s.getLocantInParent().getLocant(0) instanceof AzaLocant) {
                    struc.removeSubstituent(i);
                    struc.getParent().addSubstituent(s);
                } else
                    i++;
                this.addLigandToAmineParent(s);
            }
        } else {
            for (i=0; i<struc.substituentCount(); i++) {
                s = struc.getSubstituent(i);
                this.addLigandToAmineParent(s);
            }
        }
    }
    /**
     * The method moves the N-located substituents of a non-amide structure to its amide children.
     * @param struc
     */
    private void addLigandToAmineChild(Structure struc) {
        Structure s;
        if (!isAmide(struc) && !isBenzAmide(struc)) {
            HashMap amines = new HashMap();
            Integer index;
            int firstIndex=-1;
            for (int i = 0; i<struc.substituentCount(); i++) {
                s=struc.getSubstituent(i);
                Locant loc = s.getLocantInParent()!=null ? s.getLocantInParent().getLocant(0) : null;
                if (isAmide(s) || isBenzAmide(s)) {
                    index = s.getLocantInParent()==null ? new Integer(amines.size()) : new Integer(s.getLocantInParent().getLocant(0).getValue());
                    amines.put(index, s);
                    if (firstIndex<0) firstIndex = index.intValue();
                }
                else if (loc instanceof AzaLocant && !amines.isEmpty()) {
                    Structure a, amine;
                    index = new Integer(((AzaLocant)loc).getParent());
                    a=(Structure)amines.get(index);
                    amine = a!=null ? a : (Structure)amines.get(new Integer(firstIndex));
                    if (amine!=null) {
                        // Steps back so the sibling shifted into this slot is examined.
                        struc.removeSubstituent(i--);
                        amine.addSubstituent(s);
                    }
                }
            }
        }
    }
    /**
     *
     * @param struc Structure
     * @return True if Structure has amide suffix(es)
     */
    private static boolean hasAmideSuffix(Structure struc) {
        for (int i=0; i<struc.suffixCount(); i++) {
            Suffix suf = struc.getSuffix(i);
            if (suf.getType()==1 || suf.getType()==5)
                return true;
        }
        return false;
    }
    /**
     *
     * @param struc Checked structure
     * @return True if struc is ne of containing amide struc, ( amid, amin, imid, imin, hydrazid )
     */
    private static boolean isAmide(Structure struc) {
        return isAmide(struc, true);
    }
    /**
     *
     * @param struc Checked structure
     * @param withSuffixes whether amide suffixes are also accepted
     * @return True if struc is an amide structure
     */
    public static boolean isAmide(Structure struc, boolean withSuffixes) {
        if (struc instanceof Amine)
            return true;
        else if (!(struc instanceof SimpleStructure))
            return false;
        String name =  ((SimpleStructure)struc).getName();
        boolean amide = name.indexOf("amid")>-1 || name.startsWith("imid") || name.indexOf("amin")>-1 || name.indexOf("imin")>-1 || name.indexOf("hydrazid")>-1;
        amide &= !containsRing((SimpleStructure)struc);
        return withSuffixes ? amide || hasAmideSuffix(struc) : amide;
    }
    /**
     *
     * @param struc
     * @return True if the name of struc contains benzamid
     */
    public static boolean isBenzAmide(Structure struc) {
        if (struc instanceof SimpleStructure)
            return ((SimpleStructure)struc).getName().indexOf("benzamid")>-1;
        else
            return false;
    }
    /**
     * Returns true if the smiles contains a ring closure digit 1 that is not an atom map ":1".
     * @param struc
     * @return
     */
    private static boolean containsRing(SimpleStructure struc) {
        String smi=struc.getValue();
        int index;
        for (index=smi.indexOf('1', 0); index>-1 && index<smi.length(); index=smi.indexOf('1', index+1))
            if (index>-1 && smi.indexOf(":1")!=index-1)
                return true;
        return false;
    }
    /**
     * The method returns with true if struc contains azan group.
     * @param struc
     * @return
     */
    private boolean hasNitrogen(Structure struc) {
        if (struc==null)
            return false;
        return struc instanceof Amine || ((struc instanceof SimpleStructure) ? this.hasNitrogen(((SimpleStructure)struc).getValue()) : false);
    }
    /**
     * The method returns with true if a structure has N atom, but it is not a sodium or neon atom.
     * @param smi
     * @return
     */
    private boolean hasNitrogen(String smi) {
        return smi.indexOf('N')>-1 && smi.indexOf("Na")<0 && smi.indexOf("Ne")<0;
    }
    /**
     * Decides whether the structure before a closed bracket becomes the actual parent.
     */
    private boolean changeActualNeeded(Structure actual, Structure s, Structure struc, int mul, int closed) {
        boolean candidate = !actual.equals(s) && actual.substituentCount()>0 && actual.getSubstituent(actual.substituentCount()-1).getLocantInParent()==null && mul==1 && closed==0 && !s.isSpaceSeparated() && !struc.isSpaceSeparated();
        boolean noLocantOrSuffix = struc.getLocantInParent()==null && this.getSuffixLocantCount(struc)==0 && !(struc.substituentCount()>0);
        boolean parentLike = (actual instanceof SimpleStructure && ((SimpleStructure)actual).getName().endsWith("yl")) || hasRadical(actual) || actual.isSpaceSeparated();
        boolean isOxy = s instanceof SimpleStructure && ((SimpleStructure)s).getName().equals("oxy");
        int index=getLastOpenBracket(this.actIndex+1, closed);
        Token t;
        boolean bracketTrigger = (actual instanceof Amine && index==0) || (index>0 && (t=(Token)tokenList.get(index-1)) instanceof Separator && t.getType()==2) || (actual instanceof SimpleStructure && ((SimpleStructure)actual).getName().equals("oxy") );
        return candidate & (!noLocantOrSuffix & (parentLike | isOxy) | bracketTrigger);
    }
    /**
     * The method finds the last open bracket before tokenlist[index]
     * @param index
     * @param closed
     * @return
     */
    private int getLastOpenBracket(int index, int closed) {
        for (int i=index; i>-1; i--)
            if (tokenList.get(i) instanceof Separator && ((Token)tokenList.get(i)).getType()==0 && --closed<1)
                return i;
        return 0;
    }
    /**
     * The method returns with the count of proper locants.
     */
    private int getSuffixLocantCount(Structure struc) {
        int count=0;
        for (int i=0; i<struc.suffixCount(); i++) {
            if (!struc.hasConnectionPoint() && struc.getSuffix(i).getLocant()!=null && struc.getSuffix(i).getLocant().size()>0)
                count++;
        }
        return count;
    }
    private void addStereoDataToParents() {
        addStereoDataToParents(false);
    }
    /**
     * Adds the collected atom stereo data to the appropriate structures.
     * @param isRoot
     */
    private void addStereoDataToParents(boolean isRoot) {
        Structure st, s;
        LocantList data;
        ArrayList list;
        for (int i=0; i<this.stereoData.size(); i+=3) {
            Structure n = (Structure)this.stereoData.get(i);
            LocantList stereo = (LocantList)this.stereoData.get(i+1);
            //The method tries to find appropriate structure from the structure it has been called
            st=n;
            data=stereo;
            boolean b=false;
            list=new ArrayList();
            while(st!=null) {
                // Inserting at the front makes the outermost structure come first.
                list.add(0, st);
                if (st.isSpaceSeparated())
                    break;
                st=st.getParent();
            }
            //Adding the stereo data to the appropriate structure.
            while(!b && !list.isEmpty()) {
                st=(Structure)list.remove(0);
                if (canHasStereoData(st, data)) {
                    b=true;
                    st.addStereoLocant(data);
                }
            }
            if (!b) {
                s=n.getParent()==null ? n : n.getParent();
                for(int j=0; j<s.substituentCount(); j++){
                    if (canHasStereoData(s.getSubstituent(j), data )) {
                        s.getSubstituent(j).addStereoLocant(data);
                        b=true;
                        break;
                    }
                }
            }
            if (!b)
                n.getParent().addStereoLocant(data);
        }
        // The buffer is emptied every call, so each descriptor is placed only once.
        stereoData.clear();
        if (!isRoot)
            return;
        Structure parent, child;
        while (this.rePositionedLocants!=null && !this.rePositionedLocants.isEmpty()) {
            parent = (Structure)this.rePositionedLocants.remove(0);
            data=parent.getStereoLocants();
            parent.clearStereoLocants();
            child = (Structure)this.rePositionedLocants.remove(0);
            child.addStereoLocant(data);
        }
    }
    /**
     *
     * @param struc
     * @param locantList
     * @return
     */
    private boolean canHasStereoData(Structure struc, LocantList locantList ) {
        if (struc==null || struc instanceof HeteroAtom || struc instanceof HeteroChain)
            return false;
        if (struc instanceof SimpleStructure) {
            SimpleStructure ss = (SimpleStructure)struc;
            if (ss.getName().indexOf("oxy")>-1)
                return false;
        }
        Locant locant;
        if (struc instanceof VonBaeyerSystem || struc instanceof PolyCyclicSpiroSystem)
            return true;
        else if (struc instanceof FusedSystem)
            return true;
        for (int i=0; i<locantList.size(); i++) {
            locant = locantList.getLocant(i);
            if (struc.getAtomCount() < locant.getValue() || (locant.getValue()==1 && struc.substituentCount()==0))
                return false;
        }
        return true;
    }
    
    /**
     * When a ligand substitute a hydrid sign then all its children are substituents to the ligand
     * not to the main group.
     */
    private static void replaceChildrenOfSpaceSeparatedLigands(Structure node) {
        int i = 0;
        ArrayList substList = new ArrayList();
        while (i<node.substituentCount()-1) {
            Structure struc = node.getSubstituent(i);
            Structure struc2 = node.getSubstituent(i+1);
            if (struc.isSpaceSeparated() && !struc2.isSpaceSeparated() ) {
                node.removeSubstituent(struc2);
                struc.addSubstituent(struc2);
                if (!substList.contains(struc))
                    substList.add(struc);
            } else
                i++;
        }
        if (node.getParent()!=null) {
            Structure s;
            for (int j=0; j<substList.size(); j++) {
                s= (Structure)substList.get(j);
                node.removeSubstituent(s);
                node.getParent().addSubstituent(s);
            }
        }
        //Applying recursively to the attached superstructures of the multiplied ligands
        if (node.substituentCount()==1 && node.getSubstituent(0).isSpaceSeparated())
            replaceChildrenOfSpaceSeparatedLigands(node.getSubstituent(0));
    }
    /**
     * Returns true if the name of s ends with "o" or s has a radical suffix.
     * @param s
     * @return
     */
    private static boolean hasRadical(Structure s){
        if (s==null)
            return false;
        if (s instanceof SimpleStructure && ((SimpleStructure)s).getName().endsWith("o"))
            return true;
        for (int i=0; i<s.suffixCount(); i++)
            if (s.getSuffix(i).getValue().indexOf("|")>-1)
                return true;
        return false;
    }
    /**
     * Moves the locant of root to a radical suffix of actual.
     * @param tokenList
     * @param lastIndex
     * @param actual
     * @param root
     * @return
     */
    private boolean rePositionLocant(ArrayList tokenList, int lastIndex, Structure actual, Structure root) {
        if (lastIndex<tokenList.size()-4 &&
                isDash((Token)tokenList.get(lastIndex+1)) &&
                tokenList.get(lastIndex+2) instanceof LocantList &&
                isDash((Token)tokenList.get(lastIndex+3)) &&
                (!(actual instanceof SimpleStructure) || Util.atomCount(((SimpleStructure)actual).getValue())>1 || ((SimpleStructure)actual).getValue().equals("C")) &&
                !((Token)tokenList.get(lastIndex)).getName().startsWith("yl")
                ) {
            LocantList l = new LocantList();
            l.tryAddLocant(root.getLocantInParent());
            int mul = root.getLocantInParent().size();
            LocantList l2 = null;
            root.setLocantInParent(l2);
            if (root instanceof Amine)
                ((Amine)root).setNumbering(l);
            Suffix s = SuffixFactory.createSuffix("|", l, mul, 2);
            actual.addSuffix(s);
            if (this.rePositionedLocants==null)
                this.rePositionedLocants=new ArrayList();
            // Recorded as a pair so the final refactor can move root's stereo locants to actual.
            this.rePositionedLocants.add(root);
            this.rePositionedLocants.add(actual);
            return true;
        }
        return false;
    }
    /**
     *
     * @param token
     * @return
     */
    private boolean isDash(Token token) {
        return token instanceof Separator && ((Separator)token).getType()==2;
    }
    /**
     *
     * @param struc
     */
    private void addHydrogens(Structure struc) {
        
        if (this.actIndex<0)
            return;
        if (struc instanceof HeteroAtom)
            struc=struc.getParent();
        
        int mul=1, i, index = this.actIndex;
        decSeparators();
        Hydro h = null, h1;
        LocantList loc;
        ArrayList list=new ArrayList();
        while (this.actIndex>-1 && tokenList.get(this.actIndex) instanceof Hydro) {
            h=(Hydro)tokenList.get(this.actIndex);
            struc.addHydro(h);
            list.add(0,h);
            removeFromControlList(this.actIndex--);
            decSeparators();
        }
        // The multiplier applies to h, the last hydro read, which is the leftmost one.
        if (h!=null && this.actIndex>-1 && tokenList.get(this.actIndex) instanceof Number) {
            mul=((Number)tokenList.get(this.actIndex)).getData();
            for (i=0; i<mul-1; i++) {
                h1=h.cloneToken();
                struc.addHydro(h1);
                list.add(0, h1);
            }
            removeFromControlList(this.actIndex--);
        }
        decSeparators();
        if (h!=null && this.actIndex>-1 && tokenList.get(this.actIndex) instanceof LocantList && ((LocantList)tokenList.get(this.actIndex)).getLocant(0) instanceof SimpleLocant) {
            loc = (LocantList)tokenList.get(this.actIndex);
            for (i=0; i<mul; i++)
                ((Hydro)list.get(i)).setLocant((SimpleLocant)loc.getLocant(i));
            removeFromControlList(this.actIndex--);
        }
        if (h==null)
            this.actIndex=index;
    }
    /**
     * This stereo data can be bond or atom type. The type is indicated in the stereonumber objects.
     * @param struc
     * @param root
     * @param basic
     */
    private void addStereoData(Structure struc, Structure root, Structure basic) {
        if (this.actIndex<0)
            return;
        int index=this.actIndex;
        decSeparators();
        LocantList bondstereo=new LocantList(), atomstereo=new LocantList();
        StereoNumber num;
        while (this.actIndex>-1 && tokenList.get(this.actIndex) instanceof LocantList && ((LocantList)tokenList.get(this.actIndex)).getLocant(0) instanceof StereoNumber) {
            num = (StereoNumber)((LocantList)tokenList.get(this.actIndex)).getLocant(0);
            if (num.getStereoType()==1)
                bondstereo.tryAddLocant((LocantList)tokenList.get(this.actIndex));
            else
                atomstereo.tryAddLocant((LocantList)tokenList.get(this.actIndex));
            removeFromControlList(this.actIndex--);
            // Adjacent locant lists are read without stripping dashes between them.
            if (this.actIndex>0 && (tokenList.get(this.actIndex-1) instanceof LocantList))
                continue;
            decSeparators();
        }
        if (bondstereo.size()==0 && atomstereo.size()==0)
            this.actIndex=index;
        else {
            if (bondstereo.size()!=0) {
                if ( canBeStereo(root, bondstereo) && !struc.isSpaceSeparated())
                    root.addStereoLocant(bondstereo);
                else
                    struc.addStereoLocant(bondstereo);
            }
            if (atomstereo.size()!=0) {
                this.stereoData.add(struc);
                this.stereoData.add(atomstereo);
                this.stereoData.add(new Boolean(basic.isRoot()));
            }
        }
    }
    /**
     * If struc is simplestructure and has locant bicger than its atomcount then the method returns with false.
     * @param struc
     * @param locants
     * @return
     */
    private static boolean canBeStereo(Structure struc, LocantList locants) {
        if (struc instanceof SimpleStructure) {
            SimpleStructure ss = (SimpleStructure)struc;
            int atomcount = ss.getAtomCount();
            for (int i=0; i<locants.size(); i++)
                if (locants.getLocant(i).getValue()>atomcount)
                    return false;
            return !ss.getName().equals("oxy");
        }
        return !(struc instanceof HeteroAtom);
    }
    /* **********************************************************************
     * The methods removes the separator signs before the structures
     */
    private void decSeparators() {
        while (this.actIndex>-1 && tokenList.get(this.actIndex) instanceof Separator && ((Token)tokenList.get(this.actIndex)).getType()==2 )
            removeFromControlList(this.actIndex--);
    }
    /**
     * Returns true if the locant of root can be moved to its first suffix.
     * @param root
     */
    private boolean canReplaceLocant(Structure root) {
        if( root.suffixCount()>0 && root.getSuffix(0).getValue().length()==0)
            root.removeSuffix(0);
        
        Suffix suff = !root.getSuffixList().isEmpty()?root.getSuffix(0):null;
        Suffix suff2 = root.getSuffixList().size()>1 ? root.getSuffix(1) : null;
        return !root.getSuffixList().isEmpty() && (suff.getLocant()==null || suff.getLocant().size()==0)
                && suff.getMultiplicity()==root.getLocantInParent().size()
                && !suff.getValue().equals("[O-]")
                && suff.getValue().length()>0
                && suff.getValue().indexOf("+")<0
                && suff.getType()!=3
                && (suff.getValue().indexOf("|")<0 || !(suff2 instanceof SaltEnding));
    }
    /**
     * Moves the locants of the root and its space separated substituents to their first suffix.
     * @param root
     */
    private void replaceLocantsInStructure(Structure root) {
        if (root==null)
            return;
        if (root.suffixCount()>0 && root.getSuffix(0).getValue().equals(""))
            root.removeSuffix(0);
        if (root.getLocantInParent()!=null && canReplaceLocant(root)) {
            if ( root.getParent()==null ) {
                LocantList locant = root.getLocantInParent();
                root.getSuffix(0).setLocant(locant);
                LocantList dummy = null;
                root.setLocantInParent(dummy);
            } else if ( root.isSpaceSeparated() && root.getSuffix(0).getValue().indexOf('|') < 0 ){
                LocantList locant = root.getLocantInParent();
                root.getSuffix(0).setLocant(locant);
                LocantList dummy=null;
                root.setLocantInParent(dummy);
                root.addSuffix(SuffixFactory.createSuffix("|.", locant, 1, 2));
            }
        }
        for (int i=0; i<root.substituentCount(); i++)
            if (root.getSubstituent(i).isSpaceSeparated())
                replaceLocantsInStructure(root.getSubstituent(i));
    }
    /* **********************************************************************
     * The methods returns with the length of the peroxol structure if it exists or 0.
     */
    private static int peroxolLength(ArrayList tokenList, int index) {
        int len = 0;
        if (index<tokenList.size()&&((Token)tokenList.get(index)).getName().equals("peroxol")){
            Token t=null;
            len++;
            t= index-len>0 ? (Token)tokenList.get(index-len) : null;
            if (index > 0 && t!=null && (t.getName().equals("thio")|| t.getName().equals("seleno") || t.getName().equals("telluro")))
                len++;
            Token t1 = index-2>0 ? (Token)tokenList.get(index-2) : null;
            Token t2 = index-3>0 ? (Token)tokenList.get(index-3) : null;
            Token t3 = index-4>0 ? (Token)tokenList.get(index-4) : null;
            if (len==2 && index>3 && t1 instanceof Separator && t2 instanceof Atom && t3 instanceof Atom)
                len+=3;
        }
        return len;
    }
    /**
     * Matches locant list, dash, "amido" ending at index; needs at least two tokens before it.
     */
    private static boolean  isAmidoParent(ArrayList list, int index) {
        if (index<2)
            return false;
        if (list.get(index-1) instanceof Separator && list.get(index-2) instanceof LocantList) {
            Token token0 = (Token)(list.get(index));
            Token token1 = (Token)(list.get(index-1));
            if (token0.getName().equals("amido") && token1.getType()==2)
                return true;
            else
                return false;
        } else
            return false;
    }
    /**
     * Returns 0, 1 or -1. b3 rules the Number out when an ending sits two places right, or when
     * the token left is not a separator or is a space. 0 means the rest after the Number is one
     * bracketed group; 1 means a separator follows the Number.
     */
    private static int isMultipliedStruc(ArrayList tokenList, int actindex) {
        boolean b1 = actindex>1 && tokenList.get(actindex-2) instanceof LocantList && tokenList.get(actindex-1) instanceof Separator && tokenList.get(actindex) instanceof Number;
        boolean b2 = tokenList.get(actindex) instanceof Number;
        boolean b3 = actindex<tokenList.size()-2 && tokenList.get(actindex+2) instanceof EndingToken || actindex>0 && (! (tokenList.get(actindex-1) instanceof Separator) || ((Separator)tokenList.get(actindex-1)).getType()==3 );
        
        if  ((!b1 && !b2) || b3)
            return -1;
        else if ( b2 && isBracketed(tokenList.subList(actindex+1, tokenList.size())))
            return 0;
        else if ( b2 && (actindex<tokenList.size()+1) && (tokenList.get(actindex+1) instanceof Separator) )
            return 1;
        else
            return -1;
    }
    /**
     * The first token must open and the last close, and the inner brackets must balance without
     * going negative. Example: ( ( x ) ) is true; ( a ) ( b ) is false because the inner ")" drops
     * the counter to -1.
     */
    private static boolean isBracketed(List tokenList) {
        if (tokenList.get(0) instanceof Separator && ((Separator)tokenList.get(0)).getType()==0 && tokenList.get(tokenList.size()-1) instanceof Separator && ((Separator)tokenList.get(tokenList.size()-1)).getType()==1) {
            int counter=0;
            for (int i=1; i<tokenList.size()-1; i++){
                if (isOpenBracket(tokenList.get(i)))
                    counter++;
                else if (isCloseBracket(tokenList.get(i)))
                    counter--;
                if (counter<0)
                    return false;
            }
            return counter==0;
        }
        else
            return false;
    }
    private static boolean isOpenBracket(Object o) {
        return o instanceof Separator && ((Separator)o).getType()==0;
    }
    private static boolean isCloseBracket(Object o) {
        return o instanceof Separator && ((Separator)o).getType()==1;
    }
    /* **********************************************************************
     * The method returns with the indexes and type of the acid structure ending at tokenlist[index]
     */
    private static int[] findAcidAsMainGroup(ArrayList tokenList, int index) {
        Token token = (Token)tokenList.get(index);
        int type = -1, lenght;
        lenght = AcidGenerator.structureLength(tokenList, index);
        type = token.getName().equals("carbonic acid") ? 12 : 13;
        return new int[] {index-lenght+1, index, type};
    }
    /**
     * The method changes the root structure to a carbon chain when a multiplier number stands before the structure
     * E.g.: 3,3,4-trimethylhept-1-ene, heptan-2-one, pentan-1-ol, decan-1-amine etc.
     */
    void changeNumberToCarbonChain(int index) {
        if (tokenList.size()>index && tokenList.get(index) instanceof Number) {
            if (tokenList.size()>index+1 && SuffixFactory.isPolyRingSystemEnding((Token)tokenList.get(index+1)))
                return;
            Number token = (Number)tokenList.get(index);
            String chain = "";
            for (int i=0; i<token.getData(); i++)
                chain+="C";
            StructureToken newtoken = new StructureToken(token.getName(), chain);
            tokenList.remove(index);
            tokenList.add(index, newtoken);
            controlList.add(controlList.indexOf(token),newtoken);
            controlList.remove(token);
        }
    }
    /* **********************************************************************
     * The method returns with true if tokenlist[index] indicates the end of a parent hydride
     */
    static boolean isParentHydride(Token token, int index, ArrayList tokenList) {
        Token t=index<tokenList.size()-1 ? (Token)tokenList.get(index+1):null;
        Token t1 = index>0 ? (Token)tokenList.get(index-1):null;
        Token t2 = index>1 ? (Token)tokenList.get(index-2): null;
        // For fatty acids
        if (t!=null && t instanceof EndingToken && t.getValue().equalsIgnoreCase("[SALT]") && (t1==null || (!(t1 instanceof EndingToken) && (!t1.getName().endsWith("o") || t1.getName().equals("hydro"))) ) && (t2==null || !(t1 instanceof Separator) || !t2.getName().equals("hydrogen")) )
            return false;
        if (token.getName().equals("tert"))
            return false;
        if (token instanceof StructureToken)
            return true;
        if(token.getClass()==Number.class){
            if (token.getType()==2)
                return true;
            else if(token.getType()==0 && index+2<tokenList.size() && (tokenList.get(index+1) instanceof Separator && tokenList.get(index+2) instanceof LocantList || tokenList.get(index+1) instanceof Number && tokenList.get(index+2) instanceof EndingToken) )
                return true;
            else  { // for 2-methylpropan-2-ol and catecol
                if (index<tokenList.size()-1 && tokenList.get(index+1) instanceof EndingToken && SuffixFactory.isPolyRingSystemEnding((Token)tokenList.get(index+1)))
                    return true;
                Token tk;
                if (index>1 && ((tk=(Token)tokenList.get(index-2)).getName().equals("sec") || tk.getName().equals("tert")) )
                    return true;
            }
        }
        return canBeParentHydride(tokenList, index);
    }
    /**
     * An ending with a parent-like name at the list start or after a close bracket, whose value
     * has atoms, qualifies. So does a "[SALT]" ending in a two-token list or with a close bracket
     * two places left.
     */
    private static boolean canBeParentHydride(ArrayList tokenList, int index) {
        Token token=(Token)tokenList.get(index);
        if (token instanceof EndingToken && suffixCanBeParent(token.getName()) && (index==0 || isClosingBracket((Token)tokenList.get(index-1))) && Util.atomCount(((Token)tokenList.get(index)).getValue())>0)
            return true;
        if (token instanceof EndingToken && token.getValue().equalsIgnoreCase("[SALT]") && (tokenList.size()==2 || index>1 && isClosingBracket((Token)(tokenList.get(index-2)))) )
            return true;
        return false;
    }
    
    private static boolean suffixCanBeParent(String name) {
        return name.endsWith("acid") || name.indexOf("amin")>-1 || name.indexOf("imin")>-1 || name.indexOf("imid")>-1 || name.indexOf("amid")>-1 || name.endsWith("nitrile") || name.endsWith("ate");
    }
    private static boolean isClosingBracket(Token t) {
        return t instanceof Separator && t.getType()==1;
    }
    /* **********************************************************************
     * The method indicates from where will be the main structure created.
     */
    private static int[] findMainStructure(ArrayList tokenList, int index, Structure root) {
        int[] i = findHeteroChains(tokenList, index);
        index=i[0];
        Token t = (Token)tokenList.get(index);
        Token t1 = index<tokenList.size()-1 ? (Token)tokenList.get(index+1) : null;
        Token t2 = index>0 ? (Token)tokenList.get(index-1) : null;
        Token t3 = index>1 ? (Token)tokenList.get(index-2) : null;
        
        if (t2 instanceof Separator && ((Separator)t2).getType()==3
                && t3.getValue().equals("[MOLECULAR]")){
            // A "[MOLECULAR]" token and a space before the structure are included, with code 20.
            i[0] = index-2;
            i[1] = index;
            i[2] = 20;
        }
        else if(t.getValue().equals("[ANNULENE]")){
            // Annulene spans three tokens to its left plus itself, with code 19.
            i[0] = index - 3;
            i[1] = index;
            i[2] = 19;
        }
        else if (t instanceof Number && t1!=null && SuffixFactory.isPolyRingSystemEnding(t1)) {
            i[0] = index;
            i[1] = index+1;
            i[2] = 16;
        } else if (t instanceof EndingToken && t.getValue().equalsIgnoreCase("[SALT]")) {
            // For a "[SALT]" ending only the token before it is the structure.
            i[0] = index-1;
            i[1] = index-1;
            i[2] = 0;
        } else
        
        if ( index>1 && ((Token)tokenList.get(index-1)).getClass()==LocantList.class && ((Token)tokenList.get(index-1)).getType()==0 && ((Token)tokenList.get(index-2)).getClass()==SpecialGroup.class ) {
            i[0]-=2;
            SpecialGroup spec = (SpecialGroup)tokenList.get(index-2);
            // Special group type 1 gives code 1 and extends one further left; type 0 gives code 2
            // and extends over a Number that is not type 2.
            if (spec.getType()==1) {
                i[2]=1;
                i[0]--;
                
            } else if (spec.getType()==0){
                i[2]=2;
                if (index>2 && ((Token)tokenList.get(index-3)) instanceof Number && ((Token)tokenList.get(index-3)).getType()!=2)
                    i[0]--;
            }
            if (index>2 && ((Token)(tokenList.get(index-1))).getClass()==Number.class)
                i[0]--;
        } else if ( index>0 && ((Token)tokenList.get(index-1)).getClass()==SpecialGroup.class) {
            i[2]=1;
            i[0]--;
            Token token = tokenList.size()>index+1 ? (Token)tokenList.get(index+1) : null;
            // An "ine" ending after the structure is taken into the span.
            if (token!=null && token.getName().equals("ine"))  // To this: tetrapyrrolylporphine
                i[1]++;
        } else if (index>0 && ((Token)tokenList.get(index)).getName().equals("carbonate") && tokenList.get(index-1) instanceof Number ){ // for tricarbonate
            i[0]=index-1;
            i[2]=18;
        } else // for methyloxy
        
        if ( index>0 && ((Token)tokenList.get(index)).getName().equals("oxy") && Util.isCharbonChain(((Token)tokenList.get(index-1)).getValue()) ) {
            i[0]--;
            i[2]=6;
        } else if ( index>0 && ((Token)tokenList.get(index)).getName().endsWith("ate")) {
            i[2] = 10;
        } else if ( index>0 && ((Token)tokenList.get(index)).getName().equalsIgnoreCase("sulfinyl")) {
            i=findSulfinylGroup(tokenList, index);
        } else
        
        if (isMultipliedStructure(tokenList, index)) {
            // Locant list, dash and Number before the structure are all part of a code-17 span.
            i = new int[] {index-3, index, 17};
        } else if (index>-1 && tokenList.get(index) instanceof StructureToken && i[2]!=5)
            i=findFusedStructures(tokenList, index);
        // Only for the first group (root null): a single-token hetero atom other than "O" with a
        // Number before it becomes a code-5 span including that Number.
        if (root==null && i[0]==i[1] && i[2]==0 && tokenList.get(index) instanceof StructureToken && heteroAtom(((StructureToken)tokenList.get(index)).getValue()) && index>0 && tokenList.get(index-1) instanceof Number && !((StructureToken)tokenList.get(index)).getValue().equals("O")) {
            i[2]=5;
            i[0]--;
        }
        
        // A "tert" or "sec" two places left across a separator is included; after "sec" a
        // following "yl" is also taken.
        if (i[0]>1 && tokenList.get(i[0]-1) instanceof Separator && ((Token)tokenList.get(i[0]-2)).getName().equals("tert")) {
            i[0]-=2;
        } else if (i[0]>1 && tokenList.get(i[0]-1) instanceof Separator && ((Token)tokenList.get(i[0]-2)).getName().equals("sec")) {
            i[0]-=2;
            if (i[1]<tokenList.size()-1 && ((Token)tokenList.get(i[1]+1)).getName().equals("yl"))
                i[1]++;
        }
        return i;
    }
    /**
     * Needs locant list, dash, Number and a structure token. For a Number of 2 the structure must
     * end the list and the locant list must be type 2 with exactly two locants whose parents are 0
     * and 1. Otherwise the list must be type 3 with Number-1 locants, so 3 needs two locants.
     */
    private static boolean isMultipliedStructure(ArrayList tokenlist, int index) {
        if (tokenlist.get(index) instanceof StructureToken && index>2  && tokenlist.get(index-1) instanceof Number && tokenlist.get(index-2) instanceof Separator && tokenlist.get(index-3) instanceof LocantList) {
            Number num = (Number)tokenlist.get(index-1);
            Separator sep = (Separator)tokenlist.get(index-2);
            LocantList loc = (LocantList)tokenlist.get(index-3);
            if ( sep.getType()!=2)
                return false;
            else if (num.getData()==2 ) {
                if ( tokenlist.size()-index>1)
                    return false;
                else if (loc.getType()!=2 ||loc.size()!=2)
                    return false;
                for(int i=0;i<loc.size();i++){
                    if (loc.getLocant(i).getParent()!=i)
                        return false;
                }
                
            } else if (loc.getType()!=3||loc.size()!=num.getData()-1 )
                return false;
            return true;
        } else {
            return false;
        }
    }
    /**
     * A carbon-chain structure right before sulfinyl, or one before an empty-valued ending, is
     * included with code 14; otherwise sulfinyl stands alone with code 0.
     */
    private static int[] findSulfinylGroup(ArrayList tokenList, int index){   
        int[] i = {index, index, 0};
        if (index>0 && (tokenList.get(index-1) instanceof StructureToken) ){
            StructureToken t = (StructureToken)tokenList.get(index-1);
            if (Util.isCharbonChain(t.getValue())){
                i[0]--;
                i[2] = 14;
            }
        } else if (index>1 && tokenList.get(index-1) instanceof EndingToken && (tokenList.get(index-2) instanceof StructureToken)) {
            EndingToken t1 = (EndingToken)tokenList.get(index-1);
            StructureToken t = (StructureToken)tokenList.get(index-2);
            if (t1.getValue().equals("") && Util.isCharbonChain(t.getValue())){
                i[0] -= 2;
                i[2] = 14;
            }
        }
        return i;
    }
    
    /**
     * Tests the structure token in this order: an amine name preceded by a Number, ring systems
     * with marker values, anthrene with a hetero atom (7), pheno components (8), benzo-fused
     * components (9), Hantzsch–Widman systems (11). A type-5 locant list found afterwards
     * overrides with code 23 unless the span ends on a hetero-atom structure.
     */
    private static int[] findFusedStructures(ArrayList tokenList, int index) {
        int[] i = {index, index, 0};
        StructureToken main = (StructureToken)tokenList.get(index);
        int len=0;
        //To this: 1-amino-1H-phenanthren-4-ol ("1H-phenanthren..." replacement of 1 hydergen)
        if (isAmineGroup(tokenList, index) &&  index>0 && !main.getName().endsWith("o") && tokenList.get(index-1) instanceof Number)
            i[0]--;
        if (isRingSystemWithHeteroAtom(tokenList, index) || isRingSystemWithdoubleBond(tokenList, index) || isRingSystemWithSubstituent(tokenList, index)) {
            boolean afterLocant = index>1 && tokenList.get(index-1) instanceof Separator && tokenList.get(index-2) instanceof LocantList && ((LocantList)tokenList.get(index-2)).getLocant(0) instanceof SimpleLocant;
            // Marked ring systems start at a SimpleLocant list two tokens left when a separator
            // lies between.
            i[0] = afterLocant ? index-2: index;
            i[2] = 0;
        } else if (IUPACParser.isAnthrene(main.getName()) && index>0 ) {
            Token hetatom = (Token)(tokenList.get(index-1));
            if (hetatom instanceof StructureToken && Util.heteroAtom(hetatom.getValue())) {
                i[2] = 7;
                i[0] = index-1;
            }
        }
        else if ( (len=isPhenoIneComponent(tokenList, index))>0) {
            i[2] = 8;
            i[0] = index-len;
            i[1] = Math.min(index+1, tokenList.size()-1);
        } else if ( (len=isBenzoFusedComponent(tokenList,index))>0 ) {
            i[2] = 9;
            i[0] = index-len;
            
            // A benzo component takes the next token too unless it is a separator.
            if (index<tokenList.size()-1 && !(tokenList.get(index+1) instanceof Separator))
                i[1] = index+1;
        } else if ((len=isHantzschWidmanSystem(tokenList, index))>-1) {
            i[2] = 11;
            i[0] = index-len;
            i[1]=index+1;
        }
        if ((len = getFusedLocantIndex(tokenList, index))>-1 && (!(tokenList.get(i[1]) instanceof StructureToken) || !Util.heteroAtom(((Token)tokenList.get(i[1])).getValue()))) {
            i[0]=getDashOrBracerIndex(tokenList, len)+1;
            i[2] = 23;
        }
        return i;
    }
    /*
     * The method returns with the fused locant index 
     */
    private static int getFusedLocantIndex(ArrayList tokenList, int index) {
        Token token;
        for (int i=index-1; i>0; i--) {
            token=(Token)tokenList.get(i);
            if (token instanceof LocantList && token.getType() == 5)
                return i;
            else if (token instanceof Separator && token.getType()==2)
                return -1;
        }
        return -1;
    }
    /**
     * the method returns with the '-' sign index or '(' sign index or index of end of the last dashed ligand.
     * @param tokenList
     * @param index
     * @return
     */
    private static int getDashOrBracerIndex(ArrayList tokenList, int index){
        Token token, pretoken, posttoken;
        int sepindex = -1,br = 0; 
        for (int i=index-1; i>-1; i--){
            token = (Token)tokenList.get(i);
            pretoken = i>0 ? (Token)tokenList.get(i-1) : null;
            posttoken = i<tokenList.size()-1 ? (Token)tokenList.get(i+1) : null; 
            if (token instanceof Separator){
                if (token.getType()==1 && pretoken instanceof LocantList)
                    ++br;
                if (br>0){
                    //skipping the brackets
                } else if (sepindex>-1 || token.getType() == 0 || posttoken instanceof Separator || !(pretoken instanceof LocantList)) {
                    return i;
                } else {
                    sepindex = i;
                    sepindex = pretoken instanceof LocantList && ((LocantList)pretoken).size()>1 ? sepindex-2:sepindex;
                } 
                if (token.getType()==0)
                    --br;
            } else 
            if (( token.getName().indexOf("yl")>-1 || token instanceof Hydro ) && br<=0)
                return i;
        }
        return sepindex;
    } 
    /**
     * The marker must appear after position 0 of the value.
     */
    private static boolean isRingSystemWithdoubleBond(ArrayList tokenlist, int index){
        if (index>=0 && tokenlist.get(index) instanceof StructureToken ){
            Token token = (StructureToken)tokenlist.get(index);
            if (token.getValue().indexOf("DoubleBond")>0)
                return true;
            else
                return false;
        } else
            return false;
    }
    private static boolean isAmineGroup(ArrayList tokenlist, int index)  {
        if (index>=0 && tokenlist.get(index) instanceof StructureToken ) {
            Token token = (StructureToken)tokenlist.get(index);
            if (token.getName().indexOf("amin")>-1)
                return true;
            else
                return false;
        } else
            return false;
    }
    private static boolean isRingSystemWithHeteroAtom(ArrayList tokenlist, int index) {
        if (index>=0 && tokenlist.get(index) instanceof StructureToken ) {
            Token token = (StructureToken)tokenlist.get(index);
            if (token.getValue().indexOf("AtomsToReplace")>0)
                return true;
            else
                return false;
        } else
            return false;
    }
    
    private static boolean isRingSystemWithSubstituent(ArrayList tokenlist, int index) {
        if (index>=0 && tokenlist.get(index) instanceof StructureToken ) {
            Token token = (StructureToken)tokenlist.get(index);
            if (token.getValue().indexOf("Substituent")>0)
                return true;
            else
                return false;
        } else
            return false;
    }
    
    /* Returns the number of tokens before tokenlist[index] that belong to the
     * Hantzsch-Widman name, or -1 if it is not such a system.
     */
    private static int isHantzschWidmanSystem(ArrayList tokenList, int index) {
        if (index<0)
            return -1;
        EndingToken token;
        int len;
        boolean basic, suffix;
        basic = tokenList.get(index) instanceof StructureToken && Util.heteroAtom( ((Token)tokenList.get(index)).getValue() ) && ! ((Token)tokenList.get(index)).getName().endsWith("an");
        suffix = index<tokenList.size()-1 && tokenList.get(index+1) instanceof EndingToken && isHantzschWidmanSuffix((EndingToken)tokenList.get(index+1));
        if (basic && suffix) {
            token = (EndingToken)tokenList.get(index+1);
            // plumberan and boran can be valid name
            suffix = !token.equalsName("ane") || isVIAAtom(((Token)tokenList.get(index)).getValue());
        }
        if (basic && suffix ) {
            len = 0;
            Token t1;
            t1 = (Token)tokenList.get(index);
            //the condition is not correct enough (trithia, trioxa, triazaheterocyclic compounds)
            while (index-len>-1 && (t1 instanceof StructureToken && heteroAtom(t1.getValue()) && !t1.getName().endsWith("oxy") || t1 instanceof Number && t1.getType()!=2) ) {
                len++;
                if (index-len>-1)
                    t1 = (Token)tokenList.get(index-len);
            }
            if ( index-len>0 && tokenList.get(index-len-1) instanceof LocantList && !(((LocantList)tokenList.get(index-len-1)).getLocant(0) instanceof StereoNumber)) {
                if ( tokenList.get(index-len) instanceof Separator && ((Token)tokenList.get(index-len)).getType()==1)
                    len++;
                len+=2;
            }
            return len-1;
        } else
            return -1;
    }
    
    /**
     * A trailing "|" is stripped before the hetero-atom test.
     */
    private static boolean heteroAtom(String s) {
        if (s.endsWith("|"))
            s=s.substring(0, s.length()-1);
        return Util.heteroAtom(s);
    }
    
    /**
     * Both ring-type fields must be non-negative.
     */
    private static boolean isHantzschWidmanSuffix(EndingToken token) {
        int[] t = HantzschWidmanSystem.getRingType(token);
        return t[0] >-1 && t[1]>-1;
    }
    
    /*
     * Returns the number of tokens of the benzo fused component before tokenlist[index] or -1.
     */
    private static int isBenzoFusedComponent(ArrayList tokenList, int index) {
        if (index<=0)
            return -1;
        int len=-1, heteroAtomCount=1;
        boolean b = Util.heteroAtom(((Token)tokenList.get(index)).getValue()) && index<tokenList.size()-1 && (IUPACParser.isIne(((Token)tokenList.get(index+1)).getName()) || IUPACParser.isOle(((Token)tokenList.get(index+1)).getName()) || IUPACParser.isEpine(((Token)tokenList.get(index+1)).getName()));
        boolean bo = false;
        int i = index-1;
        while (b && i>-1 && (bo || i==index-1) && !IUPACParser.isBenzo(((Token)tokenList.get(i)).getName())) {
            bo = tokenList.get(i) instanceof StructureToken && Util.heteroAtom(((Token)tokenList.get(i)).getValue()) || tokenList.get(i) instanceof Number && ((Token)tokenList.get(i)).getType()!=2;
            i--;
            heteroAtomCount++;
        }
        // bo now means the walk ended validly on a benzo part.
        bo = bo && i>-1 || i==index-1 && i>-1 && IUPACParser.isBenzo(((Token)tokenList.get(i)).getName()) && (index==tokenList.size()-1 || !(tokenList.get(index+1) instanceof SpecialGroup));
        if (bo && i>1 && tokenList.get(i-2) instanceof LocantList && ((LocantList)tokenList.get(i-2)).size()>=heteroAtomCount) {
            i-=2;
            if (i>0 && tokenList.get(i+1) instanceof Separator && tokenList.get(i-1) instanceof Separator && ((Token)tokenList.get(i+1)).getType()==1 && ((Token)tokenList.get(i-1)).getType()==0)
                i--;
        }
        if (bo)
            len = index-i;
        return len;
    }
    
    /*
     * Returns the number of tokens of the pheno component before tokenlist[index] or -1.
     */
    private static int isPhenoIneComponent(ArrayList tokenList, int index) {
        if (index<=0)
            return -1;
        boolean b = Util.heteroAtom(((Token)tokenList.get(index)).getValue()) && index<tokenList.size()-1 && IUPACParser.isIne(((Token)tokenList.get(index+1)).getName()) || ((Token)tokenList.get(index)).getName().endsWith("ine") || ((Token)tokenList.get(index)).getName().endsWith("in");
        boolean b1 = index>0 && b && (IUPACParser.isPhenox(((Token)tokenList.get(index-1)).getName()) || IUPACParser.isPhenArs(((Token)tokenList.get(index-1)).getName()));
        boolean b2 = index>1 && b && !b1 && tokenList.get(index-1) instanceof Number && ((Token)tokenList.get(index-1)).getType()!=2 && ((Token)tokenList.get(index-2)).getName().equalsIgnoreCase("pheno");
        boolean b3 = index>1 && b && !b1 && !b2 && Util.heteroAtom(((Token)tokenList.get(index-1)).getValue()) && ((Token)tokenList.get(index-2)).getName().equalsIgnoreCase("pheno");
        int len = -1;
        if (b1)
            len = 1;
        if (b2 || b3)
            len = 2;
        return len;
    }
    
    /**
     * Returns {start, index, type}. Two adjacent hetero structures allowed as chain atoms before
     * an "ane" or non-Hantzsch–Widman ending give code 5. A structure preceded by a Number also
     * moves the start left, unless a dash and a multi-locant list come before that Number. Code 5
     * finally takes in a Number just before the start.
     */
    private static int[] findHeteroChains(ArrayList tokenList, int index) {
        int i[] = {index, index, 0};
        Token token;
        token = (Token)tokenList.get(index);
        if (index>0 && token.getClass()==StructureToken.class && Util.heteroAtom(token.getValue()) && canBeHeteroChainAtom(token.toString()) && ((Token)tokenList.get(index-1)).getClass()==StructureToken.class && Util.heteroAtom(((Token)tokenList.get(index-1)).getValue()) && canBeHeteroChainAtom(((Token)tokenList.get(index-1)).toString()) && index<tokenList.size()-1 && ((Token)tokenList.get(index+1)).getClass()==EndingToken.class && ( ((EndingToken)tokenList.get(index+1)).equalsName("ane") || !isHantzschWidmanSuffix((EndingToken)tokenList.get(index+1)) ) ) {
            index--;
            i[2]=5;
        }
        token = (Token)tokenList.get(index);
        //for simple heterochains, but enames has to be checked
        if (index>0 && token.getClass()==StructureToken.class && ((Token)tokenList.get(index-1)).getClass()==Number.class && ( index<tokenList.size()-1 && ((Token)tokenList.get(index+1)).getClass()==EndingToken.class && (  ((EndingToken)tokenList.get(index+1)).equalsName("ane") || !isHantzschWidmanSuffix((EndingToken)tokenList.get(index+1)) ) || i[2]>0 || token.getName().endsWith("ane") || token.getName().endsWith("an") ) && Util.heteroAtom(token.getValue()) && canBeHeteroChainAtom(token.toString()) && (!isVIAAtom(token.getValue()) || token.getName().endsWith("an") || token.getName().endsWith("ane") ) ) {
            index--;
            Token t = null;
            // Dash plus a multi-locant list before the Number: the start returns to the structure
            // and the type stays as it was.
            if ( index>1 && (t=(Token)tokenList.get(index-1)) instanceof Separator && t.getType()==2 && (t=(Token)tokenList.get(index-2)) instanceof LocantList && ((LocantList)t).size()>1 )
                index++;
            else
                i[2]=5;
        }
        if (i[2]==5 && index>0 && tokenList.get(index-1) instanceof Number )
            index--;
        i[0]=index;
        return i;
    }
    /**
     * Excludes names ending in "oxy" or "a", containing "amin", or starting with oxidan, plumb,
     * oxido, bor, chlor, iod, fluor or astat.
     */
    private static boolean canBeHeteroChainAtom(String name) {
        return !name.endsWith("oxy") && !name.endsWith("a") && name.indexOf("amin")<0 && !name.startsWith("oxidan") && !name.startsWith("plumb") && !name.startsWith("oxido") && !name.startsWith("bor") && !name.startsWith("chlor") && !name.startsWith("iod") && !name.startsWith("fluor") && !name.startsWith("astat");
    }
    
    /**
     * One atom whose SMILES contains O, S, Se, Te or Po but not Si, Sm or Sb, which also contain
     * S. Example: "S" is true, "[Si]" is false.
     */
    private static boolean isVIAAtom(String smiles){
        return Util.atomCount(smiles)==1 && smiles.matches("^.*(O|S|Se|Te|Po).*$") && !smiles.matches("^.*(Si|Sm|Sb).*$");
    }
    /* **********************************************************************
     * The methods returns the indexes of spiro
     */
    
    private static int[] findSpecialGroups(ArrayList tokenList, int index, ArrayList closeBrackets) {
        int i[] = new int[3];
        i[0] = index;
        SpecialGroup token=(SpecialGroup)tokenList.get(index);
        if (token.getType()==0) {
            if (index>0 && ((Token)tokenList.get(index-1)).getType()!=2 && tokenList.get(index-1) instanceof Number && tokenList.get(index+1) instanceof Separator) {
                i[0]--;
                i[2]=3;
            } else if (index>1 && tokenList.get(index-1) instanceof Separator && tokenList.get(index-2) instanceof LocantList && tokenList.get(index+1) instanceof Number && ((Token)tokenList.get(index+1)).getType()!=2) {
                i[0]-=2;
                i[2] = 4;
                index++;
            } else if (index>2 && tokenList.get(index-2) instanceof Separator && tokenList.get(index-3) instanceof LocantList && tokenList.get(index+1) instanceof Number && ((Token)tokenList.get(index+1)).getType()!=2) {
                i[0]-=3;
                i[2]=4;
                index++;                
            }
            else
                i[2] = 3;
            if (!closeBrackets.isEmpty() && tokenList.get(index+1).getClass()==Separator.class)
                i[1] = tokenList.indexOf(closeBrackets.get(closeBrackets.size()-1));
            else
                i[2] = -1;
        } else
            i[2] = -1;
        return i;
    }
}
