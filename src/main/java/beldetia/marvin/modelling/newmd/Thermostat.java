/*
 * Keeps the masses, velocities, target temperature and degrees of freedom for a thermostat. Static
 * helpers compute kinetic energy and temperature from flat velocity arrays laid out as dimension
 * components per atom, and rescale velocities to a target temperature. Instance methods forward to
 * those helpers with the stored fields. Random velocities are drawn as near-normal values, divided
 * by the square root of each mass, then rescaled. The dimension is static, so it is shared by
 * every instance and helper.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.linalg.JLinAlg;

public abstract class Thermostat {
    private double[] masses = null;
    private String name = "None";
    /**
     * Stays -1 until setMasses fills in atoms times dimension, or setDegreesOfFreedom sets it.
     */
    private int degreesOfFreedom = -1;
    private double[] velocities = null;
    private double desiredTemperature = -1;
    private double actualTemperature = -1;
    private static int dimension = 3;

    public Thermostat() {
    }

    public Thermostat(String name) {
        setName(name);
    }

    public Thermostat(double[] masses) {
        setMasses(masses);
    }

    public Thermostat(double[] masses, String name) {
        setMasses(masses);
        setName(name);
    }

    /**
     * When the velocities field is null, a new array is returned but not stored in the field.
     */
    public double[] getRandomVelocities() {
        return getRandomVelocities(masses, desiredTemperature, velocities);
    }

    public static double[] getRandomVelocities(double[] masses, double desiredTemperature, double[] velocities) {
        if (velocities == null) velocities = new double[masses.length*getDimension()];
        // generate random velocities according the Normal distribution
        for (int i=0; i < masses.length; i++){
            int ij = i*getDimension();
            for (int j=0; j < getDimension(); j++){
                // sum of 12 uniform numbers minus 6 approximates a standard normal value
                double rsum = 0;
                for (int k=0; k < 12; k++) rsum += Math.random();
                rsum -=6;
                velocities[ij + j] = rsum;
            }
        }

        // Dividing by sqrt(mass) gives every component a variance of 1/m, so m*v^2 has the same
        // expectation for every atom.
        for (int i=0; i < masses.length; i++){
            for (int j=0; j < getDimension(); j++){
                // Each component is divided by the square root of the atom's mass.
                velocities[i*getDimension() + j] /= Math.sqrt(masses[i]);
            }
        }
        // scale the result to the desired temperature
        double[] scaled = applyDesiredTemperature(masses, desiredTemperature,
                                                  masses.length*getDimension(), velocities, null);
        // Copies the scaled values back so the caller's array holds the result.
        System.arraycopy(scaled, 0, velocities, 0, velocities.length);
        return velocities;
    }

    /**
    * Computes KINETIC ENERGY in Kcal/mol based on current velocities.
    * @return Kinetic energy in Kcal/mol
    */
    public double getKineticEnergy() {
        return getKineticEnergy(masses, velocities);
    }

    public double getKineticEnergy(double[] velocities) {
        return getKineticEnergy(masses, velocities);
    }

    public static double getKineticEnergy(double[] masses, double[] velocities) {
        // Null or empty masses give 0; otherwise velocities needs masses.length*dimension entries.
        if (masses == null || masses.length == 0) return 0;
        double kinenergy = 0;
        for (int i=0; i < masses.length; i++){
            double v2 = 0;
            for (int j=0; j < getDimension(); j++) {
                 v2 += velocities[i*getDimension()+j]*velocities[i*getDimension()+j];
            }
            kinenergy += masses[i]*v2/2;
        }
        // convert to Kcal/mol
        kinenergy /= 0.00041868;
        return kinenergy;
    }

    public double[] getMasses() {
        return masses;
    }

    public void setMasses(double[] masses) {
        this.masses = masses;
        // Only fills the count while it is still negative, so an earlier explicit
        // setDegreesOfFreedom is kept.
        if (degreesOfFreedom < 0) degreesOfFreedom = masses.length * getDimension();
    }

    public int getDegreesOfFreedom() {
        return degreesOfFreedom;
    }

    public void setDegreesOfFreedom(int degreesOfFreedom) {
        this.degreesOfFreedom = degreesOfFreedom;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double[] getVelocities() {
        return velocities;
    }

    public void setVelocities(double[] velocities) {
        this.velocities = velocities;
    }

    public double getDesiredTemperature() {
        return desiredTemperature;
    }

    public void setDesiredTemperature(double desiredTemperature) {
        this.desiredTemperature = desiredTemperature;
    }

    public static double[] generateRandomVelocities( double[] masses,
                                                     double desiredTemperature,
                                                     int degreesOfFreedom,
                                                     double[] velocities ) {
        if (velocities == null) velocities = new double[masses.length*getDimension()];
        return velocities;
    }

    public double[] applyDesiredTemperature(double[] velocities, double[] scaledVelocities) {
        return applyDesiredTemperature(masses, desiredTemperature, degreesOfFreedom,
                                       velocities, scaledVelocities);
    }

    public static double[] applyDesiredTemperature( double[] masses,
                                                    double desiredTemperature,
                                                    int degreesOfFreedom,
                                                    double[] velocities,
                                                    double[] scaledVelocities) {

        if (scaledVelocities == null ) scaledVelocities = new double[velocities.length];
        // The factor is the square root of the ratio of temperatures, so multiplying velocities
        // by it scales kinetic energy by that ratio. A zero actual temperature leaves them as is.
        double actual = getActualTemperature(masses, velocities, degreesOfFreedom);
        // Example: actual 200 K and desired 300 K give sc = sqrt(1.5) ≈ 1.2247, which raises
        // kinetic energy by 1.5 times. A zero or negative actual value, for instance from degrees
        // of freedom of -1, gives factor 1.
        double sc = actual > 0 ? Math.sqrt(desiredTemperature/actual) : 1;

        JLinAlg.VectScale(velocities, sc, scaledVelocities);
        return scaledVelocities;
    }

    public double[] applyThermostat(double[] velocities, double[] scaledVelocities) {
        return applyThermostat(masses, desiredTemperature, degreesOfFreedom,
                               velocities, scaledVelocities);
    }

    public static double[] applyThermostat( double[] masses,
                                            double desiredTemperature,
                                            int degreesOfFreedom,
                                            double[] velocities,
                                            double[] scaledVelocities ) {
        if (scaledVelocities == null ) scaledVelocities = new double[velocities.length];
        // This static version applies no scaling; the output equals the input.
        JLinAlg.VectCopy(velocities, scaledVelocities);
        return scaledVelocities;
    }

    public static double getActualTemperature(double[] masses,
                                              double[] velocities,
                                              int degreesOfFreedom) {
        // kcal/mol -> J/mol, per molecule (Avogadro), divided by the Boltzmann constant
        double t = 2 * getKineticEnergy(masses, velocities) * 4186.8
                         / 6.02214199E23 / 1.3806505e-23 / degreesOfFreedom;

        return t;
    }

    public double getActualTemperature(double[] velocities, int degreesOfFreedom) {
        return getActualTemperature(masses, velocities, degreesOfFreedom);
    }

    public double getActualTemperature(double[] velocities) {
        // Uses the stored degrees of freedom, so it gives -1 times the energy term while they are
        // unset.
        return getActualTemperature(masses, velocities, degreesOfFreedom);
    }

    public double getActualTemperature() {
        // Returns the stored field as it stands, unlike the overloads, which compute the
        // temperature from velocities.
        return actualTemperature;
    }

    public static int getDimension() {
        return dimension;
    }

    public static void setDimension(int dimension) {
        // The change affects all instances and static helpers at once, so arrays already built
        // with the old dimension would be indexed wrongly.
        Thermostat.dimension = dimension;
    }

}
