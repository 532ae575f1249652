/*
 * Runs a Gaussian-potential flexible alignment of several molecules by wrapping a
 * FlexibleAlignmentForMapper configured in the constructor. User atom pairs are kept in the user
 * list and re-added on each run. addGaussianConstraints proposes extra pairs between each two
 * molecules wherever the AtmSim scorer returns a positive value and neither atom is user-assigned.
 * align repeats the search, switching close pairs to potential 0 and pruning pairs that compete
 * with them, until a pass changes nothing; alignSimple runs a single search. Molecules and
 * distance range sets must be set before aligning, since constraint creation reads atom counts and
 * coordinates.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.calculations.AlignmentPlugin;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

class Gauss {

    FlexibleAlignmentForMapper f;
    private AtmSim at;
    /**
     * Distance below which align treats a matched pair as exact.
     */
    double exactMatchLimit = 0.2;
    Visualizer vis;
    /**
     * When true, setVisualizer hands the visualizer to f; when false, align drives it itself once
     * per pass.
     */
    boolean visDetailed = true;
    int progressBarCounterMax = AlignmentPlugin.STEP_DEFAULT;

 	private boolean disableGauss = false;
    Vector<ExternalMolecularConstraint> user;


	public Gauss(){
		f = new FlexibleAlignmentForMapper();
		f.setAlignmentScheme(FlexibleAlignmentBase.DIHEDRALS_WITH_6DF);
		f.setPotType(FlexibleAlignmentBase.GAUSSIAN_D_POT);
        f.setProximityScheme(FlexibleAlignmentBase.PROXIMITY_FROM_THE_BEGINNING);
        f.setProximityPotType(FlexibleAlignmentBase.PROX_POT_SIMPLE);
        f.setTreatRingAsFlexible(true);
		f.setWishCancel(false);

        at = new AtmSimColorsOnly();

        user = new Vector<ExternalMolecularConstraint>();
	}

	public void addConstraint( int molSeq0, int atomSeq0, int molSeq1, int atomSeq1,double weight,double tolerance) throws AlignmentException{
		ExternalMolecularConstraint e = f.createConstraint(molSeq0,atomSeq0,molSeq1,atomSeq1,weight,tolerance);
		// User pairs go straight to potential 0, the same potential align gives pairs it accepts
		// as exact.
		e.changePot(0);
		user.add(e);

        // Marks both atoms so that addGaussianConstraints never proposes another pair that uses
        // them.
        f.getMolecule(molSeq0).setAssigned(atomSeq0,true);
        f.getMolecule(molSeq1).setAssigned(atomSeq1,true);

	}

	private void addUserConstraints(){
		for(ExternalMolecularConstraint e : user){
			f.addConstraint(e);
		}
	}


	private void addGaussianConstraints() throws AlignmentException {
		// Visits each unordered molecule pair once; with three molecules these are (0,1), (0,2)
		// and (1,2).
		for(int moli = 0 ; moli < f.molecules.size()-1 ; moli++){
			DistanceRangeSet d0 = f.getMolecule(moli).getDrs();
			for(int molj = moli+1 ; molj < f.molecules.size() ;molj++){
				DistanceRangeSet d1 = f.getMolecule(molj).getDrs();
				at.setD0(d0);
				at.setD1(d1);
				for(int i = 0 ;i < d0.getAtomCount() ; i++){
					at.setAtomSeq0(i);
					for(int j =0 ; j< d1.getAtomCount(); j++){
						at.setAtomSeq1(j);
						double tan = at.calc();
						// A positive score admits the pair, and every generated pair gets the same
						// weight 1.0 and tolerance 4.0.
						if(tan > 0){
                            int ati = d0.getAtomsToMap()[i];
							int atj = d1.getAtomsToMap()[j];
							// isAssigned and the constraint both use the mapped atom indices ati
							// and atj.
							if(  !f.getMolecule(moli).isAssigned(ati) && !f.getMolecule(molj).isAssigned(atj)) {
								f.addConstraint(moli,ati,molj,atj,1.00,4.0);
							}
						}
					}
				}
			}

		}
	}

    public StatusMol addMol(Molecule m,boolean treatRigid) throws AlignmentException{
		return f.addMol(m,treatRigid);
	}

	public AlignmentMoleculeAutoMap getMolecule(int i){
		return f.getMolecule(i);
	}

	public void setDistanceRangeSet(int molSeq,DistanceRangeSet d){
		f.setDistanceRangeSet(molSeq,d);
	}

	public void setDistanceRangeSet(int molSeq,int[] selectedAtoms,int[] colorOfAtoms,boolean storeColorsOnly) throws AlignmentException{
		f.setDistanceRangeSet(molSeq,selectedAtoms,colorOfAtoms,storeColorsOnly);
	}

	public void setDistanceRangeSetByNO(int molSeq,boolean storeColorsOnly) throws AlignmentException{
		f.setDistanceRangeSetByNO(molSeq,storeColorsOnly);
	}

    public void setDistanceRangeSetByMaxDist() throws AlignmentException{
        for(int i = 0 ; i< f.molecules.size() ;i++){
            f.setDistanceRangeSetByMaxDist(i);
        }


    }

	public void setDistanceRangeSetByDreidingAtomTypes(int every,boolean storeColorsOnly,boolean aromatize,boolean prehidrogenize) throws AlignmentException{
		for(int i = 0 ; i< f.molecules.size() ;i++){
			f.setDistanceRangeSetByDreidingAtomTypes(i,every,storeColorsOnly,aromatize,prehidrogenize);
		}
	}

	public void setDistanceRangeSetByAtomicNumbers( int every, boolean storeColorsOnly)throws AlignmentException{
		for(int i = 0 ; i< f.molecules.size() ;i++){
			f.setDistanceRangeSetByAtomicNumbers(i,every,storeColorsOnly);
		}
	}

    void removeAllMolecules(){
    	f.removeAllMolecules();
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor,int countStart){
    	f.setProgressMonitor(progressMonitor);
    	f.setCounterStart(countStart);
    }

	Molecule[] getMols(){
		Molecule[] mg = new Molecule[f.molecules.size()];
		for (int i = 0; i < mg.length; i++) {
			mg[i]= getMolecule(i).getM();
		}
		return mg;
	}

    private class ConstraintComparator
