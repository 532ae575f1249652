/*
 * Holds the mutable options for a molecular dynamics run. These are integer codes for force field,
 * integrator and thermostat that index parallel arrays of display names, plus step size, cooling
 * switches, optional file names, resistance and temperature. A new instance starts from the
 * DEFAULT_ constants through field initializers, and setDefaults brings the fields it lists back
 * to those values. Getters and setters pass values through unchanged and without range checks, and
 * the name arrays are held by reference.
 */
package beldetia.marvin.modelling.newmd;

public class MDSettings {
    /**
     * Codes are positions in the matching names array: FF_DREIDING = 0 selects element 0 of
     * DEFAULT_FF_NAMES.
     */
    public static final int FF_DREIDING = 0;
    /**
     * Private, unlike the other default name arrays, so outside code reaches it only through
     * getForceFieldNames.
     */
    private static final String[] DEFAULT_FF_NAMES = {
            "Dreiding",
    };

    /**
     * The integrator codes 0, 1 and 2 line up in order with the three entries of
     * DEFAULT_INTEGRATOR_NAMES.
     */
    public static final int INTEGRATOR_POSITIONVERLET = 0;
    public static final int INTEGRATOR_VELOCITYVERLET = 1;
    public static final int INTEGRATOR_LEAPFROG = 2;
    /**
     * Public and static: reassigning an element through this reference or through
     * getIntegratorNames changes the array that every instance using the defaults shares.
     */
    public static final String[] DEFAULT_INTEGRATOR_NAMES = {
       "Position Verlet",
       "Velocity Verlet",
       "LeapFrog"
    };

    /**
     * The codes 0 to 2 match positions in DEFAULT_THERMOSTAT_NAMES.
     */
    public static final int THERMOSTAT_NONE = 0;
    public static final int THERMOSTAT_FORCED = 1;
    public static final int THERMOSTAT_NOSE_HOOVER = 2;
    public static final String[] DEFAULT_THERMOSTAT_NAMES = {
            "None",
            "Forced",
            "Nose-Hoover",
    };


    /* DEFAULTS */
    public static final int DEFAULT_FF = FF_DREIDING;
    public static final int DEFAULT_INTEGRATOR = INTEGRATOR_VELOCITYVERLET;
    public static final int DEFAULT_THERMOSTAT = THERMOSTAT_NONE;

    public static final double DEFAULT_THERMOSTAT_TIME_CONSTANT = 1000;

    /**
     * This and the flags below are applied both by the field initializers and by setDefaults.
     */
    public final static double DEFAULT_STEPSIZE = 2.0;
    public final static boolean DEFAULT_COOLINTERNALS = false;
    public final static boolean DEFAULT_COOLSTRETCH = true;
    public final static boolean DEFAULT_COOLANGLE = true;
    public final static boolean DEFAULT_ANGLESELECETION = true;
    public final static boolean DEFAULT_COOLTRANSLATIONROTATION = true;
    public final static boolean DEFAULT_COLLECTCONFORMATIONS = false;
    public final static boolean DEFAULT_RESISTANCE = false;
    public static final double DEFAULT_RESISTANCECOEFFICIENT = 100.0;
    public static final double DEFAULT_MD_TEMPERATURE = 300.0;
    public static final double DEFAULT_MD_TEMPERATUREGRADIENT = 1.0;

    /**
     * Each field starts at its default, so a fresh instance and one after setDefaults agree on
     * every field that setDefaults lists.
     */
    private int forceFieldType = FF_DREIDING;
    private String[] forceFieldNames = DEFAULT_FF_NAMES;
    private int integratorType = INTEGRATOR_VELOCITYVERLET;
    private String[] integratorNames = DEFAULT_INTEGRATOR_NAMES;
    private int thermostat = THERMOSTAT_NONE;
    private double thermostatTimeConstant = DEFAULT_THERMOSTAT_TIME_CONSTANT;
    private String[] thermostatNames = DEFAULT_THERMOSTAT_NAMES;
    private double stepSize = DEFAULT_STEPSIZE;
    private boolean coolInternals = DEFAULT_COOLINTERNALS;
    private boolean coolStrech = DEFAULT_COOLSTRETCH;
    private boolean coolAngle = DEFAULT_COOLANGLE;
    private boolean coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
    private boolean angleSelection = DEFAULT_ANGLESELECETION;
    private String trajectoryFileName = null;
    private boolean collectConformations = DEFAULT_COLLECTCONFORMATIONS;
    private String conformationsFileName = null;
    private boolean resistance = DEFAULT_RESISTANCE;
    private double resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
    private double temperature = DEFAULT_MD_TEMPERATURE;

    public MDSettings() {
    }

