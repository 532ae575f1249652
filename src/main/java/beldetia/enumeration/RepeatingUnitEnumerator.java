/*
 * Enumerates a molecule by expanding one marked repeating-unit Sgroup to each repetition count in
 * its subscript range, or to a count drawn at random. setMol picks the unit with findRepeatingUnit
 * and primes nextRepetition from an IntRange over the Sgroup subscript. nextElement0 clones the
 * source, lets ExpansionUtil insert the repeating part for the selected count, and then advances
 * the range. A value of -1 in repeatingUnitIndex or nextRepetition means there is nothing left to
 * enumerate.
 */
package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;
import beldetia.util.RandomUtil;

import java.util.Arrays;

/**
 * Molecule enumerator based on repeating units.<br>
 * Enumerates over a marked repeating unit.
 */
public class RepeatingUnitEnumerator extends MolEnumerator {
    private Molecule mol = null;
    private int repeatingUnitIndex = -1;
    private IntRange range = null;
    private int nextRepetition = -1;
    private int[] randomValues = null;

    public RepeatingUnitEnumerator() {}

    public RepeatingUnitEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Sets the molecule to enumerate.
     * @param molP molecule to enumerate
     */
    @Override
    public void setMol(Molecule molP) {
        mol = molP;
        // Clearing the weights makes the next random draw recompute them for the new molecule.
        randomPossibilities = null;
        init();
    }

    private void init() {
        repeatingUnitIndex = findRepeatingUnit(mol);
        if (repeatingUnitIndex != -1) {
            range = new IntRange(mol.getSgroup(repeatingUnitIndex).getSubscript());
            nextRepetition = getNextRepetition();
        } else {
            range = null;
            nextRepetition = -1;
        }
    }

    private int getNextRepetition() {
        // -1 marks the end of the range, and hasMoreElements0 then returns false.
        return range != null && range.hasNext() ? range.next() : -1;
    }

    @Override
    protected boolean hasMoreElements0() {
        return nextRepetition != -1;
    }

    @Override
    protected Molecule nextElement0(boolean random) {
        Molecule result = null;
        if (this.hasMoreElements0()) {
            result = generateOutMol(random);
            // Only sequential calls advance nextRepetition, so a random draw does not skip a
            // count.
            if (!random) {
                nextRepetition = getNextRepetition();
            }
        }
        return result;
    }


    private Molecule generateOutMol(boolean random) {
        final int select = random ? getRandomRepetition() : nextRepetition;
        Molecule outMol = (Molecule) mol.clone();
        boolean colored = (coloring & 1) != 0
                && outMol.getSgroup(repeatingUnitIndex).getAtom(0).getSetSeq()!=0;

        RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup) outMol.getSgroup(repeatingUnitIndex);
        ExpansionUtil.insertRepeatingPart(outMol, repeatingUnit, select);
        if (this.getEnumCodeNeeded()) {
            // The Markush code joins the unit index and the repetition, e.g. unit 2 repeated 3
            // times gives "RU2:3".
            addMarkushCodeToMolecule(outMol, "RU"+repeatingUnitIndex+":"+select);
        }

        return outMol;
    }

    private int getRandomRepetition() {
        if (randomPossibilities == null) {
            // The array holds the still-pending nextRepetition followed by every value the range
            // still yields, in order.
            this.randomValues = new int[range.size()];
            this.randomValues[0] = nextRepetition;
            int i = 0;
            while (range.hasNext()) {
                this.randomValues[++i] = range.next();
            }
            randomPossibilities = new double[this.randomValues.length];
            double multi = 1.0;
            try {
                ExpansionCounter ec = new ExpansionCounter(mol);
                ec.setLicenseEnvironment(licenseEnvironment);
                multi = ec.countRepUnitChildrenExpansionsLarge(repeatingUnitIndex).doubleValue();
            } catch (ExpansionException ex) {
                ex.printStackTrace();
                multi = 1.0;
            }
            // A child expansion count below 1.5 (including the 1.0 fallback after an exception)
            // makes every count equally likely. Otherwise each count n is weighted multi^n, so
            // multi 2 with counts 1, 2, 3 gives weights 2, 4, 8. This favours longer chains in
            // proportion to how many distinct structures they expand to.
            if (multi < 1.5) {
                Arrays.fill(randomPossibilities, 1.0);
            } else {
                for (i = 0; i < randomPossibilities.length; ++i) {
                    randomPossibilities[i] = Math.pow(multi, this.randomValues[i]);
                }
            }
        }
        // Draws one value of randomValues, chosen according to the weight at the same position.
        return RandomUtil.random(randomPossibilities, this.randomValues);
    }

    /**
     * Finds the repeating unit sg with the most atoms that can be enumerated.<br>
     * Polymer SGroup is omitted!
     * @param molP source molecule
     * @return index of the repeating unit sg that can be enumerated, -1 if nothing.
     */
    public static int findRepeatingUnit(Molecule molP) {
        int index = -1;
        final Molecule parent = (molP instanceof RgMolecule) ?
            ((RgMolecule) molP).getRoot() : molP;
        // Scanning from the last Sgroup down and replacing only on a strictly larger atom count
        // means that ties keep the higher Sgroup index.
        for (int i=molP.getSgroupCount()-1; i>=0; --i) {
            Sgroup sgroup = molP.getSgroup(i);
            // The parent check limits the choice to Sgroups of the root structure, so Sgroups
            // inside R-group member molecules are skipped.
            if (sgroup instanceof RepeatingUnitSgroup &&
                    !PolymerUtil.isPolymerSgroup(sgroup) &&
                    sgroup.getParentMolecule() == parent &&
                    ExpansionUtil.isMarkedSgroup(sgroup) &&
                    (index == -1 || molP.getSgroup(index).getAtomCount()<sgroup.getAtomCount())) {
                index = i;
            }
        }
        return index;
    }


    /**
     * Marks atoms belonging to a repeating unit Sgroup
     * @param dependencies target array to mark.
     * @param mol molecule or rgroup source
     * @return true if dependencies surely contain any dependent atoms
     */
    public static boolean getDependentAtomsFromRepeatingUnits(int[] dependencies, Molecule mol) {
        boolean depset = false;
        Molecule parent = (mol instanceof RgMolecule) ? ((RgMolecule)mol).getRoot() : mol;
        for (int i=mol.getSgroupCount()-1; i>=0; --i) {
            Sgroup sgroup = mol.getSgroup(i);

            if (sgroup instanceof RepeatingUnitSgroup &&
                    sgroup.getParentMolecule() == parent &&
                    ExpansionUtil.isMarkedSgroup(sgroup)) {
                for (int j=sgroup.getAtomCount()-1; j>=0; --j) {
                    // The caller must size dependencies to the atom count of mol. Entries are only
                    // set to 1 and never cleared.
                    dependencies[mol.indexOf(sgroup.getAtom(j))] = 1;
                    depset = true;
                }
            }
        }
        return depset;
    }


    @Override
    public Object clone() {
        RepeatingUnitEnumerator rue = (RepeatingUnitEnumerator) super.clone();
        // The clone shares the same IntRange object, so advancing either enumerator moves the
        // range for both.
        rue.mol = mol;
        rue.repeatingUnitIndex = repeatingUnitIndex;
        rue.nextRepetition = nextRepetition;
        rue.range = range;
        return rue;
    }

}
