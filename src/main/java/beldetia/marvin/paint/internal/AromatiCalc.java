/*
 * Traces a ring in a molecule's screen projection by walking bond to bond, at each atom taking the
 * neighbouring bond that turns most sharply toward the side picked by dir. Screen coordinates are
 * indexed by each atom's position in the molecule. The caller-supplied visited list serves as
 * scratch space and is cleared before every return. Two flags choose whether only certain bond
 * types are followed and whether only turns to the chosen side count. After a walk that collects
 * ring coordinates, getNumAtoms reports how many atoms went into the centre.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.List;

public class AromatiCalc {
	private transient DPoint3[] screenCoords;
	private MoleculeGraph mol;
	private List <MolBond> visited = null;
	private boolean aromonly =true;
	private boolean convexonly=true;

	/**
	 * The number of atoms averaged into the ring centre by the last calc call; it is reset at the
	 * start of each call.
	 */
	private int numatoms=0;

	public AromatiCalc(DPoint3[] scrcrds, 
					   MoleculeGraph m, 
					   List <MolBond> tmp)
	{
		screenCoords = scrcrds;
		mol = m;
		visited = tmp;
	}

	public void setAromOnly(boolean v) {aromonly = v;}
	public void setConvexOnly(boolean v) {convexonly = v;}

	/**
	 * Walks around the ring starting at the given bond, always turning to the
	 * neighbour with the largest turning angle in the given direction.
	 * Without rcoords, returns a value derived from the first turning angle.
	 * With rcoords, returns the summed turning angle and fills in the ring
	 * center and (for aromatic rings) its radius; returns -1 on failure.
	 */
	public double calc(MolBond bstart, MolAtom astart2, double dir, double [] rcoords) { 
		MolBond bond12 = bstart;
		// atom1 is the far end of the start bond, so the walk's first step leaves astart2 heading
		// away from atom1.
		MolAtom atom1 = bond12.getOtherAtom(astart2);
		MolAtom atom2 = astart2;

		int index1 = mol.indexOf(atom1);
		int index2 = mol.indexOf(atom2);

		numatoms=0;

		if (index1==-1 || index2==-1) return -1;

		DPoint3 point1 = screenCoords[index1];
		DPoint3 point2 = screenCoords[index2];

		double deltax = point2.x-point1.x;
		double deltay = point2.y-point1.y;
		double r = Math.sqrt(deltax*deltax+deltay*deltay);

		//clear
		if (rcoords!=null) for (int i=0;i<rcoords.length;i++) rcoords[i]=0;

		if (r==0.0) return -1;

		double ex12 = deltax / r;
		double ey12 = deltay / r;
		double qx=0;
		double qy=0;

		double phisum=0;
		boolean setRingCoords = true;

		visited.clear();
		while(true) {
			// Holds the largest signed sine seen so far; starting at -1 lets any candidate with a
			// greater sine replace it.
			double sinthetaMin = -1.0;
			double costhetaMin = 1.0;
			MolBond nextBond = null;
			MolAtom nextAtom = null;
			double nextEx = 0.0;
			double nextEy = 0.0;
			int i;
			for (i=0; i<atom2.getBondCount(); i++) {
				MolBond bond23 = atom2.getBond(i);
				int type = bond23.getType();
				MolAtom atom3 = bond23.getOtherAtom(atom2);
				int index3 = mol.indexOf(atom3);
				if (index3==-1) {
					visited.clear();
					return -1;
				}
				DPoint3 point3 = screenCoords[index3];

				if (bond23!=bond12 && atom2.getAtno()!=1
				 && (!aromonly || (type==4 || type==6 || type==7))) {
					deltax = point3.x-point2.x;
					deltay = point3.y-point2.y;
					r = Math.sqrt(deltax*deltax+deltay*deltay);
					if (r==0.0) {
						visited.clear();
						return -1;
					}
					double ex23 = deltax/r;
					double ey23 = deltay/r;
					// The 2D cross product of the incoming and outgoing unit vectors is the sine
					// of the turn, and dir flips its sign. For example, incoming (1,0) and
					// outgoing (0,1) give 1 with dir 1 and -1 with dir -1.
					double sintheta = (ex12*ey23-ey12*ex23)*dir;
					if (sintheta>sinthetaMin && (sintheta>0 || !convexonly)) {
						sinthetaMin = sintheta;
						costhetaMin = (ex12*ex23+ey12*ey23);
						nextAtom = atom3;
						nextBond = bond23;
						nextEx = ex23;
						nextEy = ey23;
					}
				}
			}
			if (rcoords==null) {
				visited.clear();
				double phi = Math.acos(costhetaMin);
				// Probe mode needs only the first turn. For phi below 90 degrees the result is
				// tan(phi/2), for example 0.577 for 60 degrees; otherwise it is 1.0. If no bond
				// qualified, the cosine stays 1 and the result is 0.
				return (phi<Math.PI/2)?Math.tan(phi/2):1.0;
			}

			// Once any walked bond is not aromatic, setRingCoords stays false. The centre then
			// sums only atoms reached before that bond, and no radius is written.
			setRingCoords&=(bond12.getType()==MolBond.AROMATIC);
			if (setRingCoords) {
				rcoords[0]+=point2.x;
				rcoords[1]+=point2.y;
				rcoords[2]+=point2.z;
				qx+=point2.x*point2.x;
				qy+=point2.y*point2.y;
				numatoms++;
			}

			if (nextBond==null) {
				visited.clear();
				return -1;
			}
			// atan2 gives the signed exterior angle at this atom; over a simple polygon these
			// angles sum to plus or minus 2π.
			phisum+=Math.atan2(sinthetaMin,costhetaMin);
			bond12 = nextBond;
			atom2 = nextAtom;
			index2 = mol.indexOf(nextAtom);
			if (index2==-1) {
				visited.clear();
				return -1;
			}
			point2 = screenCoords[index2];
			ex12 = nextEx;
			ey12 = nextEy;
			// Meeting an already walked bond before returning to bstart means the path loops
			// without closing on the start bond, so the walk fails.
			if (visited.contains(nextBond)) {
				visited.clear();
				return -1;
			}
			visited.add(nextBond);
			if (bond12==bstart) {
				break;
			}
		}

		//normalize
		if (numatoms!=0) {
			rcoords[0]/=numatoms;
			rcoords[1]/=numatoms;
			rcoords[2]/=numatoms;
		}
		//calculate radius
		if (numatoms>1 && setRingCoords) {
			qx/=numatoms;
			qy/=numatoms;
			// Variance in x plus variance in y is the mean squared distance from the centre.
			// cos(π/n) turns that radius into the inradius of a regular n-gon, so six atoms give
			// 0.866 of it.
			double rsqx = qx - rcoords[0]*rcoords[0];
			double rsqy = qy - rcoords[1]*rcoords[1];

			r= Math.cos(Math.PI/numatoms)*Math.sqrt(rsqx+rsqy);

			// The inradius is scaled by 0.6 below six atoms, by 0.65 for six or seven, and by more
			// for larger rings; for example, ten atoms give 0.65 + 0.35*3/10 = 0.755.
			if (numatoms<6) r*=0.6;
			else r*=0.65+0.35*Math.max(numatoms-7,0)/numatoms; 

			rcoords[3]= r;
		}


		visited.clear();
		return phisum;
	}

	//------------------------------------------------------------------------------------------------------------
	public int getNumAtoms(){ return numatoms; }
}
