package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Integration scheme of MolecularDynamics. Coordinates and velocities are flat arrays of three
 * entries per atom (x, y, z).
 */
public interface Integrator {
    public void setStepTime(double femtosectimestep) throws MDException;
    public void setTemperature(double temperature) throws MDException;
    public double getTemperature();
    public void centerCoordinates();
    /** next() of the returned iterator makes one step; it returns null or the MDException of a failed step. */
    public Iterator Update();
    public double[] getCoordinates();
    public void storeCoordinates(Molecule m, double[] d) throws MDException;
    public double[] getVelocities();
    public void setVelocities(double[] newvelocities) throws MDException;
    public double getPotentialEnergy();
    public double getKineticEnergy();
    public void setActiveTermostat(boolean activeTermostat, double strength);
    public void setInternalProjection(boolean internalProjection);
    public void setTranslationRotationProjection(boolean translationRotationProjection);
    public void setVirtualResistance(boolean virtualResistance, double resistanceCoeff);
    public long getProjectionTime();
    public long getBMatrixTime();
    public long getMdTime();
}
