/*
 * Clusters molecules by sphere exclusion on chemical-fingerprint Tanimoto values. Structures are
 * read from a URL, file, resource or literal string, and each is prepared and turned into a node
 * plus a fingerprint. run() repeatedly picks a centre, sorts the remaining molecules by their
 * value against it, and removes every one at or below the threshold as that centre's cluster. The
 * molecule index is shared by openedNodes, fingerprints, excluded and selected, and sorted
 * per-centre lists are kept for choosing the next centre. importStructures must come before run(),
 * and run() before buildGraph(), which turns the recorded clusters into an MGraph.
 */
package beldetia.clustering;

import beldetia.clustering.gui.JKlustor;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

/**
 * Implements the Sphere-Exclusion algorithm.
 */
public class SphereExclusion {

    /**
     * Default threshold
     */
    private static final float TANIMOTO_THRESHOLD = 0.15f;

    /**
     * Ways of choosing the next centre after each exclusion: the unselected remaining molecule
     * with the smallest or the largest value in any centre's list, or a random remaining molecule;
     * any other mode value ends the run after the first centre.
     */
    public static final int SELECT_SMALLEST_DISTANCE = 1;
    public static final int SELECT_LARGEST_DISTANCE = 2;
    public static final int SELECT_RANDOMLY = 3;


    /**
     * Chemical Fingerprint parameters
     */
    private CFParameters cfp = new CFParameters();

    /**
     * Threshold
     */
    private float threshold = TANIMOTO_THRESHOLD;

    /**
     * Selection mode
     */
    private int selectionMode = SELECT_SMALLEST_DISTANCE;

    /**
     * Random generator
     */
    Random randomGenerator = null;

    /**
     * Store for molecules
     */
    private Vector storedMolecules = new Vector();

    /**
     * Nodes
     */
    private ArrayList openedNodes = new ArrayList();

    /**
     * Number of input structures
     */
    private int inputStructureCount = 0;

    /**
     * Excluded flags for the molecules
     */
    private boolean[] excluded = null;

    /**
     * Selected flags for the molecules
     */
    private boolean[] selected = null;

    /**
     * Storage of the fingerprints
     */
    private ChemicalFingerprint[] fingerprints = null;

    /**
     * Index lists
     */
    private Hashtable indexLists = new Hashtable();

    /**
     * Tanimoto lists
     */
    private Hashtable tanimotoLists = new Hashtable();

    /**
     * Current list length
     */
    private int currentLength = -1;

    /**
     * Stores the clusters
     */
    private Hashtable clusters = new Hashtable();

    /**
     * Number of clusters
     */
    private int clusterCount = 0;

    /**
     * Number of structures in clusters
     */
    private int exclusionCount = 0;

    /**
     * Number of clusters with one structure
     */
    private int singletonCount = 0;

    /**
     * Current selected molecule
     */
    private int currentMol = -1;

    /**
     * Dumping the process into the console
     */
    private boolean dump = false;


