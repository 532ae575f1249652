package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SimpleStructure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.marvin.io.formats.name.nameimport.parse.data.SuffixFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Utility module for name structure conversion
 *
 *
 */
public class Util {

    /**
     * Find the matching bracket.
     * @param str the string which is analyzed
     * @param i the index of the bracket which match is needed
     * @return the index of the matching bracket.
     */
    public static int findPairOfSeparator(String str, int i) {
        // Matches (), [] and {} by position in these two strings.
        String open = "([{";
        String close = ")]}";
        char mysep = str.charAt(i);
        // Depth count: nested pairs of the same type raise it, matching closers lower it.
        int br = 1;
        // IF we are looking for a "(" or "["
        if (close.indexOf(mysep) > -1) {
            char pair = open.charAt(close.indexOf(mysep));
            // We go to the left char by char and close the bracket if we find the right one
            while (br > 0 && i > 0) {
                i--;
                if (str.charAt(i) == pair) {
                    br--;
                } else if (str.charAt(i) == mysep) {
                    br++;
                }
            }
            // Returns -1 when the start of the string is reached with no match, e.g. for an
            // unmatched ")".
            return (br > 0) ? -1 : i;
        } // IF we are looking for a ")" or "]"
        else if (open.indexOf(mysep) > -1) {
            char pair = close.charAt(open.indexOf(mysep));
            // We go to the right char by char and close the bracket if we find the right one
            while (br > 0 && i < str.length() - 1) {
                i++;
                if (str.charAt(i) == pair) {
                    br--;
                } else if (str.charAt(i) == mysep) {
                    br++;
                }
            }
            return (br > 0) ? -1 : i;
        }

        // Returns -1 when the character at i is not a bracket.
        return -1;
    }

    /**
     * Return the complete atom of rank <I>index</I>
     * @param smiles The SMILES string
     * @param index The number of the atom
     * @return the cut atom.
     */
    public static String getAtom(String smiles, int index) {
        int start = getFirstIndexOfElement(smiles, index);
        int end = getLastIndexOfElement(smiles, index);
        return smiles.substring(start, end + 1);
    }

    /**
     * Get the index of the last letter of a certain atom
     * @param smiles  smiles string
     * @param position position of the atom in the string
     * @return index of the last atom's character
     */
    public static int getLastIndexOfElement(String smiles, int position) {
        // Avoiding problems with atommappings
        int tmppos = smiles.indexOf(":" + Integer.toString(position) + "]");
        // Atom-mapped case: finds the atom written as "[..:n]" and extends over any following
        // branch text.
        int j = 0;
        int bracketCounter = 0;
        if (tmppos > -1) {
            //We look if the atom mapping is directly followed by an atom in round bracket
            String tmp = smiles.substring(tmppos + Integer.toString(position).length() + 2);
            while (j < tmp.length() && (bracketCounter != 0 || !(tmp.charAt(j) == '[' || tmp.charAt(j) == ')'))) {
                if (tmp.charAt(j) == '(') {
                    bracketCounter++;
                }
                if (tmp.charAt(j) == ')') {
                    bracketCounter--;
                }
                j++;
            }
            // The bracket text is searched for "]" from the start of the mapping, giving that
            // atom's end.
            return tmppos + smiles.substring(tmppos).indexOf(']') + j;
        }

        char[] charsmiles = smiles.toCharArray();
        // Positions below 1 count as the first atom; positions past the string length return the
        // length.
        if (position <= 0) {
            position = 1;
        }
        if (position > charsmiles.length) {
            return charsmiles.length;
        }
        int counter = 0;
        int i = -1;
        while (counter <= position && i < charsmiles.length - 1) {
            i++;
            if (bracketCounter == 0) {
                // Counts a letter as a new atom when uppercase, 'c', at index 0, or not after an
                // uppercase letter, so "Cl" counts once.
                if (Character.isLetter(charsmiles[i]) && (Character.isUpperCase(charsmiles[i])
                        || charsmiles[i] == 'c'
                        || (i > 0 && !Character.isUpperCase(charsmiles[i - 1])) || i == 0)) {
                    counter++;
                } else if (counter == position && charsmiles[i] == '[') {
                    break;
                }
            }

            // A bracket atom counts once on entering the outer bracket; letters inside it are not
            // counted.
            if (charsmiles[i] == '[') {
                if (bracketCounter == 0) {
                    counter++;
                }
                bracketCounter++;
            }
            if (charsmiles[i] == ']') {
                bracketCounter--;
            }
        }
        // Steps back so a bond sign just before the next atom is not included.
        if (i > 0 && (charsmiles[i - 1] == '#' || charsmiles[i - 1] == '=')) {
            i--;
        }

        return ((i == 0 || (i == charsmiles.length - 1 && counter <= position)) ? i : i - 1);

    }

