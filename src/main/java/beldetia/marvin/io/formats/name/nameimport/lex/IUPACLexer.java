/*
 * Turns a chemical name string into a list of typed tokens in passes that parseName runs in order.
 * preParseName normalizes whitespace, rewrites ortho-, meta- and para- as locant pairs, and
 * reorders comma-separated CAS-style names. getDictFormatList then splits on dashes, and
 * getFragValues splits on brackets and hands each piece to cutName, which cuts it right to left
 * into dictionary entries, locants and atom symbols, backtracking when a prefix cannot be cut. The
 * pieces travel as two parallel lists, dictionary values and the matching sub-names, which stay
 * index-aligned through every insertion and removal, and dictformatToTokenList finally maps each
 * pair to a token class. The dictionary is a static table shared by all instances.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.DictionaryTable;
import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.MolNamePrefixException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Atom;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>The IUPACLexer splits the molecule name into token sub-names.
 * The input of the lexer is a string, which is the name of the molecule.
 * The output of the lexer is an ArrayList object, which is an ArrayList of token sub-names.
 * </p>
 */
public class IUPACLexer {
    private ArrayList tokens;
    private static final String path = "/beldetia/marvin/io/formats/name/nameimport/";
    /**
     * Static, so one table is read when the class loads and is shared by every lexer instance.
     * Keys are looked up in lowercase in isValidFragment and addToList, and a value of "[PREFIX]"
     * makes addToList throw MolNamePrefixException.
     */
    private static DictionaryTable dict =
            new DictionaryTable(new String [] {path + "fused_dict", path + "dictionary"});
    /**
     * States for the kind of piece most recently recognized; cutName stops backtracking after a
     * LOCANT_OR_ATOM piece and may retry with a shorter suffix after a TOKEN_FROM_DICT piece.
     */
    private static final int NOT_SET = 0;
    private static final int LOCANT_OR_ATOM = 1;
    private static final int TOKEN_FROM_DICT = 2;
    /**
     * When true, preParseName also rejects CAS-style names in which some ligand part scores 0 in
     * isFragmentValidCASLigand, not only those scoring -1.
     */
    private boolean dataMining = false;

    public IUPACLexer() {
        tokens = new ArrayList();
    }

    /**
     * Create a lexer.
     *
     * @param dataMining true to generate lexeme error if the nemaParser just guess the solution
     *
     */
    public IUPACLexer(boolean dataMining) {
        tokens = new ArrayList();
        this.dataMining = dataMining;
    }

    /**
     * Get an iterator over the token sub-names.
     */
    public Iterator iterator() {
        return tokens.iterator();
    }

