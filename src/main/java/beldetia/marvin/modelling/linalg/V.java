package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.Drawer;
import beldetia.marvin.modelling.util.U;

import java.util.Vector;

/**
 * Static vector helpers over double[]; most methods that take two arrays of different length
 * either throw, return null or work over the shorter length, as noted per method.
 */
public class V  {

	/**
	 * Returns the squared Euclidean length, not a product of two vectors; the two-argument
	 * overload is the real dot product.
	 */
	public static double dot (double[] vv) {
		double dd = 0.0;
		for (int i = 0; i < vv.length; i++) {
			dd += vv[i] * vv[i];
		}
		return dd;
	}
	
	/**
	 * Writes f*a + (1-f)*b into d, e.g. f=0.25 gives a quarter of a and three quarters of b. The
	 * loop runs over d.length, so a and b must be at least that long.
	 */
	public static void linComb (double[] d, double[] a, double[] b, double f) {
		double g = 1.0 - f;
		for (int i = 0; i < d.length; i++) {
			d[i] = a[i] * f + b[i] * g;
		}
	}
	
	/**
	 * Calculates radius by checking the distance from origo and the coordinates.
	 * @param xyzOrigo The origo
	 * @param coords The coordinates
	 * @param selection The selection of coords to be considered.
	 * @param avg if true, the radius is calculated as the average distance, otherwise the minimum.
	 * @param ringbondhalf if true, the method works with the average of consecutive selected coordinates.
	 * @return radius
	 */
	public static double calcRadius (double[]xyzOrigo, double[][]coords, int[]selection, boolean avg, boolean ringbondhalf) {
		double r = 0.0;
		int i = 0;
		// This check indexes coords by position, not through selection, so it checks the first
		// selection.length rows rather than the selected ones.
		for (i = 0; i < selection.length; i++) {
			if (coords[i].length != xyzOrigo.length) {
				throw new UnsupportedOperationException();
			}
		}
		for (i = 0; i < selection.length; i++) {
			double[]p;
			if (ringbondhalf) {
				// The modulo wraps the last selected point back to the first, so the midpoints
				// form a closed ring.
				p = avg (coords[selection[i]], coords[selection[(i + 1) % selection.length]]);
			} else {
				p = coords[selection[i]];
			}
			double d = V.vectLen (p, xyzOrigo);
			if (avg) {
				r += d;
			} else {
				// With no average wanted, the first distance seeds the minimum. An empty selection
				// returns 0.0, and with avg it divides 0 by 0, giving NaN.
				if ((i == 0) || (r > d)) {
					r = d;
				}
			}
		}
		if (avg) {
			r /= (double)selection.length;
		}
		return r;
	}


	/**
	 * Shifts every point by minus the mean so the centroid lands at the origin; coords is modified
	 * in place. An empty array makes avg return null, and minus then throws.
	 */
	public static void moveMCToOrigo (double[][] coords) {
		double [] mc = avg (coords);
		mc = minus (mc);
		plusWriteBackToAllA (coords, mc);
	}
	
	/**
	 * Lays n points on a grid with spacing sep, centred on the origin. n of 0 returns null.
	 */
	public static double[][] genCubeRaster (double sep, int n) {
		if (n == 0) {
			return (double[][])null;
		}
		double[][] ret = new double[n][3];
		int rasx;
		int rasy;
		int rasz;
		// Above 9 points the grid starts as a cube with side floor(cube root of n). Otherwise it
		// is a single square layer, e.g. n=5 gives 2x2x1 and then grows.
		if (n > 9) {
			// Floating cube root can land just below an integer, e.g. 2.9999 for 27, and the cast
			// truncates it; the while loop below makes up any shortfall.
			int ras = (int)(Math.exp((1.0 / 3.0) * Math.log (n)));
			rasx = ras;
			rasy = ras;
			rasz = ras;
		} else {
			int ras = (int)Math.sqrt (n);
			rasx = ras;
			rasy = ras;
			rasz = 1;
		}
		// Grows x, then y, then z until the grid holds n points, e.g. n=10 starts at 2x2x2=8 and
		// becomes 3x2x2=12.
		while (rasx * rasy * rasz < n) {
			if ((rasx * rasy * rasz) < n) {
				rasx++;
			}
			if ((rasx * rasy * rasz) < n) {
				rasy++;
			}
			if ((rasx * rasy * rasz) < n) {
				rasz++;
			}
		}
		int s = 0;
		// Filling stops at n, so the last layer may be partial, and centring uses the mean of the
		// points actually placed.
		for (int z = 0; s < n && z < rasz; z++) {
			for (int y = 0; s < n && y < rasy; y++) {
				for (int x = 0; s < n && x < rasx; s++, x++) {
					ret[s][0] = sep * (double)x;
					ret[s][1] = sep * (double)y;
					ret[s][2] = sep * (double)z;
				}
			}
		}
		moveMCToOrigo (ret);
		return ret;
	}
	
