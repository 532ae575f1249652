package beldetia.marvin.modules;
import beldetia.marvin.io.formats.smiles.SmilesExport;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Vector;

public class Clean2D extends MarvinModule implements StereoConstants{

    private long        timeLimit =   10 * 1000L; // milliseconds
    private static int Error = 0;//0-none 1-only time out
    int[][]             ctab;
    int[][]             btab;
    int[]               fragID;
    double[][]          intang;
	int[]               atomFlags;
    /*
     ************************************************************
     *              element of degenerated graphs
     ************************************************************
     */

	public static boolean crossing(MolBond e1, MolBond e2){
		double err = 0.01;
		MolAtom a1 = e1.getAtom1();
		MolAtom a2 = e1.getAtom2();
		MolAtom a3 = e2.getAtom1();
		MolAtom a4 = e2.getAtom2();
		double x1 = a1.getX();
		double x2 = a2.getX();
		double y1 = a1.getY();
		double y2 = a2.getY();
		double x3 = a3.getX();
		double x4 = a4.getX();
		double y3 = a3.getY();
		double y4 = a4.getY();
		double dx1 = 0.0;
		double dx2 = 0.0;
		double dy1 = 0.0;
		double dy2 = 0.0;
		double  px = 0.0;
		double x1min = x1;
		double x1max = x2;
		if(x2 < x1){
			x1min = x2;
			x1max = x1;
		}
		double x2min = x3;
		double x2max = x4;
		if(x4 < x3){
			x2min = x4;
			x2max = x3;
		}
		if(!overlap(x1min, x1max, x2min, x2max)){
			return false;
		}
		double y1min = y1;
		double y1max = y2;
		if(y2 < y1){
			y1min = y2;
			y1max = y1;
		}
		double y2min = y3;
		double y2max = y4;
		if(y4 < y3){
			y2min = y4;
			y2max = y3;
		}
		if(!overlap(y1min, y1max, y2min, y2max)){
			return false;
		}
		dx1 = x2 - x1;
		dx2 = x4 - x3;
		dy1 = y2 - y1;
		dy2 = y4 - y3;
		double m1 = (dy1) / (dx1);
		double m2 = (dy2) / (dx2);
		// For a vertical bond the crossing x is that bond's own x. When both bonds are vertical,
		// x3 is used.
		if(dx1 == 0.0 || dx2 == 0.0){
			if(dx1 == 0.0){
				px = x2;
			}
			if(dx2 == 0.0){
				px = x3;
			}
		}
		else{
			px = (x1 * m1 - x3 * m2 + y3 - y1) / (m1 - m2);
		}
		// err widens both extents by 0.01, so touching or nearly touching bonds count as crossing.
		if(px >= x1min - err && px <= x1max + err &&
		   px >= x2min - err && px <= x2max + err){
			return true;
		}
		return false;
	}

	/**
	 * Closed-interval intersection test, assuming a <= b and c <= d. Touching ends count as
	 * overlapping.
	 */
	static boolean overlap(double a, double b, double c, double d){
		if(a <= c){
			if(b >= c){
				return true;
			}
		}
		else if(a <= d){
			return true;
		}
		return false;
	}

	/**
	 * True when three or four of the arguments are equal. Two separate equal pairs count only 2
	 * matches and give false.
	 */
	static boolean common3(int a, int b, int c, int d){
		int n = 0;
		if(a == b){n++;}
		if(a == c){n++;}
		if(a == d){n++;}
		if(b == c){n++;}
		if(b == d){n++;}
		if(c == d){n++;}
		return n > 2;
	}

    /**
     * converts a radian between 0 and 2*PI
     */

    static double convertToPos(double phi){
		if(Double.isNaN(phi)){
			return 0;
		}
        final double phic = (phi + 2.0*Math.PI) % (2.0*Math.PI);
        return phic >= 0 ? phic : convertToPos(phic);
    }

    static double round(double phi){
        return (phi < 0.001 && phi > -0.001) ? 0 : phi;
    }

    /**
     * Each row copies from.length values, so every row of both arrays must be at least that long.
     */
    static void copy(double[][] from, double[][] to){
        for(int i = from.length-1; i >= 0; i--){
            System.arraycopy(from[i], 0, to[i], 0, from.length);
        }
    }

