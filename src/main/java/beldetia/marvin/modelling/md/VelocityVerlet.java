/*
 * Advances a molecule's coordinates and velocities by velocity Verlet steps, with a force field
 * supplying energy gradients. The constructor checks the force field and zeroes the acceleration
 * and gradient buffers; setStepTime sets dt in femtoseconds. Each call to next() on the iterator
 * from Update does one step in place on the coords and velocities arrays from MDTools. It reuses
 * the acceleration kept from the previous step for the first half-kick and stores the new one for
 * the next. The latest potential energy is kept for getPotentialEnergy.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/*
	Velocity Verlet integration

	Step  1.: Initial velocities are given.
	Step  2.: v(t + dt/2) = v(t) + a(t)dt / 2;
	Step  3.: r(t + dt) = r(t) + v(t + dt/2)dt;
	Step  4.: Forces are calculated and a(t + dt) is obtained.
	Step  5.: v(t + dt) = v(t + dt/2) + a(t + dt) * dt / 2;
	Step  6.: Return to step 2. and continue until the end.
 */

public class VelocityVerlet extends MDTools implements Integrator {
    /**
     * Kept between steps: a step's first half-kick uses the acceleration computed at the end of
     * the step before.
     */
    double[] a; // acceleration-vector

    double[] grad; // gradient-vector
    double potenergy = 0.0; // potential energy

    /**
     * Femtoseconds; 1.0 unless setStepTime changes it.
     */
    double dt = 1.0; // time-step
    ForceField ff = null; // force field


    public VelocityVerlet(Molecule mol, ForceField forcefield) throws MDException {
        super(mol);

        if (forcefield == null) {
            throw new MDException("Force field must be initialized before intergrator called.");
        }

        a = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        ff = forcefield;

        for (int i = 0; i < atomcount*3; i++) {
            // With zero acceleration, the first step's first half-kick leaves velocities
            // unchanged, so coordinates move with the initial velocities alone.
            grad[i] = a[i] = 0;
        }
    }


    public void setStepTime(double femtosectimestep) throws MDException {
        if (femtosectimestep <= 0.0) {
            throw new MDException("Time step should be positive.");
        }

        dt = femtosectimestep;
    }



    public double getPotentialEnergy() {
        return potenergy;
    }


    /**
     * Each call returns a new iterator, but all share this integrator's arrays, so steps from any
     * of them continue the same trajectory.
     */
    public Iterator Update() {
        return new UpdateData();
    }


    class UpdateData implements Iterator {
        public boolean hasNext() {
            // Never ends; the caller decides how many steps to run.
            return true;
        }


        // What to do in one md step:
        public Object next() {
            // DEBUG:
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomcount);
                Debug.debugstream.println("Next length:" + coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; ++i) {
                    MolAtom matom = mdmol.getAtom(i);
                    double matommass = matom.getMass();

                    Debug.debugstream.println(i + ".\t" + matommass + "\t" + coords[i * 3] +
                                     "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; ++i) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" +
                     velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }

            // (1.) Velocities at t + dt/2 and coordinates at t + dt
	    	for (int i = 0; i < 3 * atomcount; ++i) {
            	// Each component's drift needs only its own updated velocity, so kick and drift
            	// share one pass.
            	velocities[i] = velocities[i] + a[i] * dt / 2.0;
            	coords[i] = coords[i] + velocities[i] * dt;
            }


            // (2.) Calculation of      |
            // a(t + dt) and v(t + dt)  |

            try {
    		    // The returned array replaces grad and is read as the energy gradient, since the
    		    // acceleration below is its negative over mass.
    		    grad = ff.Force(coords);
		        potenergy = ff.Energy(coords);

            } catch (MDException ec) {
                // A failure is returned, not thrown, after coordinates and half-step velocities
                // have already moved, so the state is left mid-step; a successful step returns
                // null.
                return ec;
            }


            for (int i = 0; i < atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();


                for (int j = 0; j < 3; ++j) {
		    		// 0.00041868 is the factor Thermostat divides by to go from amu·Å²/fs² to
		    		// kcal/mol, so here it turns the gradient into amu·Å/fs² before division by
		    		// the mass.
		    		a[i * 3 + j] = - 0.00041868 * grad[i * 3 + j] / matommass; // remember m is in amu
		    		velocities[i * 3 + j] = velocities[i * 3 + j] + a[i * 3 + j] * dt / 2.0;
                }
            }

            // DEBUG:
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i = 0; i < atomcount; ++i) {
                    Debug.debugstream.println(i + ".\t" + a[i * 3] + "\t" +
                            a[i * 3 + 1] + "\t" + a[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; ++i) {
                    Debug.debugstream.println(i + ".\t" + coords[i * 3] + "\t" +
                            coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; ++i) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" +
			    velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
            }
            return null;
        }


        public void remove() {
            throw new java.lang.UnsupportedOperationException();
        }
    }
}
