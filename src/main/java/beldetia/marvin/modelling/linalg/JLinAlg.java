/*
 * Provides linear algebra on flat double arrays: a Matrix with full, packed-triangular or diagonal
 * storage, sets and subsets of vectors with an optional metric and cached overlaps, subspaces
 * built from vector differences, an incremental orthonormal basis, and static vector and matrix
 * arithmetic. Each stored object is addressed as an array plus an offset, so several matrices or
 * vectors can share one array, and workingSpace hands out slices of one shared static buffer.
 * Matrix layout and state live in BitSet flags that the accessors consult before indexing.
 * Diagonalization runs Jacobi rotations, sorts eigenvalues ascending, drops near-zero ones, and
 * stores left vectors, eigenvalues and right vectors on the matrix, where getInverse, miVMultiply
 * and mitVMultiply reuse them. Several error paths print to standard error and some end the JVM
 * with System.exit.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.util.StringConversionUtility;

import java.io.Serializable;
import java.security.AllPermission;
import java.security.GuardedObject;
import java.text.DecimalFormat;
import java.util.BitSet;

public class JLinAlg {
	
	static final double zeroLimit = 1.0E-8; 
	
	// Internal workspace, may contain intermediate results if required
	
	public static class workingSpace {
		/**
		 * Shared by all instances: w is the pooled buffer, wLen its capacity and wEnd the first
		 * unclaimed index. Slices are never given back, so wEnd only grows until a negative-length
		 * request replaces the buffer.
		 */
		public static double [] w = null;
		public static int wLen = 0;
		public static int wEnd = 0;
		
		/**
		 * Per-instance result: the array and start offset the caller should use. For a
		 * negative-length request they stay null and -1.
		 */
		public double [] wVec = null;
		public int wPtr = -1;
		
		/**
		 * A negative length allocates the shared buffer with size -length. A non-negative length
		 * claims the next slice when it fits, and otherwise gets a private array. Example: after
		 * new workingSpace(-100), a request for 30 gets offset 0 and moves wEnd to 30. A later
		 * request for 80 no longer fits, so it gets its own array with offset 0.
		 */
		public workingSpace (int length) {
			if (length<0) {
				// Allocate workspace
				if(w==null) {
					w = new double[-length];
					wLen = -length;
					wEnd = 0;
				} else {
					// The old buffer is replaced, not grown. Slices handed out earlier keep
					// referencing the previous array, and wEnd restarts at 0.
					System.err.println ("Reallocation is not allowed in workingSpace yet, doing reset.");
					w = new double[-length];
					wLen = -length;
					wEnd = 0;
				}
			} else if (w!=null && wEnd+length<=wLen) {
				// Get part of current allocated work space
				wPtr = wEnd;
				wVec = w;
				wEnd += length;
				// The pooled slice is zeroed so callers see the same all-zero start that a fresh
				// Java array gives.
				VectClear (length,wVec,wPtr);
			} else {
				// Create array needed
				wVec = new double [length];
				wPtr = 0;
			}
		}
	}
	
	/**
	 * Storage is aVec from pShft on, laid out by the mType bits: plain row-major at i*nCols+j,
	 * L_TRIA as the packed lower triangle row by row, U_TRIA as the packed upper triangle, DIAG_M
	 * as the diagonal only. With SYMM_M a triangular layout serves both (i,j) and (j,i) from one
	 * slot. HAVE_D says aLEV, aEVa and aREV hold a current eigen system; setElement and setRow
	 * clear it.
	 */
	public static class Matrix implements Serializable {
		private static final long serialVersionUID = 6081259919527615070L;
		/**
		 * Default threshold used by Unitary(), diagonalize(), getInverse() and SetRank(m). The
		 * double-limit forms of SetRank overwrite it.
		 */
		double zeroLimit = 1.0E-10; 
		
		public double [] aVec = null;
		public int[] aInd = null;
		// Metric
		public Matrix aMtr = null;
		
		/**
		 * Eigen system filled by matrixDiagonalize: rows of aLEV and aREV are left and right
		 * eigenvectors, and aEVa holds the matching values on its diagonal in ascending order. For
		 * a symmetric matrix aREV is the same object as aLEV.
		 */
		public Matrix aLEV = null;
		public Matrix aREV = null;
		public Matrix aEVa = null;
		
		public Matrix oMat = null;
		
		public int nCols = 0;
		public int nRows = 0;
		/**
		 * Element count of the storage as sized by setupFullMatrix. insertRows compares against it
		 * and cpMatrix requires equal values. Removing rows lowers nRows but not aLen.
		 */
		public int aLen = 0;
		/**
		 * Offset of element 0 inside aVec, so a matrix can occupy part of a larger shared array.
		 */
		public int pShft = 0;
		/**
		 * Number of eigenvalues kept after rank truncation; getInverse, miVMultiply and
		 * mitVMultiply use only that many.
		 */
		public int nRank = 0;
		
		public BitSet mType = null;
		public static final int lType = 8;
		public static final int FULL_M = 0;
		public static final int SYMM_M = 1;
		public static final int L_TRIA = 2;
		public static final int U_TRIA = 3;
		public static final int DIAG_M = 4;
		public static final int UNIT_M = 5;
		public static final int METR_M = 6;
		public static final int HAVE_D = 7;
		
		/**
		 * Columns are derived by integer division, so extra trailing values are ignored: 10 values
		 * with n_rows 3 give a 3x3 matrix. The array itself becomes the storage, not a copy.
		 */
		public Matrix (double [] v, int n_rows) {
			BitSet matrixType = new BitSet(lType);
			int n_cols = v.length/n_rows;
			setupFullMatrix(v,n_rows,n_cols,0/*pointerShift*/,null/*metric*/,matrixType);
		}
		
		public Matrix (double [] v, int n_rows, int n_cols, int pointerShift) {
			BitSet matrixType = new BitSet(lType);
			setupFullMatrix(v,n_rows,n_cols,pointerShift,null/*metric*/,matrixType);
		}
		
		public Matrix (double [] v, int n_rows, Matrix metric) {
			BitSet matrixType = new BitSet(lType);
			int n_cols = v.length/n_rows;
			setupFullMatrix(v, n_rows, n_cols, 0, metric, matrixType);
		}
		
		public Matrix (double [] v, int n_rows, int n_cols, int pointerShift, Matrix metric) {
			BitSet matrixType = new BitSet(lType);
			setupFullMatrix(v,n_rows,n_cols,pointerShift,metric,matrixType);
		}
		
		/**
		 * v becomes the diagonal storage directly, so later writes to v show up in the matrix, and
		 * the reverse.
		 */
		public Matrix (double [] v) { // Creates DIAG matrix
			BitSet matrixType = new BitSet(lType);
			matrixType.set(DIAG_M);
			setupFullMatrix(v,v.length,v.length,0,null/*metric*/,matrixType);
		}
		
		/**
		 * Storage comes from workingSpace and starts zero-filled whether it is a pooled slice or a
		 * private array.
		 */
		public Matrix (int n_rows, int n_cols) {
			setupFullMatrix(null/*vector*/,n_rows,n_cols,0,null/*=metric*/,null /*type*/);
		}
		
		public Matrix (int n_rows, int n_cols, BitSet matrixType) {
			setupFullMatrix(null/*vector*/,n_rows,n_cols,0,null/*=metric*/,matrixType);
		}
		
		public Matrix (double [][] m) {
			BitSet matrixType = new BitSet(lType);
			storeDDMatrix(m,0,matrixType);
		}
		
		public Matrix (String s) {
			StringConversionUtility.fromString(new GuardedObject(this,new AllPermission()),s);
		}
		
		@Override
		public String toString() {
			return StringConversionUtility.toString(new GuardedObject(this,new AllPermission()));
		}
		
		/**
		 * Rows may differ in length: the width is the longest row and shorter rows are padded with
		 * zeros. Example: {{1,2},{3}} gives a 2x2 matrix stored as {1,2,3,0}.
		 */
		void storeDDMatrix(double [][] m,int pointerShift,BitSet matrixType) {
			int nRows = m.length;
			int nCols = 0;
			for(int i=0;i<m.length;i++)
				nCols = Math.max(m[i].length,nCols);
			double [] aVec = new double[nRows*nCols];
			for(int i=0;i<m.length;i++)
				for(int j=0;j<m[i].length;j++)
					aVec[pShft+i*nCols+j] = m[i][j];
			
			setupFullMatrix(aVec,nRows,nCols,0,null/*metric*/,matrixType);
		}
		
		/**
		 * A zero dimension takes the other one, giving a square matrix. Triangular and diagonal
		 * types force a square of size min(nRows,nCols) and a packed length: n(n+1)/2 for
		 * triangles (10 for n=4) and n for a diagonal. FULL_M is set on every matrix built here. A
		 * supplied v is adopted as is and not checked against that length.
		 */
		void setupFullMatrix (double [] v, int n_rows, int n_cols, int pointerShift, Matrix metric, BitSet matrixType) {
			
			if(n_cols==0) n_cols = n_rows;
			if(n_rows==0) n_rows = n_cols;
			
			if (matrixType!=null) {
				// The caller's BitSet is cloned, so one BitSet can seed several matrices and later
				// flag changes on this matrix stay local.
				mType = (BitSet) matrixType.clone();
			} else {
				mType = new BitSet(lType);
			}
			mType.set(FULL_M);
			
			nRows = n_rows;
			nCols = n_cols;
			aVec = v;
			pShft = pointerShift;
			int vLen = 0;
			
			if(mType.get(L_TRIA) || mType.get(U_TRIA)) {
				nRows = Math.min(nRows,nCols);
				nCols = nRows;
				vLen = nCols*(nCols+1)/2;
			} else if (mType.get(DIAG_M)) {
				nRows = Math.min(nRows,nCols);
				nCols = nRows;
				vLen = nCols;
			} else { // Full storage
				vLen = nRows*nCols;
			}
			aLen = vLen;
			
			// Allocate workspace
			if(aVec==null) {
				// Without caller storage the packed length is claimed from workingSpace, which may
				// place it inside the shared pool at a non-zero offset.
				workingSpace wS = new workingSpace(vLen);
				aVec = wS.wVec;
				pShft = wS.wPtr;
			}
			
			// A metric sets METR_M, which rowDot checks before any layout-specific path.
			if(metric!=null) {
				mType.set(METR_M);
				aMtr = metric;
			}
		}
		
		/**
		 * Positions outside the stored part read as NaN, not 0: an off-diagonal element of a
		 * diagonal matrix, or the empty triangle of a non-symmetric triangular one. Print and
		 * cpMatrix into a 2D array go through this method and so show those NaN values.
		 */
		public double getElement(int i, int j) {
			double d = Double.NaN;
			if(mType.get(FULL_M)) {
				if (mType.get(DIAG_M)) {
					if( i==j) d = aVec[pShft+i];
				} else if (mType.get(L_TRIA)) {
					// With SYMM_M any (i,j) is accepted; lIndex orders the pair so (0,1) reads the
					// slot of (1,0).
					if(mType.get(SYMM_M)? (true):(i>=j)) d = aVec[pShft+lIndex(i,j)];
				} else if (mType.get(U_TRIA)) {
					if(mType.get(SYMM_M)? (true):(j>=i)) d = aVec[pShft+uIndex(i,j)];
				} else d = aVec[pShft+i*nCols + j];
			}
			return d;
		}
		
		public double[] getRow(int i) {
			double [] w = new double[nCols];
			getRow(i,w,0);
			return w;
		}
		
		/**
		 * Fills w with the whole row. A non-symmetric U_TRIA row zeroes columns up to the diagonal
		 * and then reads from the diagonal onward. L_TRIA reads up to the diagonal inclusive and
		 * zeroes the rest. A diagonal row is all zeros except its diagonal element. A full row is
		 * one contiguous copy.
		 */
		public void getRow(int tthis_row, double[] w, int wShft) {
			if(mType.get(FULL_M)) {
				if(mType.get(U_TRIA)||mType.get(L_TRIA)) {
					// Collect components
					int kStart=0;
					int kEnd=nCols;
					if(!mType.get(SYMM_M)) {
						if(mType.get(U_TRIA)){ // Clear left
							kStart = tthis_row;
							VectClear (tthis_row+1,w,wShft);
						} else {
							kEnd = tthis_row+1; // +1 : Inclusive range
							VectClear (nCols-kEnd,w,wShft+kEnd);
						}
					}
					for(int k=kStart;k<kEnd;k++) {
						w[k] = getElement(tthis_row,k);
					}
				} else if (mType.get(DIAG_M)) {
					VectClear (nCols,w,wShft); // Clear all
					w[tthis_row] = aVec[pShft+tthis_row];
				} else {
					// Full matrix
					VectCopy (nCols,aVec,pShft+rowIndex(tthis_row),w,wShft);
				}
			}
		}
		
		public double[] getCol(int i) {
			double [] w = new double[nRows];
			getCol(i,w,0);
			return w;
		}
		
		/**
		 * Column counterpart of getRow. A non-symmetric L_TRIA column has entries from the
		 * diagonal downward, and U_TRIA from the top down to the diagonal. Full columns are
		 * gathered element by element because they are strided in row-major storage.
		 */
		public void getCol(int thisCol, double[] w, int wShft) {
			if(mType.get(FULL_M)) {
				if(mType.get(U_TRIA)||mType.get(L_TRIA)) {
					// Collect components
					
					int kStart=0;
					int kEnd=nCols;
					if(!mType.get(SYMM_M)) {
						if(mType.get(L_TRIA)){ // Clear left
							kStart = thisCol;
							VectClear (thisCol+1,w,wShft);
						} else {
							kEnd = thisCol+1; // +1 : Inclusive range
							VectClear (nCols-kEnd,w,wShft+kEnd);
						}
					}
					
					for(int k=kStart;k<kEnd;k++) {
						w[k] = getElement(k,thisCol);
					}
				} else if (mType.get(DIAG_M)) {
					VectClear (nCols,w,wShft); // Clear all
					w[thisCol] = aVec[pShft+thisCol];
				} else {
					// Full matrix
					for(int k=0;k<nRows;k++) {
						w[k] = getElement(k,thisCol);
					}
				}
			}
		}

		/**
		 * Writes to positions the layout does not store are dropped without notice. For a
		 * symmetric triangular matrix one write sets both (i,j) and (j,i). HAVE_D is cleared so
		 * the next diagonalize() recomputes the eigen system.
		 */
		public void setElement(int i, int j, double d) {
			if(mType.get(FULL_M)) {
				if (mType.get(DIAG_M)) {
					if( i==j) aVec[pShft+i] = d;
				} else if (mType.get(L_TRIA)) {
					if(mType.get(SYMM_M)? (true):(i>=j)) aVec[pShft+lIndex(i,j)] = d;
				} else if (mType.get(U_TRIA)) {
					if(mType.get(SYMM_M)? (true):(j>=i)) aVec[pShft+uIndex(i,j)] = d;
				} else aVec[pShft+i*nCols + j] = d;
			}
			mType.clear(HAVE_D);
		}
		
		/**
		 * Only the stored part of vec is read: entries 0..row for L_TRIA, row..nCols-1 for U_TRIA,
		 * just vec[vecInd+row] for a diagonal, and all nCols for full storage.
		 */
		public void setRow(int tthis_row, double[] vec, int vecInd) {
			if(mType.get(FULL_M)) {
				if(mType.get(DIAG_M)) {
					aVec[pShft+tthis_row] = vec[vecInd+tthis_row];
				} else if (mType.get(L_TRIA)) {
					for(int j=0;j<=tthis_row;j++) aVec[pShft+lIndex(tthis_row,j)]=vec[vecInd+j];
				} else if (mType.get(U_TRIA)) {
					for(int j=tthis_row;j<nCols;j++) aVec[pShft+uIndex(tthis_row,j)]=vec[vecInd+j];
				} else {
					VectCopy(nCols,vec,vecInd,aVec,pShft+rowIndex(tthis_row));
				}
			}
			mType.clear(HAVE_D);
		}
		
		/**
		 * Offsets are relative to pShft. For L_TRIA row i starts at i(i+1)/2, so row 3 starts at
		 * 6; full rows start at i*nCols.
		 */
		public int rowIndex(int i) {
			// Returns index of the first element in the row
			if(mType.get(L_TRIA)) return lIndex(i,0);
			else if(mType.get(U_TRIA)) return uIndex(i,0);
			else if(mType.get(DIAG_M)) return i;
			else return (i*nCols);
		}

		/**
		 * For full storage the result is nRows*nCols and for a diagonal nRows. removeRows and
		 * insertRows subtract a row start from it to get how many elements follow that row.
		 */
		public int endIndex() {
			// Returns (last index+1) in aVec
			int lastIndex = 0;
			if (mType.get(L_TRIA)) lastIndex = lIndex(nRows,nRows);
			else if (mType.get(U_TRIA)) lastIndex = uIndex(nRows,nRows);
			else if (mType.get(DIAG_M)) lastIndex = nRows-1; // aVec[i]
			else lastIndex = (nRows*nCols)-1; // aVec[j+i*nCols]
			return (lastIndex+1);
		}
		
		/**
		 * Packed lower-triangle offset: row ii begins at ii(ii+1)/2. Ordering the indices first
		 * makes (i,j) and (j,i) share a slot; both (2,1) and (1,2) map to 3+1 = 4.
		 */
		private static int lIndex(int i, int j) {
			int ii = Math.max(i,j);
			int jj = Math.min(i,j);
			return ii*(ii+1)/2 + jj;
		}

		/**
		 * Packed upper-triangle offset: row ii begins at nCols*ii - ii(ii-1)/2. For nCols 3 the
		 * slots are (0,0)=0, (0,1)=1, (0,2)=2, (1,1)=3, (1,2)=4, (2,2)=5, and the order of i and j
		 * does not matter.
		 */
		private int uIndex(int i, int j) {
			int ii = Math.min(i,j);
			int jj = Math.max(i,j);
			return nCols*ii-ii*(ii-1)/2+jj-ii;
		}

		/**
		 * With a metric the result is row i times (metric times row j). Otherwise, non-symmetric
		 * triangles sum only the overlap of the two nonzero ranges: columns from max(i,j) on for
		 * U_TRIA, and columns 0..min(i,j) for L_TRIA. For example, rows 2 and 4 of a lower
		 * triangle use columns 0 to 2. Distinct rows of a diagonal matrix give 0.
		 */
		public double rowDot(int i, int j) {
			// Multiplies row i by row j
			double d = 0.0;
			if(mType.get(METR_M)) {
				double [] v = getRow(j);
				// The metric is applied to row j before the dot product.
				double [] w = mVMultiply(aMtr,v,0);
				// Reusing v for row i works because mVMultiply wrote the product into a new array
				// w.
				getRow(i,v,0);
				d = VDot (nCols,v,0,w,0);
			} else if(mType.get(FULL_M)) {
				if(mType.get(U_TRIA)||mType.get(L_TRIA)) {
					// Collect components
					int kStart=0;
					int kEnd=nCols;
					if(!mType.get(SYMM_M)) {
						if(mType.get(U_TRIA)){
							kStart = Math.max(i,j);
						} else {
							kEnd = Math.min(i,j)+1; // +1 : Inclusive range
						}
					}
					for(int k=kStart;k<kEnd;k++) {
						d = d + getElement(i,k)*getElement(j,k);
					}
				} else if (mType.get(DIAG_M)) {
					if(i==j) d = aVec[pShft+i]*aVec[pShft+i];
				} else {
					// Full matrix
					d = VDot (nCols,aVec,pShft+i*nCols,aVec,pShft+j*nCols);
				}
			}
			return d;
		}

		/**
		 * Reads aVec with row-major indexing k*nCols+i for every layout, summing column i times
		 * column j over all rows.
		 */
		public double colDot(int i, int j) {
			// Makes bad things with symmetric matrices
			double d = 0.0;
			for (int k = 0; k < nRows; k++) {
				d = d+aVec[pShft+k*nCols+i]*aVec[pShft+k*nCols+j];
			}
			return d;
		}
		
		/**
		 * The start is clamped to 0 and the count to the rows that remain. Removing through the
		 * end only lowers nRows; a middle cut shifts the tail up with an overlap-aware copy.
		 * Example, full 5x3, remove 2 rows from 1: 6 elements move from offset 9 to 3 and nRows
		 * becomes 3. aLen stays unchanged, and a diagonal matrix keeps nCols equal to nRows.
		 */
		public void removeRows (int iFrom, int nnnRows) throws RuntimeException{
			int From = Math.max(0,iFrom);
			int nnRows = Math.min(nRows-From,nnnRows);
			if(mType.get(L_TRIA)) {
				throw new RuntimeException ("Triangular matrix is not allowed in removeRows.");
			}
			int To = From+nnRows;
			if(To>=nRows) { //Cut bottom
				nRows = From;
			} else {
				// Cut middle
				int vLen = endIndex()-rowIndex(To);
				VectCopy(vLen,aVec,pShft+rowIndex(To),pShft+rowIndex(From));
				nRows = nRows-nnRows;
			}
			if(mType.get(DIAG_M)) {
				nCols = nRows;
			}
		}
		
		public void insertRows(int From,int nnRows) {
			insertRows(From,nnRows,null,0);
		}
		
		/**
		 * Moves the rows from From onward down by nnRows. When vect is given, it then copies
		 * nnRows*nCols values from vect into the gap; without vect the gap keeps whatever was
		 * stored there. Inserting at From == nRows appends and moves nothing. Example: a full 2x3
		 * matrix with one row inserted at 0 moves six elements from offset 0 to 3.
		 */
		public void insertRows(int From,int nnRows, double [] vect,int vPShift) {
			if(mType.get(L_TRIA)) {
				// Bad, no action
				return;
			}
			// Leaves the matrix unchanged when the current element count exceeds aLen.
			if(nRows*nCols>aLen) { // Not enough space
				return; 
			}
			
			int vLen = 0;
			int To = From+nnRows;
			if(From!=nRows) {
				vLen = endIndex()-rowIndex(From);
				VectCopy(vLen,aVec,pShft+rowIndex(From),pShft+rowIndex(To));
			}
			vLen = nnRows*nCols;
			if(vect!=null) {
				VectCopy(vLen,vect,vPShift,aVec,pShft+rowIndex(From));
			}
			nRows = nRows+nnRows;
			if(mType.get(DIAG_M)) {
				nCols = nRows;
			}
		}
		
		public void Unitary() {
			Unitary(zeroLimit);
		}
		
		/**
		 * Scales each row of a plain full matrix to Euclidean length 1 in place; a row whose
		 * length is at most zLimit becomes all zeros. Triangular and diagonal matrices are left as
		 * they are.
		 */
		public void Unitary(double zLimit) {
			if(!mType.get(FULL_M)) return;
			if(mType.get(L_TRIA)||mType.get(U_TRIA)||mType.get(DIAG_M)) return;
			for(int i=0;i<nRows;i++) {
				VectNormalize(nCols,aVec,pShft+i*nCols,aVec,pShft+i*nCols,null,zLimit);
			}
		}
		
		/**
		 * Only the layout bits FULL_M through DIAG_M carry over, so UNIT_M, METR_M and HAVE_D do
		 * not. A non-symmetric lower triangle becomes an upper one and the reverse, so each stored
		 * source element lands in a stored target position. The NaN read for an empty position
		 * goes to a position that setElement drops. The result gets its own storage from
		 * workingSpace.
		 */
		public Matrix Transpose () {
			BitSet aTrType = new BitSet (lType);
			int essentialBits = Matrix.DIAG_M+1;
			for(int i=0;i<essentialBits;i++) {
				 if(mType.get(i)) {aTrType.set(i);}
			}

			if(!mType.get(SYMM_M)) {
				aTrType.set(L_TRIA, mType.get(U_TRIA));
				aTrType.set(U_TRIA, mType.get(L_TRIA));
			}
			Matrix aTr = new Matrix(nCols,nRows,aTrType);
			if(mType.get(DIAG_M)) {
				VectCopy(nRows,aVec,pShft,aTr.aVec,aTr.pShft);
			} else {
				for(int i=0;i<nCols;i++) {
					for(int j=0;j<nRows;j++) {
						aTr.setElement(i, j, getElement(j,i));
					}
				}
			}
			
			return aTr;
		}

		/**
		 * Rewrites each pair (i,j),(j,i) with i>j: iType 0 stores their average, 1 copies the
		 * lower value to both, and 2 copies the upper value. Example: 3 below and 5 above become 4
		 * and 4 with iType 0. A triangular matrix or any other iType ends the JVM with status -1;
		 * an already symmetric matrix is returned untouched. Storage stays full while SYMM_M is
		 * set.
		 */
		public void Symmetrize (int iType) {
			if(mType.get(SYMM_M)) return;
			if(mType.get(L_TRIA)||mType.get(U_TRIA)||(iType>2)|(iType<0)) {
				// Bad matrix type
				System.err.println("Error in matrix symmetrization.");
				System.exit(-1);
			}
			for(int i=0;i<nRows;i++) {
				for(int j=0;j<i;j++) {
					double lTVal = getElement(i,j);
					double uTVal = getElement(j,i);
					if(iType==0) {
						setElement (i,j,(lTVal+uTVal)/2.0);
						setElement (j,i,(lTVal+uTVal)/2.0);
					} else if (iType==1) {
						setElement (i,j,lTVal);
						setElement (j,i,lTVal);
					} else if (iType==2) {
						setElement (i,j,uTVal);
						setElement (j,i,uTVal);
					}
				}
			}
			mType.set(SYMM_M);
		}
		
		/**
		 * This form and diagonalize(zLimit) go straight to matrixDiagonalize, which returns at
		 * once when HAVE_D is set. A new limit therefore has no effect on an existing eigen
		 * system; reDiagonalize drops the eigen matrices and the flag first to force a fresh run.
		 */
		public void diagonalize(double zLimit, double ovlLimit) {
			matrixDiagonalize(this,zLimit,ovlLimit);
		}
		
		public void diagonalize(double zLimit) {
			matrixDiagonalize(this,zLimit,0.0d);
		}
		
		public void diagonalize() {
			if(mType.get(HAVE_D)) return;
			matrixDiagonalize(this,zeroLimit,0.0d);
		}
		
		public void reDiagonalize(double zLimit) {
			mType.clear(HAVE_D);
			aLEV = null;
			aREV = null;
			aEVa = null;
			matrixDiagonalize(this,zLimit,0.0d);
		}
		
		public void reDiagonalize(double zLimit, double ovlLimit) {
			mType.clear(HAVE_D);
			aLEV = null;
			aREV = null;
			aEVa = null;
			matrixDiagonalize(this,zLimit,ovlLimit);
		}
		
		public void checkRank() {SetRank(this,zeroLimit);};
		
		public void checkRank(double zLimit) {SetRank(this,zLimit);};
		
		public Matrix getInverse() {return (getInverse(zeroLimit));};
		
		/**
		 * Builds aREV-transposed times diag(1/eigenvalue) times aLEV from the kept eigen system: a
		 * pseudo-inverse that leaves out the directions SetRank dropped. The parameter matters
		 * only when no eigen system exists yet. Example: symmetric diag(2,4) has eigenvalues 2 and
		 * 4 with unit eigenvectors, so the result is diag(0.5,0.25).
		 */
		public Matrix getInverse(double zeroLimit) {
			if (!mType.get(HAVE_D)) diagonalize(zeroLimit);
			
			double [] tmpV = new double[nRank];
			// The loop runs over nRank values; after SetRank these exclude the first contiguous
			// run of eigenvalues below the limit.
			for (int i=0;i<nRank;i++) tmpV [i] = 1.0/aEVa.getElement(i, i);
			Matrix invEVa = new Matrix (tmpV);
			Matrix scREV = mtMMultiply(aREV,invEVa);
			Matrix invM = mMMultiply(scREV,aLEV);
			return invM;
		}
		
		public void Print() {
			String Message = "Matrix printout";
			Print (Message);
		}
		
		/**
		 * Prints each element with formatNumber(8,4) to standard error; positions outside a packed
		 * layout print as NaN.
		 */
		public void Print(String Message) {
			System.err.println (Message);
			for(int i=0;i<nRows;i++) {
				for(int j=0;j<nCols;j++) {
					System.err.print (formatNumber(8,4,getElement(i,j)));
				}
				System.err.println();
			}
		}
	}
	
	/**
	 * Holds nVec vectors of length vLen, with vector i at vSet[i] from offset vShft[i]; the
	 * constructors put them back to back in one array. UNIT_V keeps changed vectors normalized,
	 * METR_M makes dot products use vMtr, and VOVR_M caches all pairwise dot products in vOvr,
	 * which is a packed symmetric matrix when built here.
	 */
	public static class VectorSet {
		double [][] vSet = null;
		int [] vShft = null;
		int nVec = 0;
		int vLen = 0;
		Matrix vOvr = null;
		Matrix vMtr = null;
		
		public BitSet sType = null;
		public static final int lType = 4;
		public static final int UNIT_V = 0;
		public static final int ORTH_V = 1;
		public static final int METR_M = 2;
		public static final int VOVR_M = 3;
		
		// VectorSet (nVectors,vLength,baseArray,baseShift,BitSet Type,overlapMatrix,metric)
		public VectorSet (int nVectors, int vLength, double [] w, int wShft, BitSet wType, Matrix wOvr, Matrix wMtr) {
			CreateVectorSet(nVectors,vLength,w,wShft,wType,wOvr,wMtr);
		}
		
		public VectorSet (int nVectors, int vLength, double [] w, int wShft, BitSet wType) {
			CreateVectorSet(nVectors,vLength,w,wShft,wType,null,null);
		}
		
		/**
		 * VOVR_M set with a null wOvr makes CreateVectorSet build and fill an overlap matrix.
		 */
		public VectorSet (int nVectors, int vLength, double [] w, int wShft, Matrix wOvr) {
			sType = new BitSet(lType);
			sType.set(VOVR_M);
			CreateVectorSet(nVectors,vLength,w,wShft,sType,wOvr,null);
		}
		
		public VectorSet (int nVectors, int vLength, double [] w, int wShft) {
			CreateVectorSet(nVectors,vLength,w,wShft,null,null,null);
		}
		
		public VectorSet (int nVectors, int vLength, Matrix wMtr) {
			CreateVectorSet(nVectors,vLength,null,0,null,null,wMtr);
		}
		
		public VectorSet (int nVectors, int vLength) {
			CreateVectorSet(nVectors,vLength,null,0,null,null,null);
		}
		
		public VectorSet (int nVectors, int vLength, BitSet wType) {
			CreateVectorSet(nVectors,vLength,null,0,wType,null,null);
		}
		
		/**
		 * Vector i starts at wShft + i*vLen of the one array; 3 vectors of length 4 at base 10
		 * start at 10, 14 and 18. wType is kept by reference, not cloned, so later bit changes
		 * also reach the caller's BitSet. The metric is attached before the overlap so cached
		 * overlaps are computed with it.
		 */
		public void CreateVectorSet (int nVectors, int vLength, double [] w, int wShft, BitSet wType, Matrix wOvr, Matrix wMtr) {
			nVec = nVectors;
			vLen = vLength;
			vSet = new double [nVectors][];
			vShft = new int [nVectors];
			if (w==null) {
				workingSpace wS = new workingSpace(nVec*vLength);
				w = wS.wVec; // Get working space
				wShft = wS.wPtr; // Get working base
			} 
			if(w != null) {
				for (int i=0;i<nVec;i++) { 
					vSet [i] = w; 
					vShft [i] = wShft + i*vLen;
				}
			} else {
				System.exit(-1);
			}
			
			if(wType!=null) sType = wType;
			else sType = new BitSet(lType);
			if (wMtr!=null) AddMetric (wMtr);
			if (sType.get(VOVR_M) || wOvr!=null) AddOverlap (wOvr);
		}
		
		/**
		 * Sets METR_M before the null check; a null metric ends the JVM with status -2.
		 */
		public void AddMetric (Matrix wMtr) {
			sType.set(METR_M);
			vMtr = wMtr;
			if (wMtr==null) {
				// Metric is required, but not provided
				System.err.println ("Required metric tensor is missing in VectorSet.");
				System.exit(-2);
			}
		}
		
		public void AddOverlap () {
			AddOverlap (null);
		}
		
		/**
		 * A supplied matrix is adopted without recomputing it. With null, a fresh nVec x nVec
		 * packed symmetric matrix is created and every overlap is computed with vSetDot0.
		 */
		public void AddOverlap (Matrix wOvr) {
			sType.set(VOVR_M);
			vOvr = wOvr;
			if (vOvr==null) {
				BitSet oType = new BitSet(Matrix.lType);
				oType.set (Matrix.L_TRIA);
				oType.set (Matrix.SYMM_M);
				int mVec = vSet.length;
				vOvr = new Matrix (mVec,mVec,oType);
				UpdateOverlap();
			}
		}

		public void UpdateOverlap() {
			UpdateOverlap(0,nVec);
		}

		/**
		 * A negative iVec recomputes the whole lower triangle. Otherwise row iVec is recomputed
		 * against every vector, which in symmetric storage also refreshes column iVec. Without an
		 * overlap matrix, AddOverlap builds and fills a complete one instead.
		 */
		public void UpdateOverlap(int iVec) {
			if (vOvr==null) {
				// Bad, add overlap matrix first
				AddOverlap ();
			} else if (iVec<0) {
				// Update all overlaps
				for(int i=0;i<nVec;i++)
					for (int j=0;j<=i;j++) 
						vOvr.setElement(i,j,vSetDot0(i,j));
			} else { // Update vector i
				for (int j=0;j<nVec;j++)
					vOvr.setElement(iVec,j,vSetDot0(iVec,j));
			}
		}

		/**
		 * Recomputes rows iFrom to iEnd-1, each for columns 0..i, which with symmetric storage
		 * covers both triangles.
		 */
		public void UpdateOverlap(int iFrom, int iEnd) {
			if (vOvr==null) {
				// Bad, add overlap matrix first
				AddOverlap ();
			} else { // Update overlaps in the range
				for(int i=iFrom;i<iEnd;i++)
					for (int j=0;j<=i;j++) 
						vOvr.setElement(i,j,vSetDot0(i,j));
			}
		}
		
		// Modifications
		public void ChangeVector (int iVec, double [] w) {
			ChangeVector (iVec,w,0);
		}

		/**
		 * An empty slot adopts the caller's array and offset without copying; an existing slot is
		 * overwritten in place. Normalizing before refreshing the overlap keeps the cache
		 * consistent with the stored vector.
		 */
		public void ChangeVector (int iVec, double [] w, int wShft) {
			if(vSet[iVec]==null) {
				vSet[iVec] = w;
				vShft[iVec] = wShft;
			} else {
				VectCopy (vLen, w, wShft, vSet[iVec],vShft[iVec]);
			}
			if(sType.get(UNIT_V)) Normalize(iVec);
			if(sType.get(VOVR_M)) UpdateOverlap(iVec);
		}

		// Operations
		public double vSetDot (int i, int j) {
			// Reads the cached overlap when present. vSetDot0 always recomputes, and UpdateOverlap
			// uses it so that filling the cache never reads stale cache entries.
			if(sType.get(VOVR_M)&&vOvr!=null) return(vOvr.getElement(i, j));
			else if(sType.get(METR_M)) return (VDot (vLen,vSet[i],vShft[i],vSet[j],vShft[j],vMtr));
			else return (VDot (vLen,vSet[i],vShft[i],vSet[j],vShft[j]));
		}
		
		public double vSetDot0 (int i, int j) {
			if(sType.get(METR_M)) return (VDot (vLen,vSet[i],vShft[i],vSet[j],vShft[j],vMtr));
			else return (VDot (vLen,vSet[i],vShft[i],vSet[j],vShft[j]));
		}

		/**
		 * Adds the first min(vLen,wLen) components of w to vector i in place. The overlap row is
		 * refreshed, but the vector is not renormalized even when UNIT_V is set.
		 */
		public void vSetVectAdd (int i, int wLen, double [] w, int wShft) {
			int len = Math.min(vLen,wLen);
			VectAdd(len,vSet[i],vShft[i],w,wShft,vSet[i],vShft[i]);
			if (sType.get(VOVR_M)) UpdateOverlap(i);
		}

		public void Normalize (int i, int j) {
			Normalize (i,j,1.0E-8);
		}
		
		public void Normalize (int i, double zLimit) {
			Normalize (i,i,zLimit);
		}
		
		public void Normalize (int i) {
			Normalize (i,i,1.0E-8);
		}

		/**
		 * Writes the unit version of vector i into slot j, measuring length with the metric when
		 * METR_M is set. The one-index forms use the same slot for both. A vector not longer than
		 * zLimit leaves zeros in slot j.
		 */
		public void Normalize (int i, int j, double zLimit) {
			if(sType.get(METR_M)) {
				VectNormalize (vLen,vSet[i],vShft[i],vSet[j],vShft[j],vMtr,zLimit);
			} else {
				VectNormalize (vLen,vSet[i],vShft[i],vSet[j],vShft[j],null,zLimit);
			}
			if(sType.get(VOVR_M)) UpdateOverlap(j);
		}

		/**
		 * Does nothing when UNIT_V is already set, so vectors changed afterwards through
		 * vSetVectAdd are not renormalized by a second call.
		 */
		public void NormalizeSet (double zLimit) {
			if(!sType.get(UNIT_V)) {
				for(int i=0;i<nVec;i++) Normalize(i,i,zLimit);
			}
			sType.set(UNIT_V);
		}

		public void NormalizeSet () {
			NormalizeSet (1.0E-8);
		}

		public double[] Unit (int i) {
			return Unit (i,1.0E-8);
		}

		public double[] Unit (int i, double zLimit) {
			double [] w = new double [vLen];
			Unit (i,w,0,zLimit);
			return w;
		}

		/**
		 * Leaves the stored vector untouched and writes its unit version into w from wShft.
		 */
		public void Unit (int i, double [] w, int wShft, double zLimit) {
			if(sType.get(METR_M)) {
				VectNormalize (vLen,vSet[i],vShft[i],w,wShft,vMtr,zLimit);
			} else {
				VectNormalize (vLen,vSet[i],vShft[i],w,wShft,null,zLimit);
			}
		}

		public void Print(String Message) {
			System.err.println (Message);
			for(int i=0;i<nVec;i++) {
				for(int j=0;j<vLen;j++) {
					System.err.print (" "+vSet[i][vShft[i]+j]);
				}
				System.err.println();
			}
		}		
	}

	/**
	 * Views nVec vectors of a VectorSet through vInd, which maps subset positions to vector slots.
	 * The index array is sized to the full set and reused cyclically by AddVector and
	 * InsertVector.
	 */
	public static class VectorSubSet {
		VectorSet vSet = null;
		int nVec = 0;
		int [] vInd = null;
		
		//VectorSubSet (VectorSet wSet,nWVec,wInd)
		public VectorSubSet (VectorSet wSet, int nWVec, int [] wInd) {
			SetupVectorSubSet(wSet,nWVec,wInd);
		}
		
		public VectorSubSet (VectorSet wSet, int nWVec) {
			// vInd is still null at this point, so SetupVectorSubSet builds the identity index.
			SetupVectorSubSet(wSet,nWVec,vInd);
		}
		
		/**
		 * A missing index gets length vSet.nVec, with positions 0..nVec-1 mapped to themselves;
		 * later positions hold 0.
		 */
		public void SetupVectorSubSet(VectorSet wSet, int nWVec, int [] wInd) {
			vSet = wSet;
			nVec = nWVec;
			// Setup index
			if(wInd==null) {
				wInd = new int[vSet.nVec]; 
				for(int i=0;i<nVec;i++) { wInd[i] = i; }
			}
			vInd = wInd;
		}
		
		// Modifications

		public void AddVector (double [] w, int wShft) {
			// Adds vector at the end
			int iVec = 0;
			// When full, the oldest slot (vInd[0]) is reused: indices shift left and the freed
			// slot goes to the end, where the new data is written. Example: vInd {4,7,2}, full,
			// becomes {7,2,4} and vector slot 4 receives w.
			if (nVec==vInd.length) {
				iVec = vInd[0]; // Free the first slot
				nVec = nVec-1; // Point behind the last
				// Shift indexes
				for(int i=0;i<nVec;i++) {
					vInd[i] = vInd[i+1];
				}
			} else { // Not fully occupied yet, point to the next free slot
				iVec = vInd[nVec]; 
			}
			vInd[nVec] = iVec; // Set slot
			ChangeVector(nVec, w, wShft);
			nVec = nVec + 1;
		}

		/**
		 * When full, the last entry is dropped and its slot is reused at the front. Example: vInd
		 * {4,7,2}, full: slot 2 is taken, indices become {2,4,7}, and slot 2 receives w.
		 */
		public void InsertVector (double [] w, int wShft) {
			// Inserts vector before
			if (nVec==vInd.length) {
				nVec = nVec-1; // Free the last slot
			}
			int iVec = vInd[nVec]; 
			nVec = nVec + 1;
			for(int i=nVec-1;i>0;i--) { vInd[i] = vInd[i-1]; } // Shift indexes
			vInd[0] = iVec; // Set slot
			ChangeVector(0, w, wShft);
		}
		
		/**
		 * Subset position iSVec is translated through vInd, so the underlying set handles
		 * normalization and overlap refresh.
		 */
		public void ChangeVector (int iSVec, double [] w, int wShft) {vSet.ChangeVector (vInd[iSVec], w, wShft);}

		// Operations
		public double vSetDot (int i, int j) {return (vSet.vSetDot(vInd[i],vInd[j]));}

		public void vSetVectAdd (int i, int wLen, double [] w, int wShft) {vSet.vSetVectAdd(vInd[i],wLen,w,wShft);}
		
		public void vSetVectAdd (int i, double [] w) {int wLen = w.length; int wShft = 0; vSet.vSetVectAdd(vInd[i],wLen,w,wShft);}
		
		public void Normalize (int i, int j) {Normalize (vInd[i],vInd[j],1.0E-8);}

		public void Normalize (int i, double zLimit) {Normalize (vInd[i],vInd[i],zLimit);	}
		
		public void Normalize (int i) {Normalize (vInd[i],vInd[i],1.0E-8);}

		public void Normalize (int i, int j, double zLimit) {vSet.Normalize (i,i,zLimit);}
		
		public double[] Unit (int i) {return vSet.Unit (vInd[i],1.0E-8);}
		
		public double[] Unit (int i, double zLimit) {return vSet.Unit (vInd[i],zLimit);}

		public void Print (String Message) {
			System.err.println (Message);
			for(int i=0;i<nVec;i++) {
				for(int j=0;j<vSet.vLen;j++) {
					System.err.print (" "+vSet.vSet[vInd[i]][vSet.vShft[vInd[i]]+j]);
				}
				System.err.println();
			}
		}		
	}
	
	/**
	 * Describes a subspace by coefficient vectors over the vectors of a VectorSubSet's underlying
	 * set. Without an explicit VectorSet it builds nVec-1 difference vectors and takes the
	 * underlying set's overlap matrix as their metric. The metric dot product of two coefficient
	 * vectors then gives the overlap of the vectors they combine. The one-argument constructor
	 * also requests normalization and Gram-Schmidt orthogonalization.
	 */
	public static class SubSpace {
		VectorSubSet vSSet = null;
		VectorSet vSet = null;
		public BitSet sSType = null;
		public static final int lSSType = 4;
		public static final int UNIT_V = 0;
		public static final int ORTH_V = 1;
		public static final int SEQV_S = 2; // Source set contains only the first vector, which should be reduced by sequential addition and normalization procedure  
		public static final int DIAG_O = 3;
		
		public SubSpace (VectorSubSet wSSet) {
			sSType = new BitSet(lSSType);
			sSType.set (UNIT_V);
			sSType.set (ORTH_V);
			SetupSubSpace(wSSet, null, sSType);
		}
		
		public SubSpace (VectorSubSet wSSet, VectorSet wSet) {
			SetupSubSpace(wSSet, wSet, null);
		}
		
		public void SetupSubSpace(VectorSubSet wSSet, VectorSet wSet, BitSet wSSType){
			sSType = wSSType;
			if (sSType==null) sSType = new BitSet(lSSType);
			vSSet = wSSet;
			
			if (wSet==null) {
				// Difference vector i has +1 at the slot of subset vector i0 and -1 at the slot of
				// subset vector i+1; i0 stays 0 unless SEQV_S makes it i. Example with vInd
				// {0,1,2}: v0-v1 and v0-v2 by default, v0-v1 and v1-v2 with SEQV_S. New storage is
				// zero-filled, so only these two entries are set.
				vSet = new VectorSet(vSSet.nVec-1,vSSet.vSet.nVec,vSSet.vSet.vOvr);
				if (vSet.sType.get(VectorSet.METR_M)) {
				}
				
				int i0=0;
				for(int i=0;i<vSet.nVec;i++) {
					int j = i+1;
					if (sSType.get(SEQV_S)) i0=i;
					vSet.vSet [i] [vSet.vShft[i] + vSSet.vInd[j]] = -1.0; 
					vSet.vSet [i] [vSet.vShft[i] + vSSet.vInd[i0]] = 1.0; 
				}
			} else {
				vSet = wSet;
			}
			// Normalization runs before orthogonalization; VSchmidtO may then drop dependent
			// vectors and lower vSet.nVec.
			if(sSType.get(UNIT_V)) {
				vSet.NormalizeSet();
				vSet.sType.set(VectorSet.UNIT_V);
			}
			if(sSType.get(ORTH_V)) {
				vSet.sType.set(VectorSet.ORTH_V);
				SchmidtO ();
			} else if(vSet.sType.get(VectorSet.UNIT_V)) {
				for(int i=0;i<vSet.nVec;i++) vSet.Normalize(i); // Eliminate possible numerical instabilities
			}
		}
		
		/**
		 * Works in two stages. The coefficients c combine the subspace vectors into ww, a
		 * coefficient vector over the underlying set, and ww then combines the underlying vectors
		 * into w. The second loop walks underlying slots 0..vLen-1 directly, not through vInd. A
		 * supplied w is cleared first.
		 */
		public double[] LinComb (double [] c, int cShft, double [] w, int wShft) {
			int wLen = vSSet.vSet.vLen;
			int nVec = vSet.nVec;
			if (w==null) w = new double [wLen];
			else VectClear(wLen, w, wShft);
			
			double [] ww = new double [vSet.vLen];
			for (int i=0;i<nVec;i++) {
				VectScaleAndAdd (vSet.vLen, ww, 0, c[cShft+i], vSet.vSet[i], vSet.vShft[i], ww, 0);
			}
			for (int i=0;i<vSet.vLen;i++) {
				VectScaleAndAdd (wLen, w, wShft, ww[i], vSSet.vSet.vSet[i], vSSet.vSet.vShft[i], w, wShft);
			}
			return w;
		}

		/**
		 * Orthogonalizes the set in place; a vector whose remainder norm falls to 1e-4 or below is
		 * removed.
		 */
		public void SchmidtO () {
			VSchmidtO (vSet,vSet,1.0E-4); // if after subtraction one of vectors has <1.0E-4 norm, it will be removed
		}
		
		public double[] Components (double[] v) {
			return Components (v,0,null,0);
		}
		
		public double[] Components (double[] v, int vShft) {
			return Components (v,vShft,null,0);
		}
		
		/**
		 * First takes the plain dot product of v with each underlying vector, then the dot product
		 * of each coefficient vector with those values. No metric or overlap is applied in either
		 * step.
		 */
		public double[] Components (double[] v, int vShft, double[] c, int cShft) {
			if (c==null) {c = new double [vSet.nVec]; cShft = 0; }
			double [] w = new double [vSSet.vSet.nVec];
			int wShft=0;
			// For orthonormal basis of the subspace:
			for(int i=0;i<vSSet.vSet.nVec;i++) {
				w[i] = VDot (vSSet.vSet.vLen,vSSet.vSet.vSet[i],vSSet.vSet.vShft[i],v,vShft);
			}
			for(int i=0;i<vSet.nVec;i++) {
				c[i] = VDot (vSet.vLen,vSet.vSet[i],vSet.vShft[i],w,wShft);
			}
			return c;
		}
	}

	/**
	 * Builds an orthonormal basis one vector at a time. For each basis vector k, basisCoefficients
	 * keeps the weights that express it through input vectors 0..k. small is the tolerance for
	 * rejecting a vector that adds no new direction, and c is scratch shared between calls.
	 */
	public static class OrthogonalBasis {
		private double small = 1e-8;
		private int maxNumberOfVectors = 0;
		private int numberOfVectors = 0;
		private double [][] basis = null;
		private double [][] basisCoefficients = null;
		double [] c = null;
		
		public OrthogonalBasis(int maxNumberOfVectors) {
			this.maxNumberOfVectors = maxNumberOfVectors;
			basis = new double[maxNumberOfVectors][];
			basisCoefficients = new double[maxNumberOfVectors][];
			c = new double[maxNumberOfVectors];
		}
		
		public OrthogonalBasis(int maxNumberOfVectors, double small) {
			this.maxNumberOfVectors = maxNumberOfVectors;
			this.small = small;
			basis = new double[maxNumberOfVectors][];
			basisCoefficients = new double[maxNumberOfVectors][];
			c = new double[maxNumberOfVectors];
		}
		
		/**
		 * Rejects a vector of another length, one beyond capacity, a zero vector, or one whose
		 * normalized copy lies within small of the current span. Otherwise it removes the
		 * projections onto the basis and normalizes the rest. Example: basis {(1,0)} from input
		 * (1,0), add (3,4): unit (0.6,0.8), projection 0.6, remainder (0,0.8) of length 0.8.
		 * Coefficients (-0.6, 1/5)/0.8 = (-0.75, 0.25), and -0.75*(1,0)+0.25*(3,4) = (0,1).
		 */
		public boolean addVector(double [] v) {
			if (numberOfVectors>0 && v.length!=basis[0].length|| numberOfVectors==maxNumberOfVectors) {
				return false;
			}
			basis[numberOfVectors] = new double[v.length];
			// Double.MIN_VALUE as the limit rejects only a vector of exactly zero length.
			if(!VectNormalize(v.length, v, 0, basis[numberOfVectors], 0, null, Double.MIN_VALUE)) {
				return false;
			}
			for(int i=0;i<numberOfVectors;i++) {
				c[i] = JLinAlg.VDot(basis[i], basis[numberOfVectors]);
			}
			// The square root of the summed squared projections is the length of the part inside
			// the span, at most 1 for a unit vector. A value within small of 1 means nothing new
			// remains.
			if(1.0-Math.sqrt(VDot(numberOfVectors,c,0,c,0))<small) {
				return false;
			}
			for(int i=0;i<numberOfVectors;i++) {
				JLinAlg.VectScaleAndAdd(basis[numberOfVectors],-c[i],basis[i],basis[numberOfVectors]);
			}
			// c[numberOfVectors] is reused to hold 1/|v|, the weight of the input vector in its
			// own basis vector.
			double vLen = VLength(v);
			if(vLen>0.0)
				c[numberOfVectors]=1.0/vLen;
			// The remainder length is taken before normalization because the coefficients must be
			// divided by it too.
			double rLen = VLength(basis[numberOfVectors]);
			if(VectNormalize(v.length, basis[numberOfVectors], 0, basis[numberOfVectors], 0, null,small)) {
				basisCoefficients[numberOfVectors] = new double[numberOfVectors+1];
				for(int i=0;i<numberOfVectors;i++) {
					// Earlier coefficient rows are shorter; VectScaleAndAdd adds them into the
					// leading entries only.
					VectScaleAndAdd(basisCoefficients[numberOfVectors],-c[i], basisCoefficients[i], basisCoefficients[numberOfVectors]);
				}
				// The diagonal coefficient holds the input scale; all coefficients are then divided
				// by the remainder norm.
				basisCoefficients[numberOfVectors][numberOfVectors] = c[numberOfVectors];
				VectScale(basisCoefficients[numberOfVectors], 1.0/rLen, basisCoefficients[numberOfVectors]);
				numberOfVectors++;
				return true;
			}
			return false;
		}
		
		/**
		 * Returns the stored arrays themselves, so writes by the caller change the basis.
		 */
		public double [][] getBasis() {
			double [][] b = new double[numberOfVectors][];
			for(int i=0;i<b.length;i++) {
				b[i] = basis[i];
			}
			return b;
		}
		
		/**
		 * Returns null while the basis is empty or when v has another length. A supplied c longer
		 * than the basis gets zeros past the last component.
		 */
		public double [] getComponents(double [] v, double[] c) {
			if(!(basis[0]==null) && v.length == basis[0].length) {
				if (c==null) {
					c = new double[numberOfVectors];
				}
				for(int i=0;i<numberOfVectors;i++) {
					c[i] = JLinAlg.VDot(v, basis[i]);
				}
				for(int i=numberOfVectors;i<c.length;i++) {
					c[i] = 0.0;
				}
				return c;
			}
			return null;
		}
		
		public double [] getVectorProjection(double [] basisComponents,double [] c ) {
			return(JLinAlg.VLinComb(basisComponents, basis, c));
		}
		
		/**
		 * Turns components along the orthonormal vectors into weights on the original input
		 * vectors through basisCoefficients.
		 */
		public double [] getComponentsOnOriginalVectors(double [] basisComponents, double [] c) {
			return(JLinAlg.VLinComb(basisComponents, basisCoefficients, c));
		}
		
		/**
		 * Starts over and adds vectors until the first rejection; returns true only when every one
		 * was accepted.
		 */
		public boolean setBasis(double [][] basis) {
			this.numberOfVectors = 0;
			int i=0;
			for(i=0;i<basis.length && addVector(basis[i]);i++);
			return(i==basis.length);
		}
		
		/**
		 * Only lowers the count; the next addVector overwrites the dropped vector.
		 */
		public boolean removeLastBasisVector() {
			if(this.numberOfVectors>0) {
				this.numberOfVectors--;
				return(true);
			}
			return(false);
		}
	}
	
	// Vector operations
	
	public static double VLength (double[] v) {return Math.sqrt(VDot(v,v));}

	// Longer routines for data physically stored in Matrixes

	public static double VDot (Matrix m1, int row1, Matrix m2, int row2) {
		double d = 0.0;
		// Dot of row1 of m1 and row2 of m2 over the shorter width. Triangular layouts go through
		// getElement; the others read each row at row*nCols as a contiguous slice.
		int len = Math.min(m1.nCols,m2.nCols);
		
		if (m1.mType.get(Matrix.L_TRIA)||m1.mType.get(Matrix.U_TRIA)||m2.mType.get(Matrix.L_TRIA)||m2.mType.get(Matrix.U_TRIA)) {
			for(int i=0;i<len;i++) {d = d +m1.getElement(row1,i)*m2.getElement(row2,i);}
		} else {
			d = VDot (len,m1.aVec,m1.pShft+row1*m1.nCols,m2.aVec,m2.pShft+row2*m2.nCols);
		}
		return d;
	}
	
	// Abstract vectors
	public static double VDot (double[] v1, double[] v2) {
		int len = Math.min(v1.length, v2.length);
		return VDot (len, v1, 0, v2, 0);
	}
	
	public static double VDot (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft) {
		double d = 0.0;
		for (int i = 0; i < len; i++) {
			d = d + v1[pV1Shft + i] * v2[pV2Shft + i];
		}
		return d;
	}

	/**
	 * With a metric the result is v1 dot (metric times v2), the product going to a new array;
	 * without one it is a plain dot product.
	 */
	public static double VDot (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft, Matrix metric) {
		if (metric != null) {
			double [] w = mVMultiply(metric,v2,pV2Shft);
			return (VDot (len,v1,pV1Shft,w,0));
		} else {
			return (VDot (len,v1,pV1Shft,v2,pV2Shft));
		}
	}
	
	// Vector sets
	
    // Coefficients (2D arrays)
    
    public static Matrix MDot (VectorSet vSet1, VectorSet vSet2) {return MDot (vSet1,vSet2,null);}
    
    public static void VCoeff (VectorSet vSet1, int Ind1, VectorSet vSet2, double [] w, int wShft) {
    	if(vSet1.sType.get(VectorSet.METR_M)&&vSet2.sType.get(VectorSet.METR_M)&&vSet1.vMtr==vSet2.vMtr) {
    	}
    	if(vSet1.vLen!=vSet2.vLen) {
    		System.err.println ("Vector length mismatch in VCoeff");
    		System.exit(-2);
    	}
    }
    
    /**
     * Gram-Schmidt from vSet1 into vSet2, which may be the same set. Each input is copied into the
     * next free slot and optionally normalized. Its projections on the accepted vectors are then
     * subtracted, and it is kept only if the remainder is longer than zlimit. A rejected vector's
     * slot is overwritten by the next input. The write slot never passes the read index, so
     * working in place never overwrites an unread input.
     */
    public static void VSchmidtO (VectorSet vSet1, VectorSet vSet2, double zlimit) {
    	
    	// If vSet2 is not specified, a new target set is created
    	if (vSet2==null) vSet2 = new VectorSet(vSet1.nVec,vSet1.vLen,null,0,vSet1.sType,vSet1.vOvr,vSet1.vMtr);

    	int nVec2=0;
    	// Scratch space: the first nVec entries hold projection coefficients, the next vLen the
    	// combined projection.
    	double [] w = new double[vSet1.nVec+vSet1.vLen];
    	int wShft = vSet1.nVec;
    	
    	for(int i=0;i<vSet1.nVec;i++) {
    		// Prepare next vector
        	JLinAlg.VectCopy(vSet1.vLen,vSet1.vSet[i],vSet1.vShft[i],vSet2.vSet[nVec2],vSet2.vShft[nVec2]);
        	if(vSet2.sType.get(VectorSet.UNIT_V)) JLinAlg.VectNormalize(vSet2.vLen,vSet2.vSet[nVec2],vSet2.vShft[nVec2],vSet2.vSet[nVec2],vSet2.vShft[nVec2],vSet2.vMtr,zlimit);
        	JLinAlg.VCoeff (vSet2.vLen,vSet2.vSet[nVec2],vSet2.vShft[nVec2],nVec2,vSet2.vSet,vSet2.vShft,vSet2.vMtr,w,0);
        	JLinAlg.VLinComb (vSet2.vLen,w,0,nVec2,vSet2.vSet,vSet2.vShft,w,wShft);
        	JLinAlg.vectSubtract (vSet2.vLen,vSet2.vSet[nVec2],vSet2.vShft[nVec2],w,wShft,vSet2.vSet[nVec2],vSet2.vShft[nVec2]);
        	boolean OK;
        	if(vSet2.sType.get(VectorSet.UNIT_V)) {
        		OK = JLinAlg.VectNormalize(vSet2.vLen,vSet2.vSet[nVec2],vSet2.vShft[nVec2],vSet2.vSet[nVec2],vSet2.vShft[nVec2],vSet2.vMtr,zlimit);
        	} else {
        		OK = (Math.sqrt(JLinAlg.VDot(vSet2.vLen,vSet2.vSet[nVec2],vSet2.vShft[nVec2],vSet2.vSet[nVec2],vSet2.vShft[nVec2],vSet2.vMtr))>zlimit);
        	}
        	if(OK) nVec2=nVec2+1;
    	}
    	// The target set now counts only the accepted vectors.
    	vSet2.nVec = nVec2;
    }

	// Abstract vector sets
    
    public static void VCoeff (int len,double[] v1,int pV1Shft,int nVec2,double[][] v2, int[] pV2Shft, Matrix metric,double[] w, int wShft) {
		// Writes the nVec2 dot products of v1 with each v2 vector, metric included, into w from
		// wShft.
		if(w==null) w = new double[nVec2];
		for (int i=0;i<nVec2;i++) {
			w[wShft+i] = VDot (len,v1,pV1Shft,v2[i],pV2Shft[i],metric);
		}
    }
    
	public static double[] VLinComb (double [] c, VectorSet v) {return VLinComb (v.vLen,c,0,v.nVec,v.vSet,v.vShft,null,0);} 
	
	public static double[] VLinComb (double [] c, VectorSet v, double [] w) {return VLinComb (v.vLen,c,0,v.nVec,v.vSet,v.vShft,w,0);} 
	
	public static double[] VLinComb (double [] c, int cShft, VectorSet v, double [] w, int wShft) {return VLinComb (v.vLen,c,cShft,v.nVec,v.vSet,v.vShft,w,wShft);} 

	// Abstract vector sets
	
	public static double[] VLinComb (int len, double [] c, int cShft, int nVec2, double[][]v2,int[] pV2Shft,double []w,int wShft) {
		if (w==null) w = new double [len];
		else VectClear (len,w,wShft);
		for (int i=0;i<nVec2;i++) {
			VectScaleAndAdd (len,w,wShft,c[cShft+i],v2[i],pV2Shft[i],w,wShft);
		}
		return w;
	}
	
	// Vector subsets
	
	public static double[] VLinComb (double [] c, VectorSubSet v) {
		double [] w = new double [v.vSet.vLen];
		VLinComb (c,0,v,w,0);
		return w;
	} 
	
	public static double[] VLinComb (double [] c, VectorSubSet v, double [] w) {return (VLinComb (c,0,v,w,0));} 
	
	/**
	 * Subset positions are mapped through vInd, so c[i] weights the underlying vector that subset
	 * position i points to.
	 */
	public static double[] VLinComb (double [] c, int cShft, VectorSubSet v, double [] w, int wShft) {
		int len = v.vSet.vLen;
		int nVec = v.nVec;
		if (w==null) w = new double [len];
		else VectClear(len, w, wShft);
		
		for (int i=0;i<nVec;i++) {
			VectScaleAndAdd (len,w,wShft,c[cShft+i],v.vSet.vSet[v.vInd[i]],v.vSet.vShft[v.vInd[i]],w,wShft);
		}
		return w;
	} 

	// Abstract vector sets
	
	public static double[] VLinComb (int len, double [] c, int cShft, int nVec2, double[] v2, int pV2Shft, double []w,int wShft) {
		if (w==null) {
				w = new double [len];
			} else {
				VectClear(len, w, wShft);
			}
			for (int i=0;i<nVec2;i++) {
				VectScaleAndAdd (len,w,wShft,c[cShft+i],v2,pV2Shft+i*len,w,wShft);
			}
			return w;
	}

	/**
	 * Output length is the longest of the first min(c.length, v2.length) rows; shorter rows add
	 * only into leading entries.
	 */
	public static double[] VLinComb (double [] c, double [][] v2, double []w) {
		int maxLen = 0;
		int minLen = Math.min(c.length, v2.length);
		for(int i=0;i<minLen;i++) 
			if(v2[i].length>maxLen) maxLen = v2[i].length;
		
		if (w==null) {
				w = new double [maxLen];
			} else {
				VectClear(maxLen, w, 0);
			}
			for (int i=0;i<minLen;i++) {
				VectScaleAndAdd (w,c[i],v2[i],w);
			}
			return w;
	}
	
	
	/**
	 * Gathers c[cShft+i] = v[vShft+index[i]] for i below len.
	 */
	public static double[] VectCompress (int len, int[] index, double[] c, int cShft, double[] v, int vShft) {
		if (c==null) {c = new double [len]; } else {VectClear(len, c, cShft);}
		for (int i=0;i<len;i++) {
			c[cShft + i] = v[vShft + index[i]]; 
		}
		return c;
	}

	/**
	 * Scatters c back to the positions in index. v is cleared over vLen first, or allocated with
	 * room for vShft+vLen.
	 */
	public static double[] VectExtract (int len, int[] index, double[] c, int cShft, int vLen, double[] v, int vShft) {
		// Elements of v not listed in index are set to zero
		if (v==null) {v = new double [vShft+vLen]; } else {VectClear(vLen, v, vShft);}
		for (int i=0;i<len;i++) {
			v[vShft + index[i]] = c[cShft + i]; 
		}
		return v;
	}

	public static Matrix MDot (VectorSet vSet1, VectorSet vSet2, Matrix v3) {
    	// Overlap of two VectorSets
    	
		Matrix metric = null;
		// A metric is used only when both sets share the same metric object; otherwise plain dot
		// products are taken.
		if(vSet1.sType.get(VectorSet.METR_M)&&vSet2.sType.get(VectorSet.METR_M)&&vSet1.vMtr==vSet2.vMtr) {
		metric = vSet1.vMtr;
		}

		int len = vSet1.vLen;
		// Mismatched lengths end the JVM with status -2.
		if(vSet1.vLen!=vSet2.vLen) {
			System.err.println ("Vector length mismatch in MDot");
			System.exit(-2);
		}
		
		return (MDot (len, vSet1.nVec,vSet1.vSet,vSet1.vShft,vSet2.nVec,vSet2.vSet,vSet2.vShft,metric,v3));
	}

	
	public static Matrix MDot (int len, int nVec1, double [][] v1, int[] pV1Shft, int nVec2, double [][] v2, int[] pV2Shft, Matrix metric) {
		return (MDot (len, nVec1, v1, pV1Shft, nVec2, v2, pV2Shft, metric, null));
	}
	
	public static Matrix MDot (int len, int nVec1, double [][] v1, int[] pV1Shft, int nVec2, double [][] v2, int[] pV2Shft, Matrix metric, Matrix v3) {
    	// Overlap of two vector sets
    	
		if(v3==null) {
			BitSet v3_sType = null;
			
			// The same count, the same arrays and the same offset arrays mean a Gram matrix,
			// stored as a packed symmetric lower triangle.
			if(nVec1 == nVec2 && v1 == v2 && pV1Shft==pV2Shft) {
				v3_sType = new BitSet(Matrix.lType);
				v3_sType.set (Matrix.L_TRIA);
				v3_sType.set (Matrix.SYMM_M);
			}
			
			v3 = new Matrix(nVec1,nVec2,v3_sType);
		}
		
		boolean doSymm = (nVec1 == nVec2 && v1 == v2 && pV1Shft==pV2Shft);
		
		int lim2 = nVec2;
    	for(int i = 0; i < nVec1; i++) {
    		if(doSymm) lim2 = i+1;
    		// All nVec2 columns are visited. With symmetric packed storage (i,j) and (j,i) fall
    		// into one slot, so the later write stands.
    		for (int j = 0; j < nVec2; j++) {
    			v3.setElement (i, j, VDot (len, v1[i], pV1Shft[i], v2[j], pV2Shft[j], metric));
    		}
		}
		return v3;
	}

	// Vector
	public static boolean VectNormalize (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft, Matrix metric, double zLimit) {
		double Sc = VDot(len, v1, pV1Shft, v1, pV1Shft, metric);

		//What can happen is that this goes slightly
		//negative due to rounding errors, and then the componet goes to NaN
		//when we divide by it.
		if(Sc<0.0) {
			Sc = 0.0;
		} else {
			Sc = Math.sqrt(Sc);
		}
		
		// Can not normalize: zero-length vector
		if(Sc<=zLimit) {
			VectClear (len, v2, pV2Shft);
			return false;
		}
		Sc = 1.0/Sc;
		VectScale(len, v1, pV1Shft, Sc, v2, pV2Shft);
		return true;
	}

	// Default values
	
	public static boolean VectNormalize (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft, Matrix metric) {
		return (VectNormalize (len,v1,pV1Shft,v2,pV2Shft,metric,1.0E-8));	}
	
	public static boolean VectNormalize (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft) {
		return (VectNormalize (len, v1, pV1Shft, v2, pV2Shft, null, 1.0E-8));
	}
	
	public static double[] VectUnit (int len, double[] v1, int pV1Shft, Matrix metric) {
		double [] v2 = new double [len];
		VectNormalize (len, v1, pV1Shft, v2, 0, metric, 1.0E-8);
		return v2;
	}

	public static double VSum (double [] v, boolean doAbs) {return VSum(v.length,v,0,doAbs);}

	public static double VSum (int len, double[] v1, int pV1Shft, boolean doAbs) {
		double d = 0.0;
		// doAbs sums absolute values instead of signed ones.
		if(doAbs) {
			for(int i=0;i<len;i++) d = d + Math.abs(v1[pV1Shft+i]);
		} else {
			for(int i=0;i<len;i++) d = d + v1[pV1Shft+i];
		}
		return d;
	}

	public static void VVMul (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft, double[] v3, int pV3Shft) {
		for(int i=0;i<len;i++) v3[pV3Shft+i] = v1[pV1Shft + i] *  v2[pV2Shft + i]; 
	}
	
	public static double[] VVMul (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft) {
		double[] v3 = new double[len];
		VVMul (len,v1,pV1Shft,v2,pV2Shft,v3,0);
		return v3;
	}
	
	public static double[] VVMul (double[] v1, double[] v2) {
		int len = Math.min(v1.length, v2.length);
		return (VVMul (len,v1,0,v2,0));
	}
	
	public static double[] VVMul (double[] v1, double[] v2, double[] v3) {
		int len = Math.min(v1.length, v2.length);
		VVMul (len,v1,0,v2,0,v3,0);
		return (v3);
	}
	

	public static void VectClear (double [] v) {
		VectClear (v.length, v, 0);
	}

	public static void VectClear (int len, double[] v, int pVShft) {
		for(int i=0;i<len;i++) v[pVShft+i] = 0.0;
	}

	public static double[] VectCopy (double [] v1, double[] v2) {
		if (v2 == null) v2 = new double [v1.length];
		// Copies only the overlap of both lengths; a null v2 is allocated at v1's length.
		int len = Math.min(v1.length, v2.length);
		int pV1Shft = 0; 
		int pV2Shft = 0;
		VectCopy (len, v1, pV1Shft, v2, pV2Shft);
		return v2;
	}
	
	public static void VectCopy (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft) {
		// Within one array the overlap-aware self copy is used.
		if (v1==v2) {VectCopy(len,v1,pV1Shft,pV2Shft); return; }
		for(int i=0;i<len;i++) v2[pV2Shft+i] = v1[pV1Shft+i];
	}
	
	public static double [] VectCopy (double[] v1) {
		return VectCopy (v1.length, v1, 0);
	}
	
	public static double[] VectCopy (int len, double[] v1, int pV1Shft) {
		double [] v2 = new double [len];
		int pV2Shft = 0;
		for(int i=0;i<len;i++) v2[pV2Shft+i] = v1[pV1Shft+i];
		return v2;
	}

	// Self copy
	public static void VectCopy (int len, double[] v, int pV1Shft, int pV2Shft) {
		// Copies forward when moving to a lower offset and backward when moving to a higher one,
		// so overlapping values are read before being overwritten. Example: len 3 from 0 to 1
		// writes positions 3, 2, 1 in that order.
		if (pV1Shft == pV2Shft) return;
		if (pV1Shft>pV2Shft) {
			for(int i=0;i<len;i++) v[pV2Shft+i] = v[pV1Shft+i]; // Copy forward		
		} else {
			for(int i=len-1;i>=0;i--) v[pV2Shft+i] = v[pV1Shft+i]; // Copy backwards		
		}
	}
	
	public static double VectMaxComponent (double [] v1, boolean Absolute) { return VectMaxComponent (v1.length,v1,0,Absolute);}
	
 	public static double VectMaxComponent (int len, double [] v1, int pV1Shft, boolean Absolute) {
		// Starts from the first element, so it reads v1[pV1Shft] even when len is 0.
		double maxValue = v1[pV1Shft];
		double value = 0.0;
		if(Absolute) {maxValue = Math.abs(v1[pV1Shft]);}
		for (int i=1;i<len;i++) {
			if(Absolute) {
				value = Math.abs(v1[pV1Shft+i]);
			} else {
				value = v1[pV1Shft+i];
			}
			maxValue = Math.max(maxValue,value);
		}
		return maxValue;
	}
	
	public static double VectMinComponent (double[] v, boolean Absolute) {return VectMinComponent (v.length,v,0,Absolute);}
	
	public static double VectMinComponent(int len, double [] v1, int pV1Shft, boolean Absolute) {
		double minValue = v1[pV1Shft];
		double value = 0.0;
		if(Absolute) {minValue = Math.abs(v1[pV1Shft]);}
		for (int i=1;i<len;i++) {
			if(Absolute) {
				value = Math.abs(v1[pV1Shft+i]);
			} else {
				value = v1[pV1Shft+i];
			}
			minValue = Math.min(minValue,value);
		}
		return minValue;
	}
	
	public static int VectMaxIndex (int len, double [] v1, int pV1Shft, boolean Absolute) {
    	// A len below 1 returns 0; the strict comparison keeps the first index among equal maxima.
    	if(len<1) return 0;
		int iMax = 0;
		double maxValue = v1[pV1Shft];
		double value = 0.0;
		if(Absolute) {maxValue = Math.abs(v1[pV1Shft]);}
		for (int i=1;i<len;i++) {
			if(Absolute) {
				value = Math.abs(v1[pV1Shft+i]);
			} else {
				value = v1[pV1Shft+i];
			}
			if(maxValue<value) {
				iMax = i;
				maxValue = value;
			}
		}
		return iMax;
	}
	
	public static int VectMinIndex (int len, double [] v1, int pV1Shft, boolean Absolute) {
    	// A len below 1 returns 0, and the first index among equal minima is kept.
    	if(len<1) return 0;
    	int iMin = 0;
    	double minValue = v1[pV1Shft];
    	double value = 0.0;
    	if(Absolute) {minValue = Math.abs(v1[pV1Shft]);}
    	for (int i=1;i<len;i++) {
    		if(Absolute) {
    			value = Math.abs(v1[pV1Shft+i]);
    		} else {
    			value = v1[pV1Shft+i];
    		}
    		if(minValue>value) {
    			iMin = i;
    			minValue = value;
    		}
    	}
    	return iMin;
	}

	// Matrix vector products
	
	// Scales row i1 of m1 into row i2 of m2
	public static void VectScale (Matrix m1, int i1, double Sc, Matrix m2, int i2) {
		// Rows are addressed as row-major slices of width nCols in both matrices.
		VectScale(m1.nCols,m1.aVec,m1.pShft + i1*m1.nCols, Sc, m2.aVec, m2.pShft + i2*m2.nCols);
	}

	// Extended
	
	public static double[] VectScale (double[] v1, double Sc) {
		return VectScale (v1,Sc,null);
	}

	public static double[] VectScale (double[] v1, double Sc, double[] v2) {
		int len = v1.length;
		if (v2 == null) v2 = new double [len];
		VectScale (len, v1, 0, Sc, v2, 0);
		return v2;
	}

	// Single
	
	public static double[] VectScale (int len, double[] v1, int pV1Shft, double Sc) {
		double [] v2 = new double [len];
		VectScale (len, v1, pV1Shft, Sc, v2, 0);
		return v2;
	}

	// Single full
	
	public static double[] VectScale (int len, double[] v1, int pV1Shft, double Sc, double[] v2, int pV2Shft) {
		for(int i=0;i<len;i++) v2[pV2Shft+i] = Sc*v1[pV1Shft+i];
		return v2;
	}

	// Add (no symmetric property is supported for this operations)
	
	public static double[] VectAdd (double[] v1, double[] v2) {
		return VectAdd (v1, v2, null);
	}

	public static double[] VectAdd (double[] v1, double[] v2, double[] v3) {
		if(v3 == null) v3 = new double [v1.length];
		return (VectAdd(v1.length,v1,0,v2,0,v3,0));
	}

	// Single full
	
	public static double[] VectAdd (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft, double[] v3, int pV3Shft) {
		for(int i=0;i<len;i++) v3[pV3Shft+i] = v1[pV1Shft+i] + v2[pV2Shft+i];
		return v3;
	}

	// Subtract (no symmetric property is supported for this operations)
	
	public static double[] vectSubtract (double[] v1, double[] v2) {
		// Result length is the longer length, with missing entries counting as zero. Examples:
		// (5,6,7)-(1,2) = (4,4,7); (1)-(2,3) = (-1,-3), built as -v2 plus v1.
		int len = Math.max(v1.length, v2.length);
		double [] v3 = new double [len];
		
		if(v1.length>=v2.length) {
			vectSubtract (v2.length,v1,0,v2,0,v3,0);
			VectCopy (len-v2.length,v1,v2.length,v3,v2.length);
		} else {
			vectSubtract (len,v3,0,v2,0,v3,0);
			VectAdd (v1.length,v1,0,v3,0,v3,0);
		}
		return v3;
	}
	

	public static double[] vectSubtract (double[] v1, double[] v2, double[] v3) {
		// Only the common length is computed, and v3 must already exist.
		int len = Math.min(v1.length, v2.length);
		vectSubtract (len,v1,0,v2,0,v3,0);
		return v3;
	}

	// Single

	public static double[] vectSubtract (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft) {
		return vectSubtract (len,v1,pV1Shft,v2,pV2Shft,null,0);
	}

	// Single full

	public static double[] vectSubtract (int len, double[] v1, int pV1Shft, double[] v2, int pV2Shft, double[] v3, int pV3Shft) {
		if(v3 == null) {v3 = new double [len]; pV3Shft=0;}
		for(int i=0;i<len;i++) v3[pV3Shft+i] = v1[pV1Shft+i] - v2[pV2Shft+i];
		return v3;
	}

	public static double VectRMS (double[] v) {return VectRMS(v.length,v,0);}
	
	/**
	 * A len of 0 divides 0 by 0 and returns NaN.
	 */
	public static double VectRMS (int len, double[] v, int pVShft) {return Math.sqrt(VDot(len,v,pVShft,v,pVShft)/len);}
	
	public static void VectPrint (String Message, int len, double [] w, int wShft) {
		System.err.println (Message);
		for (int i=0;i<len;i++) { System.err.print (formatNumber(8,4,w[wShft+i])); }
		System.err.println();
	}

	// Mixed
	
	public static double[] VectScaleAndAdd (double[] v1, double Sc, double[] v2,double[] v3) {
		// Result has the longer length: the tail comes from v1 as is or from v2 times Sc. Example:
		// (1,1,1) + 2*(1,1) = (3,3,1).
		int len = Math.max(v1.length, v2.length);
		if(v3==null) v3 = new double[len];
		int minLen = Math.min(v1.length, v2.length);
		v3 = VectScaleAndAdd(minLen, v1, 0, Sc, v2, 0, v3, 0);
		if(minLen!=len) if(v1.length>v2.length) VectCopy(len-minLen,v1,minLen,v3,minLen); 
		else v3 = VectScale(len-minLen,v2,minLen,Sc,v3,minLen);
		return v3;
	}

	public static double[] VectScaleAndAdd (int len, double[] v1, int pV1Shft, double Sc, double[] v2, int pV2Shft, double[] v3, int pV3Shft) {
		if(v3==null) v3 = new double[len];
		// v3 may equal v1 at the same offset, which is how VLinComb accumulates in place.
		for(int i=0;i<len;i++) {v3[pV3Shft+i] = v1[pV1Shft+i] + Sc*v2[pV2Shft+i];}
		return v3;
	}
	
	// Matrix multiplication : scalar products in matrix elements
	
	public static void mMMultiply(Matrix a, Matrix b, Matrix c) {
		// Computes c = a times b. A diagonal a scales each row of b into the matching row of c.
		// Otherwise, each element of a full c is a row of a, read as a row-major slice, dotted
		// with a column of b. A triangular c gets only elements with row at most column and is
		// marked symmetric.
		int nRows = a.nRows;
		int nCols = b.nCols;

		double[] w = new double[a.nCols];
		
		if(a.mType.get(Matrix.DIAG_M)&&a.mType.get(Matrix.FULL_M)) {
			// Handle a as diagonal matrix
			for(int i=0;i<a.nCols;i++) {
				int bRowIndex = b.pShft+b.rowIndex(i);
				int cRowIndex = c.pShft+c.rowIndex(i);
				VectScale(b.nCols, b.aVec, bRowIndex, a.getElement(i,i), c.aVec, cRowIndex);
			}
		} else {
			if(!c.mType.get(Matrix.U_TRIA)&&!c.mType.get(Matrix.L_TRIA)) {
				// Product stored in full form
				for(int i = 0; i < nCols; i++) {
					b.getCol(i,w,0);
					for(int j = 0; j < nRows; j++) {
						int aIndex = a.pShft+j*a.nCols;
						c.aVec[c.pShft + j*c.nCols + i] = VDot(a.nCols,a.aVec,aIndex,w,0);
					}
				}
			} else if (c.mType.get(Matrix.U_TRIA)||c.mType.get(Matrix.L_TRIA)) {
				// Triangular storage of the product: it is treated as symmetric
				double[] wa = new double[a.nCols];
				// SYMM_M must be set before the writes below, because a non-symmetric L_TRIA
				// matrix would drop setElement(j,i) with j<=i.
				c.mType.set(Matrix.SYMM_M);
				
				for(int i = 0; i < nCols; i++) {
					b.getCol(i,w,0);
					for(int j = 0; j <= i; j++) {
						a.getRow(j,wa,0);
						// Row j of a is taken from wa, which getRow fills for any layout.
						c.setElement(j,i,VDot(b.nRows,wa,0,w,0));
					}
				}
			}
		}
	}

	public static Matrix mMMultiply (Matrix a, Matrix b, BitSet mType) {
		int nRows = a.nRows;
		int nCols = b.nCols;
		Matrix c = new Matrix(nRows,nCols,mType);
		mMMultiply(a,b,c);
		return c;
	}

	public static Matrix mMMultiply (Matrix a, Matrix b) {
		BitSet mType = new BitSet(Matrix.lType);
		// The result gets plain full storage; setupFullMatrix sets FULL_M in any case.
		if(a.mType.get(Matrix.FULL_M)||b.mType.get(Matrix.FULL_M)) mType.set(Matrix.FULL_M);
		return mMMultiply(a,b,mType);
	}
	
	public static Matrix mtMMultiply (Matrix a_tr, Matrix b) {
			BitSet mType = new BitSet(Matrix.lType);
			return mtMMultiply(a_tr,b,mType);
	}

	public static Matrix mtMMultiply (Matrix a_tr, Matrix b, BitSet mType) {
		// Computes a_tr transposed times b: element (i,j) is column i of a_tr dotted with column j
		// of b.
		int nRows = a_tr.nCols;
		int nCols = b.nCols;
		Matrix c = new Matrix(nRows,nCols,mType);
		if(a_tr.mType.get(Matrix.FULL_M)||b.mType.get(Matrix.FULL_M)) c.mType.set(Matrix.FULL_M);
		mtMMultiply(a_tr,b,c);
		return c;
	}

	public static void mtMMultiply(Matrix a_tr, Matrix b, Matrix c) {
		int nRows = a_tr.nCols;
		int nCols = b.nCols;
		
		if(!c.mType.get(Matrix.U_TRIA)&&!c.mType.get(Matrix.L_TRIA)) {
			// Product stored in full form
			double[] aCol = new double[a_tr.nRows];
			double[] bCol = new double[b.nRows];
			for (int i=0;i<nRows;i++) {
				a_tr.getCol(i,aCol,0);
				for(int j=0;j<nCols;j++) {
					b.getCol(j,bCol,0);
					c.aVec[c.pShft+i*c.nCols+j] = VDot(aCol,bCol);
				}
			}
		} else if(c.mType.get(Matrix.U_TRIA)||c.mType.get(Matrix.L_TRIA)) {
			// Triangular storage of the product: it is treated as symmetric
			double[] aCol = new double[a_tr.nRows];
			double[] bCol = new double[b.nRows];
			
			// Set first as in mMMultiply; without it a U_TRIA result would drop these writes with
			// j below i.
			c.mType.set(Matrix.SYMM_M);
			for (int i=0;i<nRows;i++) {
				a_tr.getCol(i,aCol,0);
				for(int j=0;j<=i;j++) {
					b.getCol(j,bCol,0);
					c.setElement(i,j,VDot(aCol,bCol));
				}
			}
		}
	}
	
	public static Matrix mMtMultiply (Matrix a, Matrix b_tr, BitSet mType) {
		int nRows = a.nRows;
		int nCols = b_tr.nRows;
		Matrix c = new Matrix(nRows,nCols,mType);
		if(a.mType.get(Matrix.FULL_M)||b_tr.mType.get(Matrix.FULL_M)) c.mType.set(Matrix.FULL_M);
		mMtMultiply(a,b_tr,c);
		return c;
	}
	
	public static Matrix mMtMultiply (Matrix a, Matrix b_tr) {
		BitSet mType = new BitSet(Matrix.lType);
		if(a.mType.get(Matrix.FULL_M)||b_tr.mType.get(Matrix.FULL_M)) mType.set(Matrix.FULL_M);
		return mMtMultiply(a,b_tr,mType);
	}
	
	public static void mMtMultiply(Matrix a, Matrix b_tr, Matrix c) {
		// Computes a times b_tr transposed: element (i,j) is row i of a dotted with row j of b_tr.
		// matrixDiagonalize uses it for M times M-transposed in packed symmetric form.
		int nRows = a.nRows;
		int nCols = b_tr.nRows;  // transposed matrix!
		
		if(!c.mType.get(Matrix.U_TRIA)&&!c.mType.get(Matrix.L_TRIA)) {
			// Direct product
			for (int i=0;i<nRows;i++) {
				for(int j=0;j<nCols;j++) {
					c.aVec[c.pShft+i*c.nCols+j] = VDot(a,i,b_tr,j);
				}
			}
		} else if(c.mType.get(Matrix.U_TRIA)||c.mType.get(Matrix.L_TRIA)) {
			// Triangular storage of the product: it is treated as symmetric
			c.mType.set(Matrix.SYMM_M);
			for (int i=0;i<nRows;i++) {
				for(int j=0;j<=i;j++) {
					c.setElement(i,j,VDot(a,i,b_tr,j));
				}
			}
		}
	}

	public static void mtMtMultiply(Matrix a, Matrix b, Matrix c) {
		// Computes a transposed times b transposed: element (i,j) is column i of a dotted with row
		// j of b, read as a row-major slice.
		int nRows = a.nCols;
		int nCols = b.nRows;

		double[] w = new double[a.nRows];

		if(!c.mType.get(Matrix.U_TRIA)&&!c.mType.get(Matrix.L_TRIA)) {
			// Product stored in full form
			for(int i = 0; i < nRows; i++) {
				a.getCol(i,w,0);
				for(int j = 0; j < nCols; j++) {
					int bIndex = b.pShft+j*b.nCols;
					c.aVec[c.pShft + i*c.nCols + j] = VDot(a.nRows,b.aVec,bIndex,w,0);
				}
			}
		} else if (c.mType.get(Matrix.U_TRIA)||c.mType.get(Matrix.L_TRIA)) {
			// Triangular storage of the product: it is treated as symmetric
			c.mType.set(Matrix.SYMM_M);
			
			for(int i = 0; i < nRows; i++) {
				a.getCol(i,w,0);
				for(int j = 0; j <= i; j++) {
					int bIndex = b.pShft+j*b.nCols;
					c.setElement(i,j,VDot(a.nRows,b.aVec,bIndex,w,0));
				}
			}
		}
	}

	public static Matrix mtMtMultiply(Matrix a, Matrix b, BitSet mType) {
		int nRows = a.nCols;
		int nCols = b.nRows;
		Matrix c = new Matrix(nRows,nCols,mType);
		mtMtMultiply(a,b,c);
		return c;
	}

	public static Matrix mtMtMultiply(Matrix a, Matrix b) {
		BitSet mType = new BitSet(Matrix.lType);
		if(a.mType.get(Matrix.FULL_M)||b.mType.get(Matrix.FULL_M)) mType.set(Matrix.FULL_M);
		return mtMtMultiply(a,b,mType);
	}

	public static double[] mVMultiply (Matrix a, double[] v, int vLen, int vShft, double[] w, int wShft) {
		// Computes w = a times v, written from wShft. A diagonal a multiplies elementwise over
		// min(nCols, vLen). Packed symmetric lower storage is walked once, and each off-diagonal
		// value feeds both w[i] and w[j]. For 2x2 storage {a00,a10,a11}: w0 = a00 v0 + a10 v1, w1
		// = a10 v0 + a11 v1. Other layouts go row by row, non-symmetric triangles over their
		// nonzero range only.
		int wLen = a.nRows;

		int Len = Math.min(a.nCols,vLen);

		if(a.mType.get(Matrix.DIAG_M)) {
			// Diagonal matrix
			VVMul (Len, a.aVec, a.pShft, v, vShft, w, wShft);
		} else if(a.mType.get(Matrix.L_TRIA)&&a.mType.get(Matrix.SYMM_M)) {
			// Utilize packed lower triangular storage of the symmetric matrix
			int n = Math.min(a.nCols, wLen);
			// Set buffer to 0.0 Warning!!! - input and output vector can not be the same!!!
			VectClear (wLen,w,wShft);
			// ij walks the packed storage in order: row ii holds ii off-diagonal values and then
			// the diagonal one.
			int ij = 0;
			for(int ii=0;ii<n;ii++) {
				for(int jj=0;jj<ii;jj++) {
					double a_ij = a.aVec[a.pShft+ij];
					w[wShft+ii] += v[vShft+jj] * a_ij;
					w[wShft+jj] += v[vShft+ii] * a_ij;
					ij++;
				}
				double a_ij = a.aVec[a.pShft+ij];
				w[wShft+ii] += v[vShft+ii] * a_ij;
				ij++;
			}
		} else {
			double d = 0.0;
			// Results are written from w[wShft] on.
			for(int i = 0; i < wLen; i++) {
				d = 0.0;
				if(a.mType.get(Matrix.FULL_M)) {
					if(a.mType.get(Matrix.U_TRIA)||a.mType.get(Matrix.L_TRIA)) {
						// Collect components
						int kStart=0;
						int kEnd=a.nCols;
						if(!a.mType.get(Matrix.SYMM_M)) {
							if(a.mType.get(Matrix.U_TRIA)){
								kStart = i; // Use only the right side of the vector
							} else {
								kEnd = i+1; // +1 : Inclusive range, use only the left part
							}
						}
						for(int k=kStart;k<kEnd;k++) {
							d = d + a.getElement(i,k)*v[vShft+k];
						}
					} else {
						d = VDot (Len,a.aVec,a.pShft+i*a.nCols,v,vShft);
					}
				}
				w[wShft+i] = d;
			}
		}
		return w;
	}

	public static double[] mVMultiply (Matrix a, double[] v, int vShft) {
		int wLen = a.nRows;
		double [] w = new double[wLen];
		int vLen=a.nCols;
		return (mVMultiply(a,v,vLen,vShft,w,0));
	}

	public static double[] mVMultiply (Matrix a, double[] v, int vShft, double[] w, int wShft) {
		int vLen=a.nCols;
		return (mVMultiply(a,v,vLen,vShft,w,wShft));
	}
	
	public static double[] vectVectDivide (int len, double[] v1, int v1Shft, double[] v2, int v2Shft, double[] v3, int v3Shft) {
		// Divides vector elements
		if(v3 == null) {v3 = new double[len]; v3Shft = 0;}
		// Elements whose divisor has magnitude at most 1e-8 are skipped, so v3 keeps its old value
		// there (0 in a new array).
		for(int i=0;i<len;i++) if(Math.abs(v2[v2Shft+i])>1.0E-8) // Condition is fulfilled almost always
			v3[v3Shft+i] = v1[v1Shft+i]/v2[v2Shft+i];
		return v3;
	}
	
	public static double[] miVMultiply (Matrix a, double[] v, int vShft) {
		int wLen = a.nCols;
		double [] w = new double[wLen];
		return (miVMultiply(a,v,vShft,w,0));
	}
	
	public static double[] miVMultiply (Matrix a, double[] v, int vShft, double[] w, int wShft) {
		// Applies the inverse through the eigen system. v is projected onto the left vectors,
		// divided by the nRank eigenvalues, and mapped back as a combination of the rows of aREV.
		// It diagonalizes first only when no eigen system exists.
		if(!a.mType.get(Matrix.HAVE_D)) a.diagonalize();
		// (aLEV.aEVa.aREV)^-1 = aREV^(-1).aEVa^(-1).aLEV^(-1)
		
		double [] w1 = mVMultiply(a.aLEV,v,vShft);
		
		w1 = vectVectDivide(a.nRank,w1,0,a.aEVa.aVec,a.aEVa.pShft,w1,0);
		
		return (mtVMultiply(a.aREV,w1,0,w,wShft));
	}

	public static double[] mitVMultiply (Matrix a, double[] v, int vShft) {
		int wLen = a.nRows;
		double [] w = new double[wLen];
		return (mitVMultiply(a,v,vShft,w,0));
	}

	public static double[] mitVMultiply (Matrix a, double[] v, int vShft, double[] w, int wShft) {
		// Same as miVMultiply with the roles of aLEV and aREV swapped, giving the inverse of the
		// transpose.
		if(!a.mType.get(Matrix.HAVE_D)) a.diagonalize();
		// (aREV.aEVa.aLEV)^-1 = aLEV^(-1).aEVa^(-1).aREV^(-1)
		
		double [] w1 = mVMultiply(a.aREV,v,vShft);
		
		w1 = vectVectDivide(a.nRank,w1,0,a.aEVa.aVec,a.aEVa.pShft,w1,0);
		
		return (mtVMultiply(a.aLEV,w1,0,w,wShft));
	}

	// Reduced notation
	
	public static double[] mVMultiply (Matrix a, double[] v) {return mVMultiply(a,v,0);}
	
	public static double[] mVMultiply (Matrix a, double[] v, double[] w) {return mVMultiply(a,v,0,w,0);}

	// Transposed matrix vector products
	public static double[] mtVMultiply (Matrix a, double[] v) {
		double[] w = null;
		w = mtVMultiply(a,v,0,w,0);
		return w;
	}
	
	public static double[] mtVMultiply (Matrix a, double[] v, double[] w) {
		w = mtVMultiply(a,v,0,w,0);
		return w;
	}

	public static double[] mtVMultiply (Matrix a, double[] v, int vShft) {
		double[] w = null;
		w = mtVMultiply(a,v,vShft,w,0);
		return w;
	}

	public static double[] mtVMultiply (Matrix a, double[] v, int vShft, double[] w, int wShft) {
		// Computes a transposed times v as the sum of the rows of a weighted by v. The rows are
		// read as row-major slices, and VLinComb allocates w when it is null.
		int wLen = a.nCols;
		int nVec = a.nRows;
		return (VLinComb (wLen,v,vShft,nVec,a.aVec,a.pShft,w,wShft));
	}

	// Matrix copy
	
	public static Matrix cpMatrix(Matrix a) {
		// The new matrix clones a's flags in setupFullMatrix. Eigen matrices are copied before
		// cpMatrix(a,b) because that call copies into b's eigen matrices. aREV keeps sharing aLEV
		// when it did in a, and the metric is shared by reference.
		Matrix b = new Matrix(a.nRows, a.nCols, a.mType);
		if(a.mType.get(Matrix.HAVE_D)) {
			b.aEVa = cpStorage(a.aEVa);
			b.aLEV = cpStorage(a.aLEV);
			b.aREV = (a.aREV==a.aLEV)? b.aLEV : cpStorage(a.aREV);
			b.nRank = a.nRank;
		}
		if(a.aMtr!=null) b.aMtr = a.aMtr;
		cpMatrix(a,b);
		return b;
	}

	private static Matrix cpStorage(Matrix x) {
		// Copies exactly aLen stored values to a new array at offset 0 and then restores nRows and
		// nCols. A matrix with rows removed thus keeps its full storage and its reduced row count.
		if(x==null) return null;
		Matrix y = new Matrix(x.nRows, x.nCols, x.mType);
		y.aVec = VectCopy(x.aLen, x.aVec, x.pShft);
		y.pShft = 0;
		y.aLen = x.aLen;
		y.nRows = x.nRows;
		y.nCols = x.nCols;
		return y;
	}

	public static void cpMatrix(Matrix a, Matrix b) {
		// Requires equal storage lengths; a mismatch ends the JVM with status -1. Eigen matrices
		// and the metric are copied into b's existing matrices, with each target offset taken from
		// b.
		if(a.aLen==b.aLen) {
			VectCopy(a.aLen,a.aVec,a.pShft,b.aVec,b.pShft);
			if(a.mType.get(Matrix.HAVE_D)) {
				int shft = 0;
				if(b.aEVa!=null) shft = b.aEVa.pShft;
				VectCopy(a.aEVa.aLen,a.aEVa.aVec,a.aEVa.pShft,b.aEVa.aVec,shft);
				if(b.aLEV!=null) shft = b.aLEV.pShft;
				VectCopy(a.aLEV.aLen,a.aLEV.aVec,a.aLEV.pShft,b.aLEV.aVec,shft);
				if(b.aLEV!=null) shft = b.aREV.pShft;
				VectCopy(a.aREV.aLen,a.aREV.aVec,a.aREV.pShft,b.aREV.aVec,shft);
			}
			if(a.aMtr!=null) {
				int shft = 0;
				if(b.aMtr!=null) shft = b.aMtr.pShft;
				VectCopy(a.aMtr.aLen,a.aMtr.aVec,a.aMtr.pShft,b.aMtr.aVec,shft);
			}
		} else {
			System.err.println ("Length mismatch in cpMatrix");
			System.exit(-1);
		}
	}
	
	public static double[][] cpMatrixDB(Matrix a) {
		double [][] b = new double [a.nRows][a.nCols];
		cpMatrix(a,b);
		return b;
	}

	public static void cpMatrix(Matrix a, double[][] b) {
		// Size mismatches only print a warning. Elements come from getElement, so positions
		// outside a packed layout become NaN and packed symmetric matrices expand to both
		// triangles.
		if(a.nRows!=b.length) System.err.println ("Row count mismatch in cpMatrix");
		for(int i=0;i<a.nRows;i++) {
			if(a.nCols!=b[i].length) System.err.println ("Row length mismatch in cpMatrix");
			for(int j=0;j<a.nCols;j++) b[i][j] = a.getElement(i,j);
		}
	}

	static public class JacobiTransformation {
		public double a[][];
		public Matrix d;
		public Matrix v;
		public int n;
		public int nrot;
		static final double JACOBI_EPS = 1.0E-5;
		/**
		 * Runs cyclic Jacobi rotations on a square matrix, storing eigenvalues on the diagonal of
		 * m.aEVa and eigenvectors in m.aLEV. Unlike matrixJacobiDiagonalize, it stops once the
		 * off-diagonal sum falls below 1e-5, and it rotates columns of v, so eigenvectors end up
		 * as columns. A non-square matrix leaves all fields at their defaults.
		 */
		public JacobiTransformation(Matrix m) {
			int ip,iq;
			double tresh,theta,tau,t,sm,s,h,g,c;

			if(m.nCols != m.nRows) return;
			
			n = m.nCols;

			a = cpMatrixDB(m);
			double [] b = new double[n];
			double [] z = new double[n];
			
			if(m.aLEV==null) {
				v = new Matrix(n,n);
				v.mType.set(Matrix.UNIT_M); // aLEV
				m.aLEV = v;
			} else v = m.aLEV;
			
			for(ip=0;ip<n;ip++) 
				v.setElement(ip, ip,1.0);

			if(m.aEVa==null) {
				BitSet mType = new BitSet(Matrix.lType);
				mType.set(Matrix.DIAG_M); // aEVa
				d = new Matrix(n,n,mType);
				m.aEVa = d;
			} else d = m.aEVa;
			
			for(ip=0;ip<n;ip++) {
				b[ip] = a[ip][ip];
				d.setElement(ip, ip, b[ip]);
			}
			// Runs up to 50 sweeps. Each sweep first sums the magnitudes above the diagonal and
			// stops when that sum is small enough. In the first three sweeps only elements above
			// 0.2*sum/n² are rotated.
			for(int i=1;i<=50;i++) {
				sm=0.0;
				for(ip=0;ip<n-1;ip++) { 
					for(iq=ip+1;iq<n;iq++)
						sm += Math.abs(a[ip][iq]);
				}
				if(Math.abs(sm) < JACOBI_EPS) {
					return;
				}
				if (i < 4)
					tresh=0.2*sm/(n*n);
				else
					tresh=0.0;
				for(ip=0;ip<n-1;ip++) { 
					for(iq=ip+1;iq<n;iq++) {
						g=100.0*Math.abs(a[ip][iq]);
						double d_ip = d.getElement(ip,ip);
						double d_iq = d.getElement(iq,iq);
						// From the fifth sweep on, an element that changes neither diagonal value
						// when scaled by 100 is negligible in floating point and is set to zero
						// without a rotation.
						if (i > 4 && Math.abs(d_ip)+g == Math.abs(d_ip) && Math.abs(d_iq) + g == Math.abs(d_iq)) {
							a[ip][iq]=0.0;
						} else if (Math.abs(a[ip][iq]) > tresh) {
							h=d_iq-d_ip;
							// When the difference of the diagonals is huge next to the element, t
							// = a/h is used directly, avoiding overflow in theta squared.
							if (Math.abs(h)+g == Math.abs(h)) {
								t=a[ip][iq]/h;
							} else {
								// t = sign(theta)/(|theta|+sqrt(theta²+1)) is the smaller root of
								// t²+2θt-1 = 0, the tangent of the rotation angle. Example:
								// [[1,2],[2,1]] has theta 0, so t = 1 and c = s = 1/sqrt(2); h =
								// 2, and the diagonals become -1 and 3.
								theta=0.5*h/a[ip][iq];
								t=1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
								if (theta < 0.0) t = -t;
							}
							c=1.0/Math.sqrt(1+t*t);
							s=t*c;
							// tau = s/(1+c) lets rotate write g - s(h + g·tau), which equals c·g -
							// s·h with less rounding.
							tau=s/(1.0+c);
							h=t*a[ip][iq];
							// z collects this sweep's diagonal shifts. At the end of the sweep
							// they are added to b and d is reset from b, which limits accumulated
							// rounding.
							z[ip] -= h;
							z[iq] += h;
							d.setElement(ip, ip, d_ip-h);
							d.setElement(iq, iq, d_iq+h);
							a[ip][iq]=0.0;
							// The three loops cover j before p, between p and q, and after q, so
							// only the upper triangle of a is ever updated.
							for(int j=0;j<ip;j++)
								rotate(a,j,ip,j,iq,tau,s);
							for(int j=ip+1;j<iq;j++)
								rotate(a,ip,j,j,iq,tau,s);
							for(int j=iq+1;j<n;j++)
								rotate(a,ip,j,iq,j,tau,s);
							for(int j=0;j<n;j++)
								rotate(v,j,ip,j,iq,tau,s);
							nrot++;
						}
					}
				}
				for(ip=0;ip<n;ip++) {
					b[ip] += z[ip];
					d.setElement(ip, ip,b[ip]);
					z[ip]=0.0;
				}
			}
		}
		void rotate(double [][] a, int i, int j, int k, int l, double tau, double s) {
			double g = a[i][j];
			double h = a[k][l];
			a[i][j] = g - s*(h+g*tau);
			a[k][l] = h + s*(g-h*tau);
		}
		
		void rotate(Matrix a, int i, int j, int k, int l, double tau, double s) {
			double g = a.aVec[a.pShft + i*a.nCols + j];
			double h = a.aVec[a.pShft + k*a.nCols + l];
			a.aVec[a.pShft + i*a.nCols + j] = g - s*(h+g*tau);
			a.aVec[a.pShft + k*a.nCols + l] = h + s*(g-h*tau);
		}
	}

	public static void SetRank(Matrix m) {SetRank(m,m.zeroLimit);}

	/**
	 * Assumes ascending eigenvalues and removes only the first contiguous run of eigenvalues with
	 * magnitude below zLimit, together with the matching rows of aLEV and of a distinct aREV.
	 * Example with limit 1e-8: [-5, 1e-12, 2, 3] loses the second value. [1, 1e-12, 2, 1e-13] also
	 * loses only the second, since the loop stops at the first large value after the run.
	 */
	public static void SetRank(Matrix m, double zLimit) {
		// Checks the rank of a matrix
		if(m.aEVa==null) return;
		int From = 0;
		
		// Assume eigen values are sorted in ascending order
		int To = m.aEVa.nRows;
		for(int i=0;i<m.aEVa.nRows;i++){
			if(Math.abs(m.aEVa.getElement(i, i))>=zLimit) {
				// Good
				if(i>=To) break; // No continous region : all following vals below limit and will be removed
				From=From+1;
			}
			if(Math.abs(m.aEVa.getElement(i, i))<zLimit) {
				To = i+1;
			}
		}
		
		int nnRows = To-From;
		if(nnRows>0) {
			m.aEVa.removeRows(From,nnRows); // Cutting from middle
			if(m.aLEV!=null) m.aLEV.removeRows(From,nnRows);
			if(m.aREV!=null&&m.aREV!=m.aLEV) m.aREV.removeRows(From,nnRows);
		}
		m.nRank = m.aEVa.nRows;
		m.zeroLimit = zLimit;
	}

	/**
	 * Keeps the last nRank eigenvalues, the largest in ascending order, by removing rows from the
	 * front; five values with nRank 2 lose rows 0 to 2. A nRank not below the row count changes
	 * nothing.
	 */
	public static void SetRank(Matrix m, int nRank) {
		// Checks the rank of a matrix
		if(m.aEVa==null) return;
		
		// Assume eigen values are sorted in ascending order
		int To = m.aEVa.nRows-nRank;
		int From = 0;
		
		int nnRows = To-From;
		if(nnRows>0) {
			m.aEVa.removeRows(From,nnRows);
			if(m.aLEV!=null) m.aLEV.removeRows(From,nnRows);
			if(m.aREV!=null&&m.aREV!=m.aLEV) m.aREV.removeRows(From,nnRows);
		}
		m.nRank = m.aEVa.nRows;
	}

	// Rank with possible negative eigen values (cleaned against abs value)
	
	public static void SetRank(Matrix m, double zLimit, boolean abs) {
		// Checks the rank of a matrix
		if(abs) {SetRank(m, zLimit); return;}
		if(m.aEVa==null) return;
		int From = 0;
		
		// Assume eigen values are sorted in ascending order
		int To = m.aEVa.nRows;
		for(int i=0;i<m.aEVa.nRows;i++){
			if(m.aEVa.getElement(i, i)>zLimit) {
				// Good
				if(i>=To) break; // No continous region : all following vals below limit and will be removed
				From=From+1;
			}
			if(m.aEVa.getElement(i, i)<=zLimit) {
				To = i+1;
			}
		}
		
		int nnRows = To-From;
		if(nnRows>0) {
			m.aEVa.removeRows(From,nnRows); // Cutting from middle
			if(m.aLEV!=null) m.aLEV.removeRows(From,nnRows);
			if(m.aREV!=null&&m.aREV!=m.aLEV) m.aREV.removeRows(From,nnRows);
		}
		m.nRank = m.aEVa.nRows;
		m.zeroLimit = zLimit;
	}
	
	/**
	 * Symmetric matrices are diagonalized directly, and aREV is aLEV. Otherwise the packed
	 * symmetric M times M-transposed is diagonalized: its eigenvectors become aLEV, aREV rows are
	 * aLEV rows times M normalized to unit length, and the eigenvalues become square roots. For a
	 * square M each value's sign comes from the overlap of matching left and right vectors; an
	 * overlap below overlapLimit symmetrizes M and reruns the symmetric path. With overlapLimit 0
	 * that rerun never happens.
	 */
	public static void matrixDiagonalize(Matrix m, double small, double overlapLimit) {
		// Finds eigen system of a matrix

		if(m.mType.get(Matrix.HAVE_D)) return;

		// Starting rank before truncation; SetRank overwrites it.
		m.nRank = Math.min(m.nRows,m.nCols);
		boolean diagLoop = true;

		double ovl = 0.0;

		while(diagLoop) {

			if(m.mType.get(Matrix.SYMM_M)) { // diagonalize in place
				matrixJacobiDiagonalize(m);
				SortEigValVect(m);
				m.aREV = m.aLEV; // the same eigen system
				SetRank(m,small);

				diagLoop = false;
			} else { // General case - diagonalise M*Mt
				// Eigen system of matrix * transpose matrix (eigenvalues are squared and positive)
				BitSet symmMType = new BitSet(Matrix.lType);
				symmMType.set(Matrix.L_TRIA);
				Matrix mMt = mMtMultiply(m, m, symmMType);
				matrixJacobiDiagonalize(mMt);
				
				// Same as in symmetric, but for left vectors only - obtain right vectors
				m.nRank = mMt.nRows;

				// Existing storage is reused through cpMatrix, which requires the same storage
				// length; otherwise fresh copies are made.
				if(m.aLEV!=null) {
					cpMatrix(mMt.aLEV,m.aLEV);
				} else m.aLEV = cpMatrix(mMt.aLEV);
				if(m.aEVa!=null) {
					cpMatrix(mMt.aEVa,m.aEVa);
				} else m.aEVa = cpMatrix(mMt.aEVa);
				SortEigValVect(m);
				
				SetRank(m,small);

				// Calculate right system
				if(m.aREV!=null) {
					// Row i of aREV becomes row i of aLEV times M, and Unitary then scales each
					// row to unit length.
					mMMultiply(m.aLEV,m,m.aREV);
				} else m.aREV = mMMultiply(m.aLEV,m);
				m.aREV.Unitary();
				diagLoop = false;
				// Example: for M = -I, M times M-transposed is I, and each left vector overlaps
				// its right vector with -1, so the right vector is negated and the eigenvalue
				// becomes -1.
				if(m.nRows==m.nCols) { // Square matrix: fix signs of the eigen values
					for(int i=0;i<m.aLEV.nRows;i++) {
						// The loop stops at the first overlap below the limit; the remaining
						// values keep the squared form until the symmetric rerun.
						if(diagLoop) break;
						double eVal = Math.sqrt(Math.abs(m.aEVa.getElement(i,i)));
						ovl = VDot(m.aLEV,i,m.aREV,i);
						diagLoop = diagLoop||Math.abs(ovl)<overlapLimit;
						if(ovl<0.0) {
							// Adjust the sign of the eigen vector
							VectScale(m.aREV,i,-1.0,m.aREV,i);
							eVal=-eVal;
						}
						m.aEVa.setElement(i,i,eVal);
					}
				} else {
					for(int i=0;i<m.aEVa.nRows;i++) {
						m.aEVa.setElement(i,i,Math.sqrt(Math.abs(m.aEVa.getElement(i,i))));
					}
				}
				if(diagLoop) {
					// Symmetrize sets SYMM_M, so the next pass takes the symmetric branch.
					m.Symmetrize(0/*=(M+M*)/2*/);
				} else {
					SortEigValVect(m);
					SetRank(m, small);
				}
			}
		}
		m.mType.set(Matrix.HAVE_D); // Set even if diagonalization failed to avoid occasional reruns
			
		// When the rank and the eigenvector row counts disagree, all are cut to the smallest by
		// lowering nRows only; storage is left as is.
		if(m.nRank!=m.aREV.nRows||m.nRank!=m.aLEV.nRows) {
			int realRank = Math.min(Math.min(m.aLEV.nRows,m.aREV.nRows),m.nRank);
			m.nRank = realRank;
			m.aLEV.nRows = realRank;
			m.aREV.nRows = realRank;
		}
	}

    /**
     * Adapter that lets quickSort order the eigenvalues on the diagonal of aEVa. A swap exchanges
     * the two values and the matching rows of aLEV and of a distinct aREV, through a temporary row
     * copy.
     */
    static public class sortEigValVect implements Sortable {
        Matrix m = null;
        public sortEigValVect(Matrix pMatrix) {
            m = pMatrix;
        }
        public boolean isGreater(int i,int j){
            return m.aEVa.getElement(i,i)>m.aEVa.getElement(j,j);
        }
        public void swap(int i,int j) {
            double xx = m.aEVa.getElement(i,i);
            m.aEVa.setElement(i,i,m.aEVa.getElement(j,j));
            m.aEVa.setElement(j,j,xx);
            // When aREV is the same object as aLEV, its rows are swapped only once.
            if(m.aLEV!=null) {
            	int vLen = m.aLEV.nCols;
            	double [] tmpVec = new double [vLen];
            	VectCopy(vLen,m.aLEV.aVec,m.aLEV.pShft + i*m.aLEV.nCols,tmpVec,0);
            	VectCopy(vLen,m.aLEV.aVec,m.aLEV.pShft + j*m.aLEV.nCols,m.aLEV.aVec,m.aLEV.pShft + i*m.aLEV.nCols);
            	VectCopy(vLen,tmpVec,0,m.aLEV.aVec,m.aLEV.pShft + j*m.aLEV.nCols);
            }
            if(m.aREV!=null&&m.aREV!=m.aLEV) {
            	int vLen = m.aREV.nCols;
            	double [] tmpVec = new double [vLen];
            	VectCopy(vLen,m.aREV.aVec,m.aREV.pShft + i*m.aREV.nCols,tmpVec,0);
            	VectCopy(vLen,m.aREV.aVec,m.aREV.pShft + j*m.aREV.nCols,m.aREV.aVec,m.aREV.pShft + i*m.aREV.nCols);
            	VectCopy(vLen,tmpVec,0,m.aREV.aVec,m.aREV.pShft + j*m.aREV.nCols);
            }
        }
    }
	public static void SortEigValVect(Matrix m) {
		// Sorts eigen values (aEVa) in ascending order together with eigen vectors (aLEV, aREV)
		if(m.aEVa==null||m.aEVa.nRows<=0) return;
        sortEigValVect funcInterface = new sortEigValVect(m);
        quickSort(0, m.aEVa.nRows-1, funcInterface);
        if(!isSorted(0, m.aEVa.nRows-1, funcInterface)) System.err.println ("ERROR: SORT FAILED");
	}

	/**
	 * Same Jacobi scheme as JacobiTransformation, but with Double.MIN_VALUE as tolerance, so it
	 * sweeps until the off-diagonal sum is exactly zero or 50 sweeps pass. It rotates rows of
	 * aLEV, so row k is the eigenvector for aEVa(k,k). Input is read through cpMatrixDB, which
	 * expands packed symmetric storage. A non-square matrix is left untouched.
	 */
	public static void matrixJacobiDiagonalize(Matrix m) {
		// Diagonalize a symmetric matrix
		
		double JACOBI_EPS = Double.MIN_VALUE;
		double a[][];
		Matrix d;
		Matrix v;
		int n;
		int nrot = 0;
		
		int ip,iq;
		double tresh,theta,tau,t,sm,s,h,g,c;

		if(m.nCols != m.nRows) return;
		
		n = m.nCols;

		a = cpMatrixDB(m);
		double [] b = new double[n];
		double [] z = new double[n];
		
		if(m.aLEV==null) {
			v = new Matrix(n,n);
            v.mType.set(Matrix.UNIT_M); // aLEV
			m.aLEV = v;
		} else {
			v = m.aLEV;
			// Reused storage is cleared so that only the identity set below remains.
			VectClear(m.aLEV.aLen,m.aLEV.aVec,m.aLEV.pShft); // just in case
		}
		for(ip=0;ip<n;ip++) 
			v.setElement(ip, ip,1.0);

		
		if(m.aEVa==null) {
			BitSet mType = new BitSet(Matrix.lType);
			mType.set(Matrix.DIAG_M); // aEVa
			d = new Matrix(n,n,mType);
			m.aEVa = d;
		} else d = m.aEVa;

		for(ip=0; ip<n; ip++) {
			b[ip] = a[ip][ip];
			d.setElement(ip, ip, b[ip]);
		}
		for(int i=1; i<=50; i++) {
			sm=0.0;
			for(ip=0; ip<n-1; ip++) { 
				for(iq=ip+1; iq<n; iq++)
					sm += Math.abs(a[ip][iq]);
			}
			if(Math.abs(sm) < JACOBI_EPS) {
				return;
			}
			if (i < 4)
				tresh=0.2*sm/(n*n);
			else
				tresh=0.0;
			for(ip=0; ip<n-1; ip++) { 
				for(iq=ip+1; iq<n; iq++) {
					g=100.0*Math.abs(a[ip][iq]);
					double d_ip = d.getElement(ip,ip);
					double d_iq = d.getElement(iq,iq);
					if (i > 4 && Math.abs(d_ip)+g == Math.abs(d_ip) && Math.abs(d_iq) + g == Math.abs(d_iq)) {
						a[ip][iq]=0.0;
					} else if (Math.abs(a[ip][iq]) > tresh) {
						h=d_iq-d_ip;
						if (Math.abs(h)+g == Math.abs(h)) {
							t=a[ip][iq]/h;
						} else {
							theta=0.5*h/a[ip][iq];
							t=1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
							if (theta < 0.0) t = -t;
						}
						c=1.0/Math.sqrt(1+t*t);
						s=t*c;
						tau=s/(1.0+c);
						h=t*a[ip][iq];
						z[ip] -= h;
						z[iq] += h;
						d.setElement(ip, ip, d_ip-h);
						d.setElement(iq, iq, d_iq+h);
						a[ip][iq]=0.0;
						for(int j=0;j<ip;j++) { // case of rotations 1 <= j < p
							rotate(a,j,ip,j,iq,tau,s);
						}
						for(int j=0;j<a.length;j++);
						for(int j=ip+1;j<iq;j++) { // case of rotations p < j < q
							rotate(a,ip,j,j,iq,tau,s);
						}
						for(int j=0;j<a.length;j++);
						for(int j=iq+1;j<n;j++) { // case of rotations q < j <= n
							rotate(a,ip,j,iq,j,tau,s);
						}
						for(int j=0;j<a.length;j++);
						for(int j=0;j<n;j++) {
							// Rotating rows ip and iq accumulates the transform with eigenvectors
							// stored as rows, the layout that SetRank and sortEigValVect act on.
							rotate(v,ip,j,iq,j,tau,s);
						}
						for(int j=0;j<a.length;j++);
						nrot++;
					}
				}
			}
			for(ip=0;ip<n;ip++) {
				b[ip] += z[ip];
				d.setElement(ip, ip,b[ip]);
				z[ip]=0.0;
			}
		}
	}
	
	/**
	 * Applies the Jacobi rotation in place to the pair a[i][j], a[k][l].
	 */
	static void rotate(double [][] a, int i, int j, int k, int l, double tau, double s) {
		double g = a[i][j];
		double h = a[k][l];
		a[i][j] = g - s*(h+g*tau);
		a[k][l] = h + s*(g-h*tau);
	}
	
	/**
	 * Same rotation on a full row-major Matrix, indexing aVec directly.
	 */
	static void rotate(Matrix a, int i, int j, int k, int l, double tau, double s) {
		double g = a.aVec[a.pShft + i*a.nCols + j];
		double h = a.aVec[a.pShft + k*a.nCols + l];
		a.aVec[a.pShft + i*a.nCols + j] = g - s*(h+g*tau);
		a.aVec[a.pShft + k*a.nCols + l] = h + s*(g-h*tau);
	}

	// Vector product
	
	static double [] OuterProduct3D(double [] v1, int p1, double [] v2, int p2) {
		return JLinAlg.OuterProduct3D(v1, p1, v2, p2, null, 0);
	}
	
	/**
	 * Computes the cross product v1 x v2 into v3 from p3; (1,0,0) x (0,1,0) = (0,0,1). A null v3
	 * yields a new array. When v3 aliases an input at the same offset, the result is built in a
	 * temporary and copied back, so inputs are not overwritten while still being read.
	 */
	static double [] OuterProduct3D(double [] v1, int p1, double [] v2, int p2, double [] v3, int p3) {
		double [] r = v3;
		int rp = p3;
		boolean doCopy = false;
		if(v3==null||v3==v1&&p3==p1||v3==v2&&p3==p2) {
			doCopy = (v3!=null);
			v3 = new double[3]; p3 = 0;
			if (!doCopy) {r=v3; rp=p3;}
		}
		v3[p3] = v1[p1+1]*v2[p2+2] - v1[p1+2]*v2[p2+1];
		v3[p3+1] = v1[p1+2]*v2[p2] - v1[p1]*v2[p2+2];
		v3[p3+2] = v1[p1]*v2[p2+1] - v1[p1+1]*v2[p2];
		if(doCopy) {JLinAlg.VectCopy(3, v3, p3, r, rp);v3=r; p3=rp;}
		return r;
	}

	//--------------------------
	
    public static interface Sortable {
        public boolean isGreater(int i, int j);
        public void swap(int i, int j);
    }
    
    static public boolean isSorted(int From, int To, Sortable data) {
        // Returns true when no neighbouring pair in From..To is in descending order; an empty or
        // single-element range counts as sorted.
        for(int i = From; i < To; i++) 
            if(data.isGreater(i, i+1)) return false;
        return true;
    }
    
    static public void quickSort(int From, int To, Sortable data) {
        // Hoare-style sort of positions From..To into ascending order through Sortable. The pivot
        // is tracked by index, not copied, so z follows the pivot element to its new position
        // whenever a swap moves it.
        int i = From, j = To, z;
        z = (i + j) / 2;

        while(true) {
            while(data.isGreater(z,i))  //(a[z] > a[i]) 
            	i++;
            while(data.isGreater(j,z))  //(a[z] < a[j]) 
            	j--;
            if(i <= j) {
            	if(i!=j) {
            		data.swap(i, j);
            		if(z==i) z=j;
            		else if (z==j) z=i;
            	}
                i++; j--;
            }
            if(i > j) break;
        }
        if(From < j) quickSort(From, j, data);
        if(i < To) quickSort(i, To, data);
	}


	public static String formatNumber (int l, int p, double x) {
		// Formats x with a DecimalFormat pattern of max(l-1,3) digit characters and p decimals, p
		// clamped to 0..l-3. It then blanks leading zeros and moves a minus sign next to the first
		// digit. Example l=8, p=4 with '.' as decimal separator: pattern 00.0000, so 3.14159 gives
		// "  3.1416" and -3.14159 gives " -3.1416". NaN and infinities return fixed strings of
		// other widths.
		if(Double.isNaN(x)) return " NaN ";
		else if(x==Double.POSITIVE_INFINITY) return "+INF";
		else if(x==Double.NEGATIVE_INFINITY) return "-INF";
		
		int sl = l-1;
		if(l<4) sl = 3;
		char fs[] = new char[sl];
		for (int i=0;i<fs.length;++i) fs[i] = '0';
		if(p<0) p = 0;
		if(p>l-3) p = l-3;
		if (p!=0) fs[fs.length-p-1]='.';
		DecimalFormat myFormatter = new DecimalFormat(String.valueOf(fs));
		// Non-negative numbers get a leading space so they line up with negative ones.
		String out = (x<0?"":" ")+myFormatter.format(x);
		char[] outc = out.toCharArray();
		
		if (outc!=null) {
			// Zeros after the sign column become blanks unless a decimal point follows, keeping
			// one zero before the point; 0.5 becomes "  0.5000".
			int i=1;
			while (i<outc.length-2 && outc[i]=='0'&& outc[i+1]!='.') outc[i++]=' ';
			// A minus followed by blanks moves right until it touches the first digit.
			i=0;
			while (i<outc.length-1 && outc[i]=='-' && outc[i+1]==' ') {
				outc[i]=' ';
				outc[++i]='-';
			}
			out = String.valueOf(outc);
		}
		return out;
	}
	
}
