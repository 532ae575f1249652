/*
 * Holds the settings for reaction fingerprints: a bit length that must be a multiple of 32, a bond
 * count and a bit count, plus the XML Parameters element they came from. Each constructor creates
 * the descriptor, reads XML where given, sizes the internal buffers from the length and creates an
 * RFGenerator; setLength repeats the last two steps. generate forwards to that generator and
 * copies its mapping flag afterwards. Setters write changed values back into the cached XML
 * element whenever one has been read.
 */
package beldetia.descriptors;

import beldetia.jchem.VersionInfo;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Predefined parameters for ReactionFingerprint objects.
 */
public class RFParameters
        extends MDParameters {
    /**
     * 2048 bits is a multiple of 32, so it passes the check in setLength.
     */
    public static final int DEFAULT_LENGTH = 2048;
    public static final int DEFAULT_BOND_COUNT = 6;
    public static final int DEFAULT_BITS_SET = 2;


    private int bondCount = DEFAULT_BOND_COUNT;
    private int bitCount = DEFAULT_BITS_SET;

    /**
     * Set only by processDocument when all is true; while it is null, the setters change the
     * fields only.
     */
    private Element parameters = null;
    private RFGenerator generator = null;


    /**
     * Copied from the generator after each generate call; if the generator throws, it keeps its
     * earlier value.
     */
    private boolean reactionMappingIncomplete;

    /**
     * Constructs default <code>ReactionFingerprint</code> parameters
     * environment with 2048 bit long fingerprint (default)
     */
    public RFParameters() {
        super();
        init();
        // setLength here also runs initParameters and initGenerator; parameters is still null, so
        // no XML attribute is written.
        setLength(DEFAULT_LENGTH);
    }

    /**
     * Constructs default <code>ReactionFingerprint</code>
     * parameters environment.
     * @param configFile  name of the configuration file containing the settings
     * @exception MDParametersException
     */
    public RFParameters(File configFile)
            throws MDParametersException {
        super();
        init();
        readFromXmlFile(configFile, false, true);
        // Buffers are sized only after the XML has been read, so they follow the length found
        // there.
        initParameters();
        initGenerator();
    }

    /**
     * Constructs default <code>ReactionFingerprint</code>
     * parameters environment from a string.
     * @param XMLconfig  XML datafile readable from the specified string
     * @exception MDParametersException
     */
    public RFParameters(String XMLconfig)
            throws MDParametersException {
        super();
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }

    public void fromString(String parameterString)
            throws MDParametersException {
        super.fromString(parameterString);
        // A fresh RFGenerator replaces the previous one after reloading.
        initGenerator();
    }

    public void fromFile(File parameterFile)
            throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    public void setLength(int length)
            throws MDParametersException {
        // For example 2048 passes, while 1000 fails because 1000 % 32 is 8.
        if(length%32 != 0)
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        super.setLength(length);
        // Resizes the internal buffers and replaces the generator whenever the length changes.
        initParameters();
        initGenerator();
        if(parameters != null)
            parameters.addAttribute("Length", Integer.toString(length));
    }

    public void setBondCount(int bondCount) {
        // Only the field changes; RFGenerator reads the bond count again on each generate call, so
        // no rebuild is needed.
        this.bondCount = bondCount;
        if(parameters != null)
            parameters.addAttribute("BondCount", Integer.toString(bondCount));
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
        if(parameters != null)
            parameters.addAttribute("BitCount", Integer.toString(bitCount));
    }

    protected void initGenerator() throws MDParametersException {
        generator = new RFGenerator();
    }


    protected void init() {
        md = new ReactionFingerprint();
    }

    protected void initParameters() {
        super.initParameters();
        // internalSize counts 32-bit words and data holds four bytes per word plus one; 2048 bits
        // gives 64 words and 257 bytes.
        internalSize = length/32;
        data = new byte[internalSize*4 + 1];
    }

    protected String[] generate(Molecule m, MolecularDescriptor md)
            throws MDGeneratorException {
        String[] propertyNames = generator.generate(m, md);
        reactionMappingIncomplete = generator.isReactionMappingIncomplete();
        return propertyNames;
    }

    boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getBitCount() {
        return bitCount;
    }

    protected int getNumberOfWeights(int parametrizedMetricIndex)
            throws IllegalArgumentException {
        // The count depends on the metric selected by the argument. Metric type
        // 0 is unweighted, and type 1 takes one weight per bit.
        int dissimilarityMetricIndex = ((Integer)metricIndexes.get(parametrizedMetricIndex)).intValue();
        // For example, with the default length a type 1 metric needs 2048 weights; any type other
        // than 0 or 1 throws.
        switch(dissimilarityMetricIndex) {
            case 0:
                return 0;
            case 1:
                return getLength();
            default:
                throw new IllegalArgumentException("Invalid metric index " +
                        dissimilarityMetricIndex);
        }
    }


    // -------------------------------------------------------
    // --> XML Document-related methods
    // -------------------------------------------------------

    public String getDefaultDocumentFrame() {
        // Parameters attributes come from the DEFAULT constants, and five parametrized metrics are
        // listed, each with threshold 0.2.
        return
"<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
"<ReactionFingerprintConfiguration Version =\"0.1\" >\n" +
"schemaLocation=\"rfp.xsd\">\n" +
"<Parameters Length=\"" + DEFAULT_LENGTH + "\" BondCount=\"" +
DEFAULT_BOND_COUNT + "\" BitCount=\"" + DEFAULT_BITS_SET +"\"/>\n" +
"<ScreeningConfiguration>\n" +
"   <ParametrizedMetrics>\n" +
"        <ParametrizedMetric Name=\"ReactantTanimoto\" ActiveFamily=\"Generic\"\n" +
"             Metric=\"ReactantTanimoto\" Threshold=\"0.2\"/>\n" +
"        <ParametrizedMetric Name=\"ProductTanimoto\" ActiveFamily=\"Generic\"\n" +
"             Metric=\"ProductTanimoto\" Threshold=\"0.2\"/>\n" +
"        <ParametrizedMetric Name=\"CoarseReactionTanimoto\" ActiveFamily=\"Generic\"\n" +
"             Metric=\"CoarseReactionTanimoto\" Threshold=\"0.2\"/>\n" +
"        <ParametrizedMetric Name=\"MediumReactionTanimoto\" ActiveFamily=\"Generic\"\n" +
"             Metric=\"MediumReactionTanimoto\" Threshold=\"0.2\"/>\n" +
"        <ParametrizedMetric Name=\"StrictReactionTanimoto\" ActiveFamily=\"Generic\"\n" +
"             Metric=\"StrictReactionTanimoto\" Threshold=\"0.2\"/>\n" +
"   </ParametrizedMetrics>\n" +
"</ScreeningConfiguration>\n" +
"</ReactionFingerprintConfiguration>\n";
    }

    protected void processDocument(boolean all)
            throws MDParametersException {
        checkDocumentVersion("ReactionFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
        if(all) {
            // readValues reads its attributes from this element when all is true.
            parameters = (Element)document.selectSingleNode(
                    "/ReactionFingerprintConfiguration/Parameters");
        }

        super.processDocument(all); // read screening configuration
    }

    protected void readValues(boolean all)
            throws MDParametersException {
        if(all) {
            String p = parameters.attributeValue("Length");
            // Length goes through setLength, so a missing value defaults to 2048, non-multiples of
            // 32 are rejected and the value is written back into the same element.
            setLength((p!=null) ? Integer.parseInt(p) : DEFAULT_LENGTH);
            p = parameters.attributeValue("BondCount");
            // A missing attribute keeps the current value; a non-numeric one makes
            // Integer.parseInt throw NumberFormatException.
            if(p!=null) {
                bondCount = Integer.parseInt(p);
            }
            p = parameters.attributeValue("BitCount");
            if(p!=null) {
                bitCount = Integer.parseInt(p);
            }
        }
        // Metric parameters are read whether or not all is set.
        readMetricParameters();
    }
}
