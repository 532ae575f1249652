package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ShortestPath;

/**
 * Sets the given property on the atoms of the shortest path between
 * the attachment points of R-group members.
 */
public class RgroupPathMarker {

    private ShortestPath shortestPath = new ShortestPath();

    /**
     * Marks the shortest paths in the members of every rgroup; processing
     * of an rgroup stops at the first member without both attachment points.
     * @param mol molecule or rgroup
     */
    public void markShortestPaths(Molecule mol, String prop) {
        if (!(mol instanceof RgMolecule))
            return;
        RgMolecule rgmol = (RgMolecule) mol;
        if (rgmol.getRgroupCount() == 0)
            return;
        for (int i=rgmol.getRgroupCount()-1; i>=0; --i) {
            for (int j=rgmol.getRgroupMemberCount(i)-1; j>=0; --j) {
                // Stops the current R-group at the first member lacking two attachment points;
                // later members of that group are left unmarked.
                if (!this.markShortestPath(rgmol.getRgroupMember(i, j), prop))
                    break;
            }
        }
    }

    /**
     * Looks for two atoms with attachment point. 
     * If both exist then the shortest
     * path between them will be marked.
     * 
     * @param member member to check and/or mark the shortest path between atoms
     *           with attachment point
     * @return <code>false</code> if member has no attachment point or has 
     *         only one
     * 
     */
    public boolean markShortestPath(Molecule member, String prop) {
        int a1 = -1;
        int a2 = -1;
        for (int i=member.getAtomCount()-1; i>=0; --i) {
            MolAtom atom = member.getAtom(i);
            switch (atom.getAttach()) {
                case 1:
                    a1 = i;
                    break;
                case 2:
                    a2 = i;
                    break;
                // Attachment type 3 means the same atom carries both points, so both indexes are
                // set to it.
                case 3:
                    a1 = i;
                    a2 = i;
                    break;
            }
            if (a1 != -1 && a2 != -1)
                break;
        }
        // both attachment points are needed
        if (a1 == -1 || a2 == -1) {
            return false;
        }
        // singly bound atom will be marked only
        if (a1 == a2) {
            member.getAtom(a1).setQProp(prop, 1);
            return true;
        }

        shortestPath.calculate(member);
        // The path array holds the minimum distance plus one atoms, e.g. distance 2 gives the two
        // ends and one atom between.
        final int[] path = new int[shortestPath.minDist(a1, a2)+1];
        final int count = shortestPath.getPath(a1, a2, path);
        for (int i=0; i<count; ++i) {
            member.getAtom(path[i]).setQProp(prop, 1);
        }
        return true;
    }



}
