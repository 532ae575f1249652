/*
 * Holds one float value as a molecular descriptor and measures dissimilarity as the absolute
 * difference between two values. The value enters through set, fromString, fromData or
 * fromFloatArray; generate only standardizes the molecule, checks the license and returns null
 * without touching the value. The float's bits are stored big-endian in the shared data buffer of
 * SDParameters. fromData, fromFloatArray and generate each check the Molecular Descriptors license
 * first, using the environment string set on this object.
 */
package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.text.ParseException;

public class ScalarDescriptor extends MolecularDescriptor implements Licensable{

    protected float descrValue=0;

    private final static String[] metrics={
        "AbsDiff"
    };
    private final static float[] defaultThresholds={
        1000f
    };

    /**
     * Passed with every license query; empty unless setLicenseEnvironment is called.
     */
    private String licenseEnvironment = "";
    
    public ScalarDescriptor(){
    }
    public ScalarDescriptor(SDParameters params){
        super(params);
        clear();
    }
    public ScalarDescriptor(String params){
        setParameters(params);
        clear();
    }
    public ScalarDescriptor(ScalarDescriptor sd){
        // Shares the parameters object and copies only the value; the license environment of the
        // copy starts empty again.
        super(sd.params);
        this.descrValue=sd.descrValue;
    }
    public Object clone(){
        return new ScalarDescriptor(this);
    }

    public String getName(){    return "Scalar descriptor";  }
    public String getShortName(){   return "SD"; }
    public String getParametersClassName(){
        return "beldetia.descriptors.SDParameters";
    }

    public void setParameters(MDParameters parameters){
        super.setParameters(parameters);
        clear();
    }
    public void setParameters(String parameters) throws MDParametersException{
        if(params==null){
            super.setParameters( new SDParameters(parameters) );
        }else{
            params.fromString(parameters);
        }
    }
    // Implementation
    //========================================================
    public byte[] toData(){
        byte[] d = params.data;
        // Stored as raw IEEE bits, e.g. 1.0f is 0x3F800000, written as 3F 80 00 00 in bytes 0 to
        // 3.
        int v = Float.floatToIntBits(descrValue);
        for(int j=3;j>=0;j--){
            d[j]=(byte)(v&0xFF);
            v>>>=8;
        }
        return d;
    }
    public void fromData(byte[] dbRepr){
        checkLicense();
        
        int v;
        v=0;
        for(int j=0;j<4;j++){
            v<<=8;
            // Converts each signed byte to 0..255 before shifting it in.
            v+=(dbRepr[j]+256)%256;
        }
        this.descrValue = Float.intBitsToFloat(v);
    }

    public final float[] toFloatArray(){
        float[] toReturn = new float[1];
        toReturn[0]=descrValue;
        return toReturn;
    }

    public void fromFloatArray(float[] descr) throws RuntimeException {
        checkLicense();
        clear();
        // Only the first element is used.
        this.descrValue = descr[0];
    }

    public void clear(){
        this.descrValue=0;
    }

    public final String toString(){
        return toDecimalString();
    }
    public String toDecimalString(){
        return Float.toString(descrValue);
    }
    public final void fromString(String sd) throws ParseException{
        clear();
        try{
        // Float.parseFloat throws NullPointerException on null and NumberFormatException on bad
        // text; both become ParseException with the value left cleared to 0.
        this.descrValue = Float.parseFloat(sd);
        } catch(NullPointerException npe){
            throw new ParseException(sd + " too short",0);
        } catch(NumberFormatException nfe){
            throw new ParseException(sd + " contains invalid numbers",0);
        }
    }

    public void set(float newValue){
        this.descrValue = newValue;
    }
    private float get(){
        return this.descrValue;
    }

    // Capabilities
    //========================================================
    public String[] generate(Molecule m) throws MDGeneratorException{
        m = params.standardize(m);
        checkLicense();
        return null;
    }

    public String[] getDissimilarityMetrics(){
        return metrics;
    }
    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }
    public float getDefaultThreshold(int metricIndex) {
        return defaultThresholds[metricIndex];
    }
    public float getDissimilarity(Object sd){
        return getDissimilarity(sd, 0);
    }
    
    public float getDissimilarity(Object sd, int metricIndex){
        // metricIndex is ignored since there is one metric; e.g. values 2.5 and 4.0 give 1.5.
        return Math.abs(((ScalarDescriptor)sd).descrValue - this.descrValue);
    }

    public float getLowerBound(Object sd){
        return 0;
    }

    public boolean isLicensed() {
        // Reports the license state, while checkLicense throws LicenseException when the license
        // is missing.
        return LicenseHandler.getInstance().isLicensed("Molecular Descriptors", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Molecular Descriptors", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

}
