/*
 * Positions the free end atom of a Markush bond that joins a multicenter S-group's central atom to
 * a newly added atom. addMarkushBond makes sure a central atom exists, recalculates its position
 * and attaches the bond through createMarkushBond. When the central atom then has exactly one
 * bond, it tries six 60-degree directions around the center built by getNextDirection and scores
 * them with isCrossingBond and nearAtomCount. It then picks a turning sense and steps through
 * getSortedDirection for as long as findNearBond reports that another multicenter group over the
 * same atoms has a bond in the same place.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;

/**
 * This is an util class that helps multicenter groups to revise their
 * starting coordinates.
 *
 */

public class GroupUtil {
	
	public static void addMarkushBond(MulticenterSgroup msg) {
		if (msg.getCentralAtom() == null)
			msg.addCentralAtom();
		
		// center is the recalculated central position; every probe point below is rotated around
		// it and takes its z.
		DPoint3 center = msg.recalcCentralAtom();
		createMarkushBond(msg);
		
		// Only a central atom with a single bond is handled, and bond 0 is treated as the Markush
		// bond.
		if (msg.getCentralAtom().getBondCount() == 1) {
			MolAtom otherAtom = msg.getCentralAtom().getBond(0).getOtherAtom(msg.getCentralAtom());
			float[][] directions = new float[6][];
			// The same radius sets how far the first probe point sits straight above the center
			// and the range within which nearAtomCount counts atoms.
			float radius = 2.31f;
			DPoint3 other = new DPoint3(center.x, center.y+radius, center.z);
			// The probe turns 30 degrees each time an S-group atom lies within 20 degrees (PI/9)
			// of the direction opposite it as seen from the center; each turn affects the checks
			// for later atoms.
			for (int i = 0; i < msg.getAtomCount(); i++) {
				MolAtom atom = msg.getAtom(i);
				double phi = DrawingUtil.calculateAngle(other, center, atom.getLocation());
				if (Math.abs(phi-Math.PI) < Math.PI/9) {
					float[] corrected_dir = getNextDirection(center,
							other, 1, 1, Math.PI/6);
					other.x = corrected_dir[0];
					other.y = corrected_dir[1];
				}
			}
			
			// Of the six directions (0, 60, ..., 300 degrees from the probe), only those crossing
			// an S-group bond are scored, and the one with the most S-group atoms within radius
			// wins; max starts at 0 and the test is strict, so a crossing direction with no nearby
			// atoms is never chosen and the first of equal counts is kept.
			int max = 0;
			int maxInd = -1; 
			for (int i = 0; i < directions.length; i++) {
				directions[i] = getNextDirection(center,
						    			other, i, 1, Math.PI/3);  
				if (isCrossingBond(msg, directions[i])) {
					int count = nearAtomCount(
							new DPoint3(directions[i][0], directions[i][1], center.z), 
							msg.getSgroupGraph().getAtomArray(), radius);
					if (count > max) {
						max = count;
						maxInd = i;
					}
				}
			}
			// With no scoring direction, index 0 is the unrotated probe itself.
			if (maxInd == -1) {
				maxInd = 0;
			}
			otherAtom.setXYZ(directions[maxInd][0], directions[maxInd][1], center.z);
			other = otherAtom.getLocation();
			
			
			
			// cw and acw are one 60-degree step to either side of the placed atom, rotated with
			// opposite signs.
			float[] cw  = getNextDirection(center, other, 1, 1, Math.PI/3);
			float[] acw = getNextDirection(center, other, 1, -1, Math.PI/3);
			int direction = 1;
			
			boolean cw_intersects  = isCrossingBond(msg, cw);
			boolean acw_intersects = isCrossingBond(msg, acw);
			
			int cw_count   = nearAtomCount(new DPoint3(cw[0], cw[1], center.z), msg.getSgroupGraph().getAtomArray(), radius);
			int acw_count  = nearAtomCount(new DPoint3(acw[0], acw[1], center.z), msg.getSgroupGraph().getAtomArray(), radius);
			// If both sides or neither side crosses a bond, the sense turns toward the side with
			// more S-group atoms (cw_count 2, acw_count 3 gives -1); on a tie the parent
			// molecule's atoms decide, turning toward the side with fewer of them, and 1 if they
			// are equal too.
			if ((acw_intersects && cw_intersects) || (!acw_intersects && !cw_intersects)) {
				direction = (cw_count < acw_count)? -1:1;
				if (cw_count == acw_count) {
					int cwc = nearAtomCount(new DPoint3(cw[0], cw[1], center.z), msg.getParentMolecule().getAtomArray(), radius);
					int acwc = nearAtomCount(new DPoint3(acw[0], acw[1], center.z), msg.getParentMolecule().getAtomArray(), radius);
					direction = (cwc > acwc)? -1:1;
				}
			} else if (acw_intersects) {
				direction = -1;
			}
			// Tries the sorted directions in order and stops once the bond no longer coincides
			// with another group's bond; if it still coincides after the last try, the atom stays
			// at the last direction.
			directions = getSortedDirection(msg, center, other, direction);
			for (int i = 0; i < directions.length; i++) {
				if (!findNearBond(msg, msg.getCentralAtom().getBond(0)))
					break;
				otherAtom.setXYZ(directions[i][0], directions[i][1], center.z);
			}
			
		}
	}
	
