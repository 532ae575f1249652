package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Molecular dynamics tools. It __can't__ handle multifragment molecules!
 * Atommasses shouldn't be equal zero!
 *
 * The molecular dynamics simulation settings can be set with an MDSettings object.
 * @see MDSettings
 *
 */

public class MDTools {
	/**
	 * Positions and velocities are stored flat as x,y,z per atom, so atom i occupies indices 3i to
	 * 3i+2.
	 */
	protected MDSettings settings = null;
	/* **************************
	 * Protected variables
	 */
	protected Molecule mdmol;
	int atomcount;
	final double coords[];
	final double velocities[];
	OldThermostat tt = null;

	/* **********************************************
	 * Protected temporary variables
	 */
	protected InternalCoordinateProjection icp = null;
	protected boolean useMassWeightedBMatrix = true;
	protected JLinAlg.Matrix matrixB = null;
	protected JLinAlg.Matrix massWeightedBMatrix = null;
	protected int[][] qfitpairs = null;
	protected double dt = 1.0;
	protected Stopper bMatStopper = null;
	protected Stopper mdStopper = null;
	protected Stopper projectionStopper = null;

        /* **************************
         * Private variables
         */
        private int degreesOfFreedom = 0;
	/**
	 * This constructor copies the coordinates from the molecule to the internal storage
	 * for fast operations.
	 *
	 * Molecule can't be null, empty or multifragment, and there shouldn't be any atom with zero mass!
	 */
	public MDTools(MDSettings settings, Molecule mol) throws MDException  {
	    this.settings = settings;
		if(mol==null || mol.isEmpty())
			throw new MDException("Molecule is empty.");
		if(mol.getFragCount()>1)
			throw new MDException("Can't handle multifragment molecules.");
		mdmol=mol;
		atomcount= mol.getAtomCount();
                // Starts at 3N. getProjectedVelocities lowers it by the rank of the projection and
                // by 6 when translation and rotation are removed.
                setDegreesOfFreedom(atomcount*3);
		coords = new double[atomcount*3];
		velocities = new double[atomcount*3];
		for (int i=0;i<atomcount; i++) {
			MolAtom matom=mdmol.getAtom(i);
			// Zero masses are rejected because the projection divides by mass, and the mass
			// weights would otherwise be zero.
			if (matom.getMass()==0)
				throw new MDException("Molecule is not valid. Atommass can't be zero!");
			coords[3*i]=matom.getX();
			coords[3*i+1]=matom.getY();
			coords[3*i+2]=matom.getZ();
		}
		// We should get rid of all existing velocities
		for (int i=0;i<velocities.length; i++)
			velocities[i]=0.0;
		// The thermostat gets the velocities array itself, so this array must never be reassigned,
		// only written into.
		tt = new OldThermostat(settings, mdmol, velocities);
		mdStopper = new Stopper(false, "MD Stopper");
		bMatStopper = new Stopper(false, "BMat Stopper");
		projectionStopper = new Stopper(false, "Projection Stopper");
	}
	/**
	 * Library method for setting the coordinates of the molecule.
	 * The length of the array must be atomcount * 3
	 */
	public void setCoordinates(double newcoords[]) throws MDException {
            if(newcoords==null)
		    throw new MDException("New coordinate array is null.");
	    if(coords.length!=newcoords.length)
		    throw new MDException("New coordinate array dimension is incompatible with the current molecule.");
	    // Updates both the internal copy and the atoms of the molecule.
	    System.arraycopy(newcoords, 0, coords, 0, newcoords.length);
            for(int i=0; i<atomcount; i++){
                MolAtom matom=mdmol.getAtom(i);
                matom.setXYZ(newcoords[i*3], newcoords[i*3+1], newcoords[i*3+2]);
            }
	}
        /**
         * This method stores the given coordinate array in the atoms
         * of the given molecule.
         * If the molecule and the coordinatearray doesn't contain the same number
         * of atoms, then an exception occurs.
         */
        public void storeCoordinates(Molecule m, double []d) throws MDException {
            if(d==null)
                throw new MDException("New coordinate array is null.");
            if(m==null)
                throw new MDException("Molecule parameter is null.");
            if(m.getAtomCount()*3!=d.length)
                throw new MDException("New coordinate array dimension is incompatible with the parameter molecule.");
            int ac=m.getAtomCount();
            for(int i=0; i<ac; i++){
                m.getAtom(i).setXYZ(d[3*i],d[3*i+1],d[3*i+2]);
            }
        }
	public void centerCoordinates() {
		// atomcount is at least 1 after construction, so the averages never divide by zero. Only
		// the internal copy is shifted, not the atoms.
		if (coords==null || coords.length==0)
			return;
		double avgx=0;
		double avgy=0;
		double avgz=0;

		for (int i=0;i<atomcount; i++) {
			avgx+=coords[i*3];
			avgy+=coords[i*3+1];
			avgz+=coords[i*3+2];
		}
		avgx/=atomcount;
		avgy/=atomcount;
		avgz/=atomcount;
		for (int i=0;i<atomcount; i++) {
			coords[i*3]-=avgx;
			coords[i*3+1]-=avgy;
			coords[i*3+2]-=avgz;
		}
	}