    /**
     * Split the name into token sub-names.
     * @param IUPACName the molecule name
     * @return an ArrayList of tokens. Elements of the take sub-name as fields
     * @throws MolNameFormatException if lexer recognise an invalid name
     */
    public ArrayList parseName(String IUPACName) throws MolNameFormatException.LexerException, MolNamePrefixException {
        // Normalization must come first: the splitting below relies on single spaces, dashes
        // without surrounding spaces, and CAS parts already put back in forward order.
        IUPACName = preParseName(IUPACName);
        ArrayList fragmentList = new ArrayList();
        ArrayList nameList = new ArrayList();
        ArrayList tokenList = new ArrayList();

        // Fills fragmentList with dictionary values, or the raw text for locants, atoms and
        // separators, and nameList with the matching sub-names; both grow together, so index j
        // names the same piece in each.
        getDictFormatList(IUPACName, fragmentList, nameList);
        // Strips bracket entries around certain locant entries. With entries ["(", L, ")"] and L
        // at j = 1, removing j + 1 before j - 1 keeps the second index valid and leaves [L] with L
        // at index 0; j is not stepped back, so the entry after L is examined next.
        for (int j = 0; j < nameList.size(); j++) {
            if (LocantList.getLocantType((String)nameList.get(j)) == 0) {
                // For type 0, any of the three bracket kinds counts as a frame; an unframed type-0
                // entry must itself start with a bracket character, or the name is rejected.
                if (j > 0 && j < fragmentList.size() - 1 &&
                        "([{".indexOf((String)fragmentList.get(j - 1)) > -1 &&
                        ")]}".indexOf((String)fragmentList.get(j + 1)) > -1) {
                    fragmentList.remove(j + 1);
                    fragmentList.remove(j - 1);
                    nameList.remove(j + 1);
                    nameList.remove(j - 1);
                } else if ("([{".indexOf(((String)nameList.get(j)).charAt(0)) < 0) {
                    throw new MolNameFormatException.LexerException("Brackets are missing before and after numbering: " +
                            (String)nameList.get(j));
                }
            } else if (LocantList.getLocantType((String)nameList.get(j)) == 2) {
                // For type 2, only a parenthesis pair is stripped; square or curly brackets around
                // it stay as separator entries.
                if (j > 0 && ((String)fragmentList.get(j - 1)).equals("(") &&
                        j < fragmentList.size() - 1 && ((String)fragmentList.get(j + 1)).equals(")")) {
                    fragmentList.remove(j + 1);
                    fragmentList.remove(j - 1);
                    nameList.remove(j + 1);
                    nameList.remove(j - 1);
                }
            }
        }

        // Each aligned pair becomes zero, one or several tokens: a LocantList may bring Hydro
        // tokens ahead of it, and a locant pair that yields no locant produces nothing.
        for (int i = 0; i < fragmentList.size(); i++) {
            ArrayList list = dictformatToTokenList((String)fragmentList.get(i), (String)nameList.get(i));
            tokenList.addAll(list);
        }
        // A non-empty name that yields no token is an error, as is one whose last token is a
        // LocantList with nothing after it.
        if (IUPACName.length() > 0 && tokenList.isEmpty()) {
           throw new MolNameFormatException("Error during lexing " + IUPACName);
        }
        if (!tokenList.isEmpty() && tokenList.get(tokenList.size() - 1) instanceof LocantList) {
            throw new MolNameFormatException("Invalid name: " + IUPACName);
        }
        return tokenList;
    }

    /**
     * Returns the name in the forward form the splitter expects. Every occurrence of ortho-, meta-
     * or para- is replaced, even inside a longer word, because replaceAll matches the plain
     * substring.
     */
    private String preParseName(String IUPACName) {
        IUPACName = removeWhiteSpaces(IUPACName);
        IUPACName = IUPACName.replaceAll("ortho-", "1,2-");
        IUPACName = IUPACName.replaceAll("meta-", "1,3-");
        IUPACName = IUPACName.replaceAll("para-", "1,4-");
        boolean CAS = false;
        // A trailing group ending in "CI)" is cut off from the last '(' to the end, and the name
        // is then treated as CAS style, so unbalanced brackets get closed below.
        if (IUPACName.endsWith("CI)")) {
            int index = IUPACName.lastIndexOf('(');
            IUPACName = IUPACName.substring(0, index);
            CAS = true;
        }
        // Comma-space separated parts are joined in reverse order, so the parent name ends up
        // last. Example: "ethanol, 2-chloro-" splits into ["ethanol", "2-chloro-"]; i = 1 scores 1
        // because it ends in '-', giving "2-chloro-", then i = 0 appends to make
        // "2-chloro-ethanol". The index must be above 0, so a name starting with ", " is left
        // alone.
        if (IUPACName.indexOf(", ") > 0) {
            String []fragments = IUPACName.split(", ");

            String name = "";
            int valid = 1;
            for (int i = fragments.length - 1; i > -1; i--) {
                if (i > 0) {
                    // Only parts after the first are scored, and valid keeps the lowest score
                    // seen; a -1 aborts at once, while a 0 only matters in data-mining mode.
                    valid = Math.min(isFragmentValidCASLigand(fragments[i]), valid);
                    if (valid < 0) {
                        throw new MolNameFormatException("Invalid CAS name.");
                    }
                }
                // A part ending in ")-" drops its dash so the bracket group joins the next part
                // directly, e.g. "(2-chloroethyl)-" becomes "(2-chloroethyl)".
                if (fragments[i].endsWith(")-")) fragments[i] = fragments[i].substring(0, fragments[i].length() - 1);
                name = name + fragments[i];
            }
            if (dataMining && valid < 1) {
                throw new MolNameFormatException("Invalid CAS name.");
            }
            IUPACName = name;
            CAS = true;
        }
        // At most one closing bracket of each kind is added, and only where the last opening one
        // comes after the last closing one.
        if (CAS) {
            IUPACName = checkBrackets(IUPACName, '(', ')');
            IUPACName = checkBrackets(IUPACName, '[', ']');
            IUPACName = checkBrackets(IUPACName, '{', '}');
        }
        return IUPACName;
    }

