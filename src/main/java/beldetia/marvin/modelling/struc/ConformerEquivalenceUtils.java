package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.util.Vector;

/** class for conformer handling, featuring equivalence decision
 *
 * Conformer equivalence is tested by a 3D substructure search of the
 * conformer coordinates against the already stored conformers, within
 * the given coordinate tolerance.
 */



public class ConformerEquivalenceUtils{


    /** maximal atom coordinate deviation between two conformers
     * to be regarded as equivalent.
     */
    double tolerance=0.1;


    /** the molecule which corresponds to the first conformer.
     *  All stored conformers have the same topology. Equivalence checks
     *  are also done only for conformers matching baseMolecule.
     */
    Molecule baseMolecule=null;


    /** base coordinates used to initialize the quaternion solution
     *  @see beldetia.marvin.modelling.linalg.JQuatFit
     */
    double[][] baseCoord=null;

    /** vector containing all equivalence different conformers
     */
    Vector selectedConformers=null;

    /** quaternion fit object for handling coordinate alignment
     * valid only for coordinate set of the root molecule.
     */
    JQuatFit jQF=null;

    /** Substructure3DSearch, to be used for the substructure alignments.
     * The object is initiated with the base molecule as query structure
     * in init.
     * @see beldetia.marvin.modelling.struc.Substructure3DSearch
     */
    Substructure3DSearch cSS=null;

    //##########################################################################
    // Constructors
    //##########################################################################

    /** Creates an instance of ConformerEquivalenceUtils with
     * the base molecule stored in bM and with the default tolerance setting.
     * @param bM the base molecule
     */

    public ConformerEquivalenceUtils(Molecule bM){
	init(bM,0.);
    }



    /** Creates an instance of ConformerEquivalenceUtils with
     * the base molecule stored in bM.
     * @param bM the base molecule
     * @param tol the new tolerance assignment, used only if positive
     */

    public ConformerEquivalenceUtils(Molecule bM,double tol){
	init(bM,tol);
    }

    void init(Molecule bM,double tol){



	// The base molecule is a private copy with its properties cleared, so later changes to bM do
	// not affect the stored query or the first conformer.
	baseMolecule=bM.cloneMolecule();
	baseMolecule.clearProperties();

	baseCoord=getMolCoordinates(baseMolecule);

	cSS=new Substructure3DSearch();
	cSS.setQuery(baseMolecule);

	jQF=new JQuatFit(baseCoord);

	// A zero or negative tol keeps the default of 0.1; the one-argument constructor relies on this
	// by passing 0.
	if(tol>0.) tolerance=tol;

	selectedConformers=new Vector();
	// The set always starts with the base molecule itself, so a conformer geometrically equal to
	// the base is rejected by addConformer.
	selectedConformers.addElement
	    (new Conformer
	     (baseMolecule,getMolCoordinates(baseMolecule),getMolEnergy(baseMolecule)));
    }

    /** sets a new base coordinate set
     * @param coord coordinate set used for quaternion fit initialization.
     * It is stored as base coordinate set only if its length matches the
     * current one; the base molecule coordinates are set in any case.
     */
    public void setBaseCoordinates(double[][] coord){


	// A coordinate array of a different length does not replace baseCoord, but it is still written
	// into the base molecule below.
	if(coord.length==baseCoord.length) {
	    baseCoord=coord;
	}
	setMolCoordinates(baseMolecule,coord);
    }


    /** returns the set of atomic coordinates of the molecule m
     * @param m the molecule
     * @return double[n][3] with n being the number of atoms of the molecule
     */
    public static double[][] getMolCoordinates(Molecule m){
	return getMolCoordinates(m,(double[][])null);
    }

    /** returns the set of atomic coordinates of the molecule m,
     * the output coordinates are put into the supplied array.
     * if the supplied array is null, new one is allocated.
     * @param m the molecule
     * @param coord double coordinate array to which the coordinates of the
     * molecule are written
     * @return double[n][3] with n being the number of atoms of the molecule.
     *         if coord is not null it is actually the coord parameter.
     */
    public static double[][] getMolCoordinates(Molecule m,double[][] coord){
	DPoint3[] c=m.getPoints();
	if(coord==null){
	    coord=new double[c.length][3];
	}
	// The loop runs over coord.length, not the atom count, so a supplied array shorter than the
	// molecule fills only its first rows; a longer one indexes past the atom points.
	for(int i=0;i<coord.length;i++){
	    coord[i][0]=c[i].x;
	    coord[i][1]=c[i].y;
	    coord[i][2]=c[i].z;
	}

	return coord;

    }


