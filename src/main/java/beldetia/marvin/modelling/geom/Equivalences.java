/*
 * Judges whether two point sets have the same shape by comparing all their pairwise distances
 * within a relative tolerance. It uses that test to keep only the set2 conformations that repeat
 * neither a reference set nor an earlier set2 entry, keeping mirror images apart when the
 * tetrahedron type is 4. findDuplicates wraps that filter with debug nesting and an optional
 * stopper taken from the settings. The getMorganLabels variants return getGrinv invariants of the
 * fragment's original molecule. Some variants first give hydrogens and each selected group of
 * atoms atomic numbers not otherwise in use, which breaks symmetry through them.
 */
package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

public class Equivalences {

    /** Compares distance a1-a2 with distance b1-b2; a relative deviation above 20 per mille fails.
     * With useShortClip only pairs where one of the distances is below 4 are checked.
     */
    public static boolean isDistancesOK(final double[] a1, final double[] a2, final double[] b1, final double[] b2, final boolean useShortClip,
            final StringBuffer report) {
        final double dx = a1[0] - a2[0];
        final double dy = a1[1] - a2[1];
        final double dz = a1[2] - a2[2];
        // Plain Euclidean length of a1-a2; db below is the same for b1-b2.
        final double da = Math.sqrt(dx * dx + dy * dy + dz * dz);

        final double ex = b1[0] - b2[0];
        final double ey = b1[1] - b2[1];
        final double ez = b1[2] - b2[2];
        final double db = Math.sqrt(ex * ex + ey * ey + ez * ez);

        // With useShortClip, a pair in which both distances are 4 or more is not checked and
        // passes.
        if (!useShortClip || da < 4.0 || db < 4.0) {
            // Deviation in per mille of the longer distance. For da=2.0, db=2.05 it is
            // 1000*0.05/2.05 ≈ 24.4, which fails; da=3.0, db=3.05 gives ≈ 16.4, which passes. If
            // both distances are zero the quotient is NaN, the test below is false and the pair
            // passes.
            final double dev = 1000. * Math.abs(da - db) / Math.max(da, db);
            if (dev > 20.0) {
                if (report != null) {
                    report.append("da:" + debugPrintout.formatNumber(da) + " db:" + debugPrintout.formatNumber(db) + " dev: " + debugPrintout.formatNumber(dev));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Two point lists match when every pair i<j of p has the same distance as the same pair in q,
     * within the isDistancesOK tolerance and with no clip; four points mean six distances. q must
     * have at least p.length points in the same order, and a p of fewer than two points always
     * matches.
     */
    static boolean same(final double[][] p, final double[][] q) {
        for (int i = 0; i < p.length; i++) {
            for (int j = i + 1; j < p.length; j++) {
                if (!isDistancesOK(p[i], p[j], q[i], q[j], false, null)) { return false; }
            }
        }
        return true;
    }

    /** find duplicates in set2
     * @param set1 reference set, may be null; set1ext entries are appended to it
     * @return indexes of set2 entries that are not equivalent to any entry of set1 or any earlier
     * entry of set2, or null if there is none
     */
    public static int[] findDuplicates_0(double[][][] set1, final Vector set1ext, final double[][][] set2, final debugPrintout debug) {

        if (debug != null) {
            debug.printB("Fill tetrahedrons");
        }

        // The reference set becomes set1 followed by every set1ext entry, each of which must be a
        // double[][]. Only the local reference changes; the caller's set1 array is left as it was.
        if (set1ext != null && set1ext.size() > 0) {
            final double[][][] newset1 = new double[(set1 != null ? set1.length : 0) + set1ext.size()][][];
            int j = 0;
            if (set1 != null) {
                for (int i = 0; i < set1.length; i++) {
                    newset1[j++] = set1[i];
                }
            }
            for (int i = 0; i < set1ext.size(); i++) {
                newset1[j++] = (double[][]) set1ext.get(i);
            }
            set1 = newset1;
        }

        // Every set2 entry starts marked as kept; the loop below only ever clears marks.
        final Tetrahedron[] tet = new Tetrahedron[set2.length];
        final BitSet ok = new BitSet(set2.length);
        for (int i = 0; i < set2.length; i++) {
            tet[i] = new Tetrahedron(set2[i]);
            ok.set(i);
        }

        if (debug != null) {
            debug.printB("Check");
        }

        for (int i = 0; i < set2.length; i++) {
            // Only when getType() returns 4 are mirror images told apart, by comparing the sign of
            // getGenP on each candidate with the sign of genp2.
            final boolean mightChiral = tet[i].getType() == 4;
            final double genp2 = tet[i].getGenP();

            if (debug != null) {
                debug.println("i=" + i);
            }

            // Check set1 if i-th is duplicate
            if (set1 != null) {
                for (int j = 0; j < set1.length; j++) {
                    // mirror images are not duplicates
                    if (mightChiral && tet[i].getGenP(set1[j]) * genp2 < 0) {
                        continue;
                    }
                    if (same(set2[i], set1[j])) {
                        ok.clear(i); // remove i-th conf from set2
                        if (debug != null) {
                            debug.println("Same " + i + " " + j);
                        }
                        break;
                    }
                }
            }

            // Check if i-th is duplicate in set2
            if (ok.get(i)) {
                // Earlier entries are compared whether or not they were already cleared, so an
                // entry that matches only a removed duplicate is removed too. Of several equal
                // entries the first survives unless it matched the reference set.
                for (int j = 0; j < i; j++) {
                    // mirror images are not duplicates
                    if (mightChiral && tet[i].getGenP(set2[j]) * genp2 < 0) {
                        continue;
                    }
                    if (same(set2[i], set2[j])) {
                        ok.clear(i); // remove i-th conf from set2
                        if (debug != null) {
                            debug.println("Same in set2 " + i + " " + j);
                        }
                        break;
                    }
                }
            }
        }

        int oks = 0;
        for (int i = 0; i < set2.length; i++) {
            if (ok.get(i)) {
                oks++;
            }
        }
        // When every entry is a duplicate the result is null, not an empty array; otherwise the
        // kept indexes follow in ascending order.
        if (oks == 0) { return null; }
        final int[] ret = new int[oks];
        oks = 0;

        for (int i = 0; i < set2.length; i++) {
            if (ok.get(i)) {
                ret[oks++] = i;
            }
        }
        return ret;
    }

    /**
     * settings must not be null; CleanArgs.getDebug() may return null, and then nothing is
     * printed.
     */
    public static int[] findDuplicates(final double[][][] set1, final Vector set1ext, final double[][][] set2, final CleanSettings settings) {
        final debugPrintout debug = CleanArgs.getDebug();

        if (debug != null) {
            debug.incLevel("findDuplicates()");
        }
        // The stopper is optional and runs around the search only when settings supplies one.
        if (settings.OPT_stopper_equivalences != null) {
            settings.OPT_stopper_equivalences.start();
        }

        final int[] ret = findDuplicates_0(set1, set1ext, set2, debug);
        if (settings.OPT_stopper_equivalences != null) {
            settings.OPT_stopper_equivalences.stop();
        }
        if (debug != null) {
            debug.decLevel();
        }
        return ret;
    }

    /** calculates Morgan codes (graph invariants) of the original molecule
     * @param m
     * @return
     */
    public static int[] getMorganLabels(final myMolecule m) {
        final Molecule cm = m.getOriginalMolCopy();
        final int[] ret = new int[cm.getAtomCount()];

        // getGrinv fills ret with one invariant per atom of the copy, in atom order.
        cm.getGrinv(ret);
        return ret;
    }

    public static int[] getMorganLabels(final myMolecule m, final int[] selecteds) {
        // All selected atoms form one single group.
        return getMorganLabels(m, new int[][] {
                selecteds
        });
    }

    /** Morgan codes where hydrogens and the atoms of each selected group get
     * distinct virtual atomic numbers
     * @param m
     * @return
     */
    public static int[] getMorganLabels(final myMolecule m, final int[][] selecteds) {
        final Molecule cm = m.getOriginalMolCopy().cloneMolecule();
        final BitSet anums = new BitSet();
        // anums records numbers already in use: 0, 1 and every atomic number present in the
        // molecule. Each number drawn later for hnew or for a group is set in it at once.
        anums.set(0);
        anums.set(1);
        final int[] atnos = new int[cm.getAtomCount()];

        for (int i = 0; i < cm.getAtomCount(); i++) {
            atnos[i] = cm.getAtom(i).getAtno();
            anums.set(atnos[i]);

        }

        // solve hydrogen problem which gives premature equivalences
        for (int i = 0; i < cm.getAtomCount(); i++) {
            final MolAtom ai = cm.getAtom(i);
            // Only a hydrogen with exactly one bond is touched, and that bond is set to type 1.
            if (ai.getAtno() == 1 && ai.getBondCount() == 1) {
                ai.getBond(0).setType(1);
            }
        }

        final int hnew = U.firstClearBit(anums);

        // hydrogens get a virtual atomic number
        U.replaceAll(atnos, 1, hnew);
        // hnew is set in anums before the group loop draws its numbers.
        anums.set(hnew);

        // calculate equivalences
        final BitSet seldone = new BitSet();
        // Within a group, atoms that share a current number all move to one new number. For a
        // group of atoms 3, 5 and 7 with numbers 6, 6 and 8, position 0 draws a number X for atoms
        // 3 and 5, position 1 is then done, and position 2 draws Y for atom 7; carbons outside the
        // group keep 6.
        for (int gr = 0; gr < selecteds.length; gr++) {
            // seldone indexes positions in selecteds[gr], not atoms, so it is cleared for each
            // group.
            seldone.clear();
            for (int i = 0; i < selecteds[gr].length; i++) {
                if (seldone.get(i)) {
                    continue;
                }
                final int from = atnos[selecteds[gr][i]];
                final int to = U.firstClearBit(anums);
                // Marked as used in anums before the next draw.
                anums.set(to); // reserve

                // Starts at i, so the drawing position itself is renumbered. Matching is on the
                // current number, so an atom renumbered by an earlier group is grouped by that
                // newer number.
                for (int j = i; j < selecteds[gr].length; j++) {
                    if (atnos[selecteds[gr][j]] == from) {
                        atnos[selecteds[gr][j]] = to;
                        seldone.set(j);
                    }
                }
            }
        }

        // The virtual numbers must be written onto cm before getGrinv so the invariants see them.
        for (int i = 0; i < cm.getAtomCount(); i++) {
            cm.getAtom(i).setAtno(atnos[i]);
        }

        final int[] ret = new int[cm.getAtomCount()];
        cm.getGrinv(ret);
        return ret;

    }

}