    /**
     * Get the index of the first letter of a certain atom
     * @param smiles  smiles string
     * @param position position of the atom in the string
     * @return index of the first atom's character
     */
    public static int getFirstIndexOfElement(String smiles, int position) {
        String seps = "()";

        // Avoiding problems with atommapping
        int tmppos = smiles.indexOf(":" + Integer.toString(position) + "]");
        // For a mapped atom the start is the "[" that opens its mapping.
        if (tmppos > -1) {
            String tmp = smiles.substring(0, tmppos);
            return tmp.lastIndexOf("[");
        }

        // The first atom starts at index 0; any other atom starts after the
        // previous one, skipping branch brackets
        if (position <= 1) {
            return 0;
        } else {
            int pos = getLastIndexOfElement(smiles, position - 1) + 1;
            // Branch brackets after the previous atom are skipped so the start is the atom letter.
            while (seps.indexOf(smiles.charAt(pos)) > -1) {
                pos++;
            }
            return pos;
        }
    }

    /**
     * Give the index of the last charcter of a certain atom
     * @param smiles the SMILES string
     * @param position the rank of the atom in the SMILES
     * @return the index of the last atom charcter
     */
    public static int endOfAtom(String smiles, int position) {
        // Bracketed atoms like [C-], [N+], [C:+] end at the closing bracket
        int start = Util.getFirstIndexOfElement(smiles, position);
        char tmp = smiles.charAt(start);
        if (tmp == '[') {
            return start + smiles.substring(start).indexOf(']');
        } else if (Character.isUpperCase(tmp)) {
            // Extends over lowercase letters, e.g. "Cl"; the loop stops at the last character of
            // the string.
            while (start < smiles.length() - 1
                    && (Character.isLowerCase(smiles.charAt(start + 1))
                    || smiles.charAt(start + 1) == 'c')) {
                start++;
            }
            return start;
        } else if (Character.isLowerCase(tmp)) {
            return start;
        } else {
            return -1;
        }
    }

    /**
     * Counts the number of atoms in a SMILES string.
     *
     * @param smiles The SMILES string which character will be counted.
     * @return numbers of atoms
     */
    public static int atomCount(String smiles) {
        // Avoiding atoms in {}
        if (smiles.indexOf("{") > 0) {
            // Text from the first "{" onward is ignored, but only when "{" is not the first
            // character.
            smiles = smiles.substring(0, smiles.indexOf("{"));
        }

        int counter = 0;
        char[] charsmiles = smiles.toCharArray();
        for (int i = 0; i < charsmiles.length; i++) {
            // Counting otherwise matches getLastIndexOfElement, except hydrogens are excluded.
            if (Character.isLetter(charsmiles[i])
                    // A bare H is not counted, an H followed by a lowercase letter is
                    && !(charsmiles[i] == 'H'
                    && !(i < charsmiles.length - 1 && Character.isLowerCase(charsmiles[i + 1])))
                    && charsmiles[i] != 'h'
                    && (Character.isUpperCase(charsmiles[i]) || charsmiles[i] == 'c'
                    || (i > 0 && !Character.isUpperCase(charsmiles[i - 1])) || i == 0)) {
                counter++;
            }

        }
        return counter;
    }

    /**
     * Check if a SMILES string is a single uncharged heteroatom
     * @param smiles the SMILES to check
     * @return true if it is a single uncharged atom different from Carbon
     */
    public static boolean heteroAtom(String smiles) {
        // Charge signs, bond prefixes and a trailing dot exclude the atom, e.g. "N" is true,
        // "[N+]" and "=O" are false.
        return (!smiles.equals("C") && atomCount(smiles) == 1
                && !smiles.endsWith(".") && !smiles.startsWith("=")
                && !smiles.startsWith("#")
                && smiles.indexOf("+") < 0
                && smiles.indexOf("-") < 0);
    }

    /**
     * Cut the SMILES string at its first space and return the result.
     * @param smiles  The smiles string
     * @return the unmapped SMILES string
     */
    public static String unMap(String smiles) {
        // A SMILES with no space makes indexOf return -1 and substring throws.
        return smiles.substring(0, smiles.indexOf(" "));
    }

    /**
     * Find if a certain SMILES string is a hydrocarbure chain or not.
     *
     * @param smiles SMILES string
     * @return is it a aliphatic chain?
     */
    public static boolean isCharbonChain(String smiles) {
        if (smiles.equals("")) {
            return false;
        }
        // True only for a non-empty run of uppercase C, e.g. "CCC"; branches or rings give false.
        return smiles.matches("^C*$");
    }