    /** returns the energy associated with a molecule m
     * @param m molecule
     * @return the energy associated with the molecule, if there is no
     * energy saved in the molecule 0. is returned.
     */
    public static double getMolEnergy(Molecule m){
	String eString=m.getProperty("ENERGY");
	// A missing ENERGY property yields 0; a non-numeric one makes Double.valueOf throw
	// NumberFormatException.
	if(eString==null) return 0.;
	double energy=Double.valueOf(eString).doubleValue();
	return energy;
    }

    /** sets the atomic coordinates of the molecule m.
     * @param m the molecule
     * @param coord double coordinate array of corresponding to the coordinates
     * of the molecule
     */
    public static void setMolCoordinates(Molecule m,double[][] coord){
	DPoint3 c=new DPoint3();
	for(int i=0;i<coord.length;i++){
	    c.x=coord[i][0];c.y=coord[i][1];c.z=coord[i][2];
	    m.getAtom(i).setLocation(c);
	}
    }

    /** returns the set of atomic coordinates corresponding to the molecule m
     * if m contains an explicit Clean3DConformers descriptor, that is
     * returned, otherwise a coordinate array (double[1][n,3]) n being
     * the number of the atoms of the molecule is returned
     * @param m the molecule
     * @return A three dimensional double array containing the atom coordinates
     *         for all conformers of the molecule
     */
    public static double[][][] getMolCoordinateArray(Molecule m){
	// Multi-fragment molecules are not handled here; null is returned rather than an exception.
	if(m.getFragCount()>1){
	    System.err.println("More than one fragments found.");
	    return (double[][][])null;
	}
	if(!ConformersDescriptor.check(m)){
	    System.err.println("No valid conformer descriptor found.");
	    double[][][] coords=new double[1][][];
	    coords[0]=getMolCoordinates(m);
	    return coords;
	}
	ConformersDescriptor cD=
	    ConformersDescriptor.getConformersDescriptor(m,false);

	double[][][] tmpCoord=cD.getCoords();
	// Null from this method means either several fragments or an unreadable descriptor, while a
	// molecule without a descriptor yields its current coordinates as a single conformer.
	if(tmpCoord==null || tmpCoord[0]==null){  // Error reading Clean3DConformersDescriptor
	    return (double[][][])null;
	}
	// In the Clean3DConformer descriptor the first index is the atom index,
	// we change the order of the indices

	double[][][] coords=new double[tmpCoord[0].length][tmpCoord.length][3];

	// The descriptor is indexed [atom][conformer]; the result is [conformer][atom]. For 5 atoms
	// and 3 conformers, tmpCoord is 5x3x3 and coords becomes 3x5x3.
	for(int i=0;i<coords.length;i++)
	    for(int j=0;j<coords[i].length;j++){
		coords[i][j][0]=tmpCoord[j][i][0];
		coords[i][j][1]=tmpCoord[j][i][1];
		coords[i][j][2]=tmpCoord[j][i][2];
	    }
	return coords;
    }

    public static Molecule[]	getFullConformers(Molecule m){
	if(m.getFragCount()>1){
	    System.err.println("More than one fragments found.");
	    return null;
	}
	if(!ConformersDescriptor.check(m)){
	    Molecule[] mols=new Molecule[1];
	    mols[0]=m;
	    return mols;
	}

	return ConformersDescriptor.getConformers(m,false);
    }

    public static Molecule[] getSimpleConformers(Molecule m){
	if(m.getFragCount()>1){
	    System.err.println("More than one fragments found.");
	    return null;
	}
	if(!ConformersDescriptor.check(m)){
	    Molecule[] mols=new Molecule[1];
	    mols[0]=m;
	    return mols;
	}

	Molecule[] conformers=ConformersDescriptor.getConformers(m,false);
        for (int i=0; i<conformers.length; i++)
        {
            // Clearing the descriptor object on each copy leaves plain single-geometry molecules,
            // unlike getFullConformers.
            conformers[i].setPropertyObject("Clean3DConformersDescriptor", null);
        }

        return conformers;
    }

    /** sets the coordinates of the molecule m with all coordinates stored
     * in coords
     * @param m the molecule
     * @param coords the atom coordinates for all conformers of the molecule. double
     *         preferably double[conformer index][atom index][coordinate]
     * @param energies the energies for all conformers
     */
    public static Molecule setMolCoordinateArray(Molecule m,double[][][] coords,double[] energies){

	if(m.getFragCount()>1){
	    System.err.println("More than one fragments found.");
	    return null;
	}
	// Only the first row of the stored energy table is returned, one value per conformer.
	new ConformersDescriptor(m);

	ConformersDescriptor.createAndStoreConformersDescriptor(m, coords, energies);
	return m;
    }

