package beldetia.descriptors;

import beldetia.pharmacophore.PharmacophoreFingerprint;
import beldetia.stat.Diffable;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.ParseException;

/**
 * Abstract base class for constructing molecular descriptor classes,
 * featuring uniform manipulation, fast but effective screening methods.
 */
public abstract class MolecularDescriptor
                implements Cloneable, Diffable {
    protected MDParameters params = null;

    /**
     * <p>Constructor method, which set molecular descriptor object
     * type with a string argument.</p>
     */
    public static final MolecularDescriptor newInstance(String descriptorTypeName,
                                                        String parameters) {
        MolecularDescriptor md = newInstance(descriptorTypeName);
        md.setParameters(parameters);
        return md;
    }


    public static final MolecularDescriptor newInstance(String descriptorTypeName) {
        if (descriptorTypeName.equals("PF") ||
                descriptorTypeName.equals("PharmacophoreFingerprint")) {
            return new PharmacophoreFingerprint();
        }
        if (descriptorTypeName.equals("CF") ||
                descriptorTypeName.equals("ChemicalFingerprint")) {
            return new ChemicalFingerprint();
        }
        if (descriptorTypeName.equals("RF") ||
                descriptorTypeName.equals("ReactionFingerprint")) {
            return new ReactionFingerprint();
        }
        if (descriptorTypeName.equals("BCUT")) {
            return new BCUT();
        }

        // Names other than the four built-in short or long names are resolved by reflection, so
        // any class with a public no-argument constructor can be named here.
        Class descrClass = getClassFromDescriptorName(descriptorTypeName);
        try {
            Object d = descrClass.newInstance();
            // The class may load and construct yet not be a descriptor; that case is rejected
            // here, and the rejection is then caught below and reported again as an instantiation
            // failure.
            if (!(d instanceof MolecularDescriptor)) {
                throw new RuntimeException("Class " + descriptorTypeName + " is not subclass " +
                                           "of MolecularDescriptor.");
            }
            return (MolecularDescriptor)d;
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot instantiate class " +
                                       descrClass.getName());
        }
    }

    /**
     * A name is first tried as a simple class name in the scalars package; only if that lookup
     * fails is it tried as a fully qualified class name. Any failure of the first lookup is
     * swallowed so the second can run.
     */
    private static final Class getClassFromDescriptorName(String descriptorTypeName) {
        Class descrClass = null;
        try {
            descrClass = Class.forName("beldetia.descriptors.scalars." +
                                       descriptorTypeName);
        } catch(Exception e) {
        }
        try {
            if(descrClass == null) descrClass = Class.forName(descriptorTypeName);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            // Reached only when neither lookup finds a class; the cause is reported as an
            // unchecked exception.
            throw new RuntimeException(ex.getMessage() + 
                    "\nInvalid or missing Molecular Descriptor type: " + 
                    descriptorTypeName);
        }
        return descrClass;
    }

    /**
     * The descriptor type is read from the XML itself. Scalar descriptors carry their concrete
     * type inside their parameters, so a second parse is needed to find it. Returns null when no
     * type can be found.
     */
    public static final MolecularDescriptor newInstanceFromXML(String parameters) {
        String descriptorTypeName = MDParameters.getDescriptorTypeName(parameters);
        if ("ScalarDescriptor".equals(descriptorTypeName)) {
            SDParameters sdp = new SDParameters(parameters);
            descriptorTypeName = sdp.getType();
        }
        // The full XML string is passed on unchanged, so the subclass's own setParameters has to
        // accept the whole document.
        return (descriptorTypeName != null) ? newInstance(descriptorTypeName, parameters) : null;
    }

    public MolecularDescriptor(MDParameters parameters) {
        params = parameters;
    }

    public MolecularDescriptor() {
    }

    /**
     * The parameters object is shared with the source descriptor, not copied, so a change through
     * one descriptor is visible to the other.
     */
    public MolecularDescriptor(MolecularDescriptor c) {
        params = c.params;
    }


    // --> Name and base options

    public abstract Object clone();

    /**
     * returns an unique description of the structure descriptor
     * @return          descriptor description
     */
    public String getName() {
        return "Molecular descriptor";
    }

    /**
     * Should return a short name for the descriptor type.
     * @return Short name for descriptor type.
     */
    public String getShortName() {
        return "MD";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.MDParameters";
    }

    public void setParameters(MDParameters parameters) {
        params = parameters;
    }

    public abstract void setParameters(String parameterString)
            throws MDParametersException;

    public MDParameters getParameters() {
        return params;
    }

    public boolean needsConfig() {
        return true;
    }

    /**
     * Needs parameters to be set first; with null params this throws NullPointerException.
     */
    public void setScreeningConfiguration(String config)
            throws MDParametersException {
        params.setParameters(config);
    }

    // <== Name and base options


    // --> Format methods

    /**
     * network aware representation of the descriptor data, 8 or 32 bit
     * alignment mode depends on the implementation.
     * @return           representation of the descriptor
     */
    public abstract byte[] toData();

    /**
     * Reconstructs the descriptor from the specified byte array, which
     * should be generated by the <code>toData()</code> method.
     * @param data   network aware representation of the descriptor
     */
    public abstract void fromData(byte[] data);

    /**
     * returns human readable representation of the structure descriptor
     * @return          verbose descriptor
     */
    public abstract String toString();

    /**
     * returns decimal representation of the descriptor
     * @return          decimal descriptor
     */
    public abstract String toDecimalString();

    /**
     * returns binary string representation of the descriptor
     * @return          binary descriptor (sequence of 0's and 1's)
     */
    public String toBinaryString() {
        return "";
    }

    /**
     * Reconstructs the descriptor from the string provided, which should
     * be generated by the <code>toString()</code> method.
     * @param str    human readable representation of the descriptor
     * @throws ParseException if <code>str</code> is not properly formatted
     */
    public abstract void fromString(String str)
            throws ParseException;

    /**
     * returns float array representation of the descriptor
     * @return          array of floating point values, representing the
     *                  descriptor
     */
    public abstract float[] toFloatArray();

    public abstract void fromFloatArray(float[] values);

    // <== Format methods

    /**
     * generates structure descriptor information
     * @param m        molecule to calculate the MD for
     * @return                  generation result
     * @exception MDGeneratorException
     */
    public String[] generate(Molecule m)
            throws MDGeneratorException {
        return null;
    }

    public Color[] getAtomSetColors() {
        return null;
    }

    public String[] getAtomSetNames() {
        return null;
    }

    public int[] getAtomSetIndexes(Molecule m) {
        return null;
    }

    public abstract String[] getDissimilarityMetrics();


    public abstract float[] getDefaultDissimilarityMetricThresholds();

    /*
     * Finds a dissimilarity metric by its exact name or by an abbreviation
     * of it (see capitalEqual).
     */
    public int getDissimilarityMetricIndex(String metricName)
            throws IllegalArgumentException {
        String[] mets = getDissimilarityMetrics();
        for (int i = 0; i < mets.length; i++) {
            if (metricName.equals(mets[i]) || capitalEqual(mets[i], metricName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Metric " + metricName +
                                           " is not defined for " +
                                           this.getClass().getName());
    }

    /**
     * The metric name is checked against this descriptor's metric list, but the number returned
     * comes from the parameters object.
     */
    public int getNumberOfWeights(String dissimilarityMetricName) throws IllegalArgumentException {
        return params.getNumberOfWeights(getDissimilarityMetricIndex(dissimilarityMetricName));
    }


    // --> Metric handling

    /**
     * returns the number of metrics, defined in the MDParameters object
     */
    public int getNumberOfMetrics() {
        return params.getNumberOfMetrics();
    }

    /**
     * returns metric index based on metric name
     */
    public int getMetricIndex(String metricName) throws IllegalArgumentException {
        int mi = params.getMetricIndex(metricName);
        if (mi == -1)
            throw new IllegalArgumentException("Invalid metric name " + metricName);
        else
            return mi;
    }

    /**
     * Returns the same value as getThreshold(int); no separate default value is stored here.
     */
    public float getDefaultThreshold(int metricIndex) {
        return params.getThreshold(metricIndex);
    }

    public float getThreshold(int metricIndex) {
        return params.getThreshold(metricIndex);
    }

    public float getThreshold() {
        return params.getThreshold();
    }

    /*
     * s is the "big string", pattern is the "selector pattern".
     * s matches pattern if it contains all chars of pattern in their
     * original order.
     * using this utility method, one can use short names containing the capital
     * of numeric parts of a long name also.
     */
    private boolean capitalEqual(String s, String pattern) {
        int i = 0;
        for (int j = 0; j < pattern.length(); j++) {
            while (i < s.length() && !(pattern.charAt(j) == s.charAt(i))) {
                i++;
            }
            // i is not advanced after a match, so a repeated pattern character can match the same
            // character of s twice: "AA" matches "A".
            if (i == s.length()) return false;
        }
        return true;
    }

    /**
     * returns metric identifier of the metric set in the MDParameters object
     */
    public String getMetricName() {
        return params.getMetricName();
    }

    /**
     * returns metric identifier of the metric corresponding to metricIndex
     */
    public String getMetricName(int metricIndex) {
        return params.getMetricName(metricIndex);
    }

    /**
     * returns metricIndex of the metric set in the MDParameters object
     */
    public int getDefaultMetricIndex() {
        return params.getCurrentMetricIndex();
    }

    // <== Metric handling


    public abstract float getDissimilarity(Object b);

    public abstract float getDissimilarity(Object b, int metricIndex);

    public float getLowerBound(Object b) {
        return 0;
    }

    /**
     * Expects the XML configuration itself as the first argument, not a file name.
     */
    public static void main(String[] args) {
        MolecularDescriptor md = newInstanceFromXML(args[0]);
        System.out.println("md.name =" + md.getName());
    }
}
