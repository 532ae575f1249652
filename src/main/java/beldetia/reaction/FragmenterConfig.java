package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Fragmenter configuration based on XML.
 * Independent from fragmentation procedure.
 */

public class FragmenterConfig {

	///// DATA //////////////////////////////////////////////////////////////////////

	private Standardizer standardizer = null;

	/**
	 * Filled by setActions; reactionIDs[i] is the ID of reactions[i], so both arrays always have
	 * the same length.
	 */
	private RxnMolecule[] reactions = null;
	private String[] reactionIDs = null;

	/**
	 * Integer.MAX_VALUE stands for no limit until a Fragmentation element sets one.
	 */
	private int maxfragmentcount = Integer.MAX_VALUE;
	private int maxsetcount = Integer.MAX_VALUE;
	private int algorithm = ALG_EXHAUSTIVE;
	private boolean extensive = false;

	private String uidTag = null;
	private String cutidsTag = null;
	private String cutcountsTag = null;
	private String cutsumTag = null;
	private String fragmentsetsTag = null;
	private String countTag = null;

	/**
	 * Parent directory of the config file, used by Standardizer, ConfigTools and CutBondReviser
	 * for relative paths; null when read from a stream or element.
	 */
	private String dir = null;
	private CutBondReviser reviser = null;

	///// CONSTRUCTORS //////////////////////////////////////////////////////////////

	public FragmenterConfig(File file) throws IOException {
		readConfig(file);
	}

	public FragmenterConfig(InputStream is) throws IOException {
		readConfig(is);
	}

	public FragmenterConfig(String xmlstr) throws IOException {
		// getBytes() uses the platform default charset, so non-ASCII XML may decode differently
		// across platforms.
		InputStream is = new BufferedInputStream(new ByteArrayInputStream(xmlstr.getBytes()));
		readConfig(is);
	}

	public FragmenterConfig(Element root) throws IOException {
		readConfig(root);
	}

	///// PUBLIC GETTERS/SETTERS /////////////////////////////////////////////////

	public Standardizer getStandardizer() {
		return standardizer;
	}

	public RxnMolecule[] getReactions() {
		return reactions;
	}

	public String[] getReactionIDs() {
		return reactionIDs;
	}

	public int getMaxFragmentCount() {
		return maxfragmentcount;
	}

	public int getMaxSetCount() {
		return maxsetcount;
	}

	public int getAlgorithm() {
		return algorithm;
	}

	public boolean isExtensive() {
		return extensive;
	}

	public String getUidTag() {
		return uidTag;
	}

	public String getCutIdsTag() {
		return cutidsTag;
	}

	public String getCutCountsTag() {
		return cutcountsTag;
	}

	public String getCutSumTag() {
		return cutsumTag;
	}

	public String getFragmentSetsTag() {
		return fragmentsetsTag;
	}

	public String getCountTag() {
		return countTag;
	}

	public static final int ALG_EXHAUSTIVE = 0;
	public static final int ALG_GREEDY = 1;
	public static final String DEF_UIDTAG = "UID";

	///// PROCESSING /////////////////////////////////////////////////////////////

	public void readConfig(InputStream is) throws IOException {
		// A stream has no location, so a dir left from an earlier file read is cleared.
		dir = null;

		Element root = null;
		try {
			SAXReader reader = new SAXReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Turning off both entity features keeps the parser from reading external files or
			// URLs named in the XML.
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(is);
			root = doc.getRootElement();
		}
		catch (DocumentException e) {
			e.printStackTrace();
			// The parse cause is only printed; the thrown IOException carries a fixed message
			// without it.
			throw new IOException("Error occured during XML parsing.");
		}
		catch (SAXException e) {
			e.printStackTrace();
			throw new IOException("Error occured during XML parsing.");
		}

		readConfig(root);
	}

