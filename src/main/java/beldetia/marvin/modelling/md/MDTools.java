package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Implements the assist methods for MD intergrator algorithms (e.g. calculates
 * temperature).
 */
public class MDTools
{
	/* Molecule related variables */
	Molecule mdmol; // the molecule to model on
	int atomcount;

	/* Coordinate and velocity related variables */
	final double[] coords;
	final double[] velocities;

	/* Thermostat */
	Thermostat tt = null;

   /* These variables are initialized by setter methods */
   protected boolean internalProjection = false;
   protected boolean translationRotationProjection = false;
   protected boolean virtualResistance = false;
   protected double resistanceCoeff = 0;
   protected InternalCoordinateProjection icp = null;
   protected boolean activeTermostat = false;
   protected boolean useMassWeightedBMatrix = true;
   protected JLinAlg.Matrix matrixB =null;
   protected JLinAlg.Matrix massWeightedBMatrix = null;
   protected int[][] qfitpairs = null;

   /* Step time in format [femtosec]. */
   protected double dt = 1.0;
   
   protected Stopper bMatStopper = null;
   protected Stopper mdStopper = null;
   protected Stopper projectionStopper = null;
   
	
	/**
	 * Creates the necessary structures for MD. Molecule should not contain null
	 * mass atoms.
	 * 
	 * @param mol
	 *            Molecule object to be modelled
	 * @throws MDException
	 *             Null or empty molecule
	 */
	public MDTools(Molecule mol) throws MDException
	{
		// Every later array is sized from the atom count, so an empty molecule is refused here.
		if (mol == null || mol.isEmpty())
		{
			throw new MDException("Molecule is empty.");
		}

		if (mol.getFragCount() > 1)
		{
			throw new MDException("Can't handle multifragment molecules.");
		}

		mdmol = mol;
		atomcount = mol.getAtomCount();
		coords = new double[atomcount * 3];
		velocities = new double[atomcount * 3];

		MolAtom matom;
		for (int i = 0; i < atomcount; i++)
		{
			matom = mdmol.getAtom(i);
			// Atom masses are later used as divisors, both in the acceleration and in the
			// inverse-mass vector of the projection.
			if (matom.getMass() == 0)
			{
				throw new MDException(
						"Molecule is not valid. Atommass can't be zero!");
			}

			coords[3 * i] = matom.getX();
			coords[3 * i + 1] = matom.getY();
			coords[3 * i + 2] = matom.getZ();
		}

		for (int i = 0; i < velocities.length; i++)
		{
			velocities[i] = 0.0;
		}

		// The thermostat gets this same velocity array, so setTemperature and scaling act directly
		// on velocities.
		tt = new Thermostat(mdmol, velocities);

		mdStopper = new Stopper(false, "MD Stopper");
		bMatStopper = new Stopper(false, "BMat Stopper");
		projectionStopper = new Stopper(false, "Projection Stopper");
	}

	/* --- Velocity and coordinate methods --- */

	/**
	 * Sets new atom coordinates on molecule defined in the constructor.
	 * 
	 * @param newcoords
	 *            new coordinates
	 * @throws MDException
	 *             null coordinate or dimension mismatch
	 */
	public void setCoordinates(double[] newcoords) throws MDException
	{
		MolAtom matom;
		if (newcoords == null)
		{
			throw new MDException("New coordinate array is null.");
		}
		// Exact length match keeps the 3 values per atom layout. The molecule atoms are updated
		// along with the internal array.
		if (coords.length != newcoords.length)
		{
			throw new MDException("New coordinate array dimension"
					+ " is incompatible with the current molecule.");
		}

		System.arraycopy(newcoords, 0, coords, 0, newcoords.length);

		for (int i = 0; i < atomcount; i++)
		{
			matom = mdmol.getAtom(i);
			matom.setXYZ(newcoords[3 * i], newcoords[3 * i + 1], newcoords[3 * i + 2]);
		}
	}

