package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.struc.PeriodicSystem;

/**
 * An element symbol written in the name, as in "N,N-dimethyl" or "O-acetyl".
 */
public class Atom extends Token {

    public Atom(String name) {
        super(name, name, 0);
    }

    /**
     * @return true if the text is an element symbol: an uppercase letter, optionally followed by a
     *         lowercase one
     */
    public static boolean isAtom(String s) {
        if (s.length() < 1 || s.length() > 2 || !Character.isUpperCase(s.charAt(0))
                || (s.length() == 2 && !Character.isLowerCase(s.charAt(1)))) {
            return false;
        }
        return PeriodicSystem.getAtomicNumber(s) > 0;
    }
}