implements Comparator<ExternalMolecularConstraint>{
    	 /**
    	  * Orders constraints by their current distance, shortest first; Collections.sort keeps
    	  * equal distances in list order.
    	  */
    	 public int compare(ExternalMolecularConstraint o1,ExternalMolecularConstraint o2){
    	 	if(o1.getDist() < o2.getDist() ) return -1;
    	 	if(o1.getDist() > o2.getDist() ) return 1;
    	 	return 0;
    	 }
    }

	public StatusOpt alignSimple() throws AlignmentException{
        // Only f's constraints are cleared, so the stored user pairs survive and are added again
        // on the next line.
        f.removeAllConstraints();
		addUserConstraints();
        if(!disableGauss) addGaussianConstraints();
        f.findFirst();
		return f.getStatusOpt();
	}

	public StatusOpt align() throws AlignmentException{
        f.removeAllConstraints();
		addUserConstraints();
		if(!disableGauss) addGaussianConstraints();
		if(!visDetailed && vis != null) vis.init(f.molecules,f.internals,f.externals);
		boolean potChanged = true;
		while(potChanged){
			potChanged = false;
			// Each pass restarts from a fresh mapping but keeps the constraint list as the
			// previous pass changed it.
			f.resetMap();
			f.findFirst();
			if(!visDetailed && vis != null){vis.showSteps();}
			// Sorting by distance lets the scan below stop at the first pair at or above
			// exactMatchLimit, since every later pair is farther apart.
			Collections.sort(f.externals.getVector(),new ConstraintComparator());
			boolean cont = true;
			for(int i = 0; i < f.externals.size() && cont  ; i++){
				ExternalMolecularConstraint e = f.externals.get(i);
				// With exactMatchLimit 0.2 and sorted distances 0.05, 0.1 and 0.3, the first two
				// pairs are switched to potential 0 if they are not already on it, and the scan
				// ends at the third.
				if(e.getPotToUse() != 0 && e.getDist() < exactMatchLimit){
					e.changePot(0);
					potChanged = true;
					int j = i+1;
					while(j < f.externals.size()){
						ExternalMolecularConstraint e2 = f.externals.get(j);
						// Removes later constraints between the same two molecules, in either
						// order, that share an atom with e on either molecule, so each such atom
						// keeps only the pair accepted as exact.
						if(
							( e2.getMolID() == e.getMolID() && e2.getMolID2() == e.getMolID2() ||
								e2.getMolID2() == e.getMolID() && e2.getMolID() == e.getMolID2()
							) &&
							( e2.getAssignedAtomSeq(e2.getMolID()) == e.getAssignedAtomSeq(e2.getMolID()) ||
								e2.getAssignedAtomSeq(e2.getMolID2()) == e.getAssignedAtomSeq(e2.getMolID2())
							)
						){
							f.externals.remove(j);
						} else {
						 j++;
						}
					}
				}
				if(e.getDist() >= exactMatchLimit){
					cont = false;
				}
			}
		}
		return f.getStatusOpt();
	}

	/**
	 * Copies in coordinates from a stored StatusOpt, one aligned coordinate array per molecule
	 * index.
	 */
	void copyCoordinatesFrom(StatusOpt best){
		for(int i = 0 ; i< f.molecules.size() ;i++){
			f.getMolecule(i).copyCrd( best.getStatusMol(i).getAlignedCrd());
		}
	}

	public Molecule getAlignedMolecule(){
		// Joins all molecules into one and writes the combined aligned coordinates into it.
		Molecule m = f.molecules.getSuperMolecule();
		MolGeom.putCoordinates(m, f.molecules.getSuperCrd((double[][])null));
		return m;
	}

	void setVisualizer(Visualizer v){
		vis = v;
		if(visDetailed) f.setVisualizer(v);
	}

	/**
	 * Unlike the per-run clearing in align and alignSimple, this also drops the stored user pairs.
	 */
	public void remveAllConstraints(){
		f.removeAllConstraints();
		user.removeAllElements();
	}

    public void setDisableGauss(boolean disableGauss) {
        this.disableGauss = disableGauss;
    }

    public boolean isDisableGauss() {
        return disableGauss;
    }

    public void setConvergenceLimit(double c) {
        f.setConvergenceLimit(c);
    }
    public void setRingSize(int ringSize){
    	// Keeps f's current rotatable-bonds-in-rings setting and changes only the ring size.
    	f.setRingFlexibilityProperties(f.rotatableBondsInRings,ringSize);
    }

    public double getConvergenceLimit() {
        return f.convergenceLimit;
    }
}
