package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.linalg.V;
import beldetia.struc.CGraph;
import beldetia.struc.Molecule;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.BitSet;

public class MolGeom {
    /**
     * this function writes a single molecule to a file.
     *
     */
    public static void writeMol(Molecule m, String filename) {
        System.err.println("write file:" + filename);
        try {
            // The stream is closed only through me.close() on success, so if write throws, the
            // file handle stays open.
            OutputStream out = new FileOutputStream(filename);
            MolExporter me = new MolExporter(out, "sdf");
            me.write(m);
            me.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (MolExportException mf) {
            mf.printStackTrace();
        } catch (IOException io) {
            io.printStackTrace();
        }
        System.err.println("done");
    }


    public static Molecule[] breakMol(Molecule mol) {
    	// Works on a clone, so the fragments do not share atoms with mol.
    	Molecule m = mol.cloneMolecule();
        CGraph[] frags = m.findFrags(m.getClass());
		Molecule[] mg;
		mg=new Molecule[frags.length];
		for (int i = 0; i < mg.length; i++) {
			mg[i] = (Molecule)frags[i];
		}
        return mg;
    } //end breakMol


	public static int myPow(int base,int exp) {
		int ret=1;
		// Has no overflow check, so the result wraps for large values, and exp <= 0 gives 1.
		for (int i=0;i<exp;i++) ret=ret*base;
		return ret;
	}

	/**
	 * Moves the centroid to the origin in place and returns the same array; an empty array gives
	 * NaN means but leaves nothing to shift.
	 */
	public static double[][] center(double[][] c){
		double cx=0.0,cy=0.0,cz=0.0;
		for (int i=0;i<c.length;i++) {
			cx+=c[i][0]; cy+=c[i][1]; cz+=c[i][2];
		}
		cx=cx/(double)c.length;
		cy=cy/(double)c.length;
		cz=cz/(double)c.length;
		for (int i=0;i<c.length;i++) {
			c[i][0]-=cx; c[i][1]-=cy; c[i][2]-=cz;
		}
		return c;
	}


    public static double[][] getCoordniates(Molecule m) {
	return getCoordniates(m,new double[m.getAtomCount()][3]);
    }

    /**
     * crd needs at least getAtomCount() rows of length 3; the same array is filled and returned.
     */
    public static double[][] getCoordniates(Molecule m,double[][] crd) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            crd[i][0] = m.getAtom(i).getX();
            crd[i][1] = m.getAtom(i).getY();
            crd[i][2] = m.getAtom(i).getZ();
        }
	return crd;
    }

    public static Molecule putCoordinates(Molecule m, double[][] crd) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setX(crd[i][0]);
            m.getAtom(i).setY(crd[i][1]);
            m.getAtom(i).setZ(crd[i][2]);
        }
        return m;
    }


    public static double getDistSq(double[] crd1, double[] crd2) {
        double x = crd1[0]-crd2[0];
        double y = crd1[1]-crd2[1];
        double z = crd1[2]-crd2[2];
	return x*x+y*y+z*z;
    }

    public static double getLength(double[] crd1,double[] crd2) {
	return Math.sqrt(getDistSq(crd1,crd2));
    }

    protected void printBtab(int[][] btab) {
        System.err.println("BTAB");
        for (int i = 0; i < btab.length; i++) {
            int[] row = btab[i];
            System.err.print(i + 1 + ". ");
            for (int j = 0; j < row.length; j++) {
                int value = row[j];
                if (value != -1) {
                    System.err.print(j + 1 + " ");
                }
            }
            System.err.println("");
        }
    }


    public void printCtab(int[][] ctab) {
        System.out.println("CTAB:");
        int offset = 1;
        for (int i = 0; i < ctab.length; i++) {
            int[] row = ctab[i];
            System.out.print(i + offset + ". ");
            for (int j = 0; j < row.length; j++) {
                System.out.print(row[j] + offset + " ");

            }
            System.out.println("");
        }
    }


    public static double dihedralDifference(double d1, double d2) {
        double d = d1 - d2;

        // TO DO: find a faster way to make dihedrals fall in [-pi,pi] interval.
        while (d > Math.PI) {
            d -= 2 * Math.PI;
        }
        while (d < -Math.PI) {
            d += 2 * Math.PI;
        }
        return d;
    }

    public static double limitStep(double d) {
        double limit = Math.PI;
        if (Math.abs(d) > limit) {
            double clamped = d > 0 ? limit : -limit;
            System.out.println("wanted: " + forHumans(d) + " returning: " + forHumans(clamped));
            return clamped;
        }
        return d;
    }

    public static boolean doubleEquals(double first,
            double second) {
        // The ratio test is applied only when both values have the same sign, and it compares
        // magnitudes, so two negatives that are far apart do not pass on the ratio.
        if ((first * second > 0 && Math.min(Math.abs(first), Math.abs(second)) / Math.max(Math.abs(first), Math.abs(second)) > 0.999) ||
                (Math.abs(first - second) < 1.0E-5)) {

            return true;
        }
        return false;
    }

    public static void getVector3D(double[] d1, double[] d2, double[] result) {
        result[0] = d1[1] * d2[2] - d1[2] * d2[1];
        result[1] = d1[2] * d2[0] - d1[0] * d2[2];
        result[2] = d1[0] * d2[1] - d1[1] * d2[0];
    }



