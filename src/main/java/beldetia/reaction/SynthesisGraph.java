package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.ReactionContext;
import org.nfunk.jep.ParseException;
import beldetia.reaction.synthesis.DbSetContent;
import beldetia.reaction.synthesis.FileSetContent;
import beldetia.reaction.synthesis.InputSet;
import beldetia.reaction.synthesis.MemSetContent;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.reaction.synthesis.ResultSet;
import beldetia.reaction.synthesis.SetHandler;
import beldetia.reaction.synthesis.TrashSet;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Builds a graph of molecule sets joined by reactor edges from a "Sets"/"Edge" XML element; every
 * set is held once in setTable by ID, so edges naming the same ID share one set object.
 */
public class SynthesisGraph {
    // File separator
    private final static String fileSep = System.getProperty("file.separator");
    
    /**
     * One end of an edge: the sets it uses, in order, plus the raw ID list from the "From" or "To"
     * attribute.
     */
    public static class  Node {
        public MoleculeSet[] sets = null;
        public String        id   = null;
        Node(MoleculeSet[] sets, String id) {
            this.sets = sets;
            this.id   = id;
        }
    }
    
    /**
     * A reaction step from a reactant node to a product node; id is the edge ID, rid the reaction
     * or sequence ID.
     */
    public static class Edge {
        public Node    rnode   = null;
        public Node    pnode   = null;
        public Reactor reactor = null;
        public String  rid     = null;
        public String  id      = null;
        Edge                  (Node rnode, Node pnode, String id, String rid,
                                                                Reactor reactor) {
            this.rnode   = rnode;
            this.pnode   = pnode;
            this.id      = id;
            this.rid     = rid;
            this.reactor = reactor;
        }
    }
    
    // Edges
    private Edge[]               edges   = null;
    
    // The sets
    private Hashtable            setTable = new Hashtable();
    
    // The input set
    private InputSet             inputSet = null;
    
    // The result sets
    private ResultSet[]          resultSets = null;
    
    // No duplication
    private boolean              doNotStoreDuplicates = false;

    // Gets the appropriate set handler implementation
    private static SetHandler    getSetHandler(SynthesisSetWriter writer,
                                     ConnectionHandler sconh, String dbname,
                                     String format, String id) 
                                                            throws ReactionException {
        // A writer exists only when a connection handler was given, so a database wins over a work
        // directory, and with neither the set lives in memory.
        if (writer != null) {
            return new DbSetContent(writer, sconh, dbname, id);
        } else  if (dbname != null) {
            // Each set gets its own file, named by its ID, under the work directory.
            return new FileSetContent(dbname + fileSep + id, format);
        } else {
            return new MemSetContent(true);
        }
    }
    