	public static double[] avg (double[][] coords) {
		if ((coords == null) || (coords.length == 0)) {
			return null;
		}
		double[] ret = new double[coords[0].length];
		for (int i = 0; i < coords.length; i++) {
			if (coords[i].length != ret.length) {
				throw new UnsupportedOperationException();
			}
			for (int j = 0; j < ret.length; j++) {
				ret[j] += coords[i][j];
			}
		}
		for (int j = 0; j < ret.length; j++) {
			ret[j] /= (double)coords.length;
		}
		return ret;
	}
	
	/**
	 * Only the selected rows are averaged. The length check skips row 0, which sets the dimension,
	 * and checks every row, selected or not.
	 */
	public static double[] avg (double[][] coords, int[]selection) {
		if ((selection == null) || (selection.length == 0)) {
			return null;
		}
		double[] ret = new double[coords[0].length];
		for (int i = 1; i < coords.length; i++) {
			if (coords[i].length != ret.length) {
				throw new UnsupportedOperationException();
			}
		}
		for (int i = 0; i < selection.length; i++) {
			for (int j = 0; j < ret.length; j++) {
				ret[j] += coords[selection[i]][j];
			}
		}
		for (int i = 0; i < ret.length; i++) {
			ret[i] /= (double)selection.length;
		}
		return ret;
	}
	
