/*
 * Stores a reaction fingerprint as an array of 32-bit words, tracks the number of set bits as
 * brightness, and measures dissimilarity between two fingerprints as Tanimoto distance over fixed
 * sections of the array. Generation is delegated to the RFParameters object, which fills this
 * fingerprint and reports whether the reaction mapping was incomplete. For L words, the sections
 * are reactants [0, L/4) and products [L/4, L/2), then reactant and product pairs for coarse [L/2,
 * 10L/16), medium [10L/16, 12L/16) and strict [12L/16, L) matching. The words convert to and from
 * big-endian bytes, tab-separated decimals and 0/1 float arrays.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.text.ParseException;
import java.util.StringTokenizer;

public class ReactionFingerprint extends MolecularDescriptor{

    /**
     * Bit i of the fingerprint lives in word i/32, counted from the most significant end, so bit 0
     * is the top bit of word 0.
     */
    protected int[] fp=null;
    // number of bits set
    protected int brightness = 0;

    /**
     * Order matches the internal metric indices 0 to 4 handled in getDissimilarity.
     */
    private final static String[] metrics={
        "ReactantTanimoto",
        "ProductTanimoto",
        "CoarseReactionTanimoto",
        "MediumReactionTanimoto",
        "StrictReactionTanimoto",
    };

    private final static float[] defaultThresholds={
    0.2f, 0.2f, 0.2f, 0.2f, 0.2f
    };
    /**
     * Index 3 selects MediumReactionTanimoto.
     */
    private int defaultMetricIndex = 3;
    
    /**
     * Copied from the parameters after each generate call.
     */
    private boolean reactionMappingIncomplete;

    public ReactionFingerprint(){
    }
    public ReactionFingerprint(RFParameters params){
        super(params);
        this.fp = new int[params.getInternalSize()];
        clear();
    }
    public ReactionFingerprint(String params){
        setParameters(params);
        clear();
    }

    /**
     * The copy gets the same parameters object but its own word array, so clearing or refilling
     * the copy leaves the original untouched, as main relies on.
     */
    public ReactionFingerprint(ReactionFingerprint rfp){
        super(rfp.params);
        if(rfp.fp!=null){
            fp = new int[rfp.fp.length];
            for(int i=0;i<fp.length;i++){
                fp[i]=rfp.fp[i];
            }
            brightness=rfp.brightness;
        }else{
            fp=null;
        }
    }
    public Object clone(){
        return new ReactionFingerprint(this);
    }

    public String getName(){    return "Reaction Fingerprint";  }
    public String getShortName(){   return "RF"; }
    public String getParametersClassName(){
        return "beldetia.descriptors.RFParameters";
    }

    public int getBrightness(){return brightness;}

    public void setParameters(MDParameters parameters){
        super.setParameters(parameters);
        // The word array is replaced only when missing or shorter than the new internal size; a
        // longer existing array is kept and zeroed.
        if(fp==null || fp.length<params.getInternalSize()){
            fp = new int[ params.getInternalSize() ];
        }
        clear();
    }
    public void setParameters(String parameters) throws MDParametersException{
        // The first call builds new parameters and allocates the words; later calls only reparse
        // into the existing parameters and leave the array as is.
        if(params==null){
            super.setParameters( new RFParameters(parameters) );
            fp = new int[ params.getInternalSize() ];
        }else{
            params.fromString(parameters);
        }
    }

    // Implementation
    //========================================================
    public byte[] toData(){
        // Writes into the parameters' shared data buffer rather than a new array, four bytes per
        // word with the most significant first, so 0x01020304 becomes 01 02 03 04.
        byte[] d = params.data;
        for(int i=0;i<fp.length;i++){
            int v = fp[i];
            for(int j=3;j>=0;j--){
                d[i*4+j]=(byte)(v&0xFF);
                v>>>=8;
            }
        }
        return d;
    }
    public void fromData(byte[] dbRepr){
        int v;
        brightness=0;
        for(int i=0;i<fp.length;i++){
            v=0;
            for(int j=0;j<4;j++){
                v<<=8;
                // Turns the signed byte into 0..255, e.g. -1 becomes 255, before adding it to the
                // word.
                v+=(dbRepr[i*4+j]+256)%256;
            }
            brightness += Metrics.calcBitCount(v);
            this.fp[i] = v;
        }
    }

    public final void clear(){
        for(int i=0;i<fp.length;i++){
            fp[i]=0;
        }
        brightness=0;
    }

    public final String toString(){
        return toDecimalString();
    }

    public final String toDecimalString(){
        StringBuffer sb = new StringBuffer();

        for(int i=0;i<fp.length;i++){
            // The tab goes between words only, not before the first; words with the top bit set
            // print as negative numbers.
            if(sb.length()>0){
                sb.append('\t');
            }
            sb.append(fp[i]);
        }
        return sb.toString();
    }

    public String toBinaryString(){
        StringBuffer sb = new StringBuffer();
        // Iterates over the bit length from the parameters, adding '|' after every eighth bit.
        for(int i=0; i<params.getLength(); i++){
            sb.append(get(i));
            if( (i+1)%8==0 ){
                sb.append('|');
            }

        }
        return sb.toString();
    }

    public final void fromString(String cfp) throws ParseException{
        RFParameters p = (RFParameters)params;
        clear();
        try{
        brightness=0;
        // Splits on tabs or spaces, so toDecimalString output parses back; tokens beyond the array
        // length are ignored.
        StringTokenizer st = new StringTokenizer(cfp,"\t ");
        for(int i=0;i<fp.length;i++){
            fp[i] = Integer.parseInt(st.nextToken());
            brightness+=Metrics.calcBitCount(fp[i]);
        }
        } catch(NullPointerException npe){
            throw new ParseException(cfp + " too short",0);
        } catch(NumberFormatException nfe){
            throw new ParseException(cfp + " contains invalid numbers",0);
        }
    }

    public final float[] toFloatArray(){
        float[] toReturn = new float[params.getLength()];
        for(int i = 0; i < toReturn.length; i++) toReturn[i] = (float)get(i);
        return toReturn;
    }

    public void fromFloatArray(float[] descr) throws RuntimeException {
        clear();
        int bc = 0;
        // Each value is rounded, so 0.4 leaves the bit clear and 0.6 sets it; anything rounding to
        // neither 0 nor 1 makes set throw.
        for(int i = 0; i < descr.length; i++){
            set(bc++, Math.round(descr[i]));
        }
        calcBrightness();
    }

    private void set(int cellIndex, int value) throws RuntimeException {
        if(value == 0) return;
        if(value == 1 ){
            // E.g. cellIndex 33 sets mask 1 << 30 in word 1. Brightness is not updated here;
            // fromFloatArray recomputes it afterwards.
            fp[cellIndex / 32] |= (1 << (31 - (cellIndex % 32)));
        } else {
            throw new RuntimeException("Value out of range, should be 0 or 1.");
        }
    }

    private int get(int cellIndex){
        return (fp[cellIndex / 32] & (1 << (31 - (cellIndex % 32)))) == 0 ? 0 : 1;
    }

    private void calcBrightness(){
        brightness = 0;
        for(int i=0;i<fp.length;i++){
            brightness+=Metrics.calcBitCount(fp[i]);
        }
    }
    // Capabilities
    //========================================================
    public String[] generate(Molecule m) throws MDGeneratorException{
        try{
            String[] propertyNames;
            // The parameters do the generation and fill this fingerprint; a NullPointerException,
            // taken to mean unset parameters, becomes MDGeneratorException.
            propertyNames = ((RFParameters)params).generate(m, this);
            reactionMappingIncomplete = ((RFParameters)params).isReactionMappingIncomplete();
            return propertyNames;
        }
        catch(NullPointerException ne){
            ne.printStackTrace();
            throw new MDGeneratorException("Parameters are not set properly.");
        }
    }
    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }
    public String[] getDissimilarityMetrics(){
        return metrics;
    }
    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }
  public int getDefaultMetricIndex() {
    return defaultMetricIndex;
  }
    public float getDefaultThreshold(int metricIndex) {
        return defaultThresholds[metricIndex];
    }

    // Dissimilarity
    //===================================================================

    public int getCommonBitCount(ReactionFingerprint f){
        int x=0;
        for(int i = 0; i < fp.length; i++){
            x += Metrics.calcBitCount(this.fp[i]&f.fp[i]);
        }
        return x;
    }

    /**
     * x counts common bits, y the bits of this and z the bits of f over words [from, to).
     * Symmetric: 1 - x/(y+z-x), e.g. y=4, z=6, x=3 gives 1 - 3/7, about 0.571. The asymmetric form
     * weighs bits only in this by alpha and bits only in f by 1 - alpha; alpha 0.5 on the same
     * counts gives 1 - 3/5 = 0.4.
     */
    private float getTanimotoFT(ReactionFingerprint f, int from, int to){
        int x=0,y=0,z=0;
        for(int i=from;i<to;i++){
            x += Metrics.calcBitCount(this.fp[i]&f.fp[i]);
            y += Metrics.calcBitCount(this.fp[i]);
            z += Metrics.calcBitCount(f.fp[i]);
        }
        if(params.isAsymmetric()){
          float alpha = params.getAsymmetryFactor();
            return 1.0f - ((float)x/(alpha*(y-x)+(1.0f-alpha)*(z-x)+x));
        }else{
            return 1.0f - (float)x/(y+z-x);
        }
    }

    public float getReactantTanimoto(ReactionFingerprint f){
        // With 16 words this covers words 0 to 3.
        return getTanimotoFT(f, 0, this.fp.length/4);
    }
    public float getProductTanimoto(ReactionFingerprint f){
        return getTanimotoFT(f, this.fp.length/4, this.fp.length/2);
    }
    public float getCoarseReactionTanimoto(ReactionFingerprint f){
        // With 16 words these are word 8 and word 9; the larger distance of the two is returned.
        float rCenterTanimoto = getTanimotoFT(f, this.fp.length/2, 9*this.fp.length/16);
        float pCenterTanimoto = getTanimotoFT(f, 9*this.fp.length/16, 10*this.fp.length/16);
        return rCenterTanimoto > pCenterTanimoto ? rCenterTanimoto : pCenterTanimoto;
    }
    public float getMediumReactionTanimoto(ReactionFingerprint f){
        float rCenterTanimoto = getTanimotoFT(f, 10*this.fp.length/16, 11*this.fp.length/16);
        float pCenterTanimoto = getTanimotoFT(f, 11*this.fp.length/16, 12*this.fp.length/16);
        float medium = rCenterTanimoto > pCenterTanimoto ? rCenterTanimoto : pCenterTanimoto;
        float coarse = getCoarseReactionTanimoto(f);
        // Never below the coarse distance, since the larger of the two is returned.
        return medium < coarse ? coarse : medium;
    }
    public float getStrictReactionTanimoto(ReactionFingerprint f){
        // With 16 words, integer division gives the sections [12,14) and [14,16).
        float rCenterTanimoto = getTanimotoFT(f,  12*this.fp.length/16, 7*this.fp.length/8);
        float pCenterTanimoto = getTanimotoFT(f,  7*this.fp.length/8, this.fp.length);
        float strict = rCenterTanimoto > pCenterTanimoto ? rCenterTanimoto : pCenterTanimoto;
        float medium = getMediumReactionTanimoto(f);
        // Likewise never below the medium distance, so strict >= medium >= coarse.
        return strict < medium ? medium : strict;
    }

    public float getDissimilarity(Object fp){
        return getDissimilarity(fp, params.getCurrentMetricIndex());
    }

    public float getDissimilarity(Object fp, int metricIndex){
        float toReturn = 0;
        // Sets the current metric on the shared parameters as a side effect, then maps the
        // caller's index to one of the five internal metrics.
        params.setCurrentParametrizedMetric(metricIndex);  
        int mi = params.getInternalMetricIndex();
        switch(mi){
            case 0: toReturn = getReactantTanimoto((ReactionFingerprint)fp);    break;
            case 1: toReturn = getProductTanimoto((ReactionFingerprint)fp);     break;
            case 2: toReturn = getCoarseReactionTanimoto((ReactionFingerprint)fp);  break;
            case 3: toReturn = getMediumReactionTanimoto((ReactionFingerprint)fp);  break;
            case 4: toReturn = getStrictReactionTanimoto((ReactionFingerprint)fp);  break;
            default: throw new IllegalArgumentException("Invalid metricIndex (" 
                + metricIndex + ") passed to ReactionFingerprint.getDistance()");
        }
        return toReturn;
    }

    public float getLowerBound(Object fp){
        // Always 0, so it gives no pruning bound.
        return 0;
    }

    public boolean isSubSetOf(ReactionFingerprint f){
        for(int i=0;i<fp.length;i++){
            // False as soon as a bit set here is missing in f.
            if((fp[i]&f.fp[i])!=fp[i]){
                return false;
            }
        }
        return true;
    }

    public static int[] getChemicalHashedFingerprint(int[] reactionFingerprint, int length){
        // ORs each reactant-section word with the matching product-section word; with length 16,
        // result[x] combines words x and 4 + x for x from 0 to 3.
        int columns = length/4;
        int[] result = new int[columns];
        for (int x = 0; x < columns; x++){
            result[x] = reactionFingerprint[x] | reactionFingerprint[columns + x];
        }
        return result;
    }
    public static void main(String[] argv){
        try{
        // Demo: builds parameters from rfp.xml in the working directory, fingerprints a SMILES
        // reaction and checks that the decimal string round-trips through a clone.
        ReactionFingerprint rfp = new ReactionFingerprint(new RFParameters(new File("rfp.xml")));

        Molecule m = MolImporter.importMol("CC(O)=O.CCO>>CCOC(C)=O");
        rfp.generate(m);
        System.out.println(rfp.toString());

        ReactionFingerprint rp = (ReactionFingerprint)rfp.clone();
        rp.clear();
        rp.fromString(rfp.toString());

        System.out.println(rp.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