	public void storeCoordinates(Molecule m, double[] d) throws MDException
	{
		if (d == null)
		{
			throw new MDException("New coordinate array is null.");
		}
		if (m == null)
		{
			throw new MDException("Molecule parameter is null.");
		}
		// Only this length check ties d to m; the molecule's own coordinates are overwritten in
		// place.
		if (m.getAtomCount() * 3 != d.length)
		{
			throw new MDException("New coordinate array dimension"
					+ " is incompatible with the parameter molecule.");
		}

		int ac = m.getAtomCount();
		for (int i = 0; i < ac; ++i)
		{
			m.getAtom(i).setXYZ(d[3 * i], d[3 * i + 1], d[3 * i + 2]);
		}
	}

	public void centerCoordinates()
	{
		double avgx, avgy, avgz;

		// Subtracts the geometric mean (no mass weighting). Example: x values 1 and 3 have a mean
		// of 2, so they become -1 and 1. Molecule atoms are not updated.
		if ((coords == null) || (coords.length == 0))
			return;

		avgx = avgy = avgz = 0.0;
		for (int i = 0; i < atomcount; ++i)
		{
			avgx += coords[i * 3];
			avgy += coords[i * 3 + 1];
			avgz += coords[i * 3 + 2];
		}
		avgx /= atomcount;
		avgy /= atomcount;
		avgz /= atomcount;

		for (int i = 0; i < atomcount; ++i)
		{
			coords[i * 3] -= avgx;
			coords[i * 3 + 1] -= avgy;
			coords[i * 3 + 2] -= avgz;
		}
	}

	/**
	 * Stores new velocities to MDTools object. The
	 * 'newvelocities' parameter should be given in angstrom/femtosecond format.
	 * 
	 * @param newvelocities
	 *            new velocities
	 * @throws MDException
	 *             null or dimension mismatch
	 */
	public void setVelocities(double[] newvelocities) throws MDException
	{
		if (newvelocities == null)
		{
			throw new MDException("Velocity array is null.");
		}

		if (velocities.length != newvelocities.length)
		{
			throw new MDException("New velocity array dimension"
					+ " is incompatible.");
		}

		// Without projection the caller's array is copied in, never kept by reference.
		double tmpVelocities[] = newvelocities;

		if (internalProjection || translationRotationProjection)
		{
			tmpVelocities = getProjectedVelocities(newvelocities);
		}

		System.arraycopy(tmpVelocities, 0, velocities, 0, atomcount * 3);

		// Scaling happens after projection, so the thermostat sees the velocities with the removed
		// components already gone.
		if (activeTermostat)
		{
			tt.scaleTemperature(velocities);
		}
	}

	/**
	 * Sets the temperature of the actual velocities through the thermostat.
	 * 
	 * @param temperature
	 *            [K]
	 * @throws MDException
	 */
	public void setTemperature(double temperature) throws MDException
	{
		tt.setTemperature(temperature);
	} // setTemperature

	/**
	 * Returns the temperature calculated by the thermostat from the actual
	 * velocities.
	 * 
	 * @return the temperature [K]
	 */
	public double getTemperature()
	{
		return tt.getTemperature();
	}

