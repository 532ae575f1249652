package beldetia.drugdesign.fragment;

import beldetia.reaction.FragmenterConfig;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.IntVector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * This is a (lightweight) container for reaction-based connection types. It
 * does nothing but represent connection types and compatibilities between
 * them.
 *
 * It reads the connection types out of the reaction templates of a
 * FragmenterConfig.
 *
 * Connection types are identified by a reaction number that is used as
 * an index into the reactions stored within FragmenterConfig, together with
 * the map number of the connecting atom. The name attribute is only a hint
 * to the user.
 */
public class FragmentConnectionTypes
{
    /**
     * Represents a connection used in a reaction template. reactionNo is the
     * index of the reaction that contains this connection, map is the
     * reactant map number stored in the reaction template.
     */

    public static class FCTRecord
    {

        /** string for human-readable connection-name (for debugging) */
        private String name;

        private int reactionNo;

        private int map;


        /**
         * Vector of FCTRecord
         */
        private Vector compatibleConnectionTypes;
        private IntVector bondOrder;


        private int index;

        public FCTRecord(String name, int reactionNo, int map, int index)
        {

            compatibleConnectionTypes = new Vector();
            bondOrder = new IntVector();
            this.index = -1;
            this.name = name;
            this.reactionNo = reactionNo;
            this.map = map;

            this.index = index;
        }

        public String getName()
        {
            return name;
        }

        public int getReactionNo()
        {
            return reactionNo;
        }

        public int getMap()
        {
            return map;
        }

        public void addCompatibleConnection(FCTRecord c, int bondOrder)
        {
            compatibleConnectionTypes.addElement(c);
            this.bondOrder.addElement(bondOrder);
        }

        public Vector getCompatibleConnectionTypes()
        {
            return compatibleConnectionTypes;
        }

        public IntVector getCompatibleBondOrders()
        {
            return bondOrder;
        }

        public int getIndex()
        {
            return index;
        }

        public String toString()
        {
            return new StringBuilder().append("FCTRecord{").append("name='").append(name).append("'").append("}").toString();
        }

    }

    /**
     * map2type is indexed by atom map number, so map numbers must be below 1024, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static int MAXMAPS = 1024;

    private Vector types;

    public FragmentConnectionTypes(File cfgFile) throws IOException
    {
        this(new FragmenterConfig(cfgFile));
    }

    public FragmentConnectionTypes(FragmenterConfig fragcfg) throws IOException
    {
        types = new Vector();

        RxnMolecule[] rfv = fragcfg.getReactions();
        String[] rids = fragcfg.getReactionIDs();

        ArrayList blist = new ArrayList();
        // This array is reused for every reaction and is reset for each one below.
        int[] map2type = new int[MAXMAPS];
        for (int i = 0; i < rfv.length; i++)
        {
            boolean duplicate = false;
            // Reactions with an ID already seen are skipped
            for (int j = i - 1; j >= 0; j--)
            {
                if (rids[i].equals(rids[j]))
                {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate)
            {
                // reactant bonds not present in any product are remembered
                blist.clear();
                // Map numbers are local to a reaction, so the types assigned for the previous
                // reaction must not carry over.
                Arrays.fill(map2type, -1);
                // Only the first reactant of each reaction is examined.
                Molecule reactant = rfv[i].getReactant(0);
                // Take note of bonds in reactant with mapped atoms
                for (int j = reactant.getBondCount() - 1; j >= 0; j--)
                {
                    final MolBond bond = reactant.getBond(j);
                    final int m1 = bond.getAtom1().getAtomMap();
                    final int m2 = bond.getAtom2().getAtomMap();
                    // A bond with an unmapped end (map 0) cannot be traced into the products, so
                    // it is ignored.
                    if ((m1 == 0) || (m2 == 0))
                        continue;

                    boolean stored = false;
                    for (int t = blist.size() - 1; t >= 0; t--)
                    {
                        int[] p = (int[]) blist.get(t);
                        // Bonds are keyed by their unordered map pair, so 3-5 and 5-3 count as the
                        // same bond.
                        if (((p[0] == m1) && (p[1] == m2)) || ((p[0] == m2) && (p[1] == m1)))
                        {
                            // Bond already noted
                            stored = true;
                            break;
                        }
                    }
                    if (!stored)
                        blist.add(new int[]{m1, m2, bond.getType()});
                }
                // Delete bonds from blist that are present both in the
                // reactant and a product
                for (int k = rfv[i].getProductCount() - 1; k >= 0; k--)
                {
                    Molecule product = rfv[i].getProduct(k);
                    for (int j = product.getBondCount() - 1; j >= 0; j--)
                    {
                        final MolBond bond = product.getBond(j);
                        final int m1 = bond.getAtom1().getAtomMap();
                        final int m2 = bond.getAtom2().getAtomMap();
                        if ((m1 == 0) || (m2 == 0))
                            continue;
                        // Take note of bond where both atoms are mapped
                        for (int t = blist.size() - 1; t >= 0; t--)
                        {
                            int[] p = (int[]) blist.get(t);
                            if (((p[0] == m1) && (p[1] == m2)) || ((p[0] == m2) && (p[1] == m1)))
                            {
                                // Since blist holds no duplicate pairs, removing one match per
                                // product bond is enough.
                                blist.remove(t);
                                break;
                            }
                        }
                    }
                }
                // What is left in blist are the bonds cut by the reaction,
                // so their mapped atoms get mutually compatible connection types.
                for (int t = blist.size() - 1; t >= 0; t--)
                {
                    int[] p = (int[]) blist.get(t);
                    final int m1 = p[0];
                    final int m2 = p[1];
                    final int btype = p[2];
                    // Each map gets at most one type per reaction, so a map atom cut in several
                    // bonds shares one type. For example, reaction ID "R1" with map 3 gives the
                    // name "R1:3".
                    if (map2type[m1] == -1)
                        map2type[m1] = addType(rids[i] + ":" + m1, i, m1);
                    if (map2type[m2] == -1)
                        map2type[m2] = addType(rids[i] + ":" + m2, i, m2);
                    // Compatibility is recorded in both directions, along with the bond type of
                    // the cut bond.
                    addCompatibleConnection(map2type[m1], map2type[m2], btype);
                }
            }
        }
    }

    public int addType(String name, int reactionNo, int map)
    {
        FCTRecord fctr;

        // The new record's index equals its position in types, which is also the value returned.
        fctr = new FCTRecord(name, reactionNo, map, types.size());
        types.addElement(fctr);
        return types.size() - 1;
    }

    public int addCompatibleConnection(int type1, int type2, int bondType)
    {
        FCTRecord fct1, fct2;

        fct1 = (FCTRecord) types.elementAt(type1);
        fct2 = (FCTRecord) types.elementAt(type2);
        fct1.addCompatibleConnection(fct2, bondType);
        // Checking for the same record keeps a type compatible with itself from being listed twice
        // in its own list.
        if (fct2 != fct1)
            fct2.addCompatibleConnection(fct1, bondType);
        // This is the position of the new entry in type1's compatible list and bond order list.
        return fct1.compatibleConnectionTypes.size() - 1;
    }

    /**
     * @param i connection type
     * @return name of connection type (human readable)
     */

