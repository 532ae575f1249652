package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * Performs Smallest Set of Smallest Rings and Complete Set of Smallest Rings searches on structures
 * given by CGraph.
 * Sample code:
 * <pre>
 * SSSR finder = new SSSR(graph);
 * finder.startRingSearch(false);
 * int[][] sssr = finder.getRings();
 * finder.startRingSearch(true);
 * int[][] cssr = finder.getRings();
 * </pre>
 */
public final class SSSR implements CallbackIface {
    /**
     * Ring size limit (exclusive) of the rings generated for the complete set of smallest rings.
     */
    static final int CAGELIMIT = 14;

    /**
     * Graph which the search performed on.
     */
    protected CGraph m;
    
    /**
     * Per-node mailbox. The receive buffer collects paths arriving in the current step, and the
     * send buffer holds paths to forward in the next step. Both buffers grow by doubling and start
     * at 4 slots.
     */
    final class INode {
        private IMessage[] receiveB;
        private int recsize = 0;

        private IMessage[] sendB;
        private int sendsize = 0;
        
        INode() { receiveB = new IMessage[4]; }
        INode(int i) { receiveB = new IMessage[i]; }

        final void add(IMessage e) {
            if (receiveB == null) {
                receiveB = new IMessage[4];
            } else if (recsize >= receiveB.length) {
                IMessage[] tmp = new IMessage[recsize * 2];
                System.arraycopy(receiveB, 0, tmp, 0, recsize);
                receiveB = tmp;
            }
            receiveB[recsize++] = e;
        }

        final void addToSend(IMessage e) {
            if (sendB == null) {
                sendB = new IMessage[4];
            } else if (sendsize >= sendB.length) {
                IMessage[] tmp = new IMessage[sendsize * 2];
                System.arraycopy(sendB, 0, tmp, 0, sendsize);
                sendB = tmp;
            }
            sendB[sendsize++] = e;
        }
        
        final int getReceivedSize() { return recsize; }
        final IMessage[] getReceived() { return receiveB; }
        final int getSendSize() { return sendsize; }
        final IMessage[] getSend() { return sendB; }

        final void emptySendBuffer() {
            for (int i = 0; i < sendsize; i++) {
                sendB[i] = null;
            }
            sendsize = 0;
        }

        final void emptyReceivedBuffer() {
            for (int i = 0; i < recsize; i++) {
                receiveB[i] = null;
            }
            recsize = 0;
        }
    }

    /**
     * A path under construction. first is the node the path started from, and last is the set of
     * nodes it has visited, so it is never sent back into them. firstEdge is the bond it began
     * with, and beep is the bond set it has traversed, stored as a bitset.
     */
    final class IMessage {
        int first;
        BitSet last;
        int firstEdge;
        long[] beep;

        IMessage(int i, int j, int e, int k) {
            first = i;
            last  = new BitSet();
            last.set(j);
            firstEdge = e;
            // The bond bitset holds bit k, so with k = edge count it has room for every bond index
            // 0..k-1. For example, k = 64 gives 2 words.
            beep = new long[(k / 64) + 1];
            SSSR.set(e, beep);
        }

        final int getFirst() { return first; }
        final BitSet getLast() { return last; }
        final void mergeLast(BitSet x) { last.or(x); }
        final int getFirstEdge() { return firstEdge; }
        /**
         * Same most-significant-bit-first layout as SSSR.get. Bond x sits in word x/64 at bit
         * 63-(x%64).
         */
        final boolean hasPassedEdge(int x) {
            return (beep[x / 64] & (1L << (63 - (x % 64)))) != 0;
        }
        final long[] getLabel() {  return beep; }
        final void setLabel(long[] l) {
            // Copies only the overlapping prefix, so a shorter label leaves the remaining words of
            // beep unchanged.
            int length = beep.length < l.length ? beep.length : l.length;
            System.arraycopy(l, 0, beep, 0, length);
        }
        final void setLast(int n) { last.set(n); }
        final void clear() { last.clear(); }
        final void setMessage(int n) { SSSR.set(n, beep); }

        /**
         * last is OR-ed, not replaced. getNewPmessage clears it first through
         * set(int,int,int,int), and the array is reallocated only when it is too short to take the
         * source label.
         */
        final void set(IMessage e) {
            first = e.getFirst();
            last.or( e.getLast());
            firstEdge = e.getFirstEdge();
            long[] l = e.getLabel();
            if (l.length > beep.length) {
                beep = new long[l.length];
            }
            setLabel(l);
        }

