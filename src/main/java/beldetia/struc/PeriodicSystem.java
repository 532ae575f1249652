package beldetia.struc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Data of the chemical elements (atomic numbers 1 to 109) and of their isotopes: symbols, names,
 * masses, the place in the periodic table, radii, electronegativities and oxidation states.
 * The data are read from the resources <code>elements.txt</code> and <code>isotopes.txt</code>
 * beside this class.
 */
public final class PeriodicSystem {
    /**
     * atomic number of hydrogen
     */
    public static final int H = 1;

    private static final int COUNT = 109;

    private static final String[] symbols = new String[COUNT + 1];
    private static final String[] names = new String[COUNT + 1];
    private static final double[] masses = new double[COUNT + 1];
    private static final int[] massPrecisions = new int[COUNT + 1];
    private static final int[] mostFrequentIsotopes = new int[COUNT + 1];
    private static final int[] columns = new int[COUNT + 1];
    private static final int[] rows = new int[COUNT + 1];
    private static final double[] covalentRadii = new double[COUNT + 1];
    private static final double[][] bondRadii = new double[COUNT + 1][3];
    private static final double[] vdwRadii = new double[COUNT + 1];
    private static final double[] atomicRadii = new double[COUNT + 1];
    private static final double[] electronegativities = new double[COUNT + 1];
    private static final int[][] oxidationStates = new int[COUNT + 1][];
    private static final String[] categories = new String[COUNT + 1];

    // isotopes of element z: isoMassNumbers[z][i], isoMasses[z][i], isoPrecisions[z][i],
    // isoAbundances[z][i]
    private static final int[][] isoMassNumbers = new int[COUNT + 1][];
    private static final double[][] isoMasses = new double[COUNT + 1][];
    private static final int[][] isoPrecisions = new int[COUNT + 1][];
    private static final double[][] isoAbundances = new double[COUNT + 1][];

    static {
        readElements();
        readIsotopes();
    }

    private PeriodicSystem() {
    }

