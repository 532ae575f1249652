package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.util.DoubleIntQuickSort;

import java.util.BitSet;

///////////////////////////////////////////////////////////////////////////////////////////////////
/// A class for approximating values of a multi-dimensional function by linear interpolation     ///
///////////////////////////////////////////////////////////////////////////////////////////////////
public class DIISInterpolation {

  //////////////////////////////////////////////////////////////////////////////////////////////////
  /// An inner class to store subspace vectors and the curent center of subspace.                ///
  /// The value of a function is approximated by a linear combination of values stored together  ///
  /// with subspace vectors. If the object of this inner class contains less than two subspace   ///
  /// vectors, then the function cannot be approximated at all.                                  ///
  /// If x0 belongs to the subspace, and {x1, x2,...} are other vectors, then the value of a     ///
  /// function in a point {x1+x0, x2+x0,...} is approximated by f(x0)+f(x1+x0)+f(x2+x0)+... .    ///
  /// If dimension of the space is smaller than number of vectors, then valid subspace vectors  ///
  /// must be linearly independent, i.e. not more than (nVect-1) should be given.                ///
  /// Therefore x0 should be taken from the middle of the subspace in order to get best results  ///
  /// This inner class helps for this tasks by callculating the 'center' of a subspace and       ///
  /// creating best linear combination if a vector which is out of a subspace.                   ///
  //////////////////////////////////////////////////////////////////////////////////////////////////
  private class DIIS {

    private double[][] subspaceVectors = (double[][]) null;
    private double[][] differences     = (double[][]) null;
    private int        centerIdx       = -1;
    private int        []diffIndeces   = null;
    private BitSet     centerSet       = null;
    private boolean    checkLimits     = false;


    /**
     * Picks as center the non-excepted subspace vector nearest to the given point, and keeps the
     * differences of the other vectors from it as interpolation directions. With limits in effect,
     * only the shortest directions are kept.
     */
    private void createSubspace(double[] center) {
      int nVector = subspaceVectors.length;
      double  minLen = Double.MAX_VALUE;
      for (int i =  0; i < nVector ; ++i) {
        // Excepted vectors can never become the center.
        if (null == except || !except.get(i)) {
          double d = JLinAlg.VLength(JLinAlg.vectSubtract(center, subspaceVectors[i]));
          if (d < minLen) {
            minLen = d;
            centerIdx = i;
          }
        }
      }
      // Limits apply only on a DIIS with checkLimits set, which getCoefficients sets on its
      // per-query copy. The full subspace never trims its directions.
      boolean check = checkLimits && useRadius;
      differences = new double[nVector-1][];
      diffIndeces = new int[differences.length];
      centerSet = new BitSet(subspaceVectors.length);
      int j = 0;
      for (int i = 0 ; i < nVector ; ++i) {
        if (i != centerIdx) {
          // i is not the center of the subspace.
          differences[j] = JLinAlg.vectSubtract(subspaceVectors[i], center);
          if (null == except || !except.get(i)) {
            diffIndeces[j] = i;
            ++j;
          }
        } else {
          centerSet.set(i);
        }
      }
      int nC = j;
      System.err.print("Dimension count #1: " + nC);
      if (null != except) {
        System.err.println(" (" + except.cardinality() + ")");
      } else {
        System.err.println();
      }

      if (check) {
        //---------------------------------------------------------------------------------------
        // This block sets up limits for the radius of the interpolating region.
        // This restriction avoids to approximate the function in regions which are too far from
        // the interpolating region. Too far means that the approximated value has no elationship
        // with the actual value. Therefore - in such cases - the best approximation is the value
        // in the center of the interpolating region.
        if (0 < nComponentsMaxLimit) {
          // Limit the number of components.
          // For example, if the limit is two, then the interpolation is linear.
          nC = Math.min(nC, nComponentsMaxLimit-1);
        }
        // diff holds the lengths of the j kept directions. The sort reorders diff and diffIndeces
        // together but not differences, so differences is rebuilt from diffIndeces below.
        double diff[] = new double[j];
        for (int i = 0 ; i < diff.length ; ++i) {
          diff[i] = JLinAlg.VLength(differences[i]);
        }
        DoubleIntQuickSort diqs;
        diqs = new DoubleIntQuickSort(1, diff, diffIndeces);
        diqs.qsort();
        // Only the shortest differences are used if there are too many values available.
        // The maximum length of differences is limited by a constant and a relative limit,
        // and the number of values in this range are counted.
        double radius = Math.max(radiusLimit, diff[0] * relativeRadiusLimit);
        // The minus one in both component limits counts the center as a component. A minimum limit
        // of 3 keeps at least 2 directions, if that many exist.
        int nRadiusOK = 0;
        for (int i = 0 ; i < nC ; ++i) {
          // A radius of zero, as when both limits are 0, accepts every component.
          if (radius == 0 || diff[i] <= radius) {
            ++nRadiusOK;
          }
        }
        // At least nComponentsMinLimit components are kept, even if they are out of the radius.
        nC = Math.min(nC, Math.max(nRadiusOK, nComponentsMinLimit - 1));

        System.err.println("Dimension count #2: " + nC + " (" + nRadiusOK + ")");
      }

      // Move the 'center of the approximated subspace' to the taken center and subtract the
      // values from the interpolating vectors.
      j = 0;
      // Directions are now taken relative to the chosen center vector rather than the given point,
      // and in sorted order, so only the nC shortest are rebuilt.
      for (int i = 0 ; i < nC ; ++i) {
        differences[j] = JLinAlg.vectSubtract(subspaceVectors[diffIndeces[i]], subspaceVectors[centerIdx]);
        // A direction whose squared length is at most zeroLimit coincides with the center. It is
        // counted in centerSet and dropped from the directions.
        if (JLinAlg.VDot(differences[j], differences[j]) <= zeroLimit) {
          centerSet.set(diffIndeces[i]);
        } else if (null == except || !except.get(diffIndeces[i])) {
          diffIndeces[j] = diffIndeces[i];
          ++j;
        }
      }
      nC = j;
      // Both arrays are trimmed to the kept count. Later code uses differences.length as the
      // dimension and expects diffIndeces to match it one to one.
      if (differences.length > nC) {
        double tmpDiff[][] = differences;
        int    tmpDiffIdx[] = diffIndeces;
        differences = new double[nC][];
        diffIndeces = new int   [nC];
        for (int i = 0 ; i < nC ; ++i) {
          differences[i] = tmpDiff[i];
          diffIndeces[i] = tmpDiffIdx[i];
        }
      }

    }

