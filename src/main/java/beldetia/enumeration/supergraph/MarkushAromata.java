package beldetia.enumeration.supergraph;

import beldetia.enumeration.RgroupPathMarker;
import beldetia.marvin.modules.FindAllRings;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Aromatizes a Markush structure. The root and the R-group members are aromatized one by one;
 * a root ring that closes through an R-atom whose members link its two attachment points may be
 * aromatic or not depending on the member chosen. The atoms of such a ring k (root ring atoms and
 * the attachment paths of the members) get the query property <code>AMBIG_RING</code>k, which the
 * supergraph reads as ambiguous aromaticity. Query properties are not written to molecule files:
 * {@link #saveRingProperties} stores them in a molecule property, and
 * {@link #loadRingProperties} restores them.
 */
public class MarkushAromata {

    private static final String BASE_RING_PROP = "AMBIG_RING";
    private static final String RING_PROPERTIES = "AMBIG_RING_PROPERTIES";
    /** Largest root ring checked. */
    private static final int MAX_RING_SIZE = 8;

    public void aromatize(Molecule mol) {
        mol.aromatize();
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rgmol = (RgMolecule) mol;
        Molecule root = rgmol.getRoot();
        FindAllRings far = new FindAllRings(root);
        far.startRingSearch(MAX_RING_SIZE, false, 0);
        int[][] rings = far.getRings();
        RgroupPathMarker marker = new RgroupPathMarker();
        int k = 0;
        for (int i = 0; i < rings.length; i++) {
            int[] ring = rings[i];
            String prop = BASE_RING_PROP + (k + 1);
            boolean marked = false;
            for (int j = 0; j < ring.length; j++) {
                MolAtom atom = root.getAtom(ring[j]);
                int rgIndex = atom.getAtno() == 115 ? rgmol.findRgroupIndex(atom.getRgroup()) : -1;
                for (int m = rgIndex == -1 ? -1 : rgmol.getRgroupMemberCount(rgIndex) - 1; m >= 0; --m) {
                    // only members linking both attachment points close the ring
                    marked |= marker.markShortestPath(rgmol.getRgroupMember(rgIndex, m), prop);
                }
            }
            if (marked) {
                ++k;
                for (int j = 0; j < ring.length; j++) {
                    root.getAtom(ring[j]).setQProp(prop, 1);
                }
            }
        }
    }

    /**
     * Stores the ambiguous ring query properties of the union atoms in a molecule property,
     * as "index:name name;..." with 0-based union atom indexes.
     */
    public static void saveRingProperties(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < union.getAtomCount(); i++) {
            Set names = union.getAtom(i).getQPropNameSet();
            if (names == null) {
                continue;
            }
            StringBuffer atom = new StringBuffer();
            for (Iterator it = names.iterator(); it.hasNext();) {
                String name = (String) it.next();
                if (name.startsWith(BASE_RING_PROP)) {
                    atom.append(atom.length() == 0 ? "" : " ").append(name);
                }
            }
            if (atom.length() > 0) {
                sb.append(sb.length() == 0 ? "" : ";").append(i).append(':').append(atom);
            }
        }
        mol.setProperty(RING_PROPERTIES, sb.length() == 0 ? null : sb.toString());
    }

    /**
     * Restores the ambiguous ring query properties stored by {@link #saveRingProperties}.
     */
    public static void loadRingProperties(Molecule mol) {
        String s = mol.getProperty(RING_PROPERTIES);
        if (s == null) {
            return;
        }
        MoleculeGraph union = mol.getGraphUnion();
        for (StringTokenizer atoms = new StringTokenizer(s, ";"); atoms.hasMoreTokens();) {
            String a = atoms.nextToken();
            int c = a.indexOf(':');
            MolAtom atom = union.getAtom(Integer.parseInt(a.substring(0, c)));
            for (StringTokenizer names = new StringTokenizer(a.substring(c + 1), " "); names.hasMoreTokens();) {
                atom.setQProp(names.nextToken(), 1);
            }
        }
    }
}