        /**
         * Reinitialises a pooled message in place. The label array is reused when it is large
         * enough, and otherwise reallocated to (k/64)+1 words.
         */
        final void set(int i, int j, int e, int k) {
            first = i;
            last.clear();
            last.set(j);
            firstEdge = e;
            if (((k / 64) + 1) > beep.length) {
                beep = new long[(k / 64) + 1];
            } else {
                SSSR.clear(beep);
            }
            SSSR.set(e, beep);
        }
    }

    private long grinvCC = 0;
    
    INode[] nodes;
    int[][] ctab;
    int[][] btab;
    int mmessages;
    IMessage[] unused;
    int unusedLength = 0;
    long[][] rings;
    long[] ringBonds;
    int[] ringBondsInt;
    int[][] ringBondIndexes;
    int ringsLength = 0;
    int sSSRLength = 0;
    long[][] upEchel;
    int nOfEchel = 0;
    int[][] ringIdxes;
    IMessage[][] M;
    int[][] N;

    /**
     * Default constructor of SSSR
     */
    public SSSR() { }
    
    /**
     * Creates a new SSSR object, and sets the graph to g.
     * @param g graph to perform search on
     */
    public SSSR(CGraph g) {
        this();
        this.m = g;
    }

    /**
     * Sets the graph to perform search on
     * @param g graph to perform search on
     */
    public final void setGraph(CGraph g) { m = g; }

    /**
     * Returns the result of the ring search.
     * @return an array of rings, and a ring is an array of int values which encodes the atom indexes in the ring
     * @see #getRingCount
     * @see #getBondIndexes
     */
    public final int[][] getRings() {
        fillRingIdx(ringIdxes, rings);
        return ringIdxes;
    }

    /**
     * Returns the number of rings found in a previous search.
     * @return number of rings found
     * @see #startRingSearch
     */
    public final int getRingsize() { return ringIdxes.length; }

    /**
     * Returns the number of rings found in a previous search.
     * @return number of rings found
     * @see #startRingSearch
     */
    public final int getRingCount() { return ringIdxes.length; }

    /**
     * Returns the bond indexes of the rings found.
     * The array has an element for each ring, which holds the indexes of the bonds in that ring.
     * @return array of bond indexes
     */
    public final int[][] getBondIndexes() { return ringBondIndexes; }

    /**
     * Returns an array that encodes the indexes of the bonds possibly in a ring.
     * @return array of ring bond indexes
     * @see #getBondSetInt
     */
    public final long[] getBondSet() { return ringBonds; }

    /**
     * Returns an array that encodes the indexes of the bonds possibly in a ring.
     * @return array of ring bond indexes
     * @see #getBondSet
     */
    public final int[] getBondSetInt() { return ringBondsInt; }

    /**
     * Initializes the spanning nodes which will be broadcasted the path from.
     */
    public final void networkInit() {
        // Messages are indexed by bond, so M and N need one row per bond. The arrays are reused
        // between searches and only reallocated when they become too small.
        int mnodes = m.getNodeCount();
         // Up-echelonized paths.
        nOfEchel = 0;
        // rings and upEchel both hold at most sSSRLength rows during the search, where sSSRLength
        // is the cyclomatic number.
        if (upEchel == null || sSSRLength > upEchel.length) {
            rings = new long[sSSRLength][];
            upEchel = new long[sSSRLength][];
        }
        if (N == null || mmessages > N.length) {
            N = new int[mmessages][2];
            M = new IMessage[mmessages][2];
        }
        ctab = m.getCtab();
        btab = m.getBtab();
        if (nodes == null || mnodes > nodes.length) {
            nodes = new INode[mnodes];
        }
        // The branches are to be cut.
        int[] noOfEdges = cutBranch();
        for (int i = 0; i < mnodes; i++) {
            if (noOfEdges[i] > 0) {
                int[] edges = ctab[i];
                int el = edges.length;
                if (nodes[i] == null) {
                    nodes[i] = new INode(el);
                }
                // For each neighbor:
                for (int j = 0; j < el; j++) {
                    int last = edges[j];
                    if (noOfEdges[last] > 0) {
                        // Seeds one path per ring bond and direction. The path starts at neighbour
                        // last, has visited last, and carries only the bond between i and last.
                        // send then moves it on from i.
                        IMessage msg = getNewPmessage(null, last, btab[i][last]);
                        nodes[i].addToSend(msg);
                    }
                }
            }
        }
    }