    // Returns the interpolation coefficients of the subspace vectors for vector v in array c,
    // which is allocated if null. The length of c must be equal to the number of
    // subspace vectors.
    private double[] getCoefficients(double[] v, double[] c) {
      if (null == c) {
        c = new double[subspaceVectors.length];
      }

      // Project v onto the subspace spanned by the differences around the center vector.
      double projectedV[] = JLinAlg.VLinComb(
                              JLinAlg.mtVMultiply(
                                (new JLinAlg.Matrix(differences)).getInverse(zeroLimit),
                                JLinAlg.vectSubtract(v,subspaceVectors[centerIdx])),
                              differences, null);
      projectedV = JLinAlg.VectAdd(projectedV, subspaceVectors[centerIdx],
                       projectedV);

      // With limits in use, a fresh DIIS is centered on the subspace vector nearest to the
      // projection of v and applies the radius and component limits there. It shares the
      // subspaceVectors array and leaves this object's state unchanged.
      boolean check = useRadius;
      if (check) {
        DIIS partialDIIS = new DIIS();
        partialDIIS.subspaceVectors = subspaceVectors;
        partialDIIS.checkLimits = true;
        partialDIIS.createSubspace(projectedV);
        c = partialDIIS.getSimpleCoefficients(v, c);
      } else {
        c = getSimpleCoefficients(v, c);
      }
      return c;
    }

