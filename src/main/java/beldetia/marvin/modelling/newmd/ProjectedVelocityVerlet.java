/*
 * Advances a molecule's coordinates and velocities with a velocity-Verlet scheme, one step for
 * each call to next() on the iterator that Update() returns. Each step first moves the coordinates
 * using the stored velocities and accelerations, and adds half a step of the old acceleration to
 * the velocities. It then asks the force field for the gradient and energy at the new coordinates.
 * The gradient can be rescaled in its unconstrained part, and the velocities are projected and
 * optionally thermostatted. An optional resistance term is added to the gradient, and the new
 * accelerations give the second velocity half-step.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Integrator for molecular dynamics based on the Velocity-Verlet algorithm.
 * Computes forces directly using the given force field.
 * Computes velocities with acceleration: v_i+1/2 = v_i + dt/2 a_i
 * Uses projected velocities.
 */
public class ProjectedVelocityVerlet extends MDTools implements OldIntegrator {

    /**
     * Carries over from one step to the next: it is written at the end of a step and read at the
     * start of the following one, stored as x, y, z for each atom.
     */
    double[] acceleration; //cartesian accelerations in Angstrom/fs^2
    /**
     * Gradient at the current coordinates in kcal/mol/Angstrom; each step points it at the array
     * the force field returns.
     */
    double[] grad;
    double potenergy = 0;//kcal/mol
    /**
     * Factor applied to the gradient part outside the projection; at exactly 1 the projection work
     * is skipped.
     */
    double accelScale = 1;
    ForceField ff = null;

    /**
     * @param mdSettings
     * @param mol
     * @param forcefield force field, must not be <b>null</b>
     */
    public ProjectedVelocityVerlet(MDSettings mdSettings, Molecule mol, ForceField forcefield) throws MDException {
        super(mdSettings, mol);
        // Rejects a null force field before any array is allocated.
        if (forcefield == null) {
            throw new MDException("Force field must be initialized before intergrator called.");
        }
        // atomcount is already set by the superclass constructor, so both arrays get three entries
        // per atom.
        acceleration = new double[atomcount*3];
        grad = new double[atomcount*3];
        ff = forcefield;
        // Starting from zero acceleration means the first step moves coordinates by velocity times
        // dt only.
        for (int i=0; i < atomcount*3; i++){
            grad[i] = 0;
            acceleration[i] = 0;    
        }
        // This projection is used only when the gradient is rescaled.
        icp = new InternalCoordinateProjection(mol);
    }

    /**
     * Sets the the time step in the MD simulation
     * @param femtosectimestep The time step in femtoseconds
     */
    public void setStepTime(double femtosectimestep) throws MDException {
        // A zero or negative step is rejected and leaves the previous dt in place.
        if (femtosectimestep <= 0) throw new MDException("Time step should be positive.");
        dt = femtosectimestep;
    }
    
    public double getPotentialEnergy() {
        return potenergy;
    }

    /**
     * Never runs out, since hasNext always answers true, so the caller decides how many steps to
     * take. next() does its work through side effects on coords, velocities, grad, acceleration
     * and potenergy.
     */
    class UpdateData implements Iterator {

        @Override
        public boolean hasNext() {
            return true;
        }

