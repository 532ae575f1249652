package beldetia.marvin.io.formats.name.nameexport;

/**
 * The naming options, shared by the whole namer. The default is the traditional flavour: the
 * common group names ("amino", "hydroxy") and retained full names are used.
 */
public class Options {

    /** Write superscripts and lambda as unicode characters. */
    public static boolean unicode;

    /** Use the traditional names of characteristic groups ("aminio" instead of "azaniumyl"). */
    public static boolean traditionalGroups;

    /** Use retained names of whole molecules ("acetic acid", "toluene"). */
    public static boolean traditionalFullNames;

    /** Give the saturated (hydro) atoms the lowest locants before the substituents. */
    public static boolean minimizeSaturatedAtomsFirst;

    /** Always write locants, even where the name is unambiguous without them. */
    public static boolean strictLocants;

    /** Count the substituted atoms among the indicated hydrogens. */
    public static boolean indicateSubstitutedHydrogens;

    static {
        resetToDefault();
    }

    /**
     * Sets the default options.
     */
    public static void resetToDefault() {
        unicode = false;
        traditional();
    }

    /**
     * Names by the systematic IUPAC rules only.
     */
    public static void IUPAC() {
        traditionalGroups = false;
        traditionalFullNames = false;
        minimizeSaturatedAtomsFirst = false;
        strictLocants = true;
        indicateSubstitutedHydrogens = true;
    }

    /**
     * Names with the traditional group and full names where they exist.
     */
    public static void traditional() {
        traditionalGroups = true;
        traditionalFullNames = true;
        minimizeSaturatedAtomsFirst = true;
        strictLocants = false;
        indicateSubstitutedHydrogens = false;
    }
}