	/**
	 * Unlike the two-argument form, a length mismatch here returns null instead of throwing.
	 */
	public static double[] avg (double[] a, double[] b, double[] c, double[] d) {
		if ((a.length != b.length) || (a.length != c.length) || (a.length != d.length)) {
			return null;
		}
		double[] ret = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			ret[i] = (a[i] + b[i] + c[i] + d[i]) / 4.0;
		}
		return ret;
	}
	
	public static double[] avg (double[] a, double[] b) {
		if (a.length != b.length) {
			throw new UnsupportedOperationException();
		}
		double[] ret = new double[a.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (a[i] + b[i]) / 2.0;
		}
		return ret;
	}

	public static double[] avg (double[][]coords, int sel1, int sel2) {
		return avg (coords[sel1], coords[sel2]);
	}
	
	/**
	 * Finds the maximum distance between the points supplied.
	 * @param coords The points.
	 * @return The largest distance between two points, 0 for fewer than two points.
	 */
	public static double findMaxExtension (double[][] coords) {
		if (coords.length < 2) {
			return 0.0;
		}
		// The search compares squared distances and takes a single square root at the end.
		double vl = -1;
		for (int i = 1; i < coords.length; i++) {
			double[] d1 = coords[i];
			for (int j = 0; j < i; j++) {
				double[] d2 = coords[j];
				double l = vectLenSquare (d1, d2);
				if ((vl < 0) || (vl < l)) {
					vl = l;
				}
			}
		}
		return Math.sqrt (vl);
	}
	
	/**
	 * Checks if the given set of points are on the same plane.
	 * @param sep Planarity criterion value. The three points must be nonlinear, apart from each other by sep, and the 4th is allowed to be only that much from the plane formed by the form.
	 * @param coords All the coordinates.
	 * @param selection Selection of points to be examined. Can be null, then everything is assumed.
	 * @param log Logging.
	 * @param drawer For vector draw.
	 * @return true if the points are found planar.
	 */
	public static boolean isPlanar (double sep, double[][] coords, int[] selection, StringBuffer log, Drawer drawer) {
		if (log != null) {
			log.append ("isPlanar check: ");
		}
		// n counts points in the selection, or all coords if selection is null. Below 2 points the
		// result is always false.
		int n = selection == null ? coords.length : selection.length;
		if (n < 2) {
			if (log != null) {
				log.append ("n=" + n + ", no planar.");
			}
			return false;
		}
		if (drawer != null) {
			for (int i = 0; i < coords.length; i++) {
				drawer.addSmallCross (coords[i]);
			}
			if (selection != null) {
				for (int i = 0; i < selection.length; i++) {
					drawer.addPointSmallr (coords[selection[i]]);
				}
			}
		}
		int a1 = -1;
		int a2 = -1;
		double[] d1best = null;
		double[] d2best = null;
		double vl;
		vl = -1;
		// Step 1 finds the farthest pair as the base axis. vl is a squared distance, so it is
		// tested against the square of sep below.
		for (int i = 1; i < n; i++) {
			double[] d1;
			if (selection == null) {
				d1 = coords[i];
			} else {
				d1 = coords[selection[i]];
			}
			for (int j = 0; j < i; j++) {
				double [] d2;
				if (selection == null) {
					d2 = coords[j];
				} else {
					d2 = coords[selection[j]];
				}
				double l = vectLenSquare (d1, d2);
				if ((vl < 0) || (vl < l)) {
					vl = l;
					a1 = i;
					a2 = j;
					d1best = d1;
					d2best = d2;
				}
			}
		}
		if (log != null) {
			log.append (" a1=" + a1 + " a2=" + a2 + " vl=" + vl);
		}
		if (drawer != null) {
			drawer.addPointMedr (d1best, "d1best");
			drawer.addPointMedr (d2best, "d2best");
		}
		if (vl < sep * sep) {
			if (log != null) {
				log.append (" vl=" + vl + "<sep=" + sep + " no linear, no planar");
			}
			return false;
		}
		double[] v1 = minus (d2best, d1best);
		normalize (v1);
		if (drawer != null) {
			drawer.addVector (1.0, v1, d1best, "v1");
		}
		int a3 = -1;
		double[] d3best = null;
		vl = -1;
		for (int i = 0; i < n; i++) {
			double[] d3;
			if (selection == null) {
				d3 = coords[i];
			} else {
				d3 = coords[selection[i]];
			}
			double[] vv = minus (d3, d1best);
			// Squared distance of the point from the base line: |vv|^2 minus the squared
			// projection.
			double l = dot (vv) - M.sqr (dot (vv, v1));
			if ((vl < 0) || (vl < l)) {
				vl = l;
				a3 = i;
				d3best = d3;
			}
		}
		if (log != null) {
			log.append (" a3=" + a3 + " vl=" + vl);
		}
		if (drawer != null) {
			drawer.addPointMedr (d3best, "d3best");
		}
		if (vl < sep * sep) {
			if (log != null) {
				log.append (" vl=" + vl + "<sep=" + sep + " linear, no planar");
			}
			return false;
		}
		double[] v2 = minus (d3best, d1best);
		// The plane normal comes from the base axis and the point farthest from it.
		double[] v3 = vectProd (v1, v2);
		normalize (v3);
		if (drawer != null) {
			drawer.addVector (1.0, v3, d1best, "v3");
		}
		vl = -1;
		int a4 = -1;
		double[] d4best = null;
		for (int i = 0; i < n; i++) {
			double[] d4;
			if (selection == null) {
				d4 = coords[i];
			} else {
				d4 = coords[selection[i]];
			}
			double[] vv = minus (d4, d1best);
			// This is the unsigned distance from the plane, so points on either side of the
			// normal raise the maximum.
			double l = Math.abs (dot (v3, vv));
			if ((vl < 0) || (vl < l)) {
				vl = l;
				a4 = i;
				d4best = d4;
			}
		}
		if (log != null) {
			log.append (" a4= " + a4 + " vl=" + vl);
		}
		if (drawer != null) {
			drawer.addPointMedr (d4best, "d4best");
		}
		if (vl < sep) {
			if (log != null) {
				log.append (" vl=" + vl + "<sep=" + sep + " planar");
			}
			return true;
		} else {
			return false;
		}
	}

	public static boolean isSP3Deformed (
		double[] center,
		double[] c1, double[] c2, double[] c3, double[] c4, double minLen, double maxAngle, double minOOPAngle) {
	    	return isSP3Deformed (center, new double[][]{c1, c2, c3, c4}, minLen, maxAngle, minOOPAngle);
	}

	public static boolean isSP3Deformed (double[] center, double[] c1, double[] c2, double[] c3, double[] c4) {
	    // About 175 degrees and 25 degrees in radians; the minimum length is 0.5.
	    final double ang = 3.0543261909900763;
	    final double oopang = 0.4363323129985824;
	    	return isSP3Deformed (center, new double[][]{c1, c2, c3, c4}, 0.5, ang, oopang);
	}
	
	public static double signum (double d) {
		if (d > 0) {
			return 1.0;
		} else if (d < 0) {
			return -1.0;
		} else {
			return 0.0;
		} 
	}

	/**
	 * True if the four-neighbour geometry looks deformed: a neighbour too close to center, or any
	 * pair of bonds wider than maxAngle. Otherwise the result depends on the out-of-plane test
	 * below.
	 */
	public static boolean isSP3Deformed (double[] center, double[][] neighbours, double minLen, double maxAngle, double minOOPAngle) {
		if (neighbours.length != 4) {
			throw new IndexOutOfBoundsException();
		}
		double[][] nn = V.minus (neighbours, center);
		for (int i = 0; i < nn.length; i++) {
			if (V.vectLen (nn[i]) < minLen) {
				return true;
			}
		}
		boolean foundDSep = false;
		boolean allSSep = true;
		for (int i = 0; i < 3; i++) {
			double[] v1 = nn[i];
			for (int j = i + 1; j < 4; j++) {
				double[] v2 = nn[j];
				if (angle (v1, v2) > maxAngle) {
					return true;
				}
				// Finds the two indices that are neither i nor j. The break fires once the second
				// one is found.
				int ni1 = -1;
				int ni2 = -1;
				for (int k = 0; k < 4; k++) {
					if ((k != i) && (k != j)) {
						if (ni1 == -1) {
							ni1 = k;
						} else {
							if (ni2 == -1) {
								ni2 = k;
							}
							break;
						}
					}
				}
				double[] norm = V.vectProd (v1, v2);
				double sc1 = V.dot (norm, nn[ni1]);
				double sc2 = V.dot (norm, nn[ni2]);
				// This only counts when the other two neighbours are not on opposite sides of the
				// plane through bonds i and j; a zero sign still counts.
				if ((signum (sc1) * signum (sc2)) > -0.5) {
					double a1 = V.angle (norm, nn[ni1]);
					double a2 = V.angle (norm, nn[ni2]);
					// A neighbour is "ok" when its bond lies within minOOPAngle of the i-j plane.
					boolean a1ok = Math.abs (a1 - Math.PI / 2.0) < minOOPAngle;
					boolean a2ok = Math.abs (a2 - Math.PI / 2.0) < minOOPAngle;
					if (a1ok && a2ok) {
						foundDSep = true;
					} else if (!a1ok && !a2ok) {
						allSSep = false;
					}
				}
			} // for j
		} // for i
		// The result is not deformed if some pair had both others near its plane, or if no pair
		// had both others far from it.
		if (foundDSep || allSSep) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns true as soon as any set has minimum separation. The single-set overload's meaning is
	 * not negated here.
	 */
	public static boolean hasMinSep (Vector coordList, double l) {
		for (int i = 0; i < coordList.size (); i++) {
			double[][] c = (double[][])coordList.get (i);
			if (hasMinSep (c, l)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks if all pairs of atoms have a distance of at least l.
	 * @param coords The coordinates.
	 * @param l The minimal distance.
	 * @return true if no pair is closer than l.
	 */
	public static boolean hasMinSep (double[][] coords, double l) {
		// Compares squared distances to avoid square roots. Only the first three coordinates are
		// used, so points need at least 3 components.
		l *= l;
		for (int i = 1; i < coords.length; i++) {
			for (int j = 0; j < i; j++) {
				double sep = 0.0;
				for (int k = 0; k < 3; k++) {
					sep += M.sqr (coords [i][k] - coords[j][k]);
				}
				if (sep < l) {
					return false;
				}
			}
		}
		return true;
	}

	public static double vectLen (double[] aFrom, double[] aTo) {
		return Math.sqrt (vectLenSquare (aFrom, aTo));
	}

	public static double vectLenSquare (double[] aFrom, double[] aTo) {
		return dot (minus (aFrom, aTo));
	}

	public static double vectLen (double[] vv) {
		return Math.sqrt (dot (vv));
	}

	/**
	 * Squared distance between the unit directions a1-a2 and b1-b2, in the range 0 to 4.
	 * Zero-length directions stay zero because normalize leaves them unchanged.
	 */
	public static double normDistSq(double[]a1, double[]a2, double[]b1, double[]b2) {
		double[]veca = minus(a1, a2);
		double[]vecb = minus(b1, b2);
		normalize(veca);
		normalize(vecb);
		double[]vecd = minus(veca, vecb);
		return dot(vecd);
	}

	/**
	 * Shorter length wins, so the extra components of the longer array are ignored.
	 */
	public static double dot(double[]a, double[]b) {
		int l1 = a.length;
		int l2 = b.length;
		double dot = 0.0;
		l1 = l1 < l2 ? l1 : l2;
		for(int i=0; i<l1; i++)
			dot += a[i] * b[i];
		return dot;
	}
		
	/**
	 * Despite the name, this scales a by d into a new array.
	 */
	public static double[]dot(double d, double[]a) {
		int l = a.length;
		double[]r = new double[l];
		for(int i=0; i<l; i++)
			r[i] = d * a[i];
		return r;
	}
		
	public static void dotWriteBackToA(double d, double[]a) {
		for (int i = 0; i < a.length; i++) {
			a[i] *= d;
		}
	}

	/**
	 * Null or short inputs are padded with zeros to 3D, so 2D vectors give a product along z only.
	 */
	public static double[]vectProd(double[]a, double[]b) {
		double [] c = new double[3];
		if(a==null) {
			a = new double[3];
		}
		else if(a.length<3) {
			double[]aa = new double[3];
			for(int i=0; i<a.length; i++)
				aa[i] = a[i];
			a = aa;
		}
		if(b==null)
			b = new double[3];
		else if(b.length<3) {
			double[]aa = new double[3];
			for(int i=0; i<b.length; i++)
				aa[i] = b[i];
			b = aa;
		}
		c[0] = a[1] * b[2] - a[2] * b[1];
		c[1] = a[2] * b[0] - a[0] * b[2];
		c[2] = a[0] * b[1] - a[1] * b[0];
		return c;
	}	
		
	public static double[]plus(double[]a, double[]b) {
	    	return plus (a, b, null);
	}
	
	/**
	 * The result has the longer length. The tail of the longer input is copied, and s is reused
	 * only if it is long enough.
	 */
	public static double[]plus(double[]a, double[]b, double[]s) {
		int l1 = a.length;
		int l2 = b.length;
		double[]vmin = l1 < l2 ? a : b;
		// With equal lengths vmin is b and vmax is a.
		double[]vmax = vmin == a ? b : a;
		if (s == null || s.length < vmax.length) {
		    s = new double[vmax.length];
		}
		int i;
		for(i=0; i<vmin.length; i++) {
			s[i] = a[i] + b[i];
		}
		for(i=vmin.length; i<vmax.length; i++) {
			s[i] = vmax[i];
		}
		return s;
	}
	public static void plusWriteBackToa(double[]a, double[]p) {
		int l1 = a.length;
		int l2 = p.length;
		double[]vmin = l1 < l2 ? a : p;
		for(int i = 0; i < vmin.length; i++) {
			a[i] += p[i];
		}
		return;
	}
	public static void plusWriteBackToAllA(double[][]a, double[]p) {
		for (int i = 0; i < a.length; i++) {
			plusWriteBackToa(a[i], p);
		}
	}

	public static double angle(double[]va1, double[]va2, double[]vb1, double[]vb2) {
		return angle(minus(va1, va2), minus(vb1, vb2));
	}
		
	public static double angle(double[]a, double[]b) {
		double[]anorm = U.clone (a);
		double[]bnorm = U.clone (b);
		normalize(anorm);
		normalize(bnorm);
		double adp = dot(anorm, bnorm);
		// Rounding can push the cosine of unit vectors slightly past plus or minus 1, where acos
		// would return NaN; the clamp prevents that.
		if(adp<-1.0)
			return Math.PI;
		else if(adp>1.0)
			return 0.0;
		else
			return Math.acos(adp);
	}
	public static double[][]minus(double[][]vs, double[]d) {
		// TODO: not bad, but there's this insistance about the vector length
		for (int i = 0; i < vs.length; i++) {
			if (vs[i].length != d.length) {
				// Any length mismatch yields null for the whole array, not a partial result.
				return null;
			}
		}
		double [][] ret = new double[vs.length][];
		for (int i = 0; i < vs.length; i++) {
			ret[i] = minus (vs [i], d);
		}
		return ret;
	}
	
	public static double[]minus(double[]a, double[]b) {		
		int l1 = a.length;
		int l2 = b.length;
		double[]vmin = l1 < l2 ? a : b;
		double[]vmax = vmin == a ? b : a;
		double[]s = new double[vmax.length];
		for(int i=0; i<vmin.length; i++)
			s[i] = a[i] - b[i];
		// The tail keeps a's sign if a is longer, or is negated if b is longer, as if the shorter
		// array were zero-padded.
		if(vmax==a) {
			for(int i=vmin.length; i<vmax.length; i++)
				s[i] = vmax[i];
		}
		else {
			for(int i=vmin.length; i<vmax.length; i++)
				s[i] = -vmax[i];
		}
		return s;
	}
	
	public static double[]minus(double[]a) {		
		double[]s = new double[a.length];
		for (int i=0; i < a.length; i++) {
			s[i] = - a[i];
		}
		return s;
	}
	
	/** Compares two double[] arrays of the same size using the a==b;
	 *  NaN values are considered equal.
	 */
	public static boolean equals (double[] a, double[] b) {
		if (a.length != b.length) {
			throw new UnsupportedOperationException("Array size mismatch");
		}
		for (int i = 0; i < a.length; i++) {
			// Two NaNs count as equal here, unlike with ==. +0.0 and -0.0 also count as equal.
			if (a[i] != b[i] && !(Double.isNaN(a[i]) && Double.isNaN(b[i]))) {
				return false;
			}
		}
		return true;
	}
	
	public static void minusWriteBackToa(double[]a, double[]p) {
		int l1 = a.length;
		int l2 = p.length;
		double[]vmin = l1 < l2 ? a : p;
		for(int i=0; i<vmin.length; i++)
			a[i] -= p[i];
		return;
	}
	
	public static double dotUsingMetric (double[] x, double[] y, double[] metric) {
		double sum = 0.0;
		for (int i = 0; i < Math.min (Math.min (x.length, y.length), metric.length); ++i) {
			sum += x[i] * y[i] * metric [i];
		} //for sum
		return sum;
	}
	
	public static double dotUsingMetric (double[] x, double[] metric) {
		return dotUsingMetric (x, x, metric);
	}
	
	public static double dot (double[] x, double[] y, double[] metric) {
		double sum = 0.0;
		// Runs over metric.length, so x and y must be at least that long, unlike dotUsingMetric,
		// which uses the shortest length.
		for (int i = 0; i < metric.length; ++i) {
			sum += x[i] * y[i] * metric[i];
		}
		return sum;
	}

	public static void nullVector( double[] a) {
		for(int i = 0; i < a.length; ++i) {
			a[i] = 0.0;
		}
	}
	
	public static void normalizeSafe (double[] a) {
		normalizeSafe (a, true);
	}
	
	/**
	 * Normalizes a in place. With expectExtreme, zero or tiny vectors become zero vectors;
	 * otherwise any failure throws.
	 */
	public static void normalizeSafe (double[] a, boolean expectExtreme) {
		if (!U.isDoubleOK (a)) {
			throw new UnsupportedOperationException ("Error with given vector: " + U.sel (a) + " ee: " + expectExtreme);
		}
		final double l = vectLen (a);
		if (l == 0.0) {
			if (expectExtreme) {
				nullVector (a);
				return;
			} else {
				throw new UnsupportedOperationException("Error with given vector");
			}
		}
		for(int i = 0; i < a.length; ++i) {
			a[i] /= l;
		}
		if (!U.isDoubleOK (a)) {
			if (expectExtreme) {
				// Very small lengths can overflow on division; those are zeroed, while larger
				// lengths that go non-finite throw.
				if (l < 0.000001) {
					nullVector(a);
					return;
				} else {
					throw new UnsupportedOperationException("Error during vector normalization");
				}
			} else {
				throw new UnsupportedOperationException("Error during vector normalization");
			}
		}
		final double l2 = vectLen (a);
		if (Math.abs (1.0 - l2) > 0.001) {
			if (expectExtreme) {
				if (l < 0.001) {
					if (l2 < 0.001) {
						nullVector (a);
					} else {
						// Renormalizes once more with expectExtreme set to false, so a second
						// failure throws instead of recursing again.
						normalizeSafe (a, false);
					}
				} else {
					throw new UnsupportedOperationException ("Error during vector normalization");
				}
			} else {
				throw new UnsupportedOperationException ("Error during vector normalization");
			}
		}
	}
	
	public static void normalize(double[] a, double l) {
		for(int i = 0; i < a.length; ++i) {
			// A zero length leaves the vector unchanged, so a zero vector stays zero instead of
			// turning into NaN.
			a[i] /= l == 0.0 ? 1.0 : l;
		}
		return;
	}
	
	public static void normalize(double[] a) {		
		normalize(a, Math.sqrt(dot(a)));
		return;
	}
	
	/**
	 * Normalize a vector array, where each coordinate is considered a separate vector.
	 * @param vectorArray (modified)
	 */
	public static void normalize (double[][] vectorArray) {
	    for (int i = 0; i < vectorArray.length; i++) {
		normalize (vectorArray[i]);
	    }
	}
	
	public static void setZero(double[] v) {
		for (int i = 0; i < v.length; i++) {
			v[i] = 0.0;
		}
	}
	
	/**
	 * Makes a copy of an other vector in another vector.
	 * @param dest Destination vector.
	 * @param src Source vector.
	 */
	public static void copyV (double[] dest, double[] src) {
		// Copies the overlap, then zero-fills the rest of dest; extra elements of src are dropped.
		for (int i = 0; i < dest.length; i++) {
			if (i < src.length) {
				dest[i] = src[i];
			} else {
				break;
			}
		}
		for (int i = src.length; i < dest.length; i++) {
			dest[i] = 0.0;
		}
		return;
	}
	
	/**
	 * Scale a vector with sc.
	 * @param v Vector to scale.
	 * @param sc Scaling constant.
	 * @param ans Answer. If null, a new vector is created for the return, otherwise ans is rewritten!
	 * @return The scaled vector (can be ans if it was supplied)
	 */
	public static double[] scale (double[] v, double sc, double[] ans) {
		if (ans == null) {
			ans = new double[v.length];
		}
		// If ans is shorter than v, only its length is written; if longer, its tail keeps its old
		// values.
		int len = Math.min (v.length, ans.length);
		for (int i = 0; i < len; i++) {
			ans[i] = sc * v[i];
		}
		return ans;
	}

	/**
	 * Scale a vector with sc.
	 * @param v Vector to scale.
	 * @param sc Scaling constant.
	 * @return The scaled vector.
	 */
	public static double[] scale (double[] v, double sc) {
		return scale (v, sc, null);
	}

	/**
	 * Averages b into a in place over a.length, so b must be at least as long as a.
	 */
	public static void avgWriteBackToA (double[] a, double[] b) {
		for (int i = 0; i < a.length; i++) {
			a[i] = (a[i] + b[i]) / 2.0;
		}
	}
}