    /** returns the energies stored in saved conformers
     * @param m the molecule
     * @return the set of conformer energies for the conformers stored in
     * the molecule. If there is only a non-conformer molecule there is
     * a one element array returned containing the energy associated with
     * m
     */
    public static double[] getMolEnergyArray(Molecule m){
	if(m.getFragCount()>1){
	    System.err.println("More than one fragments found.");
	    return null;
	}
	if(!ConformersDescriptor.check(m)){
	    System.err.println("No valid conformer descriptor found.");
	    double[] energies=new double[1];
	    energies[0]=getMolEnergy(m);
	    return energies;
	}
	ConformersDescriptor cD=
	    ConformersDescriptor.getConformersDescriptor(m,false);
	double[][] tmpE=cD.getEnergy();
	// Only the first row of the stored energy table is returned, one value per conformer.
	double[]E=tmpE[0];
	return E;
    }

    /** returns the relative concentrations estimated by the
     * Boltzmann factor for m. This function uses the energy of the
     * conformers and the conformer associated energy of m
     * - the populations are normalized to sum up to one
     * - We set Boltzmann weight factor = exp(-Energy/(R * T))
     *   where R is the gas constant, here taken in kcal/mol
     *   (R=0.001987).
     *
     * @param m a molecule (with possibly one conformer)
     * @param T the temperature for the Boltzmann weighting in Kelvin
     * @return the relative populations of the conformers stored in the
     * conformer extension to the molecule. if m does not contain any
     * conformer extension a one element array is returned.
     */
    public static double[] getConformerEquilibrium(Molecule m,double T){
	double[] energies=getMolEnergyArray(m);
	return getConformerEquilibrium(energies,R_kcal,T);
    }


    /** The same routine as the previous one, but the argument is an array of
     * molecules.
     */

    public static double[] getConformerEquilibrium(Molecule[] m,double T){
	double[] energies=new double[m.length];
	for(int i=0;i<energies.length;i++) energies[i]=getMolEnergy(m[i]);
        return getConformerEquilibrium(energies,R_kcal,T);
    }




    /** The general conformer population routine here all arguments are
     * explicitly be given.
     *
     * @param energies the array of the conformation energies
     * @param R the gas constant in either Joule or kcal/mol
     * @param T the temperature for the Boltzmann population in Kelvin
     * @return the normalized relative populations of the conformers
     * with the given energies.
     */
    public static double[] getConformerEquilibrium(double[] energies,double R,double T){
	double[] eq=new double[energies.length];
	// Energies are shifted by the lowest one before exponentiation so the largest weight is
	// exactly 1 and exp cannot overflow; the normalized result is unchanged. With energies {0, 1}
	// kcal/mol at 298 K, weights are 1 and about 0.185, giving populations near 0.84 and 0.16. An
	// empty array throws here.
	double lowestEnergy=energies[0];

	for(int i=1;i<energies.length;i++){
	    if(lowestEnergy>energies[i]) lowestEnergy=energies[i];
	}

	double sEq=0.;
	for(int i=0;i<energies.length;i++){
	    eq[i]=Math.exp((lowestEnergy-energies[i])/(R*T));
	    sEq+=eq[i];
	}
	for(int i=0;i<energies.length;i++) eq[i]/=sEq;

	ErrPrint.errPrint("Populations:",eq);

	return eq;
    }


    /** returns the array of conformers in molecule m as an Conformer instance
     * array.
     * @param m the molecule
     * @return Conformer[] an array of Conformer objects.
     * @see #setMolConformers
     */

    public Conformer[] getMolConformers(Molecule m){
	double[][][] coords=getMolCoordinateArray(m);
	double[] energies=getMolEnergyArray(m);
	// The energies are read before this null check; getMolEnergyArray also returns null for
	// several fragments, so the energies are only indexed when coordinates exist.
	if(coords==null) return null;

	Conformer[] cStore=new Conformer[coords.length];
	for(int i=0;i<coords.length;i++){
	    cStore[i]=new Conformer(m,coords[i],energies[i]);
	}
	return cStore;
    }

