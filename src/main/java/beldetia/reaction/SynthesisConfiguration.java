/*
 * Extends the reactor configuration with synthesis settings: the run name, an optional database
 * connection, a uniqueness level, an output format, set colors and the algorithm. Every
 * constructor funnels into one of the two four-argument ones, which pass the XML to the superclass
 * and store the rest. Set colors are parsed lazily from the SetColors element the first time any
 * color getter runs. getAlgorithm builds the graph and the algorithm once, from the Graph element
 * and the first child of Algorithm, and caches the result.
 */
package beldetia.reaction;

import beldetia.util.ConnectionHandler;
import beldetia.util.HTMLTools;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * extends ReactorConfiguration by new options that  are specific to the use by the
 * Synthesizer.
 */
class SynthesisConfiguration extends ReactorConfiguration {


    private String name = null;
    /**
     * May be null; it is handed unchanged to the graph and algorithm, which choose their own
     * storage by it.
     */
    private ConnectionHandler conn = null;
    private int uniqueLevel = 0;
    private SynthesisAlgorithm algorithm = null;
    private String format = "cxsmiles";
    /**
     * Slot 0 is always null and stands for the default color; slots 1..n follow the order of the
     * SetColor elements. The array stays null until setColors runs.
     */
    private String[] setids = null;
    /**
     * A null value here means colors are not parsed yet; every color getter checks it and parses
     * on demand.
     */
    private Hashtable setid2color = null;
    private Color defaultColor = Color.black;
    /**
     * A cached table of exactly 64 colors, built once by getAtomSetColors.
     */
    private Color[] palette = null;


    /**
     * The shorter constructors fill in a null connection and, where none is given, a null name.
     */
    public SynthesisConfiguration(String config)
                                throws ReactionException {
        this(config, (ConnectionHandler)null, (String)null);
    }


    public SynthesisConfiguration(File file)
                                throws ReactionException {
        this(file, (ConnectionHandler)null, (String)null);
    }


    public SynthesisConfiguration(String config, String name)
                                throws ReactionException {
        this(config, (ConnectionHandler)null, name);
    }


    public SynthesisConfiguration(File file, String name)
                                throws ReactionException {
        this(file, (ConnectionHandler)null, name);
    }


    /**
     * The format is set after the delegated constructor has finished, so it replaces the
     * "cxsmiles" default.
     */
    public SynthesisConfiguration(String config, String name, String format)
                                throws ReactionException {
        this(config, name);
        this.format = format;
    }


    public SynthesisConfiguration(File file, String name, String format)
                                throws ReactionException {
        this(file, name);
        this.format = format;
    }


    /**
     * Creates a configuration from a configuration string and database connection.
     * The connection handler provides the connection to the database
     * managing the synthesis.
     * <b>name</b> specifies the logical name of the synthesis run.
     */
    public SynthesisConfiguration(String config, ConnectionHandler conn, String name)
                                throws ReactionException {
        // getBytes uses the platform default charset to turn the text into the stream the
        // superclass parses.
        this(new BufferedInputStream(new ByteArrayInputStream(config.getBytes())),
             conn, name);
    }


    /**
     * Creates the configuration from the provided XML input <code>stream</code>.
     * <b>name</b> specifies the logical name of the synthesis run.
     */
    public SynthesisConfiguration(InputStream input, ConnectionHandler conn, String name)
                                throws ReactionException {
        // Uniqueness level 0 is used when none is given.
        this(input, conn, name, 0);
    }


    /**
     * Creates a configuration from a configuration file and database connection.
     * The connection handler provides the connection to the database
     * managing the synthesis.
     * <b>name</b> specifies the logical name of the synthesis run.
     */
    public SynthesisConfiguration(File file, ConnectionHandler conn, String name)
                                throws ReactionException {
        this(file, conn, name, 0);
    }


    public SynthesisConfiguration(String config, ConnectionHandler conn, String name, int uniqueLevel)
                                throws ReactionException {
        this(new BufferedInputStream(new ByteArrayInputStream(config.getBytes())),
             conn, name, uniqueLevel);
    }


    public SynthesisConfiguration(InputStream input, ConnectionHandler conn, String name, int uniqueLevel)
                                throws ReactionException {
        // The superclass parses the XML. The root element used by the lookups below comes from it.
        super(input);
        this.name = name;
        this.conn = conn;
        this.uniqueLevel = uniqueLevel;
    }


