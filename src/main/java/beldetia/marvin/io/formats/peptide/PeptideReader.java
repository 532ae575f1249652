/*
 * Turns a peptide written as one-letter or three-letter amino acid codes into a connected
 * structure inside a caller-supplied Molecule. convert checks the string with PeptideRecognizer
 * and loads the name, attachment-point and SMILES tables from AminoAcidSource into instance
 * fields. It then passes the string through OrderName (terminals, reversal, dash separation),
 * findAminoAcids (tokens checked against the names) and build (residues imported as abbreviated
 * groups and bonded in sequence). The tables are shared by those helpers and refilled on every
 * convert call, so the helpers only work after convert has loaded them.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads peptides in one letter abbreviations or three letter abbreviations.
 * Amino acid names needn't be separated by "-".
 * If the peptide format is not recognized an exception is thrown.
 */
public class PeptideReader {
    
    //import data from internal amino acid structure description
    private Vector NAMES = new Vector();
    //3 letter abbreviations
    private Vector aa3LetterAbbrevs = new Vector();
    /**
     * 1-based atom number, per amino acid, of the attachment bonded to the preceding residue or
     * the leading hydrogen; it is written as the third field of the abbrevgroup line.
     */
    private int firstStrap[];
    /**
     * 1-based atom number, per amino acid, of the attachment that the next residue or the closing
     * oxygen is bonded to.
     */
    private int secondStrap[];
    /**
     * Per amino acid SMILES, looked up with the same index as NAMES.
     */
    private Vector AA_SMILES;
    
    /**
     * Nothing is loaded here; every table is filled at the start of each convert call.
     */
    public PeptideReader() { }
    
    /**
     * Adds the residues to mol and returns nothing. Null or empty strings, and strings the
     * recognizer rejects for the chosen notation, go straight to the format error branch.
     */
    public void convert(Molecule mol, String peptideStr, boolean isOneLetter) throws MolFormatException {
        boolean isCorrectFormat = peptideStr!=null && !peptideStr.equals("");
        if(isCorrectFormat) {
            if(isOneLetter) {
                isCorrectFormat = PeptideRecognizer.canBe1LetterPeptide(peptideStr);
            } else {
                isCorrectFormat = PeptideRecognizer.canBe3LetterPeptide(peptideStr);
            }
        }
        if(isCorrectFormat) {
            
            //getting peptide data
            AminoAcidSource aas = AminoAcidSource.getInstance();
            // Both arrays are fetched because the three-letter list supplies the group names even
            // in one-letter mode.
            String[] NAMES_1_LETTER = aas.getImportNamesWithOneLetter();
            String[] NAMES_3_LETTER = aas.getImportNamesWithThreeLetters();
            
            // Cleared so names from an earlier call in the other notation don't linger. The order
            // matters: build uses a name's index in NAMES to pick entries of aa3LetterAbbrevs,
            // firstStrap, secondStrap and AA_SMILES, so all of them must list the amino acids in
            // the same order.
            NAMES.clear();
            
            if(isOneLetter) {
                for(int i=0; i<NAMES_1_LETTER.length; i++) {
                    NAMES.add(NAMES_1_LETTER[i]);
                }
            }else {
                for(int i=0; i<NAMES_3_LETTER.length; i++) {
                    NAMES.add(NAMES_3_LETTER[i]);
                }
            }
            
            aa3LetterAbbrevs.clear();
            
            for(int i=0; i<NAMES_3_LETTER.length; i++) {
                aa3LetterAbbrevs.add(NAMES_3_LETTER[i]);
            }
            
            firstStrap = aas.getImportFirtsAttachPoints();
            secondStrap = aas.getImportSecondAttachPoints();
            AA_SMILES = aas.getSMILESVector();
            
            peptideStr = OrderName(peptideStr);
            // OrderName returns null only when reversing a residue part that doesn't split into
            // whole codes.
            boolean orderOK = peptideStr != null;
            
            if(orderOK) {
                
                Vector aaStr;
                // Any IOException from the lookup, including the MolFormatException for an unknown
                // token, is replaced by a message naming the whole string.
                try {
                    aaStr = findAminoAcids(peptideStr, isOneLetter);
                } catch (IOException ioex) {
                    throw new MolFormatException("Could not find aminacid in peptide string "+peptideStr);
                }
                
                if(aaStr != null) {
                    build(mol, aaStr);
                }
                
            } else {
                throw new MolFormatException("Could not reorder peptide string "+peptideStr);
            }
            
        } else {
            //Incorrect peptide string, format exception
            //Format exception output should be shortened at the first occurance of a too long peptide string
            int maxReportLength = 50;
            // A 60-character string is reported as its first 50 characters followed by "...".
            if( peptideStr!=null && peptideStr.length()>maxReportLength ) {
                peptideStr = peptideStr.substring( 0, maxReportLength ) + "...";
            }
            throw new MolFormatException("Incorrect peptide format: "+peptideStr+"\n Use "+
            "all uppercase for one letter peptides and \"AlaTyrGly\""+" format for three-letter notation.");
        }
        
    }
    
