package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

///////////////////////////////////////////////////////////////////////////////////////////////////
/// A class which applies DIIS algorithm for solving linear equation systems                    ///
/// W. H. Press, B. P. Flannery, S. A. Teukolsky, and W. T. Vetterling, _Numerical recipes_     ///
///               Cambridge University Press, Cambridge 1986.                                    ///
/// P. Pulay, Chem. Phys. Lett. 73 (1980) 393.                                                   ///
///           J. Comput. Chem. 3 (1982) 556.                                                     ///
/// T. P. Hamilton and P. Pulay, J. Chem. Phys. 84 (1986) 5728.                                  ///
///////////////////////////////////////////////////////////////////////////////////////////////////
public class EquationSequenceSolver {

  private JLinAlg.Matrix  coeffMat            = null;
  private JLinAlg.Matrix  inverse             = null;
  private boolean         estimatedInitialInverse = false;
  private double          convergenceLimit    = 0.0d;
  private double          convergence         = 1e-8;
  private int             verboseLevel        = 0;
  private int             coeffRank           = 0;


  ////////////////////////////////////////////////////////////////////////////////////////////////
  /// Solve the equation AX=Y for vector X by applying DIIS method.                              //
  /// X(0) is supposed to be the zero vector.                                                    //
  ////////////////////////////////////////////////////////////////////////////////////////////////
  public double[] solve(double[] y) {
    return solve(y, (double[]) null);
  }