    /**
     * The first limit wins whenever it is positive; limit2 is consulted only when limit <= 0. With
     * both <= 0 the check never reports a timeout. The message is printed only when Error is 1.
     */
    static boolean timeLimit(long start, long limit, long start2, long limit2){
        if(limit >0){
            boolean limitReached =  start + limit < System.currentTimeMillis();
            if(limitReached && Error == 1){
                System.err.println("Time limit "+(limit/1000)+"s reached.");
            }
            return limitReached;
        }
		if(limit2 >0){
			boolean limitReached =  start2 + limit2 < System.currentTimeMillis();
			if(limitReached  && Error == 1){
                System.err.println("Time limit "+(limit2/1000)+"s reached.");
            }
            return limitReached;
        }
        return false;
    }

	/**
	 * Lays a path out in c as x,y pairs. The first atom goes at (0,0) and the second at (1.54,0).
	 * Each later atom comes from the two before it and the angle intang[bond p-h][bond h-n]. Needs
	 * at least two indices, and c needs room for 2*idxes.length values.
	 */
	static final void fillCoordinates(int[] idxes, double[] c, int[][] btab, double[][] intang, MoleculeGraph m){
		double[] c0 = new double[2];
		double[] c1 = new double[2];
		double[] c2 = new double[2];
		final int l = idxes.length;
		c[0]=0; c[1]=0;
		c[2]=1.54;c[3]=0;

		int p,h,n;
		for(int i = 2; i < l; i++){
			p = idxes[i-2];
			h = idxes[i-1];
			n = idxes[i];
			final double fi = intang[btab[p][h]][btab[h][n]];
			c0[0] = c[(i-2)*2]; c0[1] = c[(i-2)*2+1];
			c1[0] = c[(i-1)*2]; c1[1] = c[(i-1)*2+1];
			setXY(c0, c1, c2, fi);
			c[i*2] = c2[0]; c[i*2+1] = c2[1];
		}
	}

	/**
	 * Rotates c by -fi about the first point, then takes the bounding box of the first n points.
	 * The short/long side ratio is tested, so a 4 x 1 box gives 0.25 in either orientation.
	 */
	static final boolean rectangleCheck(double[] c, int n, double ratio){
		DPoint3 p1 = new DPoint3(c[0],c[1],0.0);
		double fi = p1.angle2D(c[2*n-2],c[2*n-1]);
		CTransform3D T = new CTransform3D();
		T.setIdentity();
		T.setRotation(0,0,1,-fi);
		T.setRotationCenter(p1);
		transform(c,T);
		double[] minmax = new double[] {1000,-1000,1000,-1000};
		for(int i = 0; i < n; i++){
			double x = c[2*i];
			double y = c[2*i+1];
			if(x > minmax[1]){
				minmax[1] = x;
			}
			else if(x < minmax[0]){
				minmax[0] = x;
			}
			if(y > minmax[3]){
				minmax[3] = y;
			}
			else if(y < minmax[2]){
				minmax[2] = y;
			}
		}
		double r =  Math.abs((minmax[1]-minmax[0]) / (minmax[3]-minmax[2]));
		r = r > 1 ? 1/ r : r;
		return r < ratio;
	}

	/**
	 * Regular hexagon with side 1.54 and a vertical first edge; 1.54*cos(30 deg) is about 1.3337.
	 * The six points must already exist.
	 */
	static void initHEXAGON(DPoint3[] h){
		h[0].x = 0;
		h[0].y = 0;
		h[0].z = 0.0;

		h[1].x = 0;
		h[1].y = 1.54;
		h[1].z = 0.0;

		h[2].x = 1.3336791159999999;
		h[2].y = 2.31;
		h[2].z = 0.0;

		h[3].x = 2.6673582319999998;
		h[3].y = 1.54;
		h[3].z = 0.0;

		h[4].x = 2.6673582319999998;
		h[4].y = 0;
		h[4].z = 0.0;

		h[5].x = 1.3336791159999999;
		h[5].y = -1.54/2.0;
		h[5].z = 0.0;
	}

