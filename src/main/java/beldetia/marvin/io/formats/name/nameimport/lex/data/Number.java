package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A multiplying prefix ("di", "tri", "tetra", "bis" ...). Its dictionary value is the number
 * followed by '*'. Type 0 is a prefix ending in 'a' ("tetra", "penta"), which can also stand for
 * a carbon chain, type 1 any other simple prefix ("di", "tri"), type 2 a prefix of a complex
 * substituent ("bis", "tris", "tetrakis").
 */
public class Number extends Token {

    private Integer data;

    public Number(String name, String value, int type) {
        super(name, value, type);
        String num = value.endsWith("*") ? value.substring(0, value.length() - 1) : value;
        data = Integer.valueOf(num.trim());
        if (name.endsWith("is")) {
            this.type = 2;
        }
    }

    /**
     * @return the multiplier
     */
    public Integer getData() {
        return data;
    }
}
