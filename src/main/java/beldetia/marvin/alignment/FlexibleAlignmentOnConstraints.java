/*
 * Sets up a flexible alignment of one molecule against user distance constraints. Pairs of user
 * IDs go into internals, and an ID tied to fixed coordinates goes into externals. User IDs are
 * later bound to real atoms through map, which looks the ID up in both constraint checkers;
 * resetMap clears those bindings. addMol discards any earlier molecule, so every accessor reads
 * molecule 0.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class FlexibleAlignmentOnConstraints extends FlexibleAlignmentBase{

	private UsrConstraintChecker chckInt;

	/**
	 * Built at field initialization, after the base constructor has run, so it receives the
	 * inherited externals collection.
	 */
	private UsrConstraintChecker chckExt = new UsrConstraintChecker(externals);

	public FlexibleAlignmentOnConstraints(){
		chckInt = new UsrConstraintChecker(internals);
	}

	public void addConstraint(int id1,int id2,double weight,double distance,double tolerance)throws AlignmentException{
		//creates a single alignment constraint
		if(id1 == id2){
			throw new AlignmentException("The two endpoint IDs are equal.");
		}
		// Duplicate pairs are detected by the internal checker, so adding the same two IDs a
		// second time throws instead of stacking constraints.
		if(chckInt.couldFind(id1,id2)){
			throw new AlignmentException("Distance constraint with these two IDs has been already added.");
		}
		InternalUserConstraint c = new InternalUserConstraint(0,weight,distance,tolerance,id1,id2,potType);
		internals.add(c);
	}

	public void addConstraint(int id,double [] crd,double weight,double tolerance)throws AlignmentException{
		// The single ID is passed as both endpoints of the duplicate lookup.
		if(chckExt.couldFind(id,id)){
			throw new AlignmentException("Distance constraint with these two IDs has been already added.");
		}
		ExternalUserConstraint ext = new ExternalUserConstraint(0,id,crd,weight,tolerance,potType);
		externals.add(ext);
	}

	@Override
	public StatusMol addMol(Molecule m ,boolean treatRigid) throws AlignmentException{
		// Clearing first keeps exactly one molecule, the one that map, getCrd and getStatusMol
		// read at index 0.
		molecules.removeAllElements();
		return super.addMol(m,treatRigid);
	}

	public void map(int atomSeq,int pID) throws AlignmentException{
		double crd[][] = molecules.get(0).getCrd();
		if(crd == null) throw new AlignmentException("First add the molecule, than add the map.");

		if(atomSeq < 0 || atomSeq >= crd.length ){
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");
		}
		boolean success = false;
		// Both checkers are tried with no short-circuit, so an ID used by internal and external
		// constraints is bound in both; the call fails only if neither knows pID.
		if(chckInt.map(atomSeq,crd[atomSeq],pID)){
			success = true;
		}
		if(chckExt.map(atomSeq,crd[atomSeq],pID)){
			success = true;
		}
		if(!success){
			throw new AlignmentException("No such ID was found: " + pID);
		}

	}

	double[][] getCrd(){
		return molecules.get(0).getCrd();
	}

	@Override
	public void resetMap(){
		super.resetMap();
		chckExt.resetMap();
		chckInt.resetMap();
	}

	public StatusMol getStatusMol(){
		return molecules.get(0).getStatus();
	}

}
