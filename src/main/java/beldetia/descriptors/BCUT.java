/*
 * Holds a BCUT descriptor as two float arrays: the lowest and the highest eigenvalues of a
 * molecule's matrix, sized from the counts in BCUTParameters. generate hands the work to the
 * parameters object, whose generator fills the arrays through the package-private setters. The
 * values convert to and from a byte block (toData/fromData), text (toString/fromString) and a flat
 * float array, and every flat layout puts all lowest values before all highest ones. Whenever the
 * parameters change, the arrays must be reallocated, and the constructors and both setParameters
 * overloads do this. The no-argument constructor leaves the arrays null until parameters are set.
 */
package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * BCUT molecular descriptors.
 */

public class BCUT extends MolecularDescriptor implements Licensable {
    
    // Use float for space efficiency even maybe loosing some precision
    
    private float[] lowestEigenvalues = null;
    
    /**
     * Sized from getHighestEigenvaluesCount; index 0 holds the largest eigenvalue, index 1 the
     * next largest, and so on.
     */
    private float[] highestEigenvalues = null;
    
    /**
     * Holds a single metric, so internal metric index 0 is the only case getDissimilarity accepts.
     */
    private static final String[] metrics = { "Euclidean" };
    
    /**
     * Parallel to metrics: entry 0 is the default threshold for the Euclidean metric.
     */
    private static final float[] defaultThresholds = { 10f };
    
    
    /**
     * Passed to LicenseHandler by isLicensed and checkLicense; it stays empty until
     * setLicenseEnvironment is called.
     */
    private String licenseEnvironment = "";
    
    /** Creates a new instance of BCUT */
    public BCUT() {
    }
    