    public SynthesisConfiguration(File file, ConnectionHandler conn, String name, int uniqueLevel)
                                throws ReactionException {
        super(file);
        this.name = name;
        this.conn = conn;
        this.uniqueLevel = uniqueLevel;
    }


    private void setColors() throws ReactionException {
        XPath path = DocumentHelper.createXPath("SetColors");
        Element element = (Element)path.selectSingleNode(root);

        // The table is created even when there is no SetColors element, so later getters see it as
        // non-null and do not parse again.
        setid2color = new Hashtable();

        if (element != null) {
            path = DocumentHelper.createXPath("DefaultColor");
            Element delem = (Element)path.selectSingleNode(element);
            if (delem != null) {
                Color dcolor = HTMLTools.getColor(delem.attributeValue("Color"));
                // An unrecognized color name fails the whole parse instead of falling back to the
                // default.
                if (dcolor == null) {
                    throw new ReactionException("Undefined color: " + delem.attributeValue("Color"));
                }
                defaultColor = dcolor;
            }

            path = DocumentHelper.createXPath("SetColor");
            List list = path.selectNodes(element);

            int size = list.size();
            // One extra slot reserves index 0. For example, two SetColor entries give {null, A,
            // B}.
            setids = new String[size+1];
            setids[0] = null;
            for (int i = 0; i < size; i++) {
                Element celem = (Element)list.get(i);
                Color color = HTMLTools.getColor(celem.attributeValue("Color"));
                if (color == null) {
                    throw new ReactionException("Undefined color: " + celem.attributeValue("Color"));
                }

                // Each SetColor needs a Set attribute, since a Hashtable rejects null keys. A
                // repeated Set value keeps both array slots but keeps only the later color in the
                // table.
                setids[i+1] = celem.attributeValue("Set");
                setid2color.put(setids[i+1], color);
            }
        } else {
            // With no SetColors element, only the default slot exists, so getColorCount returns 1.
            setids = new String[] {null};
        }
    }


    public Color getColor(String set) throws ReactionException {

        if (setid2color == null) {
            setColors();
        }

        // A null set and a set without its own color both get the default color.
        Color color = set != null ? (Color)setid2color.get(set) : defaultColor;
        if (color == null) {
            color = defaultColor;
        }
        return color;
    }


    public Color[] getAtomSetColors() throws ReactionException {
        if (palette == null) {
            if (setid2color == null) {
                setColors();
            }

            // Slot 0 counts toward the 64 entries, so at most 63 named sets fit. For example, 64
            // named sets give a length of 65 and throw.
            if (setids.length > 64) {
                throw new ReactionException("Number of colored sets (" + (setids.length - 1) + ")" +
                                            " exceeds limit (63)");
            }


            palette = new Color[64]; // first is added (null)
            // Unused slots keep the default color. For example, with 3 sets, slots 1..3 get their
            // colors, and slots 0 and 4..63 stay default.
            Arrays.fill(palette, defaultColor);
            for (int i = 1; i < setids.length; i++) {
                palette[i] = (Color)setid2color.get(setids[i]);
            }
        }

        return palette;
    }


    public int getColorCount() throws ReactionException {
        if (setid2color == null) {
            setColors();
        }
        // Includes the default slot 0, so the result is one more than the number of SetColor
        // entries.
        return setids.length;
    }


    public String getName() {
        return name;
    }


    public SynthesisAlgorithm getAlgorithm() throws ReactionException {

        if (algorithm != null) {
            return algorithm;
        }

        XPath graphpath = DocumentHelper.createXPath("Graph");
        Element graphelement = (Element)graphpath.selectSingleNode(root);
        // The Graph element is checked before Algorithm, so a configuration missing both reports
        // the missing graph.
        if (graphelement == null) {
            throw new ReactionException("No synthesis graph specified.");
        }

        // This selects the first child element of Algorithm, whatever its tag; create reads its
        // Class attribute to load the class.
        XPath algpath = DocumentHelper.createXPath("Algorithm/*");
        Element algelement = (Element)algpath.selectSingleNode(root);
        if (algelement == null) {
            throw new ReactionException("No synthesis algorithm specified.");
        }

        SynthesisGraph graph = new SynthesisGraph(graphelement,
                                                  this, conn, name, format, uniqueLevel, addRules);

        // The graph is built before the algorithm. fillSetList runs last, after setGraph has
        // attached the graph.
        algorithm = SynthesisAlgorithm.create(algelement, this, conn, name);
        algorithm.setGraph(graph);
        algorithm.fillSetList();

        return algorithm;
    }
}