    /**
     * Starts from weight one on the center. If v is farther than zeroLimit (squared) from it,
     * least-squares weights of the directions are added and subtracted from the center. Example:
     * direction weights 0.3 and 0.5 leave 0.2 on the center.
     */
    private double[] getSimpleCoefficients(double[] v, double[] c) {
      if (null == c) {
        c = new double[subspaceVectors.length];
      } else {
        // A reused array is cleared so that vectors without a weight get zero.
        JLinAlg.VectClear(c);
      }
      c[centerIdx] = 1.0d;
      double dV[] = JLinAlg.vectSubtract(v, subspaceVectors[centerIdx]);

System.err.println("Shortest metrid from center is " + JLinAlg.VDot(dV, dV) + " (" + zeroLimit + ")");
// The zero limit also serves as the eigenvalue cut-off for the rank of the overlap matrix.
double eigenValueLimit = zeroLimit;

      if (JLinAlg.VDot(dV, dV) > zeroLimit) {
        // Calculate coefficients so that the linear combination of the caculated values in the
        // directions of subspace vectors gives the best approximation of the function value
        // which corresponds to vector v.

        BitSet mType = new BitSet();
        mType.set(2);
        mType.set(1);
        JLinAlg.Matrix overlap = new JLinAlg.Matrix(differences.length, differences.length, mType);
        // Only elements with j >= i are set, because the overlap d_i.d_j is symmetric.
        for (int i = 0 ; i < differences.length ; ++i) {
          for (int j = i ; j < differences.length ; ++j) {
            overlap.setElement(i, j, JLinAlg.VDot(differences[i], differences[j]));
          }
        }

        overlap.reDiagonalize(zeroLimit);
        JLinAlg.SetRank(overlap, eigenValueLimit);
ErrPrint.errPrint("Subspace eigenvalues:", overlap.aEVa.aVec);
        // Calculate coefficients so that the (Taylor) expansion of the function value at the location
        // of the current vector gives the best approximation.

        double[] c0 = null;
        // Check the maximum allowed dimension.
        while (   0 < nDimensionMaxLimit
               && overlap.nRank > nDimensionMaxLimit) {
          // Each pass must lower nRank, or this loop does not end. This limit does not depend on
          // useRadius.
          JLinAlg.SetRank(overlap, overlap.aEVa.getElement(0, 0), false);
        }

        // spVec_i = dV.d_i. Combined with the overlap inverse, this gives the least-squares
        // weights of dV in the directions.
        double spVec[] = new double[differences.length];
        for (int i = 0 ; i < spVec.length ; ++i) {
          spVec[i] = JLinAlg.VDot(dV, differences[i]);
        }

        // The overlap matrix is used to express the shortest vector from the center to the given
        // vector. Coefficient of the subspace vectors are calculated first. Finally the coeff of
        // the center is ajusted.

        JLinAlg.Matrix oInverse = overlap.getInverse();
        c0 = JLinAlg.mVMultiply(oInverse, spVec);

ErrPrint.errPrint("Subspace coefficients:", c0);

        // c0 has one entry per kept direction, matching diffIndeces after the trim in
        // createSubspace. The center index never occurs in diffIndeces, so the weights still sum
        // to one here.
        for (int i = 0 ; i < c0.length ; ++i) {
          c[diffIndeces[i]] = c0[i];
          c[centerIdx] -= c0[i];
        }
      }
      int nCenter = centerSet.cardinality();
System.err.println("Degree of 0D redundancy: " + nCenter);
      // centerSet always includes the center itself, so nCenter > 1 means coincident vectors. The
      // center weight is split evenly among them; for example, 0.6 over 3 gives 0.2 each.
      if (nCenter > 1) {
        double cc = c[centerIdx] / nCenter;
        for (int i = 0 ; i < subspaceVectors.length ; ++i) {
          if (centerSet.get(i)) {
            c[i] = cc;
          }
        }
      }
      return c;
    }
  }


  private double    zeroLimit           = 1e-12d;
  /**
   * A value of 0 for any of these limits means no limit.
   */
  private int       nComponentsMaxLimit = 0;
  private int       nComponentsMinLimit = 0;
  private int       nDimensionMaxLimit  = 0;
  private double    radiusLimit         = 0;
  private double    relativeRadiusLimit = 0;
  private int       vectMaxLength       = 0;
  /**
   * Created by setSubspaceVectors. Its differences are built lazily on the first getCoefficients
   * call.
   */
  private DIIS      fullDIIS            = null;
  private boolean   useRadius           = false;
  /**
   * Bits index subspace vectors. A set bit keeps that vector from being the center or a direction.
   */
  private BitSet    except              = null;


  ////////////////////////////////////////////////
  // Constructors

  public DIISInterpolation() {
  }