    /** Creates a new instance of BCUT */
    public BCUT(BCUTParameters p) {
        super(p);
        // Every index-based method below relies on these lengths matching the parameter counts.
        lowestEigenvalues = new float[p.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[p.getHighestEigenvaluesCount()];
        clear();
    }
    
    /** Creates a new instance of BCUT */
    public BCUT(String p) {
        setParameters(p);
        
        BCUTParameters par = (BCUTParameters)params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
        clear();
    }
    
    /** Creates a new instance of BCUT */
    public BCUT(BCUT sd) {
        // Only as many values as the copied parameters count are copied, so sd's arrays must be at
        // least that long.
        super(sd);
        BCUTParameters par = (BCUTParameters)params;
        
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
        
        System.arraycopy(sd.lowestEigenvalues,0,lowestEigenvalues,0,lowestEigenvalues.length);
        System.arraycopy(sd.highestEigenvalues,0,highestEigenvalues,0,highestEigenvalues.length);
    }
    
    
    public Object clone() {
        return new BCUT(this);
    }
    
    // Save eigenvalues as float
    
    /**
     * {@inheritDoc}
     */
    public byte[] toData() {
        // Writes each float as 4 big-endian bytes into the parameters' buffer, starting at offset
        // 1 so byte 0 is not touched. With 2 lowest and 2 highest values, lowest[1] fills bytes
        // 5..8 and highest[0] fills bytes 9..12, so the buffer needs 1 + 4*(L+H) bytes.
        byte[] d = params.getData();
        
        for (int i = 0 ; i < lowestEigenvalues.length ; i++) {
            int v = Float.floatToIntBits(lowestEigenvalues[i]);
            
            for ( int j = 3; j >= 0; j--) {
                // j runs from 3 down to 0, so the low byte of the bit pattern lands last, giving
                // big-endian order.
                d[i * 4 + j + 1] = (byte)(v & 0xff);
                v >>>= 8;
            }
        }
        
        for (int i = 0 ; i < highestEigenvalues.length ; i++) {
            int v = Float.floatToIntBits(highestEigenvalues[i]);
            
            for ( int j = 3; j >= 0; j--) {
                d[(lowestEigenvalues.length + i) * 4 + j + 1] = (byte)(v & 0xff);
                v >>>= 8;
            }
        }
        return d;
    }
    
    
    
    
    // Load eigenvalues from database
    
    /**
     * {@inheritDoc}
     */
    public void fromData(byte[] dbRepr) {
        // The license check runs before any byte is read, so an unlicensed call leaves the current
        // values untouched.
        checkLicense();
        for (int i = 0 ; i < lowestEigenvalues.length ; i++) {
            
            int v = 0;
            for (int j=0 ; j<4 ; j++ ) {
                v <<= 8;
                // Adding 256 and taking the remainder turns a signed byte into 0..255, for example
                // -1 becomes 255, before it is shifted into v.
                v += (dbRepr[i * 4 + j + 1] + 256) % 256;
            }
            lowestEigenvalues[i] = Float.intBitsToFloat(v);
        }
        
        for (int i = 0 ; i < highestEigenvalues.length ; i++) {
            int v = 0;
            for (int j=0 ; j<4 ; j++ ) {
                v <<= 8;
                // Highest values are read after the lowest ones, which mirrors the layout toData
                // writes.
                v += (dbRepr[(lowestEigenvalues.length + i) * 4 + j + 1] + 256) % 256;
            }
            highestEigenvalues[i] = Float.intBitsToFloat(v);
        }
    }

    public String getName() {
        return "BCUT descriptor";
    }

    public String getShortName() {
        return "BCUT";
    }

    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            params = new BCUTParameters(parameters);
        }
        else {
            params.fromString(parameters);
        }
        BCUTParameters par = (BCUTParameters)params;
        // The new arrays are zero-filled, so any previously held eigenvalues are discarded.
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
    }

    public void setParameters(MDParameters parameters) throws MDParametersException{
        super.setParameters(parameters);
        BCUTParameters par = (BCUTParameters)params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.BCUTParameters";
    }
    
    public void clear() {
        Arrays.fill(lowestEigenvalues,0.0f);
        Arrays.fill(highestEigenvalues,0.0f);
    }
    
    /**
     * Method for sequential assignment of eigenvalues.
     * @param index the index of the eigenvalue (0-th, 1-st, ...)
     * @param value the eigenvalue
     */
    void setLowestEigenvalue(int index, float value) {
        // index must be below the lowest count, or the array access throws.
        lowestEigenvalues[index] = value;
    }
    
    /**
     * Method for sequential assignment of eigenvalues.
     * @param index the index of the eigenvalue (0-th, 1-st, ...)
     * @param value the eigenvalue
     */
    void setHighestEigenvalue(int index, float value) {
        highestEigenvalues[index] = value;
    }
    
    /**
     * Returns the "index" lowest eigenvalue
     * @param index the index of the requested lowest eigenvalue
     */
    public float getLowestEigenvalue(int index) {
        return lowestEigenvalues[index];
    }
    
    /**
     * Returns the "index" highest eigenvalue
     * @param index the index of the requested highest eigenvalue
     */
    public float getHighestEigenvalue(int index) {
        return highestEigenvalues[index];
    }
    
    /**
     * Initializes BCUT descriptor from a string
     */
    public final void fromString( String bcut ) throws ParseException {
        try {
            // Tab, space, comma and semicolon all separate tokens, so the output of toString, for
            // example "1.5, 2.0; 3.0, 4.0", parses back. Any tokens beyond L+H are ignored.
            StringTokenizer st = new StringTokenizer( bcut, "\t ,;" );
            for (int i = 0; i < lowestEigenvalues.length; i++) {
                lowestEigenvalues[i] = Float.parseFloat(st.nextToken());
            }
            for (int i = 0; i < highestEigenvalues.length; i++) {
                highestEigenvalues[i] = Float.parseFloat(st.nextToken());
            }
        }
        catch( NullPointerException npe ) {
            throw new ParseException( bcut + " too short", 0);
        }
        catch( NoSuchElementException nse ) {
            throw new ParseException( bcut + " too short", 0);
        }
        catch( NumberFormatException nfe ) {
            throw new ParseException( bcut + " contains invalid numbers", 0);
        }
    }
    
    /**
     * Returns string representation of the BCUT descriptor
     * @return string representation of the BCUT descriptor
     */
    public final String toString() {
        
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            sb.append(lowestEigenvalues[i]);
            if (i+1 < lowestEigenvalues.length) {
                sb.append(", ");
            }
        }
        // The "; " separator appears only when there are highest values, which keeps the two
        // groups apart.
        if (highestEigenvalues.length > 0) {
            sb.append("; ");
        }
        for (int i = 0; i < highestEigenvalues.length; i++) {
            sb.append(highestEigenvalues[i]);
            if (i+1 < highestEigenvalues.length) {
                sb.append(", ");
            }
        }
        
        return sb.toString();
    }

    /**
     * Returns tab separated string representation of the BCUT descriptor.
     * @return string representation of the BCUT descriptor
     */
    public final String toDecimalString() {
        
        StringBuffer sb = new StringBuffer();
        
        // Tabs go between values. The highest values always get a leading tab, and it separates
        // them from the lowest group.
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            
            sb.append(lowestEigenvalues[i]);
        }
        for (int i = 0; i < highestEigenvalues.length; i++) {
            sb.append('\t');
            sb.append(highestEigenvalues[i]);
        }
        
        return sb.toString();
    }
    
    /**
     * Returns a numeric representation of the BCUT descriptor.
     * @return numeric representation of the BCUT descriptor
     */
    public float[] toFloatArray() {
        
        // The order here (lowest, then highest) is the same order the weights follow in
        // getWeightedEuclidean.
        float[] toReturn = new float[lowestEigenvalues.length + highestEigenvalues.length];
        System.arraycopy(lowestEigenvalues, 0, toReturn, 0, lowestEigenvalues.length);
        System.arraycopy(highestEigenvalues, 0, toReturn, lowestEigenvalues.length, highestEigenvalues.length);
        return toReturn;
    }
    
    public void fromFloatArray(float[] descr) {
        // descr must hold at least L+H values; any values past that are ignored.
        System.arraycopy(descr, 0, lowestEigenvalues, 0, lowestEigenvalues.length);
        System.arraycopy(descr, lowestEigenvalues.length, highestEigenvalues, 0, highestEigenvalues.length);        
    }    

    /**
     * Generates the BCUT descriptor with the set molecular descriptor parameters.
     * @param m molecule
     */
    public String[] generate(Molecule m) throws MDGeneratorException {
        // The work is delegated to BCUTParameters.generate, which calls its BCUTGenerator; the
        // shown generator always returns null. A NullPointerException, for example when params is
        // null, becomes an MDGeneratorException.
        try {
            String[] res = ((BCUTParameters)params).generate(m, this);
            return res;
        } catch(NullPointerException ne) {
            ne.printStackTrace();
            throw new MDGeneratorException("Perhaps parameters are not set properly.");
        }
    }
    
    
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Molecular Descriptors", licenseEnvironment);
    }
    
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Molecular Descriptors", licenseEnvironment);
    }
    
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    /** Returns the Euclidean distance between the descriptor and supplied BCUT object.
     *
     * It is assumed that both BCUT arrays contain the same number of elements
     */
    public final float getEuclidean(BCUT descr) {
        // Returns the square root of the summed squared differences. With normalization this is
        // divided by the sum of both vectors' lengths. For a=(3,0) and b=(0,4), d=5 and the norms
        // are 3 and 4, giving 5/7 ≈ 0.714. When both vectors are all zero, the division is 0/0 and
        // yields NaN. descr must have at least as many values as this object.
        boolean norm = params.isNormalized();
        double d = 0.0, normA = 0.0, normB = 0.0;
        
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            // The subtraction happens in float before the result is widened to double.
            double df = (double)(lowestEigenvalues[i] - descr.lowestEigenvalues[i]);
            d += df * df;
            
            if (norm) {
                normA += (double)(lowestEigenvalues[i] * lowestEigenvalues[i]);
                normB += (double)(descr.lowestEigenvalues[i] * descr.lowestEigenvalues[i]);
            }
        }
        for (int i = 0; i < highestEigenvalues.length; i++) {
            double df = (double)(highestEigenvalues[i] - descr.highestEigenvalues[i]);
            d += df * df;
            
            if (norm) {
                normA += (double)(highestEigenvalues[i] * highestEigenvalues[i]);
                normB += (double)(descr.highestEigenvalues[i] * descr.highestEigenvalues[i]);
            }
        }
        
        double sqrtD = Math.sqrt(d);
        
        return (float)(norm ? (sqrtD / (Math.sqrt(normA) + Math.sqrt(normB))) : sqrtD);
    }
    
    
    /**
     * Returns the weighted Euclidean distance between the descriptor and 
     * supplied BCUT object.
     *
     * It is assumed that both BCUT arrays contain the same number of elements
     */
    public final float getWeightedEuclidean(BCUT descr) {
        double d = 0.0, normA = 0.0, normB = 0;
        boolean norm = params.isNormalized();
        // One weight per flat position, so weights must hold at least L+H entries.
        float[] weights = params.getWeights();
        
        for (int i = 0; i < lowestEigenvalues.length; i++) {
            double df = (double)(lowestEigenvalues[i] - descr.lowestEigenvalues[i]);
            // Each squared difference is scaled by its weight, so a weight of 4 counts that
            // component's difference twice as much in the final root.
            d += weights[i] * (df * df);
            
            if (norm) {
                normA += (double)(lowestEigenvalues[i] * lowestEigenvalues[i]);
                normB += (double)(descr.lowestEigenvalues[i] * descr.lowestEigenvalues[i]);
            }
        }
        for (int i = 0; i < highestEigenvalues.length; i++) {
            double df = (double)(highestEigenvalues[i] - descr.highestEigenvalues[i]);
            // weights of the highest eigenvalues follow those of the lowest ones
            d += weights[lowestEigenvalues.length + i] * (df * df);
            
            if (norm) {
                normA += (double)(highestEigenvalues[i] * highestEigenvalues[i]);
                normB += (double)(descr.highestEigenvalues[i] * descr.highestEigenvalues[i]);
            }
        }
        
        
        double sqrtD = (float)Math.sqrt(d);
                
        return (float)(norm ? (sqrtD / (Math.sqrt(normA) + Math.sqrt(normB))) : sqrtD);
    }
    
    public float getDissimilarity(Object other) {
        // Uses whichever parametrized metric is current in the shared params.
        return getDissimilarity(other, this.params.getCurrentMetricIndex());
    }
    
    public float getDissimilarity(Object other, int parametrizedMetricIndex) {
        
        // This mutates params, so the chosen metric also becomes the current one for later
        // one-argument calls.
        params.setCurrentParametrizedMetric(parametrizedMetricIndex);
        
        // Maps the parametrized metric to an index into metrics; only 0 is handled below.
        int mi = params.getInternalMetricIndex();
        
        BCUTParameters p = (BCUTParameters)params;
        
        float diss = 0;
        
        switch (mi) {
            case 0://Euclidean
                boolean w = p.isWeighted();
                // The Euclidean distance is symmetric, so it is computed the same way when the metric is asymmetric.
                if (!w) {
                    // other must be a BCUT, or the cast throws ClassCastException.
                    diss = getEuclidean((BCUT)other);
                } else {
                    diss = getWeightedEuclidean((BCUT)other);
                }
                if (!p.isNormalized()) {
                    return diss;
                } else {
                    // Normalized results are capped at 1.0. A NaN fails the comparison and is
                    // returned unchanged.
                    return diss > 1.0f ? 1.0f : diss;
                }
                
            default:
                // Any other internal index is rejected here.
                throw new IllegalArgumentException("Invalid metricIndex (" + parametrizedMetricIndex + ") passed to BCUT.getDissimilarity()");
        }
        
    }
}