    /** sets the conformer descriptor of the molecule based on a
     * Conformer array.
     * @param m the molecule
     * @param conformers Conformer[] the conformer array from which the
     * conformer extension of the molecule is written.
     * @see #getMolConformers
     */
    public static Molecule setMolConformers(Molecule m,Conformer[] conformers){
	double[][][] coords=new double[conformers.length][][];
	double[] energies=new double[conformers.length];
	for(int i=0;i<conformers.length;i++){
	    coords[i]=conformers[i].coords;
	    energies[i]=conformers[i].energy;
	}
	new ConformersDescriptor(m);

	ConformersDescriptor.createAndStoreConformersDescriptor(m, coords, energies);
	return m;
    }



    /** Molecule encapsulating class representing a conformer: the
     * topology, the atom coordinates and the energy.
     * Conformers stored in molecules are retrievable from the molecule
     * with the method getMolConformers.
     */


    public class Conformer{
	/** the Molecule object storing the basic topological information of
	 * the conformer.
	 */
	public Molecule m=null;

	/** the atom coordinates of the conformer atoms
	 */
	public double[][] coords=null;

	/**  the energy of the conformer
	 */
	public double energy=0.;


	Conformer(Molecule mC,double[][] cCoords,double cEnergy){
	    m=mC.cloneMolecule();
	    m.clearProperties();
	    m.setDim(0); // erase probably recorded 3D coordinates in the base
	    // clone copies only the outer array; the atom rows are still shared with cCoords.
	    coords=cCoords.clone();
	    energy=cEnergy;
	}
    }



    /** adds a conformer to the cuurent set.
     * The set contains only structures different over coordinates.
     * @param m the molecule corresponding to the conformer
     * @param coords the coordinate array
     * @param energy the energy associated with the conformer
     * @return true if a new conformer has been added, or false if
     *         the conformer is already saved or does not match the base molecule.
     * @see beldetia.marvin.modelling.struc.Substructure3DSearch
     */
    public boolean addConformer(Molecule m,double[][] coords,double energy){

	cSS.setTarget(m);
	// A molecule that does not match the base topology is rejected without being compared to any
	// stored conformer.
	if(cSS.findFirst()){
	    int[] matchInd=cSS.getResult();

	    defaultIndeces(coords.length); //temporal
	    Substructure3DSearch S3S=new Substructure3DSearch();
	    S3S.setQuery(m);
	    // The query uses the caller's coordinates in the caller's atom order, compared within
	    // tolerance against each stored geometry.
	    S3S.setQueryCoordinates(coords);
	    S3S.setIgnoreGeometryMatching(false,tolerance);
	    S3S.setIgnoreExactMatching(false);

	    ErrPrint.errPrint(matchInd);

	    for(int i=0;i<selectedConformers.size();i++){
		Conformer cAct=(Conformer)selectedConformers.elementAt(i);

		S3S.setTarget(cAct.m);
		S3S.setTargetCoordinates(cAct.coords);
		if(S3S.findFirst()){
		    System.err.println("Conformer is already stored.");

		    return false;
		}
	    }

	    // loop closed without break, a new conformer
	    double[][] newCoords=new double[coords.length][];
	    // matchInd maps base-query atom i to its target atom, so coordinates are placed at
	    // matchInd[i]; this assumes coords is in base order while storing them in the order of m.
	    for(int i=0;i<coords.length;i++){
		newCoords[matchInd[i]]=coords[i];
	    }
	    selectedConformers.addElement(new Conformer(m,newCoords,energy));
	    return true;
	}
	return false;
    }



    /** adds a conformer to the current set.
     * The conformer is ASSUMED to have the same topology as the molecule
     * provided in the construction of the enumeration instance.
     * The set is initialized with that molecule.
     * @see beldetia.marvin.modelling.struc.Substructure3DSearch
     * @param mC the conformer to be added.
     * @return true if a new conformer has been added, or false if
     *          the conformer is already saved.
     */

    public boolean addConformer(Conformer mC	){
	return addConformer(mC.m,mC.coords,mC.energy);
    }

    /** For a single fragment, collects the coordinate sets obtained by
     * permuting the given coordinates along the self matches of the
     * molecule, keeping only the geometrically different ones.
     *
     * @param m the molecule with a single non-associated fragment
     * @param coord the coordinate array corresponding to the initial
     * coordinate set
     * @param involvedAtoms the atom indices preferred in the matching and
     * used for the superposition
     * @return the different coordinate sets, or null if coord is null or
     * there are too many matches
     *
     */