	public void readConfig(File file) throws IOException {
		// Set before parsing so every section read below resolves relative paths against the
		// file's folder.
		dir = file.getParent();
		Element root = null;
		try {
			SAXReader reader = new SAXReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(file);
			root = doc.getRootElement();
		}
		catch (DocumentException e) {
			e.printStackTrace();
			throw new IOException("Error occured during XML parsing.");
		}
		catch (SAXException e) {
			e.printStackTrace();
			throw new IOException("Error occured during XML parsing.");
		}

		readConfig(root);
	}

	/** Reads in fragmenter configuration
	 * @param root root node of XML configuration document
	 */
	public void readConfig(Element root) throws IOException {

		//
		// find <Standardizer> node
		//

		XPath path = DocumentHelper.createXPath("Standardizer");
		// Each of these XPaths picks only direct children of root; if there are several, only the
		// first is used.
		Element standardizerRoot = (Element)path.selectSingleNode(root);

		//
		// find <Fragmenter> node
		//

		path = DocumentHelper.createXPath("Fragmenter");
		Element fragmenterRoot = (Element)path.selectSingleNode(root);

		//
		// Find <Reviser> node
		//

		path = DocumentHelper.createXPath("Reviser | Revisers");
		// The union accepts either element name; the first one in document order wins.
		Element reviserRoot = (Element)path.selectSingleNode(root);

		//// additional processing

		setStandardizer(standardizerRoot);
		setFragmenter(fragmenterRoot);
		setReviser(reviserRoot);
	}

