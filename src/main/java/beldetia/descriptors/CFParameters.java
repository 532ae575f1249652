/*
 * Holds the settings of a chemical fingerprint (bit length, bond count, bits set) and keeps them
 * in step with the Parameters element of an XML configuration. Each XML-based constructor first
 * creates the descriptor through init, then reads the configuration, and then sizes the word and
 * byte buffers and builds a CFGenerator for the resulting length. setLength repeats that sizing
 * and rebuild whenever the length changes. It also writes the new value back into the XML element
 * once one has been found.
 */
package beldetia.descriptors;

import beldetia.jchem.VersionInfo;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Implementation of the parameters for the <tt>ChemicalFingerprint</tt> class.
 */
public class CFParameters extends MDParameters {

	/**
	 * These code defaults differ from the sample frame in getDefaultDocumentFrame, which uses
	 * 1024, 7 and 3.
	 */
	public static final int DEFAULT_LENGTH = 512;
	public static final int DEFAULT_BOND_COUNT = 5;
	public static final int DEFAULT_BITS_SET = 2;
	
	private int bondCount = DEFAULT_BOND_COUNT;
	private int bitCount = DEFAULT_BITS_SET;
	private Element parameters = null;

	public CFParameters() {
		super();
		init();
		setLength(DEFAULT_LENGTH);
	}

	public CFParameters(File configFile) throws MDParametersException {
		init();
		readFromXmlFile(configFile, false, true);
		initParameters();
		initGenerator();
	}

	public CFParameters(String XMLconfig) throws MDParametersException {
		init();
		readFromXmlString(XMLconfig, false, true);
		initParameters();
		initGenerator();
	}

	/**
	 * The superclass re-reads the settings, so the generator is rebuilt afterwards to match the
	 * possibly changed length.
	 */
	public void fromString(String parameterString) throws MDParametersException {
		super.fromString(parameterString);
		initGenerator();
	}

	public void fromFile(File parameterFile) throws MDParametersException {
		super.fromFile(parameterFile);
		initGenerator();
	}

	/**
	 * Sets the length of the fingerprint.
	 * The parameter must be multiple of 32!
	 * Calls initGenerator and initParameters, and also sets the appropriate
	 * attribute inside the corresponding xml element.
	 * @throws MDParametersException 
	 */
	public void setLength(int length) throws MDParametersException {
		// The fingerprint is stored as 32-bit words, so the length must divide evenly; for
		// example, 512 passes and gives 16 words, while 500 is rejected.
		if (length % 32 != 0) throw new MDParametersException("Fingerprint length should be multiple of 32.");
		super.setLength(length);
		initParameters();
		initGenerator();
		// The parameters field is null until processDocument runs with all set, so a
		// default-constructed object changes only its fields.
		if (parameters != null) parameters.addAttribute("Length", Integer.toString(length));
	}

	/**
	 * Sets the bond count and the corresponding attribute inside the xml element.
	 */
	public void setBondCount(int bondCount) {
		this.bondCount = bondCount;
		if (parameters != null) parameters.addAttribute("BondCount", Integer.toString(bondCount));
	}

	public void setBitCount(int bitCount) {
		this.bitCount = bitCount;
		if (parameters != null) parameters.addAttribute("BitCount", Integer.toString(bitCount));
	}

	protected void initGenerator() throws MDParametersException {
		generator = new CFGenerator(length);
	}
	
	protected void init() {
		md = new ChemicalFingerprint();
	}
	
	protected void initParameters() {
		super.initParameters();
		// For a length of 1024 this gives 32 words and a data buffer of 129 bytes, where
		// ChemicalFingerprint.toData fills four bytes per word.
		internalSize = length/32;
		data = new byte[internalSize*4+1];
	}

	protected String[] generate(Molecule m, MolecularDescriptor cd) throws MDGeneratorException {
		return generator.generate(m, cd);
	}

	public int getBondCount() {
		return bondCount;
	}

	public int getBitCount() {
		return bitCount;
	}

	/**
	 * Index 0 is Tanimoto, which takes no weights; index 1 is Euclidean, whose weighted variants
	 * read one weight per bit.
	 */
	protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
		int dissimilarityMetricIndex = ((Integer)metricIndexes.get(parametrizedMetricIndex)).intValue();
		switch (dissimilarityMetricIndex) {
			case 0: {
				return 0;
			}
			case 1: {
				return getLength();
			}
		}
		throw new IllegalArgumentException("Invalid metric index "+dissimilarityMetricIndex);
	}
	
	public String getDefaultDocumentFrame() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" +
			"<ChemicalFingerprintConfiguration Version =\"0.3\" schemaLocation=\"cfp.xsd\">\n" +
			"<Parameters Length=\"1024\" BondCount=\"7\" BitCount=\"3\"/>\n" +
			"<ScreeningConfiguration>\n" + 
			"   <ParametrizedMetrics>\n" + 
			"        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" + 
			"             Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" + 
			"        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" + 
			"             Metric=\"Euclidean\" Threshold=\"10\"/>\n" + 
			"   </ParametrizedMetrics>\n" + 
			"</ScreeningConfiguration>\n" + 
			"</ChemicalFingerprintConfiguration>\n";
	}
	
	
	protected void processDocument(boolean all) throws MDParametersException {
		checkDocumentVersion("ChemicalFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
		if (all) {
			// The Parameters element is required only for a full read; readValues then
			// dereferences it without a check.
			parameters = (Element)document.selectSingleNode("//ChemicalFingerprintConfiguration/Parameters");
			if (parameters == null) {
				throw new MDParametersException("Parameter configuration error. ");
			}
		}
		super.processDocument(all);
	}

	protected void readValues(boolean all) throws MDParametersException {
		String p;
		if (all) {
			p = parameters.attributeValue("Length");
			// A missing Length falls back to 512, and going through setLength resizes the buffers.
			// A missing BondCount or BitCount keeps the current value, and these two bypass their
			// setters.
			setLength( p != null ? Integer.parseInt(p) : 512);
			p = parameters.attributeValue("BondCount");
			if (p != null) bondCount = Integer.parseInt(p);
			p = parameters.attributeValue("BitCount");
			if (p != null) bitCount = Integer.parseInt(p);
		}
		readMetricParameters();
	}
}