    /**
     * Constructs a synthesis graph object
     * 
     * @param graphElement the synthesis graph element
     * @param reactorConfig the reactor configuration object
     * @param sconh connection handler for synthesis database
     * @param dbname the DB name used for storing the synthesis graph in
     *              the database.
     * @exception ReactionException reaction exception
     */
    public SynthesisGraph       (Element graphElement,
                                 ReactorConfiguration reactorConfig,
                                 ConnectionHandler sconh, String dbname,
                                 String format, int destinguishType,
                                 boolean addRules) throws ReactionException {
        // With destinguishType 1 or 2 the writer distinguishes molecules, and 2 also turns off
        // storing duplicates.
        SynthesisSetWriter writer = null;
        if (sconh != null) {
            try {
                writer = new SynthesisSetWriter(sconh, dbname, 
                                                    destinguishType > 0);
                doNotStoreDuplicates = destinguishType == 2;
            } catch (SQLException ex) {
                throw new ReactionException(ex);
            }
        } else if (dbname != null) {
            // dbname now holds the work directory path that later set files are placed under.
            dbname = ReactionUtil.createWorkDir(dbname, false);
        }
        String str = null;
        int    i;
        Element element;
        XPath   xPath = null;
        
        // *************************** Sets
        
        xPath       = DocumentHelper.createXPath("Sets");
        // Without a "Sets" element, sets are only created when edges name them in getSets.
        element     = (Element)xPath.selectSingleNode(graphElement);
        if (element != null) {
            // Result sets
            str = element.attributeValue("Result");
            if (str != null) {
                StringTokenizer st = new StringTokenizer(str, ",");
                // One result set per comma-separated ID; for example "A, B" gives two sets with
                // IDs "A" and "B".
                resultSets = new ResultSet[st.countTokens()];
                i = -1;
                while (st.hasMoreTokens()) {
                    String id = st.nextToken().trim();
                    resultSets[++i] = new ResultSet(getSetHandler(writer, sconh, 
                                                    dbname, format, id), id);
                    // A later Trash or Input entry with the same ID replaces this one in setTable,
                    // but resultSets still keeps it.
                    setTable.put(id, resultSets[i]);
                }
            }

            // Trash sets
            str = element.attributeValue("Trash");
            if (str != null) {
                StringTokenizer st = new StringTokenizer(str, ",");
                while (st.hasMoreTokens()) {
                    String id = st.nextToken().trim();
                    setTable.put(id, new TrashSet(getSetHandler(writer, sconh, 
                                                            dbname, format, id), id));
                }
            }

            // Input set
            str = element.attributeValue("Input");
            if (str != null) {
                // The Input ID is not split or trimmed, unlike Result and Trash.
                String id    = str;
                inputSet     = new InputSet(getSetHandler(writer, sconh, 
                                                    dbname, format, id), id);
                setTable.put(id, inputSet);
            }
        }

        
        // *************************** Reactor edges

        // The default edge condition
        ChemJEP defjep = null;
        // The graph-level Rule is used only when addRules is set, and only for edges that have no
        // Rule of their own.
        if (addRules) {
            Element defcondelement = (Element)graphElement.selectSingleNode("Rule");
            if (defcondelement != null) {
                String defcond = defcondelement.getText();
                try {
                    defjep = reactorConfig.getEvaluator().compile(defcond, ReactionContext.class);
                } catch (ParseException ex) {
                    throw new ReactionException(ex);
                }
            }
        }
        
        // Edges
        ArrayList edgeList = new ArrayList();        
        List list = graphElement.selectNodes("Edge");
        for (Iterator it = list.iterator(); it.hasNext();) {
            element = (Element)it.next();
            
            // Reverse
            boolean reverse = 
                element.attributeValue("Reverse", "false").equalsIgnoreCase("true");
                    
            // Edge ID
            String id  = element.attributeValue("ID");
        
            // Reaction ID
            String rid = element.attributeValue("RID");
            
            // Reaction library ID
            String lid = element.attributeValue("LID");
            
            // With an LID the edge expands into one edge per library reaction, and all of them
            // share the same edge ID.
            if (lid != null) {
                // Create edges for all reactions with LID
                if (id == null) {
                    // The library ID becomes the edge ID when none is given, so getEdges(lid)
                    // returns every expanded edge.
                    id = lid;
                }
                
                // Reaction library
                Reaction[] reactions = reactorConfig.getReactionLibrary(lid);
                
                // Create one reaction edge for each reaction in the library
                for (i=0; i<reactions.length; ++i) {
                    // rid is overwritten for each library reaction, so each edge records its own
                    // reaction ID.
                    rid = reactions[i].getID();
                    
                    // Create reactor object
                    Reactor reactor = new Reactor(reactorConfig);

                    // Revese
                    reactor.setReverse(reverse);

                    // Setup reactor
                    reactor.setReaction(reactions[i]);

                    // Create edge object
                    Edge edge = createEdge(reactor, id, rid, element, 
                            reactorConfig, writer, sconh, dbname, format, defjep);

                    // Add edge to list
                    edgeList.add(edge);
                }
            } else {
                // Create edge for rid
                if (id == null) {
                    // If neither ID nor RID is given, the edge ID stays null and getEdge would
                    // throw on it.
                    id = rid;
                }
                
                // Reaction sequence
                Reaction[] reactions = reactorConfig.getReactionSequence(rid);
                
                // Create reactor object
                Reactor reactor = new Reactor(reactorConfig);
                
                // Revese
                reactor.setReverse(reverse);
                
                // Setup reactor
                reactor.setReactions(reactions, rid);
                
                // Create edge object
                Edge edge = createEdge(reactor, id, rid, element, 
                            reactorConfig, writer, sconh, dbname, format, defjep);
                
                // Add edge to list
                edgeList.add(edge);
            }
        }
        
        // Create edges
        edges = new Edge[edgeList.size()];
        edgeList.toArray(edges);

        // Check
        
        if (setTable.isEmpty()) {
            throw new ReactionException("No sets defined.");
        }
        if (edges.length == 0)  {
            throw new ReactionException("No graph defined.");
        }
    }

