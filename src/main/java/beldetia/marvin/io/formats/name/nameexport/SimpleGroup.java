/*
 * Describes a characteristic group made of one terminal heteroatom attached to a root atom and
 * builds its prefix name, suffix name and seniority. lookup accepts an atom only if its element
 * and charge tests pass; create returns a Halogen for halogens and a SimpleGroup otherwise. Names
 * are chosen by the element number stored at construction and by the bond type from getType(). For
 * nitrogen, the charge and the effective radical count also decide the name.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Functional group, suffix.
 */
class SimpleGroup extends CharacteristicGroup
{
    /**
     * Element number copied from the radical at construction; every naming switch branches on it.
     */
    int atno;

    /**
     * Returns null when the atom fails both group tests.
     */
    static Part lookup(MolAtom root, MolAtom radical)
    {
        if (!isGroup(radical))
        {
            if (!isGroup2(radical))
                return null;
        }
        return create(root, radical);
    }

    static boolean isGroup(MolAtom atom)
    {
        // A charged atom is accepted only if it is nitrogen with charge +1 or -1, and only a
        // terminal atom (at most one edge) qualifies. For example, a one-bonded N+ passes and a
        // one-bonded O- fails.
        int atno = atom.getAtno();

        // charged radical case
        if (atom.getCharge() != 0 && (atno != 7 || Math.abs(atom.getCharge()) != 1))
            return false;

        // multiple radical case
        if (atom.getEdgeCount() > 1)
            return false;

        return atno == 8 || atno == 16 || atno == 34 ||
               atno == 52 || atno == 7 || Chem.isHalogen(atom);
    }

    static boolean isGroup2(MolAtom atom)
    {
        // Accepts only an uncharged terminal S, Se, Te or N.
        int atno = atom.getAtno();

        // charged radical case
        if (atom.getCharge() != 0)
            return false;

        // multiple radical case
        if (atom.getEdgeCount() > 1)
            return false;

        return atno == 16 || atno == 34 || atno == 52 || atno == 7;
    }

    static Part create(MolAtom root, MolAtom atom)
    {
        if (Chem.isHalogen(atom))
            return new Halogen(root, atom);
        return new SimpleGroup(root, atom);
    }

    /**
     * This overload takes the bond directly and gives the group no root atom.
     */
    static Part create(MolBond rootBond, MolAtom atom)
    {
        if (Chem.isHalogen(atom))
            return new Halogen(null, atom);
        return new SimpleGroup(rootBond, atom);
    }

    SimpleGroup(MolAtom root, MolAtom atom)
    {
        super(root);
        this.radical = atom;
        // The root bond is the edge between root and atom, so root must already be bonded to atom.
        setRootBond((MolBond) root.getEdgeTo(atom));
        this.atno = atom.getAtno();
    }

    SimpleGroup(MolBond rootBond, MolAtom radical)
    {
        // The cast to MolAtom picks the superclass constructor that takes an atom, passing a null
        // root.
        super((MolAtom) null);
        this.radical = radical;
        setRootBond(rootBond);
        this.atno = radical.getAtno();
    }

    /**
     * Returns the prefix based on element type.
     */
    String getPrefixNameEnd()
    {
        // Nitrogen falls through to the Error when aminePrefix returns null. Oxygen gives oxo or
        // hydroxy by bond type, and S, Se and Te take the Chem.substituentEnding entry indexed by
        // bond type.
        switch (atno)
        {
            case 7: // N
                String res = aminePrefix();
                if (res != null)
                    return res;
                break;
            case 8: // O
                return getType() == MolBond.DOUBLE ? "oxo" : "hydroxy";
            case 16: // S
                return "sulfan" + Chem.substituentEnding[getType()];
            case 34: // Se
                return "selan" + Chem.substituentEnding[getType()];
            case 52:  // Te
                return "tellan" + Chem.substituentEnding[getType()];
        }
        throw new Error("Unsupported suffix: #" + atno + " charge:" + radical.getCharge() + " bond:" + getType());
    }

