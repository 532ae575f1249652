package beldetia.marvin.io.formats.name.nameimport.lex.data;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A list of locants written together, e.g. "2,3", "[2.2.1]", "[2,3-b]", "2R,3S" or "1,1':3',1''".
 * <p>
 * The type of a locant text (getLocantType) and of a list (getType):
 * -1 not a locant, 0 von Baeyer or spiro ring numbering, 1 simple locants, 2 simple locants with
 * primes or stereo descriptors (the kinds that may stand in round brackets), 3 colon separated
 * locant pairs, 4 a charge number, 5 a fusion descriptor.
 */
public class LocantList extends Token {

    private static final String RING = "\\d+(\\^\\{?\\d+(,\\d+)?\\}?)?";
    private static final Pattern RING_NUMBERING = Pattern.compile(RING + "(\\." + RING + ")+");
    private static final Pattern FUSED = Pattern.compile("(\\d+'*(,\\d+'*)*-)?[a-z](,[a-z])*");
    private static final Pattern ION = Pattern.compile("\\d+[+-]");
    private static final Pattern STEREO = Pattern.compile("\\d*[a-z]?'*[RSEZ]");
    private static final Pattern SIMPLE = Pattern.compile("\\d+[a-z]?'*");
    private static final Pattern AZA = Pattern.compile("N\\d*'*");
    private static final Pattern HYDRO = Pattern.compile("\\d+[a-z]?'*H");
    private static final Pattern LAMBDA = Pattern.compile("(\\d+'*)(lambda|\u03bb)(\\d+)");
    private static final Pattern BOND = Pattern.compile("(\\d+'*)\\((\\d+'*)\\)");
    private static final Pattern LOCANT_HYDRO = Pattern.compile("(\\d+'*)\\((\\d+'*H)\\)");

    private ArrayList<Locant> locants = new ArrayList<Locant>();

    /** Added hydrogens written with the locants, as the "1H" of "quinolin-2(1H)-one". */
    private ArrayList<Hydro> addedHydrogens = new ArrayList<Hydro>();

    public LocantList() {
        super("", "", 1);
    }

