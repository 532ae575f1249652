package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet integrator that caps temperature after every step. It limits both the fastest
 * single atom and the overall system temperature to keep the run stable.
 */
public class StabilizedVelocityVerlet extends MDTools implements Integrator
{
    double[] a;
    double[] grad;
    double potenergy = 0.0;
    /**
     * This field hides any dt in MDTools, so base-class code sees a separate step-time value.
     */
    double dt = 1.0;

    ForceField ff = null;


    /** Creates a new instance of StabilizedVelocityVerlet */
    public StabilizedVelocityVerlet(Molecule mol, ForceField forcefield) throws MDException
    {
        super(mol);

        if (forcefield == null)
            throw new MDException("Force field must be initialized before intergrator called.");

        a = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        ff = forcefield;

        // Initialize gradient and acceleration
        for(int i=0; i < atomcount*3; i++)
            grad[i] = a[i] = 0.0;
    }

    /**
     * Sets the time of one simulation step.
     * @param femtosectimestep Time of dt step in femtoseconds.
     */
    public void setStepTime(double femtosectimestep)
    {
         // Unlike ProjectedVelocityVerlet, this setter accepts zero or negative values.
         dt = femtosectimestep;
    }

    /**
     * Get the potential energy of the system from the force field.
     * @return Potential energy.
     */
    public double getPotentialEnergy()
    {
        return potenergy;
    }


    class UpdateData implements java.util.Iterator
    {
        public boolean hasNext()
        {
            return true;
        }

        public Object next()
        {
            double tLimit = tt.getTargetTemperature();
            // A single atom may reach up to 100 times the target temperature before every velocity
            // is scaled down.
            double tMaxLimit = 100*tt.getTargetTemperature();
            double temp, maxtemp, scale;
            double maxMV2 = 0.0;

            // The function returns MDException in order to pass a Force Field related error message.
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:"+atomcount);
                Debug.debugstream.println("Next length:"+coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");

                for (int i=0; i<atomcount; i++) {
                    MolAtom matom = mdmol.getAtom(i);
                    double matommass = matom.getMass();
                    Debug.debugstream.println(i + ".\t" + matommass + "\t" +
                            coords[3*i] + "\t" + coords[3*i+1] + "\t" + coords[3*i+2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i=0; i<atomcount; i++) {

                    Debug.debugstream.println(i + ".\t" +
                            velocities[3*i] + "\t" + velocities[3*i+1] + "\t" +velocities[3*i+2]);
                }
                Debug.debugstream.println();
            }

            for(int i=0; i < atomcount*3; i++) {
                // This is a kick-drift ordering: first a half-kick from the old acceleration, then
                // a position update with the half-stepped velocity.
                velocities[i] = velocities[i] + a[i]*dt/2;
                coords[i] = coords[i] + velocities[i]*dt;
            }

            /////////////////////////////FORCE CALCULATED HERE///////////////////////////////////////////////////////////

            try {
                grad = ff.Force(coords);
                potenergy = ff.Energy(coords);
            } catch (MDException e) {
                // just to notify the caller about the Force Field related error.
                return e;
            }

            for (int i=0; i<atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                double atMV2 = 0.0;
                for (int j=0; j<3; j++) {
                    int idx = i*3 + j;
                    // The gradient is converted to acceleration in Angstrom/femtosecond^2, using
                    // the same factor as ProjectedVelocityVerlet.
                    a[idx] = -0.00041868*grad[idx]/matommass;
                    velocities[idx] = velocities[idx] + a[idx]*dt/2;
                    atMV2 += velocities[idx]*velocities[idx];
                }
                // This value is m times v squared for the atom, in mass times (Angstrom/fs)^2.
                // Only the maximum over all atoms is kept.
                atMV2 *= matommass;
                if (atMV2 > maxMV2)
                    maxMV2 = atMV2;
            }
            // temperature of the fastest atom
            maxtemp = maxMV2*4186.8/6.02214199E23/1.3806505e-23/3/0.00041868;
            temp = tt.getTemperature();

            if (maxtemp > tMaxLimit) {
                // Kinetic temperature grows with v squared, so velocities are scaled by the square
                // root of the ratio. For example, maxtemp four times the limit gives scale 0.5.
                scale = Math.sqrt(tMaxLimit/maxtemp);
                if ((Debug.debuglevel & 4) > 0) {
                    Debug.debugstream.println("Max temperature getting too high: " + maxtemp + "(" + tt.getTemperature() + ")");
                    Debug.debugstream.println("Scaling velocities by: " + scale);
                }
                for (int i=0; i<atomcount*3; i++) {
                    velocities[i] *= scale;
                    // The accelerations are scaled by the same factor, which shrinks the next
                    // half-kick as well.
                    a[i] *= scale;
                }
                if ((Debug.debuglevel & 4) > 0)
                    Debug.debugstream.println("New temperature is: " + getTemperature());
                // The temperature is recomputed so that the check below compares against the
                // already reduced velocities.
                temp = tt.getTemperature(); // calc. and store only one temperature value
            }
            // don't allow the temperature to go above the targetTemperature
            if (temp > tLimit) {
                scale = Math.sqrt(tLimit/temp);
                if ((Debug.debuglevel & 4) > 0){
                    Debug.debugstream.println("Temperature getting too high: " + temp + "(" +
                            tt.getTemperature() + ")");
                    Debug.debugstream.println("Scaling velocities by: " + scale);
                }
                for (int i=0; i<atomcount*3; i++) {
                    velocities[i] *= scale;
                    a[i] *= scale;
                }
                if ((Debug.debuglevel & 4) > 0)
                    Debug.debugstream.println("New temperature is: "+getTemperature());
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for(int i=0; i<atomcount; i++)
                    Debug.debugstream.println(i + ".\t" + a[i*3] + "\t" + a[i*3+1] + "\t" + a[i*3+2]);
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for(int i=0; i<atomcount; i++)
                    Debug.debugstream.println(i + ".\t" + coords[i*3] + "\t" + coords[i*3+1] + "\t" + coords[i*3+2]);
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for(int i=0; i<atomcount; i++)
                    Debug.debugstream.println(i + ".\t" + velocities[i*3] + "\t" + velocities[i*3+1] + "\t" + velocities[i*3+2]);
            }
            return null;
        }

        public void remove()
        {
            throw new java.lang.UnsupportedOperationException();
        }
    }

    /**
     * The function returning an Iterator object starts one iteration in the simulation
     * when next() method is called. The iterator returns null after that no errors occurred.
     * It could return an MDException object also containing the occured error message.
     * @return An Iterator object with next() and hasNext() methods.
     */
    public java.util.Iterator Update()
    {
        return new UpdateData();
    }

}