    /**
     * Performs a search for the smallest set of smallest or complete set of
     * smallest rings.
     * @param cssr if true then a Complete Set of Smallest Rings is created, otherwise
     * a Small Set of Smallest Rings
     * @see #getRings()
     * @see #setGraph
     */
    public final void startRingSearch(boolean cssr) {
        int mnodes = m.getNodeCount();
        mmessages = m.getEdgeCount();
        // Each step extends every path by one bond from both ends of a ring. A ring of size s is
        // therefore closed after about s/2 steps, so half of min(nodes, edges) plus one bounds the
        // loop.
        int maxSteps = (mnodes < mmessages ? mnodes : mmessages);
        maxSteps = (maxSteps / 2) + 1;
        int fragCount = m.findBasicFrags(SelectionMolecule.class).length;
        // Cyclomatic number E - V + fragments gives the size of the SSSR. For naphthalene it is 11
        // - 10 + 1 = 2.
        sSSRLength = mmessages - mnodes + fragCount;
        sSSRLength = sSSRLength > 0 ? sSSRLength : 0;
        boolean foundAllSSSR = false;
        ringsLength = 0;

        int step = 1;
        if (sSSRLength > 0) {
            networkInit();
            // Within one step, send must run on all nodes before any node receives. Otherwise a
            // path could advance two bonds in one step.
            while (ringsLength < sSSRLength && step < maxSteps) {
                for (int i = 0; i < mnodes; i++) {
                    send(i);
                }
                for (int i = 0; i < mnodes && !foundAllSSSR; i++) {
                    foundAllSSSR = receiveMerge(i);
                }
                for (int i = 0; i < mnodes && !foundAllSSSR; i++) {
                    foundAllSSSR = receiveNodeColl(i);
                }
                step++;
            }
            freeup();
            if (cssr && ringsLength > 0) {
                generateCSSRfromSSSR();
            }
        }
        // Only allocated here. getRings fills it lazily from rings by walking each bond set.
        ringIdxes = new int[ringsLength][];
    }

    /**
     * Sends out messages. Temporarily stores the created messages in the other neighbor's message queue.
     */
    final void send(int n) {
        INode nod = nodes[n];
        if (nod != null) {
            IMessage[] messages = nod.getSend();
            int[] connections = ctab[n];
            int ll = connections.length;
            for (int j = 0; j < ll; j++) {
                int nextNode = connections[j];
                if (nodes[nextNode] != null) {
                    for (int i = 0; i < nod.getSendSize(); i++) {
                        IMessage e = messages[i];
                        // Skips neighbours the path already visited, so a path never revisits a
                        // node.
                        if (!e.getLast().get(nextNode)) {
                            int bond = btab[n][nextNode];
                            // The copy comes from the pool. The node n is added to its visited
                            // set, and the traversed bond is added to its label.
                            IMessage newMessage = getNewPmessage(e, 0, 0);
                            newMessage.setLast(n);
                            newMessage.setMessage(bond);
                            nodes[nextNode].add(newMessage);
                        }
                    }
                }
            }
            // The originals are recycled only after every neighbour has received its copy.
            for (int i = 0; i < nod.getSendSize(); i++) {
                addToUnused(messages[i]);
            }
            nod.emptySendBuffer();
        }
    }

