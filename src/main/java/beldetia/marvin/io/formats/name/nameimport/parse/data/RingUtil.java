package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.ComplexLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Helpers that write ring SMILES together with their numbering ("C1CCC1 |$1;2;3;4$|"), and that
 * read the atoms of such a SMILES back.
 */
public class RingUtil {

    private static final String ORGANIC = "BCNOPSFI";

    private static final String AROMATIC = "bcnops";

    /**
     * Converts a dictionary value to SMILES: the flags ("{...}") and the end marker '|' are dropped,
     * the numbering ("|$...$|") is kept.
     */
    public static String dictFormatToSmiles(String value) {
        String smiles = value.trim();
        int flags = smiles.indexOf('{');
        if (flags > 0) {
            smiles = smiles.substring(0, flags).trim();
        }
        if (smiles.endsWith("|") && !smiles.endsWith("$|")) {
            smiles = smiles.substring(0, smiles.length() - 1);
        }
        return smiles;
    }

    /**
     * Joins two atoms into one (a spiro atom, or the shared atom of a fusion): the bonds of atom2
     * move to atom1 and atom2 is removed.
     */
    public static void createSpiroConnection(Molecule mol, MolAtom atom1, MolAtom atom2) {
        mol.mergeNodes(atom1, atom2);
    }

    /**
     * Appends an atom to the SMILES and its locant to the numbering.
     */
    public static void appendAtom(StringBuffer smiles, StringBuffer numbers, String atom, int locant) {
        smiles.append(atom);
        numbers.append(locant).append(';');
    }

    /**
     * Adds a bridge of ringValue atoms between the atoms of locants second and first. The bridge is
     * written as a branch after the atom of second and closed on the atom of first; its atoms get
     * the locants from locant on. With ringValue 0 the two atoms are bonded directly.
     */
    public static void appendBridge(StringBuffer smiles, StringBuffer numbers, int second, int first,
            int ringValue, int ringIndex, String atom, int locant) {
        appendBridge(smiles, numbers, second, first, ringValue, ringIndex, new String[] {atom, atom}, locant, 0);
    }

    /**
     * Like the other appendBridge, the bridge atoms alternating between the two atoms, starting
     * with atoms[shift].
     */
    public static void appendBridge(StringBuffer smiles, StringBuffer numbers, int second, int first,
            int ringValue, int ringIndex, String[] atoms, int locant, int shift) {
        ArrayList<String> labels = labels(numbers);
        int rankSecond = labels.indexOf(Integer.toString(second));
        int rankFirst = labels.indexOf(Integer.toString(first));
        if (rankSecond < 0 || rankFirst < 0) {
            throw new IllegalArgumentException("No atom numbered " + (rankSecond < 0 ? second : first));
        }
        String closure = "%" + (10 + ringIndex);
        String s = smiles.toString();
        int endSecond = atomEnd(s, rankSecond);
        int endFirst = atomEnd(s, rankFirst);
        String branch = closure;
        if (ringValue > 0) {
            StringBuffer b = new StringBuffer("(");
            for (int i = 0; i < ringValue; i++) {
                b.append(atoms[(i + shift) % 2]);
            }
            b.append(closure).append(')');
            branch = b.toString();
            for (int i = 0; i < ringValue; i++) {
                labels.add(rankSecond + 1 + i, Integer.toString(locant + i));
            }
            numbers.setLength(0);
            numbers.append("|$");
            for (int i = 0; i < labels.size(); i++) {
                numbers.append(labels.get(i)).append(';');
            }
        }
        // the later position is changed first, so the other one stays valid
        if (endSecond >= endFirst) {
            smiles.insert(endSecond, branch);
            smiles.insert(endFirst, closure);
        } else {
            smiles.insert(endFirst, closure);
            smiles.insert(endSecond, branch);
        }
    }

    /**
     * @return the highest copy index (prime count) of the complex locants
     */
    public static int getMaxParent(LocantList locants) {
        int max = 0;
        for (int i = 0; i < locants.size(); i++) {
            if (locants.getLocant(i) instanceof ComplexLocant) {
                ComplexLocant l = (ComplexLocant) locants.getLocant(i);
                max = Math.max(max, Math.max(l.getFirstLocant().getParent(), l.getSecondLocant().getParent()));
            } else {
                max = Math.max(max, locants.getLocant(i).getParent());
            }
        }
        return max;
    }

    private static ArrayList<String> labels(StringBuffer numbers) {
        String s = numbers.toString();
        if (s.startsWith("|$")) {
            s = s.substring(2);
        }
        if (s.endsWith("$|")) {
            s = s.substring(0, s.length() - 2);
        }
        ArrayList<String> list = new ArrayList<String>();
        String[] parts = s.split(";");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                list.add(parts[i]);
            }
        }
        return list;
    }

    /**
     * @return the atoms of a SMILES in their order, e.g. ["C", "[nH]", "Cl"]
     */
    static ArrayList<String> atomTokens(String smiles) {
        ArrayList<String> atoms = new ArrayList<String>();
        for (int i = 0; i < smiles.length();) {
            int end = tokenEnd(smiles, i);
            if (end > i) {
                atoms.add(smiles.substring(i, end));
                i = end;
            } else {
                i++;
            }
        }
        return atoms;
    }

    /**
     * @return the atom map number of a bracket atom ("[C:1]" gives 1), 0 without one
     */
    static int atomMapOf(String atom) {
        int colon = atom.lastIndexOf(':');
        if (!atom.startsWith("[") || colon < 0) {
            return 0;
        }
        String num = atom.substring(colon + 1, atom.length() - 1);
        return num.matches("\\d+") ? Integer.parseInt(num) : 0;
    }

    /**
     * @return the index after the atom of the given rank and its ring closure digits
     */
    private static int atomEnd(String smiles, int rank) {
        int count = -1;
        for (int i = 0; i < smiles.length();) {
            int end = tokenEnd(smiles, i);
            if (end > i) {
                if (++count == rank) {
                    while (end < smiles.length()) {
                        char c = smiles.charAt(end);
                        if (Character.isDigit(c)) {
                            end++;
                        } else if (c == '%' && end + 2 < smiles.length()) {
                            end += 3;
                        } else {
                            break;
                        }
                    }
                    return end;
                }
                i = end;
            } else {
                i++;
            }
        }
        return smiles.length();
    }

    /**
     * @return the end of the atom starting at i, or i if no atom starts there
     */
    private static int tokenEnd(String s, int i) {
        char c = s.charAt(i);
        if (c == '[') {
            int close = s.indexOf(']', i);
            return close < 0 ? s.length() : close + 1;
        }
        if (c == '%') {
            // a two digit ring closure, not an atom
            return i;
        }
        if ((c == 'C' && i + 1 < s.length() && s.charAt(i + 1) == 'l')
                || (c == 'B' && i + 1 < s.length() && s.charAt(i + 1) == 'r')) {
            return i + 2;
        }
        if (ORGANIC.indexOf(c) > -1 || AROMATIC.indexOf(c) > -1 || c == '*') {
            return i + 1;
        }
        return i;
    }
}
