/*
 * Turns a Standardizer XML configuration into ConfigElement objects for the config builder panel.
 * readConfiguration parses the stream held by the superclass with a SAX reader that has external
 * entities and external DTD loading switched off. getConfigElements then walks the child elements
 * of Actions under a StandardizerConfiguration root, in document order. Each action is optionally
 * filtered by group, renamed if it uses a legacy name, mapped to an element class through the
 * factory and filled from its attributes, and structure attributes are turned into molecules
 * either from a file or from inline text. Unknown action names are printed and dropped, and a
 * parse failure yields an empty array.
 */
package beldetia.alchemist.configbuilder.standardizer;

import beldetia.alchemist.configbuilder.AbstractConfigurationReader;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ConfigElementFactory;
import beldetia.alchemist.configbuilder.standardizer.configelements.AbstractSgroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.AromatizeElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean2DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.Clean3DElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ContractGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertDoubleBondsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveRGroupsElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.SetAbsoluteStereoElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.TransformElement;
import beldetia.alchemist.configbuilder.standardizer.configelements.UngroupElement;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads a Standardizer xml configuration file and stores the
 * action parameters in <code>ConfigElement</code> objects.
 */
public class StandardizerConfigurationReader extends AbstractConfigurationReader {
	/**
	 * Supplies every ConfigElement this reader creates. It is set once, in the constructor.
	 */
	private ConfigElementFactory factory = null;

	/**
	 * Constructs a new StandardizerConfigurationReader object.
	 * @param factory a <code>ConfigElementFactory</code>.
	 * @param inputStream the input stream to read from.
	 */
	public StandardizerConfigurationReader(ConfigElementFactory factory, InputStream inputStream) {
		// The superclass keeps the stream, and readConfiguration later parses it through the
		// inherited inputStream field.
		super(inputStream);

		this.factory = factory;
	}

