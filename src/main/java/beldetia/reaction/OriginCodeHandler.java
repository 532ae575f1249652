/*
 * Moves per-atom integer origin codes between int arrays and semicolon-terminated strings, and
 * stores them on a molecule under the property "field_0". It can also append the codes, reordered
 * to the atom order of a CXSMILES export, after that string. The static methods share no state;
 * the instance method creates one export module on first use and reuses it.
 */
package beldetia.reaction;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.smiles.CxsmilesExport;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

public class OriginCodeHandler {
    private CxsmilesExport cxsmilesExport = null;

    /**
     * A missing property string makes getOriginCodes return null, so callers can get null here.
     */
    public static int[] getOriginCodesFromMolecule(Molecule mol) throws ReactionException {
        return getOriginCodes(mol.getProperty("field_0"));
    }

    public static void setOriginCodesInMolecule(Molecule mol, int[] originCodes) throws ReactionException {
        // The array must have one code per atom, or nothing is stored and ReactionException is
        // thrown.
        if (mol.getAtomCount() != originCodes.length) {
            throw new ReactionException("Origin code length and atom size mismatch");
        }
        mol.setProperty("field_0", getOriginCodes(originCodes));
    }

    public static int[] getOriginCodes(String originString) throws ReactionException {
        int[] originCodes = null;

        if (originString != null) {
            // The tokenizer skips empty tokens, so the trailing ";" adds none: "3;7;" gives {3,
            // 7}. A non-integer token throws NumberFormatException, not ReactionException.
            StringTokenizer st = new StringTokenizer(originString, ";");
            int i = 0;
            originCodes = new int[st.countTokens()];
            while (st.hasMoreTokens()) {
                originCodes[i++] = Integer.parseInt(st.nextToken());
            }

            if (i != originCodes.length) {
                // this should not happen at all
                throw new ReactionException("Origin code length and atom size mismatch");
            }
        }
        return originCodes;
    }

    public static String getOriginCodes(int[] originCodes) {
        // Each code is followed by ";", including the last: {3, 7} gives "3;7;", and an empty
        // array gives "".
        String originString = "";
        for (int i=0; i<originCodes.length;i++) {
            originString = originString + originCodes[i] + ";";
        }
        return originString;
    }

    public String getCxsmilesWithOriginCodes(Molecule mol, int[] originCodes) {
        if (cxsmilesExport == null) {
            try {
                cxsmilesExport = (CxsmilesExport)MFileFormatUtil.createExportModule("cxsmiles");
                cxsmilesExport.open("cxsmiles");
            } catch (MolExportException e) {
                throw new RuntimeException(e);
            }
        }

        String cd_structure = null;
        try {
            cd_structure = (String)cxsmilesExport.convert(mol);
        } catch (MolExportException e) {
            e.printStackTrace();
        }

        // cd_structure ends with a line terminator
        String crop = cd_structure.substring(0, cd_structure.length()-1);

        // Entry x is the original atom index of exported atom x. For codes {5, 6, 7} and indexes
        // {2, 0, 1}, the suffix is "7;5;6;".
        int[] oldIndexes = cxsmilesExport.getOriginalAtomIndexes();
        String originString = "";
        for (int x=0; x<oldIndexes.length; x++) {
            int originCode = originCodes[oldIndexes[x]];
            originString = originString + originCode + ";";
        }

        crop = crop + " " + originString;
        return crop;
    }
    
    /**
     * A negative new index takes defCode. For codes {5, 6}, newIndexes {1, -1, 0} and defCode 0,
     * the result is {6, 0, 5}.
     */
    public static int[] getRearrangedOriginCodes(int[] originCodes, int[] newIndexes, int defCode) {
        int[] newCode = new int[newIndexes.length];
        for (int x=0; x<newIndexes.length; x++) {
            int index = newIndexes[x];
            newCode[x] = (index >= 0) ? originCodes[index] : defCode;  
        }
        return newCode;
    }


}