  /**
   * Solve the equation AX=Y for vector X by applying DIIS method.
   * A(X) is given by the current matrix. X[0] is supposed to be the zero vector.
   *
   * @param x Array which receives the solution; allocated if <code>null</code>.
   * @param y Right hand side of the equation to be solved.
   */
  public double[] solve(double[] y, double[] x) {
    // deltaY stores the current residual vector.
    // xTmp stores the current approximation of the intermediate solution;
    // the solution is finally stored in x.
    convergenceLimit = convergence * JLinAlg.VLength(y);

    if (null == coeffMat) {
      throw new UnsupportedOperationException("Coefficient matrix has not "
          + "been set in EquationSequenceSolver.solve().");
    }
    if (x == null) {
      x = new double[coeffMat.nCols];
    }
    // xTmp has length y.length, and the answer is x = Mt xTmp with M = coeffMat. The solver
    // therefore works on M Mt, which is square and symmetric.
    double xTmp[] = new double[y.length];
    double deltaY[] = new double[y.length];
    double deltaXTmp[] = new double[y.length];
    double deltaYTmp[] = new double[y.length];

    if (null == inverse) {
      // Create the inverse matrix
      BitSet mType = new BitSet();
      mType.set(2);
      mType.set(1);
      inverse = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, mType);
      // Without an estimated inverse, the first call solves directly as x = Mt (M Mt)^-1 y and
      // returns without iterating. The stored inverse then seeds the iteration on later calls.
      if (!estimatedInitialInverse) {
        JLinAlg.Matrix mMt = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, mType);
        JLinAlg.mMtMultiply(coeffMat, coeffMat, mMt);

        JLinAlg.Matrix mMtInverse  = mMt.getInverse();
        setCoeffRank(mMt.nRank);

        // Only the lower triangle (j <= i) is copied.
        for (int i = 0 ; i < inverse.nRows ; ++i) {
          for (int j = 0 ; j <= i ; ++j) {
            inverse.setElement(i, j, mMtInverse.getElement(i, j));
          }
        }
        // inverse contains the most general inverse.
        xTmp = JLinAlg.mVMultiply(inverse, y, xTmp);
        return JLinAlg.mtVMultiply(coeffMat, xTmp, x);
      } else {
        // Use the diagonal elements to set up a first approximation of the inverse.
        for (int i = 0 ; i < inverse.nRows ; ++i) {
          // This is the diagonal of M Mt, the squared length of row i; for example, row (3,4)
          // gives 25 and an inverse of 0.04. Rows of negligible length get 0 instead of a
          // division.
          double d = coeffMat.rowDot(i, i);
          if (Math.abs(d) > inverse.zeroLimit) {
            d = 1/d;
          } else {
            d = 0;
          }
          inverse.setElement(i, i, d);
        }
      }
    }

    // Initial values to solve the equation.
    deltaY = JLinAlg.VectCopy(y, deltaY);
    double sigma, sigma0;
    // The initial choice of xTmp = 0 forces the residual vector to be exactly y.

    int iCycle = 0;

    do {
      deltaXTmp  = JLinAlg.mVMultiply(inverse, deltaY, deltaXTmp);
      deltaYTmp  = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, deltaXTmp), deltaYTmp);

      // sigma minimizes |deltaY - sigma*deltaYTmp|. Below 1e-3, the residual itself becomes the
      // direction.
      sigma = JLinAlg.VDot(deltaY, deltaYTmp) / JLinAlg.VDot(deltaYTmp, deltaYTmp);
      // Convergence may be slow at the beginning due to improper initial inverse
      // matrix. If the step length is too short, the residual vector itself is used
      // as the search direction.
      sigma0 = sigma;
      if (sigma < 1e-3) {
        JLinAlg.VectCopy(deltaY, deltaXTmp);
        deltaYTmp  = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, deltaXTmp), deltaYTmp);
        sigma = JLinAlg.VDot(deltaY, deltaYTmp) / JLinAlg.VDot(deltaYTmp, deltaYTmp);
      }
      JLinAlg.VectScaleAndAdd(xTmp, sigma, deltaXTmp, xTmp);

      // Called with (image, step) so that the updated inverse maps deltaYTmp to deltaXTmp. It must
      // run before the next statement reuses deltaYTmp as scratch.
      inverse = updateSR1(deltaYTmp, deltaXTmp, inverse);

      // Calculate the current residual vector.
      deltaY = JLinAlg.vectSubtract(y,
          JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, xTmp), deltaYTmp), deltaY);

      ++iCycle;
      if (verboseLevel > 0) {
        System.err.println("Solver:\t" + iCycle + "\t" + JLinAlg.VLength(deltaY)
            + "\t" + convergenceLimit + "\t" + sigma0 + "\t" + sigma);
      }
    } while (JLinAlg.VLength(deltaY) > convergenceLimit);

    return JLinAlg.mtVMultiply(coeffMat, xTmp, x);
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////
  /// Symmetric rank-one (SR1) update of the inverse matrix:                                     //
  /// a(i,j)=a(i,j)+e(i)*e(j)/(e.x) where e=y-a.x                                                //
  /// The update is skipped if the denominator is negligible.                                    //
  ////////////////////////////////////////////////////////////////////////////////////////////////
  public static JLinAlg.Matrix updateSR1(double[] x, double[] y, JLinAlg.Matrix a) {
    // After the update, a.x equals y. Only the lower triangle is touched and a is changed in
    // place. A negligible e.x skips the update to avoid dividing by almost zero.
    double[] e = JLinAlg.vectSubtract(y, JLinAlg.mVMultiply(a, x));
    double d = JLinAlg.VDot(e, x);
    if (Math.abs(d) < a.zeroLimit) {
      return a;
    }
    for (int i = 0 ; i < e.length ; ++i) {
      for (int j = 0 ; j <= i ; ++j) {
        double aij = a.getElement(i, j);
        a.setElement(i, j, aij + e[i]*e[j]/d);
      }
    }
    return a;
  }


  public double[] solve(JLinAlg.Matrix a, double[] y) {
    setCoeffMat(a);
    return solve(y);
  }

  /**
   * Note the order here: x comes before y, unlike in solve(y, x).
   */
  public double[] solve(JLinAlg.Matrix a, double[] x, double[] y) {
    setCoeffMat(a);
    return solve(y, x);
  }

  public JLinAlg.Matrix getCoeffMat() {
    return coeffMat;
  }

  public void setCoeffMat(JLinAlg.Matrix coeffMat) {
    this.coeffMat = coeffMat;
  }

  public JLinAlg.Matrix getInverse() {
    return inverse;
  }

  /**
   * A supplied inverse skips the direct solve, and each iteration updates it in place.
   */
  public void setInverse(JLinAlg.Matrix inverse) {
    this.inverse = inverse;
  }

  public boolean isEstimatedInitialInverse() {
    return estimatedInitialInverse;
  }

  public void setEstimatedInitialInverse(boolean estimatedInitialInverse) {
    this.estimatedInitialInverse = estimatedInitialInverse;
  }

  public void setConvergence(double convergence) {
    this.convergence = convergence;
  }

  public double getConvergence() {
    return convergence;
  }

  /**
   * Set only when the direct solve runs.
   */
  public int getCoeffRank() {
    return coeffRank;
  }

  private void setCoeffRank(int coeffRank) {
    this.coeffRank = coeffRank;
  }


}
