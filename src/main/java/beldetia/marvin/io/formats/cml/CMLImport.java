/*
 * Parses a CML document into the molecule model through a DOM tree. readMol parses the whole
 * stream with a shared DocumentBuilderFactory that does not load external entities or DTDs.
 * readCML then hands the first reactionScheme, reaction or molecule element to its reader. A
 * molecule is read by readMolecule and readMol0, which create atoms from atomArray content at once
 * but buffer bonds from bondArray as parallel lists, turning them into bonds in processBondArrays
 * once every referenced atom id is known. Nested molecule elements become Sgroups through the
 * recursive readSubMolecule. Atom parities, link-node references and repeating-unit crossing bonds
 * name ligands or bonds, so they are resolved only after the bonds exist. The instance fields
 * dimension, molMap and linkNodeRefNeedsUpdating carry state between these calls within one
 * import.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Importer driven through the MolImportModule contract: initMolImport must be called first to
 * supply the stream, then readMol fills the molecule obtained from createMol. Implementing
 * StereoConstants lets the parity and stereo-group constants such as PARITY_EVEN and STGRP_ABS be
 * used unqualified below.
 */
public class CMLImport extends MolImportModule implements StereoConstants {

    /**
     * Parallel to REACTION_LIST_IDS: the child element name at index j selects the component type
     * at the same index. So reactantList gives type 0, agentList gives 2 and productList gives 1,
     * and addToRxnScheme relies on type 2 when it moves shared molecules to the agent list.
     */
    protected static final String[] REACTION_LIST_STRINGS =
                    { "reactantList", "agentList", "productList" };
    protected static final int[] REACTION_LIST_IDS = { 0, 2, 1 };

    /**
     * Created and configured once in the constructor and reused for every readMol call; each call
     * asks it for a new DocumentBuilder.
     */
    private DocumentBuilderFactory docBuilderFactory;
    /**
     * Null until initMolImport is called; readMol parses the whole document from it in one call.
     */
    private MolInputStream molInputStream;
    /**
     * Highest coordinate dimension seen while reading the current molecule: 0, 2 or 3.
     * readMolecule resets it to 0, while readAtom and the coordinate arrays of
     * initUsingAtomArrayAttributes only raise it. readReaction copies whatever value the last
     * component left behind.
     */
    private int dimension;
    /**
     * Maps a molID attribute value to the Molecule created for it. readCML replaces it and
     * setUseMolIDMap clears it. readMolecule consults it only while useMolIDMap is true, so within
     * one reaction scheme a repeated molID yields the very same Molecule object. addToRxnScheme
     * depends on that object identity to find shared components.
     */
    protected Hashtable molMap;
    private boolean useMolIDMap = false;

    /**
     * Set by storeLinkNodeOuters when an outer atom is given as an atom id rather than a ligand
     * index. Reset at the start of each readMolecule, and read by setLinkNodeOuters to decide
     * whether the stored ids must be resolved.
     */
    private boolean linkNodeRefNeedsUpdating = false;

    public CMLImport() {
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        String[] disabledFeatures = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set separately and a ParserConfigurationException only skips that one
        // feature, so a parser lacking one of them still gets the others disabled and can still be
        // used.
        for (int i = 0; i < disabledFeatures.length; i++) {
            try {
                docBuilderFactory.setFeature(disabledFeatures[i], false);
            } catch (ParserConfigurationException ex) {
                // feature not supported by this parser
            }
        }
        // XInclude processing is turned off too, so include directives in the document are not
        // followed.
        docBuilderFactory.setXIncludeAware(false);
    }

    /**
     * Only stores the stream; nothing is read until readMol.
     */
    public void initMolImport(MolInputStream is) throws MolFormatException,
                    IOException {
        this.molInputStream = is;
    }

    public MolInputStream getMolInputStream() {
        return molInputStream;
    }

    /**
     * An RgMolecule is returned so that both plain molecules and reactions fit: the reaction
     * readers install an RxnMolecule as its root when needed.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Returns true only if at least one atom or component was read. On a parse failure the
     * SAXException or ParserConfigurationException is wrapped in a MolFormatException, while an
     * IOException from the stream propagates unchanged.
     */
    public boolean readMol(Molecule mol) throws MolFormatException,
                    IOException {
        Document xmldoc;
        try {
            DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
            xmldoc = builder.parse(molInputStream);
        } catch (ParserConfigurationException ex) {
            throw new MolFormatException(ex);
        } catch (SAXException ex) {
            throw new MolFormatException(ex);
        }
        // The target is cleared only after the parse succeeded, so a document that fails to parse
        // leaves mol as it was.
        mol.clearForImport("cml");

        readCML(xmldoc.getDocumentElement(), mol);
        // An empty result, for example a cml root with no molecule element, skips the
        // post-processing steps below and makes the method return false.
        boolean ret = !mol.isEmpty();

        if (ret) {
            MolImportUtil.fixBeilsteinRDF(mol);
            mol.setGUIContracted(false);
            mol.revalidateCoordDependentProps();
        }
        return ret;
    }

    private void readCML(Element e, Molecule mol) throws MolFormatException {
        // The root tag is compared without regard to case, so CML and Cml are accepted as well.
        if (!e.getTagName().equalsIgnoreCase("cml")) {
            throw new MolFormatException("CML root element is not <cml>");
        }
        // getElementsByTagName searches all descendants, so an MDocument element anywhere in the
        // tree makes the import stop with an exception before anything is read.
        NodeList nodes = e.getElementsByTagName("MDocument");
        if (nodes.getLength() != 0) {
            MDocument doc = new MDocument(mol);
            throw new MolFormatException("CMLImport cannot parse MRV, use MrvImport");
        }
        // A reaction scheme holds reactions and a reaction holds molecules, so the enclosing
        // element is looked for first. Only the first one in document order is read.
        molMap = new Hashtable();
        // A new molMap is built for every document, so molIDs from an earlier import can never
        // match ids in this one.
        nodes = e.getElementsByTagName("reactionScheme");
        if (nodes.getLength() != 0) {
            readReactionScheme(nodes.item(0), mol);
            return;
        }
        nodes = e.getElementsByTagName("reaction");
        if (nodes.getLength() != 0) {
            readReaction(nodes.item(0), mol);
            return;
        }
        // Reached only when the document has no reactionScheme or reaction element. If there is no
        // molecule element either, nothing is read and readMol returns false.
        nodes = e.getElementsByTagName("molecule");
        if (nodes.getLength() != 0) {
            readMolecule(nodes.item(0), mol);
        }
    }

