/*
 * Runs one fixed systematic name through the lexer, prints one row per token, then parses the same
 * token list into a Structure, prints that structure, and prints the molecule built from it as
 * CXSMILES. Lexing and parsing are called directly, so the user dictionary, the traditional
 * dictionary and the length filters that IUPACNameReader applies are not used here.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.marvin.io.formats.name.nameimport.lex.IUPACLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class NameImportDebugger {

    /**
     * Builds the four printed columns: the token's text, its class name without the package (cut
     * after the last '.'), its value and its type as a string.
     */
    private static String[] getTokenInfo(Token token) {
        String[] info = new String[4];
        info[0] = token.toString();
        info[1] = token.getClass().toString();
        int index = info[1].lastIndexOf('.');
        info[1] = info[1].substring(index + 1);
        info[2] = token.getValue();
        info[3] = token.getTypeInString();
        return info;
    }

    public static void main(String[] args) {

        try {
            String name="3,4-dichloro-1H-isochromen-1-one";
            System.out.println("Name: " + name);

            IUPACLexer lex = new IUPACLexer();

            ArrayList<Token> list = lex.parseName(name);

            for (int i = 0; i < list.size(); i++) {
                Token token = list.get(i);
                String[] info = getTokenInfo(token);
                for (int j = 0; j < info.length; j++) {
                    System.out.print(info[j]+"\t");
                    // Values shorter than eight characters get a second tab so that the columns
                    // stay roughly aligned.
                    if(info[j].length()<8){
                        System.out.print("\t");
                    }
                }
                System.out.println();
            }

            System.out.println();
            System.out.println();

            Structure s = IUPACParserCore.parseTokens(list);
            s.print();

            Molecule res = s.getMolecule();
            System.out.println(res.toFormat("cxsmiles"));
        } catch (MolNamePrefixException e) {
            e.printStackTrace();
        }
    }
}
