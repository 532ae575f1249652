package beldetia.marvin.modelling.newmd;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Keeps per-atom masses and velocities and rescales velocities towards a target temperature.
 */
public class OldThermostat {
    private MDSettings settings = null;

    private Molecule mdmol;                        //master molecule
    private int atomcount;                         //count of the master molecules atoms
    private double[] atommass;                     //mass of the master molecules atoms
    private double[] velocities = null;            //kartezian coordinates concatenated velocities of the master molecules atoms
    private double currentTemperature = 300;       //Current temperature used as a base of scale, [K]
    

    /**
     * The velocity array is kept by reference, so scaling writes into the caller's array.
     */
    OldThermostat(MDSettings settings, Molecule mol, double[] velocities) {
        this.settings = settings;

        this.fillAtomMassTable(mol);

        this.velocities = velocities;
    }

    OldThermostat(MDSettings settings, Molecule mol) {
        this.settings = settings;

        this.fillAtomMassTable(mol);
        this.velocities = null;
    }

    /**
     * Sets the velocity array used by the thermostat
     * @param velocities
     */
    protected void setVelocities(double[] velocities) {
        this.velocities = velocities;
    }


    /**
     * Gets the mass of atoms to the internal table
     * @param mol
     */
    private void fillAtomMassTable(Molecule mol) {
        mdmol = mol;
        atomcount = mdmol.getAtomCount();
        atommass = new double[atomcount];
        for(int i = 0; i < atomcount; i++)  {
            MolAtom matom = mdmol.getAtom(i);
            atommass[i] = matom.getMass();
        }
    }

    /**
     * Sets random initial velocities scaled to the target temperature
     * @throws MDException if the velocity array is null
     */
    public void setInitialVelocities() throws MDException {
        double temp = settings.getTemperature();
        double rsum;
        double scale, temptemp;

        if(this.velocities == null) {
            throw new MDException("Atom velocity array is null.");
        }


        if((Debug.debuglevel & 4)>0)
            Debug.debugstream.println("Target temperature: "+temp);

        //=== random sebessegertekek kiszamitasa valamennyi atomra ===
        for(int i=0; i<atomcount;i++) {
            //calculating the random velocity components
            for(int j=0; j<3; j++) {
                rsum=0;
                // Summing 12 uniform values and subtracting 6 gives an approximately normal value
                // with mean 0 and variance 1.
                for (int k=0;k<12;k++) {
                    rsum += Math.random();
                }
                rsum-=6.0;
                // Dividing by the square root of mass gives heavier atoms smaller raw velocities
                // and equal expected kinetic energy per atom before the common scaling.
                velocities[i*3+j]=rsum/Math.sqrt(atommass[i]);
            }
        }

        //=== az atlagos akarthomerseklethez skalazas ===
        temptemp = getTemperature(velocities);
        // Kinetic energy grows with velocity squared, so the square root of the temperature ratio
        // is the velocity factor; e.g. 300 K target from 75 K gives scale 2.
        scale = Math.sqrt(temp / temptemp);

        if((Debug.debuglevel & 4)>0) {
            Debug.debugstream.println("Temporary Temperature set to: "+temptemp);
            Debug.debugstream.println("Scaling: "+scale);
        }

        for(int i=0; i<atomcount*3; i++) {
            velocities[i] *= scale;
        }
        currentTemperature = getTemperature(velocities);

        if((Debug.debuglevel & 4)>0) Debug.debugstream.println("Current temperature: "+currentTemperature+"K");
    }

    
    
    
    public void scaleTemperature(double[] newvelocities, int degreesOfFreedom) {
        scaleTemperature(newvelocities, settings.getTemperature(), degreesOfFreedom);
    }
    