    public static double[][][] getFuseCoordinatePositions(Molecule m,double[][] coord,int[] involvedAtoms){

	if(coord==null) return (double[][][])null;

	if(CleanArgs.verboseLevel>0) CleanArgs.verbose("Enter getFuseCoordinatePositions.");

	double[][][] resCSet=(double[][][])null;
	Substructure3DSearch tSSS=new Substructure3DSearch();
	tSSS.setMolecules(m,m);
	tSSS.setHighPriorityQueryAtoms(involvedAtoms);
	tSSS.setIgnoreExactMatching(false);

	if(!tSSS.search()){
	    if(CleanArgs.verboseLevel>0) CleanArgs.verbose("Too many possibilities in Substructure3DSearch");
	    return (double[][][])null;
	}

	int nTry=tSSS.getResultCount();

	if(CleanArgs.verboseLevel>0) CleanArgs.verbose("Initial search is done in getFuseCoordinatePositions, found: "+nTry);

	// A single self match is the identity, so the input is the only position.
	if(nTry==1){
	    resCSet=new double[1][][];
	    resCSet[0]=coord;
	    return resCSet;
	}

	// More than 1000 self matches is treated as too costly, and null is returned like a failed
	// search.
	if(nTry>1000){
	    if(CleanArgs.verboseLevel>0) CleanArgs.verbose("Too many possibilities ("+nTry+") found Substructure3DSearch.");
	    return (double[][][])null;
	}

	Vector resCVect=new Vector();
	// the Geometry searcher

	Substructure3DSearch gSSS=new Substructure3DSearch();
	gSSS.setMolecules(m,m);
	gSSS.setIgnoreGeometryMatching(false,0.1);
	gSSS.setIgnoreExactMatching(false);
	gSSS.setQueryCoordinates(coord);

	resCVect.addElement(coord);


	for(int i=0;i<nTry;i++){
	    int[] tMatch=tSSS.getResult(i);
	    int[] fMatch=tMatch.clone();

	    // Only involvedAtoms are pinned to themselves in the frozen match; every other atom is
	    // left free (-1).
	    for(int j=0;j<fMatch.length;j++) fMatch[j]=-1;
	    for(int j=0;j<involvedAtoms.length;j++)
		fMatch[involvedAtoms[j]]=involvedAtoms[j];

	    boolean foundMatch=false;

	    double[][] nextCoord=new double[coord.length][coord[0].length];



	    // nextCoord is coord permuted along this self match, row j taking the coordinates of atom
	    // tMatch[j].
	    for(int j=0;j<coord.length;j++)
		nextCoord[j]=coord[tMatch[j]].clone();

	    JQuatFit	jQF=new JQuatFit(nextCoord);

	    gSSS.setQueryCoordinates(nextCoord);

	    // superpose on the involved atoms, then check the full geometry
	    int[][] match=new int[2][];
	    match[0]=involvedAtoms;
	    match[1]=involvedAtoms;
	    for(int j=0;j<resCVect.size();j++){
		// A fast superposition on involvedAtoms alone filters candidates; only those fitting below
		// 0.1 get the full geometric search.
		double fit=jQF.quatfit((double[][])resCVect.elementAt(j),match);
		foundMatch=(fit<0.1);
		if(foundMatch){
		    gSSS.setTarget(m);
		    gSSS.setTargetCoordinates((double[][])resCVect.elementAt(j));
		    gSSS.setFrozenMatch(fMatch);
		    foundMatch=gSSS.findFirst();
		    if(foundMatch) break;


		}
	    }

	    // A permutation that matches no stored position in either test is added, so each result
	    // differs from all earlier ones.
	    if(!foundMatch){

		int[] list=new int[involvedAtoms.length];
		for(int ia=0;ia<list.length;ia++){
		    list[ia]=tMatch[involvedAtoms[ia]];
		}

		if(CleanArgs.verboseLevel>1) CleanArgs.verbose("Adding new position.");

		resCVect.addElement(nextCoord);
	    }
	}
	resCSet=new double[resCVect.size()][][];
	for(int i=0;i<resCSet.length;i++){
	    resCSet[i]=(double[][])resCVect.elementAt(i);
	}
	if(CleanArgs.verboseLevel>0) CleanArgs.verbose("Leave getFuseCoordinatePositions.");
	return resCSet;
    }



    /** returns a default (increasing) index list of the specified length
     * in the form matchind
     * @param n the lenght of the array to be created
     */
    public static int[] defaultIndeces(int n){
	int[] indeces=new int[n];
	for(int i=0;i<n;i++) indeces[i]=i;
	return indeces;
    }



    /** gas constant values, used in the Boltzmann weighting
     */
    public final static double R_joule=8.314472; // Joule
    public final static double R_kcal=0.001987; // kcal/mol



}
