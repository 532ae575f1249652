/*
 * Defines numbered tune constants and hooks that report on them. The static helpers translate
 * between a constant's value, its field name and a fixed description, and find names by reflection
 * over the class's public static final fields. The instance methods are defaults that a subclass
 * can override: every tune reports enabled and every evaluation notice is ignored.
 */
package beldetia.marvin.modelling.mm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

public class MMDiagnosticObserver {
    
    /**
     * The reflection helpers treat every public static final field as a tune. A new one must
     * therefore be an int with a distinct value, or getTuneShortName fails or returns two names.
     */
    public static final int FFTUNE_ANGLESCALEZERO = 1;
    public static final int FFTUNE_DIHEDRALDOWNSCALED = 2;
    public static final int FFTUNE_INVERSIONDOWNSCALED = 3;
    public static final int DRTUNE_ANGLELOWERREGION = 4;
    public static final int DRTUNE_HIDRAZINEDIH = 5;


    /**
     * Each tune constant above has its own text. An unknown ID throws.
     */
    public static final String getTuneDescription(int tuneID) {
        switch (tuneID) {
            case FFTUNE_ANGLESCALEZERO : return "Angle scale value 0.0 found";
            case FFTUNE_DIHEDRALDOWNSCALED : return "Dihedral energy component downscale region reached. Downscale can be disabled.";
            case FFTUNE_INVERSIONDOWNSCALED : return "Inversion energy component downscale region reached. Downscale can be disabled.";
            case DRTUNE_ANGLELOWERREGION : return "Bond angle energy component lower angle region reached. Modified energy term can be disabled.";
            case DRTUNE_HIDRAZINEDIH : return  "Dreiding sp2 Nitrogene neighbouring dihedral parametes tuning in Dreiding";
            default : throw new UnsupportedOperationException("Internal error. tuneID="+tuneID+" unknown.");
        }
    }

    public boolean isTuneEnabled(int tuneID) {
        return true;
    }

    /**
     * Delegates to the one-argument form and ignores both parameters, so overriding that form
     * changes this one too.
     */
    public boolean isTuneEnabled(int tuneID, int iParam1, int iParam2) {
        return isTuneEnabled(tuneID);
    }

    /**
     * Empty hooks that receive atom indices and two values; by default nothing is recorded.
     */
    public void notifyAngleEvaluation(int a1, int a2, int a3, double fi, double fi0) {
    }
    public void notifyDihedralEvaluation(int a1, int a2, int a3, int a4, double psi, double psi0) {
    }
    public void notifyInversionEvaluation(int a1, int a2, int a3, int a4, double fi, double fi0) {
    }
    
    /**
     * Scans every declared field and keeps the names whose int value equals tuneID. Example: 3
     * yields FFTUNE_INVERSIONDOWNSCALED, while 9 matches nothing and throws.
     */
    public static final String getTuneShortName(int tuneID) {
        String ret = null;
        Field[] f = MMDiagnosticObserver.class.getDeclaredFields();
        int i;
        for (i = 0; i < f.length; ++i) {
            try {
                // All three modifiers must be present, so the private mask field PUSTFI fails the
                // PUBLIC test and is skipped.
                if ((f[i].getModifiers() & (Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC))
                        == (Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC)) {
                    if (f[i].getInt(null) == tuneID) {
                        if (ret == null) {
                            ret = f[i].getName();
                        } else {
                            // Duplicate values are joined with a question mark and reported on
                            // standard error instead of failing.
                            ret += "?" + f[i].getName();
                            System.err.println("Multiple fields found for tuneID=" + tuneID + " " + ret);
                        }
                    }
                }
            } catch (Exception e) {
                // A field that getInt cannot read as an int ends up here and is turned into an
                // unchecked exception.
                e.printStackTrace();
                throw new UnsupportedOperationException("Internal error: " + e.getMessage());
            }
        }
        if (ret == null) {
            throw new UnsupportedOperationException("Internal error. tuneID=" + tuneID + " unknown.");
        }
        return ret;
    }
    /**
     * getField finds only public fields and needs an exact name, so a typo throws; for example
     * DRTUNE_HIDRAZINEDIH gives 5.
     */
    public static final int getTuneID(String tuneShortName) {
        try {
            Field f = MMDiagnosticObserver.class.getField(tuneShortName);
            return f.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new UnsupportedOperationException("Internal error. Tune short name not found: " + tuneShortName);
        }
    }

    /**
     * Lists every public static final field name. The order follows getDeclaredFields, which does
     * not promise declaration order.
     */
    public static final String[] getTuneShortNames() {
        Vector v = new Vector();
        Field[] f = MMDiagnosticObserver.class.getDeclaredFields();
        int i;
        for (i = 0; i < f.length; ++i) {
            if ((f[i].getModifiers() & (Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC))==(Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC)) {
                v.add(f[i].getName());
            }
        }
        String[] ret = new String[v.size()];
        for (i = 0; i < v.size(); ++i) {
            ret[i] = (String)v.get(i);
        }
        return ret;
    }

    /**
     * Holds the same three-modifier mask that the scans above spell out inline.
     */
    private static final int PUSTFI = Modifier.FINAL | Modifier.PUBLIC | Modifier.STATIC;
}
