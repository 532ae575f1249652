package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

/**
 * The chemical vocabulary of the namer: multiplying prefixes, chain stems, replacement prefixes,
 * Hantzsch-Widman endings, the seniority of elements and the valence facts of atoms.
 */
class Chem {

    /** The substituent ending for an attachment by a bond of the given order (index 1 to 3). */
    static final String[] substituentEnding = {"", "yl", "ylidene", "ylidyne"};

    private static final String[] UNITS = {"", "hen", "di", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};

    private static final String[] TENS = {"", "deca", "icosa", "triaconta", "tetraconta", "pentaconta",
        "hexaconta", "heptaconta", "octaconta", "nonaconta"};

    private static final String[] HUNDREDS = {"", "hecta", "dicta", "tricta", "tetracta", "pentacta",
        "hexacta", "heptacta", "octacta", "nonacta"};

    private static final String[] CHAINS = {"", "meth", "eth", "prop", "but"};

    /** "a" prefixes of replacement nomenclature, by atomic number */
    private static final String[][] A_PREFIXES = {
        {"6", "carba"}, {"7", "aza"}, {"8", "oxa"}, {"9", "fluora"}, {"5", "bora"}, {"13", "alumina"},
        {"14", "sila"}, {"15", "phospha"}, {"16", "thia"}, {"17", "chlora"}, {"31", "galla"},
        {"32", "germa"}, {"33", "arsa"}, {"34", "selena"}, {"35", "broma"}, {"49", "inda"},
        {"50", "stanna"}, {"51", "stiba"}, {"52", "tellura"}, {"53", "ioda"}, {"80", "mercura"},
        {"81", "thalla"}, {"82", "plumba"}, {"83", "bisma"}, {"84", "polona"}};

    /** parent hydride stems ("silane", "azane", "sulfane"), by atomic number, without "ne" */
    private static final String[][] A_SUFFIXES = {
        {"5", "bora"}, {"7", "aza"}, {"8", "oxida"}, {"13", "aluma"}, {"14", "sila"}, {"15", "phospha"},
        {"16", "sulfa"}, {"31", "galla"}, {"32", "germa"}, {"33", "arsa"}, {"34", "sela"},
        {"49", "indiga"}, {"50", "stanna"}, {"51", "stiba"}, {"52", "tella"}, {"81", "thalla"},
        {"82", "plumba"}, {"83", "bismutha"}, {"84", "pola"}};

    /** seniority of elements for citation, most senior first */
    private static final int[] SENIORITY = {9, 17, 35, 53, 8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5,
        13, 31, 49, 81};

    /** seniority of hetero atoms for choosing the parent, most senior first */
    private static final int[] PARENT_SENIORITY = {7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 8, 16, 34, 52};

    // ---------------------------------------------------------------
    // multiplying prefixes and stems
    // ---------------------------------------------------------------

    /**
     * @return the basic multiplying prefix: "" for 1, "di", "tri", "tetra", ... "undeca", "icosa"
     */
    static String greek(int n) {
        if (n <= 1) {
            return "";
        }
        if (n == 2) {
            return "di";
        }
        if (n == 11) {
            return "undeca";
        }
        return numeral(n);
    }

    /**
     * @return the multiplying prefix of simple names, as greek
     */
    static String diMultiplier(int n) {
        return greek(n);
    }

    /**
     * @return the multiplying prefix of ring counts: "bi" for 2 ("bicyclo"), greek otherwise
     */
    static String multiplier(int n) {
        return n == 2 ? "bi" : greek(n);
    }

    /**
     * @return the multiplying prefix of complex names: "bis", "tris", "tetrakis"
     */
    static String complexMultiplier(int n) {
        if (n <= 1) {
            return "";
        }
        if (n == 2) {
            return "bis";
        }
        if (n == 3) {
            return "tris";
        }
        return greek(n) + "kis";
    }