	/**
	 * Regular pentagon with side 1.54; 1.54*cos(18 deg) is about 1.4646 and 1.54*sin(18 deg) is
	 * about 0.4759.
	 */
	static void initPENTAGON(DPoint3[] h){
		h[0].x = 0;
		h[0].y = 0;
		h[0].z = 0.0;

		h[1].x = 0.0;
		h[1].y = 1.54;
		h[1].z = 0.0;

		h[2].x = 1.4646324000000002;
		h[2].y = 2.01586;
		h[2].z = 0.0;

		h[3].x = 2.3698136;
		h[3].y = 0.77;
		h[3].z = 0.0;

		h[4].x = 1.4646324000000002;
		h[4].y = -0.47586;
		h[4].z = 0.0;
	}


	public static  boolean checkMolCollapsion(MoleculeGraph m){
		return checkMolCollapsion(m, null);
	}

	/**
	 * Checks for collapsed or NaN atom coordinates. A pair of atoms is skipped
	 * when both have the 0x2000 flag set in f. If f == null, every pair is checked.
	 */
	public static  boolean checkMolCollapsion(MoleculeGraph m, int[] f){
		int coll = 0;
		final int ac = m.getAtomCount();
		for(int i = 0; i < ac; i++){
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			if(Double.isNaN(x) || Double.isNaN(y)){return true;}
            // f needs at least as many entries as there are atoms.
            final boolean checkA1 = (f == null) || ((f[i] & 0x2000) == 0);
			for(int j = i+1; j < ac; j++){
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();
                final boolean checkA2 = (f == null) || ((f[j] & 0x2000) == 0);
                // Atoms count as collapsed when closer than 0.0154 on both axes, a square test
                // rather than a Euclidean distance. A NaN on atom i always returns true; a NaN on
                // atom j returns true only when the pair is checked.
                if( (checkA1 || checkA2) && (Double.isNaN(x2) || Double.isNaN(y2) || (Math.abs(x-x2) < 0.0154 && Math.abs(y-y2) < 0.0154))){
                        return true;
                }
			}
		}
		return false;
	}

	/**
	 * Replaces NaN coordinates with the offsets 0, 0.154, 0.308, ... and moves any atom within
	 * 0.0154 of an earlier one by 0.1694 on both axes. Needs at least one atom, because the
	 * do-while reads atom 0 before testing the count.
	 */
	static void correctStructure(MoleculeGraph m){
		double DELTA = 0.15400000000000003;
		double smallx = 0, smally = 0;
		final int ac = m.getAtomCount();
		int i = 0;
		do{
			boolean reset = false;
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			if(Double.isNaN(x)){
				a.setX(smallx);
				smallx += DELTA;
				reset = true;
			}
			if(Double.isNaN(y)){
				a.setY(smally);
				smally += DELTA;
				reset = true;
			}
			for(int j = i+1; j < ac; j++){
				if(reset){break;}
				MolAtom a2 = m.getAtom(j);
				double x2 = a2.getX();
				double y2 = a2.getY();
				if(Double.isNaN(x2)){
					a2.setX(smallx);
					x2 = a2.getX();
					smallx += DELTA;
					reset = true;
				}
				if(Double.isNaN(y2)){
					a2.setY(smally);
					y2 = a2.getY();
					smally += DELTA;
					reset = true;
				}
				if(Math.abs(x-x2) < 0.0154 && Math.abs(y-y2) < 0.0154){
					a2.setX(x+0.0154+DELTA);
					a2.setY(y+0.0154+DELTA);
					reset = true;
				}
			}
			i++;
			// restart from the first atom after any change
			if(reset){i = 0;}
		}while(i < ac);

	}

	///////////////////////////////////////////// here is the test of results

	static boolean fragsAtTheSamePlace(CGraph[] mols){
		int l = mols.length;
		for(int i = 0; i < l; i++){
			MoleculeGraph m1 = (MoleculeGraph) mols[i];
			DPoint3 c1 = m1.calcCenter();
			for(int j = i+1; j < l; j++){
				MoleculeGraph m2 = (MoleculeGraph) mols[j];
				if(m1.getAtomCount() != m2.getAtomCount()){
				}
				else{
					DPoint3 c2 = m2.calcCenter();
					if(c1.distance2D(c2) < 0.154){
						return true;
					}
				}
			}
		}
		return false;
	}
////////////////////////////////////////////////////////

