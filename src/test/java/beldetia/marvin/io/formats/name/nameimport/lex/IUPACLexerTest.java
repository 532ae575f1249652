package beldetia.marvin.io.formats.name.nameimport.lex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Number;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SpecialGroup;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;

import java.util.ArrayList;

import org.junit.Test;

public class IUPACLexerTest {

    private static String kinds(String name) throws Exception {
        ArrayList tokens = new IUPACLexer().parseName(name);
        StringBuilder sb = new StringBuilder();
        for (Object o : tokens) {
            Token t = (Token) o;
            sb.append(t.getClass().getSimpleName()).append(':').append(t.getName()).append('=')
                    .append(t.getValue()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void substitutedChainIsSplitIntoLocantPrefixAndParent() throws Exception {
        assertEquals("LocantList:2=2 Separator:-=- StructureToken:meth=C EndingToken:yl=| "
                + "StructureToken:prop=CCC EndingToken:ane=", kinds("2-methylpropane"));
    }

    @Test
    public void multiplierAndSuffixLocantsAreTokens() throws Exception {
        ArrayList tokens = new IUPACLexer().parseName("ethane-1,2-diol");
        assertTrue(tokens.get(0) instanceof StructureToken);
        assertTrue(tokens.get(1) instanceof EndingToken);
        assertTrue(tokens.get(2) instanceof Separator);
        assertEquals(2, ((LocantList) tokens.get(3)).size());
        assertEquals(2, ((Number) tokens.get(5)).getData().intValue());
        assertEquals("O", ((Token) tokens.get(6)).getValue());
    }

    @Test
    public void cycloAndIndicatedHydrogenBecomeTheirOwnTokens() throws Exception {
        assertTrue(new IUPACLexer().parseName("cyclohexane").get(0) instanceof SpecialGroup);
        assertTrue(new IUPACLexer().parseName("2H-pyran").get(0) instanceof Hydro);
    }

    @Test
    public void stereoDescriptorsLoseTheirBrackets() throws Exception {
        ArrayList tokens = new IUPACLexer().parseName("(2R)-butan-2-ol");
        assertEquals("2R", tokens.get(0).toString());
    }

    @Test(expected = MolNameFormatException.LexerException.class)
    public void unknownWordIsALexerError() throws Exception {
        new IUPACLexer().parseName("foobarane");
    }

    @Test(expected = MolNameFormatException.class)
    public void nameEndingOnALocantIsRejected() throws Exception {
        new IUPACLexer().parseName("propane-2");
    }
}