    private static String numeral(int n) {
        int units = n % 10, tens = (n / 10) % 10, hundreds = (n / 100) % 10;
        if (n < 10) {
            return UNITS[units];
        }
        String u = UNITS[units];
        if (units == 1) {
            u = tens == 1 ? "un" : "hen";
        } else if (units == 2) {
            u = "do";
        }
        String t = TENS[tens];
        if (tens == 2 && units > 1) {
            // "icosa" loses its "i" after a number: "docosa", "tricosa"
            t = "cosa";
        }
        return u + t + HUNDREDS[hundreds];
    }

    /**
     * @return the name of an unbranched carbon chain: "methane", "propane", "decane"
     */
    static String carbonChainName(int n) {
        return carbonChainName(n, "ane");
    }

    /**
     * @return the stem of an unbranched carbon chain with the given ending
     */
    static String carbonChainName(int n, String ending) {
        if (n < CHAINS.length) {
            return CHAINS[n] + ending;
        }
        String stem = greek(n);
        // the final 'a' of the numeral is elided before the ending: "hexa" + "ane" is "hexane"
        return stem.substring(0, stem.length() - 1) + ending;
    }

    /**
     * @return the ending of a part attached by the given number of valences: "yl", "diyl", "triyl"
     */
    static String ylSuffix(int count) {
        return count <= 1 ? "yl" : greek(count) + "yl";
    }

    // ---------------------------------------------------------------
    // elements
    // ---------------------------------------------------------------

    /**
     * @return the replacement prefix of the element: "oxa", "aza", "thia"
     */
    static String aPrefixForAtom(int atno) {
        for (int i = 0; i < A_PREFIXES.length; i++) {
            if (Integer.parseInt(A_PREFIXES[i][0]) == atno) {
                return A_PREFIXES[i][1];
            }
        }
        String name = PeriodicSystem.getName(atno);
        return name == null ? "" : name.toLowerCase() + "a";
    }

    /**
     * @return the replacement prefix; in Hantzsch-Widman names phosphorus, arsenic and antimony
     *         take "phosphor", "arsen", "antimon" before the ending "ine"
     */
    static String aPrefixForAtom(int atno, boolean hantzschWidman) {
        return aPrefixForAtom(atno, hantzschWidman, false);
    }

    /**
     * @param beforeIne true if the prefix stands right before the ending "ine"
     */
    static String aPrefixForAtom(int atno, boolean hantzschWidman, boolean beforeIne) {
        if (hantzschWidman && beforeIne) {
            switch (atno) {
                case 15:
                    return "phosphor";
                case 33:
                    return "arsen";
                case 51:
                    return "antimon";
                default:
                    break;
            }
        }
        return aPrefixForAtom(atno);
    }

    /**
     * @return the stem of the mononuclear parent hydride without "ne" ("sila" of "silane"), or
     *         null if the element has none
     */
    static String aSuffixForAtom(int atno) {
        for (int i = 0; i < A_SUFFIXES.length; i++) {
            if (Integer.parseInt(A_SUFFIXES[i][0]) == atno) {
                return A_SUFFIXES[i][1];
            }
        }
        return null;
    }

    /**
     * @return the element name as a substituent prefix: "sodium" stays, "chlorine" gives "chloro"
     */
    static String elementNameAsSubstituent(String name) {
        if (name.endsWith("ine")) {
            return name.substring(0, name.length() - 3) + "o";
        }
        if (name.endsWith("ogen")) {
            return name.substring(0, name.length() - 4) + "o";
        }
        return name;
    }

    /**
     * @return the seniority of an element for citation (higher is more senior, 1 to 22, nitrogen
     *         14), -1 for carbon and the elements not ranked
     */
    static int seniority(int atno) {
        for (int i = 0; i < SENIORITY.length; i++) {
            if (SENIORITY[i] == atno) {
                return SENIORITY.length - i;
            }
        }
        return -1;
    }

    /**
     * @return the seniority of an element for choosing the parent hydride (higher is more senior),
     *         0 for carbon and the elements not ranked
     */
    static int parentSeniority(int atno) {
        for (int i = 0; i < PARENT_SENIORITY.length; i++) {
            if (PARENT_SENIORITY[i] == atno) {
                return PARENT_SENIORITY.length - i;
            }
        }
        return 0;
    }