	/** Sets up standardizer object as defined in the XML snippet. If XML is null then
	 * no standardizer is created and the standardizer object remains null.
	 * Must be called before the setFragmenter function.
	 * Do not call directly.
	 *
	 * @param root XML snippet containing Standardizer configuration
	 * or null for creating nonstandardized actions
	 */
	public void setStandardizer(Element root) throws IOException {
		// With no Standardizer element the field is left as it was, not reset to null.
		if (root != null) {
			try {
				standardizer = new Standardizer(root, dir);
			}
			catch (StandardizerException e) {
				throw new IOException("Standardizer object creation failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Sets fragmenter options and actions as defined in the XML snippet. Must be
	 * called after the setStandardizer function.
	 * Do not call directly.
	 *
	 * @param root XML snippet containing the fragmenter configuration
	 */
	public void setFragmenter(Element root) throws IOException {
		// Fragmenter is the only mandatory section; without it no configuration is built.
		if (root == null)
			throw new IOException("invalid XML configuration");

		Element actionsRoot = (Element)root.selectSingleNode("Actions");
		Element paramsRoot = (Element)root.selectSingleNode("Params");

		// Actions run before Params, so an action error is reported even when Params is also
		// invalid.
		setActions(actionsRoot);
		setParams(paramsRoot);
	}

	/* Sets additional fragmentation options.
	 * Do not call directly.
	 *
	 * @param root XML snippet containing the additional options or null if not present
	 */
	public void setParams(Element root) throws IOException {
		if (root != null) {
			XPath path = DocumentHelper.createXPath("SDFTags");
			Element sdftags = (Element)path.selectSingleNode(root);
			path = DocumentHelper.createXPath("Fragmentation");
			Element fragmentation = (Element)path.selectSingleNode(root);

			//// add additional SDF tags

			uidTag = DEF_UIDTAG;
			if (sdftags != null) {
				String str;
				str = sdftags.attributeValue("Uid");
				if (str != null)
					uidTag = str;
				str = sdftags.attributeValue("CutIds");
				if (str != null)
					cutidsTag = str;
				str = sdftags.attributeValue("CutCounts");
				if (str != null)
					cutcountsTag = str;
				str = sdftags.attributeValue("CutSum");
				if (str != null)
					cutsumTag = str;
				str = sdftags.attributeValue("FragmentSets");
				if (str != null)
					fragmentsetsTag = str;
				str = sdftags.attributeValue("Count");
				if (str != null)
					countTag = str;
			}

			//// add additional fragmentation options

			algorithm = ALG_EXHAUSTIVE;
			if (fragmentation != null) {
				String text = fragmentation.attributeValue("MaxFragmentCount");
				if (text != null) {
					try {
						maxfragmentcount = Integer.parseInt(text);
					}
					catch (NumberFormatException ex) {
						throw new IOException("MaxFragmentCount is not an integer: " + text);
					}
				}
				text = fragmentation.attributeValue("MaxSetCount");
				if (text != null) {
					try {
						maxsetcount = Integer.parseInt(text);
					}
					catch (NumberFormatException ex) {
						throw new IOException("SetCount is not an integer: " + text);
					}
				}
				text = fragmentation.attributeValue("Algorithm", "");
				// Any value other than "greedy", in any case, including a missing one, selects the
				// exhaustive algorithm.
				algorithm = text.equalsIgnoreCase("greedy") ?
						ALG_GREEDY :
						ALG_EXHAUSTIVE;
				text = fragmentation.attributeValue("Extensive", "");
				// Only "true", in any case, enables extensive mode; other text means false.
				extensive = text.equalsIgnoreCase("true");
			}
		}
	}

	/** Extracts fragmentation actions as defined in the XML snippet. Creates
	 * standardized actions if standardizer is present. Must be called after
	 * the setStandardizer function.
	 * Do not call directly.
	 *
	 * @param root XML snippet containing Actions configuration
	 * @see #setStandardizer
	 */
	public void setActions(Node root) throws IOException {
		ArrayList v = new ArrayList();
		ArrayList ids = new ArrayList();

		if (root != null) {
			List actions = root.selectNodes("Action");
			int n = actions.size();
			for (int i = 0; i < n; i++) {
				Element element = (Element)actions.get(i);

				//// prepare input

				String type = element.attributeValue("Type");
				String structure = element.attributeValue("Structure");
				if (structure == null)
					throw new IOException("Structure attribute is mandatory for Action elements.");

				// The reaction structure may be given inline or as a file, read according to Type
				// and resolved against dir.
				Molecule rmol = ConfigTools.getQueryMolecule(structure, type, dir);
				RxnMolecule rxmol = RxnMolecule.getReaction(rmol);
				if (rxmol == null)
					throw new IOException("reaction is not in rxn format");

				//// standardize action

				if (standardizer != null) {
					try {
						// Reactants and products are standardized in place so they match
						// standardized target molecules.
						for (int j = rxmol.getReactantCount() - 1; j >= 0; j--)
							standardizer.standardize(rxmol.getReactant(j));
						for (int j = rxmol.getProductCount() - 1; j >= 0; j--)
							standardizer.standardize(rxmol.getProduct(j));
					}
					catch (SearchException e) {
						// Action numbers in messages start at 1, counting Action elements in
						// document order.
						throw new IOException(
								"Standardization failed for action " + (i + 1) +
								" in the Actions section: " + e.getMessage());
					}
				}
				v.add(rxmol);

				//// attach ID

				String id = element.attributeValue("ID");
				// Missing or empty IDs become the 1-based action position; for example, the third
				// Action gets "3". IDs are not checked for duplicates.
				if (id == null || id.length() == 0)
					id = "" + (i + 1);
				ids.add(id);
			}
		}

		//// create arrays

		reactions = new RxnMolecule[v.size()];
		reactionIDs = new String[ids.size()];

		v.toArray(reactions);
		ids.toArray(reactionIDs);
	}

	/** Sets up reviser object as defined in the Reviser section of the XML snippet.
	 * If section is null, then no reviser is created and the reviser remains null.
	 * Do not call directly.
	 *
	 * @param root XML snippet containing the Reviser sections
	 */
	public void setReviser(Element root) throws IOException {
		// Reset first so a config without a Reviser section drops any earlier reviser.
		reviser = null;
		if (root != null) {
			// Only the first child element of the Reviser(s) node is used to build the reviser.
			Element element = (Element)root.selectSingleNode("*");
			if (element != null) {
				reviser = CutBondReviser.create(element, standardizer, dir);
			}
		}
	}

	public CutBondReviser getReviser() {
		return reviser;
	}
}