    /**
     * Example: "2 - methyl ( propane )" becomes "2-methyl (propane)": whitespace runs collapse to
     * one space, spaces beside dashes vanish, and spaces just inside brackets are removed, but a
     * space before an opening bracket stays.
     */
    private String removeWhiteSpaces(String IUPACName) {
        IUPACName = IUPACName.trim();
        IUPACName = IUPACName.replaceAll("[ \\t\\n\\x0B\\f\\r]+", " ");
        IUPACName = IUPACName.replaceAll("[ ]*-[ ]*", "-");
        IUPACName = IUPACName.replaceAll("\\( ", "(");
        IUPACName = IUPACName.replaceAll("\\[ ", "[");
        IUPACName = IUPACName.replaceAll("\\{ ", "{");
        IUPACName = IUPACName.replaceAll(" \\)", ")");
        IUPACName = IUPACName.replaceAll(" \\]", "]");
        IUPACName = IUPACName.replaceAll(" \\}", "}");
        return IUPACName;
    }

    /**
     * Scores a CAS ligand part: -1 for endings ane, ene or yne, which are checked first; 1 for a
     * recognized ending such as '-', ester, acid or 'o'; and 0 for anything else.
     */
    private int isFragmentValidCASLigand(String name) {
        if (name.endsWith("ane") || name.endsWith("ene") || name.endsWith("yne")) {
            return -1;
        }
        if (name.endsWith("-") || name.endsWith("ester") || name.endsWith("acid") ||
                 name.endsWith("alcohol") || name.endsWith("acetate") || name.endsWith("ether") || name.endsWith("o")) {
            return 1;
        }
        return 0;
    }

     /**
      * Only the last positions of each bracket are compared, so "2-(chloroethyl" (open at 2, close
      * at -1) gets one ')' appended.
      */
     static private String checkBrackets(String name, char ob, char cb) {
        int open = name.lastIndexOf(ob);
        int close = name.lastIndexOf(cb);
        if (open > close) {
            return name + cb;
        }
        return name;
    }

    /**
     * Split the name into a sequence of tokens that have one-to-one correspondence to the segments of the molecular fragments name
     * @param IUPACName The name of the molecule
     * @param fragmentList arrayList of SubMolecules
     * @param nameList list of the name of substructures
     */
    private void getDictFormatList(String IUPACName, ArrayList fragmentList,
                                   ArrayList nameList) throws MolNameFormatException.LexerException, MolNamePrefixException {
        // n keeps the text as it reached this method, before dash protection, so the final error
        // message shows it unchanged.
        String n = IUPACName;
        // A dash inside a fused locant such as "[2,3-b]" is first turned into '%', so the dash
        // split below leaves it inside its fragment.
        IUPACName = replaceDashInFusedLocant(IUPACName);
        // Every dash becomes its own fragment once split on '@', e.g. "2-methyl" becomes
        // "2@-@methyl" and then ["2", "-", "methyl"]. Dashes protected as '%' just before stay
        // inside their fragment, and replaceDashInFusedLocantBack turns any '%' back into '-'
        // before the split.
        IUPACName = IUPACName.replaceAll("\\-", "@-@");
        IUPACName = replaceDashInFusedLocantBack(IUPACName);
        String [] nameFragments = IUPACName.split("@");

        boolean lastLocant = false; //true if the previous fragment is a locant
        String locant = "";
        for (int i = 0; i < nameFragments.length; i++) {
            // A dash right after a pending locant is dropped, because addLocant writes its own
            // dash when that locant is flushed.
            if (nameFragments[i].equals("-")) {
                if (!lastLocant) {
                    fragmentList.add(nameFragments[i]);
                    nameList.add(nameFragments[i]);
                }
            } else if (LocantList.getLocantType(nameFragments[i]) < 0) { //it is not a locant and not a dash
                // A pending locant is flushed with its dash before the text it numbers, so name
                // order is kept; getFragValues then appends the text's own pieces.
                if (lastLocant) {
                    addLocant(locant, fragmentList, nameList);
                    locant = "";
                }
                getFragValues(nameFragments[i], fragmentList, nameList);
                lastLocant = false;
            } else {
                String l = nameFragments[i];
                // When a locant follows a pending one, an N-prefixed locant is joined to it with a
                // dash, while any other locant takes its place.
                if (lastLocant) {
                    if (l.startsWith("N")) {
                        locant += "-" + l;
                    } else {
                        locant = l;
                    }
                } else {
                    this.addLocant(locant, fragmentList, nameList);
                    locant = l;
                }
                // A locant ending in a digit is held pending; one ending in anything else is added
                // at once without a dash, and the dash after it is then kept as its own entry
                // because lastLocant is false. Example: if "2" reads as a locant,
                // "2-methylpropane" splits into ["2", "-", "methylpropane"]; "2" is held, the dash
                // is skipped, and "methylpropane" flushes "2" and "-" before its own pieces.
                char c = l.charAt(l.length() - 1);
                if (Character.isDigit(c)) {
                    if (!lastLocant) locant = l;
                    lastLocant = true;
                } else {
                    fragmentList.add(locant);
                    nameList.add(locant);
                    locant = "";
                    lastLocant = false;
                }
            }
        }
        // A name that ends on a pending locant has nothing for it to number and is rejected.
        if (lastLocant) {
            throw new MolNameFormatException("Invalid name: " + n);
        }
    }

