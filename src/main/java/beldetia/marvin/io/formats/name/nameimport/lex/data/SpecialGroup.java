package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * The prefixes "spiro" (type 0) and "cyclo" (type 1), which change how the rest of the name is read.
 */
public class SpecialGroup extends Token {

    public SpecialGroup(String name) {
        super(name, name, name.equalsIgnoreCase("spiro") ? 0 : 1);
    }
}