    public void scaleTemperature(double[] newvelocities, double targetTemperature, int degreesOfFreedom) {
        double scale, newtemp;
        double scalingFactor = 1;
        
        //=== dm skalazashoz a jelenlegi sebessegekbol szamitott temperatura kell ===
        newtemp = getRealTemperature(newvelocities, degreesOfFreedom);

        // Thermostat codes above 1 apply only a fraction step/timeConstant of the full correction
        // per call; otherwise the target is reached in one scaling.
        if(settings.getThermostat() > 1) {
            scalingFactor = settings.getStepSize()/settings.getThermostatTimeConstant();
        }
        
        // Example: target 300 K, current 270 K, step 1 fs, constant 100 fs: sqrt(300/270)=1.0541,
        // scale = 0.0541*0.01+1 = 1.000541.
        scale = (Math.sqrt(targetTemperature/newtemp)-1)*scalingFactor+1;

        if((Debug.debuglevel & 4)>0) {
            Debug.debugstream.println("Temperature of the molecule: "+newtemp+" K");
            Debug.debugstream.println("Target temperature: "+targetTemperature+"K");
            Debug.debugstream.println("Scaling: "+scale);
        }

        // Results are written into the thermostat's own array, which must be set and hold at least
        // 3*atomcount values.
        for(int i=0; i<atomcount*3; i++) {
            velocities[i] = newvelocities[i]*scale;
        }
        // This uses 3N degrees of freedom, while the scaling above used the passed count, so the
        // two temperatures can differ.
        currentTemperature = getTemperature(velocities);

        if((Debug.debuglevel & 4)>0) Debug.debugstream.println("Current temperature: "+currentTemperature+"K");
    }


    /**
     * az atlagos akarthomerseklethez skalazas
     * @param newvelocities
     */
    public void scaleToTargetTemperature(double[] newvelocities, int degreesOfFreedom) {
        double newtemp;
        double targetTemperature;
        double scalingFactor = 1;
        double scale;
        
        //=== dm skalazashoz a jelenlegi sebessegekbol szamitott temperatura kell ===
        newtemp = getRealTemperature(newvelocities, degreesOfFreedom);

        targetTemperature = settings.getTemperature();
        if(settings.getThermostat() > 1) {
            scalingFactor = settings.getStepSize()/settings.getThermostatTimeConstant();
        }
        
        scale = (Math.sqrt(targetTemperature/newtemp)-1)*scalingFactor+1;

        if((Debug.debuglevel & 4)>0) {
            Debug.debugstream.println("Temperature of the molecule: "+newtemp+"K");
            Debug.debugstream.println("Target temperature: "+targetTemperature+"K");
            Debug.debugstream.println("Scaling: "+scale);
        }

        for(int i=0; i<atomcount*3; i++) {
            velocities[i] = newvelocities[i]*scale;
        }
        currentTemperature = getTemperature(velocities);

        if((Debug.debuglevel & 4)>0) Debug.debugstream.println("Current temperature: "+currentTemperature+"K");
    }


    public double getTemperature() {
        return getTemperature(velocities);
    }
    
    /**
     * Temperature of the current actual time step
     * @return current temperature [K]
     */
    public double getTemperature(double[] atomvelo) {
        double temp;
        // T = 2*Ekin/(f*kB); 4186.8 converts kcal to J, and dividing by Avogadro's number gives
        // energy per molecule; here f = 3N.
        temp = 2 * getKineticEnergy(atomvelo)*4186.8/6.02214199E23/1.3806505e-23/(3*mdmol.getAtomCount());
        return temp;
    }
    
    public double getRealTemperature(double[] atomvelo, int nDegreesOfFreedom) {
        double temp;
        // Zero degrees of freedom, or zero kinetic energy in the callers' ratio, gives infinite or
        // NaN results.
        temp = 2 * getKineticEnergy(atomvelo)*4186.8/6.02214199E23/1.3806505e-23/nDegreesOfFreedom;
        return temp;
    }
    
    /**
     * Calculation of the actual kinetic energy, [kcal/mol] = [Da][Angstrom]^2/2[fs]^2/0.00041868
     */
    public double getKineticEnergy() {
        return getKineticEnergy(velocities);
    }
    
    
    /**
     * Calculation of the actual kinetic energy, [kcal/mol] = [Da][Angstrom]^2/2[fs]^2/0.00041868
     */
    public double getKineticEnergy(double[] atomvelo) {
        double v2, kinenergy=0;
        
        for(int i = 0; i < atomcount; i++) {
            v2 = 0;
            for(int j = 0; j < 3; j++) {
                v2+= atomvelo[i*3+j] * atomvelo[i*3+j];
            }
            kinenergy+= atommass[i]*v2/2;
        }
        // Mass in Da and velocity in Angstrom/fs give Da*A^2/fs^2; dividing by 0.00041868 gives
        // kcal/mol, so 1 Da at 0.01 A/fs has 0.00005/0.00041868 = 0.119 kcal/mol.
        kinenergy/=0.00041868;
        return kinenergy;
    }
}
