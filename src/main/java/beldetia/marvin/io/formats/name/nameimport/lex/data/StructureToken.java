package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A token that stands for a structure: a chain, a ring, an atom or a substituent group. Its value
 * is the SMILES-like dictionary form of the structure.
 */
public class StructureToken extends Token {

    public StructureToken(String name, String value) {
        super(name, value, 0);
    }
}
