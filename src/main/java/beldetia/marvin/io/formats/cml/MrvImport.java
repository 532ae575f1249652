/*
 * Reads an MRV XML stream into an MDocument and turns the markup into molecules, reactions,
 * R-group structures, molecule movies and graphics objects. readDocument parses the whole stream
 * into a DOM first, then clears or creates the document, and readMRV picks the element to read:
 * with a cml root it searches the descendants, and otherwise it uses the root tag itself.
 * readMDocument applies the document-level attributes, then walks the child elements, and the
 * inherited readMolecule, readReaction and readReactionScheme fill the structures. Graphics
 * objects can point at atoms or at other objects that appear later in the file, so ids are
 * collected in a map and atom references in the atomSetPointVector field while reading.
 * endObjectReading resolves both only after every child has been read. The attrHash field is
 * scratch state shared by initGraphicsObject and readGraphicsObject and is cleared for each
 * graphics object.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *  Reads in documents/molecules in MRV (Marvin eXtended Markup Language)
 *  format, filling data into an MDocument.
 */

// reads mrv
public class MrvImport extends CMLImport {

    /**
     *  Document builder factory for reading in MRV documents.
     */
    private DocumentBuilderFactory docBuilderFactory;

    /**
     * Flat list of pairs: each even index holds an MAtomSetPoint and the next index holds its
     * unresolved atomRefs string. readMDocument resets it to null, readGraphicsObject appends to
     * it, and setAtomSetPoints consumes it two entries at a time.
     */
    private List atomSetPointVector;

    /**
     * Scratch attribute table for the graphics object being read. initGraphicsObject clears it,
     * readGraphicsObject adds each Field child as name to unescaped text, and then the element's
     * own attributes are added before everything is applied to the object.
     */
    private Properties attrHash = new Properties();


    //// initialization ////////////////////////////////////////////////


    /**
     *  This internal class stores graphics object attachments
     *  while reading graphics object data from the MRV document,
     *  and attaches the MMidPoint to the MPolyline in the initRectanglePoints
     *  mehthod when the document reading is complete.<br>
     *  Necessary, because the <midpoint> tag does not necesserily
     *  follow a <polyline> tag in the document.
     */
    private class MTempMidPoint extends MMidPoint {
        /**
         * Id of the target polyline, used as the key into the id map in initRectanglePoints; null
         * if the element had no lineRef attribute.
         */
        String lineRef;

        /**
         * The point is built with no owner and zero coordinates; only the position is kept until
         * initRectanglePoints swaps it for an MMidPoint.Sticky bound to the real polyline.
         */
        public MTempMidPoint(String ref, int pos) {
            super(null, pos, 0.0, 0.0, 0.0);
            lineRef = ref;
        }

        /**
         * Returns another placeholder with the same reference and position rather than a plain
         * MMidPoint, so a copy still matches the instanceof check in initRectanglePoints.
         */
        @Override
        public Object clone() {
            return new MTempMidPoint(lineRef, getPositionInPolyline());
        }
    }

    /**
     *  This internal class stores graphics object attachments
     *  while reading graphics object data from the MRV document,
     *  and attaches the MRectanglePoint to the MRectangle in the
     *  initRectanglePoints mehthod when the document reading is complete.<br>
     *  Necessary, because the <rectanglepoint> tag does not necesserily
     *  follow a <rectangle> tag in the document.
     */
    private class MTempRectanglePoint extends MRectanglePoint {
        /**
         * Id of the target rectangle, used as the key into the id map in initRectanglePoints; null
         * if the element had no rectRef attribute.
         */
        String rectRef;

        /**
         * Built with no owner and zero coordinates; only the corner position is kept until it is
         * replaced by an MRectanglePoint.Sticky.
         */
        public MTempRectanglePoint(String ref, int pos) {
            super(null, pos, 0.0, 0.0, 0.0);
            rectRef = ref;
        }

        /**
         * Keeps the reference and position in the copy, so a cloned placeholder can still be
         * resolved.
         */
        @Override
        public Object clone() {
            return new MTempRectanglePoint(rectRef, getPositionInRect());
        }
    }


    /**
     * The factory is configured once here, and readDocument creates a new DocumentBuilder from it
     * on each call.
     */
    public MrvImport() {
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        try {
            // Turns off external general entities, external parameter entities and loading of
            // external DTDs. If the parser rejects a feature, the exception ends this block and
            // the factory is used as it is.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
            // parser does not support these features
        }
        // XInclude processing is turned off as well, so the parsed tree holds only what is in the
        // stream.
        docBuilderFactory.setXIncludeAware(false);
    }


    //// reading documents ///////////////////////////////////////////////////


    /**
     *  Override from super: returns <code>true</code> because mrv format supports
     *  multiple molecules and objects, and graphics object data.
     *
     */
    @Override
    public boolean isDocumentImporter() {
        return true;
    }


    /**
     * The stream is parsed completely before the document is touched, so a parse error leaves the
     * caller's MDocument as it was. After reading, the main graph is fetched again because readMRV
     * may have replaced it.
     */
    @Override
    public MDocument readDocument(MDocument doc) throws MolFormatException, IOException {
        Document xmldoc;

        try {
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            // The input stream comes from the superclass and is set by initMolImport, which main
            // calls before readDocument.
            xmldoc = builder.parse(getMolInputStream());
        } catch (ParserConfigurationException ex) {
            // Both parser exceptions are wrapped into MolFormatException, while an IOException
            // from the stream is passed on to the caller unchanged.
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }

        // A null argument gets a fresh document holding an empty Molecule, which gives the readers
        // below a main graph to fill.
        if (doc == null) {
            doc = new MDocument(new Molecule());
        } else {
            doc.clear();
        }

        doc.setInputFormat("mrv");

        // Only the root element is passed on; readMRV decides which descendant is read.
        readMRV(xmldoc.getDocumentElement(), doc);

        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        mol.setGUIContracted(false);
        // This must follow readMRV, because the extra-label colors are stored on the document by
        // readMDocumentSettings while reading and are only copied onto the atoms here.
        assignExtraLabelColors(doc, mol);

        // Recomputes coordinate-dependent properties once every atom and coordinate has been read.
        mol.revalidateCoordDependentProps();

        return doc;
    }