    /**
     * Replace dash with '%' in fused locant to protect it from dash replacing.
     * @param name the name to modify
     * @return the name with protected dashes
     */
    private String replaceDashInFusedLocant(String name) {
        // A dash is protected when a digit stands one or two places before it, a lowercase letter
        // follows it, and a closing bracket comes two places after it. In "benzo[2,3-b]furan" the
        // dash has '3' before it and 'b' and ']' after it, so it becomes '%'. The swap keeps the
        // string length, so the search index stays valid.
        for (int index = name.indexOf('-'); index > -1; index = name.indexOf('-', index + 1)) {
            if (index < name.length() - 2 && index > 1 && Character.isLowerCase(name.charAt(index + 1)) &&
                    "])}".indexOf(name.charAt(index + 2)) > -1 && (Character.isDigit(name.charAt(index - 1)) || Character.isDigit(name.charAt(index - 2)))) {
                name = name.substring(0, index) + '%' + name.substring(index + 1);
            }
        }
        return name;
    }

    /**
     * Replace back '%' characters with dash.
     * @param name the name to modify
     * @return the name with dashes restored
     */
    private String replaceDashInFusedLocantBack(String name) {
        return name.replace('%', '-');
    }

    /**
     * Adds a locant and its dash as two aligned entries; an empty locant adds nothing.
     */
    private void addLocant(String locant, ArrayList fragmentList, ArrayList nameList) {
        if (locant.length() < 1) return;
        fragmentList.add(locant);
        nameList.add(locant);
        fragmentList.add("-");
        nameList.add("-");
    }

    /**
     * Get the tokens with the assigned numbers from a fragment name.
     *
     * @param name The fragment name
     * @param fragmentList arrayList of SubMolecules
     * @param nameList list of the name of subStructures
     */
    private void getFragValues(String name, ArrayList fragmentList, ArrayList nameList)
            throws MolNameFormatException.LexerException, MolNamePrefixException {
        // Bracket pairs holding fused locants are first disguised as '#', '%', '<' or '>', so only
        // grouping brackets get '@' markers around them. After the split, each grouping bracket is
        // its own piece and each fused locant stays attached to its text.
        name = replaceFusedLocant(name);
        name = name.replaceAll("\\(", "@(@");
        name = name.replaceAll("\\)", "@)@");
        name = name.replaceAll("\\[", "@[@");
        name = name.replaceAll("\\]", "@]@");
        name = name.replaceAll("\\{", "@{@");
        name = name.replaceAll("\\}", "@}@");
        // Restoring turns every '#' and '%' into square brackets, so a protected locant comes back
        // in square brackets whatever its first bracket kind was.
        name = replaceFusedLocantBack(name);

        // split drops trailing empty strings, and any empty piece left inside is accepted by
        // cutName without adding anything.
        String [] names = name.split("@");
        for (int i = 0; i < names.length; i++) {
            ArrayList dictformatList = new ArrayList();
            ArrayList subNameList = new ArrayList();
            // Each piece gets a fresh cuts list, so the record of tried splits in cutName never
            // carries over between pieces.
            if (!cutName(names[i], dictformatList, subNameList, new ArrayList())) {
                throw new MolNameFormatException.LexerException("Error during lexing: " + names[i]);
            }

            for (int j = 0; j < dictformatList.size(); j++) {
                fragmentList.add(dictformatList.get(j));
                nameList.add(subNameList.get(j));
            }
        }
    }