    /**
     * Receives messages. First the arrived packages are arranged into their
     * corresponding buffer in M. Afterwards merging of the buffers is
     * attempted. The path pair traversing a new edge is merged. Loops are
     * evaluated and added to the Smallest Set of Smallest Cycles.
     */
    final boolean receiveMerge(int n) {
        INode nod = nodes[n];
        if (nod != null) {
            IMessage[] messages = nod.getReceived();
            int recSize = nod.getReceivedSize();

            for (int i = 0; i < recSize; i++) {
                IMessage e = messages[i];
                int firstEdgeIdx = e.getFirstEdge();
                // Slot 0 or 1 records which end of the first bond the path started from. Two paths
                // that share a first bond but started from opposite ends, and meet at n, close a
                // ring through that bond.
                int firstNodeIdx = m.indexOf(
                            m.getEdge(firstEdgeIdx).getNode1()) == e.getFirst() ? 0 : 1;
                if (M[firstEdgeIdx][firstNodeIdx] == null) {
                    M[firstEdgeIdx][firstNodeIdx] = e;
                    N[firstEdgeIdx][firstNodeIdx] = i;
                } else {
                    M[firstEdgeIdx][firstNodeIdx].mergeLast(e.getLast());
                    // A second path with the same first bond and origin is redundant. Only its
                    // visited set is kept, merged into the first one.
                    addToUnused(e); // duplicate path
                    messages[i] = null;
                }
            }
            for (int i = 0; i < recSize; i++) {
                IMessage e = messages[i];
                if (e != null) {    // already joined
                    int firstEdgeIdx = e.getFirstEdge();
                    if (M[firstEdgeIdx][0] != null && M[firstEdgeIdx][1] != null) {
                        // On success the SSSR is complete and the search stops at once. The
                        // buffers are then reclaimed by freeup.
                        if (join(M[firstEdgeIdx][0], M[firstEdgeIdx][1])) {
                            return true;
                        }
                        addToUnused(M[firstEdgeIdx][0]);
                        addToUnused(M[firstEdgeIdx][1]);
                        // N holds the receive-buffer positions, so joined paths are removed and
                        // are not forwarded by receiveNodeColl.
                        messages[N[firstEdgeIdx][0]] = null;
                        messages[N[firstEdgeIdx][1]] = null;
                    }
                }
            }
            // M must be empty for the next node, because it is shared across nodes.
            for (int i = 0; i < mmessages; i++) {
                M[i][0] = null;
                M[i][1] = null;
            }
        }
        return false;
    }

    /**
     * Mixes together paths originating at the same node. It also searches for
     * loops and adds them to the Smallest Set of Smallest Cycles.
     */
    final boolean receiveNodeColl(int n) {
        INode nod = nodes[n];
        if (nod != null) {
            IMessage[] messages = nod.getReceived();
            int recSize = nod.getReceivedSize();
            boolean[] foundRing = new boolean[recSize];

            for (int i = 0; i < recSize; i++) {
                IMessage e1 = messages[i];
                if (e1 != null) {
                    int firstNodeIdx1 = e1.getFirst();
                    for (int j = i + 1; j < recSize; j++) {
                        IMessage e2 = messages[j];
                        if (e2 != null) {
                            int firstNodeIdx2 = e2.getFirst();
                            if (firstNodeIdx1 == firstNodeIdx2) {
                                if (join(e1, e2)) {
                                    return true;
                                }
                                foundRing[i] = true;
                                foundRing[j] = true;
                            }
                        }
                    }
                }
            }
            // Paths that closed a ring are dropped. The rest are forwarded in the next step.
            // addToUnused ignores the nulls left by receiveMerge.
            for (int i = 0; i < recSize; i++) {
                IMessage e = messages[i];
                if (e != null && !foundRing[i]) {
                    nod.addToSend(e);
                } else {
                    addToUnused(e);
                }
            }
            nod.emptyReceivedBuffer();
        }
        return false;
    }

    /**
     * Creates a cycle from two paths.
     * @param e1 a message
     * @param e2 a message
     * @return true if the created ring completed the Smallest Set of Smallest Cycles.
     */
    final boolean join(IMessage e1, IMessage e2) {
        // beer is the union of both labels and becomes the ring's bond set.
        long[] beer = new long[mmessages / 64 + 1];
        long[] t = new long[mmessages / 64 + 1];
        or(beer, e1.getLabel());
        or(beer, e2.getLabel());
        // (a|b)^a^b leaves exactly the bonds common to both paths. Apart from their own first
        // bonds, a shared bond means the two paths overlap, so no simple ring is formed.
        or(t, beer);
        xor(t, e1.getLabel());
        xor(t, e2.getLabel());
        clear(e1.getFirstEdge(), t);
        clear(e2.getFirstEdge(), t);
        if (!isZero(t)) {
            return false;
        }
        return addToRing(beer, t);
    }

    /**
     * Adds found ring to Smallest Set of Smallest Cycles
     * @return true if all rings of the set have been found
     */
    final boolean addToRing(long[] beer, long[] beerc) {
        // A duplicate bond set is rejected. A ring is accepted only if it is linearly independent
        // over GF(2) of the rings already found.
        if (!contains(beer, false)) {
            // gaussElim reduces its argument in place, so it gets the scratch copy beerc while
            // beer is kept as the ring.
            System.arraycopy(beer, 0, beerc, 0, beer.length);
            if (gaussElim(beerc)) {
                rings[ringsLength++] = beer;
                return ringsLength == sSSRLength;
            }
        }
        return false;
    }