	protected double[] getProjectedVelocities(double[] velocities)
	{
		if (!internalProjection && !translationRotationProjection) return(velocities);
		
		double[] newvelocities = null; 
		
		if ((Debug.debuglevel & 2) > 0)
		{
			Debug.debugstream.println("Temperature at entering projection: " + tt.getTemperature(
					velocities));
		}

		// Built once and reused: every atom is paired with itself for the quaternion fit.
		if (qfitpairs == null)
		{
			qfitpairs = new int[2][atomcount];

			for (int i = 0; i < atomcount; i++)
			{
				qfitpairs[0][i] = i;
				qfitpairs[1][i] = i;
			}
		}

		if (internalProjection)
		{
			if (icp == null)
			{
				icp = new InternalCoordinateProjection(mdmol);
			}
         
			bMatStopper.start();
			matrixB = icp.calculateBondLengthB(coords);
			bMatStopper.stop();

         projectionStopper.start();
			if (useMassWeightedBMatrix)
			{
				if (massWeightedBMatrix == null)
				{
					massWeightedBMatrix = new JLinAlg.Matrix(matrixB.nRows, matrixB.nCols);
				}

				// Inverse masses. Velocities are divided by these before projecting with the
				// mass-weighted B matrix and multiplied back afterwards.
				double[] mVec = new double[velocities.length];
				for (int i = 0; i < mdmol.getAtomCount(); i++)
				{
					for (int j = 0; j < 3; j++)
					{
						mVec[i * 3 + j] = 1.0 / mdmol.getAtom(i).getMass();
					}
				}

				for (int i = 0; i < matrixB.nRows; i++)
				{
					int rShft = matrixB.rowIndex(i);
					for (int j = 0; j < mVec.length; j++)
					{
						massWeightedBMatrix.aVec[rShft + j] = matrixB.aVec[rShft + j] * mVec[j];
					}
				}

				newvelocities = JLinAlg.VectCopy(velocities, newvelocities);
				for (int i = 0; i < newvelocities.length; i++)
				{
					newvelocities[i] /= mVec[i];
				}

				newvelocities = icp.projectVelocities(massWeightedBMatrix, newvelocities);
				for (int i = 0; i < newvelocities.length; i++)
				{
					newvelocities[i] *= mVec[i];
				}
			}
			else
			{
				double[] mVec = new double[velocities.length];
				for (int i = 0; i < mdmol.getAtomCount(); i++)
				{
					for (int j = 0; j < 3; j++)
					{
						// This branch uses plain masses, so it multiplies first and divides after,
						// the reverse of the mass-weighted branch.
						mVec[i * 3 + j] = mdmol.getAtom(i).getMass();
					}
				}

				newvelocities = JLinAlg.VectCopy(velocities, newvelocities);
				for (int i = 0; i < newvelocities.length; i++)
				{
					newvelocities[i] *= mVec[i];
				}

				newvelocities = icp.projectVelocities(matrixB, newvelocities);
				for (int i = 0; i < newvelocities.length; i++)
				{
					newvelocities[i] /= mVec[i];
				}
			}
         projectionStopper.stop();
			if ((Debug.debuglevel & 2) > 0)
			{
				Debug.debugstream.println("Temperature of internal projection: " + tt.getTemperature(
						newvelocities));
			}
			
			// The projection gives the bond-length component. Subtracting it keeps only the motion
			// that leaves those internal coordinates unchanged.
			for (int i = 0; i < atomcount * 3; i++)
			{
				newvelocities[i] = velocities[i] - newvelocities[i];
			}
			
			if ((Debug.debuglevel & 2) > 0)
			{
				Debug.debugstream.println("Temperature after removal projection: " + tt.getTemperature(
						newvelocities));
			}

			// When only the internal projection is on, the translation-rotation fit is skipped.
			if (!translationRotationProjection)
			{
				return(newvelocities);
			}
		}
		
		if (newvelocities == null)
		{
			newvelocities = JLinAlg.VectCopy(velocities);
		}
		
		double[][] refcoords = new double[atomcount][3];
		double newcoords[][] = new double[atomcount][3];
		double fitcoords[][] = new double[atomcount][3];

		for (int i = 0; i < atomcount; i++)
		{
			refcoords[i][0] = coords[i * 3];
			refcoords[i][1] = coords[i * 3 + 1];
			refcoords[i][2] = coords[i * 3 + 2];

			// Coordinates are moved one step ahead with the current velocities so the fit can
			// measure the rigid displacement.
			newcoords[i][0] = refcoords[i][0] + newvelocities[i * 3] * dt;
			newcoords[i][1] = refcoords[i][1] + newvelocities[i * 3 + 1] * dt;
			newcoords[i][2] = refcoords[i][2] + newvelocities[i * 3 + 2] * dt;

			fitcoords[i][0] = newcoords[i][0];
			fitcoords[i][1] = newcoords[i][1];
			fitcoords[i][2] = newcoords[i][2];
		}

		JQuatFit qfr = new JQuatFit(refcoords);
		double[] mWeight = new double[mdmol.getAtomCount()];
		for (int i = 0; i < mWeight.length; i++)
		{
			mWeight[i] = mdmol.getAtom(i).getMass();
			// Fit weights are squared atom masses.
			mWeight[i] *= mWeight[i];
		}

		// fitcoords is changed in place. Its difference from newcoords, divided by dt, is the
		// velocity part removed below.
		qfr.quatfit(fitcoords, mWeight, qfitpairs);

		double[][] transvelo = new double[atomcount][3];
		for (int i = 0; i < atomcount; i++)
		{
			transvelo[i][0] = (newcoords[i][0] - fitcoords[i][0]) / dt;
			transvelo[i][1] = (newcoords[i][1] - fitcoords[i][1]) / dt;
			transvelo[i][2] = (newcoords[i][2] - fitcoords[i][2]) / dt;

			newvelocities[i * 3] -= transvelo[i][0];
			newvelocities[i * 3 + 1] -= transvelo[i][1];
			newvelocities[i * 3 + 2] -= transvelo[i][2];
		}
		
		if ((Debug.debuglevel & 2) > 0)
		{
			Debug.debugstream.println("Temperature after tr-rot removal: " + tt.getTemperature(
					newvelocities));
		}

		return (newvelocities);
	}
	