	/**
	 * Library method for setting the velocities of the atoms.
	 * The length of the array must be atomcount * 3
	 */
	public void setVelocities(double newvelocities[]) throws MDException {
            if(newvelocities==null)
	        throw new MDException("Velocity array is null.");
	    if(velocities.length!=newvelocities.length)
		throw new MDException("New velocity array dimension is incompatible.");
	    // Project out the cooled degrees of freedom; an active thermostat
	    // then rescales the velocities.
	    double[] tmpVelocities = newvelocities;
	    // Projection also resets the degree-of-freedom count before the thermostat uses it.
	    if (settings.isCoolInternals() || settings.isCoolTranslationRotation()) {
		tmpVelocities = getProjectedVelocities(newvelocities);
	    }


	    System.arraycopy(tmpVelocities, 0, velocities, 0, atomcount*3);
	    // A thermostat index of 0 leaves the velocities unscaled.
	    if(settings.getThermostat()>0)
		tt.scaleTemperature(velocities, getDegreesOfFreedom());
	}
	public void setInitialVelocities() throws MDException {
		tt.setInitialVelocities();
	}
	public double getRealTemperature() {
		return tt.getRealTemperature(velocities, getDegreesOfFreedom());
	}
	public double getTemperature() {
		return tt.getTemperature();
	}
	//
	// Auxiliary methods
	/**
	 * Removes the internal (bond length) and/or the translation-rotation
	 * components of the velocities, according to the settings,
	 * and updates the number of degrees of freedom.
	 * If translation-rotation is removed, the kinetic energy is
	 * renormalized to its original value.
	 * @return the projected velocities.
	 */
	protected double[] getProjectedVelocities(double[] velocities) {
		int nDeg = atomcount*3;
		double origEKin = getKineticEnergy(velocities);
		boolean internalProjection = settings.isCoolInternals();
		boolean translationRotationProjection = settings.isCoolTranslationRotation();
		if (!internalProjection && !translationRotationProjection) {
                    setDegreesOfFreedom(nDeg);
		    return velocities;
		}
		double[] newvelocities = null;
		if ((Debug.debuglevel&2)>0) Debug.debugstream.println("Temperature at entering projection: "+tt.getTemperature(velocities));

		// Identity pairing, where atom i is fitted onto atom i. It is built once and reused.
		if (qfitpairs==null) {
			qfitpairs = new int[2][atomcount];
			for (int i=0; i<atomcount; i++)  {
				qfitpairs[0][i] = i;
				qfitpairs[1][i] = i;
			}
		}
		if(internalProjection) {
		    if (icp == null)	icp = new InternalCoordinateProjection(mdmol);
		    bMatStopper.start();
		    matrixB = icp.calculateBondLengthB(coords);
		    bMatStopper.stop();

		    projectionStopper.start();
		    if (useMassWeightedBMatrix) {
			    // This matrix is allocated once and reused, which assumes the B matrix shape stays
			    // the same between calls.
			    if (massWeightedBMatrix == null) massWeightedBMatrix = new JLinAlg.Matrix(matrixB.nRows, matrixB.nCols);
			    double[] mVec = new double[velocities.length];
			    for(int i=0; i<mdmol.getAtomCount(); i++) {
			    for(int  j=0; j<3; j++) {
				    // Holds the inverse mass per Cartesian component. For example, a mass of 12
				    // gives 1/12 three times.
				    mVec[i*3+j]= 1.0 / mdmol.getAtom(i).getMass();
			    }}

			    for(int i=0; i< matrixB.nRows; i++) {
				    int rShft = matrixB.rowIndex(i);
				    for(int j=0; j<mVec.length; j++) {
					    massWeightedBMatrix.aVec[rShft+j] = matrixB.aVec[rShft+j]*mVec[j];
				    }
			    }

			    newvelocities = JLinAlg.VectCopy(velocities, newvelocities);
			    // Dividing by inverse mass gives momenta, and multiplying back afterwards returns
			    // velocities.
			    for(int i=0; i<newvelocities.length; i++) newvelocities[i] /= mVec[i];
			    newvelocities = icp.projectVelocities(massWeightedBMatrix, newvelocities);
			    for(int i=0; i<newvelocities.length; i++)  newvelocities[i] *= mVec[i];
		    } else {
			    double[] mVec = new double[velocities.length];
			    for(int i=0; i<mdmol.getAtomCount(); i++) {
			    for(int  j=0; j<3; j++) {
				    mVec[i*3+j]= mdmol.getAtom(i).getMass();
			    }}
			    newvelocities = JLinAlg.VectCopy(velocities, newvelocities);
			    for(int i=0; i<newvelocities.length; i++) newvelocities[i] *= mVec[i];

			    newvelocities = icp.projectVelocities(matrixB, newvelocities);
			    for(int i=0; i<newvelocities.length; i++) newvelocities[i] /= mVec[i];
		    }
 		    projectionStopper.stop();
		    if ((Debug.debuglevel&2)>0) Debug.debugstream.println("Temperature of internal projection: "+tt.getTemperature(newvelocities));
		    // The projection returns the component along the bonds. Subtracting it keeps only the
		    // part orthogonal to the bond constraints.
		    for(int i=0; i< atomcount*3; i++) newvelocities[i] = velocities[i]-newvelocities[i];
		    if ((Debug.debuglevel&2)>0) Debug.debugstream.println("Temperature after removal projection: "+tt.getTemperature(newvelocities));
		    nDeg -= icp.getProjectionRank();
		    if(!translationRotationProjection){
                        setDegreesOfFreedom(nDeg);
			return newvelocities;
		    }
		}
		if(newvelocities==null)
			newvelocities = JLinAlg.VectCopy(velocities);
		// Now create a three-dimensional structure with coordinates
		// in order to calculate the projection
		double[][] refcoords = new double[atomcount][3];
		double[][] newcoords = new double[atomcount][3];
		double[][] fitcoords = new double[atomcount][3];
		// Create the reference coordinates and the ones displaced by the velocity
		for (int i=0; i<atomcount;i++ ) {
			refcoords[i][0]=coords[i*3];
			refcoords[i][1]=coords[i*3+1];
			refcoords[i][2]=coords[i*3+2];

			// Displace the reference coordinates by velocity * dt
			newcoords[i][0] = refcoords[i][0]+newvelocities[i*3]*dt;
			newcoords[i][1] = refcoords[i][1]+newvelocities[i*3+1]*dt;
			newcoords[i][2] = refcoords[i][2]+newvelocities[i*3+2]*dt;

			fitcoords[i][0] = newcoords[i][0];
			fitcoords[i][1] = newcoords[i][1];
			fitcoords[i][2] = newcoords[i][2];
		}
		// now we have the starting and endcoordinates + arrays for the QFit tool
		JQuatFit qfr = new JQuatFit(refcoords);
		double[] mWeight = new double[mdmol.getAtomCount()];
		for(int i=0; i< mWeight.length; i++) {
			mWeight[i] = mdmol.getAtom(i).getMass();
			mWeight[i]*=mWeight[i]; // fit weights are the squared masses
		}
		// The fit moves fitcoords onto refcoords by rigid motion. The difference from newcoords
		// over dt is the translation and rotation part of the velocity.
		qfr.quatfit(fitcoords, mWeight, qfitpairs);

		// Now we subtract the difference from the proposed velocity, since the
		// quaternion fit reduces the rotation+translation component form the original
		// test parameter, the result of which we get the velocity orthogonal to tr+rot
		double[][] transvelo = new double[atomcount][3];
		for (int i=0; i<atomcount; i++) {
			transvelo[i][0] = (newcoords[i][0]-fitcoords[i][0])/dt;
			transvelo[i][1] = (newcoords[i][1]-fitcoords[i][1])/dt;
			transvelo[i][2] = (newcoords[i][2]-fitcoords[i][2])/dt;

			newvelocities[i*3] -= transvelo[i][0];
			newvelocities[i*3+1] -= transvelo[i][1];
			newvelocities[i*3+2] -= transvelo[i][2];

		}
		if ((Debug.debuglevel&2)>0) Debug.debugstream.println("Temperature after tr-rot removal: "+tt.getTemperature(newvelocities));
		// Six assumes a nonlinear molecule with three translations and three rotations.
		nDeg -= 6;
                setDegreesOfFreedom(nDeg);
		// Renormalize the energy back to its original value
		// This puts the energy of the cooled d.o.f. into the other d.o.f.
		double newEKin = getKineticEnergy(newvelocities);
		// The check skips rescaling when every velocity has been removed, which avoids division by
		// zero. For example, an original kinetic energy of 4 over a new one of 2 gives a factor of
		// the square root of 2 applied to the velocities.
		if(newEKin>0.0){
		    double scale = Math.sqrt(origEKin/newEKin);
		    JLinAlg.VectScale(newvelocities, scale, newvelocities);
		}
		return newvelocities;
	}

