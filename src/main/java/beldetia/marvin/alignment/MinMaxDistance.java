package beldetia.marvin.alignment;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

class MinMaxDistance {
    FlexibleAlignmentBase f;

    public static final double WEIGHT = 0.5;

    double minDist = -1;
    double maxDist = -1;
    MinMaxConstraint span;

    public MinMaxDistance() {
        // Proximity scheme 3 and alignment scheme 1 are fixed for every distance search.
        f = new FlexibleAlignmentBase<>();
        f.setProximityScheme(FlexibleAlignmentBase.PROXIMITY_FORCED_AFTER);
        f.setAlignmentScheme(FlexibleAlignmentBase.DIHEDRALS_ONLY);
        span = new MinMaxConstraint(0, WEIGHT);
        // span is the only internal constraint this class adds, so it drives the optimization.
        f.internals.add(span);
    }

    /**
     * Clears earlier molecules so index 0 is always the molecule just added.
     */
    public StatusMol addMol(Molecule m) throws AlignmentException {
        //Only the first added molecule counts
        f.molecules.removeAllElements();
        return f.addMol(m, false);
    }

    public int getAtom1() {
        return span.getAtomD();
    }

    /**
     * addMol must come first; coordinates are read from molecule 0.
     */
    public void setAtom1(int atom1) {
        double[][] crd = f.molecules.get(0).getCrd();
        span.mapOnD(atom1, crd[atom1]);
    }

    public int getAtom2() {
        return span.getAtomE();
    }


    public void setAtom2(int atom2) {
        double[][] crd = f.molecules.get(0).getCrd();
        span.mapOnE(atom2, crd[atom2]);
    }

    /**
     * This method calculates the minimum distance between the two atoms.
     *
     * @return the minimum distance
     * @throws AlignmentException if an error occured
     */
    public double calcMinDist() throws AlignmentException {
        return calcMinDist(0);
    }

    public double calcMinDist(int tryCount) throws AlignmentException {
        // -1 means not computed yet; results are cached until resetMap.
        if (minDist != -1) {
            return minDist;
        }

        Molecule m = f.molecules.get(0).getM();
        // Target distance is the sum of the two atoms' van der Waals radii.
        double r0 = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(span.getAtomD()).getAtno());
        r0 += PeriodicSystem.getVanDerWaalsRadius(m.getAtom(span.getAtomE()).getAtno());
        span.setDist0(r0);

        if (f.canFindFirstRun) {
            f.findFirst();
        } else {
            f.findNextBase(false);
        }

        StatusMol sm = f.molecules.get(0).getStatus();
        if (getStatusOpt().isError()) {
            throw new AlignmentException(getStatusOpt().toString());
        }

        if (sm.isError()) {
            throw new AlignmentException(sm.toString());
        }

        minDist = span.getDist();

        // A rigid molecule or path cannot change the distance, so max equals min.
        if (sm.isRigidPath() || sm.isRigidMol()) {
            maxDist = minDist;

        } else {
            // further searches for a flexible molecule, keeping the smallest distance
            for (int i = 0; i < tryCount; i++) {
                // Extra tries keep the smallest distance found; tryCount 0 means a single search.
                f.molecules.get(0).setUse180atRandomize(false);
                f.findNextBase(true);
                if (getStatusOpt().isError()) {
                    throw new AlignmentException(getStatusOpt().toString());
                }

                if (minDist > span.getDist()) {
                    minDist = span.getDist();
                }
            }
        }
        return minDist;
    }

    public double calcMaxDist() throws AlignmentException {
        if (maxDist != -1) {
            return maxDist;
        }

        // Enables 180 degree randomization, which min searches turn off.
        f.molecules.get(0).setUse180atRandomize(true);
        // -1 switches span to the expanding potential to push the atoms apart.
        span.setDist0(-1);
        if (f.canFindFirstRun) {
            f.findFirst();
        } else {
            f.findNextBase(false);
        }
        if (getStatusOpt().isError()) {
            throw new AlignmentException(getStatusOpt().toString());
        }

        StatusMol sm = f.molecules.get(0).getStatus();

        if (sm.isError()) {
            throw new AlignmentException(sm.toString());
        }

        maxDist = span.getDist();

        if (sm.isRigidPath() || sm.isRigidMol()) {
            minDist = maxDist;
        }
        return maxDist;
    }

    /**
     * Resets the map of atoms between the molecule and the drawing.
     */
    public void resetMap() {
        // Clears both cached distances so the next call searches again.
        f.resetMap();
        minDist = -1;
        maxDist = -1;
        span.resetMap();
    }

    /**
     * @return the StatusOpt object connected to the alignment sequence
     */
    StatusOpt getStatusOpt() {
        return f.getStatusOpt();
    }

    /**
     * @param vis the particular implementation of the visualizer interface (used in minimizers)
     */
    void setVisualizer(Visualizer vis) {
        f.setVisualizer(vis);
    }

    /**
     * @param treatRingAsFlexible whether rings are treated as flexible
     */
    public void setTreatRingAsFlexible(boolean treatRingAsFlexible) {
        f.setTreatRingAsFlexible(treatRingAsFlexible);
    }

    /**
     * Returns the current status mol of the internal molecule.
     * @return the status of the internal molecule
     */
    public StatusMol getStatusMol() {
        return f.molecules.get(0).getStatus();
    }
}