//Alignment relevant functions
    /**
     * stores the a-b vector in toStore and returns it
     *
     */
		public static double[] minusVec(double[] a, double[] b, double[] toStore) {
        toStore[0] = a[0] - b[0];
        toStore[1] = a[1] - b[1];
        toStore[2] = a[2] - b[2];
        return toStore;
		}

		public static double[] plusVec(double[] a, double[] b, double[] toStore) {
        toStore[0] = a[0] + b[0];
        toStore[1] = a[1] + b[1];
        toStore[2] = a[2] + b[2];
        return toStore;
		}
	public static void cpVec(double[] from, double[] to) {
		for (int i=0;i<from.length;i++) {
			to[i]=from[i];
		}
	}
	public static void mul(double[] v,double s) {
		for (int i=0;i<v.length;i++) {
			v[i]*=s;
		}
	}
	public static double getLength(double[] v) {
		return Math.sqrt(V.dot(v));
	}

	public static double[] substr(double[] from,double[] what) {
		 for (int i=0;i<from.length;i++) {
			from[i]=from[i]-what[i];
		}
		return from;
	}



	/**
	*  if -tol<r && +tol > r then returns true
	*
	*/
	protected static boolean ifzero(double r){
		double tol=1e-10;
		if (-tol<r && tol>r) return true;
		return false;
	}


	/**
	 * Builds u = i-j, w = k-j and v = l-k, so u and w both start at j; getDihedral below takes u
	 * from j-i instead, and the two conventions can differ in sign.
	 */
	protected static double getDihedralMy(int i,int j,int k,int l,double[][] crd) {
		 double[] u=new double[3];
		 double[] v=new double[3];
		 double[] w=new double[3];
		 double[] uw=new double[3];
		 double[] vw=new double[3];

		 cpVec(crd[i],u);
		 cpVec(crd[k],w);
		 cpVec(crd[l],v);

		 substr(u,crd[j]);
		 substr(w,crd[j]);
		 substr(v,crd[k]);

		 mul(u,1.0/getLength(u));
		 mul(w,1.0/getLength(w));
		 mul(v,1.0/getLength(v));
		 double[] vwuw=new double[3];

		return getDihedByVecMy(u,v,w,uw,vw,vwuw);
	}


    public static String forHumans(double radian) {
		final DecimalFormat FORMATTER = new DecimalFormat("000.000");
		return FORMATTER.format(Math.toDegrees(radian));
    }


    /**
     * Takes u = i-j and w = k-j, both pointing out of atom j, and v = l-k, all already normalised;
     * uw and vw are scratch vectors. Returns the signed angle in radians from acos, so it lies in
     * [-pi, pi].
     */
    private static double getDihedByVecMy(double[] u,double[] v,double[] w,
				    double[] uw,double[] vw,double[] vwuw) {
	getVector3D(u,w,uw); // u X w
	getVector3D(v,w,vw); // v X w
			
	double cos_u = V.dot(u,w); // cos_u = u.w
	cos_u=Math.max(-1.0,Math.min(1.0,cos_u));
	// w points from j to k while v points onward from k, so the bond angle at k is taken from
	// -w.v.
	double cos_v = -1.0*V.dot(v,w); // cos_v = -w.v
	cos_v=Math.max(-1.0,Math.min(1.0,cos_v));
	double sinSq_u = 1.0 - cos_u*cos_u;
	double sinSq_v = 1.0 - cos_v*cos_v;

	double sin_u = Math.sqrt(sinSq_u);
	double sin_v = Math.sqrt(sinSq_v);
	// Near 0 or 180 degrees one sine is close to zero and the division below would blow up, so an
	// unchecked exception is passed on to the caller.
	if (ifzero(sin_u) || ifzero(sin_v)) {
	    try {
		throw new Exception("linear bondangle!");
	    }
	    catch (Exception ex) {
		System.err.println(ex.getMessage());
		throw new IllegalStateException(ex.getMessage(), ex);
	    }
	}
	double cosdelta = V.dot(uw,vw) / (sin_u * sin_v);
	cosdelta=Math.min(1.0,Math.max(-1.0,cosdelta));
	getVector3D(vw,uw,vwuw);
	double cossign = V.dot(w,vwuw); // sign comes from w.vwuw

	double Deltasign=0.0;
	// A cossign of exactly zero falls to the negative branch, so a result of +pi or -pi is decided
	// only by this test.
	if (cossign<0) Deltasign=1.0; else Deltasign=-1.0;

	double delta=Math.acos(cosdelta)*Deltasign;
	return delta;
    }


    /**
     * <p>Calculates the dihedrals defined by the atom index quadruples.</p>
     * @param index i-j-k-l atom indexes of each dihedral
     * @param crd, the atom coordinates
     * @param wishtest if true, the bond vectors are normalised and tested for linear bond angles
     * @return the dihedral angles in radian
     */
    public static double[] getDihedrals(int[][] index, double[][] crd,boolean wishtest) throws LinearBondAngleException {
	double[] dihedrals=new double[index.length];
        for (int j=0;j<index.length;j++) {
            double d=getDihedral(index[j][0],index[j][1],index[j][2],index[j][3],crd,wishtest);
            dihedrals[j]=d;
        }
        return dihedrals;
    }

    protected static boolean ifLinear(double cosAngle){
	if (ifzero(1.0-Math.abs(cosAngle))) return true;
	else return false;
    }
    public static class LinearBondAngleException extends Exception {
	public LinearBondAngleException() { super(); }
	public LinearBondAngleException(String message) { super(message); }
    }

    /**
     * Bond vectors run along the chain: u = j-i, w = k-j, v = l-k. A zero-length bond gives NaN
     * when wishtest normalises it.
     */
    public static double getDihedral(int i,int j,int k,int l,double[][] crd, boolean wishtest) throws LinearBondAngleException {
	 double[] u=new double[3];
	 double[] v=new double[3];
	 double[] w=new double[3];
	 double[] uw=new double[3];
	 double[] vw=new double[3];

	 cpVec(crd[j],u);
	 cpVec(crd[k],w);
	 cpVec(crd[l],v);

	 substr(u,crd[i]);				 //  dihedral is defined by i-j-k-l atoms

	 substr(w,crd[j]);
	 substr(v,crd[k]);

	 if (wishtest) {
	 	mul(u,1.0/getLength(u));
	 	mul(w,1.0/getLength(w));
	 	mul(v,1.0/getLength(v));
	 }
	// The argument order is u, w, v, which is not the u, v, w order that getDihedByVecMy uses.
	return getDihedByVec(u,w,v,uw,vw,wishtest);
    }
    /**
     * <p>Calculate the dihedral angle using the consecutive bond vectors u, w, v.
     *        The linear bond angle test expects u, w, v to be normalised. </p>
     * @param u double[] vector
     * @param w double[] vector
     * @param v double[] vector
     * @param uw double[] temporary vector
     * @param wv double[] temporary vector
     * @param wishtest boolean, if true then test for linear bond angles
     * @return the dihedral angle
     */
    public static double getDihedByVec(double[] u,double[] w,double[] v,
	double[] uw,double[] wv,boolean wishtest) throws LinearBondAngleException {
	// The linearity test compares dot products against +/-1, so it only holds for unit vectors;
	// callers that pass wishtest=false skip both the normalising and the test.
	if (wishtest) {
		double a1=V.dot(u,w);
		double a2=V.dot(w,v);
		if (ifLinear(a1)) {
			throw new LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");
		}
		if (ifLinear(a2)) {
			throw new LinearBondAngleException("Linear bondangle found, cannot calculate dihedral. Send bug report with molecule.");
		}
	}
	getVector3D(w,v,wv);
	getVector3D(u,w,uw);
	// Scaling by |w| makes y and x share the sin*sin factor, so atan2 gives the signed angle in
	// (-pi, pi] with no acos clamping. With unnormalised input (wishtest false) the ratio still
	// holds.
	double y = getLength(w) * V.dot(u,wv); // sin_i * |w| * u.(w x v)
	double x = V.dot(uw,wv); // sin_i * sin_l * cos_dihedral;
	double delta = Math.atan2(y,x);
	return delta;
    }


    /**
     * <p>
     * Rigid torsional rotation of the given atoms around the axis
     * defined by two fixed atoms (the bond between them).
     * </p>
     *
	 *	@param crds oringinal coordniates array, but after call, value will be modified!
	 * @param atomsToRotate the indexes of the atoms to rotate
	 * @param theta the angle in radian
	 * @param bondAtom1 the index of the start atom of the axis vector
	 * @param bondAtom2 the index of the second atom of the axis vector
	 * @param tmp double vector which needs to this calculation
     */
    public static double[][] rigidRotate(double[][] crds,int[] atomsToRotate,double theta,int bondAtom1,int bondAtom2,double[] tmp)	{
        // bond1 and bond2 alias rows of crds, so if atomsToRotate holds either axis atom, later
        // atoms are translated with an already moved origin.
        double[] bond1 = crds[bondAtom1];
        double[] bond2 = crds[bondAtom2];

        double[] axis=tmp;

        axis[0]=bond2[0]-bond1[0];
        axis[1]=bond2[1]-bond1[1];
        axis[2]=bond2[2]-bond1[2];

        // The axis must be a unit vector for the Rodrigues matrix below; if the two axis atoms
        // coincide this gives NaN coordinates.
        mul(axis,1.0/getLength(axis));

	double costheta=cos(theta);
	double sintheta=sin(theta);
	double oneMinuscostheta=1-costheta;

        for (int i=0;i<atomsToRotate.length;i++) {
           int j=atomsToRotate[i];

           double tx=crds[j][0]-bond1[0];
           double ty=crds[j][1]-bond1[1];
           double tz=crds[j][2]-bond1[2];

		crds[j][0]=
		(costheta+oneMinuscostheta*axis[0]*axis[0])*tx+
		(oneMinuscostheta*axis[0]*axis[1]-axis[2]*sintheta)*ty+
		(oneMinuscostheta*axis[0]*axis[2]+axis[1]*sintheta)*tz;

		crds[j][1]=
		(oneMinuscostheta*axis[0]*axis[1]+axis[2]*sintheta)*tx+
		(costheta+oneMinuscostheta*axis[1]*axis[1])*ty+
		(oneMinuscostheta*axis[1]*axis[2]-axis[0]*sintheta)*tz;

		crds[j][2]=
		(oneMinuscostheta*axis[0]*axis[2]-axis[1]*sintheta)*tx+
		(oneMinuscostheta*axis[1]*axis[2]+axis[0]*sintheta)*ty+
		(costheta+oneMinuscostheta*axis[2]*axis[2])*tz;
		/* back translation */
		crds[j][0]+=bond1[0];
		crds[j][1]+=bond1[1];
		crds[j][2]+=bond1[2];
        }

        return crds;

    }

    /**
     * Does the same rotation as rigidRotate through the quaternion q = (cos(theta/2),
     * sin(theta/2)*axis), applied as q*p*conj(q). It has the same aliasing rule for bond1 and
     * bond2.
     */
    public static double[][] rigidRotateQ(double[][] crds,int[] atomsToRotate,double theta,int bondAtom1,int bondAtom2,double[] tmp)
	{
        double[] bond1 = crds[bondAtom1];
        double[] bond2 = crds[bondAtom2];

        double[] q=tmp;

        q[0]=bond2[0]-bond1[0];
        q[1]=bond2[1]-bond1[1];
        q[2]=bond2[2]-bond1[2];

		double mult=sin(theta/2.0);
		double s1=cos(theta/2.0);
        // Scales the axis to unit length and by sin(theta/2) in one step, so tmp ends up holding
        // the vector part of the quaternion.
        mul(q,mult/getLength(q));
		for (int i=0;i<atomsToRotate.length;i++) {
			double x=crds[atomsToRotate[i]][0]-bond1[0];
			double y=crds[atomsToRotate[i]][1]-bond1[1];
			double z=crds[atomsToRotate[i]][2]-bond1[2];

		double s2=-q[0]*x-q[1]*y-q[2]*z;
		double rx=s1*x+q[1]*z-q[2]*y;
		double ry=s1*y+q[2]*x-q[0]*z;
		double rz=s1*z+q[0]*y-q[1]*x;
		crds[atomsToRotate[i]][0]=-s2*q[0]+s1*rx-ry*q[2]+rz*q[1]+bond1[0];
		crds[atomsToRotate[i]][1]=-s2*q[1]+s1*ry-rz*q[0]+rx*q[2]+bond1[1];
		crds[atomsToRotate[i]][2]=-s2*q[2]+s1*rz-rx*q[1]+ry*q[0]+bond1[2];
		}
        return crds;
	}

    /**
     * <p>Quaternion rotation around an axis given by an origin point and a unit direction vector </p>
     * <p></p>
     * @param crds atom coordicantes for transformations
     * @param theta angle in radian
     * @param cx rotated axis, x coord. of origin point
     * @param cy rotated axis, y coord. of origin point
     * @param cz rotated axis, z coord. of origin point
     * @param ax rotated axis, x spatial vector
     * @param ay rotated axis, y spatial vector
     * @param az rotated axis, z spatial vector
     * @return new atom coordiantes
     */
    public static double[][] rot(double[][] crds,double theta,
    		double cx,double cy,double cz,double ax,double ay,
    		double az) {
		double mult=sin(theta/2.0);
		double s1=cos(theta/2.0);
		ax*=mult;ay*=mult;az*=mult;
		for (int i=0;i<crds.length;i++) {
			double x=crds[i][0]-cx;
			double y=crds[i][1]-cy;
			double z=crds[i][2]-cz;

			double s2=-ax*x-ay*y-az*z;
			double rx=s1*x+ay*z-az*y;
			double ry=s1*y+az*x-ax*z;
			double rz=s1*z+ax*y-ay*x;
			crds[i][0]=-s2*ax+s1*rx-ry*az+rz*ay+cx;
			crds[i][1]=-s2*ay+s1*ry-rz*ax+rx*az+cy;
			crds[i][2]=-s2*az+s1*rz-rx*ay+ry*ax+cz;
		}
        return crds;
    }

    /**
     * <p>A rotation matrix representation </p>
     * <p></p>
     * @param crds atom coordicantes for transformations
     * @param tX rotation angle around the x axis in radian
     * @param tY rotation angle around the y axis in radian
     * @param tZ rotation angle around the z axis in radian
     * @param cx x coord. of the rotation center
     * @param cy y coord. of the rotation center
     * @param cz z coord. of the rotation center
     * @return new atom coordiantes
     */
    public static double[][] rot(double[][] crds,double tX,double tY,double tZ,
    		double cx,double cy,double cz) {
		double c1=MolGeom.cos(tX);
		double s1=MolGeom.sin(tX);
		double c2=MolGeom.cos(tY);
		double s2=MolGeom.sin(tY);
		double c3=MolGeom.cos(tZ);
		double s3=MolGeom.sin(tZ);

		// This is Rz(tZ)*Ry(tY)*Rx(tX), so x is applied first; reordering the angles gives a
		// different rotation.
		double p11=c2*c3;
		double p12=c3*s1*s2-c1*s3;
		double p13=c1*c3*s2+s1*s3;
		double p21=c2*s3;
		double p22=c1*c3+s1*s2*s3;
		double p23=c1*s2*s3-c3*s1;
		double p31=-s2;
		double p32=c2*s1;
		double p33=c1*c2;

		for (int i=0;i<crds.length;i++) {
			double x=crds[i][0]-cx;
			double y=crds[i][1]-cy;
			double z=crds[i][2]-cz;

			crds[i][0]=p11*x+p12*y+p13*z+cx;
			crds[i][1]=p21*x+p22*y+p23*z+cy;
			crds[i][2]=p31*x+p32*y+p33*z+cz;
		}
        return crds;
    }