	/** Returns the directions around the center, those crossing 
	 * a bond first.
	 */
	private static float[][] getSortedDirection(MulticenterSgroup msg, DPoint3 center, DPoint3 other, int direction) {
		// Nothing here moves atoms, so findNearBond returns the same answer on every pass: either
		// all six directions are collected or none, leaving the array all null, and the caller's
		// loop then stops on that same check before reading it.
		float[][] directions = new float[6][];
		ArrayList directions1 = new ArrayList();
		ArrayList directions2 = new ArrayList();
		for (int i = 0; i < directions.length; i++) {
			if (!findNearBond(msg, msg.getCentralAtom().getBond(0)))
				break;
			float[] dir = getNextDirection(center,
					other, i, direction, Math.PI/3); 
			if (isCrossingBond(msg, dir))
				directions1.add(dir);
			else
				directions2.add(dir);
		}
		// Crossing directions come first and the others after, each group in rotation order
		// starting from the current end atom.
		directions1.addAll(directions2);
		directions1.toArray(directions);
		return directions;
	}

	private static boolean isCrossingBond(MulticenterSgroup msg, float[] p) 
	{
		// The segment runs from the central atom to p, at the central atom's z, and any S-group
		// bond it crosses counts.
		DPoint3 p1 = msg.getCentralAtom().getLocation();		
		MolBond[] bonds = 
			DrawingUtil.getCrossingBonds(msg.getSgroupGraph().getBondArray(), p1, 
					new DPoint3(p[0], p[1], p1.z));
		return (bonds.length > 0);
	}
	
	/**
	 * True when another multicenter S-group over the same atom set has a central bond whose ends
	 * lie within 0.001 of this bond's ends in either order, so that the two bonds coincide in
	 * position.
	 */
	private static boolean findNearBond(MulticenterSgroup msg, MolBond bond) {
		Molecule mol = msg.getParentMolecule();
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			// 14: multicenter S-group type
			if (mol.getSgroup(i).getType() == 14) {
				MulticenterSgroup mc = (MulticenterSgroup) mol.getSgroup(i);
				if (msg == mc)
					continue;
				else if (containsSameAtoms(msg, mc)) {
					MolBond cbond =  mc.getCentralAtom().getBond(0);
					if ((isNear(bond.getAtom1(), cbond.getAtom1()) &&
							 isNear(bond.getAtom2(), cbond.getAtom2())) ||
						(isNear(bond.getAtom1(), cbond.getAtom2()) &&
						 isNear(bond.getAtom2(), cbond.getAtom1()))) 
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private static boolean isNear(MolAtom atom1, MolAtom atom2) {
		return (atom1.getLocation().distance(atom2.getLocation()) < 0.001);
	}
	
	/**
	 * The sets are the same when the node counts match and indexOf finds every node of graph1 in
	 * graph2.
	 */
	private static boolean containsSameAtoms(MulticenterSgroup sgroup1, MulticenterSgroup sgroup2) {
		SelectionMolecule graph1 = sgroup1.getSgroupGraph();
		SelectionMolecule graph2 = sgroup2.getSgroupGraph();
		if (graph1.getNodeCount() != graph2.getNodeCount())
			return false;
		for (int i = 0; i < graph1.getNodeCount(); i++) {
			if (graph2.indexOf(graph1.getNode(i)) == -1)
				return false;
		}
		return true;
	}
	
	/**
	 * Counts atoms strictly closer than radius to point; the order of the loop does not change the
	 * count.
	 */
	private static int nearAtomCount(DPoint3 point, MolAtom[] atomArray, float radius) 
	{
		int count = 0;
		for (int i = atomArray.length-1; i >= 0; i--) {
			if (atomArray[i].getLocation().distance(point) < radius)
				count++;
		}
		return count;
	}
	
    /**
     * The new atom and bond are added to the parent, but no position is set here; addMarkushBond
     * places the atom only when the central atom has one bond.
     */
    private static void createMarkushBond(MulticenterSgroup msg) {
    	Molecule parent = msg.getParentMolecule();
    	MolAtom otherAtom = new MolAtom(6);
    	MolBond bond = createBond("markush", msg.getCentralAtom(), otherAtom);  
    	parent.add(otherAtom);
    	parent.add(bond);
    }
    
    /**
     * Rotates p2 about p1 by i*dir*angle in the xy plane through GeomCalc.rotateZ and returns only
     * x and y: i=2, dir=-1, angle=PI/3 rotates by -2PI/3, and i=0 returns p2's own x and y.
     */
    private static float[] getNextDirection(DPoint3 p1, DPoint3 p2, int i, int dir, double angle) {
    	float[] f = new float[2];
   		f[0] = (float)(p2.x - p1.x);
   		f[1] = (float)(p2.y - p1.y);
   		GeomCalc.rotateZ(f, (float)Math.sin(i*dir*angle), (float)Math.cos(i*dir*angle));
   		f[0] = (float)(f[0] + p1.x);
   		f[1] = (float)(f[1] + p1.y);
   		return f;
    }

    /**
     * Only "multicenter" passes bond type 9; "markush" and every other string build a bond with
     * the two-argument constructor.
     */
    private static MolBond createBond(String type, MolAtom a1, MolAtom a2) {
        MolBond bond;
        if (type.equals("multicenter")) {
            bond = new MolBond(a1, a2, 9);
        } else if (type.equals("markush")) {
            bond = new MolBond(a1, a2);
        } else {
            bond = new MolBond(a1, a2);
        }
        return bond;
    }
	
}
