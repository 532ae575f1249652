package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Class describing BCUT descriptor parameters.
 *
 * e.g.:
 *
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;BCUTDescriptorsConfiguration Version=""&gt;
 *     &lt;BCUTDescriptors&gt;
 *         &lt;BCUT Type="Burden" Lowest="2" Highest="2"/&gt;
 *     &lt;/BCUTDescriptors&gt;
 *     &lt;ScreeningConfiguration&gt;
 *         &lt;ParametrizedMetrics&gt;
 *             &lt;ParametrizedMetric Name="Euclidean" ActiveFamily="Generic"
 *                 Metric="Euclidean" Threshold="1500"/&gt;
 *         &lt;/ParametrizedMetrics&gt;
 *     &lt;/ScreeningConfiguration&gt;
 * &lt;/BCUTDescriptorsConfiguration&gt;
 *
 */
public class BCUTParameters extends MDParameters {

    
    private final static String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
    "<BCUTDescriptorsConfiguration Version=\"\" schemaLocation=\"\">\n"+
    "    <BCUTDescriptors>\n"+
    "        <BCUT Type=\"Burden\" Lowest=\"2\" Highest=\"2\" />\n"+
    "    </BCUTDescriptors>\n"+
    "    <ScreeningConfiguration>\n"+
    "        <ParametrizedMetrics>\n"+
    "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"+
    "                Metric=\"Euclidean\" Threshold=\"1500\" />\n"+
    "        </ParametrizedMetrics>\n"+
    "    </ScreeningConfiguration>\n"+
    "</BCUTDescriptorsConfiguration>\n";

    private Element bcutNode = null;
    
    private int lowestCount, highestCount;
    
    private String type;
    
    private BCUTGenerator generator = null;

    /** Creates a default BCUTParameters object */
    public BCUTParameters() {
        // The default constructor reads no configuration, so both counts stay 0 and no generator
        // exists until initParameters runs.
        super();
        md = new BCUT();
    }

    /** Creates a BCUTParameters object from a configuration file */
    public BCUTParameters( File configFile ) throws MDParametersException {
        super();
        md = new BCUT();
        // initParameters must run after reading, since the descriptor length and the generator
        // depend on the counts that were read.
        readFromXmlFile(configFile, false, true);
        initParameters();
    }

    public BCUTParameters( String XMLconfig ) throws MDParametersException {
        super();
        md = new BCUT();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
    }
    
    public String toString() {
        try {
            return super.toString();
        } catch(MDParametersException p) {
            return null;
        }
    }
    
    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
    }

    /**
     * Returns the number of lowest eigenvalues to be extracted.
     * This value equals the "Lowest" attribute of the BCUT node in
     * the configuration.
     */
    public int getLowestEigenvaluesCount() {
        return lowestCount;
    }

    /**
     * Returns the number of highest eigenvalues to be extracted.
     * This value equals the "Highest" attribute of the BCUT node in
     * the configuration.
     */
    public int getHighestEigenvaluesCount() {
        return highestCount;
    }
    
    /**
     * Returns the "Type" attribute of the BCUT element
     */
    public String getType() {
        return type;
    }

    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }
    
    protected void initParameters() {
        super.initParameters();
        // The descriptor length is the total number of eigenvalues, e.g. 2 lowest + 2 highest
        // gives 4. This also sets how many weights Euclidean uses.
        setLength(lowestCount + highestCount);
        generator = new BCUTGenerator();
    }
    
    protected String[] generate(Molecule m, MolecularDescriptor bc) throws MDGeneratorException {
        return generator.generate(m, bc);
    }
    
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        int dissimilarityMetricIndex = ((Integer)metricIndexes.get(parametrizedMetricIndex)).intValue();
        
        switch (dissimilarityMetricIndex) {
            case 0:
                return getLength();
            default:
                throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }
    
    /**
     * Reads parameters from the document node.
     * parameters needed for handling the corresponding BCUT descriptor are read from this node
     */
    protected void readValues(boolean all) throws MDParametersException {
        // Processing BCUT node

        bcutNode = (Element)document.selectSingleNode("//BCUTDescriptorsConfiguration/BCUTDescriptors/BCUT");
        if (bcutNode == null) {
            // A second root element name, BCUTConfiguration, is also accepted.
            bcutNode = (Element)document.selectSingleNode("//BCUTConfiguration/BCUTDescriptors/BCUT");
        }

        if (bcutNode != null) {
            // If Type is missing it stays null, and generation then fails.
            type = bcutNode.attributeValue("Type");
            
            String lowest = bcutNode.attributeValue("Lowest");
            // A missing Lowest or Highest attribute leaves the count unchanged; a value that is
            // not a number throws NumberFormatException.
            if (lowest != null) {
                lowestCount = Integer.parseInt(lowest);
            }
            
            String highest = bcutNode.attributeValue("Highest");
            if (highest != null) {
                highestCount = Integer.parseInt(highest);
            }

            readMetricParameters();
        } else {
            throw new MDParametersException("Parameter configuration error. ");
        }
    }
}