	/**
	 * Returns "coords" field.
	 * 
	 * @return "coords" field
	 */
	public double[] getCoordinates()
	{
		// The live internal array is returned, so changes made by the caller affect the
		// simulation.
		return coords;
	}

	/**
	 * Returns "velocities" field.
	 * 
	 * @return "velocities" field
	 */
	public double[] getVelocities()
	{
		return velocities;
	} // getVelocities


	/**
	 * Returns the kinetic energy of the actual velocities, calculated by the
	 * thermostat.
	 * 
	 * @return the calculated kinetic energy
	 */
	public double getKineticEnergy()
	{
		return tt.getKineticEnergy();
	}

   /**
    * Turns on or off constant temperature thermostat.
    * 
    * @param activeTermostat
    *            True if constant temperature thermostat is on
    * @param strength
    *            thermostat strength; applied only if it is in (0, 1]
    */
   public void setActiveTermostat(boolean activeTermostat, double strength)
   {
      this.activeTermostat = activeTermostat;

      // Strength outside (0, 1] is ignored, and the previous strength is kept.
      if (activeTermostat && strength > 0.0 && strength <= 1.0)
      {
         tt.setStrength(strength);
      }
   }
   
   /**
    * Turns on or off internal coordinate projection of velocities.
    * 
    * @param internalProjection
    */
   public void setInternalProjection(boolean internalProjection)
   {
      this.internalProjection = internalProjection;
   }

   /**
    * Turns on or off translation-rotational projection of velocities.
    * 
    * @param translationRotationProjection
    */
   public void setTranslationRotationProjection(boolean translationRotationProjection)
   {
      this.translationRotationProjection = translationRotationProjection;
   }

   /**
    * Sets 'virtual resistance' flag and its coefficient.
    * 
    * @param virtualResistance
    * @param resistanceCoeff
    *            resistance coefficient
    */
   public void setVirtualResistance(boolean virtualResistance, double resistanceCoeff)
   {
      // The flag and coefficient are only stored here; nothing in this class reads them.
      this.virtualResistance = virtualResistance;
      this.resistanceCoeff = resistanceCoeff;
   }
   
   /**
    * Returns the elapsed time of velocity projection.
    * 
    * @return projection time
    */
   public long getProjectionTime()
   {
      return projectionStopper.getElapsedTime();
   }

   /**
    * Returns the elapsed time of BMatrix generation.
    * 
    * @return BMatrix generation time
    */
   public long getBMatrixTime()
   {
      return bMatStopper.getElapsedTime();
   }

   /**
    * Returns the elapsed time of all previous MD steps.
    * 
    * @return time of MD steps
    */
   public long getMdTime()
   {
      return mdStopper.getElapsedTime();
   }
	
} // class MDTools
