package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Helpers of the namer: array and set comparisons for choosing numberings, locant encoding and
 * the spelling rules of names.
 * <p>
 * A locant is an int: a plain locant n is n itself; a lettered locant ("4a", "10a^1") is
 * n*10000 + letter*100 + superscript; primes add prime*10000000.
 */
public class Util {

    static final int[] int0 = new int[0];

    private static final int LETTERED = 10000;

    private static final int PRIMED = 10000000;

    private static final Random random = new Random();

    private static final String SUPERSCRIPTS = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";

    // ---------------------------------------------------------------
    // molecules
    // ---------------------------------------------------------------

    /**
     * @return the molecule of a SMILES string, null if it is not valid
     */
    public static Molecule moleculeFromSmiles(String smiles) {
        try {
            return MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * @return true if the two molecules are the same structure (same unique SMILES)
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null) {
            return m1 == m2;
        }
        return m1.toFormat("smiles:u").equals(m2.toFormat("smiles:u"));
    }

    /**
     * @return the index of the bond between two atoms, -1 if they are not bonded
     */
    static int getEdgeIndex(Molecule m, int atom1, int atom2) {
        MolBond b = (MolBond) m.getAtom(atom1).getEdgeTo(m.getAtom(atom2));
        return b == null ? -1 : m.indexOf(b);
    }

    /**
     * Removes the bond between two atoms, if there is one.
     */
    static void removeEdge(Molecule m, int atom1, int atom2) {
        MolBond b = (MolBond) m.getAtom(atom1).getEdgeTo(m.getAtom(atom2));
        if (b != null) {
            m.removeEdge(b);
        }
    }

    /**
     * Removes the bonds between the consecutive atoms of a path.
     */
    static void removePath(Molecule m, int[] path) {
        for (int i = 1; i < path.length; i++) {
            removeEdge(m, path[i - 1], path[i]);
        }
    }