    /**
     * Replace fused numbering enclosed in square brackets or parenthesis with numbering enclosed with '<' and '>'.
     * Replace brachets around locants and division symbols with special characters
     * @param name fragment name
     * @return the modified unfused numbering
     */
    private String replaceFusedLocant(String name) {
        // Square brackets are handled first, then parentheses, then curly brackets; brackets
        // already disguised are not found by the later passes.
        name = replaceBrackets(name, '[');
        name = replaceBrackets(name, '(');
        name = replaceBrackets(name, '{');
        // A fragment that is wholly one parenthesized type-2 locant is marked with '<' and '>',
        // which replaceFusedLocantBack turns back into parentheses rather than square brackets.
        if (name.startsWith("(") && name.endsWith(")") && LocantList.getLocantType(name.substring(1, name.length() - 1)) == 2) {
            name = "<" + name.substring(1, name.length() - 1) + ">";
        }
        // After each "$l^", the next character becomes '#' and the separator that
        // Util.findPairOfSeparator pairs with it becomes '%', so both return as square brackets;
        // the search resumes from that closing position.
        for (int i = name.indexOf("$l^"), closeindex; i > -1; i = name.indexOf("$l^", closeindex)) {
            closeindex = i >= 0 ? Util.findPairOfSeparator(name, i + 3) : -1;
            name = name.substring(0, i + 3) + '#' + name.substring(i + 4, closeindex) + '%' + name.substring(closeindex + 1);
        }
        return name;
    }

    /**
     * Disguises each pair of the given opening bracket whose bracketed text, brackets included,
     * has locant type 0 or 5, turning every bracket inside into '#' or '%'. After a replacement i
     * is not moved, but the bracket at i is now '#', so the next indexOf finds the following one;
     * once none remains, indexOf gives -1 and the loop ends.
     */
    private String replaceBrackets(String name, char bracket) {
        for (int i = 0, closeindex; i < name.length() && i > -1; ) {
            i = name.indexOf(bracket, i);
            closeindex = i >= 0 ? Util.findPairOfSeparator(name, i) : -1;
            String numbering = closeindex > -1 ? name.substring(i, closeindex + 1) : null;
            int ltype = numbering == null ? -1 : LocantList.getLocantType(numbering);
            if (ltype != 0 && ltype != 5) {
                // A bracket with no partner, or one holding other text, is skipped by stepping
                // past it.
                if (i > -1) {
                    i++;
                }
                continue;
            }
            String namefrag = name.substring(i, closeindex + 1);
            namefrag = namefrag.replace('(', '#');
            namefrag = namefrag.replace('{', '#');
            namefrag = namefrag.replace('[', '#');
            namefrag = namefrag.replace(')', '%');
            namefrag = namefrag.replace('}', '%');
            namefrag = namefrag.replace(']', '%');
            name = name.substring(0, i) + namefrag + name.substring(closeindex + 1);
        }
        return name;
    }

    /**
     * '<' and '>' become parentheses, while '#' and '%' become square brackets whatever bracket
     * they replaced.
     */
    private String replaceFusedLocantBack(String name) {
        name = name.replace('<', '(');
        name = name.replace('>', ')');
        name = name.replace('#', '[');
        name = name.replace('%', ']');
        return name;
    }