    /**
     * @return the standard bonding number of the element
     */
    static int standardValence(int atno) {
        switch (atno) {
            case 1:
            case 9:
            case 17:
            case 35:
            case 53:
            case 85:
            case 3:
            case 11:
            case 19:
            case 37:
            case 55:
                return 1;
            case 8:
            case 16:
            case 34:
            case 52:
            case 84:
            case 4:
            case 12:
            case 20:
            case 80:
                return 2;
            case 5:
            case 7:
            case 13:
            case 15:
            case 31:
            case 33:
            case 49:
            case 51:
            case 81:
            case 83:
                return 3;
            case 6:
            case 14:
            case 32:
            case 50:
            case 82:
                return 4;
            default:
                return 0;
        }
    }

    // ---------------------------------------------------------------
    // atoms
    // ---------------------------------------------------------------

    static boolean isHalogen(MolAtom a) {
        int z = a.getAtno();
        return z == 9 || z == 17 || z == 35 || z == 53 || z == 85;
    }

    /**
     * @return true for O, S, Se and Te, which link two parts as an ether does
     */
    static boolean isEtherAnalog(MolAtom a) {
        int z = a.getAtno();
        return (z == 8 || z == 16 || z == 34 || z == 52) && a.getCharge() == 0;
    }

    /**
     * @return the hydrogen count of the atom in the molecule being named
     */
    static int getHCount(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        return o.getImplicitHcount() + o.getExplicitHcount();
    }

    /**
     * @return true if the atom is a radical of the molecule being named
     */
    static boolean isRadical(MolAtom a) {
        return a.getRadicalCount() > 0;
    }

    /**
     * @return true if the original atom of a part's atom is a radical
     */
    static boolean isRealRadical(MolAtom a) {
        return isRadical(SubmoleculeBuilder.originalAtom(a));
    }