    /**
     * Anions get fixed names by bond type, and a neutral N with no effective radicals gives amino
     * or imino. Case 1 of the radical count falls into case 2 when the bond is not single. Charge
     * +1, and any break out of the first switch, reaches the second switch, which gives aminio or
     * iminio when Options.traditionalGroups is set and azaniumyl or iminiumyl otherwise, and null
     * for other bond types.
     */
    private String aminePrefix()
    {
        switch (radical.getCharge())
        {
            case -2:
                return getType() == MolBond.SINGLE ? "azanediidyl" : "azanediidylene";
            case -1:
                return getType() == MolBond.SINGLE ? "azanidyl" : "azanidylene";
            case 0:
                switch (Chem.effectiveRadicalCount(radical, true))
                {
                    case 0:
                        return getType() == MolBond.SINGLE ? "amino" : "imino";
                    case 1:
                        if (getType() == MolBond.SINGLE)
                            return "aminyl";
                    case 2:
                        if (getType() == MolBond.SINGLE)
                            return "azanylidene";
                }
                break;
            case 1:
                break;
            default:
                return null;
        }

        switch (getType())
        {
            case MolBond.SINGLE:
                return Options.traditionalGroups ? "aminio" : "azaniumyl";
            case MolBond.DOUBLE:
                return Options.traditionalGroups ? "iminio" : "iminiumyl";
        }
        return null;
    }

    boolean isKetone()
    {
        // A ketone here means a double bond to O, S, Se or Te.
        return getType() == MolBond.DOUBLE &&
               (atno == 8 || atno == 16 || atno == 34 || atno == 52);
    }

    /**
     * Returns the juniority number of the suffix name.
     */
    int suffixJuniority()
    {
        // Groups for which isNonSuffixKetone holds return -1. Charged nitrogen is ranked as an
        // ion, and neutral nitrogen passes 18 plus the bond type. Other elements pass 18 minus the
        // bond type along with their element number, so their rank falls as the bond order rises.
        if (isNonSuffixKetone())
            return -1;

        if (atno == 7) // N
        {
            if (radical.getCharge() != 0)
                return ionSeniority(radical);
            return GroupDictionary.Structure.seniority(18 + getType(), 0, 0);
        }
        return GroupDictionary.Structure.seniority(18 - getType(), 0, atno);
    }

    /**
     * Anions use seniority class 4 and cations class 6, each combined with the element's own
     * seniority.
     */
    static int ionSeniority(MolAtom atom)
    {
        int seniorityClass = atom.getCharge() < 0 ? 4 : 6;
        return GroupDictionary.Structure.seniority(
            seniorityClass, Chem.seniority(atom.getAtno()), 0);
    }

    /**
     * Returns the suffix name of an element in conjunction with bond type.
     */
    String getSuffixName(boolean asParent)
    {
        String base;
        // Double-bonded chalcogens return their fixed suffix at once, double-bonded nitrogen goes
        // on to the element switch, and any other element throws.
        if (getType() == MolBond.DOUBLE)
        {
            switch (atno)
            {
                case 8:  // O
                    return "one";
                case 16: // S
                    return "thione";
                case 34: // Se
                    return "selone";
                case 52: // Te
                    return "tellone";
                case 7: // N
                    break;
                default:
                    throw new Error("Unsupported suffix: #" + atno);
            }
        }
        switch (atno)
        {
            // A radical nitrogen reuses its prefix name. Otherwise the base is imine for a double
            // bond, or azane for a charged parent and amine otherwise, and any suffix from
            // Chem.suffix is appended by appendRemovingVowel. Only when asParent is set is the
            // base passed through substituents.
            case 7:
                int charge = radical.getCharge();
                if (Chem.isRadical(radical))
                {
                    base = aminePrefix();
                }
                else
                {
                    if (getType() == MolBond.DOUBLE)
                        base = "imine";
                    else
                        base = charge != 0 && asParent ? "azane" : "amine";

                    String suffix = Chem.suffix(radical, radical, true, true);
                    if (suffix != null)
                    {
                        StringBuffer sb = new StringBuffer(base);
                        Util.appendRemovingVowel(suffix, sb);
                        base = sb.toString().intern();
                    }
                }
                return !asParent ? base : substituents(base, asParent);
            case 8: // O
                // Singly bonded chalcogens give the -ol family of suffixes.
                base = "ol";
                break;
            case 16: // S
                base = "thiol";
                break;
            case 34: // Se
                base = "selenol";
                break;
            case 52: // Te
                base = "tellurol";
                break;
            default:
                throw new Error("Unsupported suffix: #" + atno);
        }
        return base;
    }

    boolean isAmine()
    {
        // True for any nitrogen group, whatever its charge or bond type.
        return atno == 7;
    }
}