    /**
     * Main
     */
    public static void main(String[] argv) {
        // Imports from the first argument or a built-in default path, clusters with default
        // settings, then shows the graph in a JKlustor window on the Swing event thread.
        try {
            SphereExclusion spex = new SphereExclusion();
            spex.importStructures(argv.length > 0 ? argv[0] : "C:/data/libmcs/omg1000.sdf");
            spex.run();
            final MGraph graph = spex.buildGraph();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    final JFrame mainFrame = new JFrame("Library MCS 0.7");
                    final JKlustor jKlustor = new JKlustor(mainFrame);
                    mainFrame.setLocationRelativeTo(null);
                    mainFrame.setVisible(true);
                    // The graph is handed over in a second queued task, so it is set only after
                    // the frame has been made visible.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            jKlustor.setGraph(graph);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Values at or below th are excluded around each centre; the new value is used from the next
     * run() on.
     */
    public void setTanimotoThreshold(float th) {
        this.threshold = th;
    }


    /**
     * Expects one of the SELECT_ constants; it is read by init() and after every exclusion.
     */
    public void setSelectionMode(int mode) {
        this.selectionMode = mode;
    }


    /**
     * Run the algorithm
     */
    public void run() {
        // Each pass builds the list for the current centre, sorts it ascending, excludes its
        // prefix up to the threshold, compacts all stored lists and picks the next centre.
        long time1 = System.currentTimeMillis();
        init();
        boolean select = selectFirstMolecule();
        int[] prevIdxList = null;
        int prevExcl = 0;
        while (select) {
            createLists(prevIdxList, prevExcl);
            Object key = new Integer(currentMol);
            float[] dList = (float[])tanimotoLists.get(key);
            int[] idxList = (int[])indexLists.get(key);
            order(idxList, dList);
            // The returned count is the length of the excluded prefix of idxList, which
            // createLists skips on the next pass.
            prevExcl = exclusion(idxList, dList);
            updateLists();
            // idxList is the array sorted in place, not the compacted copy updateLists stored, so
            // its first prevExcl entries are exactly the ones just excluded.
            prevIdxList = idxList;
            select = selectMolecule();
            dumpln("---> " + currentLength);
            // Share of the input already placed in clusters, e.g. 100 structures with 40 left
            // prints 60.0%.
            dumpln("=>" + ((float)(inputStructureCount-currentLength)/(float)inputStructureCount)*100 + "%");
        }
        long time2 = System.currentTimeMillis();
        System.out.println("------------");
        System.out.println("TERMINATED in " + (time2-time1) + " ms.");
        System.out.println("clusters: " + clusterCount);
        System.out.println("->singletons: " + singletonCount);
        System.out.println("excluded: " + exclusionCount);
        System.out.println("------------");
    }


    /**
     * Each cluster key is its centre's index, which is also the centre's position in openedNodes,
     * so the centre node becomes the cluster node. Every member is added as a copy whose ID is the
     * cluster's sequence number in key enumeration order, not its molecule index.
     */
    public MGraph buildGraph() {
        MGraph graph = new MGraph();
        Enumeration i = clusters.keys();
        int clusterID = 0;
        while (i.hasMoreElements()) {
            Integer key = (Integer)i.nextElement();
            MBaseNode cluster = (MBaseNode)openedNodes.get(key);
            graph.addCluster(cluster, key.intValue());
            ArrayList nodes = (ArrayList)clusters.get(key);
            for (int j = 0; j < nodes.size(); j++) {
                MBaseNode n = (MBaseNode)openedNodes.get(((Integer)nodes.get(j)));
                MBaseNode newCluster = n.copy();
                newCluster.setID(clusterID);
                graph.addNode(cluster, newCluster);
            }
            clusterID++;
        }
        return graph;
    }


    /**
     * Init before running
     */
    private void init() {
        // Resets all results and rebuilds nodes and fingerprints from storedMolecules, so run()
        // can be repeated without stale state.
        openedNodes.clear();
        tanimotoLists.clear();
        indexLists.clear();
        clusters.clear();
        clusterCount = 0;
        exclusionCount = 0;
        singletonCount = 0;
        inputStructureCount = 0;
        // Sized for every stored molecule because addMolecule writes each fingerprint at its
        // node's position.
        fingerprints = new ChemicalFingerprint[storedMolecules.size()];
        for (int i = 0; i < storedMolecules.size(); i++) {
            addMolecule((Molecule)storedMolecules.get(i));
        }
        // Sized by the molecules actually added, since addMolecule skips any that fail.
        excluded = new boolean[inputStructureCount];
        selected = new boolean[inputStructureCount];
        currentLength = inputStructureCount;
        // The generator is created only when random mode is set and none exists yet, and is then
        // reused across runs.
        if (selectionMode == SELECT_RANDOMLY && randomGenerator == null) {
            randomGenerator = new Random();
        }
    }


    private boolean selectFirstMolecule() {
        // The first centre is molecule 0 in every selection mode.
        currentMol = 0;
        selected[currentMol] = true;
        return true;
    }


    private boolean selectMolecule() {
        switch (selectionMode) {
            case SELECT_SMALLEST_DISTANCE:
                return selectMoleculeSmallestDist();
            case SELECT_LARGEST_DISTANCE:
                return selectMoleculeLargestDist();
            case SELECT_RANDOMLY:
                return selectMoleculeRandomly();
        }
        return false;
    }


    /**
     * Scans every stored centre list, each in ascending order, for its first entry not yet chosen
     * as a centre, and keeps the smallest such value overall; the result is the remaining molecule
     * closest to some earlier centre.
     */
    private boolean selectMoleculeSmallestDist() {
        // No molecules left means clustering is finished.
        if (currentLength == 0)
            return false;
        Enumeration i = tanimotoLists.keys();
        float minDistance = Float.MAX_VALUE;
        int minIndex = -1;
        while (i.hasMoreElements()) {
            Object key = i.nextElement();
            float[] dist = (float[])tanimotoLists.get(key);
            int[] idx = (int[])indexLists.get(key);
            int first = 0;
            while (true) {
                if (!selected[idx[first]])
                    break;
                first++;
                // If a list holds only selected entries, no centre is chosen and the run ends.
                if (first == currentLength)
                    return false;
            }
            if (dist[first] < minDistance) {
                minDistance = dist[first];
                minIndex = idx[first];
            }
        }
        currentMol = minIndex;
        selected[currentMol] = true;
        return true;
    }


    /**
     * Mirrors the smallest-distance scan from the end of each list, so the next centre is the
     * remaining molecule farthest from some earlier centre.
     */
    private boolean selectMoleculeLargestDist() {
        if (currentLength == 0)
            return false;
        Enumeration i = tanimotoLists.keys();
        float maxDistance = 0f;
        int maxIndex = -1;
        while (i.hasMoreElements()) {
            Object key = i.nextElement();
            float[] dist = (float[])tanimotoLists.get(key);
            int[] idx = (int[])indexLists.get(key);
            int last = idx.length-1;
            while (true) {
                if (!selected[idx[last]])
                    break;
                if ((--last) == 0)
                    return false;
            }
            if (dist[last] > maxDistance) {
                maxDistance = dist[last];
                maxIndex = idx[last];
            }
        }
        currentMol = maxIndex;
        selected[currentMol] = true;
        return true;
    }


    /**
     * Picks the r-th molecule not yet excluded by counting them in index order. E.g. with excluded
     * = {true, false, true, false} and r = 1, ri becomes 0 at i = 1 and 1 at i = 3, so molecule 3
     * becomes the centre.
     */
    private boolean selectMoleculeRandomly() {
        if (currentLength == 0)
            return false;
        // currentLength equals the number of molecules not yet excluded, because each exclusion
        // subtracts exactly the molecules it newly marks, so r always lands on one of them.
        int r = randomGenerator.nextInt(currentLength);
        int ri = -1;
        for (int i = 0; i < inputStructureCount; i++) {
            if (!excluded[i]) {
                ri++;
            }
            if (ri == r) {
                currentMol = i;
                break;
            }
        }
        selected[currentMol] = true;
        return true;
    }


    /**
     * Create the Tanimoto distance and index lists for the current molecule
     */
    private void createLists(int[] prevIdxList, int prevExcl) {
        dumpln("Creating lists");
        Integer key = new Integer(currentMol);
        // Both arrays cover only the currentLength molecules not yet excluded.
        float[] dList = new float[currentLength];
        int[] idxList = new int[currentLength];
        // On the first pass every molecule is listed in index order.
        if (prevIdxList == null) {
            for (int i = 0; i < inputStructureCount; i++) {
                idxList[i] = i;
            }
        } else {
            // Later passes reuse the previous centre's sorted list minus its excluded prefix,
            // which holds exactly the molecules still remaining.
            System.arraycopy(prevIdxList, prevExcl, idxList, 0, currentLength);
        }
        for  (int i = 0; i < currentLength; i++) {
            // The centre's own entry is set to 0 rather than computed, so it sorts to the front
            // and falls inside any non-negative threshold.
            if (idxList[i] == currentMol) {
                dList[i] = 0f;
            } else {
                // The Tanimoto value is used as a distance: small values count as close, and only
                // those up to the threshold are excluded.
                dList[i] = fingerprints[currentMol].getTanimoto(fingerprints[idxList[i]]);
            }
        }
        // Kept under the centre's index; updateLists and the selection methods walk every stored
        // list later.
        tanimotoLists.put(key, dList);
        indexLists.put(key, idxList);
        dumpln("    done.");
        dumpln("------------");
    }


    /**
     * Exclude similar structures by Tanimoto distance
     */
    private int exclusion(int[] idxList, float[] vList) {
        // Relies on vList being sorted ascending and takes its leading run of values not above the
        // threshold. E.g. values {0, 0.1, 0.15, 0.3} with the default 0.15 exclude three molecules
        // and stop at 0.3.
        int exCount = 0;
        dumpln("Exclusion");
        dump(currentMol + " | ");
        ArrayList cluster = new ArrayList();
        for (int i = 0; i < currentLength; i++) {
            if (vList[i] > threshold)
                break;
            cluster.add(new Integer(idxList[i]));
            excluded[idxList[i]] = true;
            exCount++;
            dump(idxList[i] + ", ");
        }
        // A cluster of exactly one molecule counts as a singleton; each cluster is stored under
        // its centre's index.
        if (exCount > 0) {
            if (exCount == 1)
                singletonCount++;
            currentLength -= exCount;
            exclusionCount += exCount;
            clusterCount++;
            clusters.put(new Integer(currentMol), cluster);
        }
        dumpln("\n" + exCount + " structures excluded.");
        dumpln("------------");
        return exCount;
    }


    /**
     * Compacts every stored centre list, the current one included, by dropping excluded molecules
     * while keeping their order. Each list then again has currentLength entries, and position i
     * still pairs an index with its value.
     */
    private void updateLists() {
        Enumeration i = tanimotoLists.keys();
        while (i.hasMoreElements()) {
            Object key = i.nextElement();
            float[] dist = (float[])tanimotoLists.get(key);
            int[] idx = (int[])indexLists.get(key);
            float[] newdist = new float[currentLength];
            int[] newidx = new int[currentLength];
            int k = 0;
            for (int j = 0; j < idx.length; j++) {
                if (!excluded[idx[j]]) {
                    newidx[k] = idx[j];
                    newdist[k] = dist[j];
                    k++;
                }
            }
            tanimotoLists.remove(key);
            indexLists.remove(key);
            tanimotoLists.put(key, newdist);
            indexLists.put(key, newidx);
        }
    }


    /**
     * Order indices and floats by float values
     */
    private void order(int[] idxList, float[] vList) {
        // Swap sort over both arrays together, so each index stays with its value; it takes
        // quadratic time. E.g. values {0.4, 0, 0.2} with indices {5, 7, 9} become {0, 0.2, 0.4}
        // and {7, 9, 5}.
        for (int i = 0; i < vList.length-1; i++) {
            for (int j = i+1; j < vList.length; j++) {
                if (vList[i] > vList[j]) {
                    float tmp = vList[i];
                    int tmpi = idxList[i];
                    vList[i] = vList[j];
                    idxList[i] = idxList[j];
                    vList[j] = tmp;
                    idxList[j] = tmpi;
                }
            }
        }
        dump(idxList);
    }


    /**
     * Adds a molecule as a node and generates its fingerprint.
     */
    public void addMolecule(Molecule mol) {
        // Wraps the molecule in a StaticMolecule before adding it.
        addMolecule(new StaticMolecule(mol));
    }


    /**
     * Adds a molecule as a node and generates its fingerprint.
     */
    public void addMolecule(StaticMolecule mol) {
        try {
            // An exception while building the node or fingerprint skips this molecule without
            // using up an index.
            MBaseNode newNode = new SimpleMoleculeNode(mol);

            /** Generate Chemical Fingerprint */
            ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
            cf.generate(mol.toMolecule());

            // The node's position in openedNodes is both its ID and its fingerprint slot, which
            // the clustering uses to map list entries back to nodes; init() must have allocated
            // fingerprints first.
            int cid = openedNodes.size();
            newNode.setID(cid);
            newNode.setProperty("ID", "" + cid);
            newNode.setPropertyObject("CF", cf);

            fingerprints[cid] = cf;
            openedNodes.add(newNode);

            inputStructureCount = openedNodes.size();
        } catch (Exception e) {
            System.err.println("Failed to import structure, skipped.\n" + e.getMessage());
        }
    }


    /**
     * Read in structures from file
     */
    public void importStructures(String fileName) throws IOException {
        // The name goes through getInputStream, so it may also be a URL, a code-base file, a
        // resource or literal structure text.
        importStructures(getInputStream(fileName));
    }


    /**
     * Read in structures from InputStream
     */
    public void importStructures(InputStream is) throws IOException {
        // Any failure is printed and swallowed, and molecules read before it stay in
        // storedMolecules.
        try {
            readStructures(is);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Read in structures from InputStream storing the structures in a
     * Vector
     */
    public void readStructures(InputStream is) throws Exception {
        // Replaces any earlier import; nodes and fingerprints are built from these only when run()
        // calls init().
        storedMolecules.clear();
        MolImporter molimp = getMolImporter(is);
        for (Molecule mol = readNext(molimp); mol != null; mol = readNext(molimp)) {
            storedMolecules.add(mol);
        }
    }


    /**
     * Read next molecule from MolImporter
     */
    private Molecule readNext(MolImporter molimp) throws IOException {
        Molecule mol = molimp.read();
        // A null from the importer marks the end of input.
        return (mol != null) ? prepare(mol) : null;
    }


    /**
     * Preprocessing of a molecule
     *
     */
    private Molecule prepare(Molecule mol) {
        // Each molecule is aromatized, given 2D coordinates when it has fewer than two dimensions,
        // and has hybridization calculated before it is fingerprinted.
        mol.aromatize();
        if (mol.getDim() < 2)
            mol.clean(2, "");
        mol.calcHybridization();
        return mol;
    }


    /**
     * Opens the Molecule Importer
     */
    private MolImporter getMolImporter(InputStream is) throws Exception {
        // A null stream means structures are read from standard input.
        if (is == null)
            is = System.in;
        return new MolImporter(new MolInputStream(is));
    }


    /**
     * Only the scheme prefix is checked, with a single slash, so e.g. "file:/data.sdf" counts as a
     * URL.
     */
    public static boolean isURL(String path) {
        return path.startsWith("http:/") ||
               path.startsWith("https:/") ||
               path.startsWith("ftp:/") ||
               path.startsWith("file:/");
    }


    /**
     * Opens a URL, a file, a file in the code base or a resource given by
     * its name; otherwise the string itself is read
     */
    public static InputStream getInputStream(String s) throws IOException {
        // Tries in turn a URL, a file path, the same path under the code base directory, a
        // class-path resource, and finally the string's own bytes, so literal structure text can
        // be passed instead of a name.
        InputStream is;
        if (isURL(s)) {
            // The content length lets the monitoring stream report progress; URLConnection gives
            // -1 when it is unknown.
            URLConnection conn = new URL(s).openConnection();
            is = conn.getInputStream();
            is = new MonitorableInputStream(is, conn.getContentLength());
        } else {
            File f = new File(s);
            if (f.exists()) {
                is = new FileInputStream(f);
            } else {
                File f2 = new File(FindCodeBase.getCodeBaseDir() + File.separator + s);
                if (f2.exists()) {
                    is = new FileInputStream(f2);
                } else {
                    is = Environment.getResourceAsStream(SphereExclusion.class, "/" + s);
                    if (is == null) {
                        is = new ByteArrayInputStream(s.getBytes());
                    }
                }
            }
        }
        is = new BufferedInputStream(new ProgressMonitorInputStream(null, "Reading " + s, is));

        // Decompression is chosen only from the name's suffix and wraps the buffered,
        // progress-monitored stream.
        if (s.endsWith(".gz")) {
            return new GZIPInputStream(is);
        } else {
            if (s.endsWith(".zip")) {
                System.out.println("zipped");
                ZipInputStream zis = new ZipInputStream(is);
                // Positions the stream at the first entry; later entries are not read through it.
                zis.getNextEntry();
                return zis;
            } else
                return is;
        }
    }


    /**
     * Console tracing is printed only while dump is true.
     */
    private void dump(String s) {
        if (dump)
            System.out.print(s);
    }


    private void dumpln(String s) {
        if (dump)
            System.out.println(s);
    }


    /**
     * Prints the content of a float[] to the console
     */
    private void dump(float[] list) {
        if (dump) {
            for (int i = 0; i < list.length; i++) {
                // Index 9 ends the first line, so the first line holds ten values and each later
                // line nine, e.g. indices 0 to 9, then 10 to 18.
                if (i > 0 && i%9 == 0)
                    System.out.println(list[i]);
                else
                    System.out.print(list[i] + ", ");
            }
            System.out.println("");
        }
    }


    /**
     * Prints the content of an int[] to the console
     */
    private void dump(int[] list) {
        if (dump) {
            for (int i = 0; i < list.length; i++) {
                // Same line breaking as the float version.
                if (i > 0 && i%9 == 0)
                    System.out.println(list[i]);
                else
                    System.out.print(list[i] + ", ");
            }
            System.out.println("");
        }
    }
}
