package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A stereo descriptor with an optional locant: "2R", "S", "3E", "Z". R and S are atom stereo
 * (stereo type 0), E and Z bond stereo (type 1).
 */
public class StereoNumber extends Locant {

    private char descriptor;

    public StereoNumber(String stereo) {
        descriptor = Character.toUpperCase(stereo.charAt(stereo.length() - 1));
        String num = stereo.substring(0, stereo.length() - 1);
        parent = countPrimes(num);
        num = num.substring(0, num.length() - parent);
        value = num.length() == 0 ? 0 : beldetia.marvin.io.formats.name.nameimport.Util.stringToLocant(num);
    }

    /**
     * @return 1 for bond stereo (E, Z), 0 for atom stereo (R, S)
     */
    public int getStereoType() {
        return descriptor == 'E' || descriptor == 'Z' ? 1 : 0;
    }

    /**
     * @return the descriptor letter: R, S, E or Z
     */
    public char getDescriptor() {
        return descriptor;
    }

    public String toString() {
        return (value == 0 ? "" : Integer.toString(value)) + primes() + descriptor;
    }
}
