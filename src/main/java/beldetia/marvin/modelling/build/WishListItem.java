/*
 * WishListItem holds one geometric wish (a bond length, bond angle or torsion) over an ordered
 * list of atom indices, with a placement state for each atom and one or more candidate values in
 * d. Constructors set the type and atom states. Torsion constructors call initTorsionAtoms and
 * then initTorsionData, which stores either a given angle or a preset list picked by a negative
 * PT_ code. getDistanceM turns one candidate into the squared distance between the first and last
 * atom, measuring fragment atoms through coords and a metric and taking the molecule's stored
 * geometry elsewhere.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;

public class WishListItem {
	/** wish Type: <b>bond length</b> */
	public static final int T_BLEN=1;
	/** wish Type: <b>bond angle</b> */
	public static final int T_BANGL=2;
	/** wish Type: <b>torsion angle</b> */
	public static final int T_TORSION=3;


	/**
	 * The PT_ codes are negative so that initTorsionData can tell them apart from a positive
	 * choice, which is a count of values to allocate.
	 */
	public static final int PT_CISTRANS=-1;
	public static final int PT_FORCHAIN=-2;
	public static final int PT_SP2SP3=-3;
	public static final int PT_FORSMALLRING=-4;
	public static final int PT_CIS=-5;
	public static final int PT_TRANS=-6;
	public static final int PT_CISSPAN=-9;
	public static final int PT_TRANSSPAN=-10;
	public static final int PT_SSP2SP2_30_180=-11;

	public static final int PT_FORAROMATICRING=-7;
	public static final int PT_FORSMALLAROMATICRING=-8;

	/**
	 * Every constructor shown overwrites this default; the value PT_CISTRANS matches no T_
	 * constant, so getType would report it as unknown.
	 */
	public int type=PT_CISTRANS;
	public int priority=0;

	/**
	 * Parallel to coordinfo index by index; getTargetAtom reads the last entry and
	 * getConnectedAtom reads index 1.
	 */
	public int atoms[]=null;
	/** Atom state: to be placed */
	final public static  int A_TOPLACE=1;
	/** Atom state: already in the fragment */
	final public static int A_INFRAG=2;
	/** Atom state: not placed */
	final public static int A_NONPLACED=3;
	/**
	 * Holds one A_ state per atom; getDistanceM uses it to choose whether a position comes from
	 * toPlace, from coords, or from the molecule's stored bond lengths and angles.
	 */
	public int coordinfo[]=null;

	/** Wish data by type:
	 * 1- bond length (n=1)
	 * 2- bond angle (n=1)
	 * 3- torsion (one or more choices)
	 */
	public double d[]=null;

	/**
	 * Bond-length wish: atom A is to be placed next to B, which is already in the fragment.
	 */
	public WishListItem(int A,int B,double bl) {
		type=T_BLEN;
		atoms =  new int[2];
		atoms[0]=A;
		atoms[1]=B;
		coordinfo=new int[2];
		coordinfo[0]=A_TOPLACE;
		coordinfo[1]=A_INFRAG;
		d=new double[1];
		d[0]=bl;
	}

	/**
	 * Bond-angle wish with vertex B: A is to be placed, C is in the fragment, and bINFRAG decides
	 * whether B counts as placed.
	 */
	public WishListItem(int A,int B,int C,boolean bINFRAG,double angle) {
		type=T_BANGL;
		atoms =  new int[3];
		atoms[0]=A;
		atoms[1]=B;
		atoms[2]=C;
		coordinfo=new int[3];
		coordinfo[0]=A_TOPLACE;
		coordinfo[1]=bINFRAG?A_INFRAG:A_NONPLACED;
		coordinfo[2]=A_INFRAG;
		d=new double[1];
		d[0]=angle;
	}

	/**
	 * In this variant the vertex B is the atom to place, while both end atoms are already in the
	 * fragment.
	 */
	public WishListItem(int A,int B,int C, double angle) {
		type=T_BANGL;
		atoms =  new int[3];
		atoms[0]=A;
		atoms[1]=B;
		atoms[2]=C;
		coordinfo=new int[3];
		coordinfo[0]=A_INFRAG;
		coordinfo[1]=A_TOPLACE;
		coordinfo[2]=A_INFRAG;
		d=new double[1];
		d[0]=angle;
	}


	/**
	 * Sets only the atoms and their states; d stays as it was, so initTorsionData must follow, or
	 * getChoiceCount and getDistanceM meet a null array.
	 */
	public void initTorsionAtoms(int A,int B,int C,int D,
			              int A_i,int B_i,int C_i,int D_i) {
		type=T_TORSION;
		atoms =  new int[4];
		atoms[0]=A;
		atoms[1]=B;
		atoms[2]=C;
		atoms[3]=D;
		coordinfo=new int[4];
		coordinfo[0]=A_i;
		coordinfo[1]=B_i;
		coordinfo[2]=C_i;
		coordinfo[3]=D_i;
	}

	public void initTorsionData(double angle) {
		d=new double[1];
		d[0]=angle;
	}


	/**
	 * A choice of 0 or an unmatched negative code returns without touching d. PT_CISSPAN gives
	 * {0,15} and PT_TRANSSPAN gives {180,165}.
	 */
	public void initTorsionData(int	 choice) {
		if (choice==PT_FORAROMATICRING) {
			d=new double[4];
			d[0]=0;
			d[1]=30;
			d[2]=150;
			d[3]=180;
			return;
		}
		if (choice==PT_FORSMALLAROMATICRING) {
			d=new double[1];
			d[0]=0;
			return;
		}

		// positive choice: only the number of values is given
		if (choice>0) {
			// A new array is zero-filled, so for example choice 3 yields {0,0,0} until the values
			// are written.
			d=new double[choice];
			return;
		}


		if (choice==PT_TRANS) {
			d=new double[1];
			d[0]=180;
			return;
		}
		if (choice==PT_CIS) {
			d=new double[1];
			d[0]=0;
			return;
		}

		if (choice==PT_FORSMALLRING) {
			d=new double[3];
			d[0]=0;
			d[1]=60;
			d[2]=180;
			return;
		}

		if (choice==PT_SP2SP3) {
			d=new double[7];
			d[0]=0;
			d[1]=30;
			d[2]=60;
			d[3]=90;
			d[4]=120;
			d[5]=150;
			d[6]=180;
			return;
		}

		if (choice==PT_CISTRANS) {
			d=new double[2];
			d[0]=0;
			d[1]=180;
			return;
		}

		if (choice==PT_FORCHAIN) {
			d=new double[2];
			d[0]=60;
			d[1]=180;
			return;
		}

		if (choice==PT_CISSPAN) {
			d=new double[2];
			d[0]=0;
			d[1]=15;
			return;
		}

		if (choice==PT_TRANSSPAN) {
			d=new double[2];
			d[0]=180;
			d[1]=165;
			return;
		}

		if (choice==PT_SSP2SP2_30_180) {
			d=new double[3];
			d[0]=30;
			d[1]=150;
			d[2]=180;
			return;
		}
	}



	/**
	 * The second atom is the one to place, and the other three are in the fragment.
	 */
	public WishListItem(int a1,int a2,int a3,int a4,double fi) {
		initTorsionAtoms(a1,a2,a3,a4,A_INFRAG,A_TOPLACE,A_INFRAG,A_INFRAG);
		initTorsionData(fi);
	}


	public WishListItem(int a1,int a2,int a3,int a4,int choice) {
		initTorsionAtoms(a1,a2,a3,a4,A_INFRAG,A_TOPLACE,A_INFRAG,A_INFRAG);
		initTorsionData(choice);
	}
	/**
	 * The first atom is to place and the fourth is in the fragment; the flags decide whether the
	 * middle two count as placed.
	 */
	public WishListItem(int a1,int a2,int a3,int a4,boolean infrag2,boolean infrag3,double fi) {
		initTorsionAtoms(a1,a2,a3,a4,A_TOPLACE,infrag2?A_INFRAG:A_NONPLACED,infrag3?A_INFRAG:A_NONPLACED,A_INFRAG);
		initTorsionData(fi);
	}

	public WishListItem(int a1,int a2,int a3,int a4,boolean infrag2,boolean infrag3,int choice) {
		initTorsionAtoms(a1,a2,a3,a4,A_TOPLACE,infrag2?A_INFRAG:A_NONPLACED,infrag3?A_INFRAG:A_NONPLACED,A_INFRAG);
		initTorsionData(choice);
	}

	/**
	 * Returns -1 when there are no atoms. For a bond-length wish it returns B, the atom already in
	 * the fragment.
	 */
	public int getTargetAtom() {
		if (atoms==null) return -1;
		if  (atoms.length==0) return -1;
		return atoms[atoms.length-1];
	}
	public int getConnectedAtom() {
		return atoms[1];
	}

	/**
	 * getDistanceM clamps its choice into the range 0 to this count minus one.
	 */
	public int getChoiceCount() {
		return d.length;
	}

	/**
	 * Treats x, y and z as the side lengths ab, bc and ac and solves the law of cosines for the
	 * angle at b; for a=(1,0,0), b=(0,0,0), c=(0,1,0): x=y=1, z=√2, cos=0, giving 90.
	 */
	public static double calcBondAngle(double a[],double b[],double c[]) {
		double x = Math.sqrt(Math.abs (V.dot(V.minus(a , b)) ));
		double y = Math.sqrt(Math.abs( V.dot(V.minus(b , c)) ) );
		double z = Math.sqrt(Math.abs( V.dot(V.minus(a , c)) ) );
		double cs_alfa = (x*x+y*y-z*z)/(2*x*y);
		double rad = Math.acos(cs_alfa);    //Bond angle
		double Angle = rad * 180 / Math.PI;
		return Angle;
	}

	/**
	 * Builds normals to the planes (a,b,c) and (b,c,d) and takes the angle between them. The sign
	 * flips when bc·(v1×v2) is positive.
	 */
	public static double calcDihedralAngle(double a[],double b[],double c[],double d[]) {
		double[] ab = V.minus(b,a);
		double[] bc = V.minus(c,b);
		double[] cd = V.minus(d,c);
		double[] v1, v2;
		v1=V.vectProd(ab, bc);
		double l=Math.sqrt(Math.abs (V.dot(v1)));
		v2=V.vectProd(bc, cd);
		double ll=Math.sqrt(Math.abs( V.dot(v2)));

		double cos_A=V.dot(v1 , v2)/(l*ll);
		// Clamped so that rounding just past ±1 cannot make acos return NaN.
		cos_A=Math.max(-1.,Math.min(1., cos_A ));
		double value = Math.acos(cos_A) * 180.0 / Math.PI;
		if (V.dot(bc , V.vectProd(v1, v2)) > 0) {
			value *= -1;
		}
		return value;
	}

	/**
	 * Uses only differences from a, so moving all four points by the same offset leaves the result
	 * unchanged.
	 */
	public static double calcGeneralParity(double a[],double b[],double c[],double d[]) {
		double s1[]=V.minus(b, a);
		double s2[]=V.minus(c, a);
		double k[]=V.vectProd(s1, s2);
		double s[]=V.minus(d, a);
		return V.dot(k,s);
	}

	/**
	 * Calc distance of 1st atom and 4th atom for a predefined torsion
	 *
	 *  a=length between atom1 and atom2
	 *  b=length between atom2 and atom3
	 *  c=length between atom3 and atom4
	 *  betaB=bond angle (a,b)
	 *  betaC=bond angle (b,c)
	 *  omega=torsion angle
	 */
	final static public double calcTorsion14MD(final double a,final double b,
			                  final double c,final double betaB,final double betaC,
			                  final double omega) {
		// x1 and x2 are the squared 1-3 and 2-4 distances from the law of cosines. dx and cx are
		// the projections of the outer bonds onto the middle bond, and qb and qc are the
		// perpendicular heights. With a=b=c=1, betaB=betaC=90 and omega=180, this gives vx=1 and
		// vz=-2, so the distance is √5.
		double aa=a*a;
		double bb=b*b;
		double cc=c*c;
		double x1=aa+bb- 2*a*b*Math.cos(M.deg2rad(betaB))   ;
		double x2=bb+cc- 2*b*c*Math.cos(M.deg2rad(betaC));
		double dx=(x1-aa-bb)/(2*b);
		double cx=(x2-cc-bb)/(2*b);
		double qb=Math.sqrt(aa-M.sqr(dx));
		double qc=Math.sqrt(cc-M.sqr(cx));

		double vx=dx+b+cx;
        double vy=qc*Math.sin(M.deg2rad(omega));
        double vz=qc*Math.cos(M.deg2rad(omega))-qb;

        return Math.sqrt(M.sqr(vx)+M.sqr(vy)+M.sqr(vz));
	}


	/**
	 *  Calculate distance (square distance) from the other atom for different wishlist items
	 *  -real multi dimensional interface
	 * @param choice
	 * @param coords
	 * @param toPlace
	 * @param mol
	 * @param metric
	 * @param placedflags
	 * @return square distance
	 */
	public double getDistanceM(int choice,multiDim coords,double []toPlace,myMolecule mol,double metric[],int []placedflags) {
		// Debug output is produced only when the tracer asks for extensive debugging.
		debugPrintout debug=null;

		if (CleanArgs.cltracer!=null) {
			if (CleanArgs.cltracer.getExtensiveDebug()) debug=CleanArgs.cltracer.getDebug();
		}
		// Out-of-range choices are clamped, so a choice of 5 with two values uses d[1].
		if (choice<0) choice=0;
		if (choice>=d.length) choice=d.length-1;

		// The query reports an atom as placed when its flag is not -1 and returns coordinates only
		// for placed atoms; it stays null unless both placedflags and coords are given.
		StereoCriteriaList.coordinateQuery q=null;
		if (placedflags!=null&&coords!=null) {
			q=	new StereoCriteriaList.coordinateQuery() {
				public boolean isPlaced(int n) {
					return placedflags[n]!=-1;
				}

				public  double[] get(int n) {
					if (isPlaced(n)) return coords.getV(n);
					else return null;
				}
			};
		}



		// The result depends only on the wished length; for 1.54 it returns 2.3716.
		if (type==T_BLEN) {
			return M.sqr(d[choice]);
		} else
		if (type==T_BANGL) {
			// Taken from the molecule when there is no position to place or the vertex is not
			// placed; otherwise it is measured with the metric.
			double bl1=1.54;
			boolean usedesired=false;
			if (toPlace==null||coordinfo[1]==A_NONPLACED) bl1= mol.getBlen(atoms[0],atoms[1]) ;
			else {
				double ac0[]=null,ac1[]=null;
				if (coordinfo[0]==A_TOPLACE) ac0=toPlace;
				if (coordinfo[0]==A_INFRAG) ac0 = coords.getV(atoms[0]) ;
				if (coordinfo[1]==A_TOPLACE) ac1=toPlace;
				if (coordinfo[1]==A_INFRAG) ac1 = coords.getV(atoms[1]) ;
				double ml1=  V.dotUsingMetric(V.minus(ac0,ac1),metric);
				if (ml1<0)  System.err.println("Negative metrid error in wish->metrid conversion!");
				bl1=Math.sqrt( ml1 );

			}

			double bl2=1.54;
			usedesired=false;
			// When toPlace is null but the vertex is in the fragment, the second arm is still
			// measured from coordinates.
			if (toPlace==null||coordinfo[1]==A_NONPLACED) {
				if (coordinfo[1]==A_INFRAG) {
					double ml2=  V.dotUsingMetric(V.minus(coords.getV(atoms[1]),coords.getV(atoms[2])),metric);
					if (ml2<0)  System.err.println("Negative metrid error in wish->metrid conversion!");
					bl2=Math.sqrt(ml2);
				} else  bl2=  mol.getBlen(atoms[1],atoms[2]) ;
			} else {
				double ac1[]=null,ac2[]=null;
				if (coordinfo[1]==A_TOPLACE) ac1=toPlace;
				if (coordinfo[1]==A_INFRAG) ac1 = coords.getV(atoms[1]) ;
				if (coordinfo[2]==A_TOPLACE) ac2=toPlace;
				if (coordinfo[2]==A_INFRAG) ac2 = coords.getV(atoms[2]) ;
				double ml2=  V.dotUsingMetric(V.minus(ac1,ac2),metric);
				if (ml2<0)  System.err.println("Negative metrid error in wish->metrid conversion!");
				bl2=Math.sqrt( ml2 );

			}
			double fi=mol.getBangl(atoms[0],atoms[1],atoms[2] , q);
			if (debug!=null) {
				debug.println("Bond angle");
				debug.println("bl1="+bl1);
				debug.println("bl2="+bl2);
				debug.println("fi="+fi);
			}
			// With bl1=bl2=1.54 and fi=109.5, this is about 4.7432+1.5833=6.3265, a distance of
			// roughly 2.515.
			return M.sqr(bl1)+ M.sqr(bl2)- 2*bl1*bl2*Math.cos(M.deg2rad(fi))   ;

		} else
		if (type==T_TORSION) {
			// b1 always comes from the molecule. b2 is measured only when both middle atoms are in
			// the fragment, and b3 is measured whenever the third atom is.
			double b1=mol.getBlen(atoms[0],atoms[1]);
			double b1s=M.sqr(b1);
			double b2=1.54;
			double b2s=M.sqr(b2);

			if (coordinfo[1]==A_INFRAG&&coordinfo[2]==A_INFRAG) {
				b2s= V.dotUsingMetric(V.minus(coords.getV(atoms[1]),coords.getV(atoms[2])),metric);
				b2=Math.sqrt( b2s );
			} else {
				b2=  mol.getBlen(atoms[1],atoms[2]) ;
				b2s=M.sqr(b2);
			}

			double b3=1.54;
			double b3s=M.sqr(b3);
			if (coordinfo[2]==A_INFRAG) {
				b3s=  V.dotUsingMetric(V.minus(coords.getV(atoms[2]),coords.getV(atoms[3])),metric);
				b3=Math.sqrt(b3s);
			} else  {
				b3=  mol.getBlen(atoms[2],atoms[3]) ;
				b3s=M.sqr(b3);
			}


			// angle of atoms 0-1-2
			double fi_b1b2 = mol.getBangl(atoms[0],atoms[1],atoms[2]);
			double a1s= M.sqr(b1)+ M.sqr(b2)- 2*b1*b2*Math.cos(M.deg2rad(fi_b1b2))   ;



			// square distance of atoms 1 and 3
			double a2s=1;
			// When the second atom is in the fragment, the 2-4 squared distance is measured
			// directly instead of built from b2, b3 and their angle.
			if (coordinfo[1]==A_INFRAG) {
				a2s=  V.dotUsingMetric(V.minus(coords.getV(atoms[1]),coords.getV(atoms[3])),metric);
			} else {
				double fi_b2b3 = mol.getBangl(atoms[1],atoms[2],atoms[3]);
				a2s= b2s+b3s- 2*b2*b3*Math.cos(M.deg2rad(fi_b2b3))   ;
			}

			// This is the same construction as calcTorsion14MD, with d[choice] as the torsion. A
			// value of 180 makes z=-(y1+y2), the farthest the ends can be; 0 makes z=y2-y1.
			double x1=(a1s-b1s-b2s)/(2*b2);
			double x2=(a2s-b3s-b2s)/(2*b2);
			double y1=Math.sqrt( b1s-M.sqr(x1) );
			double y2=Math.sqrt( b3s-M.sqr(x2) );


			double x=x1+b2+x2;
			double y=y2*Math.sin(M.deg2rad(d[choice]));
			double z=y2*Math.cos(M.deg2rad(d[choice]))-y1;

			return M.sqr(x)+M.sqr(y)+M.sqr(z);


		} else
		{
			// An unrecognised type gives a squared distance of 0.
			return 0.0;
		}
	}

	public String getType() {
		if (type==T_BLEN) return "Bond length";
		if (type==T_BANGL) return "Bond angle";
		if (type==T_TORSION) return "Torsion";
		return "UNKNOWN or UNDEFINED";
	}

	/**
	 * Writes an HTML table with one row per atom and its state, then the candidate values; it does
	 * nothing when debug is null or will not print.
	 */
	public void printout(debugPrintout debug) {
		if (debug==null) return ;
		if (!debug.getWillPrint()) return ;
		debug.println("Priotity: "+priority);
		debug.print("<TABLE BORDER = 1 ><TR><TD><B>Type:</B></TD><TD colspan=2>");
		debug.print(getType());
		debug.print("</TD></TR>");
		debug.print("<TR><TD rowspan="+atoms.length+"><B>Atoms:</B></TD><TD>");
		for (int i=0;i<atoms.length;i++) {
			if (i!=0) debug.print("<TR><TD>");
			debug.print(atoms[i]+"</TD><TD>");
			if (coordinfo[i]==A_INFRAG) debug.print("INFRAG");
			if (coordinfo[i]==A_NONPLACED) debug.print("NONPLACED");
			if (coordinfo[i]==A_TOPLACE) debug.print("TOPLACE");
			debug.print("</TD></TR>");
		}
		debug.print("</TD></TR>");
		debug.print("<TR><TD><B>Data(s):</B></TD><TD colspan=2>");
		for (int i=0;i<d.length;i++) debug.print(d[i]+" ");
		debug.print("</TD></TR></TABLE>");
		debug.println();
	}
}