    private static List readLines(String name) {
        InputStream in = PeriodicSystem.class.getResourceAsStream(name);
        if (in == null) {
            throw new NullPointerException("missing resource beldetia/struc/" + name);
        }
        List lines = new ArrayList();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String s;
                while ((s = r.readLine()) != null) {
                    if (s.length() != 0 && !s.startsWith("#")) {
                        lines.add(s.split("\t"));
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException("cannot read resource beldetia/struc/" + name, ex);
        }
        return lines;
    }

    /**
     * Number of digits after the decimal point.
     */
    private static int precisionOf(String s) {
        int i = s.indexOf('.');
        return i < 0 ? 0 : s.length() - i - 1;
    }

    private static double radius(String s) {
        return s.equals("-") ? 0 : Double.parseDouble(s);
    }

    private static void readElements() {
        List lines = readLines("elements.txt");
        for (int k = 0; k < lines.size(); k++) {
            String[] f = (String[]) lines.get(k);
            int z = Integer.parseInt(f[0]);
            symbols[z] = f[1];
            names[z] = f[2];
            String m = f[3];
            if (m.startsWith("[")) {
                // no stable isotope: the mass number of the most stable one stands for the mass
                m = m.substring(1, m.length() - 1);
                mostFrequentIsotopes[z] = Integer.parseInt(m);
            }
            masses[z] = Double.parseDouble(m);
            massPrecisions[z] = precisionOf(m);
            columns[z] = Integer.parseInt(f[4]);
            rows[z] = Integer.parseInt(f[5]);
            covalentRadii[z] = radius(f[6]);
            for (int i = 0; i < 3; i++) {
                bondRadii[z][i] = radius(f[7 + i]);
            }
            vdwRadii[z] = radius(f[10]);
            atomicRadii[z] = radius(f[11]);
            electronegativities[z] = Double.parseDouble(f[12]);
            if (f[13].equals("-")) {
                oxidationStates[z] = new int[0];
            } else {
                String[] ox = f[13].split(",");
                oxidationStates[z] = new int[ox.length];
                for (int i = 0; i < ox.length; i++) {
                    oxidationStates[z][i] = Integer.parseInt(ox[i]);
                }
            }
            categories[z] = f[14];
        }
    }

    private static void readIsotopes() {
        List lines = readLines("isotopes.txt");
        int[] n = new int[COUNT + 1];
        for (int k = 0; k < lines.size(); k++) {
            n[Integer.parseInt(((String[]) lines.get(k))[0])]++;
        }
        for (int z = 0; z <= COUNT; z++) {
            isoMassNumbers[z] = new int[n[z]];
            isoMasses[z] = new double[n[z]];
            isoPrecisions[z] = new int[n[z]];
            isoAbundances[z] = new double[n[z]];
            n[z] = 0;
        }
        for (int k = 0; k < lines.size(); k++) {
            String[] f = (String[]) lines.get(k);
            int z = Integer.parseInt(f[0]);
            int i = n[z]++;
            isoMassNumbers[z][i] = Integer.parseInt(f[1]);
            isoMasses[z][i] = Double.parseDouble(f[2]);
            isoPrecisions[z][i] = precisionOf(f[2]);
            isoAbundances[z][i] = Double.parseDouble(f[3]);
        }
        for (int z = 1; z <= COUNT; z++) {
            double max = 0;
            for (int i = 0; i < isoAbundances[z].length; i++) {
                if (isoAbundances[z][i] > max) {
                    max = isoAbundances[z][i];
                    mostFrequentIsotopes[z] = isoMassNumbers[z][i];
                }
            }
        }
    }

    private static boolean isElement(int z) {
        return z >= 1 && z <= COUNT;
    }

    /**
     * Index of the isotope in the tables of element z, or -1.
     */
    private static int isotopeIndex(int z, int massno) {
        if (!isElement(z)) {
            return -1;
        }
        int[] a = isoMassNumbers[z];
        for (int i = 0; i < a.length; i++) {
            if (a[i] == massno) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the number of elements known here (the atomic numbers run from 1 to it).
     */
    public static int getElementCount() {
        return COUNT;
    }

    /**
     * Returns the element symbol, or null for an unknown atomic number.
     */
    public static String getSymbol(int z) {
        return isElement(z) ? symbols[z] : null;
    }

    /**
     * Returns the element name, or null for an unknown atomic number.
     */
    public static String getName(int z) {
        return isElement(z) ? names[z] : null;
    }

    /**
     * Returns the atomic number of the element symbol (case sensitive), or 0.
     */
    public static int getAtomicNumber(String symbol) {
        for (int z = 1; z <= COUNT; z++) {
            if (symbols[z].equals(symbol)) {
                return z;
            }
        }
        return 0;
    }

    /**
     * Returns the average atomic mass of the element in its natural isotope composition (for an
     * element without stable isotopes the mass number of its most stable isotope), or 0 for an
     * unknown atomic number.
     */
    public static double getMass(int z) {
        return isElement(z) ? masses[z] : 0;
    }

    /**
     * Returns the relative atomic mass of the isotope, or the average atomic mass of the element
     * if massno is 0. An isotope missing from the table weighs its mass number.
     */
    public static double getMass(int z, int massno) {
        if (massno == 0) {
            return getMass(z);
        }
        int i = isotopeIndex(z, massno);
        return i >= 0 ? isoMasses[z][i] : massno;
    }

    /**
     * Returns the number of decimal digits of the mass returned by {@link #getMass(int, int)}.
     */
    public static int getMassPrecision(int z, int massno) {
        if (massno == 0) {
            return isElement(z) ? massPrecisions[z] : 0;
        }
        int i = isotopeIndex(z, massno);
        return i >= 0 ? isoPrecisions[z][i] : 0;
    }

    /**
     * Returns the mass number of the most abundant natural isotope of the element (of the most
     * stable isotope for an element without stable ones), or 0 for an unknown atomic number.
     */
    public static int getMostFrequentNaturalIsotope(int z) {
        return isElement(z) ? mostFrequentIsotopes[z] : 0;
    }

    /**
     * Returns the natural abundance of the isotope in percent, or -1 if the isotope is unknown.
     */
    static double getAbundance(int z, int massno) {
        int i = isotopeIndex(z, massno);
        return i >= 0 ? isoAbundances[z][i] : -1;
    }

    /**
     * Returns the group (column 1 to 18) of the element; lanthanides and actinides are in
     * column 3.
     */
    public static int getColumn(int z) {
        return isElement(z) ? columns[z] : 0;
    }

    /**
     * Returns the period (row 1 to 7) of the element.
     */
    public static int getRow(int z) {
        return isElement(z) ? rows[z] : 0;
    }

    /**
     * Returns the covalent radius of the element in angstroms (0 if unknown).
     */
    public static double getCovalentRadius(int z) {
        return isElement(z) ? covalentRadii[z] : 0;
    }

    /**
     * Returns the covalent radius of the element for a single (1), double (2) or triple (3) bond
     * in angstroms; an unknown value falls back to the next lower bond order.
     */
    static double getBondRadius(int z, int order) {
        if (!isElement(z)) {
            return 0;
        }
        for (int k = Math.min(Math.max(order, 1), 3) - 1; k >= 0; k--) {
            if (bondRadii[z][k] > 0) {
                return bondRadii[z][k];
            }
        }
        return covalentRadii[z];
    }

    /**
     * Returns the van der Waals radius of the element in angstroms. Where no value is known,
     * 2.0 is returned.
     */
    public static double getVanDerWaalsRadius(int z) {
        return isElement(z) && vdwRadii[z] > 0 ? vdwRadii[z] : 2.0;
    }

    /**
     * Returns the empirical atomic radius of the element in angstroms. Where no value is known,
     * the covalent radius is returned.
     */
    public static double getAtomicRadius(int z) {
        if (!isElement(z)) {
            return 0;
        }
        return atomicRadii[z] > 0 ? atomicRadii[z] : covalentRadii[z];
    }

    /**
     * Returns the Pauling electronegativity of the element, 0 if unknown.
     */
    static double getElectronegativity(int z) {
        return isElement(z) ? electronegativities[z] : 0;
    }

    /**
     * Returns the common oxidation states of the element in increasing order.
     */
    static int[] getOxidationStates(int z) {
        return isElement(z) ? oxidationStates[z] : new int[0];
    }

    private static boolean is(int z, String category) {
        return isElement(z) && categories[z].equals(category);
    }

    public static boolean isAlkaliMetal(int z) {
        return is(z, "alkali");
    }

    public static boolean isAlkalineEarthMetal(int z) {
        return is(z, "alkaline");
    }

    public static boolean isTransitionMetal(int z) {
        return is(z, "transition");
    }

    public static boolean isLanthanideMetal(int z) {
        return is(z, "lanthanide");
    }

    public static boolean isActinideMetal(int z) {
        return is(z, "actinide");
    }

    /**
     * Post-transition metals: Al, Ga, In, Sn, Tl, Pb, Bi, Po.
     */
    public static boolean isOtherMetal(int z) {
        return is(z, "othermetal");
    }

    /**
     * B, Si, Ge, As, Sb, Te, At.
     */
    public static boolean isMetalloid(int z) {
        return is(z, "metalloid");
    }

    public static boolean isMetal(int z) {
        return isAlkaliMetal(z) || isAlkalineEarthMetal(z) || isTransitionMetal(z) || isLanthanideMetal(z)
                || isActinideMetal(z) || isOtherMetal(z);
    }

    static boolean isNobleGas(int z) {
        return is(z, "noble");
    }
}