/** some simple print functions start here  ********/
public static void wr(double[] values) {
	for (int i=0;i<values.length;i++) System.err.print(values[i]+" ");
	System.err.println("");
}
public static void wrl(double[] values) {
	for (int i=0;i<values.length;i++) System.out.println(""+i+". "+values[i]);
}

public static void wr(int[] values) {
	for (int i=0;i<values.length;i++) System.err.print(values[i]+" ");
	System.err.println("");
}
public static void wr(short[] values) {
	for (int i=0;i<values.length;i++) System.err.print(values[i]+" ");
	System.err.println("");
}

public static void wr(float[] values) {
		final NumberFormat fmt = new DecimalFormat("0.000");
	for (int i=0;i<values.length;i++) System.err.print(fmt.format(values[i])+" ");
	System.err.println("");
}

public static void wr(int[][] values) {
	for (int i=0;i<values.length;i++) wr(values[i]);
}
public static void wr(float[][] values) {
	int c=1;
	for (int i=0;i<values.length;i++) {System.err.print(i+c+". "); wr(values[i]);}
}
public static void wr(double[][] values) {
	int c=1;
	for (int i=0;i<values.length;i++) {System.err.print(i+c+". "); wr(values[i]);}
}

public static void wr(BitSet bits) {
	for (int i=0;i<bits.length();i++) {
		if (bits.get(i)) System.err.print(i+" ");
	}
	System.err.println("");
}