    /**
     * @return the type of a locant text as described in the class comment, -1 if it is not a
     *         locant
     */
    public static int getLocantType(String s) {
        if (s == null || s.length() == 0) {
            return -1;
        }
        char open = s.charAt(0);
        boolean bracketed = s.length() > 2 && "([{".indexOf(open) > -1
                && s.charAt(s.length() - 1) == ")]}".charAt("([{".indexOf(open));
        String inner = bracketed ? s.substring(1, s.length() - 1) : s;
        if (inner.length() == 0) {
            return -1;
        }
        if (RING_NUMBERING.matcher(inner).matches()) {
            return 0;
        }
        if (open == '[' && bracketed && FUSED.matcher(inner).matches()) {
            return 5;
        }
        if (bracketed && open != '(') {
            return -1;
        }
        if (ION.matcher(inner).matches()) {
            return 4;
        }
        if (inner.indexOf(':') > -1) {
            String[] pairs = inner.split(":");
            for (int i = 0; i < pairs.length; i++) {
                String[] p = pairs[i].split(",");
                if (p.length != 2 || !SIMPLE.matcher(p[0]).matches() || !SIMPLE.matcher(p[1]).matches()) {
                    return -1;
                }
            }
            return 3;
        }
        String[] items = inner.split(",");
        boolean stereo = false, primes = false, digit = false;
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            if (item.length() == 0) {
                return -1;
            }
            if (Character.isDigit(item.charAt(0))) {
                digit = true;
            }
            if (STEREO.matcher(item).matches()) {
                stereo = true;
            } else if (SIMPLE.matcher(item).matches() || AZA.matcher(item).matches()
                    || LAMBDA.matcher(item).matches() || BOND.matcher(item).matches()
                    || LOCANT_HYDRO.matcher(item).matches()) {
                primes |= item.indexOf('\'') > -1;
            } else if (HYDRO.matcher(item).matches()) {
                // indicated hydrogen
            } else {
                return -1;
            }
        }
        if (stereo && !bracketed && !digit) {
            // a bare letter is read as an atom or a word, not as a descriptor
            return -1;
        }
        if (!digit && items[0].startsWith("N") && bracketed) {
            return -1;
        }
        return stereo || primes || bracketed ? 2 : 1;
    }

    /**
     * Reads the locants of a locant text into this list. Indicated hydrogens ("2H") become Hydro
     * tokens added to hydroList; added hydrogens ("2(1H)") stay with the locants.
     *
     * @return true if the text was a locant
     */
    public boolean tryAddLocants(String s, ArrayList hydroList) {
        int type = getLocantType(s);
        if (type < 0) {
            return false;
        }
        name = name.length() == 0 ? s : name;
        value = name;
        if ("([{".indexOf(s.charAt(0)) > -1) {
            s = s.substring(1, s.length() - 1);
        }
        if (type == 0) {
            String[] nums = s.split("\\.");
            for (int i = 0; i < nums.length; i++) {
                tryAddLocant(new RingNumber(nums[i]));
            }
        } else if (type == 5) {
            String[] letters = s.substring(s.indexOf('-') + 1).split(",");
            // "[b]" alone fuses atoms 1 and 2 of the attached component
            int first = 1, second = 2;
            if (s.indexOf('-') > 0) {
                String[] nums = s.substring(0, s.indexOf('-')).split(",");
                first = new SimpleLocant(nums[0]).getValue();
                second = nums.length > 1 ? new SimpleLocant(nums[1]).getValue() : 0;
            }
            for (int i = 0; i < letters.length; i++) {
                tryAddLocant(new FusedLocant(first, second, letters[i].charAt(0)));
            }
        } else if (type == 4) {
            tryAddLocant(new IonNumber(s));
        } else if (type == 3) {
            String[] pairs = s.split(":");
            for (int i = 0; i < pairs.length; i++) {
                String[] p = pairs[i].split(",");
                tryAddLocant(new ComplexLocant(new SimpleLocant(p[0]), new SimpleLocant(p[1])));
            }
        } else {
            String[] items = s.split(",");
            for (int i = 0; i < items.length; i++) {
                addItem(items[i], hydroList);
            }
        }
        this.type = getType();
        return true;
    }

    private void addItem(String item, ArrayList hydroList) {
        java.util.regex.Matcher m;
        if (STEREO.matcher(item).matches()) {
            tryAddLocant(new StereoNumber(item));
        } else if (HYDRO.matcher(item).matches()) {
            hydroList.add(new Hydro(item, item));
        } else if (AZA.matcher(item).matches()) {
            tryAddLocant(new AzaLocant(item));
        } else if ((m = LAMBDA.matcher(item)).matches()) {
            tryAddLocant(new NonStdValenceLocant(m.group(1), Integer.parseInt(m.group(3))));
        } else if ((m = BOND.matcher(item)).matches()) {
            tryAddLocant(new BondNumber(new SimpleLocant(m.group(1)), new SimpleLocant(m.group(2))));
        } else if ((m = LOCANT_HYDRO.matcher(item)).matches()) {
            // the added hydrogen goes with the suffix that the locant belongs to
            tryAddLocant(new SimpleLocant(m.group(1)));
            addedHydrogens.add(new Hydro(m.group(2), m.group(2)));
        } else {
            tryAddLocant(new SimpleLocant(item));
        }
    }

    /**
     * Appends a locant.
     */
    public void tryAddLocant(Locant locant) {
        if (locant != null) {
            locants.add(locant);
            type = getType();
        }
    }

    /**
     * Appends every locant of another list.
     */
    public void tryAddLocant(LocantList list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                tryAddLocant(list.getLocant(i));
            }
            addedHydrogens.addAll(list.addedHydrogens);
        }
    }

    /**
     * @return the added hydrogens written with these locants
     */
    public ArrayList<Hydro> getAddedHydrogens() {
        return addedHydrogens;
    }

    public Locant getLocant(int i) {
        return i < locants.size() ? locants.get(i) : null;
    }

    public void removeLocant(int i) {
        locants.remove(i);
        type = getType();
    }

    public int size() {
        return locants.size();
    }

    public boolean hasLocant() {
        return !locants.isEmpty();
    }

    /**
     * @return the type of the list as described in the class comment
     */
    public int getType() {
        if (locants.isEmpty()) {
            return 1;
        }
        Locant l = locants.get(0);
        if (l instanceof RingNumber) {
            return 0;
        } else if (l instanceof FusedLocant) {
            return 5;
        } else if (l instanceof IonNumber) {
            return 4;
        } else if (l instanceof ComplexLocant) {
            return 3;
        } else if (l instanceof StereoNumber) {
            return 2;
        }
        for (int i = 0; i < locants.size(); i++) {
            if (locants.get(i).getParent() > 0) {
                return 2;
            }
        }
        return 1;
    }

    public String getName() {
        return name.length() == 0 ? toString() : name;
    }

    public String getValue() {
        return getName();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < locants.size(); i++) {
            if (i > 0) {
                sb.append(getType() == 0 ? "." : getType() == 3 ? ":" : ",");
            }
            sb.append(locants.get(i));
        }
        return sb.toString();
    }
}
