package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * One number of a von Baeyer or spiro descriptor ("2" of "[2.2.1]"). A secondary bridge also
 * carries the two atoms it joins, written as superscript: "0^{2,5}" or "0^2,5" gives value 0,
 * first 2 and second 5. For a main bridge first and second are 0.
 */
public class RingNumber extends Locant {

    private int first;

    private int second;

    public RingNumber(String number) {
        int i = number.indexOf('^');
        if (i < 0) {
            value = Integer.parseInt(number.trim());
            return;
        }
        value = Integer.parseInt(number.substring(0, i).trim());
        String ends = number.substring(i + 1).replace("{", "").replace("}", "");
        String[] s = ends.split(",");
        first = Integer.parseInt(s[0].trim());
        second = s.length > 1 ? Integer.parseInt(s[1].trim()) : 0;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public String toString() {
        return first == 0 ? Integer.toString(value) : value + "^{" + first + "," + second + "}";
    }
}
