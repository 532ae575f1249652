package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A hydro prefix ("hydro", "dihydro") or an indicated hydrogen ("2H"). The locant tells which atom
 * gets the hydrogen.
 */
public class Hydro extends Token {

    private SimpleLocant locant;

    public Hydro(String name, String value) {
        super(name, value, 0);
        // indicated hydrogen such as "2H" carries its own locant
        String num = name.endsWith("H") ? name.substring(0, name.length() - 1) : "";
        if (num.length() > 0 && Character.isDigit(num.charAt(0))) {
            locant = new SimpleLocant(num);
        }
    }

    public SimpleLocant getLocant() {
        return locant;
    }

    public void setLocant(SimpleLocant locant) {
        this.locant = locant;
    }

    public Hydro cloneToken() {
        Hydro h = new Hydro(name, value);
        h.locant = locant;
        return h;
    }

    public String toString() {
        // an indicated hydrogen ("2H") already shows its locant
        return locant == null || Character.isDigit(name.charAt(0)) ? name : locant + name;
    }
}
