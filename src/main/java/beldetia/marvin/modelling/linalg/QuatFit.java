/*
 * Fits one set of coordinates onto a reference set by a least-squares rotation and translation
 * found through a unit quaternion. The constructor stores the reference, quatfit fits the fit set
 * using paired atom indexes and weights, and getFittedCrd copies the moved coordinates out, so
 * quatfit must run before getFittedCrd. Coordinates arrive as 3×N arrays whose first index is x, y
 * or z, and are held internally with a padding row and column so axes and atoms count from 1.
 * quatfit centres both paired subsets, qtrfit builds and diagonalizes the quaternion matrix
 * through jacobi, q2mat turns the quaternion into a rotation, and rotmol and center move every fit
 * atom.
 */
package beldetia.marvin.modelling.linalg;

import java.io.Serializable;

/**
 *      rms fit using normalized quaternions.
 */
public class QuatFit
	implements Serializable {
  private double xyz_r[][] = null;
  private double xyz_f[][] = null;
  /**
   * Passed to jacobi as its sweep limit.
   */
  int max_sweeps = 30;
  /**
   * Replaced by each quatfit call with the quaternion of that fit.
   */
  public double q[] = null;

  public QuatFit(double[][] ref) {
    // Row 0 and column 0 are padding, so rows 1..3 hold x, y, z and columns 1..N hold atoms.
    xyz_r = new double[4][ref[0].length+1];
    xyz_r[0][0]=0.0;
    xyz_r[0][1]=0.0;
    if (xyz_r[0].length > 2) xyz_r[0][2]=0.0;
    if (xyz_r[0].length > 3) xyz_r[0][3]=0.0;
    for (int i=0;i<ref[0].length;++i) {
      xyz_r[0][i+1]=0.0;
      for (int j=0;j<3;++j) xyz_r[j+1][i+1]=ref[j][i];
    }
  }

  public void quatfit(double[][] fit, int[][] pairs) {
    double[] wa = new double[pairs[0].length];
    // Every pair gets weight 1, so the centroids are plain means.
    for (int i=0;i<pairs[0].length;++i) wa[i]=1.;
    quatfit(fit, wa, pairs); 
  }

  public void quatfit(double[][] fit, double wa[], int[][] pairs) {
    double cofr[]=new double[4];
    double cofrf[]=new double[4];
    double rot[][]=new double[4][4];
    q = new double[4];
    int npair = pairs[0].length;
    // Weights are shifted to 1-based, so weigh[i] belongs to pair i.
    double weigh[] = new double[npair+1];
    double xyz_ri[][]=new double[4][npair+1];
    double xyz_rf[][]=new double[4][npair+1];

    xyz_f = new double[4][fit[0].length+1];
    xyz_f[0][0]=0.0;
    xyz_f[0][1]=0.0;
    if (xyz_f[0].length > 2) xyz_f[0][2]=0.0;
    if (xyz_f[0].length > 3) xyz_f[0][3]=0.0;
    for (int i=0;i<fit[0].length;++i) {
      xyz_f[0][i+1]=0.0;
      for (int j=0;j<3;++j) xyz_f[j+1][i+1]=fit[j][i];
    }
    int nat_r = xyz_r[0].length-1;
    int nat_f = xyz_f[0].length-1;

    // pairs[0] indexes reference atoms and pairs[1] fit atoms, both from 0; the +1 skips the
    // padding column.
    for (int i=1;i<=npair;++i) {
      for (int j=1;j<=3;++j) {
	xyz_ri[j][i]=xyz_r[j][pairs[0][i-1]+1];
	xyz_rf[j][i]=xyz_f[j][pairs[1][i-1]+1];
      }
      weigh[i]=wa[i-1];
    }

    /* ~center real atoms~ */
    /* to reference and fit coordinates */
    center(npair, xyz_ri, weigh, 1, cofr);
    // Both paired subsets are moved in place to their own centroid; cofr and cofrf keep those
    // centroids for the later shifts.
    center(npair, xyz_rf, weigh, 1, cofrf);

    /* ~fit quaternion~ */
    qtrfit(npair, xyz_rf, xyz_ri, weigh, q, rot, max_sweeps);

    /* ~shift fit atoms by the fit center~ */
    center(nat_f, xyz_f, weigh, 2, cofrf);

    /* ~rotate molecules~ */
    rotmol(nat_f, xyz_f, xyz_f, rot);
    // Only the first nat_f columns of xyz_f are moved; with options 2 and 3 center never reads
    // weigh, so its shorter length does not matter there.
    rotmol(npair, xyz_rf, xyz_rf, rot);

    /* ~move FIT all atoms and reference atoms to reference center~  */
    center(nat_f, xyz_f, weigh, 3, cofr);
    /* ~crossfit reference and fit atoms~ */
    center(npair, xyz_rf, weigh, 3, cofr);
    // Only xyz_f and q outlive this call; the local paired copies are shifted here as well.
    center(npair, xyz_ri, weigh, 3, cofr);
  }

  public void getFittedCrd(double[][] fit) {
    for (int j=1;j<xyz_f[0].length;++j) {
      for (int i=1;i<=3;++i) {
	fit[i-1][j-1]=xyz_f[i][j];
      }
    }
  }

  /**
   * With weights 1 and 4 at x=0 and x=3 the square roots are 1 and 2, so the centre is (0·1+3·2)/3
   * = 2. If every weight is zero, wsum is 0 and the centre becomes NaN. Index 0 of cofr is unused.
   */
  private static void center(int npair, double[][] mol, double[] weigh, int iopt,
			     double[] cofr) {
    /*
      center a structure and also gives the centre vector
      iopt is (2) shift by minus the given centre, (3) shift by the given centre,
      anything else: find the centre and shift by minus it
    */

    double wsum;
    int i;
    double mm;

    switch (iopt) {
    case 2: /* shift by minus the center */
      mm=-1.;
      break;
    case 3:
      mm=+1.;
      break;
    default:
      mm=-1.;
      /* find the center */
      cofr[1] = 0.0;
      cofr[2] = 0.0;
      cofr[3] = 0.0;
      wsum = 0.0;
      
      for( i = 1; i <= npair; i++ ) {
	cofr[1] += (mol[1][i] * Math.sqrt(weigh[i]));
	cofr[2] += (mol[2][i] * Math.sqrt(weigh[i]));
	cofr[3] += (mol[3][i] * Math.sqrt(weigh[i]));
	wsum    += Math.sqrt(weigh[i]);
      }
      cofr[1] = (cofr[1] / wsum);
      cofr[2] = (cofr[2] / wsum);
      cofr[3] = (cofr[3] / wsum);

      break;
    }

    /* move centroid */
    for( i = 1; i <= npair; i++ ) {
      mol[1][i] = mol[1][i] + mm*cofr[1];
      mol[2][i] = mol[2][i] + mm*cofr[2];
      mol[3][i] = mol[3][i] + mm*cofr[3];
    }

  }

  /**
   * Each component is computed into temporaries before writing, so m1 and m2 may be the same
   * array, as quatfit passes them.
   */
  private void rotmol(int nat, double[][] m1, double[][] m2, double[][] rot) {
    /*         m2 = rot * m1   */

    int i;
    double yx, yy, yz;

    for( i = 1; i <= nat; i++ ) {
      yx = rot[1][1] * m1[1][i] + rot[1][2] * m1[2][i] + rot[1][3] * m1[3][i];
      yy = rot[2][1] * m1[1][i] + rot[2][2] * m1[2][i] + rot[2][3] * m1[3][i];
      yz = rot[3][1] * m1[1][i] + rot[3][2] * m1[2][i] + rot[3][3] * m1[3][i];
      m2[1][i] = yx;
      m2[2][i] = yy;
      m2[3][i] = yz;

    }
  }


  /**
   * Cyclic Jacobi rotations on a symmetric 4×4 matrix, reading and updating only its diagonal and
   * upper triangle. d receives the eigenvalues and the columns of v the eigenvectors.
   */
  private static void jacobi(double[][] a, double[] d, double[][] v, int nrot) {
    /**
     *
     * Jacobi diagonalization of quaternion matrix
     *
     */

    int i, j, k, l;
    double b, dnorm, dma, sm, atemp, vtemp, dtemp, c, s, t, q;

    for( j = 0; j <= 3; j++ ) {
      for( i = 0; i <= 3; i++ )
	v[i][j] = 0.0;
      v[j][j] = 1.0;
      d[j] = a[j][j];
    }
    for( l = 1; l <= nrot; l++ ) {
      sm = 0.;
      dnorm = 0.;
      for( j = 0; j <= 3; j++ ) {
	dnorm = dnorm + Math.abs(d[j]);
	for( i = 0; i <= j - 1; i++ )
	  sm += Math.abs(a[i][j]);
      }
      // Stops when the summed off-diagonal magnitude is negligible next to the diagonal; the sort
      // then puts the largest eigenvalue in column 3.
      if( (sm / dnorm) <= 1.0e-12 ) {
	nrot = l;

	/*
	 *                sort eigenvalues ascending with their eigenvectors
	 */
	for( j = 0; j <= 2; j++ ) {
	  k = j;
	  dtemp = d[k];
	  for( i = j + 1; i <= 3; i++ )
	    if( d[i] < dtemp) {
	      k = i;
	      dtemp = d[k];
	    }
	  if( k > j ) {
	    d[k] = d[j];
	    d[j] = dtemp;
	    for( i = 0; i <= 3; i++ ) {
	      dtemp = v[i][k];
	      v[i][k] = v[i][j];
	      v[i][j] = dtemp;
	    }
	  }
	}
	return;
      }
      for( j = 1; j <= 3; j++ )
	for( i = 0; i <= j - 1; i++ ) {
	  b = a[i][j];
	  if( Math.abs(b) > 0.0 ) {
	    dma = d[j] - d[i];
	    // When b is tiny beside dma, q*q could overflow, so the tangent is taken directly as
	    // b/dma.
	    if( (Math.abs(dma) + Math.abs(b)) <= Math.abs(dma) )
	      t = (b) / dma;
	    else {
	      q = 0.5 * dma / b;
	      t = 1.0 / (Math.abs(q) + Math.sqrt(1.0 + q * q));
	      if( q < 0.0 )
		t = -t;
	    }
	    c = 1.0 / Math.sqrt(t * t + 1.0);
	    s = t * c;
	    // The three following loops split k by position relative to i and j, so only entries with
	    // row below column are addressed.
	    a[i][j] = 0.0;
	    for( k = 0; k <= i - 1; k++ ) {
	      atemp = c * a[k][i] - s * a[k][j];
	      a[k][j] = s * a[k][i] + c * a[k][j];
	      a[k][i] = atemp;
	    }
	    for( k = i + 1; k <= j - 1; k++ ) {
	      atemp = c * a[i][k] - s * a[k][j];
	      a[k][j] = s * a[i][k] + c * a[k][j];
	      a[i][k] = atemp;
	    }
	    for( k = j + 1; k <= 3; k++ ) {
	      atemp = c * a[i][k] - s * a[j][k];
	      a[j][k] = s * a[i][k] + c * a[j][k];
	      a[i][k] = atemp;
	    }
	    for( k = 0; k <= 3; k++ ) {
	      vtemp = c * v[k][i] - s * v[k][j];
	      v[k][j] = s * v[k][i] + c * v[k][j];
	      v[k][i] = vtemp;
	    }
	    // New diagonal values after the rotation; the eliminated element b enters with opposite
	    // signs for d[i] and d[j].
	    dtemp = c * c * d[i] + s * s * d[j] - 2.0 * c * s * b;
	    d[j] = s * s * d[i] + c * c * d[j] + 2.0 * c * s * b;
	    d[i] = dtemp;
	  }
	}
    }
  }

  /**
   * Fills the 1-based 3×3 block of u; for q=(1,0,0,0) it gives the identity matrix.
   */
  private static void q2mat(double[] q, double[][] u) {
    /**
     * generate orthogonal matrix from normalized quaternion
     */

    u[1][1] = q[0] * q[0] + q[1] * q[1] - q[2] * q[2] - q[3] * q[3];
    u[2][1] = 2.0 * (q[1] * q[2] - q[0] * q[3]);
    u[3][1] = 2.0 * (q[1] * q[3] + q[0] * q[2]);
    u[1][2] = 2.0 * (q[2] * q[1] + q[0] * q[3]);
    u[2][2] = q[0] * q[0] - q[1] * q[1] + q[2] * q[2] - q[3] * q[3];
    u[3][2] = 2.0 * (q[2] * q[3] - q[0] * q[1]);
    u[1][3] = 2.0 * (q[3] * q[1] - q[0] * q[2]);
    u[2][3] = 2.0 * (q[3] * q[2] + q[0] * q[1]);
    u[3][3] = q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3];
  }

  /**
   * The eigenvector of the largest eigenvalue of the matrix built here is the unit quaternion
   * whose rotation brings x closest to xref in the weighted least-squares sense; both sets must
   * already be centred.
   */
  private static void qtrfit(int n, double[][] x, double[][] xref, double[] weight,
			     double[] q, double[][] u, int nrot) {
    /**
     *	generate transformation matrix fitting x onto xref
     *
     *	input: n    ... number of atom pairs
     *      x    ... atom positions(1--3,i)
     *      xref ... reference atom positions
     *      weight.. weight for each atom pair
     *
     *	output: q  ... normalized quaternion
     *           u   ... transformation matrix (used if x = fit candidate)
     */

    double a[][] = new double[4][4];
    double d[] = new double[4];
    double v[][] = new double[4][4];
    double sxx, sxy, sxz, syx, syy, syz, szx, szy, szz;

    /* weighted sums of coordinate products: s<x component><xref component> */
    sxx = 0.0;
    sxy = 0.0;
    sxz = 0.0;
    syx = 0.0;
    syy = 0.0;
    syz = 0.0;
    szx = 0.0;
    szy = 0.0;
    szz = 0.0;

    for (int i=1;i<=n;++i) {
      sxx = sxx + x[1][i] * xref[1][i] * weight[i];
      sxy = sxy + x[1][i] * xref[2][i] * weight[i];
      sxz = sxz + x[1][i] * xref[3][i] * weight[i];
      syx = syx + x[2][i] * xref[1][i] * weight[i];
      syy = syy + x[2][i] * xref[2][i] * weight[i];
      syz = syz + x[2][i] * xref[3][i] * weight[i];
      szx = szx + x[3][i] * xref[1][i] * weight[i];
      szy = szy + x[3][i] * xref[2][i] * weight[i];
      szz = szz + x[3][i] * xref[3][i] * weight[i];
    }

    /* generate upper triangle of quaternion matrix */
    for (int i=0;i<=3;++i) {
      for (int j=0;j<=3;++j) {
	a[i][j]=0.0;
      }
    }
    // Only the diagonal and upper triangle are filled, which is all jacobi reads.
    a[0][0] = sxx + syy + szz;
    a[0][1] = szy - syz;
    a[1][1] = sxx - syy - szz;
    a[0][2] = sxz - szx;
    a[1][2] = sxy + syx;
    a[2][2] = syy - szz - sxx;
    a[0][3] = syx - sxy;
    a[1][3] = szx + sxz;
    a[2][3] = syz + szy;
    a[3][3] = szz - sxx - syy;

    /* diagonalize quaternion matrix */
    jacobi(a, d, v, nrot);

    /* extract eigenvector corresponding to largest eigenvalue */
    q[0] = v[0][3];
    q[1] = v[1][3];
    q[2] = v[2][3];
    q[3] = v[3][3];

    /* generate rotation matrix from quaternion */
    q2mat(q, u);
  }


}
