/*
 * Keeps atom velocities at a chosen temperature by rescaling them, using per-atom masses read from
 * the Molecule at construction. Velocities live in one flat array of x, y, z triples (atom i at 3i
 * to 3i+2) that the thermostat holds by reference, so setTemperature and the scaling methods
 * overwrite the caller's array in place. setTemperature draws fresh random velocities and needs
 * that array set first, by a constructor or setVelocities. The scaling methods take a separate
 * velocity array and write rescaled values into the held one. Temperature is derived from kinetic
 * energy through getKineticEnergy and getTemperature.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/*
	This class ensures a constant temperature.
	It has to know the mass of atoms, so it gets the Molecule as a parameter.
 */

public class Thermostat {
    private Molecule mdmol;
    private int      atomcount;
    /**
     * Indexed like the molecule's atoms; the velocity arrays must hold 3 × atomcount entries to
     * match.
     */
    private double[] atommass;
    private double[] velocities = null;

    private double targetTemperature = 300.0; // K
    /**
     * Updated after every set or scale; scaleTemperature(double[]) uses it as its reference.
     */
    private double currentTemperature = 300.0; // K

    /**
     * Multiplies the squared scale factor; at 1.0 a scaling reaches its target exactly.
     */
    private double scalingFactor = 1.0;

    /**
     * setTemperature runs after the array is stored because it rejects a null array; it also
     * overwrites whatever velocities were passed in.
     */
    Thermostat(Molecule mol, double[] velocities, double temperature) throws MDException {
        fillAtomMassTable(mol);

        this.velocities = velocities;

        setTemperature(temperature);
    }

    Thermostat(Molecule mol, double[] velocities) {
        fillAtomMassTable(mol);

        this.velocities = velocities;
    }

    /**
     * Velocities stay null, so setTemperature throws until setVelocities supplies an array.
     */
    Thermostat(Molecule mol) {
        fillAtomMassTable(mol);

        velocities = null;
    }


    protected void setVelocities(double[] velocities) {
        this.velocities = velocities;
    }


    protected double getTargetTemperature() { return targetTemperature; }


    private void fillAtomMassTable(Molecule mol) {

        // Kept so getTemperature can take the atom count from the molecule.
        mdmol = mol;
        atomcount = mdmol.getAtomCount();

        atommass = new double[atomcount];

        for (int i = 0; i < atomcount; ++i) {
            MolAtom matom = mdmol.getAtom(i);

            atommass[i] = matom.getMass();
        }
    }


    public void setTemperature(double temp) throws MDException {
        if (temp < 0) {
            throw new MDException("Temperature can't be negative.");
        }

        if (velocities == null) {
            throw new MDException("Atom velocity array is null.");
        }

        targetTemperature = temp;

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Target temperature: " + temp);
        }

        // Boltzmann distribution generation
        for (int i = 0; i < atomcount; ++i) {
            for (int j = 0; j < 3; ++j){
                // Generation of a normal distributed random-number
                double rsum = 0.0;
                // Twelve uniform draws in [0,1) sum to mean 6 and variance 1, so subtracting 6
                // gives an approximately standard normal value.
                for (int k = 0; k < 12; ++k) {
                    rsum += Math.random();
                }
                rsum -= 6;

                // We scale with the temperature later.
                velocities[i * 3 + j] = rsum / Math.sqrt(atommass[i]);
            }
        }

        double temptemp = getTemperature(velocities);
        // Temperature grows with velocity squared, so velocities scale by the square root of the
        // ratio; a raw 150 K with a 300 K target gives scale sqrt(2) ≈ 1.414.
        double scale = Math.sqrt(temp / temptemp);

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Temporary Temperature set to: " + temptemp);
            Debug.debugstream.println("Scaling: " + scale);
        }

        for (int i = 0; i < atomcount * 3; ++i) {
            velocities[i] *= scale;
        }

        // Measured from the scaled array rather than copied from temp.
        currentTemperature = getTemperature(velocities);

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Current temperature: " + currentTemperature + "K");
        }
    }


    public void scaleTemperature(double[] newvelocities) {
        // The reference is the last measured temperature, not targetTemperature; with strength s,
        // each call lands at s times the previous result.
        scaleTemperature(newvelocities, currentTemperature);
    }


    public void scaleTemperature(double[] newvelocities, double targetTemperature) {
        double newtemp = getTemperature(newvelocities);
        // Example: new velocities at 400 K, target 300 K and factor 1.0 give scale sqrt(0.75) ≈
        // 0.866, bringing the result to 300 K; factor 0.9 would land at 270 K.
        double scale = Math.sqrt(targetTemperature / newtemp * scalingFactor);

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Temperature of the molecule: " + newtemp + " K");
            Debug.debugstream.println("Target temperature: " + targetTemperature + "K");
            Debug.debugstream.println("Scaling: " + scale);
        }

        for (int i = 0; i < atomcount * 3; ++i) {
            // Results go into the held array; newvelocities stays unchanged unless it is that same
            // array.
            velocities[i] = newvelocities[i] * scale;
        }

        currentTemperature = getTemperature(velocities);

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Current temperature: " + currentTemperature + "K");
        }
    }


    /**
     * Works like scaleTemperature, but the target is the field set by setTemperature (300 K until
     * then).
     */
    public void scaleToTargetTemperature(double[] newvelocities) {
        double newtemp = getTemperature(newvelocities);
        double scale = Math.sqrt(targetTemperature / newtemp * scalingFactor);

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Temperature of the molecule: " + newtemp + "K");
            Debug.debugstream.println("Target temperature: " + targetTemperature + "K");
            Debug.debugstream.println("Scaling: " + scale);
        }

        for (int i = 0; i < atomcount * 3; ++i) {
            velocities[i] = newvelocities[i] * scale;
        }

        currentTemperature = getTemperature(velocities);

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println("Current temperature: " + currentTemperature + "K");
        }
    }


    public double getTemperature() {
        return getTemperature(this.velocities);
    }


    public double getTemperature(double atomvelo[]) {
   	    // T = 2·Ekin / (3N·kB): kcal/mol becomes J/mol through 4186.8, J per molecule through
   	    // Avogadro's number, then divides by Boltzmann's constant and the 3N degrees of freedom.
   	    double temp = 2.0 * getKineticEnergy(atomvelo) * 4186.8 / 6.02214199e+23 /
                        1.3806505e-23/ (mdmol.getAtomCount() * 3);

        return temp;
    }


    public double getKineticEnergy() {
        return getKineticEnergy(this.velocities);
    }


    public double getKineticEnergy(double atomvelo[]) {

        double kinenergy = 0.0;

        for (int i = 0; i < atomcount; ++i) {
            double v2 = 0.0;

            for (int j = 0; j < 3; ++j) {
                v2 += atomvelo[i*3 + j] * atomvelo[i*3 + j];
            }

            kinenergy += atommass[i] * v2 / 2.0;
        }

   	    kinenergy /= 0.00041868;    // convert from amu*Angstrom^2/fs^2 to kcal/mol

        return kinenergy;
    }


    /**
     * The strength multiplies the squared scale, so it sets the fraction of the target temperature
     * a scaling reaches.
     */
    public void setStrength(double strength) {
        scalingFactor = strength;
    }
}