    public String getName(int i)
    {
        FCTRecord fctr;

        fctr = (FCTRecord) this.types.elementAt(i);
        return fctr.getName();
    }

    /**
     * @param i connection type
     * @return reactionNo as an index into the reactions of FragmenterConfig
     */

    public int getReactionNo(int i)
    {
        FCTRecord fctr;

        fctr = (FCTRecord) this.types.elementAt(i);
        return fctr.getReactionNo();
    }

    /**
     * @param i connection type
     * @return map ("name" of connection used in reaction)
     */

    public int getMap(int i)
    {
        FCTRecord fctr;

        fctr = (FCTRecord) this.types.elementAt(i);
        return fctr.getMap();
    }

    /**
     * @param i connection type
     * @return Vector of 0 or more FCTRecords compatible with the given
     *         connection type.
     */

    public Vector getCompatibleConnectionTypes(int i)
    {
        FCTRecord fctr;

        fctr = (FCTRecord) this.types.elementAt(i);
        return fctr.getCompatibleConnectionTypes();
    }

    /**
     * @param i connection type
     * @return IntVector of the same length as the
     * vector returned by getCompatibleConnectionTypes(i),
     * holding the bond order of each compatible connection
     */

    public IntVector getBondOrders(int i)
    {
        FCTRecord fctr;

        fctr = (FCTRecord) this.types.elementAt(i);
        // This list runs parallel to the compatible types list: entry k is the bond order for
        // compatible type k.
        return fctr.bondOrder;
    }

    public int getCount()
    {
        return this.types.size();
    }

    /**
     * Searches the connection type corresponding to that from a reaction whose
     * name and map number match the given values.
     *
     * @param reactionName - name of reaction to search for
     * @param reactionMap  - map number of connection type to find
     * @return the first connection type whose name starts with reactionName
     * followed by ':' and whose map is equal to reactionMap. Returns -1 if not found.
     */

    public int searchTypeIndex(String reactionName, int reactionMap)
    {
        String s;
        FCTRecord fctr;
        int j;

        j = reactionName.length();
        for (int i = 0; i < types.size(); i++)
        {
            fctr = (FCTRecord) types.elementAt(i);
            s = fctr.getName();
            // Checking for ':' right after the prefix keeps "R1" from matching names of reaction
            // "R10". The && order makes startsWith guard the charAt call.
            if ((reactionMap == fctr.getMap()) && s.startsWith(reactionName) && (s.charAt(j) == ':'))
            {
                return i;
            }
        }
        return -1;
    }

    public FCTRecord searchType(String reactionName, int reactionMap)
    {
        int i;

        i = searchTypeIndex(reactionName, reactionMap);
        // Returns null when no type matches.
        return (FCTRecord) (i == -1 ? null : types.elementAt(i));
    }

    public String toString()
    {
        FCTRecord fctr;
        StringBuffer s;

        s = new StringBuffer();
        s.append("Rno");
        s.append("\tRname        \t");
        s.append("Rmap");
        s.append("\t");
        s.append("Ctypes");
        s.append("\t");
        s.append("Btypes");
        for (int i = 0; i < types.size(); i++)
        {
            fctr = (FCTRecord) types.elementAt(i);
            s.append("\n");
            s.append(fctr.getReactionNo() +
                    "\t" + fctr.getName() + " \t" + fctr.getMap() +
                    "\t");
            if (fctr.getCompatibleConnectionTypes().size() != 0)
            {
                for (int j = 0; j < this.getCompatibleConnectionTypes(i).size(); j++)
                {
                    if (j > 0)
                        s.append(";");
                    FCTRecord compF = (FCTRecord) this.getCompatibleConnectionTypes(i).elementAt(j);
                    s.append(compF.getName());
                    s.append("(" + this.getBondOrders(i).elementAt(j) + ")");
                }
            }
            s.append("\t");
        }
        return new String(s);
    }
}
