package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * This class performs the alignment of a molecular set. 
 */

public class Alignment implements Licensable {
    private Visualizer vis = null;
    /**
     * The string that defines the particular license to be checked.
     */
    private String licenseEnvironment = "";
    
    protected boolean rigidPreAlignOnly = false;
    /**
     * If true, Dreiding atom types are used to classify the atoms,
     * otherwise only the atomic numbers are used.
     */
    protected boolean extendedAtomTypes = true;
    Gauss g;
    
    /** 
     * Creates a new instance of Alignment 
     */
    public Alignment() {
        // The license check runs before the Gauss engine is built, so an unlicensed caller gets a
        // LicenseException and no engine; licenseEnvironment is still "" at this point because no
        // setter can run before the constructor.
        checkLicense();
        g = new Gauss();
    }
    
    /**
     * Adds a molecule to the set to be aligned.
     *
     * @param m The partner molecule
     * @throws AlignmentException if something is wrong with the molecule
     */
    public void addMolecule(Molecule m, boolean treatRigid) throws AlignmentException {
        // Molecules get sequence numbers in the order they are added; addConstraint and the
        // map-based constraints refer to these indexes.
        g.addMol(m, treatRigid);
    }
    
    /**
     * Add atom pair for the alignment.
     *
     * @param molSeq0 the sequence index number of the first molecule
     * @param atomSeq0 the sequence index number of the atom.
     * @param molSeq1 the sequence index number of the second molecule
     * @param atomSeq1 the sequence index number of the atom
     * @throws AlignmentException if the constraint cannot be added
     */
    public void addConstraint(int molSeq0, int atomSeq0, int molSeq1, int atomSeq1)
    throws AlignmentException {
        // Both weights are fixed at 1 for constraints added through this class.
        g.addConstraint(molSeq0,atomSeq0,molSeq1,atomSeq1,1,1);
    }
    
    public void removeAllConstraints() {
        g.remveAllConstraints();
    }
    
    public void removeAllMolecules() {
        g.removeAllMolecules();
    }
    
    /**
     * Runs a rigid pre-alignment and, unless disabled, a non rigid one, then
     * returns the aligned molecule, or null if no aligned coordinates are available.
     *
     */
    public Molecule align() throws AlignmentException {
        
        // Passed on as "every" to the distance-range setup; 1 is the value always used here.
        int every = 1;
        
        if (extendedAtomTypes) {
            g.setDistanceRangeSetByDreidingAtomTypes(every,true,true,true);
        } else {
            g.setDistanceRangeSetByAtomicNumbers(every,true);
        }
        
        // onlyBest is always true here, so the visualizer is never attached to either search; it
        // is only used once, after the best result has been chosen.
        boolean onlyBest = true;
        EmbeddedGauss eg = new EmbeddedGauss(g,true);
        if (!onlyBest) {
            eg.setVisualizer(this.vis);
        }
        // Rigid pass first; its best result is the baseline that the non-rigid pass must beat.
        eg.start();
        
        // getting the best status object ...
        StatusOpt best = eg.getBest();
        
        // starting non rigid pre-alignment ...
        if (!rigidPreAlignOnly) {
            EmbeddedGauss eg2 = new EmbeddedGauss(g,false);
            if (!onlyBest) {
                eg2.setVisualizer(this.vis);
            }
            eg2.start();
            // The non-rigid result replaces the rigid one only if its energy is strictly lower, so
            // on a tie the rigid result is kept.
            if (eg2.getBest().getEnergy() < best.getEnergy()) {
                best = eg2.getBest();
            }
        }
        
        if (g.f.progressMonitor != null) {
            // Sets the progress bar to its maximum once both searches have finished; the empty if
            // body discards the returned value.
            if (g.f.progressMonitor.setProgressValue(g.f.progressMonitor.getMaximum()));
        }
        
        Molecule[] mols = g.getMols();
        // If any molecule has no aligned coordinates, null is returned at once. Molecules handled
        // earlier in the loop already hold their new coordinates at that point.
        for (int i = 0; i < mols.length; i++) {
            double[][] crd = best.getStatusMol(i).getAlignedCrd();
            if (crd == null) {
                return null;
            } else {
                MolGeom.putCoordinates(mols[i],crd);
            }
        }
        
        // Copies the chosen result into the engine before getAlignedMolecule reads it.
        g.copyCoordinatesFrom(best);
        if (vis != null) {
            vis.init(g.f.molecules, g.f.internals, g.f.externals);
            vis.showSteps();
        }
        
        return g.getAlignedMolecule();
    }
    
