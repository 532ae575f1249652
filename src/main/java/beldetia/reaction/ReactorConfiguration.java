package beldetia.reaction;

import beldetia.jep.Evaluator;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConfigTools;
import beldetia.util.SearchAttributes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.nfunk.jep.ParseException;
import org.xml.sax.SAXException;

/**
 * Reactor settings read from an XML document:
 * <pre>
 * &lt;Reactor Unique="true" Cached="false" Exact="false"&gt;
 *   &lt;Standardizer&gt;&lt;Actions&gt;...&lt;/Actions&gt;&lt;/Standardizer&gt;
 *   &lt;ProductStandardizer&gt;&lt;Actions&gt;...&lt;/Actions&gt;&lt;/ProductStandardizer&gt;
 *   &lt;Reactions&gt;
 *     &lt;Reaction ID="r1" Structure="file or reaction string" Reactivity="..." Exclude="..."
 *               Selectivity="..." Tolerance="..."/&gt;
 *   &lt;/Reactions&gt;
 *   &lt;Sequence ID="s1" Reactions="r1,r2"/&gt;
 *   &lt;Library ID="l1" Reactions="r1,r2"/&gt;
 * &lt;/Reactor&gt;
 * </pre>
 * Relative structure file names are resolved against the directory of the configuration.
 */
public class ReactorConfiguration implements Serializable {

    /** Name of the root element. */
    protected String rootElementName = "Reactor";
    /** Root element of the configuration. */
    protected Element root = null;
    /** Directory of the configuration file, for relative file references. */
    protected String dir = null;
    /** Whether rules of the configuration are added to the reactions. */
    protected boolean addRules = true;

    private transient Evaluator evaluator = null;
    private String rules = null;

    public ReactorConfiguration() {
    }

    public ReactorConfiguration(File file) throws ReactionException {
        dir = file.getParent();
        try {
            InputStream is = new FileInputStream(file);
            try {
                readXML(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new ReactionException(e);
        }
    }

    public ReactorConfiguration(InputStream is) throws ReactionException {
        readXML(is);
    }

    private void readXML(InputStream is) throws ReactionException {
        try {
            SAXReader reader = new SAXReader();
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                // parser does not support these features
            }
            Document doc = reader.read(is);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            throw new ReactionException("Error occured during XML parsing.", e);
        }
        if (!root.getName().equalsIgnoreCase(rootElementName)) {
            throw new ReactionException("Invalid root element: " + root.getName() + " (should be " + rootElementName + ")");
        }
    }

    /**
     * Creates a configuration for the rules of one reaction: the evaluator is built from the
     * rules (an evaluator configuration) if given, else taken from the base configuration.
     * @param rc base configuration, may be null
     * @param rules evaluator configuration, may be null
     * @param dir directory for relative file references
     */
    static ReactorConfiguration createConfig(ReactorConfiguration rc, String rules, String dir) {
        ReactorConfiguration c = new ReactorConfiguration();
        if (rc != null) {
            c.root = rc.root;
            c.evaluator = rc.evaluator;
            c.rules = rc.rules;
        }
        if (rules != null) {
            c.rules = rules;
            c.evaluator = null;
        }
        c.dir = dir;
        return c;
    }

    void setAddRules(boolean addRules) {
        this.addRules = addRules;
    }

    /**
     * Returns the evaluator of the reaction rules, created at the first call.
     */
    Evaluator getEvaluator() throws ParseException {
        if (evaluator == null) {
            evaluator = (rules != null) ? new Evaluator(rules) : new Evaluator();
        }
        return evaluator;
    }

    /**
     * Sets the reactivity (merged with the exclude rule) and selectivity rules of a reaction.
     */
    void setRules(Reaction reaction, String reactivity, String exclude, String selectivity, String tolerance) throws ReactionException {
        String rrule = Reaction.getReactivity(reactivity, exclude);
        try {
            if (rrule != null) {
                reaction.setReactivityRule(rrule, getEvaluator());
            }
            if (selectivity != null) {
                reaction.setSelectivityRule(selectivity, Reaction.getTolerances(tolerance), getEvaluator());
            }
        } catch (ParseException e) {
            throw new ReactionException(e);
        }
    }

    public boolean isUnique() {
        return root == null || !"false".equalsIgnoreCase(root.attributeValue("Unique"));
    }

    public boolean isCached() {
        return root != null && "true".equalsIgnoreCase(root.attributeValue("Cached"));
    }

    /**
     * Returns the reaction search attributes; null (defaults) unless the root element has
     * Exact="true", which switches subgraph search off.
     */
    public SearchAttributes getReactionSearchAttributes() {
        if (root == null || root.attributeValue("Exact") == null) {
            return null;
        }
        SearchAttributes sa = new SearchAttributes();
        sa.setSubgraphSearch(!"true".equalsIgnoreCase(root.attributeValue("Exact")));
        return sa;
    }

    public Standardizer getStandardizer() throws StandardizerException {
        return getStandardizer("Standardizer");
    }

    public Standardizer getProductStandardizer() throws StandardizerException {
        return getStandardizer("ProductStandardizer");
    }

    private Standardizer getStandardizer(String name) throws StandardizerException {
        Element e = (root == null) ? null : root.element(name);
        return (e == null) ? null : new Standardizer(e, dir);
    }

    private Element findElement(String name, String id) throws ReactionException {
        if (root != null && id != null) {
            List list = root.selectNodes(".//" + name);
            for (int i = 0; i < list.size(); i++) {
                Element e = (Element)list.get(i);
                if (id.equals(e.attributeValue("ID"))) {
                    return e;
                }
            }
        }
        throw new ReactionException(name + " is not found: " + id);
    }

    /**
     * Returns the reaction molecule of the reaction with the given ID.
     */
    RxnMolecule getReactionMolecule(String id) throws ReactionException {
        return readReactionMolecule(findElement("Reaction", id));
    }

    private RxnMolecule readReactionMolecule(Element e) throws ReactionException {
        String structure = e.attributeValue("Structure");
        if (structure == null) {
            throw new ReactionException("No reaction structure given.");
        }
        Molecule mol = null;
        try {
            mol = ConfigTools.getQueryMolecule(structure, e.attributeValue("Type"), dir);
        } catch (IOException ex) {
            throw new ReactionException("Could not read reaction: " + structure, ex);
        }
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            throw new ReactionException("reaction is not in rxn format");
        }
        return rxn;
    }

