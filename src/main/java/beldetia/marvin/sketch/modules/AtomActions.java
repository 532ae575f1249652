/*
 * Removes an atom from the edited molecule and adds a new branch atom to an existing one, for a
 * molecule editor that reaches this class through the callback. The "init" call stores the editor;
 * "remove" and "branch" then use it under the molecule's lock. Removal also re-lays out the
 * terminal ligands of a lone neighbour and splits reaction components that fall apart. Branching
 * either commits a new atom directly, placing it in 3D through a loaded coordinate module or in 2D
 * by free-angle search, or hands a two-atom fragment to the editor for ongoing bond or chain
 * drawing.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MolJoin;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.math.discrete.CombinationIterator;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

public class AtomActions implements CallbackIface {
    /**
     * Null until an "init" callback arrives; every other path dereferences it, so "init" must come
     * first.
     */
    private MolEditor medit = null;

    /**
     * Returns Boolean.TRUE for "remove", an Integer of 1 or 0 from branch for "branch", and null
     * for "init" or any other name.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            medit = (MolEditor) arg;
        } else if (method.equals("remove")) {
            removeAtom((MolAtom) arg);
            return Boolean.TRUE;
        } else if (method.equals("branch")) {
            return new Integer(branch((MolAtom) arg));
        }
        return null;
    }

    private void removeAtom(MolAtom atom) {
        MDocument doc = medit.getDocument();
        Molecule mol = medit.getMol();
        
        synchronized (mol.getLock()) {

        // Find the reaction component of the atom
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        // Stays null unless the atom belongs to a reaction component made of a single fragment;
        // only such a component is split after the removal.
        Molecule rxncomp = null;
        long rxnid = -1;
        // A component ID of -1 means the atom is in no reaction component, so nothing is split
        // later.
        if (rxn != null && (rxnid = rxn.getComponentID(atom)) != -1) {
            rxncomp = rxn.getComponent(rxnid);
            // If the reaction component has more than one part, after 
            // removing the atom the comp. will still be there, so do not delete.
            if (rxncomp.getFragCount() > 1) rxncomp = null;
        }

        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        // The atom is dropped from the selection graph before the document removes it.
        sel.removeNode(atom);

        // The sole neighbour is read before removal because the bond is gone afterwards;
        // cleanLigands then spreads that neighbour's terminal ligands around it again.
        if (atom.getBondCount() == 1) {
            MolAtom aa = (MolAtom) atom.getLigand(0);
            doc.removeAtom(atom);
            cleanLigands(aa);
        } else {
            doc.removeAtom(atom);
        }

        // Split the remaining parts of the reaction component
        if (rxncomp != null) {
            // The ID is looked up again from the component itself, and -1 skips the split.
            long id = rxn.getComponentID(rxncomp);
            if (id != -1) rxn.splitDisconnectedComponent(id);
        }

        medit.restoreNonReactionIfPossible();

        // Once the last atom is gone, the view transform is reset.
        if (medit.isEmpty())
            medit.setIdentityTransform();
        }
    }

    /**
     * Returns 1 when a new atom was committed or the editor finished bond drawing, and 0 when the
     * atom is not branchable or drawing did not end.
     */
    private int branch(MolAtom atom) {
      Molecule mol = medit.getMol();
      Molecule piece = medit.getPiece();
      
      synchronized (mol.getLock()) {
        atom.getImplicitHcount();
        int nb = atom.getBondCount();
        boolean branchable = medit.isBranchable(atom);
        if (!branchable) {
            return 0;
        }

        double dx, dy, dz;
        dx = dy = dz = 0;
        // Offsets shorter than this count as zero length, so no direction can be taken from them.
        double eps = 0.0154;

        MolAtom newAtom = null;

        // The new element defaults to atomic number 6 unless the current piece is a single atom.
        int atno = piece != null && piece.isAtom() ? piece.getAtom(0).getAtno() : 6;
        double blen = beldetia.struc.MolBond.desiredLength(atom.getAtno(), atno, 1, medit.getMolDim());

        boolean done = false;

        boolean broken = false;
        // Bond types 0, 5 and 6 count as order 1 and type 7 as order 2 before the orders are
        // compared.
        if (nb == 1) {
            int atno0 = atom.getAtno();
            int type0 = atom.getBond(0).getType();
            // -1 when the piece is not a bond; it stays -1 after normalising, so broken becomes
            // false.
            int type1 = piece != null && piece.isBond() ? piece.getBond(0).getType() : -1;

            type0 = (type0 == 6 || type0 == 5 || type0 == 0) ? 1
                    : type0 == 7 ? 2 : type0;
            type1 = (type1 == 6 || type1 == 5 || type1 == 0) ? 1
                    : type1 == 7 ? 2 : type1;

            // Example: an existing single bond (1) with a double-bond piece (2) gives a product of
            // 2, so broken is true. Two double bonds are broken only when the atom's atomic number
            // is not 6, 14, 32, 50 or 82.
            broken = type1 > 0
                    && ((type0 * type1 == 1) || (type0 * type1 == 2) || (type0 == type1
                            && type1 == 2 && atno0 != 6 && atno0 != 14 && atno0 != 32 && atno0 != 50 && atno0 != 82));
        }

        // A broken chain gets its position from chain and ends in the fragment path, because done
        // is set.
        if (broken) {
            newAtom = chain(atom);
            done = true;
        } else if (nb == 0) {
            // An isolated atom gets its new neighbour one bond length along +x.
            dx = blen;
            done = true;
        } else if (nb == 1) {

            // Runs once, because nb is 1. Example: atom at (0,0,0), ligand at (1.54,0,0), blen
            // 1.54 gives r 1.54, q -1 and a new atom at (-1.54,0,0), opposite the ligand.
            for (int i = 0; i < nb; i++) {
                MolAtom ligand = (MolAtom) atom.getLigand(i);
                dx += ligand.getX();
                dy += ligand.getY();
                dz += ligand.getZ();
            }

            dx = dx / nb - atom.getX();
            dy = dy / nb - atom.getY();
            dz = dz / nb - atom.getZ();

            double r = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // If the ligand sits on the atom, done stays false and the atom is committed with the
            // near-zero offset, then laid out by branch3D or detAngles.
            if (r >= eps) {
                double q = -blen / r;
                dx *= q;
                dy *= q;
                dz *= q;
                done = true;
            }
        }

        // Reached for atoms with two or more bonds, or for the coincident case above; offsets are
        // then zero or tiny, and the real position comes later.
        if (!done) {
            if (piece != null && piece.isAtom()) {
                newAtom = (MolAtom) piece.getAtom(0).clone();
            } else {
                newAtom = new MolAtom(6);
            }

            newAtom.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
            boolean coords3d = false;
            MolBond newBond = medit.getLastBond(atom, newAtom);

            // place branch atoms in 3D
            if (mol.getDim() == 3 || medit.isTransform3D()) {
                coords3d = branch3D(mol, atom, newAtom, newBond, blen);
            }
            mol.add(newAtom);
            mol.add(newBond);
            
            // Adding a bond of non-zero type clears the "anyBondsFromCoords" property.
            if (newBond.getType() != 0)
                mol.setProperty("anyBondsFromCoords", null);

            newAtom.valenceCheck();
            atom.valenceCheck();

            if (!coords3d)
                detAngles(atom);
            // Clears any pending fragment and drawing state, because the atom has already been
            // committed.
            medit.clearCurfrag();
            medit.setCurfragJoin(null);
            medit.bondrawMode = false;

            // when branching from 3D
            if (medit.isTransform3D())
                mol.setDim(3);
            medit.historize();
            return 1;
        } else {
            // A fresh atom with atomic number 0 at the same place stands in for the real atom, so
            // the real one is not added to the fragment molecule.
            atom = new MolAtom(0, atom.getX(), atom.getY(), atom.getZ());
            if (newAtom == null && piece != null && piece.isAtom()) {
                newAtom = (MolAtom) piece.getAtom(0).clone();
                newAtom.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
            }

            if (newAtom == null)
                newAtom = new MolAtom(0, atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);

            // The two-atom molecule becomes both the current fragment and the flying bond, with
            // the pointer origin at the new end, so the editor can continue drawing from there.
            Molecule mcf = new Molecule(null, medit.getLastBond(atom, newAtom));
            mcf.add(atom);
            mcf.add(newAtom);
            medit.setCurfrag(new MDocument(mcf));
            medit.flyingBondMol = (MoleculeGraph) mcf.clone();
            medit.setPointerPos0(newAtom.getLocation());
        }
      }

        // Only the fragment path reaches this point; the result depends on whether the editor
        // completes the drawing.
        if (medit.endBondOrChainDrawing())
            return 1;

        return 0;
    }

    /**
     * Temporarily removes the atom's terminal neighbours, asks the "AtomBranchCoords" module for
     * candidate points around the atom, picks the set farthest from the rest of the molecule, then
     * re-adds the terminals and places newAtom. Returns false, leaving newAtom unplaced, when any
     * candidate point equals the atom's position.
     */
    private boolean branch3D(Molecule mol, MolAtom atom, MolAtom newAtom, MolBond newBond, double blen) {

        // Read before the terminals are removed; nNew below is this count, or 1 when there are
        // none.
        int implicitH = atom.getImplicitHcount();
        int branchCount = 0;
        for (int i = 0; i < atom.getEdgeCount(); i++) {
            if (atom.getLigand(i).getEdgeCount() == 1)
                branchCount++;
        }

        int[] bondflags = new int[branchCount]; // buffer for removed
                                                // terminal atoms' bond flags
        MolAtom[] atoms = new MolAtom[branchCount]; // buffer for removed
                                                    // terminal atoms
        double[] lengths = new double[branchCount]; // buffer for removed
                                                    // terminal atoms' bond lengths

        int j = 0;
        // This pass uses the same edge-count test as the counting loop above, so j ends exactly at
        // branchCount.
        for (int i = 0; i < atom.getEdgeCount(); i++) {
            MolBond b = atom.getBond(i);
            MolAtom a = b.getOtherAtom(atom);
            if (a.getEdgeCount() == 1) {
                bondflags[j] = b.getFlags();
                atoms[j] = a;
                lengths[j] = b.getLength();
                j++;
            }
        }

        // now remove terminal atoms bonded to the atom.
        for (int i = 0; i < atoms.length; i++)
            mol.removeNode(atoms[i]);

        CallbackIface c = (CallbackIface) MarvinModule.load("AtomBranchCoords", null);
        int nNew = implicitH > 0 ? implicitH : 1;
        // Asks for one point per removed terminal plus nNew more. Example: two terminals and two
        // implicit hydrogens request four points, of which three are kept below.
        Object[] args = new Object[] { atom, new Double(1), new Integer(atoms.length + nNew) };
        DPoint3[] coords = (DPoint3[]) c.callback("branch3d", args);

        boolean failed = false;
        DPoint3 origin = atom.getLocation();
        // A candidate equal to the atom's own location marks the whole placement as failed.
        for (int i = 0; i < coords.length && !failed; i++)
            if (coords[i].equals(origin))
                failed = true;

        // choose the best subset of the available coords
        coords = chooseBestCombination(mol, coords, atoms.length + 1);

        // put the terminal atoms back into the molecule
        for (int i = 0; i < atoms.length; i++) {
            // place the original terminal atoms to the best locations
            if (!failed) {
                // The offset p - origin is scaled by the terminal's saved bond length, so the
                // returned points are used as unit offsets from the atom.
                DPoint3 p = coords[i];
                double l = lengths[i];

                double ex = p.x - origin.x;
                double ey = p.y - origin.y;
                double ez = p.z - origin.z;
                atoms[i].setXYZ(origin.x + ex * l, origin.y + ey * l, origin.z + ez * l);
            }

            // add the atom again
            mol.add(atoms[i]);
            // Each terminal is rebonded with a new bond that carries the saved flags; on failure
            // the terminals keep their old coordinates.
            mol.add(new MolBond(atom, atoms[i], bondflags[i]));
        }

        if (failed)
            return false;

        // The entry after the terminals' points is the slot for the new atom, placed one blen
        // away.
        DPoint3 p = coords[atoms.length];
        double ex = p.x - origin.x;
        double ey = p.y - origin.y;
        double ez = p.z - origin.z;
        newAtom.setXYZ(origin.x + ex * blen, origin.y + ey * blen, origin.z + ez * blen);

        return true;
    }

    /**
     * Tries every k-subset of the points from a CombinationIterator and keeps the one with the
     * largest summed squared distance to the molecule; ties keep the earlier subset. The starting
     * value is the first k points, which also requires k to be no more than orig.length.
     */
    private static DPoint3[] chooseBestCombination(Molecule mol, DPoint3[] orig, int k) {
        int n = orig.length;
        DPoint3[] coords = new DPoint3[k];
        DPoint3[] best = new DPoint3[k];
        for (int i = 0; i < k; i++)
            best[i] = orig[i];
        double max = -1;
        CombinationIterator it = new CombinationIterator(n, k);
        int i = 0;
        while (it.hasNext()) {
            int[] comb = it.next();
            for (int j = 0; j < coords.length; j++)
                coords[j] = orig[comb[j]];

            double w = sumDistanceSquare(mol, coords);
            if (w > max) {
                // coords is reused on each pass, so the winning subset has to be copied out.
                System.arraycopy(coords, 0, best, 0, k);
                max = w;
            }
            i++;
        }
        return best;
    }

    /**
     * Adds, for each point, CleanUtil's summed squared distance from that point to the union graph
     * of the molecule; a larger total means the points lie farther from the existing atoms.
     */
    private static double sumDistanceSquare(Molecule mol, DPoint3[] points) {
        MoleculeGraph umol = mol.getGraphUnion();
        double sum = 0;
        for (int i = 0; i < points.length; i++) {
            sum += CleanUtil.sumDistanceSquare(umol, points[i]);
        }

        return sum;
    }

    /**
     * Computes a continuation point one blen from the atom, at 120 degrees to the bond from its
     * neighbour, and returns an atom there that is not yet added to any molecule.
     */
    private MolAtom chain(MolAtom atom) {
        Molecule piece = medit.getPiece();
    	MolAtom newAtom;
        atom.getBondCount();
        double eps = 0.0154;
        MolBond bond = atom.getBond(0);
        MolAtom neighbor = bond.getOtherAtom(atom);
        // The neighbour's first bond may be the bond back to atom; in that case its second bond is
        // used to find the third chain atom.
        MolBond secondBond = neighbor.getBond(0);
        int nb1 = neighbor.getBondCount();
        double dx, dy, dz;
        double x01 = atom.getX() - neighbor.getX();
        double y01 = atom.getY() - neighbor.getY();
        double z01 = atom.getZ() - neighbor.getZ();
        double r01 = Math.sqrt(x01 * x01 + y01 * y01 + z01 * z01);

        int atno = piece != null && piece.isAtom() ? piece.getAtom(0).getAtno() : 6;
        double blen = beldetia.struc.MolBond.desiredLength(atom.getAtno(), atno, 1, medit.getMolDim());

        if (nb1 > 1) {
            if (secondBond == bond)
                secondBond = neighbor.getBond(1);
            MolAtom nextAtom = secondBond.getOtherAtom(neighbor);

            // This vector, with its component along the bond axis removed below, points from
            // nextAtom's side across the axis, so the new atom lands on the side opposite
            // nextAtom.
            dx = neighbor.getX() - nextAtom.getX() - x01;
            dy = neighbor.getY() - nextAtom.getY() - y01;
            dz = neighbor.getZ() - nextAtom.getZ() - z01;
            x01 /= r01;
            y01 /= r01;
            z01 /= r01;
            double c = x01 * dx + y01 * dy + z01 * dz;
            dx -= x01 * c;
            dy -= y01 * c;
            dz -= z01 * c;
            double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // If nextAtom lies on the bond axis, any perpendicular in the xy plane is used.
            if (r < eps) {
                dx = -y01;
                dy = x01;
                dz = 0;
            } else {
                dx /= r;
                dy /= r;
                dz /= r;
            }

            // Places the atom 0.5 blen along the bond direction and sqrt(3/4) blen across it.
            // Example: unit axis (1,0,0), perpendicular (0,1,0), blen 1.54 gives the offset (0.77,
            // 1.334, 0).
            double q = Math.sqrt(3.0f / 4.0f) * blen;
            double q01 = 1.0f / 2.0f * blen;
            dx = q01 * x01 + q * dx;
            dy = q01 * y01 + q * dy;
            dz = q01 * z01 + q * dz;
        } else {
            // Without a third atom, the unit bond direction is rotated by -60 degrees in the xy
            // plane. Example: (1,0,0) with blen 1.54 gives (0.77, -1.334, 0), and z keeps blen
            // times its own component.
            x01 /= r01;
            y01 /= r01;
            z01 /= r01;
            double a = 1.0f / 2.0f * blen;
            double b = Math.sqrt(3.0f / 4.0f) * blen;
            dx = a * x01 + b * y01;
            dy = -b * x01 + a * y01;
            dz = blen * z01;
        }

    	if (piece != null && piece.isAtom()) {
    		newAtom = (MolAtom) piece.getAtom(0).clone();
    		newAtom.setXYZ(atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
    	} else {
    		newAtom = new MolAtom(0, atom.getX() + dx, atom.getY() + dy, atom.getZ() + dz);
    	}
    	
    	return newAtom;

    }

    /**
     * Shares the atom's terminal ligands among the gaps between its non-terminal bonds in
     * proportion to gap size, lays them out in the atom's z plane, and joins the result back into
     * the molecule.
     */
    private void cleanLigands(MolAtom atom) {
        // Build clean structure of the new environment.
        int bi[][] = bondIndices(atom);
        double angles[] = MolPainter.bondAngles(atom, bi[0]);
        double diffs[] = MolPainter.calcAngleDiffs(angles, bi[0], null);
        int nsl[] = new int[bi[0].length];
        int nslsum = 0;
        for (int i = 0; i < nsl.length; i++) {
            // Each gap gets the floor of (terminal count × gap / 2π). Example: 3 terminals and two
            // gaps of π each give 1 and 1.
            nsl[i] = (int) (bi[1].length * diffs[i] / (2 * Math.PI));
            nslsum += nsl[i];
        }
        int d = nslsum - bi[1].length;
        // Any terminals left over go one each to the largest gaps not yet given one; in the
        // example the first π gap, which wins the tie, gets a second terminal.
        if (d < 0) {
            boolean[] visited = new boolean[nsl.length];
            for (int i = 0; i < nsl.length && d < 0; d++, i++) {
                double maxdiff = -1;
                int jmax = -1;
                for (int j = 0; j < nsl.length; j++) {
                    if (!visited[j] && diffs[j] > maxdiff) {
                        maxdiff = diffs[j];
                        jmax = j;
                    }
                }
                visited[jmax] = true;
                nsl[jmax]++;
            }
        }

        // With no non-terminal bonds, one full-circle gap starting at angle 0 takes all terminals.
        if (bi[0].length == 0) {
            angles = new double[1];
            angles[0] = 0;
            diffs = new double[1];
            diffs[0] = 2 * Math.PI;
            nsl = new int[1];
            nsl[0] = bi[1].length;
        }

        int k = 0;
        for (int i = 0; i < angles.length; i++) {
            // Ligands sit strictly inside a gap, spaced at gap/(count+1). Example: 2 ligands in a
            // π gap at π/3 and 2π/3. With a single circle, the spacing is 2π/n, so 3 ligands go to
            // 120, 240 and 360 degrees.
            int nbondsi = bi[0].length > 0 ? nsl[i] + 1 : bi[1].length;
            for (int j = 0; j < nsl[i]; j++) {
                double phi = angles[i] + diffs[i] * (j + 1) / (nbondsi);
                // k walks the terminal bonds in the angle order that bondIndices sorted them into.
                MolAtom a = (MolAtom) atom.getLigand(bi[1][k++]);
                double l = MolBond.desiredLength(atom.getAtno(), a.getAtno(), 1, medit.getMolDim());
                a.setXYZ(atom.getX() + l * Math.cos(phi), atom.getY() + l * Math.sin(phi), atom.getZ());
            }
        }

        SelectionMolecule m = new SelectionMolecule();
        m.add(atom);
        for (k = 0; k < bi[1].length; k++) {
            MolBond b = atom.getBond(bi[1][k]);
            m.add(b.getOtherNode(atom));
            m.add(b);
        }

        Molecule mol = medit.getMol();
        // Stick and merge distances come from the editor settings multiplied by 1.54.
        MolJoin mj = new MolJoin(mol, m, medit.getStickdst() * 1.54, medit.getMergedst() * 1.54, atom, medit
                .getPainter().getRTransform());
        medit.join(mj, new MSelectionDocument(m), 1);
    }
    
    // Places the last ligand of the atom into the largest free angle
    private void detAngles(MolAtom atom) {

        // The first list flags each bond (except the last one) with 1 if its
        // ligand has further ligands and -1 otherwise; it is empty if no
        // ligand has further ligands.
        // The second list contains the indices of all bonds except the last one.
        int bi[][] = bondIndices1(atom);
        
        double angles[] = MolPainter.bondAngles(atom, bi[1]);
        double diffs[] = MolPainter.calcAngleDiffs(angles, bi[1], bi[0].length > 0 ? bi[0] : null);
        sortDiffs(diffs, angles, bi[1], bi[0].length > 0 ? bi[0] : null);
        // After the ascending sort, the last entry is the largest gap, which is the default
        // choice.
        int desBondIndex = bi[1].length - 1;
        // When three gaps are equal, none is larger, so the gap is picked from the ligand flags
        // when any are set, and index 0 otherwise.
        if (bi[1].length == 3 && regular(diffs)) {
            desBondIndex = bi[0].length > 0 ? detDesBondIndex(angles, bi[0]) : 0;
        }
        
        // position the newly added ligand
        double phi = diffs[desBondIndex] / 2 + angles[desBondIndex];
        // The newly added ligand is taken to be the atom's last ligand, which is why the index
        // lists leave that bond out.
        MolAtom a = (MolAtom) atom.getLigand(bi[1].length);
        double l = MolBond.desiredLength(atom.getAtno(), a.getAtno(), 1, medit.getMolDim());
        a.setXYZ(atom.getX() + l * Math.cos(phi), atom.getY() + l * Math.sin(phi), atom.getZ());
        
        // join the atom and its ligands to the molecule
        SelectionMolecule m = new SelectionMolecule();
        m.add(atom);
        // The selection holds the atom and every ligand except the newly placed last one.
        for (int k = 0; k < bi[1].length; k++) {
            MolBond b = atom.getBond(bi[1][k]);
            m.add(b.getOtherNode(atom));
            m.add(b);
        }

        Molecule mol = medit.getMol();
        MolJoin mj = new MolJoin(mol, m, medit.getStickdst() * 1.54, medit.getMergedst() * 1.54, atom, medit
                .getPainter().getRTransform());
        medit.join(mj, new MSelectionDocument(m), 1);    	
    }

    // for sorting in increasing order
    private static void sortDiffs(double diffs[], double[] angles, int[] bi, int[] ai) {
        // An exchange sort that swaps angles, bond indices and optional flags along with diffs, so
        // index i still describes the same gap.
        int n = diffs.length;
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) {
                if (diffs[i] > diffs[j]) {
                    double f = diffs[i];
                    diffs[i] = diffs[j];
                    diffs[j] = f;
                    f = angles[i];
                    angles[i] = angles[j];
                    angles[j] = f;
                    int d = bi[i];
                    bi[i] = bi[j];
                    bi[j] = d;
                    if (ai != null) {
                        d = ai[i];
                        ai[i] = ai[j];
                        ai[j] = d;
                    }
                }
            }
    }

    /**
     * Sorts angles together with the flags, then returns the position just after the last flag
     * equal to 1, wrapping to 0. Example: flags [-1,1,-1] give 2 and [1,-1,1] give 0; with no flag
     * of 1 the result is 0.
     */
    private static int detDesBondIndex(double[] angles, int[] bi) {
        int index = 0;
        MolPainter.sortAngles(angles, bi, null);
        for (int i = 0; i < bi.length; i++) {
            if (bi[i] == 1)
                index = i + 1;
        }
        if (index >= bi.length)
            index -= bi.length;
        return index;
    }

    // checks whether all angle differences are equal
    private static boolean regular(double[] diffs) {
        // Values are compared as floats, so tiny double differences still count as equal; arrays
        // of length 0 or 1 return true.
        float f1 = 0, f2 = 0;
        boolean reg = true;
        for (int i = 0; i < diffs.length - 1; i++) {
            f1 = new Double(diffs[i]).floatValue();
            f2 = new Double(diffs[i + 1]).floatValue();
            if (f1 != f2) {
                reg = false;
                break;
            }
        }
        return reg;
    }

    // The first set contains the indices of bonds to ligands that have further ligands.
    // The second set contains the bonds with terminal atoms (ligands with edge count=1). 
    private static int[][] bondIndices(MolAtom atom) {
        int bi[][] = new int[2][];
        int n = 0;
        for (int i = 0; i < atom.getEdgeCount(); i++) {
            if (atom.getLigand(i).getEdgeCount() > 1)
                n++;
        }
        bi[0] = new int[n];
        bi[1] = new int[atom.getEdgeCount() - n];
        int j = 0, k = 0;
        for (int i = 0; i < atom.getEdgeCount(); i++) {
            if (atom.getLigand(i).getEdgeCount() > 1)
                bi[0][j++] = i;
            else
                bi[1][k++] = i;
        }

        // The angles are used only to reorder the terminal indices in bi[1]; the array itself is
        // discarded.
        double angles1[] = MolPainter.bondAngles(atom, bi[1]);
        MolPainter.sortAngles(angles1, bi[1], null);

        return bi;
    }

    private static int[][] bondIndices1(MolAtom atom) {
        int bi[][] = new int[2][];
        int n = 0;
        for (int i = 0; i < atom.getEdgeCount(); i++) {
            if (atom.getLigand(i).getEdgeCount() > 1) {
                // The break caps n at 1, so n only says whether any ligand has further ligands.
                n++;
                break;
            }
        }
        // Has length 0 when no ligand has further ligands, and otherwise one flag per bond except
        // the last. Example: three bonds, where only ligand 0 has further ligands, give flags
        // [1,-1] and indices [0,1].
        bi[0] = new int[n * (atom.getEdgeCount() - 1)];
        bi[1] = new int[atom.getEdgeCount() - 1];
        for (int i = 0; i < atom.getEdgeCount() - 1; i++) {
            if (atom.getLigand(i).getEdgeCount() > 1) {
                if (n > 0) bi[0][i] = 1;
                bi[1][i] = i;
            } else {
                if (n > 0) bi[0][i] = -1;
                bi[1][i] = i;
            }
        }
        return bi;
    }

}