    /**
     * Creates an edge element
     */
    private Edge createEdge(Reactor reactor, String  id, String  rid,
                                 Element element, ReactorConfiguration reactorConfig,
                                 SynthesisSetWriter writer, ConnectionHandler sconh,
                                 String dbname, String format, ChemJEP defjep)    
            throws ReactionException {
        ChemJEP jep = null;
        
        // Rule expression
        Element condelement = (Element)element.selectSingleNode("Rule");                    
        String  cond        = condelement != null? condelement.getText() : null;
        // An edge Rule overrides the default one; setting defjep may set null when no default
        // exists.
        if (cond != null) {
            try {
                jep = reactorConfig.getEvaluator().
                        compile(cond, ReactionContext.class);
            } catch (ParseException ex) {
                throw new ReactionException(ex);
            }
            // Parsed JEP condition
            reactor.setJEP(jep);
        } else {
            // The default edge condition
            reactor.setJEP(defjep);
        }

        // From set
        String fromID    = element.attributeValue("From");
        // The reactor decides how many sets each node needs, whatever the number of IDs in the
        // attribute.
        int r = reactor.getReactantCount();
        MoleculeSet[] fromSets = getSets(writer, sconh, dbname, format, fromID, r);
    
        // To set
        String toID      = element.attributeValue("To");
        int p = reactor.getProductCount();
        MoleculeSet[] toSets   = getSets(writer, sconh, dbname, format, toID, p);
    
        // Edge
        Edge edge = new Edge(new Node(fromSets, fromID), 
                             new Node(toSets,   toID), 
                             id,
                             rid,
                             reactor);
        return edge;
    }
    
    /**
     * Creates molecule sets for the specified ID's
     */
    private MoleculeSet[] getSets(SynthesisSetWriter writer,
                                     ConnectionHandler sconh, String dbname, 
                                     String format, String ids, int count)
                                                            throws ReactionException {
        ArrayList setList = new ArrayList();
        StringTokenizer st = new StringTokenizer(ids, ",");
        String id = null;
        MoleculeSet set;
        // For example "X" with count 3 gives [X, X, X], and "X,Y" with count 3 gives [X, Y, Y].
        for (int i=0; i<count; ++i) {
            // When IDs run out, the last one is reused
            if (st.hasMoreTokens()) {
                // Tokens are trimmed, so "A, B" looks up "B" as the Result attribute does.
                id = st.nextToken().trim();
            }
            set = (MoleculeSet)setTable.get(id);
            if (set == null) {
                // The first unknown ID becomes the input set when the "Sets" element declared
                // none.
                if (inputSet == null) {
                    inputSet = new InputSet(getSetHandler(writer, sconh, 
                                                    dbname, format, id), id);
                    set = inputSet;
                } else {
                    set = new MoleculeSet(getSetHandler(writer, sconh, 
                                                            dbname, format, id), id);
                }
                setTable.put(id, set);
            }
            setList.add(set);
        }
        MoleculeSet[] sets = new MoleculeSet[setList.size()];
        setList.toArray(sets);
        return sets;
    }
    
    /**
     * Retrieves the edge with the specified ID
     */
    public Edge                 getEdge(String id) {
        // Returns the first match only; an LID edge has many edges with the same ID.
        for (int i=0; i<edges.length; ++i) {
            if (edges[i].id.equals(id)) {
                return edges[i];
            }
        }
        return null;
    }
    
    /**
     * Retrieves the edges with the specified ID
     */
    public Edge[]               getEdges(String id) {
        ArrayList edgelist = new ArrayList();
        for (int i=0; i<edges.length; ++i) {
            if (edges[i].id.equals(id)) {
                edgelist.add(edges[i]);
            }
        }
        Edge[] res = new Edge[edgelist.size()];
        edgelist.toArray(res);
        return res;
    }

    /**
     * Store molecules in sets
     */
    public boolean              store(Molecule[] mols, MoleculeSet[] sets,
                                                    int scode) throws ReactionException {
        return store(mols, sets, scode, null);
    }
    