    /**
     * Carries out gauss elimination on the matrix.
     * @return true if the element is independent of the rows already present and was added
     */
    final boolean gaussElim(long[] n) {
        if (nOfEchel == 0) {
            upEchel[nOfEchel++] = n;
            return true;
        }
        int firstSet = getFirstSetBitPosition(n);
        int actualSet;
        int prevSet = -1;
        for (int i = 0; i < nOfEchel; i++) {
            long[] actual = upEchel[i];
            actualSet = actualSet = getFirstSetBitPosition(actual);
            if (prevSet < firstSet && firstSet < actualSet) {
                System.arraycopy(upEchel, i, upEchel, i + 1, nOfEchel - i);
                // shift the following rows and insert the new one
                upEchel[i] = n;
                nOfEchel++;
                return true;
            } else {
                if (firstSet == actualSet) {
                    int nl = n.length;
                    for (int z = 0; z < nl; z++) {
                        n[z] ^= actual[z];
                    }
                    firstSet = getFirstSetBitPosition(n);
                }
            }
        }
        if (!isZero(n)) {
            upEchel[nOfEchel++] = n;
            return true;
        }
        return false;
    }

    /**
     * Searches for an element in the sssr.
     * @return true if found
     */
    final boolean contains(long[] elem, boolean cssr) {
        if (ringsLength == 0) {
            return false;
        }
        // In SSSR mode a full set counts as "contains", so no further ring is accepted.
        if (!cssr && ringsLength == sSSRLength) {
            return true;
        }
        int eleml = elem.length;
        for (int i = ringsLength - 1; i >= 0; i--) {
            long[] ring = rings[i];
            boolean equals = true;
            for (int j = 0; j < eleml && equals; j++) {
                if ((elem[j] ^ ring[j]) != 0) {
                    equals = false;
                }
            }
            if (equals) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an element to the unused queue.
     */
    final void addToUnused(IMessage e) {
        // The visited set is cleared before pooling. The label is reset later by
        // set(int,int,int,int).
        if (e != null) {
            e.clear();
            if (unused == null) {
                unused = new IMessage[4];
            } else if (unusedLength >= unused.length) {
                IMessage[] tmp = new IMessage[unused.length * 2];
                System.arraycopy(unused, 0, tmp, 0, unused.length);
                unused = tmp;
            }
            unused[unusedLength++] = e;
        }
    }

    /**
     * Gets a new PMessage from the unused queue or creates a new one.
     */
    final IMessage getNewPmessage(IMessage e, int n, int fe) {
        IMessage ne;
        if (unusedLength > 0) {
            ne = unused[--unusedLength];
            unused[unusedLength] = null;
            ne.set(n, n, fe, mmessages);
            if (e != null) {
                ne.set(e);
            }
        } else {
            ne = new IMessage(n, n, fe, mmessages);
            if (e != null) {
                ne.set(e);
            }
        }
        return ne;
    }

    /**
     * Removes and places all remaining messages in Nodes to Unused.
     */
    final void freeup() {
        // Clean the node buffers from messages.
        int mnodes = m.getNodeCount();
        for (int i = 0; i < mnodes; i++) {
            INode nod = nodes[i];
            if (nod != null) {
                IMessage[] messages = nod.getSend();
                for (int j = 0; j < nod.getSendSize(); j++) {
                    addToUnused(messages[j]);
                }
                nod.emptySendBuffer();
                messages = nod.getReceived();
                for (int j = 0; j < nod.getReceivedSize(); j++) {
                    addToUnused(messages[j]);
                }
                nod.emptyReceivedBuffer();
            }
        }
        for (int i = 0; i < mmessages; i++) {
            M[i][0] = null;
            M[i][1] = null;
        }
        // Cleaning Up-echelonized paths.
        for (int i = 0; i < nOfEchel; i++) {
            upEchel[i] = null;
        }
    }

    /**
     * Counts the edges of each node after cutting off the branches;
     * nodes that are not part of a ring system get 0.
     */
    final int[] cutBranch() {
        int mnodes = m.getNodeCount();
        int[] edgeCount = new int[mnodes];
        for (int i = 0; i < mnodes; i++) {
            edgeCount[i] = ctab[i].length;
        }
        boolean changed;
        // Repeatedly strips degree-1 nodes until none remain, which removes chains and side
        // branches. A count may drop to 0 or below. Only a positive count marks a ring node.
        do {
            changed = false;
            for (int i = 0; i < mnodes; i++) {
                if (edgeCount[i] == 1) {
                    int ll = ctab[i].length;
                    for (int j = 0; j < ll; j++) {
                        edgeCount[ctab[i][j]]--;
                    }
                    edgeCount[i] = 0;
                    changed = true;
                }
            }
        } while (changed);
        return edgeCount;
    }

    final void generateCSSRfromSSSR() {
        if (ringsLength < 2) {
            return;
        }
        MoleculeGraph rg = generateRingGraph(rings, ringsLength, mmessages);
        int bc = rg.getBondCount();
        for (int i = bc - 1; i >= 0; i--) {
            MolBond b = rg.getBond(i);
            // Keeps only links between rings that share at least two bonds (type 3). Rings sharing
            // one bond or none do not take part.
            if (b.getType() < 3) {
                rg.removeEdge(i);
            }
        }
        int ac = rg.getAtomCount();
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom a = rg.getAtom(i);
            if (a.getBondCount() == 0) {
                rg.removeNode(i);
            }
        }
        if (rg.getAtomCount() == 0) {
            return;
        }
        CGraph[] f = rg.findFrags(SelectionMolecule.class);
        int l = f.length;
        // for each ring system
        for (int i = 0; i < l; i++) {
            // Atom maps carry the ring indexes into rings, set in generateRingGraph.
            MoleculeGraph rsystem = (MoleculeGraph)f[i];
            int sl = rsystem.getAtomCount();
            int[] ridxes = new int[sl];
            for (int j = 0; j < sl; j++) {
                MolAtom a = rsystem.getAtom(j);
                ridxes[j] = a.getAtomMap(); // rings index
            }
            generateNewRing(ridxes);
        }
    }

    /**
     * Converts a SSSR array to a ring graph.
     * A ring graph's atoms represent the rings. Two rings sharing one bond are connected
     * by a bond of type 2, rings sharing more bonds by a bond of type 3.
     * @param rings the SSSR
     * @param ringsLength the number of rings
     * @param bondSize number of real bonds in the structure
     * @return the ring graph of the structure
     */
    final static MoleculeGraph generateRingGraph(long[][] rings, int ringsLength, int bondSize) {
        // Each ring becomes one atom, with its index stored in the atom map.
        MoleculeGraph ringGraph = new MoleculeGraph();
        for (int i = 0; i < ringsLength; i++) {
            MolAtom a = new MolAtom(6);
            a.setAtomMap(i);
            ringGraph.add(a);
        }
        long[] commonBondSet = new long[bondSize / 64 + 1];
        for (int i = 0; i < ringsLength; i++) {

            long[] set1 = rings[i];
            MolAtom a1 = ringGraph.getAtom(i);
            for (int j = i + 1; j < ringsLength; j++) {
                clear(commonBondSet);
                or(commonBondSet, set1);
                long[] set2 = rings[j];
                MolAtom a2 = ringGraph.getAtom(j);
                and(commonBondSet, set2);
                switch (cardinality(commonBondSet)) {
                case 0: break;
                case 1:
                    ringGraph.add(new MolBond(a1, a2, 2));
                    break;
                default: ringGraph.add(new MolBond(a1, a2, 3));
                }
            }
        }
        return ringGraph;
    }

    /**
     * Converts ringGraph to new rings and adds them to sssr.
     * The new rings generates a complete set of smallest rings.
     * @param ridxes indexes of rings that create bridged ring by xoring them
     */
    final void generateNewRing(int[] ridxes) {
        // walk through edges and collect those who are only once present
        long[] possibleEdges = new long[mmessages / 64 + 1];
        or(possibleEdges, rings[ridxes[0]]);
        int l = ridxes.length;
        for (int i = 1; i < l; i++) {
            xor(possibleEdges, rings[ridxes[i]]);
        }
        int newRingSize = cardinality(possibleEdges);
        int lastRingSize = cardinality(rings[ridxes[l - 1]]);
        // The candidate is only accepted when it is smaller than CAGELIMIT and no larger than the
        // last listed ring. For example, two 6-rings sharing 2 bonds give 8 bonds, which is
        // rejected.
        if (newRingSize < CAGELIMIT && newRingSize <= lastRingSize) {
            long[] r = new long[mmessages / 64 + 1];
            or(r, possibleEdges);
            // find an edge and go on
            int s = getFirstSetBitPosition(r) - 1;
            int a1 = m.indexOf(m.getEdge(s).getNode1());
            int a2;
            // Walks the candidate bond by bond, clearing each bond it follows. The candidate is
            // only added if the walk can continue through every bond.
            do {
                int j = 0;
                boolean found = false;
                do {
                    a2 = ctab[a1][j++];
                    int b = btab[a1][a2];
                    if (get(b, r)) {
                        clear(b, r);
                        found = true;
                    }
                    if (!found && j == ctab[a1].length) {
                        // cannot continue the path of the ring
                        return;
                    }
                } while (j < ctab[a1].length && !found);
                a1 = a2;
            } while (!isZero(r)); // while not found a complete ring
                // rings was sized to the SSSR, so it grows by one slot for each extra CSSR ring.
                if (ringsLength == rings.length) {
                    long[][] tmp = new long[rings.length + 1][];
                    System.arraycopy(rings, 0, tmp, 0, rings.length);
                    rings = tmp;
                }
                rings[ringsLength++] = possibleEdges;
        }
    }

    /**
     * Returns the number of bits set in x.
     * @param x array of 64 bit long values
     * @return number of bits set in x
     */
    private static int cardinality(long[] x) {
        int l = x.length;
        int c = 0;
        for (int i = 0; i < l; i++) {
            c += cardinality(x[i]);
        }
        return c;
    }

    /**
     * Returns the number of bits set in val.
     * @param val value
     * @return number of bits set in val
     */
    private static int cardinality(long val) {
        // Branch-free popcount that sums bits in 2-, 4- and 8-bit fields, then folds the bytes.
        // The result is 0..64.
        val -= (val & 0xaaaaaaaaaaaaaaaaL) >>> 1;
        val = (val & 0x3333333333333333L) + (val >>> 2 & 0x3333333333333333L);
        val = val + (val >>> 4) & 0x0f0f0f0f0f0f0f0fL;
        val += val >>> 8;
        val += val >>> 16;
        return ((int)val + (int)(val >>> 32)) & 0xff;
    }

    /**
     * Fills an array with atom indexes from the bit sets
     * @param ri the atom indexes
     * @param rOrig the bit sets for rings
     */
    final void fillRingIdx(int[][] ri, long[][] rOrig) {
        if (sSSRLength <= 0) {
            ringIdxes = new int[0][0];
            return;
        }
        // tmp needs one slot per atom, because a ring visits each atom at most once.
        int[] tmp = new int[ctab.length];
        for (int z = 0; z < ringsLength; z++) {
            long[] r = rOrig[z].clone();
            int nr = 0;
            int s = getFirstSetBitPosition(r) - 1;
            if (s > mmessages) {
                System.err.println("ERROR first set bit " + s);
            }
            // The walk starts at node1 of the lowest-indexed bond and follows set bonds, clearing
            // each one. Atoms are collected in ring order.
            int a1 = m.indexOf(m.getEdge(s).getNode1());
            int a2;
            boolean lostConn = false;
            do {
                int j = 0;
                boolean found = false;
                do {
                    a2 = ctab[a1][j++];
                    int b = btab[a1][a2];
                    if (get(b, r)) {
                        tmp[nr++] = a2;
                        clear(b, r);
                        found = true;
                    }
                    // If no unvisited ring bond leaves a1, the walk stops and the partial atom
                    // list is kept.
                    lostConn = !found && j == ctab[a1].length;
                } while (j < ctab[a1].length && !found);
                a1 = a2;
            } while (!isZero(r) && !lostConn);
            int[] tmp2 = new int[nr];
            System.arraycopy(tmp, 0, tmp2, 0, tmp2.length);
            ri[z] = tmp2;
        }
    }

    /**
     * Fills the ringBonds array
     */
    final void setBondSet() {
        ringBonds = new long[(m.getEdgeCount() / 64) + 1];
        int rbl = ringBonds.length;
        for (int z = 0; z < ringsLength; z++) {
            for (int i = 0; i < rbl; i++) {
                ringBonds[i] |= rings[z][i];
            }
        }
    }

    /**
     * Fills the ringBondsInt array
     */
    final void setBondSetInt() {
        ringBondsInt = new int[(m.getEdgeCount() / 32) + 1];
        int rbl = ringBondsInt.length;
        for (int z = 0; z < ringsLength; z++) {
            for (int i = 0; i < rbl; i++) {
                // The int word i is the high half (even i) or low half (odd i) of long word i/2.
                // This keeps the MSB-first order, so bond b is in int b/32 at bit 31-(b%32).
                long l = rings[z][i / 2];
                ringBondsInt[i] |= (i % 2 == 0) ? (int)(l >> 32) : (int)l;
            }
        }
    }

    /**
     * Creates an array that holds the bond indexes of each ring.
     */
    final void setBondIndexes() {
        ringBondIndexes = new int[ringsLength][];
        int ec = m.getEdgeCount();
        int[] tmp = new int[ec];
        for (int z = 0; z < ringsLength; z++) {
            int n = 0;
            for (int i = 0; i < ec; i++) {
                if (get(i, rings[z])) {
                    tmp[n++] = i;
                }
            }
            ringBondIndexes[z] = new int[n];
            System.arraycopy(tmp, 0, ringBondIndexes[z], 0, n);
        }
    }
    /*---------------------------------------------------------------
    Some methodes for performing operations on bitsets. ( & | ^ ~
    get set clear size))
    ---------------------------------------------------------------*/

    /**
     * Gets the index of the most significant set bit.
     */
    static final int getFirstSetBitPosition(long[] x) {
        int xl = x.length;
        for (int k = 0; k < xl; k++) {
            long bs = x[k];
            for (int i = 63; i >= 0; i--) {
                if ((bs & (1L << i)) != 0) {
                    return 64 - i + (k * 64);
                }
            }
        }
        return x.length * 64;
    }

    static final boolean isZero(long[] x) {
        int xl = x.length;
        for (int k = 0; k < xl; k++) {
            if (x[k] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bitsets here are MSB-first. Bond n is bit 63-(n%64) of word n/64, so bond 0 is the sign bit
     * of word 0.
     */
    static final boolean get(int n, long[] r) {
        return (r[n / 64] & (1L << (63 - (n % 64)))) != 0;
    }

    private static final void set(int n, long[] a) {
        a[n / 64] |= 1L << (63 - (n % 64));
    }

    static final void clear(int n, long[] s) {
        s[n / 64] &= ~(1L << (63 - (n % 64)));
    }

    /**
     * x and y must have at least as many words as x, because y is indexed by x's length.
     */
    static final void and(long[] x, long[] y) {
        int xl = x.length;
        for (int i = 0; i < xl; i++) {
            x[i] &= y[i];
        }
    }

    static final void or(long[] x, long[] y) {
        int xl = x.length;
        for (int i = 0; i < xl; i++) {
            x[i] |= y[i];
        }
    }

    static final void xor(long[] x, long[] y) {
        int xl = x.length;
        for (int i = 0; i < xl; i++) {
            x[i] ^= y[i];
        }
    }

    private static final void clear(long[] x) {
        int xl = x.length;
        for (int i = 0; i < xl; i++) {
            x[i] = 0;
        }
    }

    /**
     * A null method sets the graph from arg and runs an SSSR search. Bond-set queries always run a
     * fresh SSSR search first.
     */
    public Object callback(String method, Object arg) {
        if (method == null) {
            setGraph((CGraph)arg);
            startRingSearch(false);
            return null;
        }
        if (method.equals("setGraph")) {
            setGraph((CGraph)arg);
        } else if (method.equals("getGrinvCC")) {
            return new Long(grinvCC);
        } else if (method.equals("setGrinvCC")) {
            grinvCC = ((Long)arg).longValue();
        } else if (method.equals("findSSSR")) {
            startRingSearch(false);
            return getRings();
        } else if (method.equals("findCSSR")) {
            startRingSearch(true);
            return getRings();
        } else if (method.equals("getSSSRBondSetInt")) {
            startRingSearch(false);
            setBondSetInt();
            return getBondSetInt();
        } else if (method.equals("getSSSRBondSet")) {
            startRingSearch(false);
            setBondSet();
            return getBondSet();
        } else if (method.equals("getSSSRBondIndexes")) {
            startRingSearch(false);
            setBondIndexes();
            return getBondIndexes();
        }
        return null;
    }
}
