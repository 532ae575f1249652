/*
 * Holds parameters for a custom descriptor of binary, integer or float values. The type comes from
 * the constructor or from the Type attribute of the XML Parameters element. Every loading path
 * calls init first, so md exists before the document is read. Each path then recomputes the sizes
 * in initParameters and resets the generator in initGenerator. For binary descriptors the length
 * is counted in bits, stored as 32-bit ints, and backed by a data buffer of 4 bytes per int.
 */
package beldetia.descriptors;

import beldetia.jchem.VersionInfo;

import java.io.File;

import org.dom4j.Element;

/**
 * Class implementing a MDParameters for custom descriptors.
 * Supports 3 types of CustomDescriptors:
 * <ul>
 * <li>binary - bitstring with 0 to 1 mapping, e.g. fingerprint</li>
 * <li>integer - integer array</li>
 * <li>float - numerical array, e.g. chemical properties</li>
 * </ul>
 *
 */
public class CDParameters extends MDParameters {
    
    /**
     * These three values are the only types the int constructor accepts; readValues maps the
     * strings BINARY, INTEGER and FLOAT onto them.
     */
    public final static int BINARY_DESCRIPTOR = 0;
    public final static int INTEGER_DESCRIPTOR = 1;
    public final static int FLOAT_DESCRIPTOR = 2;
    
    /**
     * Binary unless a constructor argument or the Type attribute says otherwise.
     */
    protected int descrType = BINARY_DESCRIPTOR;

    private Element parameters = null;

    public CDParameters() {
        init();
    }

    public CDParameters(int type) {
        if (type != BINARY_DESCRIPTOR
            && type != INTEGER_DESCRIPTOR
            && type != FLOAT_DESCRIPTOR) {
            throw new IllegalArgumentException("Invalid CustomDescriptor type: " + type);
        }

        descrType = type;
        init();
    }

    public CDParameters( File configFile ) throws MDParametersException {
        // init must run before the read, so the descriptor object exists when the document is
        // processed.
        init();
        readFromXmlFile(configFile, false, true);

        initParameters();
        initGenerator();
    }

    public CDParameters( String XMLconfig ) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }
    
    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        initGenerator();
    }
    
    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    public void setLength(int length) throws MDParametersException {
        // Binary lengths must be multiples of 32: 1024 passes, while 1000 is rejected before
        // anything is changed.
        if (descrType == BINARY_DESCRIPTOR && (length % 32 != 0)) {
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        }

        super.setLength(length);
        // The sizes depend on the new length, so they are recomputed and the generator is reset.
        initParameters(); // super.setLength() changed the length
        initGenerator();
    }

    protected void initGenerator() throws MDParametersException {
        generator = null;
    }

    protected void init() {
        md = new CustomDescriptor();
    }

    protected void initParameters() {
        // Only binary descriptors derive internalSize here; for the other types it keeps whatever
        // value it already had. For example, 1024 bits gives 32 ints and a 128-byte buffer.
        if (descrType == BINARY_DESCRIPTOR) {
            internalSize = length / 32;
        }
        data = new byte[internalSize * 4];
    }

    public int getDescrType() {
        return descrType;
    }
    
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        // Metric index 0 takes no weights, and index 1 takes one weight per descriptor element.
        int dissimilarityMetricIndex = ((Integer)metricIndexes.get(parametrizedMetricIndex)).intValue();
        
        switch (dissimilarityMetricIndex) {
            case 0:
                return 0;
            case 1:
                return getLength();
            default:
                throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }
    
    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"
            + "<CustomDescriptorConfiguration Version =\"0.3\" >\n"
            + "<Parameters Length=\"\" Type=\"\"/>\n"
            + "</CustomDescriptorConfiguration>\n";
    }

    protected void processDocument(boolean all) throws MDParametersException {
        // The document version is checked before any value is read.
        checkDocumentVersion("CustomDescriptorConfiguration", VersionInfo.JCHEM_VERSION);
        if (all) {
            // The Parameters element is looked up only when all is true, and readValues uses it
            // only in that case.
            parameters = (Element)document.selectSingleNode("//*/Parameters");
        }

        super.processDocument(all);
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            String p = parameters.attributeValue("Length");

            if (p == null) {
                // The Length attribute is mandatory.
                throw new MDParametersException("Length parameter is mandatory.");
            }

            // The length is applied after Type is parsed, so the multiple-of-32 check uses the
            // Type attribute read below, not the type that was set earlier.
            String lengthValue = p;

            p = parameters.attributeValue("Type");
            // An absent Type attribute keeps the current descrType.
            if (p != null) {
                if (p.equals("FLOAT")) {
                    descrType = FLOAT_DESCRIPTOR;
                } else if (p.equals("INTEGER")) {
                    descrType = INTEGER_DESCRIPTOR;
                } else if (p.equals("BINARY")) {
                    descrType = BINARY_DESCRIPTOR;
                } else {
                    throw new MDParametersException("Type attribute has an invalid value: " + p);
                }
            }
            // parseInt throws NumberFormatException for a non-numeric Length. setLength also
            // re-runs initParameters and initGenerator.
            setLength(Integer.parseInt(lengthValue));
        }
        // Metric parameters are read whether or not all is true.
        readMetricParameters();
    }
}
