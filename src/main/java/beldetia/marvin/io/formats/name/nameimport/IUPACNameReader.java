package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.nameimport.lex.IUPACLexer;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Parses IUPAC name converting it to Molecule instance.
 * 'import' is a keyword, cannot be used for klassName
 */
public class IUPACNameReader {

    private static boolean dataMining=false;

    /**
     *
     * @param name names separated by semicolon
     */
    public static Molecule importName(String name, String licenseEnvironment)
            throws MolFormatException, LicenseException {
        checkLicense(licenseEnvironment);
        // Names are split on every semicolon, so a name that itself contains one is treated as
        // several names.
        String[] names=name.split(";");
        
        // Every non-empty part is fused into this one molecule, so "a;b" yields a single molecule
        // with disconnected fragments.
        Molecule mol = new Molecule();
        mol.setDim(0);
        mol.setName(name);
        
        for(int i=0;i<names.length;i++){
            try{
                String singleName = names[i].trim();
                // Blank parts such as the empty piece in "a;;b" or a trailing semicolon are
                // skipped rather than failing.
                if(!singleName.equals("")){
                    mol.fuse(importSingleName(singleName));
                }
            }catch(MolFormatException e){
                throw e;
            }catch (Throwable e) {
                throw new MolFormatException(e);
            }
        }
        return mol;
    }

    public static Molecule importName(String name) throws MolFormatException {
        return importName(name, null);
    }

    /**
     * Get an IUPAC name and determine the type of name. It can be IUPAC name,
     * Traditional name, or User Define name
     *
     * @throws beldetia.formats.MolFormatException
     */
    static Molecule importSingleName(String name)
            throws MolFormatException {

        // Lookup order matters: user entries win over the length filter and the built-in
        // dictionary, so a user can map even one or two character names.
        Molecule res = UserDictionary.find(name);
        if (res != null) {
            return res;
        }
        // One and two character names and "can" return null here, which the caller passes straight
        // to fuse.
        if (name.length() == 1 || name.length() == 2
                || name.equalsIgnoreCase("can")) {
            /*
             * Too short names (length <= 2)
             * appear in tssps but do still not represent any valid structure:
             * CO
             * N
             * ME = methyl
             * I = iodine
             * O = O
             */
            return null;
        }

        res = TraditionalDictionary.find(name);
        if (res != null) {
            return res;
        }
        // Only names not found in either dictionary reach the lexer and parser.
        return importSystematicName(name);
    }

    public static Molecule importSystematicName(String name)
            throws MolFormatException {

        if (blackListed(name)) {
            return null;
        }

        // The lexer is built with the current data-mining flag, so setDataMiningMode affects only
        // later calls.
        IUPACLexer lex = new IUPACLexer(dataMining);
        ArrayList tokens=lex.parseName(name);
        Structure root;
        root = IUPACParserCore.parseTokens(tokens);
        Molecule mol = root.getMolecule();
        for (int s = 0; s < mol.getAtomCount(); s++) {
            mol.getAtom(s);
        }

        // The parsed molecule is written to cxsmiles and read back, so the caller gets a freshly
        // imported copy instead of the parser's object.
        String smi = mol.toFormat("cxsmiles");

        return MolImporter.importMol(smi, "cxsmiles");
    }

    private static boolean blackListed(String name) {
        /*
         * Names shorter than 4 characters (except "tin") and some common
         * words appearing in tssps are not converted, even if they are real names.
         */
        if (name.length() < 4
                && !name.equalsIgnoreCase("tin")) {
            return true;
        }
        name = name.toLowerCase();

        // Names ending in the word " but" and the words "tell" and "formal" are rejected
        // case-insensitively.
        if (name.endsWith(" but")) {
            return true;
        }
        if (name.equals("tell") || name.equals("formal")) {
            return true;
        }

        return false;
    }

    public static void setUserDefineDictionary(String path) {
        UserDictionary.setPath(path);
    }

    public static void resetUserDefineDictionaryPath() {
        UserDictionary.resetPath();
    }

    public static void reloadUserDefineDictionary() {
        UserDictionary.reloadDict();
    }

    private static void checkLicense(String licenseEnvironment)
            throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", licenseEnvironment);
    }

    public static void setDataMiningMode(boolean dataMining) {
        IUPACNameReader.dataMining = dataMining;
    }

}