  public DIISInterpolation(double[][] subspaceVectors) {
    setSubspaceVectors(subspaceVectors);
  }


  ////////////////////////////////////////////////
  // Private methods

  private double[] getCenter(double[][] subspaceVectors, double [] center) {
    // A supplied array is added to, not cleared, so it must hold zeros. The mean is sized to the
    // longest vector. Example: (0,0), (2,0) and (1,3) give (1,1).
    if (null == center) {
      center = new double[vectMaxLength];
    }
    int nVector = subspaceVectors.length;
    for (int i = 0 ; i < nVector ; ++i) {
      center = JLinAlg.VectAdd(subspaceVectors[i], center, center);
    }
    center = JLinAlg.VectScale(center, 1/(double) nVector, center);
    return center;
  }


  ////////////////////////////////////////////////
  // Public methods


  /**
   * Returns the coefficients of the subspace vectors whose linear combination interpolates
   * the function value corresponding to vector <code>v</code>.
   *
   * @param v  The vector for which the interpolation is required.
   * @return   Coefficients of the linear interpolation - corresponding to the vector <code>v</code> -
   *           or <code>null</code> if no subspace vectors are set.
   */
  public double[] getCoefficients(double[] v) {
    return getCoefficients(v, null);
  }

  /**
   * Returns the coefficients of the subspace vectors whose linear combination interpolates
   * the function value corresponding to vector <code>v</code>.
   *
   * @param v  The vector for which the interpolation is required.
   * @param c  The array to return with values
   * @return   Coefficients of the linear interpolation - corresponding to the vector <code>v</code> -
   *           or <code>null</code> if no subspace vectors are set.
   */
  public double[] getCoefficients(double[] v, double[] c) {
    if (null == fullDIIS) {
      return null;
    }
    // The subspace is built once per setSubspaceVectors call. Later setExcept or setZeroLimit
    // calls do not rebuild it.
    if (null == fullDIIS.differences) {
      // Differences have not yet been calculated.
      fullDIIS.createSubspace(getCenter(fullDIIS.subspaceVectors, null));
    }
    c = fullDIIS.getCoefficients(v, c);
    return c;
  }

  /**
   * If true, then the <code>radiusLimit</code>, <code>relativeRadiusLimit</code>,
   * <code>nComponentsMaxLimit</code> and <code>nComponentsMinLimit</code> are taken into account
   * when calculating the result.
   *
   * @return true, if necessary. Otherwise false.
   */
  public boolean isUseRadius() {
    return useRadius;
  }

  /**
   * Returns the <code>nComponentsMaxLimit</code> parameter used by the object.
   *
   * @return Value of <code>nComponentsMaxLimit</code>. If no limit is set - this value is 0.
   */
  public double getNComponentsMaxLimit() {
    return nComponentsMaxLimit;
  }

  /**
   * Returns the <code>nComponentsMinLimit</code> parameter used by the object.
   *
   * @return Value of <code>nComponentsMinLimit</code>. If no limit is set - this value is 0.
   */
  public double getNComponentsMinLimit() {
    return nComponentsMinLimit;
  }

  /**
   * Returns the <code>nDimensionMaxLimit</code> parameter used by the object.
   *
   * @return Value of <code>nDimensionMaxLimit</code>. If no limit is set - this value is 0.
   */
  public int getNDimensionMaxLimit() {
    return nDimensionMaxLimit;
  }

  /**
   * Returns the <code>radiusLimit</code> parameter used by the object.
   *
   * @return Value of <code>radiusLimit</code>. If no limit is set - this value is 0.0.
   */
  public double getRadiusLimit() {
    return radiusLimit;
  }

  /**
   * Returns the <code>relativeRadiusLimit</code> parameter used by the object.
   *
   * @return Value of <code>relativeRadiusLimit</code>. If no limit is set - this value is 0.0.
   */
  public double getRelativeRadiusLimit() {
    return relativeRadiusLimit;
  }

  /**
   * Tne vectors which give the one-dimensional subspaces which are interpolated to fill up the
   * whole space.
   *
   * @return Valid subspace vectors. If no such vectors exist, then this value is <code>null</code>.
   */
  public double[][] getSubspaceVectors() {
    if (null == fullDIIS) {
      return (double[][]) null;
    }
    return fullDIIS.subspaceVectors;
  }

