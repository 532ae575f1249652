/*
 * Recognises the two parse-tree shapes of an ester name and rebuilds them as an Ester of acid and
 * basic parts. In the first shape the root is a SimpleStructure named "ester" whose substituents
 * hold the basic parts and an acid, either last or nested and space separated. In the second the
 * root is an acid that is itself or directly holds such an ester node. createEster2 rearranges the
 * second shape into the first and hands it to createEster1, which splits off the parts and moves a
 * radical suffix locant from the basic part to the acid.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;

import java.util.ArrayList;

public class EsterGenerator {

    /**
     * The template 1 test applies only to an "ester" root and the template 2 test only to an acid
     * root; either one passing makes the structure an ester.
     */
    public static boolean isEster(Structure ester) {
        boolean valid = canBeEster(ester);
        boolean t1 = valid && fitsForTemplate1(ester);
        valid = Util.isAcid(ester);
        boolean t2 = valid && fitsForTemplate2(ester);
        return t1 || t2;
    }

    /**
     * Two substituents need an acid second; one needs an acid somewhere below; three or more need
     * an acid last.
     */
    private static boolean fitsForTemplate1(Structure ester) {
        if (ester.substituentCount() == 2) {
            if (Util.isAcid(ester.getSubstituent(1)))
                return true;
        } else if (ester.substituentCount() == 1) {
            if (findAcidGroup(ester) != null)
                return true;
        } else if (ester.substituentCount() > 0 && Util.isAcid(ester.getSubstituent(ester.substituentCount() - 1))) {
            return true;
        }
        return false;
    }

    private static boolean fitsForTemplate2(Structure acid) {
        boolean isEster = canBeEster(acid);
        // The loop body is empty: the update clause tests each direct substituent, and the
        // condition stops as soon as one is an ester node.
        for (int i = 0; !isEster & i < acid.substituentCount(); isEster |= canBeEster(acid.getSubstituent(i)), i++) {
        }
        return isEster;
    }


    /**
     * Depth-first, preorder search for the first substituent that is both space separated and an
     * acid, checking each substituent before its own children.
     */
    private static Structure findAcidGroup(Structure ester) {
        for (int i = 0; i < ester.substituentCount(); i++) {
            Structure s;
            if ((s = ester.getSubstituent(i)).isSpaceSeparated() && Util.isAcid(s)) {
                return s;
            }
            if ((s = findAcidGroup(s)) != null) {
                return s;
            }
        }
        return null;

    }


    public static Ester createEster(Structure ester) {
        if (fitsForTemplate1(ester))
            return createEster1(ester);
        if (fitsForTemplate2(ester))
            return createEster2(ester);
        return null;
    }


    private static Ester createEster1(Structure ester) {
        int subscount = ester.substituentCount();
        // Three or more substituents: the last is the acid and all earlier ones become basic parts
        // of a multi-ester.
        if (subscount > 2) {
            Structure acid = ester.getSubstituent(subscount - 1);
            ArrayList<Structure> basics = new ArrayList<Structure>();
            for (int i = 0; i < subscount - 1; i++) {
                basics.add(ester.getSubstituent(i));
            }
            Ester newEster = new Ester(acid, basics);
            newEster.addSuffix(ester.getSuffixList());
            return newEster;
        }


        if (ester.substituentCount() == 1) {
            Structure s = findAcidGroup(ester);
            // The nested acid is detached from its own parent and attached to the root, so the
            // root then has two substituents, or still one when the acid was already the root's
            // only substituent.
            s.parent.removeSubstituent(s);
            ester.addSubstituent(s);
        }
        Structure basic = null;
        Structure acid = null;
        if (ester.substituentCount() == 1) {
            // With the acid as the only substituent there is no basic part, so a single R-group
            // placeholder atom stands in for it.
            basic = new SimpleStructure("[*] |$_R1$|", "RGroup");
            acid = ester.getSubstituent(0);
        } else {
            basic = ester.getSubstituent(0);
            acid = ester.getSubstituent(1);
        }

        Suffix radical = getRadical(basic);
        if (radical != null) {
            Locant l;
            // The radical's first locant moves to the acid and is removed from the radical before
            // the radical suffix itself is dropped from the basic part.
            if (radical.getLocant() != null && (l = radical.getLocant().getLocant(0)) != null) {
                acid.addLocant(l);
                radical.setLocant(null);
            }
            basic.removeSuffix(radical);
        }
        Ester newEster = new Ester(acid, basic);
        newEster.addSuffix(ester.getSuffixList());
        return newEster;
    }

    private static Ester createEster2(Structure acid) {
        // Precondition: called only when fitsForTemplate2 holds, so an ester node is either the
        // root or one of its direct substituents.
        if (acid.substituentCount() == 0)
            return null;
        Structure ester = null;
        if (canBeEster(acid)) {
            ester = acid;
            for (int i = 0; i < ester.suffixCount(); i++) {
                // Each type 0 suffix is taken off the ester node and rebuilt as a SimpleStructure
                // from its value and name, which becomes the acid attached below.
                if (ester.getSuffix(i).getType() == 0) {
                    String value = ester.getSuffix(i).getValue();
                    String name = ester.getSuffix(i).getName();
                    ester.removeSuffix(i);
                    acid = new SimpleStructure(value, name);
                }
            }
        } else {
            // Substituents before the first ester node stay on the acid; that node and every
            // substituent after it are detached, the later ones moving onto the ester node, and i
            // is stepped back after each removal because the list shifts.
            for (int i = 0; i < acid.substituentCount(); i++) {
                if (ester == null && canBeEster(acid.getSubstituent(i))) {
                    ester = acid.getSubstituent(i);
                    acid.removeSubstituent(i);
                    i--;
                } else if (ester != null) {
                    ester.addSubstituent(acid.getSubstituent(i));
                    acid.removeSubstituent(i);
                    i--;
                }
            }
        }
        // The acid ends up as the ester node's last substituent, which is the layout createEster1
        // expects.
        ester.addSubstituent(acid);
        return createEster1(ester);
    }

    private static boolean canBeEster(Structure struc) {
        return struc instanceof SimpleStructure && ((SimpleStructure) struc).getName().equals("ester");
    }

    /**
     * Returns the first suffix of type 2; on a TertChain it also gets locant 2 added before it is
     * returned.
     */
    private static Suffix getRadical(Structure struc) {

        for (int i = 0; i < struc.suffixCount(); i++) {
            Suffix s;
            if ((s = struc.getSuffix(i)).type == 2) {
                if (struc instanceof TertChain)
                    s.addLocant(new SimpleLocant(2, 0));
                return s;
            }
        }
        return null;
    }
}