    /**
     * Split the name to the intermediate dictionary values
     * @param name the molecule name
     * @param dictformat resulting list
     * @param names list of the subnames
     */
    private boolean stringToDictformat(String name, ArrayList dictformat, ArrayList names, boolean rec) {
        if (name.equals("")) return true;
        if (name.length() == 1 && "-()[]{} ".indexOf(name.charAt(0)) > -1) {
            dictformat.add(name);
            names.add(name);
            return true;
        }
        int endIndex = name.length();
        int actindex = 0;
        int lastType = NOT_SET;

        while (actindex < endIndex) {
            if (LocantList.getLocantType(name) > -1) {
                dictformat.add(name);
                names.add(name);
                actindex = endIndex;
                continue;
            }
            for ( ; actindex < endIndex &&
                    !dict.containsKey(name.substring(actindex, endIndex).toLowerCase()) &&
                    LocantList.getLocantType(name.substring(actindex, endIndex)) < 0 &&
                    !Atom.isAtom(name.substring(actindex, endIndex)); actindex++) {}
            if (actindex == endIndex && actindex > 0 && name.charAt(actindex - 1) == ' ') { //space at the begining of the intermediate name
                if (!names.isEmpty() && names.get(0).equals(" ")) return false;  //it is a wrong name
                dictformat.add(0, " ");
                names.add(0, " ");
                endIndex--;
                actindex = 0;
                continue;
            }
            if (actindex == endIndex) {
                /*
                 * The program hasn't found any suffix. There is two posibility: The string i empy 
                 * or there are unrecognized words in it. In the first case the program goes back to the previous state
                 * (removes the new propert from dictformat) and returns the name and the dicformat, which until now collected.
                 * In the next case the program searches between the blackspaces. 
                 */
                boolean flag = !(name.substring(0,endIndex).indexOf(" ")==-1);
                if (flag){
                /*A false jelenti,hogy a sztires bal szele mentén nincs szóköz, azaz biztos, hogy ismeretlen szerkezeti elem
                 * léte miatt nem értelmezhetõ. 
                 */
                    int index=name.substring(0,endIndex).lastIndexOf(" ");
                    ArrayList val1,name1,val2,name2;
                    val1 = new ArrayList();             val2 = new ArrayList();
                    name1= new ArrayList();             name2= new ArrayList();
                    if(stringToDictformat(name.substring(0,index),val1,name1,true))
                            if(stringToDictformat(name.substring(index+1,endIndex),val2,name2,true)){
                                    dictformat.addAll(0,val2);
                                    dictformat.add(0," ");
                                    dictformat.addAll(0,val1);
                                    names.addAll(0,name2);
                                    names.add(0," ");
                                    names.addAll(0,name1);
                                    validateStructures(names, dictformat);
                                    return true;}
                                }
                if (lastType < TOKEN_FROM_DICT) {
                    dictformat.clear();
                    names.clear();
                    return false;
                } else if (!dictformat.isEmpty() && rec) {
                    ArrayList val1 = new ArrayList();
                    ArrayList name1 = new ArrayList();
                    ArrayList val2 = new ArrayList();
                    ArrayList name2 = new ArrayList();
                    for (int i = actindex + 1; i < name.length(); i++) {
                        if (stringToDictformat(name.substring(0, i), val1, name1, false) &&
                                stringToDictformat(name.substring(i), val2, name2, false)) {
                            dictformat.clear();
                            dictformat.addAll(val1);
                            dictformat.addAll(val2);
                            names.clear();
                            names.addAll(name1);
                            names.addAll(name2);
                            validateStructures(names, dictformat);
                            return true;
                        }
                    }
                    dictformat.clear();
                    names.clear();
                    return false;
                } else {
                    dictformat.clear();
                    names.clear();
                    return false;
                }
            }
            String n = name.substring(actindex, endIndex);
            if (!Atom.isAtom(n) && dict.containsKey(n.toLowerCase()))
                n = n.toLowerCase();
            names.add(0, n);
            if (LocantList.getLocantType(n) > -1 || Atom.isAtom(n)) {
                dictformat.add(0, n);
                if (lastType == LOCANT_OR_ATOM) return false;
                lastType = LOCANT_OR_ATOM;
            } else {
                dictformat.add(0, dict.get(n));
                lastType = TOKEN_FROM_DICT;
            }
            endIndex = actindex;
            actindex = 0;
        }
        validateStructures(names, dictformat);
        return true;
    }