    /**
     * Converts Element e to a list of ConfigElements.
     * The order of the ConfigElements corresponds to the order of Elements in element e.
     *
     * @param element the Element to convert.
     * @param groups the groups of the StandardizerConfiguration to be read.
     *
     * @return the list of extracted ConfigElements.
     */
    protected List<ConfigElement> getConfigElements(final Element element, final String[] groups) {
        // Stays empty when the root has a different name or has no Actions child.
        final List<ConfigElement> list = new ArrayList<ConfigElement>();

        // The root name is compared ignoring case, so "standardizerconfiguration" is also
        // accepted.
        if (element.getName().equalsIgnoreCase("StandardizerConfiguration")) {
            // Only the first Actions child of the root is read.
            final Element actions = (Element) element.selectSingleNode("Actions");

            if (actions != null) {
                // nodeCount also counts text and comment nodes, such as whitespace between
                // actions, so the instanceof check skips everything that is not an element.
                for (int i = 0, nodeCount = actions.nodeCount(); i < nodeCount; i++) {
                    if (actions.node(i) instanceof Element) {
                        ConfigElement configElement = null;

                        Element action = (Element) actions.node(i);

                        String name = action.getName();

                        // Group filtering runs on the raw element before any renaming. A null
                        // groups array disables filtering entirely.
                        if ((groups != null) && !hasGroup(action, groups)) {
                            continue;
                        }

                        // Conversions from legacy element names
                        if (name.equalsIgnoreCase("Reaction")) {
                            name = "Transformation";
                        } else if (name.equalsIgnoreCase("ImplH")) {
                            name = "RemoveExplicitH";
                        } else if (name.equalsIgnoreCase("Hydrogenize")) {
                            name = "AddExplicitH";
                        } else if (name.equalsIgnoreCase("UnmapReaction")) {
                            name = "Unmap";
                        }

                        // For example, <AbsoluteStereo Act="clear"/> gives a
                        // RemoveAbsoluteStereoElement, while any other Act, or none, gives a
                        // SetAbsoluteStereoElement.
                        if (name.equalsIgnoreCase("AbsoluteStereo")) {
                            if (action.attributeValue("Act", "").equalsIgnoreCase("Clear")) {
                                configElement = factory.create(RemoveAbsoluteStereoElement.class);
                            } else {
                                configElement = factory.create(SetAbsoluteStereoElement.class);
                            }
                        } else if (name.equalsIgnoreCase("AliasToAtom")) {
                            // Actions that carry no attributes are created by name. The name
                            // reaches the factory in the letter case it has in the file, or in its
                            // renamed form.
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("AliasToGroup")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Aromatize")) {
                            configElement = factory.create(AromatizeElement.class);

                            String type = action.attributeValue("Type", "");

                            // "beldetia", "basic" and "1" all mean basic; other values leave the
                            // element's default type.
                            if (type.equalsIgnoreCase("beldetia") ||
                                    type.equalsIgnoreCase("basic") || type.equals("1")) {
                                ((AromatizeElement) configElement).setType("basic");
                            } else if (type.equalsIgnoreCase("loose")) {
                                ((AromatizeElement) configElement).setType("loose");
                            }
                        } else if (name.equalsIgnoreCase("ClearIsotopes")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("ClearStereo")) {
                            // All three stereo flags are cleared first, and only the types listed
                            // in the Type attribute turn flags back on.
                            configElement = factory.create(ClearStereoElement.class);

                            ((ClearStereoElement) configElement).setTetrahedral(false);
                            ((ClearStereoElement) configElement).setDoubleBond(false);
                            ((ClearStereoElement) configElement).setSingleUpOrDownBond(false);

                            // Type defaults to "All". For example, Type="Chirality, DoubleBond"
                            // splits into "Chirality" and " DoubleBond", which are trimmed and set
                            // tetrahedral and double bond while single up-or-down stays false.
                            // Unrecognised tokens set nothing.
                            String[] types = action.attributeValue("Type", "All").split(",");

                            for (int j = 0; j < types.length; j++) {
                                if (types[j].trim().equalsIgnoreCase("all") || types[j].trim().equalsIgnoreCase("Chirality")) {
                                    ((ClearStereoElement) configElement).setTetrahedral(true);
                                }

                                if (types[j].trim().equalsIgnoreCase("all") || types[j].trim().equalsIgnoreCase("DoubleBond")) {
                                    ((ClearStereoElement) configElement).setDoubleBond(true);
                                }

                                if (types[j].trim().equalsIgnoreCase("all") ||
                                        types[j].trim().equalsIgnoreCase("SingleUpOrDownBond")) {
                                    ((ClearStereoElement) configElement).setSingleUpOrDownBond(true);
                                }
                            }
                        } else if (name.equalsIgnoreCase("Clean")) {
                            // Dim="3" gives a 3D clean that reads no further attributes. Any other
                            // Dim gives a 2D clean whose Type defaults to "Partial".
                            if (action.attributeValue("Dim", "").equalsIgnoreCase("3")) {
                                configElement = factory.create(Clean3DElement.class);
                            } else {
                                configElement = factory.create(Clean2DElement.class);

                                ((Clean2DElement) configElement).setType(action.attributeValue("Type", "Partial"));

                                // Template molecules are collected only for the TemplateBased
                                // type.
                                if (action.attributeValue("Type", "Partial").equalsIgnoreCase("TemplateBased")) {
                                    List<Molecule> structures = null;

                                    // A non-empty TemplateFile takes precedence over inline
                                    // Templates text.
                                    if (!action.attributeValue("TemplateFile", "").equals("")) {
                                        structures = inlineMolecules(action.attributeValue("TemplateFile", ""));
                                    } else {
                                        structures = decodeMolecules(action.attributeValue("Templates", ""), true);
                                    }

                                    // A null result means the molecules could not be read, and the
                                    // element is then left without templates.
                                    if (structures != null) {
                                        for (int j = 0; j < structures.size(); j++) {
                                            ((Clean2DElement) configElement).addTemplateMolecule(structures.get(j));
                                        }
                                    }
                                }
                            }
                        } else if (name.equalsIgnoreCase("ConvertDoubleBonds")) {
                            // Type defaults to "Wiggly".
                            configElement = factory.create(ConvertDoubleBondsElement.class);

                            ((ConvertDoubleBondsElement) configElement).setType(action.attributeValue("Type", "Wiggly"));
                        } else if (name.equalsIgnoreCase("ConvertWedgeInterpretation")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Dearomatize")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Tautomerize")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("MapReaction")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Unmap")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Mesomerize")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Neutralize")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Dehydrogenize")) {
                            // The legacy Dehydrogenize name creates a RemoveExplicitHElement
                            // without reading any attributes, so its flags keep the element's
                            // defaults.
                            configElement = factory.create(RemoveExplicitHElement.class);
                        } else if (name.equalsIgnoreCase("RemoveExplicitH")) {
                            // Each flag comes from its own attribute and defaults to false.
                            // Boolean.valueOf is true only for "true", ignoring case, so "yes" or
                            // "1" reads as false.
                            configElement = factory.create(RemoveExplicitHElement.class);

                            ((RemoveExplicitHElement) configElement)
                                .setCharged(Boolean.valueOf(action.attributeValue("Charged", "false")));
                            ((RemoveExplicitHElement) configElement)
                                .setIsotopic(Boolean.valueOf(action.attributeValue("Isotopic", "false")));
                            ((RemoveExplicitHElement) configElement)
                                .setLonely(Boolean.valueOf(action.attributeValue("Lonely", "false")));
                            ((RemoveExplicitHElement) configElement)
                                .setMapped(Boolean.valueOf(action.attributeValue("Mapped", "false")));
                            ((RemoveExplicitHElement) configElement)
                                .setRadical(Boolean.valueOf(action.attributeValue("Radical", "false")));
                            ((RemoveExplicitHElement) configElement)
                                .setWedged(Boolean.valueOf(action.attributeValue("Wedged", "false")));
                        } else if (name.equalsIgnoreCase("Expand")) {
                            configElement = factory.create(ExpandElement.class);

                            // A missing Data attribute or "Stoichiometry" marks the element as not
                            // custom. Any other value is stored as custom data.
                            String data = action.attributeValue("Data", "Stoichiometry");

                            if (data.equalsIgnoreCase("Stoichiometry")) {
                                ((ExpandElement) configElement).setCustom(false);
                            } else {
                                ((ExpandElement) configElement).setCustom(true);
                                ((ExpandElement) configElement).setCustomData(data);
                            }
                        } else if (name.equalsIgnoreCase("Sgroups")) {
                            // Act picks the subclass. The default "Contract" and any unrecognised
                            // value give ContractGroupsElement. All three subclasses receive
                            // Exclude through their common superclass.
                            String act = action.attributeValue("Act", "Contract");
                            String exclude = action.attributeValue("Exclude", "");

                            if (act.equalsIgnoreCase("Expand")) {
                                configElement = factory.create(ExpandGroupsElement.class);
                            } else if (act.equalsIgnoreCase("Ungroup")) {
                                configElement = factory.create(UngroupElement.class);
                            } else {
                                configElement = factory.create(ContractGroupsElement.class);
                            }

                            ((AbstractSgroupsElement) configElement).setExclude(exclude);
                        } else if (name.equalsIgnoreCase("AddExplicitH")) {
                            configElement = factory.create(name);
                        } else if (name.equalsIgnoreCase("Transformation")) {
                            // Exact defaults to false, and the element's name comes from ID, which
                            // defaults to "Transform".
                            configElement = factory.create(TransformElement.class);

                            ((TransformElement) configElement)
                                .setExact(Boolean.valueOf(action.attributeValue("Exact", "false")));

                            ((TransformElement) configElement).setName(action.attributeValue("ID", "Transform"));

                            List<Molecule> structures = null;

                            // With Type="Path", Structure is a file name. Otherwise Structure is
                            // inline molecule text, imported in query mode.
                            if (action.attributeValue("Type", "").equalsIgnoreCase("Path")) {
                                structures = inlineMolecules(action.attributeValue("Structure", ""));
                            } else {
                                structures = decodeMolecules(action.attributeValue("Structure", ""), true);
                            }

                            // Only the first molecule is used, stored as a "cxsmarts:+c" string.
                            // An empty or unreadable structure leaves the structure unset.
                            if ((structures != null) && (structures.size() > 0)) {
                                ((TransformElement) configElement).setStructure(structures.get(0).toFormat(
                                        "cxsmarts:+c"));
                            }
                        } else if (name.equalsIgnoreCase("Removal")) {
                            // Method="rgroups", in any case, gives an R-group removal. Any other
                            // value gives fragment removal, where Method defaults to "keepLargest"
                            // and Measure defaults to "atomCount".
                            if (action.attributeValue("Method", "keepLargest").equalsIgnoreCase("rgroups")) {
                                configElement = factory.create(RemoveRGroupsElement.class);
                            } else {
                                configElement = factory.create(RemoveFragmentElement.class);

                                ((RemoveFragmentElement) configElement).setMethod(action.attributeValue("Method",
                                        "keepLargest"));

                                ((RemoveFragmentElement) configElement).setMeasure(action.attributeValue("Measure",
                                        "atomCount"));
                            }
                        } else if (name.equalsIgnoreCase("WedgeClean")) {
                            configElement = factory.create(name);
                        } else {
                            // The name is printed to standard output. configElement stays null, so
                            // the action is left out of the result.
                            System.out.println("Unknown element: " + name);
                        }

                        if (configElement != null) {
                            // For example, Groups="a,b" adds the groups a and b. A missing Groups
                            // attribute splits into one empty string, so no group is added.
                            String[] groupNames = action.attributeValue("Groups", "").split(",");

                            if (groupNames[0].length() > 0) {
                                for (int j = 0; j < groupNames.length; j++) {
                                    configElement.addGroup(groupNames[j]);
                                }
                            }

                            // Only created elements are added, in the order their actions appear
                            // in the file.
                            list.add(configElement);
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Returns true when any comma-separated name in the action's Groups attribute appears in
     * groups. The caller's array is sorted in place on every call so that binarySearch can be
     * used. Matching is exact and case-sensitive, with no trimming, so " b" does not match "b".
     */
    private boolean hasGroup(final Element action, final String[] groups) {
        String[] groupNames = action.attributeValue("Groups", "").split(",");

        Arrays.sort(groups);

        for (int i = 0; i < groupNames.length; i++) {
            if (Arrays.binarySearch(groups, groupNames[i]) >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads molecules from the given file.
     * @param fileName file.
     * @return A list of molecules or null if it is unable to read molecules.
     */
    private List<Molecule> inlineMolecules(final String fileName) {
        try {
            // Reads molecules from the named file until read returns null. Any exception returns
            // null and discards the molecules already read.
            MolImporter importer = new MolImporter(fileName);
            Molecule mol;
            List<Molecule> list = new ArrayList<Molecule>();

            while ((mol = importer.read()) != null) {
                list.add(mol);
            }

            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes molecules from string.
     * @param data string containing molecule data information.
     * @param queryMode whether the molecules are imported in query mode.
     * @return A list of molecules or null if it is unable to decode molecules.
     */
    private List<Molecule> decodeMolecules(final String data, final boolean queryMode) {
        try {
            // replace escaped new line characters with real ones
            final String modifiedData = data.replaceAll("\\\\n", "\n");

            // getBytes with no argument encodes the text in the platform's default charset.
            final MolImporter importer = new MolImporter(new ByteArrayInputStream(modifiedData.getBytes()));
            // Both callers pass true, so inline structures are always imported as queries.
            importer.setQueryMode(queryMode);

            final List<Molecule> list = new ArrayList<Molecule>();
            MDocument doc;

            // Only each document's primary molecule is kept.
            while ((doc = importer.nextDoc()) != null) {
                list.add(doc.getPrimaryMolecule());
            }

            return list;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public ConfigElement[] readConfiguration(final String[] groups) {
        // The list starts empty, so a failed parse returns an empty array.
        List<ConfigElement> list = new ArrayList<ConfigElement>();

        SAXReader saxReader = new SAXReader();
        Document document = null;

        try {
            // These features are set before read, so external entities and the external DTD are
            // not loaded during parsing. A feature the parser does not support throws
            // SAXException, which is caught below and leaves the result empty.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            document = saxReader.read(inputStream);

            list = getConfigElements(document.getRootElement(), groups);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        // Parse exceptions are only printed to the error stream, and the caller receives whatever
        // list was built, empty after a failure.
        return list.toArray(new ConfigElement[list.size()]);
    }

    @Override
    public ConfigElement[] readConfiguration() {
        // A null groups array means no filtering, so every recognised action is returned.
        return readConfiguration(null);
    }
}
