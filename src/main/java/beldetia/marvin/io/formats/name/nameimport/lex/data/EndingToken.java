package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * An ending of a name ("ane", "ene", "ol", "yl", "one", "oic acid" ...). Its dictionary value ends
 * with '.', which marks it as an ending and is not kept: "=." of "ene" gives the value "=".
 */
public class EndingToken extends Token {

    public EndingToken(String name, String value) {
        super(name, value.endsWith(".") ? value.substring(0, value.length() - 1) : value, 0);
    }

    /**
     * @return the value of the ending
     */
    public String getData() {
        return value;
    }

    /**
     * @param data the new value of the ending
     */
    public void setData(String data) {
        value = data;
    }

    /**
     * Compares the name with an ending, the final elided 'e' not counted: "ol" equals "ole".
     */
    public boolean equalsName(String ending) {
        return name.equalsIgnoreCase(ending) || (name + "e").equalsIgnoreCase(ending);
    }
}