    /** 
     * This method scans the molecules on atom maps and make constraints automatically
     * to the atoms with same map ids.
     */
    public void addConstraintsFromUserMappedAtoms() throws AlignmentException {
        
        Molecule[] mg = g.getMols();
        
        BitSet added = new BitSet();
        
        // First pass: a nonzero map id may appear only once per molecule. Id 0 means unmapped and
        // is skipped.
        for (int m = 0 ; m < mg.length ; m++) {
            for (int a = 0 ; a < mg[m].getAtomCount() ; a++) {
                int id = mg[m].getAtom(a).getAtomMap();
                if (id != 0 ) {
                    for (int i = a + 1; i < mg[m].getAtomCount(); i++) {
                        int id2 = mg[m].getAtom(i).getAtomMap();
                        if (id == id2) {
                            throw new AlignmentException("There are more same atom mapping within the same molecule : "+id);
                        }
                    }
                }
            }
        }
        
        // Second pass: each mapped atom is paired with every atom that has the same id in any
        // later molecule. The outer loop stops before the last molecule, because that molecule's
        // ids have already been paired from earlier ones.
        for (int m = 0 ; m < mg.length - 1; m++) {
            for (int a = 0 ; a < mg[m].getAtomCount() ; a++) {                
                int id = mg[m].getAtom(a).getAtomMap();
                if (id != 0) {
                    for (int m2 = m + 1; m2 < mg.length; m2++) {
                        for (int a2=0; a2 < mg[m2].getAtomCount(); a2++) {
                            int id2 = mg[m2].getAtom(a2).getAtomMap();
                            if (id == id2) {
                                added.set(id, true);
                                addConstraint(m,a,m2,a2);
                            }
                        }
                    }
                    // The bitset is keyed by map id, so an id that was paired earlier also counts
                    // as found here. An id whose only occurrence is in the last molecule is never
                    // checked.
                    if (!added.get(id)) {
                        throw new AlignmentException("Cannot find pair for map id: "+id);
                    }
                }
            }
        }
    }
    
    public void setDisableAuto(boolean disableAuto) {
        g.setDisableGauss(disableAuto);
    }
    
    public void setConvergenceLimit(double c) {
        g.setConvergenceLimit(c);
    }
    
    /**
     * Assigning a maximum number of atoms in a ring which may torsate
     */
    public void setRingSize(int ringSize) {
        g.setRingSize(ringSize);
    }
    
    /**
     * If true, then the non rigid search is not starting after a rigid prealignment.
     */
    public void setRigidPreAlignOnly(boolean rigidPreAlignOnly) {
        this.rigidPreAlignOnly = rigidPreAlignOnly;
    }
    
    /**
     * If true extended atom type informations are used to match atoms.
     * If false only the atomic number is used to categorize the atoms.
     */
    public void setExtendedAtomTypes(boolean extendedAtomTypes) {
        this.extendedAtomTypes = extendedAtomTypes;
    }
    
    /**
     * Checks the particular module's license is valid or not.
     *
     * @return true if there is a valid license, false otherwise
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Conformation Plugin Group", licenseEnvironment);
    }
    
    /**
     * Sets the name of the license environment that will be held by this Alignment
     * object.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
    
    public void setProgressMonitor(MProgressMonitor pmon, int count) {
        g.setProgressMonitor(pmon,count);
    }
    
    /**
     * Checks for valid license.
     *
     * @throws LicenseException if there is no valid license
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Conformation Plugin Group", licenseEnvironment);
    }

    void setVisualizer(Visualizer vis) {
        this.vis = vis;
    }

}