  /**
   * Tne limit used to indicate that the value or a vector difference is negligible.
   *
   * @return The limit to zero.
   */
  public double getZeroLimit() {
    return zeroLimit;
  }

  /**
   * Only <code>nComponentsMaxLimit</code> (at most) components are used to
   * calculate the result of the approximation.
   *
   * @param nComponentsMaxLimit Maximum allowed number of components used in the interpolation.
   */
  public void setNComponentsMaxLimit(int nComponentsMaxLimit) {
    // Setting this option also means that radius should be treated.
    useRadius = true;
    this.nComponentsMaxLimit = nComponentsMaxLimit;
  }

  /**
   * <code>nComponentsMinLimit</code> (at least) components are used to
   * calculate the result of the approximation.
   *
   * @param nComponentsMinLimit Minimum number of components used in the interpolation.
   */
  public void setNComponentsMinLimit(int nComponentsMinLimit) {
    // Setting this option also means that radius should be treated.
    useRadius = true;
    this.nComponentsMinLimit = nComponentsMinLimit;
  }

  /**
   * Overlap matrix of the basis vectors is diagonalized and the eigenvalues are stored in memory.
   * This function sets the limit for the maximum number of eigvectors to be considered.
   * In this case the smallest eigenvalues which are larger than DIISInterpolation.zeroLimit are
   * ignored.
   *
   * @param dimensionLimit The maximum number of eigenvalues taken into account.
   */
  public void setNDimensionMaxLimit(int dimensionLimit) {
    // Unlike the other limits, this does not switch on useRadius; it applies to every query.
    this.nDimensionMaxLimit = dimensionLimit;
  }

  /**
   * Sets the <code>radiusLimit</code> parameter of the object.
   * Setting the limit for the radius also means that <code>useRadius</code> is true and
   * the passed value is used only if it is larger than the relative radius.
   *
   * @param radiusLimit The absolute limit for the interpolating region. If the parameter
   *                    <code>useRadius</code> is true, then the internal ddimension of the
   *                    subspace is limited to this region.
   */
  public void setRadiusLimit(double radiusLimit) {
    // Setting this option also means that radius should be treated.
    useRadius = true;
    this.radiusLimit = radiusLimit;
  }

  /**
   * Sets the <code>relativeRadiusLimit</code> parameter of the object.
   * Setting the limit for the relative radius also means that <code>useRadius</code> is
   * true and the maximum allowed radius is determined by multiplying the shortest
   * difference vector length with this value.
   *
   * @param relativeRadiusLimit The relative limit for the interpolating region. If the parameter
   *                    <code>useRadius</code> is true, then the internal dimension of the subspace
   *                    is restricted to this region.
   */
  public void setRelativeRadiusLimit(double relativeRadiusLimit) {
    // Setting this option also means that radius should be treated.
    useRadius = true;
    this.relativeRadiusLimit = relativeRadiusLimit;
  }

  /**
   * Defines the basis of the subspace used to interpolate value in the whole parameter space.
   *
   * @param subspaceVectors Basis vectors of a subspace. If the dimension of the basis is less
   *        than the number of basis vectors, then valid subspace vectors must be linearly
   *        independent. Therefore not more than (dim+1) subspace vectors should be given.
   */
  public void setSubspaceVectors(double[][] subspaceVectors) {
    // Replacing the vectors discards any subspace already built. The array is kept by reference,
    // not copied.
    fullDIIS = new DIIS();
    vectMaxLength = 0;
    for (int i = 0 ; i < subspaceVectors.length ; ++i) {
      if (subspaceVectors[i].length > vectMaxLength) {
        vectMaxLength = subspaceVectors[i].length;
      }
    }
    fullDIIS.subspaceVectors = subspaceVectors;
  }

  /**
   * <code>zeroLimit</code> is used to indicate that the difference between two vectors is not large
   * enough to be taken into account.
   *
   * @param zeroLimit The limit for the negligible difference. Default value is 1e-12.
   */
  public void setZeroLimit(double zeroLimit) {
    this.zeroLimit = zeroLimit;
  }

  public BitSet getExcept() {
    return except;
  }

  public void setExcept(BitSet except) {
    this.except = except;
  }
}