    /**
     * Store molecules in sets
     */
    public boolean              store(Molecule[] mols, MoleculeSet[] sets,
                                        int scode, int[] ids) throws ReactionException {
        
        // With duplicates off, nothing is written back until one molecule of this call is stored;
        // after that the rest are stored with duplicates allowed.
        boolean nodups = doNotStoreDuplicates;

        // Start code
        int start = 0;
        
        // Origin code
        int ocode = scode;
        
        // Origin codes
        int[] codes;

        // Store molecule
        for (int i=0; i<sets.length; ++i) {
            // Each molecule gets its own code, scode+1, scode+2 and so on, in set order.
            codes = SynthesisAlgorithm.getOriginCodes(mols[i], true);
            // Returns the stored ID, or a negative value if the molecule was not stored.
            int id = sets[i].add(mols[i], codes, ++ocode, nodups);
            if (ids != null) {
                ids[i] = id;
            }
            if (nodups) {
                if (id >= 0) {
                    // Molecule was stored, so duplicates are stored from now on
                    nodups  = false;
                    
                    // Store the earlier molecules of the
                    // current reaction as well
                    int rcode = scode;
                    // Earlier molecules that were held back are stored now with their original
                    // codes.
                    for (int j=0; j<i; ++j) {
                        // Reuse original code
                        codes = (int[])mols[j].getPropertyObject("ORIGIN_CODES");
                        mols[j].setPropertyObject("ORIGIN_CODES", null);
                        
                        id = sets[j].add(mols[j], codes, ++rcode, nodups);
                        if (ids != null) {
                            ids[j] = id;
                        }
                    }
                } else if (id == -1) {
                    // Reuse the code later
                    mols[i].setPropertyObject("ORIGIN_CODES", codes);
                }
            }
        }
        // False only if duplicates were suppressed and no molecule of this call was stored.
        return !nodups;
    }

    /**
     * Gets a molecule set given its ID
     */
    public MoleculeSet getSet(String sid) {
        // A null ID means the input set.
        return sid == null? inputSet : (MoleculeSet)setTable.get(sid);
    }

    /**
     * Gets the input set
     */
    public MoleculeSet getInputSet() {
        return inputSet;
    }
    
    /**
     * Closes all database connections, all writers,
     * all reserved resources used by the synthesis graph
     * @exception ReactionException reaction exception
     */
    public void                 close() throws ReactionException {
        Enumeration   en = setTable.elements();
        MoleculeSet   set;
        while (en.hasMoreElements()) {
            set = (MoleculeSet)en.nextElement();
            set.close();
        }
    }
    
    /**
     * Prints contents of all sets to the given stream
     * @param out the output stream
     * @param fmt the output format
     * @exception ReactionException reaction exception
     */
    public void                 print(PrintStream out, String fmt, String stag) 
                                                            throws ReactionException {
        HashSet setids = new HashSet();

        // Input set first
        if (inputSet != null) {
            inputSet.print(out, fmt, stag);
            setids.add(inputSet.getID());
        }
        int i, j;
        // Reactant sets
        MoleculeSet[] sets;
        for (i=0; i<edges.length; ++i) {
            sets = edges[i].rnode.sets;
            for (j=0;j<sets.length; ++j) {
                if (!setids.contains(sets[j].getID())) {
                    sets[j].print(out, fmt, stag);
                    setids.add(sets[j].getID());
                }
            }
        }

        // Resulting sets
        for (i=0; i<edges.length; ++i) {
            sets = edges[i].pnode.sets;
            for (j=0;j<sets.length; ++j) {
                if (!setids.contains(sets[j].getID())) {
                    sets[j].print(out, fmt, stag);
                    setids.add(sets[j].getID());
                }
            }
        }
    }
    
    /**
     * Prints result molecules to the given stream
     * @param out the output stream
     * @param fmt the output format
     * @exception ReactionException reaction exception
     */
    public void                 printResult(PrintStream out, String fmt, String stag) 
                                                            throws ReactionException {
        if (resultSets != null) {
            for (int i=0; i<resultSets.length; ++i) {
                resultSets[i].print(out, fmt, stag);
            }
        }
    }
    
    /**
     * Overrides the Object.toString() method
     * 
     * @return the graph represented in human readable form
     */
    @Override
    public String               toString() {
        String s = "";
        for (int i=0; i<edges.length; ++i) {
            s += edges[i].id + "\n";
        }
        return s;
    }
}
