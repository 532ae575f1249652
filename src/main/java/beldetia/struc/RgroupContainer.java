/*
 * Groups molecule graphs into numbered R-groups and applies graph operations across every member.
 * Three lists run in parallel by group index: rgroups holds each group's member graphs, rlogic its
 * logic word, whose low 15 bits are the group id, and rranges its occurrence range text. Every
 * method that adds or removes a group touches all three lists so the indexes stay aligned.
 * addRgroup keeps groups in ascending id order, and its insertion scan relies on that order. Most
 * other methods walk each group and member in turn, either delegating to the member graph or
 * searching for the member that holds a given node, edge or graph.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class RgroupContainer {
    /**
     * Bit layout of a logic word: bits 0-14 hold the group id, bit 15 is RG_ID2_FLAG, bits 16-30
     * hold a second 15-bit field (RG_ID2_MASK is 0x7fff0000), and bit 31 is RG_RESTH.
     */
    public static final int RG_ID_MASK = 0x7fff;
    public static final int RG_ID2_FLAG = 0x8000;
    public static final int RG_ID2_OFF = 16;
    public static final int RG_ID2_MASK = RG_ID_MASK << RG_ID2_OFF;
    public static final int RG_RESTH = 0x80000000;

    
    /**
     * Index i of each of these three lists describes the same group: rgroups entries are Lists of
     * MoleculeGraph, rlogic entries are Integers and rranges entries are Strings. Because they are
     * transient, default Java serialization skips them.
     */
    transient ArrayList rgroups; 
    transient ArrayList rlogic; 
                                
    transient ArrayList rranges; 

    public RgroupContainer() {
        rgroups = new ArrayList();
        rlogic = new ArrayList();
        rranges = new ArrayList();
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupMemberCount(int i) {
        return ((Collection)rgroups.get(i)).size();
    }

    public MoleculeGraph getRgroupMember(int i, int j) {
        return (MoleculeGraph)((List)rgroups.get(i)).get(j);
    }

    
    public int getRgroupId(int i) {
        // The id is the logic word's low 15 bits, so a stored value of 0x80000003 gives id 3.
        return ((Integer)rlogic.get(i)).intValue() & RG_ID_MASK;
    }
    
    /**
     * Linear scan over group ids that returns the first index with a matching id, or -1 when none
     * matches.
     */
    public int findRgroupIndex(int rgid) {
        for (int k = 0, n = getRgroupCount(); k < n; k++) {
            int id = getRgroupId(k);
            if (id == rgid) {
                return k;
            }
        }
        return -1;
    }
    
    /**
     * Adds member to the group whose id matches the low 15 bits of rlogic_value, creating that
     * group if it is absent, and returns the group's index. Since ids are kept ascending, the scan
     * stops at the first larger id and inserts there. Example with ids [1, 4]: id 4 joins index 1;
     * id 3 creates a group at index 1 and shifts id 4 to index 2; id 7 runs off the end and is
     * appended at index 2, which k already equals. When the group already exists, rlogic_value is
     * not stored, so its flag bits are dropped.
     */
    public int addRgroup(int rlogic_value, MoleculeGraph member) {
        List list = null;
        int rgid = rlogic_value & RG_ID_MASK;
        int k;
        for (k = 0; k < getRgroupCount(); k++) {
            int id = getRgroupId(k);
            if (id == rgid) {
                list = (List)rgroups.get(k);
                break;
            }
            if (id > rgid) {
                // A new group gets the full logic word and the default range ">0", inserted at the
                // same index in all three lists.
                rgroups.add(k, list = new ArrayList());
                rlogic.add(k, new Integer(rlogic_value));
                rranges.add(k, new String(">0"));
                break;
            }
        }
        // list is still null only when every existing id is smaller than rgid, or when there are
        // no groups.
        if (list == null) {
            rgroups.add(list = new ArrayList());
            rlogic.add(new Integer(rlogic_value));
            rranges.add(new String(">0"));
        }
        list.add(member);
        return k;
    }

    /**
     * Removes index k from all three lists together, so the later groups shift down in step.
     */
    void removeRgroup(int k) {
        rgroups.remove(k);
        rlogic.remove(k);
        rranges.remove(k);
    }

    public int getRlogic(int i) {
        return ((Integer)rlogic.get(i)).intValue();
    }

    /**
     * Replaces the whole word, id bits included; addRgroup expects the ids to stay ascending
     * across the list.
     */
    public void setRlogic(int i, int logic) {
        rlogic.set(i, new Integer(logic));
    }

    public String getRlogicRange(int i) {
        return (String)rranges.get(i);
    }

    
    /**
     * The normalized text from checkRlogicRange is what gets stored; if the check throws, the
     * stored range stays unchanged.
     */
    public void setRlogicRange(int index, String range)
        throws IllegalArgumentException {
        range = checkRlogicRange(index, range);
        rranges.set(index, range);
    }

    
    /**
     * Validates a comma-separated occurrence range and returns it rejoined with single commas and
     * with empty tokens dropped, so ",>0,,2-5" becomes ">0,2-5". Each token may use only < > - and
     * digits, may not start or end with '-', and after a leading < or > must parse as an integer
     * of zero or more. Tokens without a leading < or > get only the character and dash checks.
     */
    static String checkRlogicRange(int index, String range)
        throws IllegalArgumentException {
        // Stays true until the first token is appended, so commas are written only between kept
        // tokens.
        boolean flag = true;
        StringBuffer sbuf = new StringBuffer();
        
      word_iter:
        for (
             StringTokenizer st = new StringTokenizer(range, ",");
             st.hasMoreTokens();
             )
        {            
            String s = st.nextToken();
            if (s.length() == 0)
                continue;
            if (!flag)
                sbuf.append(',');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ("<>-0123456789".indexOf(c) < 0)
                    throw new IllegalArgumentException
                        ("Bad occurence range \"" + range + "\"," +
                         " character \"" + String.valueOf(c) +
                         "\" is not one of > < - 0 1 2 3 4 5 6 7 8 9 ,");
            }
                                    
            if (s.startsWith("-") || s.endsWith("-"))
                throw new IllegalArgumentException
                    ("Bad occurence range \"" + range + "\"," +
                     " \"-\" can only appear between" +
                     " two positive integers");
            if (s.startsWith(">") || s.startsWith("<")) {
                // A failed parse is mapped to -1 so it reaches the same error as a negative value;
                // ">-3" passes the dash checks but parses to -3 and is rejected.
                int x = -1;
                try {
                    x = Integer.parseInt(s.substring(1));
                }
                catch (NumberFormatException ex) {
                    x = -1;
                }
                if (x < 0)
                    throw new IllegalArgumentException
                        ("Bad occurence range \"" + range + "\"," +
                         " positive integer expected after " +
                         s.substring(0, 1));
            }
            
            sbuf.append(s);
            flag = false;
            continue word_iter;
            
        }
        
        return sbuf.toString();
    }

    /**
     * Drops all groups but leaves the member graphs themselves untouched; removeAll empties the
     * members first.
     */
    void clear() {
        rgroups.clear();
        rlogic.clear();
        rranges.clear();
    }

    public int rgroupIdOf(CNode node) {
        int i = rgroupIndexOf(node);
        return i >= 0 ? getRgroupId(i) : -1;
    }

    /**
     * Scans groups and members from last to first, so when the node is in several groups the
     * highest index is returned; the result is -1 when no member contains the node.
     */
    public int rgroupIndexOf(CNode node) {
        List mj_group = rgroups;
        for (int j = mj_group.size() - 1; j >= 0; j--) {
            List group = (List)mj_group.get(j);
            for (int k = group.size() - 1; k >= 0; k--) {
                CGraph m = (CGraph)group.get(k);
                if (m.contains(node))
                    return j;
            }
        }
        return -1;
    }

    /**
     * Packs the group index into the upper 32 bits and the member index into the lower 32 bits, so
     * group 2, member 5 gives 0x0000000200000005; -1 means not found. getRgroupIndex and
     * getRgroupMemberIndex unpack the value.
     */
    public long getRgroupMemberID(CNode node) {        
        List mj_group = rgroups;
        if (mj_group != null) {
            for (int j = mj_group.size() - 1; j >= 0; j--) {
                List group = (List)mj_group.get(j);
                for (int k = group.size() - 1; k >= 0; k--) {
                    CGraph m = (CGraph)group.get(k);
                    if (m != null && m.contains(node))
                        return  ((long)j) << 32 | (long)k;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the upper 32 bits of a packed id, or -1 for the not-found value.
     */
    static int getRgroupIndex(long id) {
        return id != -1 ? (int) (id >> 32 & 0xffffffff) : -1;
    }

    static int getRgroupMemberIndex(long id) {
        return id != -1 ? (int) (id & 0xffffffff) : -1;
    }

    void setDim(int dim) {
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++)
                getRgroupMember(i, j).setDim(dim);
    }

    /**
     * Returns true when there are no members at all.
     */
    public boolean isAbsStereo() {
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++)
                if (!getRgroupMember(i, j).isAbsStereo())
                    return false;
        return true;
    }

    public void setAbsStereo(boolean absStereo) {
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; ++j) {
                getRgroupMember(i, j).setAbsStereo(absStereo);
            }
        }
    }

    public boolean contains(CNode node) {
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                MoleculeGraph m = getRgroupMember(i, j);
                if (m.contains(node))
                    return true;
            }
        return false;
    }
    
    public boolean contains(CEdge edge) {
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                MoleculeGraph m = getRgroupMember(i, j);
                if (m.contains(edge))
                    return true;
            }
        return false;
    }
    
    public boolean hasAtomSet() {
        for (int i = 0, n = getRgroupCount(); i < n; i++) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; j++) {
                MoleculeGraph rg = getRgroupMember(i, j);
                if (rg.hasAtomSet())
                    return true;
            }
        }
        return false;
    }
    
    public boolean hasBondSet() {
        for (int i = 0, n = getRgroupCount(); i < n; i++) {
            for (int j = 0, m = getRgroupMemberCount(i); j < m; j++) {
                MoleculeGraph rg = getRgroupMember(i, j);
                if (rg.hasBondSet())
                    return true;
            }
        }
        return false;
    }

    /**
     * Every member is asked to drop the edge, not only the member that contains it.
     */
    void removeEdge(CEdge edge, int cleanupFlags) {
        List mj_group = rgroups;
        for (int j = mj_group.size() - 1; j >= 0; j--) {
            List group = (List)mj_group.get(j);
            for (int k = 0; k < group.size(); k++) {
                CGraph m = (CGraph)group.get(k);
                m.removeEdge(edge, cleanupFlags);
            }
        }
    }

    /**
     * Each member's connection table is reset after its edges are removed.
     */
    void removeAllEdges() { 
        for (int j = 0; j < rgroups.size(); j++) {
            List group = (List)rgroups.get(j);
            for (int k = 0; k < group.size(); k++) {
                CGraph m = (CGraph)group.get(k);
                m.removeAllEdges();
                m.resetCtab();
            }
        }
    }

    /**
     * Empties every member graph and its member list before clear() drops the groups, logic words
     * and ranges.
     */
    void removeAll() { 
        for (int j = 0; j < rgroups.size(); j++) {
            List group = (List)rgroups.get(j);
            for (int k = 0; k < group.size(); k++) {
                CGraph m = (CGraph)group.get(k);
                m.removeAll();
                m.resetCtab();
            }
            group.clear();
        }
        clear();
    }

    void replaceEdge(CEdge oldEdge, CEdge newEdge) {
        List mj_group = rgroups;
        for (int j = mj_group.size() - 1; j >= 0; j--) {
            List group = (List)mj_group.get(j);
            for (int k = 0; k < group.size(); k++) {
                CGraph m = (CGraph)group.get(k);
                m.replaceEdge(oldEdge, newEdge);
            }
        }
    }

    void regenEdges() {
        for (int j = 0; j < rgroups.size(); j++) {
            List group = (List)rgroups.get(j);
            for (int k = 0; k < group.size(); k++) {
                CGraph m = (CGraph)group.get(k);
                m.regenEdges();
            }
        }
    }

    void sortEdgesAccordingTo(CEdge[] order) {
        for (int j = 0; j < rgroups.size(); j++) {
            List group = (List)rgroups.get(j);
            for (int k = 0; k < group.size(); k++) {
                CGraph m = (CGraph)group.get(k);
                m.sortEdgesAccordingTo(order);
            }
        }
    }

    /**
     * Only members that are Molecule instances are moved; members of other types are skipped.
     */
    public void setLocation(DPoint3 location) {
        for (int j = 0; j < rgroups.size(); j++) {
            List group = (List)rgroups.get(j);
            for (int k = 0; k < group.size(); k++) {
                Object m = group.get(k);
                if (m instanceof Molecule)
                    ((MoleculeGraph)m).setLocation(location);
            }
        }
    }

    /**
     * Returns the first member, in group and member order, that contains the node, or null.
     */
    MoleculeGraph whichRgroupContains(CNode node) {
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                MoleculeGraph rg = getRgroupMember(i, j);
                if (rg.contains(node))
                    return rg;
            }
        return null;
    }
    
    MoleculeGraph whichRgroupContains(CEdge edge) {
        for (int i = 0; i < getRgroupCount(); i++)
            for (int j = 0; j < getRgroupMemberCount(i); j++) {
                MoleculeGraph rg = getRgroupMember(i, j);
                if (rg.contains(edge))
                    return rg;
            }
        return null;
    }
    
    /**
     * Matches the graph by reference, not by equals, and returns the id of its group, or -1.
     */
    int getRgroupId(CGraph graph) {
        for (int i = 0, n = getRgroupCount(); i < n; i++) {
            List list = (List)rgroups.get(i);
            for (int j = 0; j < list.size(); j++)
                if (list.get(j) == graph)
                    return getRgroupId(i);
        }
        return -1;
    }

    /**
     * Returns the first member of group rgid that shares at least one node with m, or null when
     * the group is absent or no member overlaps.
     */
    MoleculeGraph findRgroupMemberFor(MoleculeGraph m, int rgid) {
        int i = findRgroupIndex(rgid);
        if (i >= 0) {
            for (int j = 0, n = getRgroupMemberCount(i); j < n; j++) {
                MoleculeGraph rg = getRgroupMember(i, j);
                for (int k = 0, l = m.getNodeCount(); k < l; k++) {
                    if (rg.contains(m.getNode(k)))
                        return rg;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true when some member has at least one node and all of its nodes are in set; a
     * member with no nodes never matches.
     */
    boolean hasRgroupContainedBy(Set set) {
        ArrayList rglist = new ArrayList();
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            List list = (List)rgroups.get(i);
            for (int j = list.size() - 1; j >= 0; --j) {
                MoleculeGraph rg = (MoleculeGraph)list.get(j);
                boolean found = rg.getNodeCount() > 0;
                for (int k = 0; k < rg.getNodeCount() && found; ++k) {
                    if (!set.contains(rg.getNode(k))) {
                        found = false;
                    }
                }
                if (found) {
                    return true;
                }                
            }
        }
        return false;
    }

    /**
     * Removes, through each list's iterator, every member whose nodes are all in set (members with
     * no nodes excluded), and returns an iterator over the removed members. A group emptied this
     * way keeps its place, logic word and range.
     */
    Iterator removeRgroupsConsistingOf(Set set) {
        ArrayList rglist = new ArrayList();
        for (int i = 0, n = getRgroupCount(); i < n; ++i) {
            List list = (List)rgroups.get(i);
            for (Iterator mit = list.iterator(); mit.hasNext(); ) {
                MoleculeGraph rg = (MoleculeGraph)mit.next();
                boolean found = rg.getNodeCount() > 0;
                for (int k = 0; k < rg.getNodeCount() && found; ++k) {
                    if (!set.contains(rg.getNode(k))) {
                        found = false;
                    }
                }
                
                if (found) {
                    rglist.add(rg);
                    mit.remove();
                }                
            }
        }
        return rglist.iterator();
    }

    /**
     * Removes the node from every member. A member left with no nodes is dropped from its group
     * and passed to rgmol for cleanup, and a group left with no members is removed from all three
     * lists. Both loops run backward, so removals never shift entries that are still to be
     * visited.
     */
    void removeNode(CNode node, int cleanupFlags, RgMoleculeGraphIface rgmol) {
        List mj_group = rgroups;
        for (int j = mj_group.size() - 1; j >= 0; j--) {
            List group = (List)mj_group.get(j);
            for (int k = group.size() - 1; k >= 0; k--) {
                MoleculeGraph m = (MoleculeGraph)group.get(k);
                m.removeNode(node, cleanupFlags);
                if (m.getNodeCount() == 0) {
                    // The member is removed only if index k still holds m after the calls above.
                    if (k < group.size() && m == group.get(k)) {
                        group.remove(k);
                        rgmol.cleanupRemovedRgroupMember(m, cleanupFlags);
                    }
                }
            }
            if (group.size() == 0) {
                // Same check for the group: index j must still hold this list before removeRgroup
                // drops it.
                if (j < rgroups.size() && group == rgroups.get(j)) {
                    removeRgroup(j);
                }
            }
        }
    }

    void transform(CTransform3D transformation, boolean incg) {
        for (int i = 0; i < rgroups.size(); i++) {
            List group = (List)rgroups.get(i);
            for (int j = 0; j < group.size(); j++) {
                MoleculeGraph g = (MoleculeGraph)group.get(j);
                g.transform(transformation, incg);
            }
        }
    }

    void implicitizeHydrogens(int flags, MolAtom[] atoms) {
        for (int i = 0, n = getRgroupCount(); i < n; i++)
            for (int j = 0, m = getRgroupMemberCount(i); j < m; j++)
            {
                MoleculeGraph member = getRgroupMember(i, j);
                member.implicitizeHydrogens(flags, atoms, false);
            }
    }
}