    /**
     * Reads a root element that is not cml. The tag is lower-cased, so the match ignores case, and
     * a root with any other name reads nothing and leaves the cleared document as it is.
     */
    private void readHeadlessMRV(Element e, MDocument doc) throws MolFormatException {
        String tagname = e.getTagName().toLowerCase();
        if (!(e instanceof Node)) {
            throw new MolFormatException("Element '" + tagname + "' is not a node.");
        }
        Node node = e;
        if (tagname.equals("mdocument")) {
            readMDocument(node, doc);
            return;
        }
        // The kind of main graph has to suit the element: a plain molecule needs a non-reaction
        // graph, and reactions and reaction schemes need an RxnMolecule.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        if (tagname.equals("molecule")) {
            if (mol instanceof RxnMolecule) {
                // the molecule will override properties that reaction defines,
                // so we need a new molecule instead of this reaction
                doc.setMainMoleculeGraph(mol = new Molecule());
            }
            readMolecule(node, mol);
            return;
        }
        new Hashtable<>();
        // Both reaction forms reuse an existing RxnMolecule main graph and create one otherwise.
        if (tagname.equals("reactionscheme")) {
            if (!(mol instanceof RxnMolecule)) {
                doc.setMainMoleculeGraph(mol = new RxnMolecule());
            }
            readReactionScheme(node, (RxnMolecule) mol);
            return;
        }
        if (tagname.equals("reaction")) {
            if (!(mol instanceof RxnMolecule)) {
                doc.setMainMoleculeGraph(mol = new RxnMolecule());
            }
            readReaction(node, (RxnMolecule) mol);
            return;
        }
    }

    /**
     *  Reads document or molecule or reaction.
     *
     */
    private void readMRV(Element e, MDocument doc) throws MolFormatException {
        // The cml check ignores case, but the getElementsByTagName lookups below match exact names
        // across all descendants. item(0) is the first match in document order.
        if (!e.getTagName().equalsIgnoreCase("cml")) {
            readHeadlessMRV(e, doc);
            return;
        }
        // With a <cml> root, the first match wins in this order: MDocument, reactionScheme,
        // reaction, molecule (the enclosing element first); tag names here are case-sensitive.
        NodeList nodes = e.getElementsByTagName("MDocument");
        if (nodes.getLength() != 0) {
            readMDocument(nodes.item(0), doc);
            return;
        }
        // The main graph is only swapped when its kind does not fit the element found, in the same
        // way as in readHeadlessMRV.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        new Hashtable<>();
        nodes = e.getElementsByTagName("reactionScheme");
        if (nodes.getLength() != 0) {
            if (!(mol instanceof RxnMolecule)) {
                doc.setMainMoleculeGraph(mol = new RxnMolecule());
            }
            readReactionScheme(nodes.item(0), (RxnMolecule) mol);
            return;
        }
        nodes = e.getElementsByTagName("reaction");
        if (nodes.getLength() != 0) {
            if (!(mol instanceof RxnMolecule)) {
                doc.setMainMoleculeGraph(mol = new RxnMolecule());
            }
            readReaction(nodes.item(0), (RxnMolecule) mol);
            return;
        }
        // A molecule is read only when the root holds no MDocument, reactionScheme or reaction
        // element.
        nodes = e.getElementsByTagName("molecule");
        if (nodes.getLength() != 0) {
            if (mol instanceof RxnMolecule) {
                // the molecule will override properties that reaction defines,
                // so we need a new molecule instead of this reaction
                doc.setMainMoleculeGraph(mol = new Molecule());
            }
            readMolecule(nodes.item(0), mol);
        }
    }


    //// reading MDocument ////////////////////////////////////////////////////


    /**
     *  In document element.
     * @param node <b>MDocument</b> element.
     * @param doc document.
     * @exception MolFormatException if format error.
     */
    private void readMDocument(Node node, MDocument doc) throws MolFormatException {
        // The two flags make only the first structure with a molecule the main graph and only the
        // first movie the document's movie. Later ones are added as ordinary objects.
        boolean mainadded = false;
        boolean mainmmmadded = false;
        // Cleared so that atom set points left from an earlier read are not resolved against this
        // document.
        atomSetPointVector = null;

        readMDocumentSettings(node, doc);

        // nmcs counts MChemicalStruct elements, so only the first one may reuse the document's
        // existing main graph.
        int nmcs = 0;
        NodeList nodes = node.getChildNodes();
        // Maps each graphics object's id attribute to the object; endObjectReading uses it to bind
        // midpoints and rectangle points.
        Map objHash = new HashMap();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            // Text and whitespace nodes between elements are skipped, and element names are
            // matched ignoring case.
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                MObject mo = null;
                Molecule mol = null;
                MMoleculeMovie mmm = null;
                String s = item.getNodeName();

                if (s.equalsIgnoreCase("MChemicalStruct")) {
                    // For example, the first MChemicalStruct is read into the current main graph
                    // if that is a Molecule, while the second gets null and so a new Molecule.
                    MoleculeGraph m = (nmcs == 0) ? doc.getMainMoleculeGraph() : null;
                    if (!(m instanceof Molecule)) {
                        m = null;
                    }
                    ++nmcs;
                    MChemicalStruct mcs = readChemicalStruct(item, (Molecule) m);
                    mo = mcs;
                    if (mcs != null) {
                        mol = (Molecule) mcs.getMoleculeGraph();
                    }
                    MolImportUtil.fixBeilsteinRDF(mol);
                } else if (s.equalsIgnoreCase("propertyList")) {
                    // Only two document properties are taken from a propertyList, matched by
                    // dictRef ignoring case. viewEulerAngles is stored under the key as written in
                    // the file, while scale is always stored as "scale".
                    NodeList props = item.getChildNodes();
                    MProp prop = null;
                    for (int j = 0; j < props.getLength(); j++) {
                        if (props.item(j).getNodeName().equalsIgnoreCase("property")) {
                            String key = props.item(j).getAttributes().getNamedItem("dictRef").getNodeValue();
                            if (key.equalsIgnoreCase("viewEulerAngles")) {
                                // Takes the second child node of the property as the value
                                // element, which in indented output follows a whitespace text
                                // node.
                                Node valueNode = props.item(j).getChildNodes().item(1);
                                // The size attribute gives the number of values to read from the
                                // element's text.
                                Integer size = new Integer(valueNode.getAttributes().getNamedItem("size").getNodeValue());
                                prop = new MDoubleArrayProp(valueNode.
                                        getFirstChild().getNodeValue(), size.intValue(), -1);
                                doc.properties().set(key, prop);
                            }
                            if (key.equalsIgnoreCase("scale")) {
                                Node valueNode = props.item(j).getChildNodes().item(1);
                                // The scale value is the text of the value element, parsed by
                                // MDoubleProp.
                                prop = new MDoubleProp(valueNode.getFirstChild().getNodeValue());
                                doc.properties().set("scale", prop);
                            }
                        }
                    }
                }// -- end of <propertyList> --------------------------------
                 else if (s.equalsIgnoreCase("MMoleculeMovie")) {
                    // A movie becomes both the document object and the candidate for the
                    // document's movie.
                    mo = mmm = readMoleculeMovie(item);
                } else if (s.equalsIgnoreCase("MPolyline")) {
                    // Each graphics element starts as an empty instance of the matching class, and
                    // initGraphicsObject fills it from the attributes, fields and points.
                    mo = new MPolyline();
                    initGraphicsObject(item, mo, s, objHash);
                } else if (s.equalsIgnoreCase("MEFlow")) {
                    mo = new MEFlow();
                    initGraphicsObject(item, mo, s, objHash);
                } else if (s.equalsIgnoreCase("MRectangle")) {
                    mo = new MRectangle();
                    initGraphicsObject(item, mo, s, objHash);
                } else if (s.equalsIgnoreCase("MTextBox")) {
                    mo = new MTextBox();
                    initGraphicsObject(item, mo, s, objHash);
                } else if (s.equalsIgnoreCase("MBracket")) {
                    mo = new MBracket();
                    initGraphicsObject(item, mo, s, objHash);
                } else if (s.equalsIgnoreCase("MNameTextBox")) {
                    mo = new MNameTextBox();
                    initGraphicsObject(item, mo, s, objHash);
                }
                // mo stays null for unknown elements, for propertyList, and when
                // readChemicalStruct found no molecule or reaction child, so nothing is added in
                // those cases.
                if (mo != null) {
                    // add the mol to the document
                    if ((mol != null) && (!mainadded)) {
                        // The first structure's molecule is installed as the main graph and moved
                        // to the front instead of adding its MChemicalStruct with addObject.
                        doc.setMainMoleculeGraph(mol);
                        doc.moveMainMoleculeGraphToFront();
                        mainadded = true;
                    } // add the movie to the document
                    else if ((mmm != null) && (!mainmmmadded)) {
                        doc.setMoleculeMovie(mmm);
                        doc.moveMoleculeMovieToFront();
                        mainmmmadded = true;
                    } else {
                        // Later structures and movies, and every graphics object, are appended in
                        // document order, which findMol relies on for atom references.
                        doc.addObject(mo);
                    }
                }
            }// end of if-ELEMENT_NODE
        }
        // Runs after the loop because a reference may point at an object or molecule that appears
        // later in the document.
        endObjectReading(doc, objHash);
    }// end of readMDocument


    /**
     *  In document element
     * @param elem attributes in <b>MDocument</b> element.
     * @param doc document.
     */
    private void readMDocumentSettings(Node elem, MDocument doc) throws MolFormatException {
        // readSetRGB returns row 0 as set numbers, row 1 as the mode (1 explicit colour, 0 for D,
        // 2 for N), and row 2 as the colour. Only mode 1 stores an RGB value; the other modes
        // store just the colour mode.
        int[][] atomSetRGB = readSetRGB(elem, "atomSetRGB");
        if (atomSetRGB != null) {
            for (int i = 0; i < atomSetRGB[0].length; i++) {
                int seq = atomSetRGB[0][i];
                int cmode = atomSetRGB[1][i];
                if (cmode == 1) {
                    doc.setAtomSetRGB(seq, atomSetRGB[2][i]);
                } else {
                    doc.setAtomSetColorMode(seq, cmode);
                }
            }
        }
        // Each set number in the map gets its font; a missing attribute gives null and nothing is
        // changed.
        Map atomSetFont = readSetFont(elem, "atomSetFont");
        if (atomSetFont != null) {
            Iterator it = atomSetFont.keySet().iterator();
            while (it.hasNext()) {
                Integer key = (Integer) it.next();
                if (key != null) {
                    MFont mf = (MFont) atomSetFont.get(key);
                    doc.setAtomSetFont(key, mf);
                }
            }
        }

        int[][] bondSetRGB = readSetRGB(elem, "bondSetRGB");
        if (bondSetRGB != null) {
            for (int i = 0; i < bondSetRGB[0].length; i++) {
                int seq = bondSetRGB[0][i];
                int cmode = bondSetRGB[1][i];

                if (cmode == 1) {
                    doc.setBondSetRGB(seq, bondSetRGB[2][i]);
                } else {
                    doc.setBondSetColorMode(seq, cmode);
                }
            }
        }

        // Extra-label entries carry two colours each, so rows 2 and 3 hold them.
        int[][] extraLabelSetRGB = readSetRGB(elem, "extraLabelSetRGB", 2);
        if (extraLabelSetRGB != null) {
            for (int i = 0; i < extraLabelSetRGB[0].length; i++) {
                int seq = extraLabelSetRGB[0][i];
                int cmode = extraLabelSetRGB[1][i];

                if (cmode == 1) {
                    // Unlike atom and bond sets, an explicit extra-label entry sets both colours
                    // and the colour mode.
                    doc.setExtraLabelSetRGBs(seq, extraLabelSetRGB[2][i], extraLabelSetRGB[3][i]);
                    doc.setExtraLabelSetColorMode(seq, cmode);
                } else {
                    doc.setExtraLabelSetColorMode(seq, cmode);
                }
            }
        }

        // Line thicknesses are stored per bond set number as parsed Double values.
        Map bondSetLT = readSetLT(elem, "bondSetLineThickness");
        if (bondSetLT != null) {
            Iterator it = bondSetLT.keySet().iterator();
            while (it.hasNext()) {
                Integer key = (Integer) it.next();
                if (key != null) {
                    doc.setBondSetThickness(key, (Double) bondSetLT.get(key));
                }
            }
        }

        // The multipage attributes are read from the same MDocument element into the document's
        // page settings.
        readPageSetting(elem, doc.getPageSettings());
    }


    //// reading MChemicalStruct //////////////////////////////////////////////


    /**
     *  In <b>MChemicalStruct</b> element.
     * @param elem <b>MChemicalStruct</b> element.
     * @param m molecule where the new data will be added, if it is not
     *      <code>null</code>.
     * @return the data added to the molecule.
     */
    //throws MolFormatException if format error
    private MChemicalStruct readChemicalStruct(Node elem, Molecule m) throws MolFormatException {
        // Only the first molecule, reaction or reactionScheme child is read, because mol is
        // non-null after it. Rgroup children must come after that structure. Returns null if no
        // such child exists.
        MChemicalStruct mcs = null;
        Molecule mol = null;
        NodeList nodes = elem.getChildNodes();
        Map rxnListInfo = new Hashtable();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String s = node.getNodeName();

            if (s.equalsIgnoreCase("molecule")) {
                if (mol == null) {
                    // The given molecule is reused unless it is a reaction; it is cleared first so
                    // data from an earlier read does not mix in.
                    mol = (m != null) && !(m instanceof RxnMolecule) ? m : new Molecule();
                    mol.clearForImport("mrv");
                    readMolecule(node, mol);
                    mcs = new MChemicalStruct(mol);
                }
            } else if (s.equalsIgnoreCase("reaction") || s.equalsIgnoreCase("reactionScheme")) {
                if (mol == null) {
                    RxnMolecule rxn;
                    // Picks the reaction to fill: a fresh one when nothing is given, the given
                    // reaction itself, or the reaction at the root of an R-group molecule.
                    if (m == null) { // no rxn so far
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RxnMolecule) {
                        rxn = (RxnMolecule) m;
                        rxn.clearForImport("mrv");
                    } else if (m instanceof RgMolecule) {
                        RgMolecule rmol = (RgMolecule) m;
                        if (rmol.getRoot() instanceof RxnMolecule) {
                            rxn = (RxnMolecule) rmol.getRoot();
                        } else {
                            rxn = new RxnMolecule();
                            MolImportUtil.addProperties(rxn.properties(), rmol.getRoot().properties());
                            rmol.setRoot(rxn);
                        }
                        rmol.clearForImport("mrv");
                    } else {
                        rxn = new RxnMolecule();
                        rxn.clearForImport("mrv");
                    }

                    // Both reaction forms fill the same RxnMolecule; only the reader used differs.
                    if (s.equalsIgnoreCase("reactionScheme")) {
                        readReactionScheme(node, rxn);
                    } else {
                        readReaction(node, rxn);
                    }
                    mol = rxn;
                    mcs = new MChemicalStruct(rxn);
                }
            } else if (s.equalsIgnoreCase("Rgroup")) {
                // An Rgroup has nothing to attach to without an earlier molecule or reaction, so
                // the document is rejected.
                if (mcs == null) {
                    throw new MolFormatException("<molecule> or <reaction> tag must precede <Rgroup>");
                }

                // readRgroup may return a new MChemicalStruct wrapping an RgMolecule, so both mcs
                // and mol are taken from its result.
                mcs = readRgroup(node, mcs);
                mol = (Molecule) mcs.getMoleculeGraph();
            }
        }

        // Coordinate-dependent properties are recomputed once the structure and any R-groups are
        // complete.
        if (mol != null) {
            mol.revalidateCoordDependentProps();
        }

        return mcs;
    }


    /**
     *  In <b>MMoleculeMovie</b> element.
     * @param elem <b>MoleculeMolecule</b> element.
     * @return the read molecule movie.
     */
    // throws MolFormatException if format error
    private MMoleculeMovie readMoleculeMovie(Node elem) throws MolFormatException {
        // Each MChemicalStruct child becomes one frame, read with null so it gets its own new
        // molecule; frames keep document order.
        List vmols = new ArrayList();
        NodeList nodes = elem.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String s = node.getNodeName();

            if (s.equalsIgnoreCase("MChemicalStruct")) {
                MChemicalStruct mcs = readChemicalStruct(node, null);
                vmols.add(mcs.getMoleculeGraph());
            }
        }

        // The collected graphs are copied into an array in the same order for the movie.
        Molecule[] mols = new Molecule[vmols.size()];
        vmols.toArray(mols);

        return new MMoleculeMovie(mols);
    }


    /**
     *  In <b>Rgroup</b> element
     *
     * @param elem <b>Rgroup</b> element.
     * @param mcs Chemical struct where the new rgroup will be added
     * @return the read Rgroup added to the mcs.
     */
    private MChemicalStruct readRgroup(Node elem, MChemicalStruct mcs) throws MolFormatException {
        // On the first Rgroup the plain molecule is wrapped as the root of a new RgMolecule with
        // its dimension copied; later Rgroups find the RgMolecule and add to it.
        Molecule mol = (Molecule) mcs.getMoleculeGraph();
        RgMolecule rgmol;

        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
        } else {
            // convert mol to RGroup

            rgmol = new RgMolecule();
            rgmol.clearForImport("mrv");
            rgmol.setDim(mol.getDim());
            rgmol.setRoot(mol);
            mol = rgmol;
            mcs = new MChemicalStruct(rgmol);
        }

        // A missing or non-integer rgroupID throws MolFormatException, since Integer.parseInt
        // rejects null with a NumberFormatException too.
        String rgroupId = getTagProperty(elem, "rgroupID");
        int id = 0;
        try {
            id = Integer.parseInt(rgroupId);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("Rgroup ID \"" + rgroupId + "\" is not an integer");
        }

        // The three R-logic attributes may be null; setRlogic treats null as no IF-THEN, no REST-H
        // and no range.
        String thenR = getTagProperty(elem, "thenR");
        String restH = getTagProperty(elem, "restH");
        String rlogicRange = getTagProperty(elem, "rlogicRange");

        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String s = node.getNodeName();
                // Every molecule child becomes one member of the same R-group, and the same
                // R-logic is set again after each member is added.
                if (s.equalsIgnoreCase("molecule")) {
                    Molecule m = new Molecule();
                    m.clearForImport("cml");
                    readMolecule(node, m);
                    rgmol.addRgroup(id, m);
                    setRlogic(rgmol, id, thenR, restH, rlogicRange);
                } else if (s.equalsIgnoreCase("MTextBox")) {
                }
            }
        }

        return mcs;
    }


    /**
     * Sets the value of RLOGIC in a molecule, given the RlogicAttributes
     * plus the Rgroup ID.
     * @param m RgMolecule
     * @param rgroupNumber the Rgroup ID, only its lower 15 bits are used
     * @param thenRstr (can be null) if non-null, it must be a valid
     *                 integer (the IF/THEN value)
     * @param restHstr (can be null)
     * @param range (can be null)
     */
    private static void setRlogic(RgMolecule m, int rgroupNumber, String thenRstr, String restHstr, String range) throws MolFormatException {
        // Packs the R-logic into one int: bits 0 to 14 hold the group number, bit 15 marks
        // IF-THEN, bits 16 to 30 hold the THEN group, and bit 31 means REST-H. For example group 3
        // with thenR 2 and restH on gives 3 | 0x8000 | 0x20000 | 0x80000000 = 0x80028003.
        rgroupNumber &= 0x7FFF;
        int thenRValue = -1; // means: no IF-THEN logic
        if (thenRstr != null) {
            try {
                thenRValue = Integer.parseInt(thenRstr);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("invalid thenR value");
            }
        }
        int restH = 0; // means: no REST-H logic
        // REST-H is on for "on" or "true" in any case, or for exactly "1"; any other value leaves
        // it off.
        if (restHstr != null && (restHstr.equalsIgnoreCase("on") || restHstr.equals("1") || restHstr.equalsIgnoreCase("true"))) {
            // Setting the sign bit makes flags negative, and it is combined with the other bits by
            // OR.
            restH = 0x80000000;
        }
        int flags = rgroupNumber | restH;
        // A thenR of zero or more sets the IF-THEN bit, and only its lower 15 bits go into the
        // upper half.
        if (thenRValue >= 0) {
            flags |= 0x8000 | ((thenRValue & 0x7FFF) << 16);
        }
        // The index is looked up after the members were added, so the group already exists in the
        // molecule.
        int index = m.findRgroupIndex(rgroupNumber);
        m.setRlogic(index, flags);

        if (range != null) {
            m.setRlogicRange(index, range);
        }
    }


    //// reading graphics objects ////////////////////////////////////////////


    /**
     * In graphics object element
     * @param elem the graphics object element
     * @param o the object to initialize
     * @param objHash maps string id-s to objects
     * @throws MolFormatException if an attribute is invalid
     */
    private void initGraphicsObject(Node elem, MObject o, String name, Map objHash) throws MolFormatException {
        // readGraphicsObject must run after the clear, because it stores Field values in attrHash
        // that are then applied together with the tag attributes.
        attrHash.clear();
        MPoint[] points = readGraphicsObject(elem);

        // the Field elements are already in attrHash, now add the tag attributes
        elem.getAttributes();
        // The element's tag attributes are added to the same table before anything is applied to
        // the object.
        addTagProperties(elem, attrHash);
        // Properties is hash based, so attributes are applied in no particular order.
        Iterator it = attrHash.keySet().iterator();

        try {
            while (it.hasNext()) {
                String key = (String) it.next();
                String val = attrHash.getProperty(key);
                // The id attribute is not set on the object; it is only recorded in the id map so
                // that midpoints and rectangle points can find the object later.
                if (key.equalsIgnoreCase("id")) {
                    if (objHash != null) {
                        objHash.put(val, o);
                    }
                } else {
                    o.setAttribute(key, val);
                }
            }
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from setAttribute becomes a MolFormatException with the
            // same message.
            throw new MolFormatException(ex.getMessage());
        }

        // Points are applied only to objects that are MPolyline instances; for other objects the
        // points read are dropped.
        if (o instanceof MPolyline) {
            // this is needed in order to read the autoresize value correctly
            boolean oldResizingBehavior = false;
            // The autoresize value set from the attributes is saved and put back after setPoints,
            // so reading points does not change it.
            if (o instanceof MNameTextBox) {
                oldResizingBehavior = ((MNameTextBox) o).isAutoResize();
            }
            ((MPolyline) o).setPoints(points);
            if (o instanceof MNameTextBox) {
                ((MNameTextBox) o).setAutoResize(oldResizingBehavior);
            }
        }
    }


    /**
     *  In graphics object element
     * @param elem the graphics object element
     * @return array of points used to create MPolyline
     * @throws MolFormatException if format error
     */
    private MPoint[] readGraphicsObject(Node elem) throws MolFormatException {
        // Builds the point list in document order. Midpoints and rectangle points become
        // placeholders, and atom set points get their atoms later, because the things they refer
        // to may not be read yet.
        List points = new ArrayList();
        NodeList nodes = elem.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String s = node.getNodeName();

            if (s.equalsIgnoreCase("MAtomSetPoint")) {
                // Atom references are kept as text until endObjectReading, since they number
                // molecules by their order among the document's structures.
                String atomRefs = getTagProperty(node, "atomRefs");
                double[] weights = getTagPropertyAsDoubleArray(node, "weights");
                MAtomSetPoint p = new MAtomSetPoint();
                p.setWeights(weights);
                points.add(p);
                // Created lazily, so a document without atom set points leaves the field null and
                // endObjectReading skips it.
                if (atomSetPointVector == null) {
                    atomSetPointVector = new ArrayList();
                }
                atomSetPointVector.add(p);
                atomSetPointVector.add(atomRefs);
            } else if (s.equalsIgnoreCase("MMidPoint")) {
                // A missing or unparseable pos leaves the midpoint at position 0.
                String spos = getTagProperty(node, "pos");
                String ref = getTagProperty(node, "lineRef");
                int pos = 0;

                if (spos != null) {
                    try {
                        pos = Integer.parseInt(spos);
                    } catch (NumberFormatException ex) {
                    }
                }
                points.add(new MTempMidPoint(ref, pos));
            } // ref = lineId
            else if (s.equalsIgnoreCase("MRectanglePoint")) {
                // A missing or unparseable pos gives -1; a missing attribute also lands here, as
                // parseInt(null) throws NumberFormatException.
                String spos = getTagProperty(node, "pos");
                String ref = getTagProperty(node, "rectRef");
                int pos = -1;

                try {
                    pos = Integer.parseInt(spos);
                } catch (NumberFormatException ex) {
                }
                points.add(new MTempRectanglePoint(ref, pos));
            } // ref = rectId
            else if (s.equalsIgnoreCase("MPoint")) {
                // Missing coordinates default to 0. All three share one try block, so a bad x also
                // leaves y and z at 0.
                String sx = getTagProperty(node, "x");
                String sy = getTagProperty(node, "y");
                String sz = getTagProperty(node, "z");
                double x = 0, y = 0, z = 0;

                try {
                    if (sx != null) {
                        x = Double.valueOf(sx).doubleValue();
                    }
                    if (sy != null) {
                        y = Double.valueOf(sy).doubleValue();
                    }
                    if (sz != null) {
                        z = Double.valueOf(sz).doubleValue();
                    }
                } catch (NumberFormatException ex) {
                }

                points.add(new MPoint(x, y, z));
            } else if (s.equalsIgnoreCase("Field")) {
                // read additional Fields  from MNameTextBox
                String name = getTagProperty(node, "name");
                // All child node values are joined and unescaped, and the result is stored in
                // attrHash under the field's name.
                NodeList datanodes = node.getChildNodes();
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < datanodes.getLength(); j++) {
                    Node datanode = datanodes.item(j);
                    String v = datanode.getNodeValue();
                    sb.append(v);
                }
                String v = EncodingUtil.unescape(sb.toString());
                attrHash.put(name, v);
            }
        }

        MPoint[] p = new MPoint[points.size()];
        points.toArray(p);
        return p;
    }


    /**
     *  Called when object reading has been completed.
     * @param doc the document
     * @param objHash maps string id-s to objects.
     * @throws MolFormatException if an atom reference is invalid
     */
    private void endObjectReading(MDocument doc, Map objHash) throws MolFormatException {
        // Atom set points are bound first, then placeholders are turned into sticky points; the id
        // map is only needed for the second step.
        if (atomSetPointVector != null) {
            setAtomSetPoints(doc);
        }
        initRectanglePoints(doc, objHash);
    }


    private void setAtomSetPoints(MDocument doc) throws MolFormatException {
        // Each atomRefs string is a whitespace-separated list of "mN.aK" tokens. For example
        // "m1.a3 m2.a1" binds atom 3 of the first structure and atom 1 of the second, both
        // 1-based.
        for (int i = 0; i < atomSetPointVector.size(); i += 2) {
            MAtomSetPoint p = (MAtomSetPoint) atomSetPointVector.get(i);
            String atomRefs = (String) atomSetPointVector.get(i + 1);
            StringTokenizer st = new StringTokenizer(atomRefs);
            int n = st.countTokens();
            MolAtom[] atoms = new MolAtom[n];
            for (int j = 0; j < n; j++) {
                String s = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(s, ".");
                String sm = st2.nextToken();
                String sa = st2.nextToken();
                // An atom that cannot be found rejects the whole document rather than leaving a
                // gap in the point's atom array.
                if ((atoms[j] = findAtom(doc, sm, sa)) == null) {
                    throw new MolFormatException("cannot find atom \"" + s + "\"");
                }
            }
            p.setAtoms(atoms);
        }
    }


    /**
     * Only objects in the document's object list are scanned. In each polyline, placeholders
     * become sticky points bound to the object whose id they named, and setPoints is called only
     * if some point was replaced.
     */
    private void initRectanglePoints(MDocument doc, Map objHash) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MPolyline) {
                MPolyline pl = (MPolyline) o;
                MPoint[] points = pl.getPoints();
                boolean changed = false;
                for (int j = 0; j < points.length; j++) {
                    if (points[j] instanceof MTempMidPoint) {
                        MTempMidPoint p = (MTempMidPoint) points[j];
                        String ref = p.lineRef;
                        // For example a midpoint with lineRef "o2" and pos 1 becomes a sticky
                        // midpoint on the object stored under "o2"; an unknown id gives a null
                        // target.
                        MPolyline l = (MPolyline) objHash.get(ref);
                        int pos = p.getPositionInPolyline();
                        points[j] = new MMidPoint.Sticky(l, pos);
                        changed = true;
                    } else if (points[j] instanceof MTempRectanglePoint) {
                        MTempRectanglePoint p = (MTempRectanglePoint) points[j];
                        String ref = p.rectRef;
                        MRectangle r = (MRectangle) objHash.get(ref);
                        int pos = p.getPositionInRect();
                        points[j] = new MRectanglePoint.Sticky(r, pos);
                        changed = true;
                    }
                }
                if (changed) {
                    pl.setPoints(points);
                }
            }
        }
    }


    /**
     *  Finds an atom given by the MRV molecule/atom reference.
     *
     */
    private MolAtom findAtom(MDocument doc, String sm, String sa) throws MolFormatException {
        // Both parts of the reference must start with their letter and have a number of at least
        // 1. For example "m2" and "a5" give molecule index 1 and atom index 4.
        if (!sm.startsWith("m")) {
            throw new MolFormatException("molecule reference " + sm + " does not start with character `m'");
        }
        if (!sa.startsWith("a")) {
            throw new MolFormatException("atom reference " + sa + " does not start with character `a'");
        }
        // A non-numeric suffix throws NumberFormatException from parseInt, which is not turned
        // into MolFormatException here.
        int im = Integer.parseInt(sm.substring(1));
        int ia = Integer.parseInt(sa.substring(1));
        if (im < 1 || ia < 1) {
            throw new MolFormatException("molecule or atom number less than 1");
        }
        --im;
        --ia;
        MoleculeGraph m = findMol(doc, im);

        return m.getAtom(ia);
    }


    /**
     *  Returns the given molecule from the MDocument by index.
     *
     */
    protected static MoleculeGraph findMol(MDocument doc, int im) {
        // Numbers molecules from 0 across the document's MChemicalStruct objects in order. A
        // reaction counts each component, grouped by REACTION_LIST_IDS. An R-group structure
        // counts its root, or the root reaction's components, and then each member of each group.
        // For example a plain molecule (0) followed by an R-group structure with a plain root (1)
        // and one group of two members (2, 3) gives im 3 as the second member.
        int count = 0;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct) mo;
                MoleculeGraph m = mcs.getMoleculeGraph();
                if (m instanceof RxnMolecule) {
                    RxnMolecule rxn = (RxnMolecule) m;
                    Molecule mm = findInRxn(count, rxn, im);
                    if (mm != null) {
                        return mm;
                    }
                    count += countSubMolecules(rxn);
                } else if (m instanceof RgMolecule) {
                    RgMolecule rgmol = (RgMolecule) m;
                    Molecule root = rgmol.getRoot();
                    if (root instanceof RxnMolecule) {
                        RxnMolecule rxn = (RxnMolecule) root;
                        Molecule mm = findInRxn(count, rxn, im);
                        if (mm != null) {
                            return mm;
                        }
                        count += countSubMolecules(rxn);
                    } else {
                        if (count == im) {
                            return root;
                        } else {
                            ++count;
                        }
                    }
                    for (int j = 0; j < rgmol.getRgroupCount(); j++) {
                        for (int k = 0; k < rgmol.getRgroupMemberCount(j); k++) {
                            if (count == im) {
                                return rgmol.getRgroupMember(j, k);
                            } else {
                                ++count;
                            }
                        }
                    }
                } else {
                    if (count == im) {
                        return m;
                    } else {
                        ++count;
                    }
                }
            }
        }
        // Null when im is past the last counted molecule.
        return null;
    }


    /**
     *  Helper method to find a molecule in a reaction.
     *
     */
    private static Molecule findInRxn(int count, RxnMolecule rxn, int im) {
        // count is the index of the reaction's first component. For example count 2, a first list
        // of 2 components and im 3: 2 + 2 > 3, so component 3 - 2 = 1 of that list is returned.
        for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
            int f = REACTION_LIST_IDS[i];
            int n = rxn.getComponentCount(f);
            if (count + n > im) {
                return rxn.getComponent(f, im - count);
            }
            count += n;
        }
        return null;
    }


    /**
     *  Helper method that counts molecules in a reaction
     *
     */
    private static int countSubMolecules(RxnMolecule rxn) {
        // Sums the components of every list in REACTION_LIST_IDS, matching the order and coverage
        // findInRxn uses.
        int count = 0;
        for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
            int f = REACTION_LIST_IDS[i];
            count += rxn.getComponentCount(f);
        }
        return count;
    }


    /**
     *  reads the property with the given name from the tag and interprets it as the colors of the sets.
     *  Returns null if the given property cannot be found
     *  in the given tag
     *
     */
    private static int[][] readSetRGB(Node elem, String propname) throws MolFormatException {
        // Single-colour form, used for atom and bond sets.
        return readSetRGB(elem, propname, 1);
    }


    /**
     * Entries are separated by commas or whitespace and look like "seq:#hex", "seq:D" or "seq:N".
     * For example "0:#ff0000,1:D" gives set numbers {0,1}, modes {1,0} and colour row {0xff0000,
     * 0}. Returns null if the attribute is missing.
     */
    private static int[][] readSetRGB(Node elem, String propname, int nRGBs) throws MolFormatException {
        String val = getTagProperty(elem, propname);
        if (val == null) {
            return (int[][]) null;
        }
        StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        int n = st.countTokens(); // number of colors defined
        int[][] rgb = new int[2 + nRGBs][n];
        for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            rgb[0][i] = Integer.parseInt(s.substring(0, k));
            s = s.substring(k + 1);
            // An explicit colour sets mode 1; with several colours per entry they are separated by
            // "|#", as in "2:#00ff00|#0000ff".
            if (s.charAt(0) == '#') {
                rgb[1][i] = 1;
                String cstr = s.substring(1);
                if (nRGBs == 1) {
                    rgb[2][i] = Integer.parseInt(cstr, 16);
                } else {
                    int len = cstr.length();
                    int j = 0;
                    // Stops after nRGBs colours or at the end of the string, so a missing second
                    // colour leaves its row at 0.
                    for (int start = 0; j < nRGBs && start < len; j++) {
                        int end = cstr.indexOf("|#", start);
                        if (end == -1) {
                            end = len;
                        }
                        rgb[2 + j][i] = Integer.parseInt(cstr.substring(start, end), 16);
                        // The next colour starts after the two characters "|#".
                        start = end + 2; // add 2 for '|#'
                    }
                }
            } else if (s.equals("D")) {
                // D and N set mode 0 and 2 and leave the colour rows at 0; any other value is
                // rejected.
                rgb[1][i] = 0;
            } else if (s.equals("N")) {
                rgb[1][i] = 2;
            } else {
                throw new MolFormatException("MDocument property \"" + propname
                        + "\" is in bad format,"
                        + " hexadecimal number expected");
            }
        }
        return rgb;
    }


    /**
     * @param elem the element holding the property
     * @param propname the property name
     * @return map from set numbers to fonts, or null if the property is missing
     * @throws MolFormatException if the property is in bad format
     */
    private static Map readSetFont(Node elem, String propname) throws MolFormatException {
        // Unlike readSetRGB, spaces do not separate entries here, so each comma-separated entry is
        // taken whole, spaces included, and the text after the colon is passed to MFont.
        String val = getTagProperty(elem, propname);
        if (val == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(val, ",\t\n\r");
        int n = st.countTokens();
        Map fh = new HashMap();
        for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            int setNo = Integer.parseInt(s.substring(0, k));
            fh.put(new Integer(setNo), new MFont(s.substring(k + 1)));
        }
        return fh;
    }


    /**
     * @param elem the element holding the property
     * @param propname the property name
     * @return map from set numbers to line thicknesses, or null if the property is missing
     * @throws MolFormatException if the property is in bad format
     */
    private static Map readSetLT(Node elem, String propname) throws MolFormatException {
        // Entries are "seq:thickness" separated by commas or whitespace; a bad number throws
        // NumberFormatException from Double.valueOf.
        String val = getTagProperty(elem, propname);
        if (val == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(val, ", \t\n\r");
        int n = st.countTokens();
        Map lth = new HashMap();
        for (int i = 0; i < n; i++) {
            String s = st.nextToken();
            int k = s.indexOf(':');
            if (k < 0) {
                throw new MolFormatException("MDocument property \"" + propname + "\" is in bad format");
            }
            int setNo = Integer.parseInt(s.substring(0, k));
            lth.put(new Integer(setNo), Double.valueOf(s.substring(k + 1)));
        }
        return lth;
    }


    /**
     *  Since in MRV atom labels and atom reference coordinates are stored as two separate things,
     *  while in Java they are stored all together. Therefore extra label colors are read in first
     *  for the document, and then they are matched to extra label set seq and extra label color is
     *  assigned to the atoms in the molecule.
     *
     */
    private static void assignExtraLabelColors(MDocument doc, Molecule mol) {
        // Only the main molecule's atoms are updated; an atom whose set has a negative stored
        // colour keeps its current extra-label colour.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int seq = a.getExtraLabelSetSeq();
            long rgb = doc.getExtraLabelSetRGBs(seq);
            if (rgb < 0) {
                rgb = 0;
            } else {
                a.setExtraLabelColor(rgb);
            }
        }
    }


    /**
     * A missing multipageEnabled turns multipage off, and true or false match ignoring case. The
     * other attributes change the settings only when present, and each invalid value throws
     * MolFormatException.
     */
    private static void readPageSetting(Node elem, PageSettings pageSettings) throws MolFormatException {
        String val = getTagProperty(elem, "multipageEnabled");
        if (val == null) {
            pageSettings.setEnabled(false);
        } else if (val.toLowerCase().equalsIgnoreCase("true")) {
            pageSettings.setEnabled(true);
        } else if (val.toLowerCase().equalsIgnoreCase("false")) {
            pageSettings.setEnabled(false);
        } else {
            throw new MolFormatException("MDocument property \" multipageEnabled\" is in bad format, boolean expected.");
        }

        val = getTagProperty(elem, "multipageSelectedPage");
        if (val != null) {
            int pageNumber = 0;
            try {
                pageNumber = Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageSelectedPage\" is in bad format, integer expected.");
            }
            if (pageNumber <= 0) {
                throw new MolFormatException("MDocument property \" multipageSelectedPage\" is in bad format, positive integer expected.");
            }
            // Page numbers are 1-based in the file and 0-based in PageSettings, so "3" selects
            // page index 2.
            pageSettings.setSelectedPage(pageNumber - 1);
        }
        val = getTagProperty(elem, "multipageColumnCount");
        if (val != null) {
            int count = 0;
            try {
                count = Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageColumnCount\" is in bad format, integer expected.");
            }
            // Column and row counts may be 0, while the selected page must be at least 1.
            if (count < 0) {
                throw new MolFormatException("MDocument property \" multipageColumnCount\" is in bad format, non-negative integer expected.");
            }
            pageSettings.setColumnCount(count);
        }
        val = getTagProperty(elem, "multipageRowCount");
        if (val != null) {
            int count = 0;
            try {
                count = Integer.parseInt(val);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("MDocument property \" multipageRowCount\" is in bad format, integer expected.");
            }
            if (count < 0) {
                throw new MolFormatException("MDocument property \" multipageRowCount\" is in bad format, non-negative integer expected.");
            }
            pageSettings.setRowCount(count);
        }

        val = getTagProperty(elem, "multipageWidth");
        if (val != null) {
            // Size and margin values go through readDoubleValue so that a bad number names its
            // attribute in the exception.
            pageSettings.setWidth(readDoubleValue(val, "multipageWidth"));
        }
        val = getTagProperty(elem, "multipageHeight");
        if (val != null) {
            pageSettings.setHeight(readDoubleValue(val, "multipageHeight"));
        }

        val = getTagProperty(elem, "multipageLeft");
        if (val != null) {
            pageSettings.setLeftMargin(readDoubleValue(val, "multipageLeft"));
        }
        val = getTagProperty(elem, "multipageRight");
        if (val != null) {
            pageSettings.setRightMargin(readDoubleValue(val, "multipageRight"));
        }
        val = getTagProperty(elem, "multipageTop");
        if (val != null) {
            pageSettings.setTopMargin(readDoubleValue(val, "multipageTop"));
        }
        val = getTagProperty(elem, "multipageBottom");
        if (val != null) {
            pageSettings.setBottomMargin(readDoubleValue(val, "multipageBottom"));
        }
    }


    /**
     * Parses a double and turns a NumberFormatException into a MolFormatException naming the
     * attribute.
     */
    private static double readDoubleValue(String val, String property) throws MolFormatException {
        double doubleVal = 0;
        try {
            doubleVal = Double.parseDouble(val);
            return doubleVal;
        } catch (NumberFormatException ex) {
            throw new MolFormatException("MDocument property \"" + property + "\" is in bad format,"
                    + " double expected.");
        }
    }


    /**
     * Command-line entry: args[0] is a file name with optional import options, split by
     * splitFileAndOptions. The file is read as a document and its main graph is printed in mrv
     * format.
     */
    public static void main(String[] args) throws Exception {
        String[] fileopts = MFileFormatUtil.splitFileAndOptions(args[0]);
        MolInputStream mis = new MolInputStream(new FileInputStream(new File(fileopts[0])));
        MrvImport mod = new MrvImport();
        mod.setOptions(fileopts[1]);

        // initMolImport must come before readDocument, since it provides the stream that
        // readDocument parses.
        mod.initMolImport(mis);
        MDocument doc = mod.readDocument(null);
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        System.out.println(mol.toFormat("mrv"));
    }
}