    /**
     * Cuts name right to left into valid pieces and prepends them, in reading order, to dictformat
     * and names. Each round takes the longest valid suffix starting at or after index, then
     * recursively cuts the prefix before it. If that fails and the suffix came from the
     * dictionary, the suffix is discarded and the scan restarts one character further right. cuts
     * is shared by all recursion levels.
     */
    private boolean cutName(String name, ArrayList<String> dictformat, ArrayList<String> names, ArrayList<String> cuts)
            throws MolNamePrefixException {
        if (name.equals("")) return true;
        if (name.length() == 1 && "-()[]{} ".indexOf(name.charAt(0)) > -1) {
            dictformat.add(0, name);
            names.add(0, name);
            return true;
        }
        int endIndex = name.length(), actIndex = 0, lastType = NOT_SET, index = 0;
        ArrayList<String> namelist = new ArrayList(), tokenList = new ArrayList();
        while (index < endIndex) {
            // Scanning from the left means the first valid suffix found is the longest one
            // available from index.
            for (actIndex = index; actIndex < endIndex && !isValidFragment(name.substring(actIndex, endIndex), cuts); actIndex++) {
            }
            index = actIndex;

            if (actIndex >= endIndex) {
                return false;
            }
            String fragment = name.substring(actIndex, endIndex);

            lastType = addToList(fragment, namelist, tokenList);

            // Keys combine this level's name length with prefix end positions and are compared as
            // plain strings across all levels. A split at position 0 is always allowed; any other
            // split is allowed only if neither of its keys was recorded before.
            boolean cancut = actIndex == 0 || !cuts.contains(actIndex + " " + name.length()) && !cuts.contains("0 " + (actIndex - 1));
            if (cancut && actIndex > 0) {
                cuts.add(actIndex + " " + name.length());
                cuts.add("0 " + (actIndex - 1));
            }
            // Example: if the dictionary holds "methyl" and "propane" and no longer suffix of
            // "methylpropane" is valid, the scan stops at "propane" (actIndex 6) and records "6
            // 13" and "0 5". The recursive call cuts "methyl" and ends on the empty string, so
            // names becomes ["methyl", "propane"].
            if (cancut && cutName(name.substring(0, actIndex), tokenList, namelist, cuts)) {
                index = endIndex;
            } else if (!cancut && lastType == LOCANT_OR_ATOM) {
                // A locant or atom suffix whose split was already tried ends the attempt.
                return false;
            } else {
                // Only a dictionary suffix is retried, and only while at least two characters
                // remain from index; the partial result is cleared first, so the lists never mix
                // two attempts.
                if (lastType == TOKEN_FROM_DICT && index < endIndex - 1) {
                    namelist.clear();
                    tokenList.clear();
                    index++;
                } else {
                    return false;
                }
            }
        }
        // Pieces go before anything the caller already holds, because the caller's pieces lie
        // further right in the name.
        names.addAll(0, namelist);
        dictformat.addAll(0, tokenList);
        validateStructures(names, dictformat);
        return true;
    }

    private boolean isValidFragment(String name, ArrayList<String> cuts) {
        // With cuts empty, no split has been recorded yet for this piece, so a lone 'o', 'm' or
        // 'p' is accepted only there.
        if (name.length() == 1 && "omp".indexOf(name) > -1) { //in,dodecylbenzene names
            return cuts.isEmpty();
        }
        // A locant is valid only without a trailing space, and a single space is valid so a name
        // can be cut around it.
        return dict.containsKey(name.toLowerCase()) || (LocantList.getLocantType(name) >= 0) && (!name.endsWith(" ")) ||
                Atom.isAtom(name) || name.equals(" ");
    }

    /**
     * Adds one piece at the front of both lists and reports its kind. Dictionary keys are matched
     * in lowercase, but atom symbols keep their case. A lone space counts as a dictionary piece,
     * so cutName may retry around it.
     */
    private int addToList(String name, ArrayList<String> namelist, ArrayList<String> tokenList) throws MolNamePrefixException {
        if (!Atom.isAtom(name) && dict.containsKey(name.toLowerCase()))
            name = name.toLowerCase();
        namelist.add(0, name);
        if (name.equals(" ")) {
            tokenList.add(0, name);
            return TOKEN_FROM_DICT;
        } else if (LocantList.getLocantType(name) > -1 || Atom.isAtom(name)) {
            tokenList.add(0, name);
            return LOCANT_OR_ATOM;
        } else {
            String value = dict.get(name);
            // This value aborts the whole parse through MolNamePrefixException instead of becoming
            // a token.
            if (value.equals("[PREFIX]")) {
                throw new MolNamePrefixException();
            }
            tokenList.add(0, value);
            return TOKEN_FROM_DICT;
        }

    }

