/*
 * Aligns two or more molecules through external constraints that pair an atom of one molecule with
 * an atom of another. createConstraint checks both atom indices against the molecules' coordinate
 * arrays and gives the constraint those atoms' coordinate rows, so molecules must be added before
 * constraints are made. findFirst refuses to start with fewer than two molecules and otherwise
 * hands over to the base search.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class FlexibleAlignmentOnMols <INT extends InternalLikeConstraint, MOL extends AlignmentMolecule>
    extends FlexibleAlignmentBase<INT, ExternalMolecularConstraint, MOL> implements AlignmentOnMols {

	public FlexibleAlignmentOnMols(){
		super();
		setAlignmentScheme(DIHEDRALS_WITH_QUATFIT);
		setProximityScheme(NO_PROXIMITY);
		// This later call overrides the first setAlignmentScheme, leaving DIHEDRALS_WITH_6DF as
		// the scheme in effect.
		setAlignmentScheme(DIHEDRALS_WITH_6DF);
	}

	public void addConstraint(int mol0,int atom0,int mol1,int atom1,double weight,double tolerance) throws AlignmentException{
		externals.add(createConstraint(mol0,atom0,mol1,atom1,weight,tolerance));
	}

	public ExternalMolecularConstraint createConstraint(int mol0,int atom0,int mol1,int atom1,double weight,double tolerance)throws AlignmentException{
		if(molecules.size() == 0){
			throw new AlignmentException("No molecule is added.");
		}
		double[][] crd0 = molecules.get(mol0).getCrd();
		double[][] crd1 = molecules.get(mol1).getCrd();
		if(atom0 < 0 || atom0 >= crd0.length ){
				System.err.println("mol0 " + mol0 + " at: " + atom0 + " " + crd0.length );
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");
		}
		if(atom1 < 0 || atom1 >= crd1.length ){
				System.err.println("mol1 " + mol1 + " at: " + atom1 + " " + crd1.length );
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");
		}
		// D holds atom0 of mol0 and E holds atom1 of mol1, each given that atom's coordinate row
		// at the time of creation.
		ExternalMolecularConstraint ext = new ExternalMolecularConstraint(mol0,mol1,weight,tolerance,potType);
		ext.setD(mol0,atom0,crd0[atom0]);
		ext.setE(mol1,atom1,crd1[atom1]);
		return ext;
	}

	public void addConstraint(ExternalMolecularConstraint ext) {
		externals.add(ext);
	}


	@Override
	public StatusMol addMol(Molecule m, boolean treatRigid) throws AlignmentException {
		StatusMol ret = super.addMol(m, treatRigid);
		// The molecule is added before this count check, and a third molecule is rejected only
		// while the alignment scheme value is 2.
		if( molecules.size() > 2 && getAlignmentScheme() == 2 ) throw new AlignmentException("more than two molecules!!");
		return ret;
	}

	public StatusMol addMol(Molecule m) throws AlignmentException{
		return addMol(m,false);
	}

	/**
	 * seq is a position in externals, counted the same way as getExternalConstraintCount.
	 */
	public void removeConstraintAt(int seq){
		externals.remove(seq);
	}

	public int getExternalConstraintCount(){
		return externals.size();
	}

	@Override
	public void findFirst() throws AlignmentException{
		if( molecules.size() < 2){
			throw new AlignmentException("Two or more molecules are requested to align");
		} else {
			super.findFirst();
		}
	}

}