/**
 * Deep copy whose rows keep the lengths of the source rows, so ragged arrays are allowed.
 */
public static double[][] arrayCopy(double[][] src) {
	double[][] b=new double[src.length][];
	for (int i=0;i<src.length;i++) b[i]=new double[src[i].length];
	return arrayCopy(src,b);
}


/* copy the elements of a double array to another double array */

public static double[][] arrayCopy(double[][] from,double[][] to) {
    for (int i=0;i<from.length;i++) {
        for (int j=0;j<from[i].length;j++)
            to[i][j]=from[i][j];
    }
    return to;
}

public static int[][] arrayCopy(int[][] src) {
	int[][] b=new int[src.length][];
	for (int i=0;i<src.length;i++) b[i]=arrayCopy(src[i]);
	return b;
}

public static int[] arrayCopy(int[] src) {
	int[] b=new int[src.length];
	for (int i=0;i<src.length;i++) b[i]=src[i];
	return b;
}

public static double[] arrayCopy(double[] src) {
	double[] b=new double[src.length];
	for (int i=0;i<src.length;i++) b[i]=src[i];
	return b;
}

public static void arrayCopy(double[] from,double[] to) {
	for (int i=0;i<from.length;i++) {
		to[i]=from[i];
	}
}




/**
 * Clamps to [-1, 1] so that later acos and sqrt calls never see values that rounding has pushed
 * just out of range.
 */
public static double cos(double angle) {
	return Math.max(-1.0,Math.min(1.0,Math.cos(angle)));
}

public static double sin(double angle) {
	return Math.max(-1.0,Math.min(1.0,Math.sin(angle)));
}



}
