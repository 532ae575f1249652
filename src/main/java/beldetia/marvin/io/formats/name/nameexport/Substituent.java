/*
 * Holds one attached part together with the position of the parent atom it hangs from, and decides
 * how that part's prefix is printed and in what order it is listed. getName wraps complex or
 * hyphenated prefixes in parentheses when they carry a locant, and spells detached salt prefixes
 * as full names. The comparator uses isDetached, hasLocant and getName, and the static helpers
 * either sort a list with it or read the root positions out of a list. Root values below zero are
 * used for positions without a valid locant, and Integer.MAX_VALUE counts as having no locant.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * an attached part together with the root atom position
 */
public class Substituent {
    /**
     * Parts named by one or two letters are not described here; only their use is.
     */
    Part part;
    int root;
    boolean hasRoot;
    String extraLocant;
    Modifiers parentModifiers;

    Substituent(Part part, Modifiers parentModifiers, int root, boolean hasRoot, String extraLocant)
    {
        this.part = part;
        this.parentModifiers = parentModifiers;
        this.root = root;
        this.hasRoot = hasRoot;
        if (extraLocant != null)
        {
            // An empty locant is stored as null, and other values are interned so that identity
            // checks against literals, as in isDetached, can match.
            this.extraLocant = extraLocant == "" ? null : extraLocant.intern();
        }
    }

    boolean toRemove = false;

    Part parent()
    {
        return parentModifiers.part;
    }

    String getName()
    {
        String name = part.getPrefixName();
        // The prefix is bracketed when it is attached, or detached with a real root and a leading
        // digit; when it is complex, or hyphenated and shown with a locant; and when it does not
        // end in '-'. For example, "2-methylpropyl" under a parent that needs locants becomes
        // "(2-methylpropyl)".
        if (
            (!isDetached() || root >= 0 && Character.isDigit(name.charAt(0))) &&
            (
             part.complex() ||
             (
              (root < 0 || extraLocant != null || parent().needsLocants()) &&
              name.indexOf('-') != -1)) &&
            name.charAt(name.length() - 1) != '-')
        {
            name = Util.parenthesize(name);
        }
        if (isDetached())
        {
            name = rewriteDetached(name);
        }
        return name;
    }

    /**
     * A single-space extra locant is the marker for a detached (salt) substituent.
     */
    boolean isDetached()
    {
        return extraLocant == " ";
    }

    boolean hasLocant()
    {
        return root != Integer.MAX_VALUE;
    }

    String rewriteDetached(String name)
    {
        name = name.intern();

        if (name == "sodio")
        {
            return "sodium";
        }
        else if (name == "potassio")
        {
            return "potassium";
        }
        return name;
    }

    /**
     * Orders detached salts first, then substituents with a locant, then the rest alphabetically
     * by printed name. getName is recomputed on every comparison.
     */
    static final Comparator comparator =
        new Comparator() {
            public int compare(Object o1, Object o2) {
                Substituent s1 = (Substituent)o1;
                Substituent s2 = (Substituent)o2;
                if (s1.isDetached() != s2.isDetached()) // put detached salt first
                {
                    return s1.isDetached() ? -1 : 1;
                }
                if (s1.hasLocant() != s2.hasLocant()) // put locanted ones first
                {
                    return s1.hasLocant() ? -1 : 1;
                }
                String name1 = s1.getName();
                String name2 = s2.getName();
                return Util.alphabeticalOrder(name1, name2);
            }
        };

    static void sort(ArrayList substituents)
    {
        Collections.sort(substituents, comparator);
    }

    /**
     * Sorts the given list in place as a side effect, so callers see it reordered, then returns
     * the roots in that order. Null input gives null.
     */
    static int[] getSortedRoots(ArrayList substituents)
    {
        if (substituents == null)
        {
            return null;
        }
        sort(substituents);
        int[] res = new int[substituents.size()];
        int i = 0;
        for (Iterator it = substituents.iterator(); it.hasNext();)
        {
            Substituent s = (Substituent)it.next();
            res[i++] = s.root;
        }
        return res;
    }

    // POSSIBLY SUBSTITUABLE STEREO POSITIONS
    static int[] getDirectRoots(ArrayList substituents)
    {
        if (substituents == null)
        {
            return null;
        }
        IntVector res = new IntVector(substituents.size());
        for (Iterator it = substituents.iterator(); it.hasNext();)
        {
            Substituent s = (Substituent)it.next();
            if (s.root >= 0)
            {
                res.add(s.root);
            }
        }
        return res.toArray();
    }
}