    /**
     * Prints the locants of the atoms, for debugging.
     */
    static void displayNumbering(Molecule m, int[] numbering) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < numbering.length && i < m.getAtomCount(); i++) {
            sb.append(m.getAtom(i).getSymbol()).append(i).append('=').append(locant(numbering[i])).append(' ');
        }
        System.out.println(sb.toString().trim());
    }

    /**
     * Lets a debugging display catch up; without a display there is nothing to wait for.
     */
    static void waitForDisplay() {
        System.out.flush();
    }

    // ---------------------------------------------------------------
    // locants
    // ---------------------------------------------------------------

    /**
     * @return the encoded locant of a number, prime count, letter (1 for 'a') and superscript
     */
    static int locant(int number, int prime, int letter, int superscript) {
        int res = letter == 0 && superscript == 0 ? number : number * LETTERED + letter * 100 + superscript;
        return res + prime * PRIMED;
    }

    /**
     * @return the locant with the given primes added
     */
    static int locant(int locant, int prime) {
        return locant + prime * PRIMED;
    }

    /**
     * @return the locant of an atom under a numbering and its primes
     */
    static int locant(int atom, int[] numbering, int[] primes) {
        return locant(numbering[atom], primes == null ? 0 : primes[atom]);
    }

    /**
     * @return the locants of the atoms under a numbering and its primes
     */
    static int[] locants(int[] numbering, int[] primes, int[] atoms) {
        int[] res = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            res[i] = atoms[i] < 0 ? atoms[i] : locant(atoms[i], numbering, primes);
        }
        return res;
    }

    /**
     * @return the locant written as text, e.g. "4", "4a", "10a^1", "2'"
     */
    static String locant(int locant) {
        StringBuffer sb = new StringBuffer();
        sb.append(getNumber(locant));
        int letter = getLetter(locant);
        if (letter > 0) {
            sb.append((char) ('a' + letter - 1));
        }
        int sup = (locant % PRIMED) >= LETTERED ? (locant % PRIMED) % 100 : 0;
        if (sup > 0) {
            if (Options.unicode) {
                sb.append(unicodeSuperscriptNumber(sup));
            } else {
                sb.append('^').append(sup);
            }
        }
        sb.append(primes(getPrime(locant)));
        return sb.toString();
    }

    /**
     * @return the locant written in an atom label ("4a", "10a^1", "2'"), 0 for an empty label
     */
    static int locant(String label) {
        if (label == null || label.length() == 0) {
            return 0;
        }
        int prime = 0;
        while (label.endsWith("'")) {
            prime++;
            label = label.substring(0, label.length() - 1);
        }
        int i = 0;
        while (i < label.length() && Character.isDigit(label.charAt(i))) {
            i++;
        }
        if (i == 0) {
            return 0;
        }
        int number = Integer.parseInt(label.substring(0, i));
        int letter = 0, sup = 0;
        if (i < label.length() && Character.isLowerCase(label.charAt(i))) {
            letter = label.charAt(i) - 'a' + 1;
            i++;
        }
        if (i < label.length() && label.charAt(i) == '^') {
            String s = label.substring(i + 1).replace("{", "").replace("}", "");
            sup = s.matches("\\d+") ? Integer.parseInt(s) : 0;
        }
        return locant(number, prime, letter, sup);
    }

    /**
     * @return the number of a locant: 4 for "4a" and for "4'"
     */
    static int getNumber(int locant) {
        int rest = locant % PRIMED;
        return rest >= LETTERED ? rest / LETTERED : rest;
    }

    /**
     * @return the letter of a locant, 1 for 'a', 0 without one
     */
    static int getLetter(int locant) {
        int rest = locant % PRIMED;
        return rest >= LETTERED ? (rest / 100) % 100 : 0;
    }

    /**
     * @return the prime count of a locant
     */
    static int getPrime(int locant) {
        return locant / PRIMED;
    }

    /**
     * @return the given number of primes
     */
    static String primes(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append('\'');
        }
        return sb.toString();
    }

    /**
     * Group locants stand for atoms outside the numbered skeleton ("N", "O", "N'"). They are
     * negative: -1 is N, -900 the space label " " of a detached group (the alkyl of an ester),
     * and -(1 + prime*1000 + symbol) any other.
     */
    static int groupLocant(String label) {
        if (label.equals(" ")) {
            return -900;
        }
        int prime = 0;
        while (label.endsWith("'")) {
            prime++;
            label = label.substring(0, label.length() - 1);
        }
        if (label.equals("N") && prime == 0) {
            return -1;
        }
        return -(1 + prime * 1000 + (label.length() > 0 ? label.charAt(0) : 'N'));
    }

    /**
     * @return the text of a group locant, null if the value is not one
     */
    static String groupLocantString(int locant) {
        if (locant == -1) {
            return "N";
        }
        if (locant == -900) {
            return " ";
        }
        int v = -locant - 1;
        if (v <= 0 || v >= 1000000) {
            return null;
        }
        // interned: the namer compares locant labels by identity
        return (Character.toString((char) (v % 1000)) + primes(v / 1000)).intern();
    }

    /**
     * @return the numbering of a ring of len atoms from start, going up
     */
    static int[] leftRingNumbering(int start, int len) {
        int[] numbering = new int[len];
        for (int i = 0; i < len; i++) {
            numbering[(start + i) % len] = i + 1;
        }
        return numbering;
    }

    /**
     * @return the numbering of a ring of len atoms from start, going down
     */
    static int[] rightRingNumbering(int start, int len) {
        int[] numbering = new int[len];
        for (int i = 0; i < len; i++) {
            numbering[(start - i + len) % len] = i + 1;
        }
        return numbering;
    }

    /**
     * @return the number of steps from a to b going forward along the ring
     */
    static int distance(int a, int b, int[] ring) {
        int ia = indexOf(a, ring);
        int ib = indexOf(b, ring);
        return (ib - ia + ring.length) % ring.length;
    }

    // ---------------------------------------------------------------
    // comparisons: negative if the first is better (lower)
    // ---------------------------------------------------------------

    /**
     * Compares two locant sets by the first point of difference, both sorted increasingly.
     */
    static int setComparison(int[] a, int[] b) {
        int[] s1 = a.clone();
        int[] s2 = b.clone();
        Arrays.sort(s1);
        Arrays.sort(s2);
        return pointToPointComparison(s1, s2);
    }

    static int setComparison(long[] a, long[] b) {
        long[] s1 = a.clone();
        long[] s2 = b.clone();
        Arrays.sort(s1);
        Arrays.sort(s2);
        for (int i = 0; i < s1.length && i < s2.length; i++) {
            if (s1[i] != s2[i]) {
                return s1[i] < s2[i] ? -1 : 1;
            }
        }
        return s1.length - s2.length;
    }

    /**
     * Compares the locant sets that two numberings give the atoms.
     */
    static int setComparison(int[] numbering1, int[] numbering2, IntVector atoms) {
        int[] l1 = new int[atoms.size()];
        int[] l2 = new int[atoms.size()];
        for (int i = 0; i < atoms.size(); i++) {
            l1[i] = numbering1[atoms.get(i)];
            l2[i] = numbering2[atoms.get(i)];
        }
        return setComparison(l1, l2);
    }

    /**
     * Compares two arrays element by element in their order; a shorter prefix comes first, and
     * null (a ring without a descriptor) counts as empty.
     */
    static int pointToPointComparison(int[] a, int[] b) {
        if (a == null || b == null) {
            return (a == null ? 0 : a.length) - (b == null ? 0 : b.length);
        }
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] != b[i]) {
                return a[i] - b[i];
            }
        }
        return a.length - b.length;
    }

    /**
     * Compares the locants of the atoms of two numberings, in the order of the atom lists.
     */
    static int pointToPointComparison(int[] numbering1, int[] numbering2, IntVector atoms1, IntVector atoms2) {
        for (int i = 0; i < atoms1.size() && i < atoms2.size(); i++) {
            int diff = numbering1[atoms1.get(i)] - numbering2[atoms2.get(i)];
            if (diff != 0) {
                return diff;
            }
        }
        return atoms1.size() - atoms2.size();
    }

    /**
     * Compares two lists element by element with the comparator.
     */
    static int pointToPointComparison(HeteroAnalyser.HeteroAtom[] a, HeteroAnalyser.HeteroAtom[] b, Comparator c) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            int diff = c.compare(a[i], b[i]);
            if (diff != 0) {
                return diff;
            }
        }
        return a.length - b.length;
    }

    /**
     * Compares two lists element by element alphabetically.
     */
    static int alphabeticalPointToPointComparison(List a, List b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int diff = alphabeticalOrder(text(a.get(i)), text(b.get(i)));
            if (diff != 0) {
                return diff;
            }
        }
        return a.size() - b.size();
    }

    private static String text(Object o) {
        return o instanceof Substituent ? ((Substituent) o).getName() : String.valueOf(o);
    }

    /**
     * Compares two arrays in their order, the longer one being worse.
     */
    static int orderedComparison(int[] a, int[] b) {
        if (a.length != b.length) {
            return a.length - b.length;
        }
        return pointToPointComparison(a, b);
    }

    /**
     * Alphabetical order of names: letters only, italic prefixes and locants not counted.
     */
    static int alphabeticalOrder(String name1, String name2) {
        String s1 = alphabetizable(name1);
        String s2 = alphabetizable(name2);
        int diff = s1.compareTo(s2);
        return diff != 0 ? diff : name1.compareTo(name2);
    }

    private static String alphabetizable(String name) {
        String s = name == null ? "" : name;
        s = s.replaceAll("^(tert|sec|cis|trans|[NOSPCH]|[0-9,]+)-", "");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------
    // arrays
    // ---------------------------------------------------------------

    static int indexOf(int value, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    static int indexOf(Object o, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == o) {
                return i;
            }
        }
        return -1;
    }

    static int indexOf(MolAtom a, MolAtom[] array) {
        return indexOf((Object) a, array);
    }

    static int indexOf(Part p, Part[] array) {
        return indexOf((Object) p, array);
    }

    static int indexOf(RingSystem r, RingSystem[] array) {
        return indexOf((Object) r, array);
    }

    /**
     * @return true if the two arrays hold the same values, in any order
     */
    static boolean sameElements(int[] a, int[] b) {
        if (a.length != b.length) {
            return false;
        }
        int[] s1 = a.clone();
        int[] s2 = b.clone();
        Arrays.sort(s1);
        Arrays.sort(s2);
        return Arrays.equals(s1, s2);
    }

    /**
     * @return the common values of the arrays: the count first, then the values. The values are
     *         collected up to max (the count goes on).
     */
    static int[] intersection(int[] a, int[] b, int max) {
        int[] res = new int[max + 1];
        for (int i = 0; i < a.length; i++) {
            if (indexOf(a[i], b) > -1) {
                if (res[0] < max) {
                    res[res[0] + 1] = a[i];
                }
                res[0]++;
            }
        }
        return res;
    }

    /**
     * @return the count of common values, then for each (up to max) its index in a and in b
     */
    static int[] intersectionIndexes(int[] a, int[] b, int max) {
        int[] res = new int[2 * max + 1];
        for (int i = 0; i < a.length; i++) {
            int j = indexOf(a[i], b);
            if (j > -1) {
                if (res[0] < max) {
                    res[2 * res[0] + 1] = i;
                    res[2 * res[0] + 2] = j;
                }
                res[0]++;
            }
        }
        return res;
    }

    /**
     * @return the members that the comparator finds smallest
     */
    static int[][] smallestMembers(int[][] members, Comparator c) {
        ArrayList res = new ArrayList();
        for (int i = 0; i < members.length; i++) {
            if (res.isEmpty()) {
                res.add(members[i]);
                continue;
            }
            int diff = c.compare(members[i], res.get(0));
            if (diff < 0) {
                res.clear();
                res.add(members[i]);
            } else if (diff == 0) {
                res.add(members[i]);
            }
        }
        return intArrayArray(res);
    }

    /**
     * @return map[i] for each i of indexes
     */
    static int[] apply(int[] map, int[] indexes) {
        int[] res = new int[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            res[i] = map[indexes[i]];
        }
        return res;
    }

    /**
     * @return the values of the array that are not in exclude
     */
    static int[] remove(IntVector exclude, int[] array) {
        IntVector res = new IntVector();
        for (int i = 0; i < array.length; i++) {
            if (!exclude.contains(array[i])) {
                res.add(array[i]);
            }
        }
        return res.toArray();
    }

    /**
     * Sets the bits of the values.
     */
    static void addAll(int[] values, BitSet set) {
        for (int i = 0; i < values.length; i++) {
            set.set(values[i]);
        }
    }

    static boolean allTrue(boolean[] a) {
        for (int i = 0; i < a.length; i++) {
            if (!a[i]) {
                return false;
            }
        }
        return true;
    }

    static int countNonZeroElements(int[] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return the int arrays of the list joined into one
     */
    static int[] flatten(ArrayList arrays) {
        IntVector res = new IntVector();
        for (int i = 0; i < arrays.size(); i++) {
            int[] a = (int[]) arrays.get(i);
            for (int j = 0; j < a.length; j++) {
                res.add(a[j]);
            }
        }
        return res.toArray();
    }

    /**
     * Inserts a value into a sorted vector.
     *
     * @return the position of the value
     */
    static int insertSorted(int value, IntVector vec) {
        int i = 0;
        while (i < vec.size() && vec.get(i) <= value) {
            i++;
        }
        vec.add(i, value);
        return i;
    }

    /**
     * Inserts a name into an alphabetically sorted list.
     */
    static void insertSortedAlphabetically(String name, ArrayList list) {
        int i = 0;
        while (i < list.size() && alphabeticalOrder((String) list.get(i), name) <= 0) {
            i++;
        }
        list.add(i, name);
    }

    /**
     * Removes an element of the list that equals the one before it.
     */
    static void removeConsecutiveArrayDuplicates(ArrayList list) {
        for (int i = list.size() - 1; i > 0; i--) {
            if (Arrays.deepEquals(new Object[] {list.get(i)}, new Object[] {list.get(i - 1)})) {
                list.remove(i);
            }
        }
    }

    static int[][] intArrayArray(ArrayList list) {
        int[][] res = new int[list.size()][];
        for (int i = 0; i < res.length; i++) {
            res[i] = (int[]) list.get(i);
        }
        return res;
    }

    static int[][][] intArrayArrayArray(ArrayList list) {
        int[][][] res = new int[list.size()][][];
        for (int i = 0; i < res.length; i++) {
            res[i] = (int[][]) list.get(i);
        }
        return res;
    }

    static String print(int[] a) {
        return Arrays.toString(a);
    }

    static String print(int[][] a) {
        return Arrays.deepToString(a);
    }

    static boolean randomBoolean() {
        return random.nextBoolean();
    }

    static int randomInt(int n) {
        return random.nextInt(n);
    }

    // ---------------------------------------------------------------
    // spelling
    // ---------------------------------------------------------------

    static boolean isVowel(char c) {
        return "aeiouy".indexOf(Character.toLowerCase(c)) > -1;
    }

    /**
     * @return true if the text from the index starts with a vowel
     */
    static boolean startsWithVowel(StringBuffer s, int index) {
        return index < s.length() && isVowel(s.charAt(index));
    }

    /**
     * Removes a final vowel of the name.
     */
    static void removeTrailingVowel(StringBuffer s) {
        if (s.length() > 0 && isVowel(s.charAt(s.length() - 1))) {
            s.deleteCharAt(s.length() - 1);
        }
    }

    /**
     * Appends a part of a name; the final 'a' or 'o' of the name so far is elided before a vowel
     * ("tetra" + "amine" gives "tetramine" is not done: only "a"/"o" + vowel, e.g. "oxa" + "ole"
     * gives "oxole").
     */
    static void appendRemovingVowel(String part, StringBuffer s) {
        if (part.length() > 0 && s.length() > 0 && isVowel(part.charAt(0))) {
            char last = s.charAt(s.length() - 1);
            if (last == 'a' || last == 'o' || last == 'e') {
                s.deleteCharAt(s.length() - 1);
            }
        }
        s.append(part);
    }

    /**
     * Appends a part of a name; of two equal vowels meeting, one is dropped ("tetra" + "azole").
     */
    static void appendRemovingDoubleVowel(String part, StringBuffer s) {
        if (part.length() > 0 && s.length() > 0 && isVowel(part.charAt(0))
                && s.charAt(s.length() - 1) == part.charAt(0)) {
            s.deleteCharAt(s.length() - 1);
        }
        s.append(part);
    }

    /**
     * Appends a dash unless the name already ends with one.
     */
    static void appendDash(StringBuffer s) {
        if (s.length() > 0 && s.charAt(s.length() - 1) != '-') {
            s.append('-');
        }
    }

    static String parenthesize(String name) {
        if (name.indexOf('(') < 0) {
            return "(" + name + ")";
        } else if (name.indexOf('[') < 0) {
            return "[" + name + "]";
        }
        return "{" + name + "}";
    }

    /**
     * @return the names with multiplying prefixes for repeated ones: [chloride, chloride] gives
     *         "dichloride"
     */
    static String multipliedNames(ArrayList names) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < names.size()) {
            String name = (String) names.get(i);
            int n = 1;
            while (i + n < names.size() && names.get(i + n).equals(name)) {
                n++;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (n > 1) {
                sb.append(Chem.diMultiplier(n));
            }
            sb.append(name);
            i += n;
        }
        return sb.toString();
    }

    /**
     * @return the number in superscript digits
     */
    static String unicodeSuperscriptNumber(int n) {
        String digits = Integer.toString(n);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            sb.append(c == '-' ? '\u207b' : SUPERSCRIPTS.charAt(c - '0'));
        }
        return sb.toString();
    }
}