	/**
	 * Library method for retrieving the coordinates
	 * The length of the array is atomcount * 3
	 */
	public double[] getCoordinates() {
		// The internal array is returned directly, so changes made by the caller alter the state
		// without updating the atoms.
		return coords;
	}
	/**
	 * Library method for getting the velocities - described in setVelocities()
	 * The length of the array is atomcount * 3
	 */
	public double[] getVelocities() {
		return velocities;
	}

	public double getKineticEnergy() {
		return tt.getKineticEnergy();
	}
	public double getKineticEnergy(double vels[]) {
		return tt.getKineticEnergy(vels);
	}
	/**
	 * Time spent in projection step.
	 * @see getProjectedVelocities
	 */
	public long getProjectionTime() {
		return projectionStopper.getElapsedTime();
	}
	/**
	 * Time spent in creating the B-Matrix.
	 * @see getProjectedVelocities
	 */
	public long getBMatrixTime() {
		return bMatStopper.getElapsedTime();
	}
	/**
	 * Time spent in molecular dynamics simulation.
	 */
	public long getMdTime() {
		return mdStopper.getElapsedTime();
	}

    /**
     * @return Returns the degreesOfFreedom.
     */
    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }
    /**
     * @param degreesOfFreedom The degreesOfFreedom to set.
     */
    private void setDegreesOfFreedom(int degreesOfFreedom) {
        this.degreesOfFreedom = degreesOfFreedom;
    }
}
