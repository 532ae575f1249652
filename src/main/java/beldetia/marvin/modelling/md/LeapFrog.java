package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Implementation of the leap frog integration algorithm.
 */

public class LeapFrog extends MDTools implements Integrator 
{
   /* Force field related variables */
   double potenergy = 0.0;
   ForceField ff = null;

   /* Coordinate and velocity related variables */
   double[] v_prev; // velocity array of previous step
   double[] a; // acceleration array
   double[] grad;      // force field sets it

   /**
    * Step time in format [femtosec].
    */
   double dt = 1.0;
   
   /**
    * Class constructor of leap frog algorithm.
    * 
    * @param mol Molecule object to be modelled
    * @param forcefield {@link ForceField} object
    * @throws MDException
    */

   public LeapFrog(Molecule mol, ForceField forcefield) throws MDException 
   {
      super(mol);

      // Checked after super() because Java requires the superclass constructor call to come first.
      if (forcefield == null)
      {
         throw new MDException("Force field must be initialized before intergrator called.");
      }

      // All per-coordinate arrays hold x, y, z for each atom in turn, so atom i uses indices 3i to
      // 3i+2.
      a = new double[atomcount * 3];
      grad = new double[atomcount * 3];
      v_prev = new double[atomcount * 3];

      ff = forcefield;

      for (int i = 0; i < atomcount * 3; i++) // init arrays to zero
      {
         grad[i] = 0.0; // Force field will initialize 'grad'!
         v_prev[i] = 0.0;
         a[i] = 0.0;
      }

   } // LeapFrog


   /**
    * Sets time step. The 'femtosectimestep' parameter should be positive.
    * @param femtosectimestep time step [fs]
    * @throws MDException
    */

   public void setStepTime(double femtosectimestep) throws MDException {
      // Zero and negative values are rejected, and dt keeps its previous value.
      if (femtosectimestep <= 0.0)
      {
         throw new MDException("Time step should be positive.");
      }
      
      dt = femtosectimestep;

   } // setStepTime
   


   /**
    * Calls {@link MDTools#setTemperature}, then copies the scaled
	* {@link #velocities} to the previous step velocities.
	* @param temperature Temperature [K]
	*/
	@Override
	public void setTemperature(double temperature) throws MDException 
	{
		super.setTemperature(temperature);

		// v_prev is the integrator's actual velocity state, so without this copy the next step
		// would ignore the new temperature.
		System.arraycopy(velocities, 0, v_prev, 0, velocities.length);
	
		if ((Debug.debuglevel & 4) > 0)
		{
			Debug.debugstream.println("Temperature position update");
		}
		
	}   



   /**
    * Returns the last calculated potential energy.
    * @return the last calculated potential energy
    */

   public double getPotentialEnergy() 
   {
      return potenergy;
   } // getPotentialEnergy


   /**
    * Iterator whose every next() advances the system by one leap-frog step; it never runs out, so
    * the caller decides when to stop.
    */
   class UpdateData implements Iterator
   {
      public boolean hasNext()
      {
         return true;
      }
      
      public Object next()
      {
         if ((Debug.debuglevel & 1) > 0)
         {
            Debug.debugstream.println("NEXT MD step...");
            Debug.debugstream.println("Next atomcount:" + atomcount);
            Debug.debugstream.println("Next length:" + coords.length);
            Debug.debugstream.println("Step time: " + dt + " fs");
            Debug.debugstream.println("Coordinates (x y z) Angstrom");

            for (int i = 0; i < atomcount; i++)
            {
               MolAtom matom = mdmol.getAtom(i);
               double matommass = matom.getMass();
               Debug.debugstream.println(i + ".\t" + matommass + '\t' +
                     coords[i * 3] + '\t' +
                     coords[i * 3 + 1] + '\t' +
                     coords[i * 3 + 2]);
            }

            Debug.debugstream.println();
            Debug.debugstream.println("Next coordinates (x y z) Angstrom");
            Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");

            for (int i = 0; i < atomcount; i++)
            {
               Debug.debugstream.println(i + ".\t" + 
                     velocities[i * 3] + '\t' +
                     velocities[i * 3 + 1] + '\t' +
                     velocities[i * 3 + 2]);
            }

            Debug.debugstream.println();
         }

         try
         {
            // Force and energy come from the same coordinates before any atom moves, so the whole
            // step uses one consistent gradient. grad is replaced by the array the force field
            // returns.
            grad = ff.Force(coords);
            potenergy = ff.Energy(coords);
         }
         catch(MDException mde)
         {
            // On a force-field failure the exception is returned rather than thrown, and
            // coordinates, velocities and v_prev stay as they were. A null return means the step
            // succeeded.
            return mde;
         }

         for (int i = 0; i < atomcount; i++) 
         {
            int idx;
            MolAtom matom = mdmol.getAtom(i);
            double matommass = matom.getMass();

            // Updates accelerations, velocities and coordinates of the atom

			for (int j = 0; j < 3; j++)
			{
				idx = i * 3 + j;

				// Acceleration points against the gradient and scales with the inverse atom mass;
				// mass is never zero, as the MDTools constructor rejects such atoms.
				a[idx] = -0.00041868 * grad[idx] / matommass;

				// v is the half-step velocity. For example, with v_prev = 0.1, a = 0.02 and dt =
				// 1, v = 0.12.
				double v = v_prev[idx] + a[idx] * dt;
				// The reported velocity is the mean of the two half-step velocities, so it belongs
				// to the current step: (0.12 + 0.1) / 2 = 0.11.
				velocities[idx] = (v + v_prev[idx]) / 2.0;
				// The position moves by the new half-step velocity, not the averaged one: with the
				// numbers above, x grows by 0.12.
				coords[idx] = coords[idx] + v * dt;

				// Must come after the velocity and coordinate updates, which still need the old
				// v_prev.
				v_prev[idx] = v;
			}

         } // for: update every atom


         if ((Debug.debuglevel & 1) > 0)
         {
            Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");

            for (int i = 0; i < atomcount; i++)
            {
               Debug.debugstream.println(i + ".\t" +
                     a[i * 3] + '\t' +
                     a[i * 3 + 1] + '\t' +
                     a[i * 3 + 2]);
            }

            Debug.debugstream.println();
         }

         if ((Debug.debuglevel & 2) > 0)
         {
            Debug.debugstream.println("After MD step...");
            Debug.debugstream.println("Coordinates (x y z) Angstrom");

            for (int i = 0; i < atomcount; i++)
            {
               Debug.debugstream.println(i + ".\t" +
                     coords[i * 3] + '\t' +
                     coords[i * 3 + 1] + '\t' +
                     coords[i * 3 + 2]);
            }

            Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");

            for (int i = 0; i < atomcount; i++)
            {
               Debug.debugstream.println(i + ".\t" + 
                     velocities[i * 3] + '\t' +
                     velocities[i * 3 + 1] + '\t' +
                     velocities[i * 3 + 2]);
            }
         }

         return null;
      }
      
      public void remove()
      {
         throw new java.lang.UnsupportedOperationException();
      }
      
   }

   /** {@inheritDoc} */
   public Iterator Update()
   {
      // Each call returns a fresh iterator, but all of them share and change this integrator's
      // arrays.
      return new UpdateData();
   }


} // class LeapFrog