    /**
     * Resolves the target reaction the same way readReaction does. An RxnMolecule is used
     * directly; an RgMolecule is used through its root, which is replaced by a new RxnMolecule
     * carrying the old root's properties when it is not a reaction. Any other type is rejected.
     * Only direct reaction children are read, each into its own RxnMolecule, and a nested
     * reactionScheme aborts the import.
     */
    protected void readReactionScheme(final Node elem, Molecule mol) throws MolFormatException {
        RxnMolecule rxn = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxn = (RxnMolecule) m;
            } else {
                rxn = new RxnMolecule();
                MolImportUtil.addProperties(rxn.properties(), rgmol.getRoot().properties());
                rgmol.setRoot((Molecule) rxn);
            }
        }
        if (rxn == null) {
            throw new MolFormatException(
                    "cannot read reaction into non-reaction molecule object");
        }
        String name = getTagProperty(elem, "title");
        if (name != null) {
            rxn.setName(name);
        }
        NodeList nodes = elem.getChildNodes();
        ArrayList rxns = new ArrayList();
        // Sharing by molID is enabled, and the map cleared, only for the reactions of this scheme.
        // For example, a molecule with molID m1 in two reactions comes back as one object from
        // readMolecule, which lets the merge step recognise it.
        setUseMolIDMap(true);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            String s = item.getNodeName();
            if (s.equalsIgnoreCase("reaction")) {
                RxnMolecule newRxn = new RxnMolecule();
                readReaction(item, newRxn);
                rxns.add(newRxn);
            } else if (s.equalsIgnoreCase("reactionScheme")) {
                throw new MolFormatException("Reading nested reaction schemas is not supported yet.");
            }
        }
        // Switching the flag off clears molMap again, so ids registered in this scheme cannot
        // match later reads.
        setUseMolIDMap(false);
        
        // Filled by addToRxnScheme with each reaction's arrow as key and the reaction as value,
        // then handed to the scheme through setMSLogic.
        Hashtable rxnMap = new Hashtable();
        try{
            // addToRxnScheme walks every reaction on each call, so this loop runs the full merge
            // once per reaction. Any exception during merging is printed and replaced by a
            // MolFormatException carrying a generic message.
            for (int i = 0; i < rxns.size(); i++){
                addToRxnScheme(rxn, rxns, rxnMap);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new MolFormatException("Could not read reaction schema.");
        }
       rxn.setMSLogic(rxnMap);
    }
    

    // Add the components of the small reactions to the scheme
    private void addToRxnScheme(RxnMolecule rxnMol, ArrayList rxns, Hashtable rxnMap){
 
        ArrayList newList = new ArrayList();
        Iterator it = rxns.iterator();
        
        while(it.hasNext()){
            RxnMolecule r = (RxnMolecule)it.next();
            MPolyline arrow = (MPolyline)r.getItsArrow();
            rxnMap.put(arrow, r);
          for(int type = 0; type<3; type++){
              for(int j = 0; j < r.getComponentCount(type); j++){
                  Molecule m = r.getComponent(type, j);
                  long cID = rxnMol.getComponentID(m);
                  if(cID < 0){
                      rxnMol.addComponent(m, type);
                  }else{
                      // find the componentType and index of the entry in rxnScheme molecule
                      int oldType = rxnMol.getComponentType(cID);
                      if(oldType != type){
                          // reposition component (it's a connected 'hub' molecule) as agent
                          int cIdx = rxnMol.getComponentIndex(cID);
                          rxnMol.removeComponent(oldType, cIdx);
                          rxnMol.addComponent(m, 2);
                      }
                          
                  }
              }
          }
        }
    }
     private void addToRxnScheme(Molecule mol, RxnMolecule newScheme){
        
    }

    /**
     * Every toggle clears the shared map, so molIDs only ever match within one enabled stretch of
     * reading.
     */
    protected void setUseMolIDMap(boolean flag) {
        useMolIDMap = flag;
        if (molMap != null) {
            molMap.clear();
        }
    }

    /**
     * Returns the molecule that holds the result, which is not always mol. When sharing is on and
     * the molID was already registered, the earlier Molecule is returned at once and mol is left
     * unread, so callers must use the return value.
     */
    protected Molecule readMolecule(final Node elem, Molecule mol)
                    throws MolFormatException {
        if (useMolIDMap && molMap == null) {
            molMap = new Hashtable();
        }
        // Link-node references are tracked per molecule, so a flag left over from an earlier
        // molecule must not trigger resolution here.
        linkNodeRefNeedsUpdating = false;

        NamedNodeMap attr = elem.getAttributes();
        if (attr != null) {
            Node title = attr.getNamedItem("title");
            if (title != null) {
                mol.setName(title.getNodeValue());
            }
            Node molID = attr.getNamedItem("molID");
            if (molID != null) {
                // The key is registered before the children are read, so a repeat of the same
                // molID later in the scheme gets this instance.
                String key = molID.getNodeValue();
                if (useMolIDMap) {
                    if (molMap.containsKey(key)) {
                        // already created molecule
                        return (Molecule) molMap.get(key);
                    }
                    molMap.put(key, mol);
                }
            }
            readAbsStereo(attr, mol);
        }
        // Dimension starts at 0 for every molecule and is raised only by coordinates read below.
        // The final value is written back after all atoms are read.
        dimension = 0;
        mol.setDim(0);
        NodeList nodes = elem.getChildNodes();
        readMol00(nodes, mol, null);
        mol.setDim(dimension);
        // Runs after all nested Sgroups have been built, since it works on the finished Sgroup
        // structure of mol.
        MolImportUtil.reparentEmptySgroups(mol);
        return mol;
    }

    /**
     * Top-level entry point with no outer atom-id map and no outer Sgroup map to fall back on.
     */
    private void readMol00(final NodeList nodes, Molecule mol, Sgroup psg)
        throws MolFormatException {
        readMol0(nodes, mol, psg, null, null);
    }

    /**
     * Read MRV content into a molecule. The method is used both for
     * regular molecules inside a reaction component and
     * from readMolecule() for a single Molecule.
     *
     * @param nodes molecule nodes
     * @param mol target molecule
     * @param psg parent Sgroup molecule
     * @param idAtomHash0 an atom map containing previously read atoms
     * which can be referenced
     * @param atomSgroupRefHash0 Sgroup reference map of the enclosing level
     */
    private void readMol0(final NodeList nodes, Molecule mol, Sgroup psg,
            Map idAtomHash0, Map atomSgroupRefHash0)
                    throws MolFormatException {
        // Holds the result of the latest bond flush done before a nested molecule element. While
        // it is true, a further bondArray element is rejected.
        boolean bondsProcessed = false;
        // atom map of this molecule
        Map atomIdHash = new HashMap(); // atom ~ id
        Map idAtomHash = new HashMap(); // id ~ atom, local atom map
        Map atomParityHash = new HashMap(); // atom ~ parityDef.
        Map atomSgroupRefHash = new HashMap(); // sgroup#<int> ~ sgroup
        Map bondListIdHash = new HashMap(); // bondList#<int> ~ int[]
        Map correspondenceIdHash = new HashMap(); // bondList#<int> ~ int[]
        // These four lists are parallel: entry i of each describes buffered bond i. They are
        // filled by readBondArray and emptied by processBondArrays.
        List bondAtomRefs1Array = new ArrayList();
        List bondAtomRefs2Array = new ArrayList();
        IntVector bondFlagsArray = new IntVector();
        List bondXPropsArray = new ArrayList();
        // Atoms whose hydrogen count was stated in the input. They are left out of the valence
        // check, and processBondArrays lowers their implicit count for each explicit hydrogen
        // neighbour.
        Set atomsWithHcount = new HashSet();
        // Number of atoms read at this level; it is passed to endReuse once all children are
        // processed.
        int na = 0;
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            // Whitespace and other non-element nodes between tags are skipped.
            if (item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = item.getNodeName();
            if (name.equalsIgnoreCase("atomArray")) {
                na += readAtomArray(item, mol, psg, atomIdHash, idAtomHash,
                        atomParityHash, atomSgroupRefHash, atomsWithHcount);
            } else if (name.equalsIgnoreCase("bondArray")) {
                if (bondsProcessed) {
                    throw new MolFormatException("bonds already specified");
                }
                readBondArray(item, bondAtomRefs1Array,
                        bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
            } else if (name.equalsIgnoreCase("molecule")) {
                // Bonds buffered so far are created before the nested element is read, and the
                // same lists then collect any later bonds.
                bondsProcessed = processBondArrays(mol,
                        idAtomHash, bondAtomRefs1Array, bondAtomRefs2Array,
                        bondFlagsArray, bondXPropsArray, atomsWithHcount);
                readSubMolecule(item, name, mol, psg, idAtomHash, idAtomHash0,
                        atomSgroupRefHash, atomSgroupRefHash0,
                        bondListIdHash, correspondenceIdHash);
            }
        }
        // Creates the bonds buffered after the last nested molecule element, or all of them when
        // there was none.
        processBondArrays(mol, idAtomHash,
                bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray,
                atomsWithHcount);
        // Must follow the final bond flush, because the stored bond indices are resolved through
        // mol.getBond.
        processBondCorrespondence(mol, atomSgroupRefHash,
                bondListIdHash, correspondenceIdHash);
        // Tells the molecule how many atoms were actually read in this call.
        mol.endReuse(na);
        // Parities and link-node outer atoms are stored as atom ids and turned into ligand indices
        // here, which needs every bond to exist already.
        setAtomParities(mol, idAtomHash, atomParityHash);
        setLinkNodeOuters(mol, idAtomHash);
        
        // validate valence
        if (atomsWithHcount.size() == 0) {
            // When no hydrogen count was given, the whole molecule is checked at once. Otherwise
            // each atom is checked separately, skipping those with a stated count.
            mol.valenceCheck();
        } else {
            int n = mol.getAtomCount();
            for (int i = 0; i < n; i++) {
                MolAtom a = mol.getAtom(i);
                if (!atomsWithHcount.contains(a)) {
                    a.valenceCheck();
                }
            }
        }
    }

    /**
     * This method is called by readCML() if it encounters a <code>reaction</code> element.
     * @param elem <code>reaction</code> node of the CML DOM tree
     * @param mol you can give a molecule here, but the method converts it to <code>RxnMolecule</code> if needed
     */
    protected void readReaction(final Node elem, Molecule mol)
                    throws MolFormatException {
        RxnMolecule rxn = null;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            Molecule m = rgmol.getRoot();
            if (m instanceof RxnMolecule) {
                rxn = (RxnMolecule) m;
            } else {
                rxn = new RxnMolecule();
                MolImportUtil.addProperties(rxn.properties(), rgmol.getRoot().properties());
                rgmol.setRoot((Molecule) rxn);
            }
        }
        if (rxn == null) {
            throw new MolFormatException(
                    "cannot read reaction into non-reaction molecule object");
        }
        String name = getTagProperty(elem, "title");
        if (name != null) {
            rxn.setName(name);
        }
        
        // absStereo on the reaction element is applied to the reaction itself; each component
        // reads its own absStereo in readMolecule.
        readAbsStereo(elem.getAttributes(), rxn);
        
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            String s = item.getNodeName();

            // reaction arrow element
            if (s.equalsIgnoreCase("arrow")) {
                // A failure to read the arrow is printed to standard error and reading continues
                // with the remaining children.
                try {
                    readReactionArrow(item, rxn);
                } catch (IOException e) {
                    System.err.println("Could not read reaction arrow properties.");
                    e.printStackTrace();
                }
            }
            // Each child name is compared with the three list names. Molecule grandchildren of a
            // matching list are read into fresh Molecule objects and added under the type mapped
            // for that list.
            for (int j = 0; j < REACTION_LIST_IDS.length; j++) {
                String rxlstr = REACTION_LIST_STRINGS[j];
                if (s.equalsIgnoreCase(rxlstr)) {
                    int f = REACTION_LIST_IDS[j];
                    NodeList subnodes = item.getChildNodes();
                    for (int k = 0; k < subnodes.getLength(); k++) {
                        Node subnode = subnodes.item(k);
                        s = subnode.getNodeName();
                        if (s.equalsIgnoreCase("molecule")) {
                            Molecule m = new Molecule();
                            m.setInputFormat("cml");
                            // The returned object is the one added, because with molID sharing
                            // readMolecule can return an earlier molecule instead of m.
                            m = readMolecule(subnode, m);
                            rxn.addComponent(m, f);
                        }
                    }
                }
            }
        }
        
        // When the document gave no complete arrow, a default arrow is set so that the reaction
        // always has one.
        if (rxn.getReactionArrow(false) == null) {
            rxn.setReactionArrow0();
        }
        // Every readMolecule call resets dimension, so the value used here is the one left by the
        // last component read.
        rxn.setDim(dimension);
    }

    private void readReactionArrow(final NodeList propNodes,
            RxnMolecule rxn) {
        MPropertyContainer arrowProps = new MPropertyContainer();
        for (int j = 0; j < propNodes.getLength(); j++) {
            Node node = propNodes.item(j);
            if (node.getNodeName().equalsIgnoreCase("property")) {
                NamedNodeMap attrs = node.getAttributes();
                for(int k=0; k< attrs.getLength(); k++){
                    String attrValue;
                    Node attrNode = attrs.item(k);
                    String attrKey = attrNode.getNodeName();
                    if(attrKey.equalsIgnoreCase("dictRef")){
                        attrValue = attrNode.getNodeValue();
                        
                        NodeList chNodes = node.getChildNodes();
                        for(int m=0; m < chNodes.getLength(); m++){
                            Node propNode = chNodes.item(m);
                            String propNodeName = propNode.getNodeName();
                            if(propNodeName.equalsIgnoreCase("scalar")){
                                Node valueNode = propNode.getFirstChild();
                                String value = valueNode.getNodeValue();                                
                                arrowProps.set(attrValue, new MStringProp(value));
                            }
                            
                        }
                        
                    }
                }
            }
        }  
        String [] keys = arrowProps.getKeys();
            double x1 = 0.0; double y1 = 0.0; double x2 = 0.0; double y2 = 0.0; int type = 0;
        
            for(int i=0; i<keys.length; i++){
                String key = keys[i];
                String sp =(String) arrowProps.getObject(key);              
                
                if(key.equalsIgnoreCase("x1")){
                    x1 = new Double(sp).doubleValue();
                }else if(key.equalsIgnoreCase("y1")){
                    y1 = new Double(sp).doubleValue();
                }else if(key.equalsIgnoreCase("x2")){
                    x2 = new Double(sp).doubleValue();
                }else if(key.equalsIgnoreCase("y2")){
                    y2 = new Double(sp).doubleValue();
                }else if(key.equalsIgnoreCase("arrowType")){
                    type = new Integer(sp).intValue();      
                }
            }  
            DPoint3[] aPoints = new DPoint3[] { new DPoint3(), new DPoint3() };
                            aPoints[0].x = x1;
                            aPoints[0].y = y1;
                            aPoints[1].x = x2;
                            aPoints[1].y = y2;
                            rxn.setReactionArrow(aPoints);
                            rxn.setReactionArrowType(type);
    }
    
    /**
     * Reads the arrow from the x1, y1, x2 and y2 attributes. The arrow is set only if all four are
     * present: hasAllCoords turns false at the first missing one and stays false. For example,
     * with x1, y1 and x2 present but y2 missing, no arrow is set. A non-numeric value makes
     * Double.valueOf throw a NumberFormatException out of this method. The type attribute is
     * applied independently of the coordinates.
     */
    private void readReactionArrow(final Node elem, RxnMolecule rxn) throws IOException {
        String tagAttr;

        DPoint3[] aPoints = new DPoint3[] { new DPoint3(), new DPoint3() };
        tagAttr = getTagProperty(elem, "x1");
        boolean hasAllCoords = tagAttr != null;
        if (hasAllCoords) {
            Double coord = Double.valueOf(tagAttr);
            aPoints[0].x = coord.doubleValue();
        }
        tagAttr = getTagProperty(elem, "y1");
        if (tagAttr != null && hasAllCoords) {
            Double coord = Double.valueOf(tagAttr);
            aPoints[0].y = coord.doubleValue();
        } else {
            hasAllCoords = false;
        }
        tagAttr = getTagProperty(elem, "x2");
        if (tagAttr != null && hasAllCoords) {
            Double coord = Double.valueOf(tagAttr);
            aPoints[1].x = coord.doubleValue();
        } else {
            hasAllCoords = false;
        }
        tagAttr = getTagProperty(elem, "y2");
        if (tagAttr != null && hasAllCoords) {
            Double coord = Double.valueOf(tagAttr);
            aPoints[1].y = coord.doubleValue();
        } else {
            hasAllCoords = false;
        }
        if (hasAllCoords) {
            rxn.setReactionArrow(aPoints);
        }
        tagAttr = getTagProperty(elem, "type");
        if (tagAttr != null) {
            rxn.setReactionArrowType(tagAttr);
        }
    }

    /**
     * The compact attribute form is read first and then each atom child element. An atom child
     * whose id was already listed in atomID updates that same atom, because readAtom looks ids up
     * in idAtomHash. Residue ids are renumbered in a map local to this atomArray.
     */
    private int readAtomArray(final Node elem, Molecule mol, Sgroup psg,
                    Map atomIdHash, Map idAtomHash, Map atomParityHash,
                    Map atomSgroupRefHash, Set atomsWithHcount) throws MolFormatException {
        NamedNodeMap attr = elem.getAttributes();
        Map atomResidueIdHash = new HashMap();
        int na = initUsingAtomArrayAttributes(attr, mol, psg,
                        atomIdHash, idAtomHash, atomSgroupRefHash, 
                        atomResidueIdHash, atomsWithHcount);
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            String name;
            if ((name = item.getNodeName()).equalsIgnoreCase("atom")) {
                readAtom(item, mol, psg, atomIdHash, idAtomHash,
                         atomSgroupRefHash, atomResidueIdHash, atomParityHash, 
                         atomsWithHcount);
                na++;
            }
        }
        return na;
    }

    private void readAtom(final Node elem, Molecule mol, Sgroup psg,
                          Map atomIdHash, Map idAtomHash, Map atomSgroupRefHash,
                          Map atomResidueIdHash, Map atomParityHash,
                          Set atomsWithHcount)
                    throws MolFormatException {
        String sid = getTagProperty(elem, "id");
        // A new atom gets the index equal to the number of distinct ids known so far at this
        // level, and it starts as carbon (atomic number 6) until elementType sets it.
        MolAtom a = (MolAtom) idAtomHash.get(sid);
        if (a == null) {
            int i = idAtomHash.size();
            a = mol.reuseAtom(6, i);
            idAtomHash.put(sid, a);
            atomIdHash.put(a, sid);
        }
        String elementType = getTagProperty(elem, "elementType");
        Integer formalCharge = getTagPropertyAsInteger(elem, "formalCharge");
        Integer hydrogenCount = getTagPropertyAsInteger(elem, "hydrogenCount");
        Integer valenceProp = getTagPropertyAsInteger(elem, "mrvValence");
        Integer isotope = getTagPropertyAsInteger(elem, "isotope");
        String residueType = getTagProperty(elem, "residueType");
        String residueId = getTagProperty(elem, "residueId");
        String residueAtomName = getTagProperty(elem, "residueAtomName");
        String sX2 = getTagProperty(elem, "x2");
        String sY2 = getTagProperty(elem, "y2");
        String sX3 = getTagProperty(elem, "x3");
        String sY3 = getTagProperty(elem, "y3");
        String sZ3 = getTagProperty(elem, "z3");

        // Coordinates start from the atom's current values, so an atom that was first created
        // through the atomID array keeps its array coordinates unless this element overrides them.
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();
        Integer mrvAtomMap = getTagPropertyAsInteger(elem, "mrvMap");
        String reactionStereo = getTagProperty(elem, "reactionStereo");
        String mrvStereoGroup = getTagProperty(elem, "mrvStereoGroup");
        String mrvSpecIsoSym = getTagProperty(elem, "mrvSpecIsotopeSymbolPreferred");
        String radical = getTagProperty(elem, "radical");
        String lonePair = getTagProperty(elem, "lonePair");
        String rgroupRef = getTagProperty(elem, "rgroupRef");
        String sgroupRef = getTagProperty(elem, "sgroupRef");
        String attachmentPoint = getTagProperty(elem, "attachmentPoint");
        String mrvQueryProps = getTagProperty(elem, "mrvQueryProps");
        String mrvAlias = getTagProperty(elem, "mrvAlias");
        String mrvExtraLabel = getTagProperty(elem, "mrvExtraLabel");
        String mrvPseudo = getTagProperty(elem, "mrvPseudo");
        String mrvSetSeq = getTagProperty(elem, "mrvSetSeq");
        String mrvExtraLabelSeq = getTagProperty(elem, "mrvSetExtraLabelSeq");
        String mrvLinkNodeRep = getTagProperty(elem, "mrvLinkNodeRep");
        String mrvLinkNodeOut = getTagProperty(elem, "mrvLinkNodeOut");

        try {
            if (sX2 != null) {
                x = Double.valueOf(sX2).doubleValue();
            }
            if (sY2 != null) {
                y = Double.valueOf(sY2).doubleValue();
            }
            // The 3D attributes are applied after the 2D ones, so x3 and y3 win. For example,
            // x2="1" with x3="5" gives x = 5.
            if (sX3 != null) {
                x = Double.valueOf(sX3).doubleValue();
            }
            if (sY3 != null) {
                y = Double.valueOf(sY3).doubleValue();
            }
            if (sZ3 != null) {
                z = Double.valueOf(sZ3).doubleValue();
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid property value");
        }
        // Parity children are only stored here; setAtomParities turns them into parities after the
        // bonds exist.
        if (elem.hasChildNodes()) {
            readAtomInternalTags(elem, a, atomParityHash);
        }
        // The element type must be set before the sgroupRef handling below, because
        // setAtomSgroupRef checks for atomic number 115, which symbol R maps to, to decide whether
        // the atom becomes a contracted superatom.
        if (elementType != null) {
            setElementType(a, elementType);
        }
        boolean isRgroup = false;
        if (rgroupRef != null) {
            isRgroup = setAtomRgroupRef(a, rgroupRef);
        }
        if (sgroupRef != null) {
            int i = mol.indexOf(a);
            // The returned atom may be a different node, the superatom put at the same index, and
            // every later setter then applies to that node.
            a = setAtomSgroupRef(mol, i, sgroupRef, psg, isRgroup,
                                 atomIdHash, idAtomHash, atomSgroupRefHash);
        }
        if (attachmentPoint != null) {
            setAtomAttach(a, attachmentPoint, mol);
        }
        if (formalCharge != null) {
            a.setCharge(formalCharge.intValue());
        }
        if (hydrogenCount != null) {
            int hx = a.getExplicitHcount();
            // Bonds are created only later, so hydrogens bonded to this atom are subtracted one at
            // a time in processBondArrays. For example, hydrogenCount="3" with one bonded hydrogen
            // ends at 3 and then 2.
            a.setImplicitHcount(hydrogenCount.intValue() - hx);
            atomsWithHcount.add(a); // do not validate valence yet
        }
        if (valenceProp != null) {
            a.setValenceProp(valenceProp.intValue());
        }
        if (isotope != null) {
            a.setMassno(isotope.intValue());
        }
        if (residueType != null) {
            setResidueType(a, residueType);
        }
        if (residueId != null) {
            setResidueSeq(a, residueId, atomResidueIdHash);
        }
        if (residueAtomName != null) {
            setResidueAtomId(a, residueAtomName);
        }
        if (mrvAtomMap != null) {
            a.setAtomMap(mrvAtomMap.intValue());
        }
        if (reactionStereo != null) {
            setAtomRxnStereo(a, reactionStereo);
        }
        
        if (mrvStereoGroup != null) {
            setAtomStereoGroup(a, mrvStereoGroup);
        }
        if (mrvSpecIsoSym != null) {
            setSpecIsotopeSymbolPreferred(a, mrvSpecIsoSym);
        }
        if (radical != null) {
            setAtomRadical(a, radical);
        }
        if (lonePair != null) {
            // Unlike the values read through getTagPropertyAsInteger, a non-numeric lonePair or
            // set-sequence value here throws NumberFormatException.
            a.setElectronProp(Integer.valueOf(lonePair).intValue());
        }
        if (mrvQueryProps != null) {
            setAtomQueryProps(a, mrvQueryProps);
        }
        if (mrvAlias != null) {
            setAtomAlias(a, mrvAlias);
        }
        if (mrvExtraLabel != null) {
            setAtomExtraLabel(a, mrvExtraLabel);
        }
        if (mrvPseudo != null) {
            setPseudoAtomName(a, mrvPseudo);
        }
        if (mrvSetSeq != null) {
            int k = Integer.parseInt(mrvSetSeq);
            a.setSetSeq(k);
        }
        if (mrvExtraLabelSeq != null) {
            int k = Integer.parseInt(mrvExtraLabelSeq);
            a.setExtraLabelSetSeq(k);
        }
        if (mrvLinkNodeRep != null) {
            setLinkNodeRep(a, mrvLinkNodeRep);
        }
        if (mrvLinkNodeOut != null) {
            storeLinkNodeOuters(a, mrvLinkNodeOut);
        }

        // A non-zero x or y raises dimension to at least 2, and any non-zero z makes it 3. An atom
        // at the origin contributes nothing, so a molecule whose atoms all lie at (0, 0, 0) keeps
        // dimension 0.
        if (x != 0 || y != 0) {
            if (dimension < 2) {
                dimension = 2;
            }
        }
        if (z != 0) {
            dimension = 3;
        }
        // The molecule's dimension is updated after every atom, not only at the end of the
        // molecule.
        mol.setDim(dimension);
        a.setXYZ(x, y, z);
    }

    private void readBondArray(final Node node,
                    List bondAtomRefs1Array, List bondAtomRefs2Array,
                    IntVector bondFlagsArray, List bondXPropsArray) throws MolFormatException {
        // Attribute arrays are added to the lists first, then each bond child appends its entry
        // after them.
        initUsingBondArrayAttributes(node, bondAtomRefs1Array, bondAtomRefs2Array,
                                     bondFlagsArray, bondXPropsArray);
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            String name;
            if ((name = item.getNodeName()).equalsIgnoreCase("bond")) {
                readBond(item, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
            }
        }
    }

    // element == bond tag
    private void readBond(final Node elem,
                          List bondAtomRefs1Array, List bondAtomRefs2Array,
                          IntVector bondFlagsArray, List bondXPropsArray)
                    throws MolFormatException {
        String atomRef1 = null;
        String atomRef2 = null;
        String sOrder = getTagProperty(elem, "order");
        String sConvention = getTagProperty(elem, "convention");
        String sQueryType = getTagProperty(elem, "queryType");
        String mrvQueryProps = getTagProperty(elem, "mrvQueryProps");
        int flags = 0;
        
        String atomRefs2 = getTagProperty(elem, "atomRefs2");
        String sTopology = getTagProperty(elem, "topology");
        String mrvSetSeq = getTagProperty(elem, "mrvSetSeq");

        String mrvReactingCenter = getTagProperty(elem, "mrvReactingCenter");

        if (atomRefs2 != null) {
            StringTokenizer st = new StringTokenizer(atomRefs2);
            // Only the first two tokens are used; with fewer than two tokens StringTokenizer
            // throws NoSuchElementException.
            atomRef1 = st.nextToken();
            atomRef2 = st.nextToken();
        }
        // order, convention and queryType each replace the low four bits, so the attribute parsed
        // last wins. For example, order="D" with queryType="SD" gives 5, not 2. Topology only
        // touches its own mask.
        if (sOrder != null) {
            flags = readBondOrder(sOrder, flags);
        }
        if (sConvention != null) {
            flags = readBondConvention(sConvention, flags);
        }
        if (sTopology != null) {
            flags = readBondTopology(sTopology, flags);
        }
        if (sQueryType != null) {
            flags = readBondQueryType(sQueryType, flags);
        }
        if (mrvSetSeq != null) {
            // The set sequence occupies bits 12 to 17. For example, k = 3 gives 0x3000 after any
            // earlier value in that field is cleared.
            int k = Integer.parseInt(mrvSetSeq);
            // clear SetSeq flags
            flags = (flags & ~0x3f000) | (k << 12);
        }

        if (mrvReactingCenter != null) {
            // reacting center status of the bond
            flags = readReactingCenterProperty(mrvReactingCenter, flags);
        }
        
        if (elem.hasChildNodes()) {
            // <bondStereo>
            NodeList nodes = elem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                String s = item.getNodeName();
                if (s.equalsIgnoreCase("bondStereo")) {
                    String conv = getTagProperty(item, "convention");
                    if (conv == null) {
                        // existing legacy CML, where the parity is the content
                        if (item.hasChildNodes()) {
                            NodeList subnodes = item.getChildNodes();
                            for (int j = 0; j < subnodes.getLength(); j++) {
                                Node subitem = subnodes.item(j);
                                if (subitem.getNodeType() == Node.TEXT_NODE) {
                                    s = subitem.getNodeValue().trim();
                                    break;
                                }
                            }
                            if (s == null) {
                                throw new MolFormatException(
                                        "empty <bondStereo> element");
                            }
                            // W and H each set one of the values 0x10 and 0x20 within the 0x30
                            // field. C sets 0x80 and clears 0x40, while T does the opposite.
                            if (s.equals("W")) {
                                flags = (flags & ~0x30) | 0x10;
                            } else if (s.equals("H")) {
                                flags = (flags & ~0x30) | 0x20;
                            } else if (s.equals("C")) {
                                flags = (flags & ~0x40) | 0x80;
                            } else if (s.equals("T")) {
                                flags = (flags & ~0x80) | 0x40;
                            }
                        } else {
                            throw new MolFormatException(
                                    "empty <bondStereo> element");
                        }
                    } else {
                        String val = getTagProperty(item, "conventionValue");
                        if (val == null) {
                            throw new MolFormatException(
                                    "no conventionValue specified");
                        }
                        String lconv = conv.toLowerCase();
                        // The converted value replaces the 0x30 field or the 0x1c0 field,
                        // depending on which one it fits into entirely. Code 3 converts to 192
                        // (0xc0), which fits 0x1c0. An unknown code converts to 0, which fits 0x30
                        // and therefore clears that field. A non-numeric value is ignored.
                        if (lconv.equals("mdl")) {
                            try {
                                int v = Integer.parseInt(val);
                                v = convertMDLStereoToFlags(v);
                                if (v == (v & 0x30)) {
                                    flags = (flags & ~0x30) | v;
                                } else if (v == (v & 0x1c0)) {
                                    flags = (flags & ~0x1c0) | v;
                                }
                            } catch (NumberFormatException ex) {
                            }
                        } else if (conv.equalsIgnoreCase("BeldeTia")) {
                            int v = convertBeldetiaStereo2ToFlags(val);
                            // The BeldeTia convention replaces the whole 0x3f0 stereo range at
                            // once, so any wedge or cis/trans bits set earlier on this bond are
                            // overwritten.
                            flags = (flags & ~0x3f0) | v;
                        }
                    }
                }
            }
        }
        if (atomRef1 != null && atomRef2 != null) {
            bondAtomRefs1Array.add(atomRef1);
            bondAtomRefs2Array.add(atomRef2);
            bondFlagsArray.add(flags);
            // The query property string travels with the bond in a one-element array;
            // processBondArrays reads slot 0.
            Object[] xprops = new Object[1];
            xprops[0] = mrvQueryProps;
            bondXPropsArray.add(xprops);
        } else {
            throw new MolFormatException("Less than two atomRefs defined");
        }
    }

    /**
     * Turns the buffered bonds into MolBond objects and then empties all four lists. It returns
     * false without changes when nothing is buffered. The lists must have equal size; for example,
     * a bondArray with atomRefs1 and atomRefs2 but no order attribute and no bond children leaves
     * the flags list short and causes an exception.
     */
    private boolean processBondArrays(Molecule mol, Map idAtomHash,
                    List bondAtomRefs1Array, List bondAtomRefs2Array,
                    IntVector bondFlagsArray, List bondXPropsArray, Set atomsWithHcount)
                    throws MolFormatException {
        List refs1 = bondAtomRefs1Array;
        List refs2 = bondAtomRefs2Array;
        IntVector flagsv = bondFlagsArray;
        List xpropsv = bondXPropsArray;
        
        int nb = refs1.size();
        if (nb == 0) {
            return false;
        }
        if (refs2.size() != nb || flagsv.size() != nb || xpropsv.size() != nb) {
            throw new MolFormatException("Bond arrays must have equal size");
        }
        Map atomsById = idAtomHash;
        for (int i = 0; i < nb; i++) {
            String ref1 = (String) refs1.get(i);
            String ref2 = (String) refs2.get(i);
            MolAtom a1 = (MolAtom) atomsById.get(ref1);
            MolAtom a2 = (MolAtom) atomsById.get(ref2);
            // Bond ends are looked up only in this level's id map, so a bond cannot name an atom
            // from an enclosing molecule element.
            if (a1 == null || a2 == null) {
                throw new MolFormatException("Atom "
                        + (a1 == null ? ref1 : ref2)
                        + " does not exist in bond definition " 
                        + ref1 + '-' + ref2);
            }
            int f = 0;
            if (flagsv.size() != 0) {
                f = flagsv.get(i);
            }
            Object[] xprops = (Object[])xpropsv.get(i);
            String qprops = (String) xprops[0];
            MolBond b;
            // A value of 0 means no query properties; any other value must start with str:, as
            // createQueryBond checks.
            if (qprops != null && !qprops.equals("0")) {
                b = createQueryBond(a1, a2, qprops);
            } else {
                b = new MolBond(a1, a2, f);
            }
            
            // an explicit hydrogen ligand replaces an implicit one of a stated hydrogen count (the
            // valence check counts it for the others)
            if (a1.getAtno() == 1 && atomsWithHcount.contains(a2)) {
                int hcount2 = a2.getNonQueryImplicitHcount();
                if (hcount2 > 0) {
                    a2.setNonQueryImplicitHcount(hcount2 - 1);
                }
            }
            if (a2.getAtno() == 1 && atomsWithHcount.contains(a1)) {
                int hcount1 = a1.getNonQueryImplicitHcount();
                if (hcount1 > 0) {
                    a1.setNonQueryImplicitHcount(hcount1 - 1);
                }
            }
            mol.add(b);
        }
        // Clearing lets the same lists collect the next batch when readMol0 calls this again after
        // a nested molecule.
        refs1.clear();
        refs2.clear();
        flagsv.clear();
        xpropsv.clear();
        return true;
    }
    
    /**
     * For each repeating-unit Sgroup with both lists stored under its id, a non-empty
     * correspondence list is paired with the bond list as crossing bonds. Otherwise a bond list of
     * exactly four gives the first two bonds as head and the last two as tail. Any other
     * combination adds nothing. Indices are zero-based, as readBondList produced them.
     */
    private void processBondCorrespondence(Molecule mol, Map atomSgroupRefHash, 
            Map bondListIdHash, Map correspondenceIdHash) {
        Map sghash = atomSgroupRefHash;
        Map bondListHash = bondListIdHash;
        Map correspondenceHash = correspondenceIdHash;
        Iterator it = sghash.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Sgroup sg = (Sgroup) sghash.get(key);
            if (sg instanceof beldetia.struc.sgroup.RepeatingUnitSgroup) {
                RepeatingUnitSgroup srusg = (RepeatingUnitSgroup) sg;
                IntVector crsList = (IntVector) correspondenceHash.get(key);
                IntVector bondList = (IntVector) bondListHash.get(key);
                if (crsList != null && bondList != null) {
                    if (crsList.size() != 0) {
                        srusg.addCrossingBonds(convert(crsList, mol),
                                convert(bondList, mol));
                    } else if (bondList.size() == 4) {
                        ArrayList l = convert(bondList, mol);
                        MolBond[] head = new MolBond[2];
                        head[0] = (MolBond) l.get(0);
                        head[1] = (MolBond) l.get(1);
                        srusg.setHeadCrossingBonds(head);
                        MolBond[] tail = new MolBond[2];
                        tail[0] = (MolBond) l.get(2);
                        tail[1] = (MolBond) l.get(3);
                        srusg.setTailCrossingBonds(tail);
    
                    }
                }
            }
        }
    }

    /**
     * Maps each zero-based bond index to the bond at that position in mol, keeping the order of
     * the list.
     */
    private ArrayList convert(IntVector bondList, Molecule mol) {
        ArrayList convertedList = new ArrayList();
        int nb = bondList.size();
        for (int i = 0; i < nb; i++) {
            int id = bondList.get(i);
            convertedList.add(mol.getBond(id));
        }
        return convertedList;
    }

    /**
     * Fills smol from the space-separated atomRefs attribute, looking each id up in this level's
     * map and then in the enclosing one. An unknown id throws. Returns false with smol left empty
     * when the attribute is missing, which DataSgroup reading uses to fall back to the
     * placeholder's atoms.
     */
    private boolean readSelectionMol(final Node elem, SelectionMolecule smol,
                    Map idAtomHash, Map idAtomHash0) 
                    throws MolFormatException {
        smol.removeAll();
        String array;
        if ((array = getTagProperty(elem, "atomRefs")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            while (st.hasMoreTokens()) {
                String sid = st.nextToken();
                MolAtom a = (MolAtom) idAtomHash.get(sid);
                if (a == null) {
                    a = (MolAtom) idAtomHash0.get(sid);
                    if (a == null) {
                        throw new MolFormatException("unknown atom ID \""
                                + sid + "\"");
                    }
                }
                smol.add(a);
            }
            return true;
        }
        return false;
    }

    /**
     * Main method calls itself recursively to enumerate entire hierarchy.
     * Every sgroup definition is converted to a hash and referenced for 
     * later use when a sgroup child is met in the source.
     *
     * @param elem
     * @param s
     * @param mol
     * @param psg
     * @param idAtomHash
     * @param idAtomHash0
     * @param atomSgroupRefHash
     * @param atomSgroupRefHash0
     * @param bondListIdHash    hash of bond indices by sgroups
     * @param correspondenceIdHash    hash of correspondence indices by sgroups
     * @throws MolFormatException
     */
    private void readSubMolecule(final Node elem, String s, Molecule mol,
            Sgroup psg, Map idAtomHash, Map idAtomHash0,
            Map atomSgroupRefHash, Map atomSgroupRefHash0,
                    Map bondListIdHash, Map correspondenceIdHash)
                    throws MolFormatException {
        // If no sgroup is known at this level, the sgroup map of the
        // enclosing level is used, so sgroups defined earlier in the
        // source can be referenced.
        
        boolean isParentSgroup = 
            !s.equalsIgnoreCase("molecule") || elem.hasChildNodes();
        Map sghash = atomSgroupRefHash.isEmpty() && atomSgroupRefHash0 != null 
            ? atomSgroupRefHash0 : atomSgroupRefHash;
        String role = getTagProperty(elem, "role");
        String id = getMolID(elem);
        // Sgroups are attached to the root molecule when the target is an RgMolecule.
        Molecule parentMol = mol;
        
        if (mol instanceof RgMolecule) {
            parentMol = ((RgMolecule) mol).getRoot();
        }
        // Elements lacking either an id or a role create no Sgroup, but their nested molecule
        // children are still visited below.
        if (id != null && role != null) {
            if (role.equals("Sgroup") || 
                    role.equals("SuperatomSgroup") ||
                    role.equals("MultipleSgroup") ||
                    role.equals("DataSgroup") ||
                    role.equals("ComponentSgroup") ||
                    role.equals("MixtureSgroup") ||
                    role.equals("FormulationSgroup") ||
                    role.equals("SruSgroup") ||
                    role.equals("MulticenterSgroup") ||
                    role.equals("GenericSgroup") ||
                    role.equals("MerSgroup") ||
                    role.equals("MonomerSgroup") || 
                    (getPolymerFromName(role)) > -1) {
                
                // An entry may already exist: for example, an atom with sgroupRef="sg1" creates a
                // SuperatomSgroup stored under sg1, and a later molecule with id sg1 and role
                // SuperatomSgroup picks up that same object.
                Sgroup sg = (Sgroup) sghash.get(id);
                
                if (sg == null) {
                    // Without an existing entry a placeholder Sgroup is created with the type code
                    // fixed for the role. Most branches below then replace it with a specialised
                    // Sgroup under the same id.
                    if (role.equals("SuperatomSgroup")) {
                        sg = new SuperatomSgroup(parentMol);
                        
                    } else if (role.equals("MultipleSgroup")) {
                        sg = new Sgroup(parentMol, 1);
                        
                    } else if (role.equals("DataSgroup")) {
                        sg = new Sgroup(parentMol, 10);
                        
                    } else if (role.equals("ComponentSgroup")) {
                        sg = new Sgroup(parentMol, 13);
                        
                    } else if (role.equals("MixtureSgroup")) {
                        sg = new Sgroup(parentMol, 8);
                        
                    } else if (role.equals("FormulationSgroup")) {
                        sg = new Sgroup(parentMol, 9);

                    } else if (role.equals("SruSgroup")) {
                        sg = new Sgroup(parentMol, 2);
                        
                    } else if (role.equals("MulticenterSgroup")) {
                        sg = new Sgroup(parentMol, 14);
                        
                    } else if (role.equals("GenericSgroup")) {
                        sg = new Sgroup(parentMol, 12);
                        
                    } else if (role.equals("MerSgroup")) {
                        sg = new Sgroup(parentMol, 4);
                        
                    } else if (role.equals("MonomerSgroup")) {
                        sg = new Sgroup(parentMol, 3);
                        
                    } else if (getPolymerFromName(role) > -1) {
                        sg = new Sgroup(parentMol, getPolymerFromName(role));
                        
                    } else {
                        // ignore unknown Sgroups
                        return;
                    }
                }
                String title = getTagProperty(elem, "title");
                if (title != null) {
                    sg.setSubscript(title);
                }
                
                String chargeLocation = getTagProperty(elem, "charge");
                if (chargeLocation != null) {
                    // Only onAtoms (1) and onBracket (2) are recognised; any other value leaves
                    // the charge location as it was.
                    if (chargeLocation.equals("onAtoms")) {
                        sg.setChargeLocation(1);
                    } else if (chargeLocation.equals("onBracket")) {
                        sg.setChargeLocation(2);
                    }
                }
                
                if (sg instanceof SuperatomSgroup) {
                    SgroupAtom supat = ((SuperatomSgroup) sg).getSuperAtom();
                    supat.setLeftName(getTagProperty(elem, "leftName"));
                    supat.setRightName(getTagProperty(elem, "rightName"));
                    String center = getTagProperty(elem, "labelCenter");
                    if (center != null) {
                        // AUTO maps to -1; any other value must be an integer, or Integer.parseInt
                        // throws.
                        if (center.equals("AUTO")) {
                            supat.setLabelCenter(-1);
                        } else {
                            int k = Integer.parseInt(center);
                            supat.setLabelCenter(k);
                        }
                    }
                }
                
                if (role.equals("MultipleSgroup")) {
                    // The atoms of the placeholder are detached from it and attached to a new
                    // MultipleSgroup. If atomRefs lists as many atoms as the placeholder holds,
                    // the group is contracted and keeps the subscript. Otherwise it is expanded
                    // with multiplier = total / listed, for example 6 atoms with 2 listed give 3.
                    SelectionMolecule smol = new SelectionMolecule();
                    readSelectionMol(elem, smol, idAtomHash, idAtomHash0);
                    MolAtom[] atoms = sg.getAtomArray();
                    MolAtom[] patoms = smol.getAtomArray();
                    boolean contracted = (patoms.length == atoms.length);
                    for (int i = 0; i < atoms.length; i++) {
                        parentMol.setSgroupParent(atoms[i], sg, false);
                    }
                    MultipleSgroup mulsg = 
                        new MultipleSgroup(parentMol, !contracted);
                    if (contracted) {
                        mulsg.setSubscript(sg.getSubscript());
                    } else {
                        mulsg.setMultiplier(atoms.length / patoms.length);
                    }
                    for (int i = 0; i < atoms.length; i++) {
                        parentMol.setSgroupParent(atoms[i], mulsg, true);
                    }
                    for (int i = 0; i < patoms.length; i++) {
                        mulsg.setRepeatingUnitAtom(patoms[i], true);
                    }
                    // Replacing the entry means later lookups of this id, including the parent
                    // passed to nested children below, get the MultipleSgroup rather than the
                    // placeholder.
                    sghash.put(id, mulsg);
                    if (psg != null) {
                        psg.addChildSgroup(mulsg);
                    }
                    
                } else if (role.equals("SuperatomSgroup")) {
                    if (psg != null) {
                        psg.addChildSgroup(sg);
                    }
                    if (elem.hasChildNodes()) {
                        // read the direct descendants into a new molecule
                        Molecule smol0 = new Molecule();
                        // The children are read into a scratch molecule with this Sgroup as their
                        // parent. The current level's atom map is passed as the outer map, so
                        // nested atomRefs can name atoms declared at this level.
                        readMol0(elem.getChildNodes(), smol0, sg,
                                idAtomHash, atomSgroupRefHash);
                        // add the read atoms to the sgroup graph
                        SelectionMolecule smol = sg.getSgroupGraph();
                        smol.fuse(smol0);
                        // the atoms of the descendant sgroups belong to the superatom sgroup too
                        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                            addAtomsRecursively(smol, sg.getChildSgroup(i));
                        }
                        sg.setSgroupGraph(smol);
                        // set the parent relations in the parent molecule
                        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                            Sgroup child = sg.getChildSgroup(i);
                            MolAtom patoms[] = child.getSgroupGraph().getAtomArray();
                            for (int j = 0; j < patoms.length; j++) {
                                parentMol.setSgroupParent(patoms[j], child, true);
                                parentMol.setSgroupParent(patoms[j], sg, true);
                            }
                        }
                    }
                } else if (role.equals("DataSgroup")) {
                    // A new DataSgroup replaces the placeholder. Its atoms come from atomRefs when
                    // present, or else from the placeholder, and they are moved from the
                    // placeholder to it.
                    DataSgroup dsg = new DataSgroup(parentMol);
                    SelectionMolecule smol = new SelectionMolecule();
                    MolAtom[] atoms;
                    if (readSelectionMol(elem, smol, idAtomHash, idAtomHash0)) {
                        atoms = smol.getAtomArray();
                    } else {
                        atoms = sg.getAtomArray();
                    }
                    for (int i = 0; i < atoms.length; i++) {
                        parentMol.setSgroupParent(atoms[i], sg, false);
                    }
                    for (int i = 0; i < atoms.length; i++) {
                        parentMol.setSgroupParent(atoms[i], dsg, true);
                    }
                    dsg.setFieldName(getTagProperty(elem, "fieldName"));
                    dsg.setFieldType(getTagProperty(elem, "fieldType"));
                    dsg.setUnits(getTagProperty(elem, "units"));
                    // The x and y attributes must be present, because Double.parseDouble receives
                    // the raw attribute value.
                    dsg.setX(Double.parseDouble(getTagProperty(elem, "x")));
                    dsg.setY(Double.parseDouble(getTagProperty(elem, "y")));
                    // Data is detached unless the attribute is exactly false in any case,
                    // placement is absolute unless it is exactly Relative, and units are shown
                    // only for the exact value Unit displayed.
                    dsg.setDataDetached(!"false".equalsIgnoreCase(getTagProperty(elem, "dataDetached")));
                    dsg.setAbsolutePlacement(!"Relative".equals(getTagProperty(elem, "placement")));
                    dsg.setUnitDisplayed("Unit displayed".equals(getTagProperty(elem, "unitsDisplayed")));
                    Integer dispChars = getTagPropertyAsInteger(elem, "displayedChars");
                    if (dispChars != null) {
                        dsg.setDisplayedChars(dispChars.intValue());
                    }
                    Integer dispLines = getTagPropertyAsInteger(elem, "displayedLines");
                    if (dispLines != null) {
                        dsg.setDisplayedLines(dispLines.intValue());
                    }
                    String tag = getTagProperty(elem, "tag");
                    if (tag != null) {
                        dsg.setTag(tag.charAt(0));
                    }
                    Integer pos = getTagPropertyAsInteger(elem, "pos");
                    if (pos != null) {
                        dsg.setPos(pos.intValue());
                    }
                    dsg.setQueryCode(getTagProperty(elem, "queryType"));
                    dsg.setQueryOp(getTagProperty(elem, "queryOp"));
                    dsg.setChargeLocation(sg.getChargeLocation());

                    // Data lines are read from fieldData, fieldData1, fieldData2 and so on,
                    // stopping at the first missing name. With fieldData and fieldData1 present
                    // and fieldData2 missing, two lines are added and a fieldData3 would be
                    // ignored.
                    int lineNo = 0;
                    String lNoS = (lineNo == 0) ? "" : Integer.toString(lineNo);
                    String nextLine = getTagProperty(elem, "fieldData" + lNoS);
                    while (nextLine != null) {
                        dsg.addDataLine(nextLine);
                        lNoS = (++lineNo == 0) ? "" : Integer.toString(lineNo);
                        nextLine = getTagProperty(elem, "fieldData" + lNoS);
                    }
                    sghash.put(id, dsg);
                    if (psg != null) {
                        psg.addChildSgroup(dsg);
                    }
                    
                } else if (role.equals("ComponentSgroup") ||
                        role.equals("MixtureSgroup") ||
                        role.equals("FormulationSgroup") || 
                        role.equals("GenericSgroup") ||
                        role.equals("MerSgroup") ||
                        role.equals("MonomerSgroup")) {
                    SelectionMolecule smol = new SelectionMolecule();
                    readSelectionMol(elem, smol, idAtomHash, idAtomHash0);
                    // an existing Sgroup of the right type is reused
                    Sgroup csg = sg;
                    if (role.equals("ComponentSgroup")) {
                        if (csg.getType() != 13) {
                            csg = new Sgroup(parentMol, 13);
                        }
                    } else if (role.equals("MixtureSgroup")) {
                        if (csg.getType() != 8) {
                            csg = new Sgroup(parentMol, 8);
                        }
                    } else if (role.equals("FormulationSgroup")) {
                        if (csg.getType() != 9) {
                            csg = new Sgroup(parentMol, 9);
                        }
                    } else if (role.equals("GenericSgroup")) {
                        if (csg.getType() != 12) {
                            csg = new Sgroup(parentMol, 12);
                        }
                    } else if (role.equals("MerSgroup")) {
                        if (csg.getType() != 4) {
                            csg = new Sgroup(parentMol, 4);
                        }
                    } else if (role.equals("MonomerSgroup")) {
                        if (csg.getType() != 3) {
                            csg = new Sgroup(parentMol, 3);
                        }
                    }
                    MolAtom[] patoms = smol.getAtomArray();
                    if (csg != sg) {
                        for (int i = 0; i < patoms.length; i++) {
                            parentMol.setSgroupParent(patoms[i], sg, false);
                        }
                        csg.setSubscript(sg.getSubscript());
                    }
                    if (psg != null) {
                        psg.addChildSgroup(csg);
                    }
                    for (int i = 0; i < patoms.length; i++) {
                        parentMol.setSgroupParent(patoms[i], csg, true);
                    }
                    csg.setChargeLocation(sg.getChargeLocation());
                    NodeList nodes = elem.getChildNodes();
                    int n = 0;
                    // display info is read from the first two child nodes only
                    for (int i = 0; i < nodes.getLength() && i < 2; i++) {
                        Node child = nodes.item(i);
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            readDisplayInfo(child, csg);
                            n++;
                        }
                    }
                    sghash.put(id, csg);
                    
                } else if (role.equals("MulticenterSgroup")) {
                    
                    Molecule pmol = parentMol;
                    
                    // When the enclosing Sgroup is expanded, the multicenter Sgroup is built in
                    // that Sgroup's parent molecule.
                    if (psg != null
                            && psg instanceof Expandable
                            && ((Expandable) psg).isExpanded()) {
                        pmol = psg.getParentMolecule();
                    }
                    readMulticenterSgroup(elem, pmol, sg, id, psg, sghash, 
                                          idAtomHash, idAtomHash0);
                    
                } else if (getPolymerFromName(role) > -1) {
                    
                    // SruSgroup reaches this branch as well, since getPolymerFromName maps it to
                    // 2, so it ends up as a RepeatingUnitSgroup and not the plain Sgroup created
                    // above.
                    SelectionMolecule smol = new SelectionMolecule();
                    readSelectionMol(elem, smol, idAtomHash, idAtomHash0);
                    RepeatingUnitSgroup csg = 
                        new RepeatingUnitSgroup(parentMol, getPolymerFromName(role));
                    csg.setSubType(getSubTypeFromName(role));
                    MolAtom[] patoms = smol.getAtomArray();
                    for (int i = 0; i < patoms.length; i++) {
                        parentMol.setSgroupParent(patoms[i], sg, false);
                    }
                    for (int i = 0; i < patoms.length; i++) {
                        parentMol.setSgroupParent(patoms[i], csg, true);
                    }
                    csg.setSubscript(sg.getSubscript());
                    csg.setChargeLocation(sg.getChargeLocation());
                    
                    // The bond lists are only stored here under the Sgroup id, because bonds at
                    // this level may not exist yet; processBondCorrespondence resolves them after
                    // the final bond flush.
                    IntVector correspondence = readBondList(elem, "correspondence");
                    IntVector bondList = readBondList(elem, "bondList");
                    correspondenceIdHash.put(id, correspondence);
                    bondListIdHash.put(id, bondList);
                    readConnectivity(elem, csg);
                    sghash.put(id, csg);
                    
                    if (psg != null) {
                        psg.addChildSgroup(csg);
                    }
                }
            }
        }

        // A superatom's children were already read by readMol0 above, so visiting them again here
        // would read them twice.
        if ("SuperatomSgroup".equals(role)) {
            return;
        }
        // if it has only the superatomRef attribute, it's not a parent
        if (!isParentSgroup) {
            return;
        }
        
        // process molecule tags, create child sgroups and atoms in their own grapharrays
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ((s = node.getNodeName()).equalsIgnoreCase("molecule")) {
                // The entry registered under this element's id, often the replacement Sgroup,
                // becomes the parent of each nested molecule element.
                readSubMolecule(
                        node, s, parentMol,(Sgroup) sghash.get(id),
                        idAtomHash, idAtomHash0, atomSgroupRefHash, atomSgroupRefHash0,
                                bondListIdHash, correspondenceIdHash);
            }
        }
    }

    /**
     * Builds a MulticenterSgroup from the atomRefs selection, moves those atoms from the
     * placeholder to it and sets its central atom from the center attribute. Without that
     * attribute the central atom is null. The new Sgroup replaces the placeholder under the same
     * id.
     */
    private void readMulticenterSgroup(final Node elem, Molecule mol,
            Sgroup sg, String id, Sgroup psg, Map sghash,
                                       Map idAtomHash, Map idAtomHash0)
                    throws MolFormatException {
        SelectionMolecule smol = new SelectionMolecule();
        readSelectionMol(elem, smol, idAtomHash, idAtomHash0);
        MulticenterSgroup csg = new MulticenterSgroup(mol);
        csg.setChargeLocation(sg.getChargeLocation());
        MolAtom[] patoms = smol.getAtomArray();
        for (int i = 0; i < patoms.length; i++) {
            mol.setSgroupParent(patoms[i], sg, false);
        }
        for (int i = 0; i < patoms.length; i++) {
            mol.setSgroupParent(patoms[i], csg, true);
        }
        csg.setCentralAtom(readCentralAtom(elem, idAtomHash, idAtomHash0));
        sghash.put(id, csg);
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
    }

    private MolAtom readCentralAtom(final Node elem, Map idAtomHash,
                    Map idAtomHash0) throws MolFormatException {
        // Looks in this level's map first and then the enclosing one; an id found in neither
        // throws.
        MolAtom a = null;
        String sid;
        if ((sid = getTagProperty(elem, "center")) != null) {
            a = (MolAtom) idAtomHash.get(sid);
            if (a == null) {
                a = (MolAtom) idAtomHash0.get(sid);
                if (a == null) {
                    throw new MolFormatException(
                            "unknown atom ID \"" + sid + "\"");
                }
            }
        }
        return a;
    }

    /**
     * Each token is a bond id whose first character is dropped and whose number is made
     * zero-based. For example, b3 becomes index 2. A remainder that is not an integer throws. A
     * missing attribute gives an empty list.
     */
    private IntVector readBondList(final Node elem, final String attr) 
                    throws MolFormatException {
        IntVector blist = new IntVector();
        String array;
        if ((array = getTagProperty(elem, attr)) != null) {
            StringTokenizer st = new StringTokenizer(array);
            while (st.hasMoreTokens()) {
                String sid = st.nextToken();
                int id = -1;
                try {
                    id = Integer.parseInt(sid.substring(1));
                } catch (NumberFormatException ex) {
                    throw new MolFormatException("unknown bond ID \""
                            + sid + "\"");
                }
                blist.add(id - 1);
            }
        }
        return blist;
    }

    private void readAbsStereo(final NamedNodeMap attr, Molecule mol) {
        if (attr != null) {
            Node absc = attr.getNamedItem("absStereo");
            if (absc != null) {
                // Only the exact string true sets absolute stereo; any other value clears it.
                mol.setAbsStereo(absc.getNodeValue().equals("true"));
            }
        }
    }

    /**
     * Reads the compact form, where each attribute is a space-separated array with one token per
     * atom. Nothing is read unless atomID is present, and then the method returns the number of
     * ids. The atoms always take molecule indices 0 to n-1, and every other array applies its k-th
     * token to mol.getAtom(k).
     */
    private int initUsingAtomArrayAttributes(final NamedNodeMap attr,
            Molecule mol, Sgroup psg, Map atomIdHash, Map idAtomHash, 
            Map atomSgroupRefHash, Map atomResidueIdHash,
            Set atomsWithHcount) 
                    throws MolFormatException {
        int na = 0;
        Node item;
        if ((item = attr.getNamedItem("atomID")) != null) {
            String array = item.getNodeValue();
            StringTokenizer st = new StringTokenizer(array);
            int i = 0;
            Map idAtoms = idAtomHash;
            Map atomIds = atomIdHash;
            while (st.hasMoreTokens()) {
                String id = st.nextToken();
                MolAtom a = mol.reuseAtom(6, i);
                idAtoms.put(id, a);
                atomIds.put(a, id);
                i++;
            }
            na = i;
            if ((item = attr.getNamedItem("elementType")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String sym = st1.nextToken();
                    setElementType(mol.getAtom(i1), sym);
                    i1++;
                }
            }
            // Kept so that the sgroupRef array below knows which atoms got a positive rgroupRef;
            // such an R atom is not turned into a contracted superatom.
            boolean[] isRgroup = null;
            if ((item = attr.getNamedItem("rgroupRef")) != null) {
                String array1 = item.getNodeValue();
                isRgroup = new boolean[mol.getAtomCount()];
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    isRgroup[i1] = setAtomRgroupRef(mol.getAtom(i1), s);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("sgroupRef")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomSgroupRef(mol, i1, s, psg,
                            (isRgroup != null && isRgroup[i1]) ? true : false,
                            atomIdHash, idAtomHash, atomSgroupRefHash);
                    i1++;
                }
            }
            // Each attachment point is looked up against the Sgroups already built, so it depends
            // on the sgroupRef array being processed first.
            if ((item = attr.getNamedItem("attachmentPoint")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomAttach(mol.getAtom(i1), s, mol);
                    i1++;
                }
            }
            // An unparseable isotope, charge, hydrogen count, valence or atom map token is
            // skipped, but it still uses up its position in the array.
            if ((item = attr.getNamedItem("isotope")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        int iso = Integer.parseInt(s);
                        mol.getAtom(i1).setMassno(iso);
                    } catch (NumberFormatException ex) {
                    }
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("formalCharge")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        if (s.startsWith("+")) {
                            s = s.substring(1);
                        }
                        int chg = Integer.parseInt(s);
                        mol.getAtom(i1).setCharge(chg);
                    } catch (NumberFormatException ex) {
                    }
                    i1++;
                }
            } else {
                // initialize charges
                for (int i1 = 0; i1 < mol.getAtomCount(); i1++) {
                    // Without a formalCharge array every reused atom is reset to charge 0.
                    mol.getAtom(i1).setCharge(0);
                }
            }
            if ((item = attr.getNamedItem("hydrogenCount")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        int h1 = Integer.parseInt(s);
                        MolAtom a = mol.getAtom(i1);
                        int hx = a.getExplicitHcount();
                        a.setImplicitHcount(h1 - hx);
                        atomsWithHcount.add(a); // do not validate valence yet
                    } catch (NumberFormatException ex) {
                    }
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("mrvValence")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    // A dash token leaves that atom's valence unchanged.
                    if (!s.equals("-")) {
                        try {
                            int v = Integer.parseInt(s);
                            MolAtom a = mol.getAtom(i1);
                            a.setValenceProp(v);
                        } catch (NumberFormatException ex) {
                        }
                    }
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("residueType")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    // residueType is applied before residueAtomName, because setResidueAtomId
                    // looks the name up by the atom's residue type.
                    setResidueType(mol.getAtom(i1), s);
                    i1++;
                }
            }
            
            if ((item = attr.getNamedItem("residueId")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                Map residueIds = atomResidueIdHash;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setResidueSeq(mol.getAtom(i1), s, residueIds);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("residueAtomName")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    MolAtom a = mol.getAtom(i1);
                    setResidueAtomId(a, s);
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("mrvMap")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    try {
                        int map = Integer.parseInt(s);
                        mol.getAtom(i1).setAtomMap(map);
                    } catch (NumberFormatException ex) {
                    }
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("reactionStereo")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomRxnStereo(mol.getAtom(i1), s);
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("mrvStereoGroup")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomStereoGroup(mol.getAtom(i1), s);
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("mrvSpecIsotopeSymbolPreferred")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setSpecIsotopeSymbolPreferred(mol.getAtom(i1), s);
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("radical")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomRadical(mol.getAtom(i1),s);
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("lonePair")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    // Unlike most arrays here, a bad lonePair, set-sequence or link-node token
                    // throws NumberFormatException.
                    mol.getAtom(i1).setElectronProp(
                            Integer.valueOf(s).intValue());
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("mrvQueryProps")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomQueryProps(mol.getAtom(i1),s);
                    i1++;
                }
            }

            if ((item = attr.getNamedItem("mrvAlias")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomAlias(mol.getAtom(i1),s);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("mrvExtraLabel")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setAtomExtraLabel(mol.getAtom(i1),s);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("mrvPseudo")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setPseudoAtomName(mol.getAtom(i1),s);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("mrvSetSeq")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    int k = Integer.parseInt(s);
                    mol.getAtom(i1).setSetSeq(k);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("mrvSetExtraLabelSeq")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    int k = Integer.parseInt(s);
                    mol.getAtom(i1).setExtraLabelSetSeq(k);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("mrvLinkNodeRep")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    setLinkNodeRep(mol.getAtom(i1),s);
                    i1++;
                }
            }
            if ((item = attr.getNamedItem("mrvLinkNodeOut")) != null) {
                String array1 = item.getNodeValue();
                StringTokenizer st1 = new StringTokenizer(array1);
                int i1 = 0;
                while (st1.hasMoreTokens()) {
                    String s = st1.nextToken();
                    storeLinkNodeOuters(mol.getAtom(i1),s);
                    i1++;
                }
            }

            // coordinate arrays x2, y2, z2, x3, y3, z3
            for (int i1 = 2; i1 <= 3; i1++) {
                for (int j = 0; j < 3; j++) {
                    char c = (char) ('x' + j);
                    if ((item = attr.getNamedItem(String.valueOf(c) + i1)) 
                            != null) {
                        String array1 = item.getNodeValue();
                        if (i1 == 2 && dimension < 2) {
                            dimension = 2;
                        } else if (i1 == 3) {
                            dimension = 3;
                        }
                        StringTokenizer st1 = new StringTokenizer(array1);
                        int k = 0;
                        while (st1.hasMoreTokens()) {
                            String s = st1.nextToken();
                            MolAtom a = mol.getAtom(k);
                            try {
                                double v = Double.valueOf(s).doubleValue();
                                if (j == 0) {
                                    a.setX(v);
                                } else if (j == 1) {
                                    a.setY(v);
                                } else {
                                    a.setZ(v);
                                }
                            } catch (NumberFormatException ex) {
                            }
                            k++;
                        }
                    }
                }
            }
            return na;
        }
        return 0;
    }

    /**
     * The atomRefs1, atomRefs2 and order arrays are required only when the element has no bond
     * children. Each order token also appends an empty property slot, so the flags and property
     * lists grow together. processBondArrays checks later that the reference and order counts
     * agree.
     */
    private void initUsingBondArrayAttributes(final Node elem,
                    List bondAtomRefs1Array, List bondAtomRefs2Array, 
                    IntVector bondFlagsArray, List bondXPropsArray) 
                    throws MolFormatException {
        String array;
        if ((array = getTagProperty(elem, "atomRefs1")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            List refs1 = bondAtomRefs1Array;
            while (st.hasMoreTokens()) {
                String ref1 = st.nextToken();
                refs1.add(ref1);
            }
        } else if (!elem.hasChildNodes()) {
                throw new MolFormatException(
                        "Empty <bondArray> tag must have an atomRefs1 attribute");
        }
        if ((array = getTagProperty(elem, "atomRefs2")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            List refs2 = bondAtomRefs2Array;
            while (st.hasMoreTokens()) {
                String ref2 = st.nextToken();
                refs2.add(ref2);
            }
        } else if (!elem.hasChildNodes()) {
            throw new MolFormatException(
                    "Empty <bondArray> tag must have an atomRefs2 attribute");
        }
        if ((array = getTagProperty(elem, "order")) != null) {
            StringTokenizer st = new StringTokenizer(array);
            IntVector flags = bondFlagsArray;
            List xprops = bondXPropsArray;
            // WARNING: this works by exploiting the order in which bonds
            //          are defined so that atomRefs1, atomRefs2, order
            //          and xprops arrays all parallel each other
            while (st.hasMoreTokens()) {
                String ord = st.nextToken();
                flags.add(readBondOrder(ord, 0));
                xprops.add(new Object[1]);
            }
        } else if (!elem.hasChildNodes()) {
            throw new MolFormatException(
                    "Empty <bondArray> tag must have an order attribute");
        }
    }

    /**
     * X maps to 118 and R to 115; every other symbol is looked up with MolAtom.numOf and its
     * result is used unchanged.
     */
    private static void setElementType(MolAtom a, final String sym) {
        if (sym.equals("X")) {
            a.setAtno(118);
        } else if (sym.equals("R")) {
            a.setAtno(115);
        } else {
            int atno = MolAtom.numOf(sym); 
            a.setAtno(atno);
        }
    }

    /**
     * Among the atom's children only atomParity elements are read; any other child element is
     * ignored.
     */
    private void readAtomInternalTags(final Node elem, MolAtom a,
            Map atomParityHash) throws MolFormatException {
        NodeList nodes = elem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node item = nodes.item(i);
            String s = item.getNodeName();
            if (s.equalsIgnoreCase("atomParity")) {
                readAtomParity(item, a, atomParityHash);
            }
        }
    }

    /**
     * An expanded Expandable contributes all its atoms without a duplicate check. A contracted
     * superatom contributes only its superatom, and a contracted MultipleSgroup its repeating-unit
     * atoms. A non-Expandable Sgroup adds only atoms not yet in target. Child Sgroups are always
     * visited after their parent.
     */
    private static void addAtomsRecursively(SelectionMolecule target,
                    Sgroup src) {
        if (src instanceof Expandable) {
            if (((Expandable) src).isExpanded()) {
                for (int i = 0; i < src.getAtomCount(); i++) {
                    target.add(src.getAtom(i));
                }
            } else if (src instanceof SuperatomSgroup) {
                MolAtom a = ((SuperatomSgroup) src).getSuperAtom();
                target.add(a);
            } else if (src instanceof MultipleSgroup) {
                MultipleSgroup msg = (MultipleSgroup) src;
                for (int i = 0; i < msg.getRepeatingUnitAtomCount(); i++) {
                    MolAtom a = msg.getRepeatingUnitAtom(i);
                    target.add(a);
                }
            }
        } else {
            for (int i = 0; i < src.getAtomCount(); i++) {
                if (target.indexOf(src.getAtom(i)) == -1) {
                    target.add(src.getAtom(i));
                }
            }
        }
        for (int i = 0; i < src.getChildSgroupCount(); i++) {
            addAtomsRecursively(target, src.getChildSgroup(i));
        }
    }

    private void readAtomParity(final Node elem, MolAtom a,
            Map atomParityHash)
                    throws MolFormatException {
        // Stores the ligand ids followed by the parity text in one array keyed by the atom. For
        // example, atomRefs4="a1 a2 a3 a4" with content 1 gives [a1, a2, a3, a4, "1"]. A second
        // atomParity on the same atom replaces the first.
        String refs = getTagProperty(elem, "atomRefs4");
        if (refs == null) {
            throw new MolFormatException(
                    "atomParity: atomRefs4 attribute missing");
        }
        StringTokenizer st = new StringTokenizer(refs);
        Object[] ligands = new String[st.countTokens() + 1];
        for (int i = 0; i < ligands.length - 1; i++) {
            ligands[i] = st.nextToken();
        }
        String s = null;
        if (elem.hasChildNodes()) {
            NodeList nodes = elem.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                if (item.getNodeType() == Node.TEXT_NODE) {
                    s = item.getNodeValue().trim();
                    break;
                }
            }
        }
        if (s == null) {
            throw new MolFormatException("empty <atomParity> element");
        }
        ligands[ligands.length - 1] = s;
        Map phash = atomParityHash;
        phash.put(a, ligands);
    }

    /**
     * The stored ids become ligand indices, which requires the bonds to exist. The parity text 1
     * or -1 is multiplied by the permutation sign of those indices; a result of 1 gives
     * PARITY_EVEN, -1 gives PARITY_ODD and anything else 0. For example, text 1 with sign -1 gives
     * PARITY_ODD. Three references are padded with Integer.MAX_VALUE, and other counts give sign
     * 0.
     */
    private void setAtomParities(MoleculeGraph molg, Map idAtomHash,
                    Map atomParityHash) {
        Map phash = atomParityHash;
        Map ahash = idAtomHash;
        Iterator keys = phash.keySet().iterator();
        while (keys.hasNext()) {
            MolAtom a = (MolAtom) keys.next();
            Object[] refs = (Object[]) phash.get(a);
            int[] order = new int[refs.length - 1];
            for (int i = 0; i < order.length; i++) {
                MolAtom aa = (MolAtom) ahash.get(refs[i]);
                order[i] = a.getLigandIndex(aa);
            }
            Object sparity = refs[order.length];
            int parity = 0;
            if (sparity.equals("1")) {
                parity = 1;
            } else if (sparity.equals("-1")) {
                parity = -1;
            }
            int sign = 0;
            if (order.length == 3) {
                sign = MolAtom.paritySign(order[0], order[1],
                                order[2], Integer.MAX_VALUE);
            } else if (order.length == 4) {
                sign = MolAtom.paritySign(order[0], order[1],
                                          order[2], order[3]);
            }
            parity = parity * sign;
            int i = molg.indexOf(a);
            molg.setParity(i, (parity == 1) ? PARITY_EVEN :
                    (parity == -1) ? PARITY_ODD : 0);
        }
    }

    /**
     * A positive value sets the R-group number and returns true; 0 returns false without changes,
     * and a negative or non-integer value throws.
     */
    private static boolean setAtomRgroupRef(final MolAtom a, final String s)
                    throws MolFormatException {
        int r = 0;
        try {
            r = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid rgroupRef");
        }
        if (r > 0) {
            a.setRgroup(r);
            return true;
        } else if (r < 0) {
            throw new MolFormatException("negative rgroupRef values are not allowed");
        }
        return false;
    }

    /**
     * A value of 0 means no Sgroup. Otherwise the SuperatomSgroup stored under the reference
     * string is reused or created. An atom with atomic number 115 that is not an R-group atom is
     * contracted: the superatom replaces it at index i and takes over its id in both maps, so
     * bonds naming the old id attach to the superatom. Any other atom just joins the Sgroup when
     * it is already in the parent molecule.
     */
    private MolAtom setAtomSgroupRef(MoleculeGraph mol, int i, String s,
                    Sgroup psg, boolean isRgroup, Map atomIdHash, Map idAtomHash,
                    Map atomSgroupRefHash) {
        if (s.equals("0")) {
            return mol.getAtom(i);
        }
        MolAtom a = mol.getAtom(i);
        boolean contracted = (!isRgroup && a.getAtno() == 115);
        Map h = atomSgroupRefHash;
        SuperatomSgroup sg = (SuperatomSgroup) h.get(s);
        Molecule pmol = (psg != null) ? psg.getParentMolecule() : 
            (mol instanceof Molecule) ? (Molecule) mol : null;
        if (sg == null) {
            h.put(s, sg = new SuperatomSgroup(pmol, !contracted));
        }
        if (contracted) {
            SgroupAtom sa = sg.getSuperAtom();
            MolAtom old = mol.getAtom(i);
            Object sid = atomIdHash.get(old);
            atomIdHash.remove(old);
            mol.setNode(i, sa);
            atomIdHash.put(sa, sid);
            idAtomHash.put(sid, sa);
            return sa;
        } else {
            if (pmol.indexOf(a) > -1) {
                pmol.setSgroupParent(a, sg, true);
            }
            return a;
        }
    }

    /**
     * both stands for attachment value 3. Integers 1 to 3 are tied to the smallest Sgroup holding
     * the atom, 0 clears the attachment with no Sgroup, and anything else throws.
     */
    private static void setAtomAttach(MolAtom a, final String s, 
                    final MoleculeGraph mol) throws MolFormatException {
        if (s.equals("both")) {
            a.setAttach(3, getSgroup(a, mol));
        } else {
            int r = 0;
            try {
                r = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                throw new MolFormatException("invalid attachmentPoint value");
            }
            if (r < 0 || r > 3) {
                throw new MolFormatException("invalid attachmentPoint value " + r);
            } else {
                a.setAttach(r, r > 0 ? getSgroup(a, mol) : null);
            }
        }
    }

    /**
     * Only a Molecule can search its Sgroups; for any other graph the attachment gets no Sgroup.
     */
    private static Sgroup getSgroup(MolAtom a, MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            return ((Molecule) mol).findSmallestSgroupContaining(a);
        } else {
            return null;
        }
    }

    private static void setResidueType(MolAtom a, final String s) {
        // An unknown name gives 0. UNK followed by a number uses that number, for example UNK7
        // gives 7, while plain UNK stays 0.
        int r = Molecule.residueTypeOf(s);
        if (r == 0 && s.startsWith("UNK") && s.length() != 3) {
            try {
                String sr = s.substring(3);
                r = Integer.parseInt(sr);
            } catch (NumberFormatException ex) {
            }
        }
        a.setResidueType(r);
    }

    /**
     * Residue ids are renumbered from 1 in order of first appearance, using the map passed in; 0
     * always means no residue. For example, ids A, B, A give 1, 2, 1.
     */
    private static void setResidueSeq(MolAtom a, final String s, 
            Map hash) {
        if (s.equals("0")) {
            a.setResidueSeq(0);
        } else {
            Integer k = (Integer)hash.get(s);
            if (k == null) {
                k = new Integer(hash.size() + 1);
                hash.put(s, k);
            }
            a.setResidueSeq(k);
        }
    }
            
    private static void setResidueAtomId(MolAtom a, final String s) {
        int r = a.getResidueType();
        // When the residue type does not know the name, an integer name is used as the id, and
        // anything else leaves 0.
        int id = ResidueInfo.getAtomId(r, s);
        if (id == 0) {
            try {
                id = Integer.parseInt(s);
            } catch (NumberFormatException ex) {}
        }
        a.setResidueAtomId(id);
    }
            
    private static void setAtomRxnStereo(MolAtom a, final String s) {
        // Inv gives 1, Ret gives 2 and any other value 0.
        int k = 0;
        if (s.equals("Inv")) {
            k = 1;
        } else if (s.equals("Ret")) {
            k = 2;
        }
        a.setReactionStereo(k);
    }

    private static void setAtomStereoGroup(MolAtom a, final String s) {
        // The number follows the prefix: and2 gives group type AND with number 2. A prefix without
        // a valid number keeps the type but leaves the number untouched, and an unknown value
        // gives STGRP_NONE.
        if (s.equals("abs")) {
            a.setStereoGroupType(STGRP_ABS);
        } else if (s.startsWith("and")) {
            a.setStereoGroupType(STGRP_AND);
            try {
                int k = Integer.parseInt(s.substring(3));
                a.setStereoGroupNumber(k);
            } catch (NumberFormatException ex) {
            }
        } else if (s.startsWith("or")) {
            a.setStereoGroupType(STGRP_OR);
            try {
                int k = Integer.parseInt(s.substring(2));
                a.setStereoGroupNumber(k);
            } catch (NumberFormatException ex) {
            }
        } else {
            a.setStereoGroupType(STGRP_NONE);
        }
    }
 
    private static void setSpecIsotopeSymbolPreferred(MolAtom a, final String s) {
        a.setSpecIsotopeSymbolPreferred(s.equals("1"));
    }
 
    
    /**
     * Both divalent3 and triplet give 10. A value matching no name is parsed as an integer, and a
     * non-numeric value gives 0.
     */
    private static void setAtomRadical(MolAtom a, final String s) {
        if (s.equals("monovalent")) {
            a.setRadical(1);
        } else if (s.equals("divalent")) {
            a.setRadical(2);
        } else if (s.equals("divalent1")) {
            a.setRadical(6);
        } else if (s.equals("divalent3")) {
            a.setRadical(10);
        } else if (s.equals("triplet")) {
            a.setRadical(10);
        } else if (s.equals("trivalent")) {
            a.setRadical(3);
        } else if (s.equals("trivalent2")) {
            a.setRadical(7);
        } else if (s.equals("trivalent4")) {
            a.setRadical(11);
        } else {
            int r = 0;
            try {
                r = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
            }
            a.setRadical(r);
        }
    }
 
    /**
     * A value starts with an optional atom list or A/Q marker, followed by semicolon-separated
     * properties and an optional str: query string. Example: for L,C,N:H1 the colon is at index 5,
     * so C,N becomes an OR list, then H1 gives property H with argument 1. Tokens whose first
     * letter is not in the known set are skipped, s-1 and rb-1 map to 0, and s* and rb* map to -2.
     */
    private static void setAtomQueryProps(MolAtom a, String v) 
                    throws MolFormatException {
        if (!v.equals("0")) {
            int listEndIndex = 0;
            if (v.startsWith("L!") || v.startsWith("L,")) {
                listEndIndex = v.indexOf(':');
                if (listEndIndex < 0) {
                    listEndIndex = v.length();
                }
                readAtomList(a, v.charAt(1),
                        v.substring(2, listEndIndex));
            } else if (v.startsWith("A:")) {
                listEndIndex = 1;
                a.setAtno(112);
            } else if (v.startsWith("Q:")) {
                listEndIndex = 1;
                a.setAtno(113);
            }
            // The query string is cut off before the property tokens are split, so a semicolon
            // inside it is not treated as a separator.
            int strIndex = v.indexOf("str:");
            if (strIndex >= 0) {
                a.setQuerystr(v.substring(strIndex + 4));
                v = v.substring(0, strIndex);
            }
            if (listEndIndex == v.length()) {
                return; // no extension
            }
            // The value is cut after the list or marker at listEndIndex + 1, skipping the colon. A
            // plain value has listEndIndex 0 and is tokenized whole.
            if (listEndIndex > 0) {
                v = v.substring(listEndIndex + 1);
            }
            StringTokenizer st = new StringTokenizer(v, ";");
            String letters = "HXvRraushD";
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int pos;
                if ((pos = letters.indexOf(s.charAt(0))) >= 0) {
                    // property name is followed by its integer argument
                    int digiti = 0;
                    for (digiti = 0; digiti < s.length(); digiti++) {
                        char c = s.charAt(digiti);
                        if (c=='*' || c=='-' || c=='+' || (c>='0' && c<='9')) {
                            break;
                        }
                    }
                    String prop = s.substring(0, digiti);
                    int i;
                    if (s.equals("s-1") || s.equals("rb-1")) {
                        i = 0;
                    } else if (s.equals("s*") || s.equals("rb*")) {
                        i = -2;
                    } else {
                        try {
                            i = Integer.parseInt(s.substring(digiti));
                        } catch (NumberFormatException ex) {
                            throw new MolFormatException(
                                    "SMARTS or MDL property does not have an integer argument");
                        }
                    }
                    if (prop.equals("v")) {
                        a.setValenceProp(i);
                    } else {
                        a.setQProp(prop, i);
                    }
                }
            }
        }
    }

    /**
     * The list is a comma or an exclamation mark separated list of elements. 
     * If the description is Cl,F,Br
     * - comma means atom1 OR atom2 OR atom3 OR atom4
     * - exclamation mark means EXCLUDE Cl,F,Br
     * @param a
     * @param sep List separator exclamation mark or comma
     * @param v String containing element symbols delimited by the separator char        
     */
    private static void readAtomList(MolAtom a, char sep, final String v)
                    throws MolFormatException {
        // A comma list sets atomic number 110 and an exclamation-mark list 238, and the separator
        // also splits the symbols. Every symbol must map to an atomic number from 1 to 109, or the
        // import fails.
        StringTokenizer st = new StringTokenizer(v, String.valueOf(sep));
        a.setAtno(sep == ',' ? 110 : 238);
        IntVector olist = new IntVector();
        while (st.hasMoreElements()) {
            String s = st.nextToken();
            int atno = MolAtom.numOf(s);
            if (atno < 1 || atno > 109) {
                throw new MolFormatException("unknown element in list");
            }
            olist.add(atno);
        }
        int list[] = olist.toArray();
        a.setList(list);
    }
    
    /**
     * The value 0 stands for no alias and leaves the atom unchanged.
     */
    private static void setAtomAlias(MolAtom a, String v) {
        v = getUnescapedProperty(a, v);
        if (v != null) {
            a.setAliasstr(v);
        }
    }

    private static void setAtomExtraLabel(MolAtom a, String v) {
        v = getUnescapedProperty(a, v);
        if (v != null) {
            a.setExtraLabel(v);
        }
    }

    private static void setPseudoAtomName(MolAtom a, String v) {
        // 0 means not a pseudo atom. Otherwise the atom gets atomic number 117 with the unescaped
        // name as its alias, where a single dot stands for an empty name.
        if (!v.equals("0")) {
            a.setAtno(117);
            v = v.equals(".") ? "" : EncodingUtil.unescape(v);
            a.setAliasstr(v);
        }
    }

    private static void setLinkNodeRep(MolAtom a, String s) {
        // min-max gives both bounds, for example 1-4 gives 1 and 4, while a single number sets
        // only the maximum, so 3 gives 1 and 3.
        int k = s.indexOf('-');
        int min = 1;
        int max = 1;
        if (k > 0) {
            min = Integer.parseInt(s.substring(0, k));
            max =  Integer.parseInt(s.substring(k + 1));
        } else {
            max = Integer.parseInt(s);
        }
        a.setMinRepetitions(min);
        a.setMaxRepetitions(max);
    }

    /**
     * Turns the atom ids stored by storeLinkNodeOuters into ligand indices and then clears the
     * temporary properties. The second outer is resolved only when the first was stored as an id.
     */
    private void setLinkNodeOuters(Molecule mol, Map ahash) {
        if (linkNodeRefNeedsUpdating) {
            int ac = mol.getAtomCount();
            for (int i = 0; i < ac; i++) {
                MolAtom atom = mol.getAtom(i);
                Object aRef = atom.getQProp("LINKNODE_OUTER0");
                if (aRef != null) {
                    MolAtom aa = (MolAtom) ahash.get(aRef);
                    int outer0 = atom.getLigandIndex(aa);
                    atom.setLinkNodeOuterAtom(0, outer0);
                    atom.setQProp("LINKNODE_OUTER0", null);

                    aRef = atom.getQProp("LINKNODE_OUTER1");
                    if (aRef != null) {
                        aa = (MolAtom) ahash.get(aRef);
                        int outer1 = atom.getLigandIndex(aa);
                        atom.setLinkNodeOuterAtom(1, outer1);
                        atom.setQProp("LINKNODE_OUTER1", null);
                    }
                }
            }
        }
    }

    private void storeLinkNodeOuters(MolAtom atom, final String value) {
        // a3,a7 stores both ids for setLinkNodeOuters to resolve later, and the indices are -1
        // until then. 2,5 sets both indices directly, 4 sets only the first, and a dash leaves
        // both at -1.
        int k = value.indexOf(',');
        int out1 = -1;
        int out2 = -1;

        if (k > 0) {
            String value1 = value.substring(0, k);
            if (value1.startsWith("a")) {
                atom.setQProp("LINKNODE_OUTER0", value1);
                linkNodeRefNeedsUpdating = true;
                //ligand atom index will be assigned 
                // on setLinkNodeOuters()
            } else {
                out1 = Integer.parseInt(value1);
            }
            String value2 = value.substring(k + 1);
            if (value2.startsWith("a")) {
                atom.setQProp("LINKNODE_OUTER1", value2);
                linkNodeRefNeedsUpdating = true;
            } else {
                out2 = Integer.parseInt(value2);
            }
        } else if (value.equals("-")) {
            // treated as -1
        } else {
            out1 = Integer.parseInt(value);
        }
        atom.setLinkNodeOuterAtom(0, out1);
        atom.setLinkNodeOuterAtom(1, out2);
    }

    /**
     * -1 and 15 map to the same status, and any value not listed leaves the flags unchanged. The
     * status is OR-ed in without clearing earlier reacting-center bits.
     */
    static int readReactingCenterProperty(final String rcValue,
            int flags) {
        int rcFlags = Integer.parseInt(rcValue);
        switch(rcFlags) {
        case -1:
        case 15:
            flags |= MolBond.RC_NOT_CENTER;
            break;
        case 0:
            flags |= MolBond.RC_UNMAPPED;
            break;
        case 1:
            flags |= MolBond.RC_REACTING_CENTER;
            break;
        case 2:
            flags |= MolBond.RC_NOT_MODIFIED;
            break;
        case 4:
            flags |= MolBond.RC_MAKE_OR_BREAK;
            break;
        case 8:
            flags |= MolBond.RC_CHANGE;
            break;
        case 12:
            flags |= MolBond.RC_MAKE_AND_CHANGE;
            break;
        default:
            break;
        }
        return flags;
    }
    
    private static int readBondOrder(String val, int flags) 
            throws MolFormatException {
        // The order replaces only the low four bits. Letters map to codes 1 to 4 and COORD to 9,
        // and any integer is OR-ed in as is, so 2 means the same as D.
        int flags0 = flags & ~0xf;
        if (val.equals("S")) {
            return flags0 | 1;
        } else if (val.equals("D")) {
            return flags0 | 2;
        } else if (val.equals("T")) {
            return flags0 | 3;
        } else if (val.equals("A")) {
            return flags0 | 4;
        } else if (val.equals("COORD")) {
            return flags0 | 9;
        } else {
            try {
                int v = Integer.parseInt(val);
                return flags0 | v; // one of the above integer
            } catch (NumberFormatException ex) {
            }
            throw new MolFormatException(
                    "order must be S, D, T, A, COORD or an integer");
        }
    }

    /**
     * Parses the convention attribute of a bond.
     */
    private static int readBondConvention(String val, int flags) 
        throws MolFormatException {
        // cxn:coord gives the same code 9 as order COORD. readBond parses the convention after the
        // order, so it overrides it.
        int flags0 = flags & ~0xf;
        if (val.equals("cxn:coord")) {
            return flags0 | 9;
        } else {
            try {
                int v = Integer.parseInt(val);
                return flags0 | v; // one of the above integer
            } catch (NumberFormatException ex) {
            }
            throw new MolFormatException(
                    "convention must b cxn:coord");
        }
    }
    
    /**
     * Parses queryType attribute of a bond.
     * 
     * @param val the value of the attribute as a string
     * @param flags
     *
     * @returns modified flags with queryType
     *
     */
    private static int readBondQueryType(String val, int flags) 
            throws MolFormatException {
        // SD, SA and DA give codes 5 to 7, while Any sets the order bits to 0.
        int flags0 = flags & ~0xf;
	if (val.equals("SD")) {
	    return flags0 | 5;
	} else if (val.equals("SA")) {
	    return flags0 | 6;
	} else if (val.equals("DA")) {
	    return flags0 | 7;
        } else if (val.equals("Any")) {
	    return flags0 | 0;
        } else {
        	try {
        	    int v = Integer.parseInt(val);
        	    return flags0 | v; // one of the above integer
        	} catch (NumberFormatException ex) {
        	}
            throw new MolFormatException(
                    "unknown query type \"" + val + "\", must be SD, SA, DA, Any or an integer");
        }
    }

    /**
     * Parses topology attribute of a bond.
     * 
     * @param val the value of attribute we want to parse
     * @param flags
     *
     * @returns modified flags with topology
     */
    private static int readBondTopology(String val, int flags) 
            throws MolFormatException {
        // Only the topology bits are replaced, so the order bits already set are kept.
        int flags0 = flags & ~MolBond.TOPOLOGY_MASK;
        if (val.equals("ring")) {
            return flags0 | MolBond.TOPOLOGY_RING;
        } else if (val.equals("chain")) {
	    return flags0 | MolBond.TOPOLOGY_CHAIN;
        } else {
            throw new MolFormatException(
                    "unknown topology \"" + val + "\", must be \"ring\" or \"chain\"");
        }
    }

    /**
     * Constructs a query bond with the given Atoms
     * 
     * @param a1 the first Atom
     * @param a2 the second Atom
     * @param qprops String containing the query properties
     * 
     * @return the constructed QueryBond
     */
    private static MolBond createQueryBond(MolAtom a1, MolAtom a2, String qprops) 
                throws MolFormatException {
        // The str: prefix is removed and the rest becomes the query string of the QueryBond.
        if (qprops.startsWith("str:")) {
            return new QueryBond(a1, a2, qprops.substring(4));
        } else {
            throw new MolFormatException(
                    "invalid mrvQueryProps \"" + qprops + "\"");
        }
    }

    /**
     * Codes 1, 6 and 4 map to UP, DOWN and WAVY, code 3 maps to 192, and any other code to 0.
     * readBond then chooses the bit field that the result fits into.
     */
    private static int convertMDLStereoToFlags(int stereo) {
        if (stereo == 1) {
            return MolBond.UP;
        } else if (stereo == 6) {
            return MolBond.DOWN;
        } else if (stereo == 4) {
            return MolBond.WAVY;
        } else if (stereo == 3) {
            return 192;
        } else {
            return 0;
        }
    }

    /**
     * Comma-separated tokens are OR-ed together, for example C,CARE gives CIS plus STEREO2_CARE.
     * Unknown tokens are ignored.
     */
    private static int convertBeldetiaStereo2ToFlags(String val) {
        int f = 0;
        StringTokenizer st = new StringTokenizer(val, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.equals("C")) {
                f |= CIS;
            } else if (s.equals("T")) {
                f |= TRANS;
            } else if (s.equals("CTUnspec")) {
                f |= CTUNSPEC;
            } else if (s.equals("CARE")) {
                f |= MolBond.STEREO2_CARE;
            }
        }
        return f;
    }

    /**
     * Alternating gives 1, Random gives 2 and Block gives 3; every other role, plain
     * CopolymerSgroup included, gives 0.
     */
    private static int getSubTypeFromName(final String name) {
        if (name.equals("AlternatingCopolymerSgroup")) {
            return 1;
        } else if (name.equals("BlockCopolymerSgroup")) {
            return 3;
        } else if (name.equals("RandomCopolymerSgroup")) {
            return 2;
        } else {
            return 0;
        }
    }
    
    /**
     * Returns -1 when the role is no polymer type. readSubMolecule uses this both to accept a role
     * and to pick the type of the RepeatingUnitSgroup. Both spellings of the modification role map
     * to 7.
     */
    private static int getPolymerFromName(final String name) {
        if (name.equals("AnyPolymerSgroup")) {
            return 11;
        } else if (name.equals("AlternatingCopolymerSgroup") ||
                name.equals("BlockCopolymerSgroup") ||
                name.equals("RandomCopolymerSgroup") ||
                name.equals("CopolymerSgroup")) {
            return 5;
        } else if (name.equals("CrosslinkSgroup")) {
            return 6;
        } else if (name.equals("GraftSgroup")) {
            return 15;
        } else if (name.equals("ModificationSgrop") ||
                name.equals("ModificationSgroup")) {
            return 7;
        } else if (name.equals("SruSgroup")) {
            return 2;
        } else {
            return -1;
        }
    }

    private static void readConnectivity(final Node elem,
            RepeatingUnitSgroup csg) {
        // hh, ht and eu are matched without regard to case and give 1, 2 and 0. Any other value
        // leaves the connectivity unchanged.
        String connect = getTagProperty(elem, "connect");
        if (connect != null) {
            if (connect.equalsIgnoreCase("hh")) {
                csg.setConnectivity(1);
            } else if (connect.equalsIgnoreCase("ht")) {
                csg.setConnectivity(2);
            } else if (connect.equalsIgnoreCase("eu")) {
                csg.setConnectivity(0);
            }
        }
    }

    private static void readDisplayInfo(final Node elem, Sgroup csg) 
        throws MolFormatException {
        String coordinates = getTagProperty(elem, "coordinates");
        if (coordinates != null) {
            StringTokenizer st = new StringTokenizer(coordinates);
            DPoint3 p1 = new DPoint3();
            p1.x = Double.parseDouble(st.nextToken());
            p1.y = Double.parseDouble(st.nextToken());
            p1.z = Double.parseDouble(st.nextToken());
            DPoint3 p2 = new DPoint3();
            p2.x = Double.parseDouble(st.nextToken());
            p2.y = Double.parseDouble(st.nextToken());
            p2.z = Double.parseDouble(st.nextToken());
        }

    }

    protected String getMolID(Node elem) {
        String id;
        // id takes precedence, and molID is used only when there is no id attribute.
        return ((id = getTagProperty(elem, "id")) != null) ? id :
            getTagProperty(elem, "molID");
    }

    // Some escaping needed for Atom-list and pseudoAtom content
    private static String getUnescapedProperty(MolAtom a, String v) {
        // The value 0 yields null, meaning no value. A single dot yields an empty string, and any
        // other value is unescaped. For an atom with atomic number 112, a value quoted as 'ab' is
        // unescaped without its quotes, giving ab.
        if (!v.equals("0")) {
            // quoted values of atno 112 atoms are unescaped without the quotes
            if (a.getAtno() != 112
                    || v.length() <= 2 
                    || !v.startsWith("'") || !v.endsWith("'")) {
                v = v.equals(".") ? "" : EncodingUtil.unescape(v);
            } else {
                v = EncodingUtil.unescape(v.substring(1, v.length() - 1));
            }
            return v;
        } else {
            return null;
        }
    }

    /**
     * Finds and reads the attribute with the given key.
     * 
     * @param elem
     * @param key
     * @return the value of this attribute, or null if it is missing
     */
    protected static String getTagProperty(final Node elem, String key) {
        NamedNodeMap attr = elem.getAttributes();
        // Non-element nodes such as text have no attribute map, so the method returns null for
        // them rather than failing.
        if (attr != null) {
            Node node = attr.getNamedItem(key);
            if (node != null) {
                return node.getNodeValue();
            }
        }
        return null;
    }
    
    /**
     * Reads the value of the node with the given key and casts it to to an integer.
     * 
     * @param elem
     * @param key
     * @return Integer value of the node
     */
    protected Integer getTagPropertyAsInteger(final Node elem, final String key) {
        // An unparseable value returns null, the same as a missing attribute, so callers treat it
        // as absent. For example, formalCharge="x" leaves the charge unchanged.
        String s = getTagProperty(elem, key);
        if (s != null) {
            try {
                if (s.startsWith("+")) {
                    s = s.substring(1);
                }
                return Integer.valueOf(s);
            } catch (NumberFormatException ex) {
            }
        }
        return null;
    }

    /**
     * Casts the value of the given node's attribute to a double array.
     * 
     * @param elem
     * @param key
     * @return double array representation of the attribute value
     */
    protected double[] getTagPropertyAsDoubleArray(final Node elem, 
                    final String key)
                    throws MolFormatException {
        // Returns null when the attribute is missing. Any non-numeric token makes the whole call
        // throw a MolFormatException rather than returning part of the array.
        String s = getTagProperty(elem, key);
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s);
            int n = st.countTokens();
            try {
                double[] x = new double[n];
                for (int i = 0; i < n; i++) {
                    x[i] = Double.valueOf(st.nextToken()).doubleValue();
                }
                return x;
            } catch (NumberFormatException ex) {
            }
            throw new MolFormatException(
                    "invalid number in floating point array");
        }
        return null;
    }

    protected void addTagProperties(final Node node, Map hash) {
        // Copies every attribute of the node as a name to value entry, replacing any value already
        // stored under the same name.
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            String key = attr.getNodeName();
            String val = attr.getNodeValue();
            hash.put(key, val);
        }
    }
}