    /**
     * Builds the reaction of an element with a Structure attribute, and its rules given as
     * attributes or as properties of the reaction molecule.
     * @param e reaction element
     * @param transform transform mode reaction
     */
    Reaction getReaction(Element e, boolean transform) throws ReactionException {
        RxnMolecule rxn = readReactionMolecule(e);
        Reaction reaction = new Reaction(e.attributeValue("ID"));
        reaction.setReaction(rxn, transform);
        if (addRules) {
            setRules(reaction, attribute(e, rxn, "Reactivity", "REACTIVITY"),
                     attribute(e, rxn, "Exclude", "EXCLUDE"),
                     attribute(e, rxn, "Selectivity", "SELECTIVITY"),
                     attribute(e, rxn, "Tolerance", "TOLERANCE"));
        }
        return reaction;
    }

    private static String attribute(Element e, Molecule mol, String name, String prop) {
        String s = e.attributeValue(name);
        if (s == null) {
            s = mol.getProperty(prop);
        }
        return (s == null || s.length() == 0) ? null : s;
    }

    /**
     * Returns the reactions of a sequence, or the reaction with the given ID as a
     * one-step sequence.
     */
    Reaction[] getReactionSequence(String id) throws ReactionException {
        Element seq = null;
        try {
            seq = findElement("Sequence", id);
        } catch (ReactionException e) {
            return new Reaction[]{getReaction(findElement("Reaction", id), false)};
        }
        return getReactions(seq);
    }

    /**
     * Returns the reactions of a library.
     */
    Reaction[] getReactionLibrary(String id) throws ReactionException {
        return getReactions(findElement("Library", id));
    }

    private Reaction[] getReactions(Element e) throws ReactionException {
        StringTokenizer st = new StringTokenizer(e.attributeValue("Reactions", ""), ", \t");
        Reaction[] reactions = new Reaction[st.countTokens()];
        if (reactions.length == 0) {
            throw new ReactionException("No reactions in " + e.getName() + " " + e.attributeValue("ID"));
        }
        for (int i = 0; i < reactions.length; i++) {
            reactions[i] = getReaction(findElement("Reaction", st.nextToken()), false);
        }
        return reactions;
    }
}
