package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A separator of the name. Type 0 is an opening bracket, 1 a closing bracket, 2 a dash, 3 a space.
 */
public class Separator extends Token {

    public Separator(String value) {
        super(value, value, typeOf(value));
    }

    private static int typeOf(String value) {
        if ("([{".indexOf(value.charAt(0)) > -1) {
            return 0;
        } else if (")]}".indexOf(value.charAt(0)) > -1) {
            return 1;
        } else if (value.charAt(0) == '-') {
            return 2;
        }
        return 3;
    }
}