    /**
     * Validate the correspondence of lower case and upper case letters in alkane chain names. 
     * Ex: octan =>oCtAn
     * @param nameList the list of the subnames
     * @param structList list of the dictionary values
     */
    private void validateStructures(ArrayList nameList, ArrayList structList) {
        // Walks adjacent value pairs and swaps values in place through the dictionary, leaving
        // nameList unchanged. Rule one: a carbon-chain value followed by a value ending in '.'
        // that is not a plain chain ending takes the value stored for its sub-name plus 'a', if
        // that key exists; a sub-name "oct" would look up "octa".
        for (int i = 0; i < structList.size() - 1; i++) {
            String struct1 = (String)structList.get(i);
            String struct2 = (String)structList.get(i + 1);
            String struct3 = i + 2 < structList.size() ? (String)structList.get(i + 2) : null;
            String name = (String)nameList.get(i) + "a";  //at the end of the chain name
            if (Util.isCharbonChain(struct1) && struct2.endsWith(".") && !isChainEnding(struct2) && dict.containsKey(name)) {
                structList.remove(i);
                structList.add(i, dict.get(name));
            }
            // Rule two: when the value is "@", the value two places on has locant type 5, and the
            // next sub-name ends in 'a' and is a dictionary key without that 'a', the next value
            // is replaced by the one for the shortened key.
            name = (String)nameList.get(i + 1);
            String chainname = name.substring(0, name.length() - 1);
            if (struct3 != null && struct1.equals("@") && LocantList.getLocantType(struct3) == 5 && (name.endsWith("a")) &&
                    dict.containsKey(chainname)) { //ex.ox@(n+1)[}an etc.
                structList.remove(i + 1);
                structList.add(i + 1, dict.get(chainname));
            }
        }
    }

    /**
     * Plain chain endings are '.' alone or after '=' or '#', each optionally preceded by '|'.
     */
    private boolean isChainEnding(String suffix) {
        return suffix.equals(".") || suffix.equals("=.") || suffix.equals("#.") ||
                suffix.equals("|.") || suffix.equals("|=.") || suffix.equals("|#.");
    }

    /**
     * Picks the token class by testing, in order: a value ending in '.', a value ending in '*', a
     * hydrogen value, an atom symbol, a locant sub-name, a single separator character, the words
     * spiro or cyclo, and finally a plain structure.
     */
    private ArrayList dictformatToTokenList(String value, String name) {
        ArrayList tokens = new ArrayList();
        Token newToken = null;
        if (value.endsWith(".")) {
            newToken = new EndingToken(name, value);
        } else if (value.endsWith("*")) {
            // A sub-name ending in 'a' gives type 0 and any other gives 1. The class is written
            // with its package because the simple name Number would resolve to java.lang.Number.
            int type = 1;
            if (name.endsWith("a")) type = 0;
            newToken = new beldetia.marvin.io.formats.name.nameimport.lex.data.Number(name, value, type);
        } else {
            // A value of H or -H in any case becomes Hydro, except for the sub-name "hydrogen".
            // The symbol "N" skips the atom branch and goes on to the locant and structure checks.
            if ((value.equalsIgnoreCase("H") || value.equalsIgnoreCase("-H")) && !name.equals("hydrogen")) {
                newToken = new Hydro(name, value);
            } else if (Atom.isAtom(name) && !name.equals("N")) {
                newToken = new Atom(name);
            } else {
                if (LocantList.getLocantType(name) > -1) {
                    newToken = new LocantList();
                    // tryAddLocants may also fill hydroList; those tokens are added ahead of the
                    // LocantList, and the list is dropped if it ends up with no locant.
                    ArrayList hydroList = new ArrayList();
                    ((LocantList)newToken).tryAddLocants(value, hydroList);
                    for (int i = 0; i < hydroList.size(); i++) {
                        tokens.add(hydroList.get(i));
                    }
                    if (!((LocantList)newToken).hasLocant()) newToken = null;
                } else {
                    if (value.length() == 1 && "-(){}[] ".indexOf(value.charAt(0)) > -1) {
                        newToken = new Separator(value);
                    } else {
                        if (name.equalsIgnoreCase("spiro") || name.equalsIgnoreCase("cyclo")) {
                            newToken = new SpecialGroup(name);
                        } else {
                            newToken = new StructureToken(name, value);
                        }
                    }
                }
            }
        }
        // A null token here means an empty LocantList, so only its Hydro tokens, if any, are
        // returned.
        if (newToken != null) {
           tokens.add(newToken);
        }
        return tokens;
    }
}
