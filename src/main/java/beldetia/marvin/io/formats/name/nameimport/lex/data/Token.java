package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A token of a chemical name: the part of the name as written, its dictionary value and a type
 * code whose meaning depends on the kind of token.
 */
public abstract class Token {

    protected String name;

    protected String value;

    protected int type;

    protected Token(String name, String value, int type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * @return the part of the name this token was read from
     */
    public String getName() {
        return name;
    }

    /**
     * @return the dictionary value of the token
     */
    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the kind and type of the token as text, for debugging
     */
    public String getTypeInString() {
        String kind = getClass().getName();
        return kind.substring(kind.lastIndexOf('.') + 1) + " " + type;
    }

    public String toString() {
        return name;
    }
}