	static void saveMoleculeToFile(MoleculeGraph origm){
		OutputStream out = null;
		try{
			out = new FileOutputStream("save1.sdf");
		}
		catch(IOException e){}
		Molecule m = (Molecule) origm.clone();
		byte[] data = m.toBinFormat("mol");

		if(data == null){
		}
		else{
			try{out.write(data);} catch(IOException e){}
		}
	}

	static void saveMoleculeToFile(MoleculeGraph origm, String filename){
		saveMoleculeToFile(origm, false, filename);
	}

	static void saveMoleculeToFile(MoleculeGraph origm, int[] fragID, OutputStream out, String name){
		if(out == null){
			try{out = new FileOutputStream("save.sdf");}
			catch(IOException e){}
		}
		Molecule m = (Molecule) origm.clone();
		// Maps are set to index+1 before atoms are removed, so the remaining atoms keep their
		// original numbers. Only atoms with z == 2 survive, and z is then reset to 0.
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			a.setAtomMap(i+1);
		}
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			if(a.getZ()!=2){
				m.removeNode(a);
			}
		}
		setZ(m,0);
		m.setProperty("Name",name);
		byte[] data = m.toBinFormat("sdf");

		if(data == null){
		}
		else{
				try{out.write(data);} catch(IOException e){}
		}
	}

	static void saveMoleculeToFile(MoleculeGraph origm, boolean fixedOnly, String filename){
		OutputStream out = null;

		// The extension picks the output format. Without a dot, the whole name is taken as the
		// format.
		int dot = filename.lastIndexOf(".");
		String format = filename.substring(dot+1);

		try{out = new FileOutputStream(filename);}
		catch(IOException e){}
		Molecule m = (Molecule) origm.clone();
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			a.setAtomMap(i+1);
		}
		if(fixedOnly){
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			if(a.getZ()!=2){
				m.removeNode(a);
			  }
			}
		}
		setZ(m,0);
		if(m.getDim() < 2){
			m.setDim(2);
		}
		byte[] data = m.toBinFormat(format);

		if(data == null){
		}
		else{
				try{out.write(data);
						System.err.println(" mol saved to "+filename);
				} catch(IOException e){}
		}
	}

	static void doubleArray_toMolecule(double[] c, String name){
		Molecule m = new Molecule();
		int l = c.length / 2;
		for(int i = 0; i < l; i++){
			MolAtom a = new MolAtom(c[i*2],c[i*2+1]);
			m.add(a);
		}
		// The (i+1)%l index bonds the last atom back to the first, closing a ring.
		for(int i = 0; i < l; i++){
			MolAtom a1 = m.getAtom(i);
			MolAtom a2 = m.getAtom((i+1)%l);
			MolBond b = new MolBond(a1,a2);
			m.add(b);
		}
		saveMoleculeToFile(m, false, name);
	}



	static String getInfo(MoleculeGraph mg){
		String s = null;
		try{
			Molecule m = (Molecule) mg;
			// The keys are matched by substring and case, so a key such as "valid" also matches
			// "id". Without such a property the molecule is written as SMILES, and any exception
			// yields the fixed message.
			for(int i = 0; i < m.getPropertyCount(); i++){
				String p = m.getPropertyKey(i);
				if(p.indexOf("name")!=-1){
					return m.getProperty(p);
				}
				if(p.indexOf("id")!=-1){
					return m.getProperty(p);
				}
			}
			new SmilesExport();
			s = m.toFormat("smiles:S");
			return s;
		}
		catch(Exception e){
			s = "The molecule cannot be represented as SMILES";
		}
		return s;
	}

	static void printAtomFlags(int[] atomFlags, int[] fragID){
		for(int i = 0; i < atomFlags.length; i++){
			int f = atomFlags[i];
			int id = fragID != null ? fragID[i] : 0;
			System.err.println((i+1)+" id "+id+" "+
							   (((f & 0x1) != 0) ? "RINGATOM " : "")+
							   (((f & 0x80) != 0 )? "BRANCHSTART " : "")+
							   (((f & 0x2) != 0) ? "CHAINATOM " : "")+
							   (((f & 0x4) != 0) ? "TERMINALATOM " : "")+
							   (((f & 0x8) != 0) ? "STEREOATOM " : "")+
							   (((f & 0x400) != 0) ? "STEREO_FIXED " : "")+
							   (((f & 0x10) != 0) ? "LONEATOM " : "")+
							   (((f & 0x20) != 0) ? "SMALLFRAG " : "")+
							   (((f & 0x1000) != 0) ? "LONEDBSTEREO " : "")+
							   (((f & 0x200) != 0) ? "FIXED_AT_PARTIALCLEAN " : "")+
							   (((f & 0x40) != 0) ? "DEGENERATE " : "")+
							   (((f & 0x40000) != 0) ? "LONGESTCHAIN " : "")
						   );
		}
	}

	static void printAtomFlags(int f){
			System.err.println(" "+
							   (((f & 0x1) != 0) ? "RINGATOM " : "")+
							   (((f & 0x80) != 0 )? "BRANCHSTART " : "")+
							   (((f & 0x2) != 0) ? "CHAINATOM " : "")+
							   (((f & 0x4) != 0) ? "TERMINALATOM " : "")+
							   (((f & 0x8) != 0) ? "STEREOATOM " : "")+
							   (((f & 0x400) != 0) ? "STEREO_FIXED " : "")+
							   (((f & 0x10) != 0) ? "LONEATOM " : "")+
							   (((f & 0x20) != 0) ? "SMALLFRAG " : "")+
							   (((f & 0x1000) != 0) ? "LONEDBSTEREO " : "")+
							   (((f & 0x200) != 0) ? "FIXED_AT_PARTIALCLEAN " : "")+
							   (((f & 0x40) != 0) ? "DEGENERATE " : "")+
							   (((f & 0x40000) != 0) ? "LONGESTCHAIN " : "")
						   );
	}


		static void printIntAng(int idx, MoleculeGraph m, double[][] intang){
		int[][] ctab = m.getCtab();
		m.getBtab();
		int[] an = ctab[idx];
		for(int i = 0; i < an.length; i++){
			for(int j = 0; j < an.length; j++){
				printIntAng(an[i], idx, an[j], m, intang);
			}
		}
	}

		/**
		 * Atom numbers are printed 1-based. A -1 in btab means no bond, and such triples are
		 * skipped.
		 */
		static void printIntAng(int i, int j, int k, MoleculeGraph m, double[][] intang){
		int[][] btab = m.getBtab();
		int b1 = btab[i][j];
		int b2 = btab[j][k];
		if(b1 >= 0 && b2 >= 0){
			System.out.println((i+1)+"-"+(j+1)+"-"+(k+1)+" "+intang[b1][b2]);
		}
	}

	static void printIntAng(int c, int p, MoleculeGraph m, double[][] intang){
	        int[][] ctab = m.getCtab();
	        int[][] btab = m.getBtab();
		int[] an = ctab[c];
		int b1 = btab[c][p];
		for(int i = 0; i < an.length; i++){
			if(an[i] == p){continue;}
			int b2 = btab[c][an[i]];
			System.out.println((p+1)+"-"+(c+1)+"-"+(an[i]+1)+" "+intang[b1][b2]);
		}
	}

	/**
	 * Reads an[0] for every atom, so each atom needs at least one neighbour.
	 */
	static void printIntAng(MoleculeGraph m, double[][] intang){
	        int[][] ctab = m.getCtab();
	        int[][] btab = m.getBtab();
		for(int i = 0; i < ctab.length; i++){
			int[] an = ctab[i];
			int b1 = btab[i][an[0]];
			for(int j = 1; j < an.length; j++){
				int b2 = btab[i][an[j]];
				System.out.println((an[0]+1)+"-"+(i+1)+"-"+(an[j]+1)+" "+intang[b1][b2]);
			}
		}
	}

		static void printBitSetVector(Vector v){
		for(int i = 0; i < v.size(); i++){
			BitSet s = (BitSet) v.get(i);
			System.err.println(""+i+"th "+s);
		}
	}

	static void print(int[][] x){
		for(int i = 0; i < x.length; i++){
			print(x[i]);
		}
	}

	static void print(int[] x){
		for(int i = 0; i < x.length; i++){
			System.err.print(x[i]+" ");
		}
		System.err.println();
	}

    static void print(boolean[] x){
        for(int i = 0; i < x.length; i++){
            if(x[i]){
                System.err.print(i+" ");
            }
        }
        System.err.println();
    }

	static void print(MolAtom[] a, MoleculeGraph m){
		for(int i = 0; i < a.length; i++){
			System.err.print(m.indexOf(a[i])+" ");
		}
		System.err.println();
	}

	static void printZ(MoleculeGraph m){
		for(int i = 0; i < m.getAtomCount(); i++){
			MolAtom a = m.getAtom(i);
			System.err.println(i+" "+a.getZ());
		}
	}

	static void print(double[] x){
		for(int i = 0; i < x.length; i++){
			System.err.print(x[i]+" ");
		}
		System.err.println();
	}

	static void print(double[][] x){
		for(int i = 0; i < x.length; i++){
			for(int j = 0; j < x[i].length; j++){
				System.err.print(x[i][j]+" ");
			}
			System.err.println();
		}
	}

	static void printBond(int idx, MoleculeGraph m){
		MolBond b = m.getBond(idx);
		System.err.println((m.indexOf(b.getNode1())+1)+"-"+(m.indexOf(b.getNode2())+1));
	}

	static void printDoubleCol(double[] x, int n){
		int l = n <= 0 ? x.length / 2 : n;
		for(int i = 0; i < l; i++){
			System.err.println(""+x[i*2]+" "+x[i*2+1]);
		}
		System.err.println();
	}

	static void printset(long x){
		for(int i = 0; i < 64; i++){
			long bit = 1l << i;
			if((bit & x) == bit){
				System.err.print(""+i+" ");
			}
		}
		System.err.println();
	}

	static void printFixedIdxes(MoleculeGraph m){
		System.err.println("Fixed indexes ");
		for(int i = m.getAtomCount()-1; i >= 0; i--){
			MolAtom a = m.getAtom(i);
			if(a.getZ() == 2){
				System.err.print((i+1)+" ");
			}
		}
		System.err.println();
	}

	static String toString(IntVector v){
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < v.size(); i++){
				s.append(" "+(v.get(i)+1));
			}
		return s.toString();
	}

	static String toStringCT(int flag){
		// Looks only at bits 0x40 and 0x80: both set gives CISTRANS, 0x80 alone gives CIS, 0x40
		// alone gives TRANS.
		int f = flag &  0xc0;
		return (f == 192 ? "CISTRANS" :
				(f == 128 ? "CIS" :
				 (f == 64 ? "TRANS" : "")));



	}

    /**
     * Floyd-Warshall over the bond table, where -1 means no bond. A missing bond starts at c, the
     * atom count, which is longer than any real path (at most c-1), so it acts as infinity. Sums
     * stay at most 2c. pred[i][j] is the atom before j on the shortest path from i. The k loop
     * must stay outermost. The diagonal entries are not written here.
     */
    private static void distanceMatrix(int[][] btab, int[][] d, int[][] pred){
        final int c = btab.length;  // btab unchanged; shortest dist. matrix in d
   		for(int i = 0; i < c; i++){
   			for(int j = i+1; j < c;j++){
    			if(btab[i][j] != -1){
                    d[i][j] = 1; d[j][i] = 1;
                    pred[i][j] = i; pred[j][i]=j;
                }
                else{
                    d[i][j] = c; d[j][i] = c;
                    pred[i][j] = -1; pred[j][i]=-1;
                }
            }
        }
        for(int k = 0; k < c; k++){
            for(int j = 0; j < c; j++){
                for(int i = 0; i < c; i++){
                    int s = d[i][k] + d[k][j];
                    if(s < d[i][j]){
                        d[i][j] = s;
                        pred[i][j] = pred[k][j];
                    }
                }
            }
        }
    }


    /**
     * Walks pred backwards from b, so nodes holds b first and a last; the return value is the
     * count. If b cannot be reached, only a is stored and 1 is returned. nodes needs room for the
     * path length plus one.
     */
    private static int getPath(int a, int b, int[] nodes, int[][] pred){
      int len = 0;
      while(pred[a][b] != -1  && a != b){
        nodes[len++] = b;
        b = pred[a][b];
      }
      nodes[len++] = a;
      return len;
    }
}