    /**
     * @return the free valences of a part's atom: the bonds cut when the part was made, plus its
     *         own radical if real is true
     */
    static int radicalCount(MolAtom a, boolean real) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        int cut = o == a ? 0 : Math.max(0, bondOrders(o) - bondOrders(a));
        return cut + (real ? o.getRadicalCount() : 0);
    }

    /**
     * @return the free valences by which the atom attaches, as radicalCount
     */
    static int effectiveRadicalCount(MolAtom a, boolean real) {
        return radicalCount(a, real);
    }

    private static int bondOrders(MolAtom a) {
        int sum = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            sum += t >= 1 && t <= 3 ? t : 1;
        }
        return sum;
    }

    /**
     * @return the bonding number of the atom in the molecule being named: bonds, hydrogens and
     *         radical
     */
    static int getRealValence(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        return withKekuleBond(o, bondOrders(o) + getHCount(o) + o.getRadicalCount(),
                standardValence(o.getAtno()));
    }

    /**
     * Aromatic bonds count 1 each: the atom's double bond of the Kekule form (as at the N of
     * pyridine) adds one to the valence v where the limit leaves room for it (not so at the NH of
     * pyrrole or the S of thiophene).
     */
    private static int withKekuleBond(MolAtom o, int v, int limit) {
        for (int i = 0; i < o.getBondCount(); i++) {
            if (o.getBond(i).getType() == MolBond.AROMATIC) {
                return v < limit ? v + 1 : v;
            }
        }
        return v;
    }

    /**
     * @return true if the atom is a neutral atom whose bonding number differs from the standard
     *         one (lambda convention)
     */
    static boolean hasNonStandardBondingNumber(MolAtom a) {
        int std = standardValence(a.getAtno());
        return std > 0 && a.getAtno() != 6 && a.getCharge() == 0 && getRealValence(a) != std;
    }

    /**
     * @return the ionic type of the atom: 0 neutral, 1 cation by an added hydrogen ("ium"), 2
     *         cation by a removed hydride ("ylium"), -1 anion by a removed proton ("ide"), -2
     *         anion by an added hydride ("uide")
     */
    static int getIonicType(MolAtom a) {
        int charge = a.getCharge();
        if (charge == 0) {
            return 0;
        }
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        int std = standardValence(a.getAtno());
        // the charge leaves room for the double bond of the Kekule form, as at the N of pyridinium
        int valence = withKekuleBond(o, bondOrders(o) + getHCount(o), std + charge);
        if (charge > 0) {
            return valence > std ? 1 : 2;
        }
        return valence < std ? -1 : -2;
    }

    /**
     * @return the charge suffix of an atom ("ium", "ylium", "ide", "uide"), or null for a neutral
     *         atom
     * @param atom the atom of the part
     * @param original the atom whose charge is named
     * @param radicals true to name a real radical ("yl") too
     * @param mononuclear true if the atom is the whole parent
     */
    static String suffix(MolAtom atom, MolAtom original, boolean radicals, boolean mononuclear) {
        String res;
        switch (getIonicType(original)) {
            case 1:
                res = "ium";
                break;
            case 2:
                res = "ylium";
                break;
            case -1:
                res = "ide";
                break;
            case -2:
                res = "uide";
                break;
            default:
                res = null;
                break;
        }
        if (radicals && isRealRadical(atom)) {
            String yl = ylSuffix(SubmoleculeBuilder.originalAtom(atom).getRadicalCount());
            res = res == null ? yl : yl + res;
        }
        return res;
    }

    // ---------------------------------------------------------------
    // Hantzsch-Widman rings
    // ---------------------------------------------------------------

    /**
     * @return the ending of a saturated Hantzsch-Widman ring: "irane", "etane", "olane", "ane",
     *         "inane", ..., with the nitrogen forms "iridine", "etidine", "olidine"
     */
    static String saturatedHantzschWidman(int size, HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        boolean nitrogen = hasNitrogen(heteroAtoms);
        int last = heteroAtoms.length == 0 ? 0 : heteroAtoms[heteroAtoms.length - 1].atno;
        switch (size) {
            case 3:
                return nitrogen ? "iridine" : "irane";
            case 4:
                return nitrogen ? "etidine" : "etane";
            case 5:
                return nitrogen ? "olidine" : "olane";
            case 6:
                return isGroup6A(last) ? "ane" : "inane";
            case 7:
                return "epane";
            case 8:
                return "ocane";
            case 9:
                return "onane";
            case 10:
                return "ecane";
            default:
                return "ane";
        }
    }

    /**
     * @return the ending of an unsaturated Hantzsch-Widman ring: "irene" ("irine" with nitrogen),
     *         "ete", "ole", "ine" or "inine", "epine", "ocine", "onine", "ecine"
     */
    static String unsaturatedHantzschWidman(int size, HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        int last = heteroAtoms.length == 0 ? 0 : heteroAtoms[heteroAtoms.length - 1].atno;
        switch (size) {
            case 3:
                return hasNitrogen(heteroAtoms) ? "irine" : "irene";
            case 4:
                return "ete";
            case 5:
                return "ole";
            case 6:
                return isGroup6C(last) ? "inine" : "ine";
            case 7:
                return "epine";
            case 8:
                return "ocine";
            case 9:
                return "onine";
            case 10:
                return "ecine";
            default:
                return "ene";
        }
    }

    private static boolean hasNitrogen(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        for (int i = 0; i < heteroAtoms.length; i++) {
            if (heteroAtoms[i].atno == 7) {
                return true;
            }
        }
        return false;
    }

    /** O, S, Se, Te, Bi, Hg: six-membered rings end in "ine" and "ane" */
    private static boolean isGroup6A(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 83 || atno == 80;
    }

    /** B, F, Cl, Br, I, P, As, Sb: six-membered rings end in "inine" and "inane" */
    private static boolean isGroup6C(int atno) {
        return atno == 5 || atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 15 || atno == 33
                || atno == 51;
    }

    // ---------------------------------------------------------------
    // stereo
    // ---------------------------------------------------------------

    /**
     * @return the descriptor code of an atom chirality: 2 for R, 3 for S
     */
    static int chiralStereoConstant(int chirality) {
        return chirality == 256 ? 3 : 2;
    }

    /**
     * @return the descriptor of a code: 0 Z, 1 E, 2 R, 3 S
     */
    static String stereoDescriptorString(int descriptor) {
        switch (descriptor) {
            case 0:
                return "Z";
            case 1:
                return "E";
            case 2:
                return "R";
            default:
                return "S";
        }
    }
}