    /**
     * Reassigns each listed field from its DEFAULT_ constant, or for integrator and thermostat
     * from the code constants, which hold the same values; the two file names go back to null.
     */
    public void setDefaults () {
        forceFieldType = DEFAULT_FF;
        // The static arrays themselves are assigned, so name arrays installed earlier through a
        // setter are dropped in favour of the shared defaults.
        forceFieldNames = DEFAULT_FF_NAMES;
        integratorType = INTEGRATOR_VELOCITYVERLET;
        integratorNames = DEFAULT_INTEGRATOR_NAMES;
        thermostat = THERMOSTAT_NONE;
        thermostatNames = DEFAULT_THERMOSTAT_NAMES;
        stepSize = DEFAULT_STEPSIZE;
        coolInternals = DEFAULT_COOLINTERNALS;
        coolStrech = DEFAULT_COOLSTRETCH;
        coolAngle = DEFAULT_COOLANGLE;
        coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
        angleSelection = DEFAULT_ANGLESELECETION;
        trajectoryFileName = null;
        collectConformations = DEFAULT_COLLECTCONFORMATIONS;
        conformationsFileName = null;
        resistance = DEFAULT_RESISTANCE;
        resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
        temperature = DEFAULT_MD_TEMPERATURE;
    }


    public int getForceFieldType() {
        return forceFieldType;
    }

    /**
     * Any int is stored; with the default names array only 0 has a matching name.
     */
    public void setForceFieldType(int forceFieldType) {
        this.forceFieldType = forceFieldType;
    }

    public String[] getForceFieldNames() {
        return forceFieldNames;
    }

    /**
     * The array is kept by reference, so later changes the caller makes to it show through
     * getForceFieldNames.
     */
    public void setForceFieldNames(String[] forceFieldNames) {
        this.forceFieldNames = forceFieldNames;
    }


    public int getThermostat() {
        return thermostat;
    }

    /**
     * Stored unchecked; the codes 0 to 2 are the ones with entries in the default thermostat
     * names.
     */
    public void setThermostat(int thermostat) {
        this.thermostat = thermostat;
    }

    public String[] getThermostatNames() {
        return thermostatNames;
    }

    public void setThermostatNames(String[] thermostatNames) {
        this.thermostatNames = thermostatNames;
    }

    public double getStepSize() {
        return stepSize;
    }

    /**
     * Stored as given; zero or negative values are not rejected here.
     */
    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    public boolean isCoolInternals() {
        return coolInternals;
    }

    public void setCoolInternals(boolean coolInternals) {
        this.coolInternals = coolInternals;
    }

    public boolean isCoolStrech() {
        return coolStrech;
    }

    public void setCoolStrech(boolean coolStrech) {
        this.coolStrech = coolStrech;
    }

    public boolean isCoolAngle() {
        return coolAngle;
    }

    public void setCoolAngle(boolean coolAngle) {
        this.coolAngle = coolAngle;
    }

    public boolean isCoolTranslationRotation() {
        return coolTranslationRotation;
    }

    public void setCoolTranslationRotation(boolean coolTranslationRotation) {
        this.coolTranslationRotation = coolTranslationRotation;
    }

    public boolean isAngleSelection() {
        return angleSelection;
    }

    public void setAngleSelection(boolean angleSelection) {
        this.angleSelection = angleSelection;
    }

    public String getTrajectoryFileName() {
        return trajectoryFileName;
    }

    /**
     * Null is both the initial value and the value setDefaults restores.
     */
    public void setTrajectoryFileName(String trajectoryFileName) {
        this.trajectoryFileName = trajectoryFileName;
    }

    public boolean isCollectConformations() {
        return collectConformations;
    }

    /**
     * Independent of conformationsFileName; enabling collection does not set a file name.
     */
    public void setCollectConformations(boolean collectConformations) {
        this.collectConformations = collectConformations;
    }

    public String getConformationsFileName() {
        return conformationsFileName;
    }

    public void setConformationsFileName(String conformationsFileName) {
        this.conformationsFileName = conformationsFileName;
    }

    public boolean isResistance() {
        return resistance;
    }

    public void setResistance(boolean resistance) {
        this.resistance = resistance;
    }

    public double getResistanceCoefficient() {
        return resistanceCoefficient;
    }

    /**
     * Kept separately from resistance; setting the coefficient does not turn resistance on.
     */
    public void setResistanceCoefficient(double resistanceCoefficient) {
        this.resistanceCoefficient = resistanceCoefficient;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public int getIntegratorType() {
        return integratorType;
    }

    /**
     * Stored unchecked; the codes 0 to 2 index DEFAULT_INTEGRATOR_NAMES.
     */
    public void setIntegratorType(int integratorType) {
        this.integratorType = integratorType;
    }

    public String[] getIntegratorNames() {
        return integratorNames;
    }

    /**
     * Replaces the reference only; integratorType is not checked against the new array's length.
     */
    public void setIntegratorNames(String[] integratorNames) {
        this.integratorNames = integratorNames;
    }

    public double getThermostatTimeConstant() {
        return thermostatTimeConstant;
    }

    public void setThermostatTimeConstant(double thermostatTimeConstant) {
        this.thermostatTimeConstant = thermostatTimeConstant;
    }
}
