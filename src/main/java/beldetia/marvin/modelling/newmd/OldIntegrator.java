package beldetia.marvin.modelling.newmd;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Integration scheme of MolecularDynamics. Coordinates and velocities are flat arrays of three
 * entries per atom (x, y, z).
 */
public interface OldIntegrator {
    public void setInitialVelocities() throws MDException;
    /** next() of the returned iterator makes one step; it returns null or the MDException of a failed step. */
    public Iterator Update();
    public double[] getCoordinates();
    public void storeCoordinates(Molecule m, double[] d) throws MDException;
    public double[] getVelocities();
    public void setVelocities(double[] newvelocities) throws MDException;
    public double getPotentialEnergy();
    public double getKineticEnergy();
    public double getTemperature();
    public double getRealTemperature();
    public long getProjectionTime();
    public long getBMatrixTime();
    public long getMdTime();
}
