/*
 * Declares what an alignment engine offers over a set of molecules: adding molecules and weighted
 * atom-pair constraints, either directly or by first creating an ExternalMolecularConstraint;
 * removing constraints; and querying molecules, status and the external constraint count.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

interface AlignmentOnMols {

    public void findFirst() throws AlignmentException;

    public void addConstraint(int molSeq0, int atomSeq0, int molSeq1, int atomSeq1, double constraintWeight, double proximityWeight) throws AlignmentException;

    public StatusMol addMol(Molecule m) throws AlignmentException;
    
    public AlignmentMolecule getMolecule(int molSeq);

    public StatusOpt getStatusOpt();

    public ExternalMolecularConstraint createConstraint(int molSeq0, int atomSeq0, int molSeq1, int atomSeq1, double constraintWeight, double proximityWeight) throws AlignmentException;

    public void addConstraint(ExternalMolecularConstraint constraint);

    public void removeAllConstraints();

    public void removeConstraintAt(int i);

    public int getExternalConstraintCount();

}
