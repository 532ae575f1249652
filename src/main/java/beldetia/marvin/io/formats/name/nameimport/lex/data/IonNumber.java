package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A charge number as in "(2+)" or "(1-)": the value is the size of the charge, getCharge its sign.
 */
public class IonNumber extends Locant {

    private int charge;

    public IonNumber(String ion) {
        String num = ion.substring(0, ion.length() - 1);
        value = num.length() == 0 ? 1 : Integer.parseInt(num);
        charge = ion.endsWith("-") ? -value : value;
    }

    public int getCharge() {
        return charge;
    }

    public String toString() {
        return value + (charge < 0 ? "-" : "+");
    }
}