    /**
     * Brings the string to the form H-X1-X2-...-OH, N-terminus first, with every code followed by
     * a dash. A leading OH-/HO- or a trailing -H marks a string written from the C-terminus, which
     * is then reversed code by code.
     */
    private String OrderName(String name) {
        // The code width is taken from the first loaded name and assumed for every residue in the
        // reversal and splitting below.
        int letterNum = ((String)NAMES.firstElement()).length();
        boolean reversed = false;
        String orderedName;
        
        // "H-" is stripped without setting reversed, since it already marks the normal start.
        if (name.startsWith("H-") || name.startsWith("h-")  ) {
            name = name.substring(2);
        }
        if (name.startsWith("OH-") || name.startsWith("oh-")  ||
        name.startsWith("HO-") || name.startsWith("ho-")) {
            name = name.substring(3);
            reversed = true;
        }
        if (name.endsWith("-H") || name.endsWith("-h")  ) {
            name = name.substring(0, name.length()-2);
            reversed = true;
        }
        if (name.endsWith("-OH") || name.endsWith("-oh")  ||
        name.endsWith("-HO") || name.endsWith("-ho")) {
            name = name.substring(0, name.length() - 3);
        }
        orderedName = name;
        
        if (reversed) {
            orderedName = ""; int i;
            try {
                // Codes are copied from the right end in chunks of the code width, keeping dashes:
                // "Gly-Ala" with width 3 gives "Ala", then sees the dash and adds "-", then "Gly",
                // ending as "Ala-Gly".
                for (i = name.length(); i > 0; ) {
                    orderedName = (orderedName+name.substring(i-letterNum, i));
                    i -= letterNum;
                    if ((i > 0) && (name.charAt(i - 1) == '-')) {
                        orderedName = (orderedName + "-");
                        i -= 1;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        // Puts back the terminals stripped above, always in uppercase.
        orderedName = CreateEndings(orderedName);
        
        if (letterNum == 1) {
            // start is just past "H-" and end is the dash before "OH", so only the residue part is
            // split: "H-AGY-OH" becomes "H-A-G-Y-OH".
            int start = orderedName.indexOf('-') + 1;
            int end = orderedName.lastIndexOf('-');
            String newName = orderedName.substring(0, start);
            CharacterIterator cit = new StringCharacterIterator(orderedName,
            start, end, start);
            for(char ch=cit.first(); ch!=CharacterIterator.DONE; ch=cit.next()) {
                // A token starting with X is copied through its closing parenthesis so its
                // contents are not split into separate codes.
                if (ch == 'X') {
                    newName = (newName + ch);
                    do {
                        ch = cit.next();
                        newName = (newName + ch);
                    } while ((ch != ')') && (ch != CharacterIterator.DONE));
                    newName = (newName + "-");
                } else if (ch != '-') {
                    newName = (newName + ch + "-");
                } else {
                    // Dashes already present are copied, giving double dashes such as "H-A--G-OH";
                    // StringTokenizer in findAminoAcids skips the empty token between them.
                    newName = (newName + ch);
                }
            }
            orderedName = (newName + orderedName.substring(end+1));
        } else {
            int start = orderedName.indexOf('-') + 1;
            int end = orderedName.lastIndexOf('-');
            String newName = orderedName.substring(0, start);
            CharacterIterator cit = new StringCharacterIterator(orderedName,
            start, end, start);
            for(char ch=cit.first(); ch!=CharacterIterator.DONE; ch=cit.next()) {
                if (ch == 'X') {
                    newName = (newName + ch);
                    do {
                        ch = cit.next();
                        newName = (newName + ch);
                    } while ((ch != ')') && (ch != CharacterIterator.DONE));
                    newName = (newName + "-");
                } else if (ch != '-') {
                    // Three characters are taken per code, so "H-AlaGly-OH" becomes
                    // "H-Ala-Gly-OH".
                    newName = (newName + ch);
                    newName = (newName + cit.next());
                    newName = (newName  + cit.next() +"-");
                } else {
                    newName = (newName + ch);
                }
            }
            orderedName = (newName + orderedName.substring(end+1));
        }
        return orderedName;
    }
    
    /**
     * Ends are tested case-sensitively: "AlaGly" becomes "H-AlaGly-OH", while a string that
     * already starts with "H-" and ends with "-OH" is returned unchanged. The length checks keep
     * substring from failing on very short strings.
     */
    private static String CreateEndings(String str)
    {
        if ((str.length() < 3) || !str.substring(str.length() - 3).equals("-OH")) {
            str += "-OH";
        }
        if ((str.length() < 2) || !str.substring(0, 2).equals("H-")) {
            str = "H-" + str;
        }
        return str;
    }
    
    //find name of amino acids
    private Vector findAminoAcids(String str, boolean oneLetter) throws MolFormatException {
        // Returns the tokens between dashes in order, terminals included, e.g. ["H", "Ala", "Gly",
        // "OH"].
        Vector abbrevStr = new Vector();
        StringTokenizer st = new StringTokenizer(str, "-");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if(token.length()==1) token = token.toUpperCase();
            
            // In three-letter mode "ALA" or "ala" is rewritten as "Ala" to match the names; tokens
            // starting with X( keep their case.
            if(!oneLetter && token.length()>2 && !token.startsWith("X(") && !token.startsWith("x(")) {
                token = token.toLowerCase();
                String first = token.substring(0, 1);
                first = first.toUpperCase();
                token = first + token.substring(1);
            }
            // H and OH pass as terminal markers without being in NAMES; any other unknown token
            // aborts the whole conversion.
            if(NAMES.contains(token.replace('-','\0')) || token.equals("OH") || token.equals("H")) {
                abbrevStr.add(token);
            } else {
                throw new MolFormatException("Unknown amino acid "+token);
            }
        }
        return abbrevStr;
    }
    
    /**
     * Builds the chain left to right. A lone hydrogen starts it; each residue's first attachment
     * atom is bonded to the previous right-hand atom, and its second attachment atom becomes the
     * right-hand atom for the next step.
     */
    private Molecule build(Molecule mol, Vector aaStr) throws MolFormatException {

        // Fewer than three tokens means nothing lies between H and OH, so no atoms are added.
        if(aaStr.size()>2) {
            MolImporter.importMol("[H]", mol);
            MolAtom rightAtom = mol.getAtom(0);
            rightAtom.setRadical(0); // its valence goes to the first residue
            MolAtom leftAtom;
            // Index 0 is the leading H, already placed, so the loop starts at 1 and the i == 0
            // test below never holds.
            for(int i=1; i<aaStr.size(); i++) {
                Molecule aa = new Molecule();
                int firstLink = -1;
                int secondLink = -1;

                if (i == 0 || i == aaStr.size() - 1) {
                    
                    // The closing OH is a single oxygen read from SMILES, so its only atom, number
                    // 1, serves as both link ends.
                    if (i == aaStr.size() - 1) {
                        readMol(aa, "O");
                        firstLink = 1;
                        secondLink = 1;
                    }
                } else {
                    String aaName = (String)aaStr.elementAt(i);
                    int aaIdx = NAMES.indexOf(aaName);
                    // These table values only seed makeAbbrevString; after import they are
                    // replaced by the atoms that actually carry attach flags 1 and 2.
                    firstLink = firstStrap[aaIdx];
                    secondLink = secondStrap[aaIdx];

                    String abbrevStr = makeAbbrevString(aa, firstLink, secondLink,
                    aaIdx);

                    readAbbrev(aa, abbrevStr);

                    for (int j=0; j<aa.getAtomCount(); j++) {
                        MolAtom a = aa.getAtom(j);
                        
                        switch (a.getAttach()) {
                            case 1:
                                // Stored 1-based like the table values, hence the -1 when fetching
                                // atoms below.
                                firstLink = (j + 1);
                                break;
                            case 2:
                                secondLink = (j + 1);
                        }
                    }
                }

                // Taken before fuse so it is the residue's own atom object; for i = 1 it is bonded
                // to the starting hydrogen.
                leftAtom = aa.getAtom(firstLink-1);
                aa.clean(2,"");
                mol.fuse(aa);
                
                if (leftAtom != null && rightAtom != null) mol.add(new MolBond(leftAtom, rightAtom));
                rightAtom = aa.getAtom(secondLink-1);
            }
        }
        
        mol.contractSgroups();
        
        return mol;
    }
    
    /**
     * Produces an abbrevgroup line "name TAB SMILES TAB first TAB second" whose attachment numbers
     * match atom positions in its own SMILES. The table SMILES is imported and its attachment
     * atoms are tagged with atom maps 1 and 2. The molecule is then written to SMILES and read
     * back, and the new positions of the mapped atoms become the numbers.
     */
    private String makeAbbrevString(Molecule aa,
    int firstLink, int secondLink, int aaIdx) throws MolFormatException
    {
        String aaSmiles = (String)AA_SMILES.elementAt(aaIdx);
        String sgroupName = (String)aa3LetterAbbrevs.elementAt(aaIdx);
        
        String abbrevStr = sgroupName + "\t" + aaSmiles + "\t" + firstLink + "\t" + secondLink ;
        
        readAbbrev(aa, abbrevStr);
        for (int j=0; j<aa.getAtomCount(); j++) {
            MolAtom a = aa.getAtom(j);
            a.clearQProps();
            int attachInfo = a.getAttach();
            
            switch(attachInfo) {
                case 1:
                    a.setAtomMap(1);
                    break;
                case 2:
                    a.setAtomMap(2);
            }
        }
        
        // The written SMILES may order atoms differently from the table string, so the maps are
        // what locate the attachment atoms after reading it back.
        aaSmiles = aa.toFormat("smiles");
        
        SmilesImport si = new SmilesImport();
        try {
            si.readMol(aaSmiles, aa);
        } catch (IOException ioex) {
            throw new MolFormatException("Could not import amino acid abbreviated group.");
        }
        
        for (int i=0; i<aa.getAtomCount(); i++) {
            MolAtom a = aa.getAtom(i);
            
            switch(a.getAtomMap()) {
                case 1:
                    a.setAtomMap(0);
                    // If the atom at index 2 of the reread molecule carries map 1, firstLink
                    // becomes 3; with no such atom the passed-in number is kept.
                    firstLink = (i+1);
                    break;
                case 2:
                    a.setAtomMap(0);
                    secondLink = (i+1);
            }
        }
        
        // Written again after the maps were reset to 0, so no map labels appear in the returned
        // line.
        aaSmiles = aa.toFormat("smiles");
        abbrevStr = (sgroupName + "\t" + aaSmiles + "\t" + firstLink + "\t" + secondLink );
        return abbrevStr;
    }
    
    //read contracted name of amino acid
    private static void readAbbrev(Molecule mol, String str) throws MolFormatException
    {
        // The string goes through an in-memory stream as format "abbrevgroup" and is read into mol
        // by AbbrevGroupImport. An IOException from either step becomes a MolFormatException.
        MolInputStream mis;
        try {
            mis = new MolInputStream(new ByteArrayInputStream(str.getBytes()), "abbrevgroup");
        } catch (IOException e) {
            throw new MolFormatException("Could not import abbreviated groups during peptide export.");
        }
        
        MolImportModule mii = new AbbrevGroupImport();
        try {
            mii.initMolImport(mis);
            mii.readMol(mol);
        } catch (IOException ioex) {
            throw new MolFormatException("Could not initialize imnporter.");
        }
        
    }
    
    /**
     * Parses str as CXSMILES into mol. Any exception only prints a fixed message to standard
     * output and is not rethrown, so the caller gets no sign of failure.
     */
    private static void readMol(Molecule mol, String str)
    {
        try {
            MolInputStream mis = new MolInputStream(new ByteArrayInputStream(str.getBytes()), "cxsmiles");
            MolImportModule mii= new SmilesImport();
            mii.initMolImport(mis);
            mii.readMol(mol);
        } catch (Exception e) {
            System.out.println("Exception in readMol");
        }
        
    }
}