    /**
     * Transforms a SMILES string to a molecule
     * @param smiles the SMILES string
     * @param mol the destination molecule
     * @throws IOException if the reading failed
     */
    public static void readMol(String smiles, Molecule mol) throws IOException {
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(smiles.getBytes()), "cxsmiles");
        MolImportModule mii = MFileFormat.CXSMILES.createImportModule();
        mii.initMolImport(mis);
        mii.readMol(mol);
        // a fragment's bracket atoms leave their free valences for the connections; the name's own
        // radicals are set when the structure is built
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setRadical(0);
        }
    }
    
    /**
     * Builds the token list locant, "-", ending, e.g. "2-one", and passes it to SuffixFactory as
     * one suffix.
     */
    public static void addSuffix(Structure struc, String name, String value, int locant) {
        ArrayList l = new ArrayList();
        final LocantList n = new LocantList();
        n.tryAddLocant(new SimpleLocant(locant, 0));
        final EndingToken e = new EndingToken(name, value);
        l.add(n);
        l.add(new Separator("-"));
        l.add(e);
        struc.addSuffix(SuffixFactory.createSuffix(l, 2, -1));
    }

    /**
     * Count how many times a certain pattern appears in a string.
     * @param str the string that will be analyzed
     * @param pattern the pattern counted
     * @return the number of times the pattern occurs
     */
    public static int matchCount(String str, String pattern) {
        // Starts at -1 because the loop also counts the final failed search. Matching starts at
        // index 1, so a match at index 0 is counted here up front.
        int count = str.startsWith(pattern) ? 0 : -1;
        int index = 0;
        while (index > -1 && index != (index = str.indexOf(pattern, index + 1))) {
            count++;
        }
        return count;
    }

    /**
     * Create a bond between two atoms. Fails if the atoms are the same
     * or already bonded.
     * @param mol the molecule holding the atoms
     * @param atom1 atom1 to be bond
     * @param atom2 atom2 to be bond
     * @param type the type of bond
     * @throws MolNameFormatException when the bond creation operation is illegal
     */
    public static void addBond(Molecule mol, final MolAtom atom1, final MolAtom atom2, final int type) throws MolNameFormatException {
        // Same atom or an existing bond throws the unchecked MolNameFormatException instead of
        // adding a duplicate bond.
        if (!atom1.equals(atom2) && !atom1.isBoundTo(atom2)) {
            mol.add(new MolBond(atom1, atom2, type));
        } else {
            throw new MolNameFormatException("Error during building the molecule.");
        }
    }

    /**
     * Sum the bondOrder of a certain atom
     * @param atom the atom counted
     * @return the sum
     */
    public static int sumBonds(MolAtom atom) {
        // Bond types above triple add 1.5 each, so two aromatic bonds and one single bond give 4.
        float sum = (float) 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int type = atom.getBond(i).getType();
            if (type <= 3) {
                sum += type;
            } else {
                sum += 1.5;
            }
        }
        // Fractions are floored, e.g. 1.5 becomes 1.
        return (int) Math.floor(sum);
    }

    /**
     * Convert a locant into an integer.
     *
     * @param locant Alphanumeric locant
     * @return Integer corresponding to the locant.
     */
    public static int stringToLocant(String locant) {

        try {
            return Integer.parseInt(locant);
        } catch (NumberFormatException e) {
            // Non-numeric locants: each digit is a decimal place and each lowercase letter shifts
            // by 100 and adds its alphabet position, e.g. "2a" gives 2*100+1 = 201.
            int value = 0;
            char[] chloc = locant.toCharArray();
            for (int i = 0; i < chloc.length; i++) {
                if (Character.isDigit(chloc[i])) {
                    value *= 10;
                    value += Character.getNumericValue(chloc[i]);
                } else if (Character.isLowerCase(chloc[i])) {
                    value *= 100;
                    int asc = (int) chloc[i];
                    value += asc - 96;
                }
            }
            // Never return a locant below 1
            return Math.max(value, 1);
        }
    }

    public static boolean isAcid(Structure struc) {
        if (struc == null) {
            return false;
        }
        if (struc instanceof SimpleStructure) {
            // Simple structures whose name contains "acid" count as acids whatever their suffixes.
            if (((SimpleStructure) struc).getName().indexOf("acid") > -1) {
                return true;
            }
        }
        for (int i = 0; i < struc.suffixCount(); i++) {
            // suffix type 0 is the acid suffix
            if (struc.getSuffix(i).getType() == 0) {
                return true;
            }
        }
        return false;
    }
}
