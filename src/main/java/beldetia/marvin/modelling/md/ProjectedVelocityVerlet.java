package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet integrator that can split the force-field gradient into constrained and
 * unconstrained parts, and that projects the velocities before each thermostat step.
 */
public class ProjectedVelocityVerlet extends MDTools implements Integrator
{
    double[] a;
    double[] grad;
    double potenergy = 0.0;

    double accelScale = 1.0;

    ForceField ff = null;


    /** Creates a new instance of ProjectedVelocityVerlet */
    public ProjectedVelocityVerlet(Molecule mol, ForceField forcefield) throws MDException
    {
        super(mol);

        if (forcefield == null)
            throw new MDException("Force field must be initialized before intergrator called.");

        setActiveTermostat(true, 1.0);
        setTranslationRotationProjection(true);
        setInternalProjection(true);

        a = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        ff = forcefield;

        // Initialize gradient and acceleration before projection
        for(int i=0; i < atomcount*3; i++)
            grad[i] = a[i] = 0.0;

        // Internal coordinates are manually initialized
        // Projection calls will be handled by the integrator
        icp = new InternalCoordinateProjection(mol);
    }


    /**
     * Sets the time of one simulation step.
     * @param femtosectimestep Time of dt step in femtoseconds.
     */
    public void setStepTime(double femtosectimestep) throws MDException
    {
        if(femtosectimestep <= 0.0)
            throw new MDException("Time step should be positive.");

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

            // change of cartesian coordinates
            for(int i=0; i < atomcount*3; i++)
            {
                // Both loops use the accelerations from the previous step. On the first step a is
                // all zeros, so the atoms drift by velocity times dt only.
                coords[i] = coords[i] + velocities[i]*dt + a[i]*dt*dt/2;
                // This is the first half-kick. The second half-kick, after the new force,
                // completes the full dt update of the velocities.
                velocities[i] = velocities[i] + a[i]*dt/2;
            }

            /////////////////////////////FORCE CALCULATED HERE///////////////////////////////////////////////////////////

            mdStopper.start();
            try {
                // The force field returns the gradient, not the force. The sign flip comes later,
                // when the accelerations are computed.
                grad = ff.Force(coords);
                potenergy = ff.Energy();
            } catch (MDException e) {
                // just to notify the caller about the Force Field related error.
                return e;
            }
            mdStopper.stop();

            /////////////////////////////////////////////////////////////////////////////////////////////////////////////

            // Should remove unwanted contributions of
            // force field minimization in cartesian coordinates
            // related to internal coordinate values
            if (accelScale != 1.0) {
                double[] constrainedGrad = icp.projectVelocities(matrixB, grad);
                double[] unconstrainedGrad = JLinAlg.vectSubtract(grad, constrainedGrad);
                JLinAlg.VectScaleAndAdd(unconstrainedGrad, accelScale, constrainedGrad, grad);
            }

            // termostat action
            if ((Debug.debuglevel & 2) > 0)
                Debug.debugstream.println("Temperature before projection: " + tt.getTemperature(velocities));
            // The projection may hand back the same array. The copy below is made only when a
            // separate array was returned.
            double[] newvelocities = getProjectedVelocities(velocities);
            if ((Debug.debuglevel & 2) > 0)
                Debug.debugstream.println("Temperature after projection: " + tt.getTemperature(newvelocities));
            // When the thermostat is active, only newvelocities is scaled. The velocities array
            // takes the projected values only when the projection returned that same array.
            if (activeTermostat)
                tt.scaleTemperature(newvelocities);
            else
                if (newvelocities != velocities)
                    JLinAlg.VectCopy(newvelocities, velocities);

            if ((Debug.debuglevel & 2) > 0)
                Debug.debugstream.println("Temperature after termostate: " + tt.getTemperature(velocities));

            // The speed-proportional term is added to the gradient before the accelerations are
            // computed, so it acts as a drag along each atom's own velocity.
            if (virtualResistance) {
                double v2, Sc;

                for (int i=0; i<atomcount; i++) {
                    v2 = Math.sqrt(JLinAlg.VDot(3, velocities, i*3, velocities, i*3));
                    Sc = v2*resistanceCoeff;
                    JLinAlg.VectScaleAndAdd(3, grad, i*3, Sc, velocities, i*3, grad, i*3);
                }
            }

            // change of "a" and velocities
            for (int i=0; i<atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                for (int j=0; j<3; j++) {
                    // The gradient is negated to give a force and divided by the atom mass. The
                    // factor 0.00041868 turns kcal/mol/Angstrom per mass into
                    // Angstrom/femtosecond^2, which equals 4186.8 J/kcal scaled by 1e-7.
                    a[i*3+j] = -0.00041868*grad[i*3+j]/matommass;
                    // This is the second half-kick, using the freshly computed acceleration.
                    velocities[i*3+j] = velocities[i*3+j] + a[i*3+j]*dt/2;
                }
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
            // A null return means the step completed without a force-field error.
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
        // Each call returns a new iterator. hasNext() is always true, so the caller decides when
        // to stop stepping.
        return new UpdateData();
    }

    /** Sets the temperature of the system and scales the projected velocities.
     * @param temp A double value containing the new temperature in Kelvin.
     */
    @Override
    public void setTemperature(double temp) throws MDException
    {
        // The base class sets the target temperature. The velocities are then projected and
        // rescaled so that the starting state satisfies the constraints.
        super.setTemperature(temp);

        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println("Input:");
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

        double newvelocities[] = getProjectedVelocities(velocities);
        tt.scaleTemperature(newvelocities);

        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println();
            Debug.debugstream.println("Projected velocities (x y z) Angstrom/femtosecond");
            for (int i=0; i<atomcount; i++) {
                Debug.debugstream.println(i + ".\t" +
                        velocities[3*i] + "\t" +
                        velocities[3*i+1] + "\t" +
                        velocities[3*i+2]);
            }
            Debug.debugstream.println();
        }
    }

}