        @Override
        public Object next() {
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomcount);
                Debug.debugstream.println("Next length:" + coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    MolAtom matom = mdmol.getAtom(i);
                    double matommass = matom.getMass();
                    Debug.debugstream.println(i + "." + "\t" + matommass + "\t" + coords[i * 3] + "\t" +
                            coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + "." + "\t" + velocities[i * 3] + "\t" +
                            velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }
            // With v = 0.01 Angstrom/fs, a = 0.0002 Angstrom/fs^2 and dt = 1, x gains 0.0101 and v
            // becomes 0.0101 (the half-step velocity).
            for (int i = 0; i < atomcount*3; i++) {
                coords[i] += velocities[i]*dt + // update coordinates with velocity
                        acceleration[i]*dt*dt/2; // and acceleration
                velocities[i] += acceleration[i]*dt/2; // update with known acceleration
            }

            //calculate accelerations for next step in Angstrom/fs^2
            // and new velocities for next step
            mdStopper.start();
            // The force evaluation between start and stop is what mdStopper times.
            ff.setCrd(coords);
            grad = ff.getForceFieldGradient();
            potenergy = ff.getEnergy(); //in kcal/mol          
            mdStopper.stop();
            // Scaling the unconstrained part of the gradient
            if (accelScale != 1) {
                // The part inside the projection stays as it is, while the remainder is scaled by
                // accelScale and recombined into grad.
                double[] constrainedGrad = icp.projectVelocities(matrixB, grad);
                double[] unconstrainedGrad = JLinAlg.vectSubtract(grad, constrainedGrad);
                JLinAlg.VectScaleAndAdd(unconstrainedGrad, accelScale, constrainedGrad, grad);
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature before projection: " + tt.getTemperature(velocities));
            }
            // Projects the half-step velocities, before the new acceleration is added to them.
            double[] newvelocities = getProjectedVelocities(velocities);


            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after projection: " + tt.getTemperature(newvelocities));
            }
            // With no thermostat the projected values reach velocities only through this copy,
            // which is skipped when the projection returned the same array.
            if (settings.getThermostat()>0) tt.scaleTemperature(newvelocities, getDegreesOfFreedom());
            else if (newvelocities != velocities) JLinAlg.VectCopy(newvelocities, velocities);

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after termostate: " + tt.getTemperature(velocities));
            }
            if (settings.isResistance()) {
                // velocity-dependent resistance force to the gradient (Newtonian)
                for (int i = 0; i < atomcount; i++) {
                    // v2 holds the atom's speed, the square root of its own velocity dot product,
                    // not the squared speed.
                    double v2 = Math.sqrt(JLinAlg.VDot(3, velocities, i*3, velocities, i*3));
                    double Sc =  v2*settings.getResistanceCoefficient();
                    // Adds Sc times the atom's velocity to its gradient. Since acceleration is
                    // minus the gradient, this pushes against the motion with a strength that
                    // grows with speed times velocity.
                    JLinAlg.VectScaleAndAdd(3, grad, i*3, Sc, velocities, i*3, grad, i*3);

                }
            }
            // Runs after projection, thermostat and resistance, so the second half-step is added
            // to velocities that were already projected. Example: grad 10 kcal/mol/Angstrom on
            // mass 12 gives a = -0.00041868*10/12 ≈ -3.49e-4 Angstrom/fs^2.
            for (int i = 0; i < atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                for (int j = 0; j < 3; ++j) {
                    // compute acceleration from the gradient (kcal/mol/A * 0.00041868)/mass
                    acceleration[i * 3 + j] = -0.00041868 * grad[i * 3 + j] / matommass;
                    // update intermediate velocity for next step
                    velocities[i * 3 + j] += acceleration[i * 3 + j] * dt/2;
                }
            }

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i=0; i < atomcount; i++) {
                    Debug.debugstream.println(i + "." + "\t" + acceleration[i*3] + "\t" +
                                       acceleration[i*3+1] + "\t" + acceleration[i*3+2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i=0; i < atomcount; i++){
                    Debug.debugstream.println(i + "." + "\t" + coords[i*3] + "\t" +
                                        coords[i*3+1] + "\t" + coords[i*3+2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i=0; i < atomcount; i++){
                    Debug.debugstream.println(i + "." + "\t" + velocities[i*3] + "\t" +
                                        velocities[i*3+1] + "\t" + velocities[i*3+2]);
                }
            }
            // Callers read the step's result from the shared arrays and getPotentialEnergy, not
            // from the return value.
            return null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Iterator of simulation steps; each step returns null
     * @return Iterator of simulation steps
     */
    public Iterator Update() {
        // A new iterator is created on each call, but every iterator drives the same integrator
        // state.
        return new UpdateData();
    }
            
    @Override
    public void setInitialVelocities() throws MDException {
        // The superclass sets the starting velocities; below they are projected and then scaled by
        // the thermostat.
        super.setInitialVelocities();
        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println("Input:");
            Debug.debugstream.println("Step time: " + dt + " fs");
            Debug.debugstream.println();
            Debug.debugstream.println("Coordinates (x y z) Angstrom");
            for (int i=0; i < atomcount; i++){
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                Debug.debugstream.println(i + "." + "\t" + matommass + "\t" + 
                                    coords[i*3] + "\t" + coords[i*3+1] + "\t" + coords[i*3+2]);
            }
            Debug.debugstream.println();
            Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
            for (int i=0; i < atomcount; i++){
                Debug.debugstream.println(i + "." + "\t" + velocities[i*3] + "\t" +
                                    velocities[i*3+1] + "\t" + velocities[i*3+2]);
            }
            Debug.debugstream.println();
        }
        
        double[] newvelocities = getProjectedVelocities(velocities);
        
        // Unlike a regular step, this scaling runs whatever the thermostat setting is.
        tt.scaleTemperature(newvelocities, getDegreesOfFreedom());
        
        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println();
            Debug.debugstream.println("Projected velocities (x y z) Angstrom/femtosecond");
            for (int i=0; i < atomcount; i++){
                Debug.debugstream.println(i + "." + "\t" + velocities[i*3] + "\t" +
                                    velocities[i*3+1] + "\t" + velocities[i*3+2]);
            }
            Debug.debugstream.println();
        }
    }    
}
