/*
 * Builds a Wilson-type B matrix from BMatrix bond and angle rows, then projects atomic velocities
 * with it. Each local row is spread into a full row of length three times the atom count. Angles
 * centred in rings are filtered using ring membership from getSSSR. Projection either goes through
 * an EquationSequenceSolver or forms a pseudo-inverse product.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

public class InternalCoordinateProjection {

    private Molecule  mol;
    private BMatrix   bmat;
    private BitSet    ringAtoms = new BitSet();
    private boolean	  useSolver = true;
    private EquationSequenceSolver eSS = null;
    int[][] connectionTab;
    
    
	InternalCoordinateProjection(Molecule mol) { 
		this.mol = mol;	
		bmat = new BMatrix(mol);  		
  		
		// Ring membership is stored per atom index listed in the SSSR. The filter below looks it
		// up by atom ID.
		int[][] sssrN= mol.getSSSR();
		for(int i=0;i<sssrN.length;i++){
			for(int j=0;j<sssrN[i].length;j++){
				ringAtoms.set(sssrN[i][j]);
			}
		}
		
		if(useSolver)
			eSS= new EquationSequenceSolver();
	}
	
	
    public JLinAlg.Matrix calculateBondLengthB(double[] coords){
		// Fixed to true, so angle rows are always added after bond rows.
		boolean doAngles= true;
		
    	// Coordinates are handed to bmat before geometry is computed and before any row is read.
    	bmat.setCrd( coords );
        bmat.calcBondGeom();
        
        BMatrix.BMatrixBond bb[] = bmat.getBonds(); 
        JLinAlg.Matrix      matrixB= null;
        BMatrix.BMatrixAngle ba[]  = null;
        if(doAngles){
            ba = bmat.getAngles();  
        }
        // rows are collected first: one per bond and one per included angle
        ArrayList bLines= new ArrayList();
        
        for(int i=0; i<bb.length; i++){
        	// A zero row with entries only at the two atoms' offsets. For example, positions 0 and
        	// 3 fill columns 0 to 5.
        	double bLine[] = new double[mol.getAtomCount()*3];
        	
        	// getPos is used as the column of the atom's x coordinate, with y and z at the next
        	// two columns.
        	int idx1= bb[i].getA1().getPos();
        	int idx2= bb[i].getA2().getPos();
        	double r[] = bb[i].getBMatrixRow();
            bLine[idx1  ] = r[0];
            bLine[idx1+1] = r[1];
            bLine[idx1+2] = r[2];
            bLine[idx2  ] = r[3];
            bLine[idx2+1] = r[4];
            bLine[idx2+2] = r[5];
        	bLines.add(bLine);
        }
        if(doAngles){
            for(int i=0; i<ba.length; i++){
                int idx1= ba[i].getA1().getPos();
    	    	int idx2= ba[i].getA2().getPos();
    	    	int idx3= ba[i].getA3().getPos();
    	    	int iA1= ba[i].getA1().getID();
    	    	int iA2= ba[i].getA2().getID();
    	    	int iA3= ba[i].getA3().getID();
    	    	// angles centred on a ring atom are kept only if exactly one end atom is a ring atom
    	    	if(!ringAtoms.get(iA2) || ( ringAtoms.get(iA1) != ringAtoms.get(iA3) )) {
    	    	
    	    	double a[] = ba[i].getBMatrixRow();
    	    	double bLine[] = new double[mol.getAtomCount()*3];
    	    	
                bLine[idx1  ] = a[0];
                bLine[idx1+1] = a[1];
                bLine[idx1+2] = a[2];
                bLine[idx2  ] = a[3];
                bLine[idx2+1] = a[4];
                bLine[idx2+2] = a[5];
                bLine[idx3  ] = a[6];
                bLine[idx3+1] = a[7];
                bLine[idx3+2] = a[8];
    	    	bLines.add(bLine);
    	    	}
            }
        }
        // Rows are all bond rows first, then kept angle rows. For example, a three-atom chain with
        // two bonds and one kept angle gives a 3 by 9 matrix.
        matrixB = new JLinAlg.Matrix(bLines.size(), mol.getAtomCount()*3);
        
        for(int i=0;i<bLines.size();i++){
        	matrixB.setRow(i, (double[])bLines.get(i),0);
        }
        
        
        if((Debug.debuglevel&4) > 0) {
        	Debug.debugstream.println("B matrix:");
        	for (int j=0;j<matrixB.nRows;j++){
        		Debug.debugstream.print( j+". row ");
        		for (int k=0;k<matrixB.nCols;k++)	{
        			Debug.debugstream.print(matrixB.getElement(j,k) + ", ");
        		}
        		Debug.debugstream.println();
        	}
        }
        
    	return matrixB;
    }


    public double[]  projectVelocities(JLinAlg.Matrix matrixB, double speeds[]){
    	
    	// The solver's right-hand side is matrixB times speeds. Any velocity component that leaves
    	// all bond and angle rows unchanged therefore drops out before solving.
    	if(useSolver){
    		// Created lazily in case the constructor skipped it.
    		if(eSS == null)
    			eSS=new EquationSequenceSolver();
    		
    		return eSS.solve( matrixB, JLinAlg.mVMultiply(matrixB,speeds) ); 
    	} else {
    		matrixB.reDiagonalize(0.001);    		
	        JLinAlg.Matrix matrixBinv= matrixB.getInverse(0.001);
	        // projectorP is the product of the thresholded inverse and matrixB. Applying it to
	        // speeds gives the returned vector.
	        JLinAlg.Matrix projectorP= JLinAlg.mMMultiply(matrixBinv,matrixB);
	        	    	
	        double pSpeeds[]=JLinAlg.mVMultiply(projectorP,speeds);
	        return pSpeeds;
    	}
    }	
}
