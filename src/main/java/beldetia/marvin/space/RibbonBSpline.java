/*
 * Samples uniform cubic B-spline segments by forward differencing and turns each sample into a
 * GeomCalc vector. bsSetup must run first to build the step matrices for a sampling count; bsLine
 * then loads four control points into geom, multiplies them into M and lets foreDif walk M to emit
 * points. All matrices and the FIRST_POINT flag are static and shared by every caller.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

public class RibbonBSpline {

/**
 * Uniform cubic B-spline basis matrix, combined with the control points in bsLine.
 */
static float[] BSmat = {
	-1/6f,  1/2f, -1/2f,  1/6f,
	 1/2f, -1f,    1/2f,  0f,
	-1/2f,  0f,    1/2f,  0f,
	 1/6f,  2/3f,  1/6f,  0f  };
static float[] BSmata =  {
	-1f,    7/4f, -11/12f,  1/6f,
	 3f,   -9/2f,  3/2f,    0f,
	-3f,    3f,    0f,      0f,
	 1f,    0f,    0f,      0f  };
static float[] BSmatb =  { 
	-1/4f,  7/12f, -1/2f,  1/6f,
	 3/4f, -5/4f,  1/2f,   0f,
	-3/4f,  1/4f,  1/2f,   0f,
	 1/4f,  7/12f,  1/6f,  0f  };
static float[] BSmaty =  {
	-1/6f,  1/2f, -7/12f,  1/4f,
	 1/2f, -1f,    1/2f,   0f,
	-1/2f,  0f,    1/2f,   0f,
	 1/6f,  2/3f,  1/6f,   0f  };
static float[] BSmatz =  { 
	-1/6f, 11/12f, -7/4f,  1f,
	 1/2f, -5/4f,  3/4f,   0f,
	-1/2f, -1/4f,  3/4f,   0f,
	 1/6f,  7/12f,  1/4f,  0f  };

static float[] Fprec =  {
	6f,    0f,   0f,   0f,
	6f,    2f,   0f,   0f,
	1f,    1f,   1f,   0f,
	0f,    0f,   0f,   1f  };
static float[] geom =  { 
	0f, 0f, 0f, 1f,
	0f, 0f, 0f, 1f,
	0f, 0f, 0f, 1f,
	0f, 0f, 0f, 1f  };

static boolean FIRST_POINT;
static float[] M =  {
	0f, 0f, 0f, 0f,
	0f, 0f, 0f, 0f,
	0f, 0f, 0f, 0f,
	0f, 0f, 0f, 0f  };



static float[] bsmat = new float[16];
static float[] bsmata = new float[16];
static float[] bsmatb = new float[16];
static float[] bsmaty = new float[16];
static float[] bsmatz = new float[16];
static float[] fprec = new float[16];


/**
 * Builds the forward-difference step matrix for n samples per segment.
 */
static void makePrecession(int n)
{
  int i;
  for (i=0; i<16; i++)
  	fprec[i] = Fprec[i];
  fprec[0] /= (n*n*n); fprec[4] /= (n*n*n); fprec[8] /= (n*n*n);
  fprec[5] /= (n*n);   fprec[9] /= (n*n);
  fprec[10] /= (n);
}




/**
 * Copies x, y and z of the four control vectors into the rows of geom; w stays 1.
 */
static void makeGeom( int[] x )
{
  int i,j;
   for (i=0; i<4; i++)
   for (j=0; j<3; j++)
     geom[i*4+j] = GeomCalc.get(x[i],j);
}


static int foreDif(int n, int[] g)
{
  int i,j,np=0;
  // Each point divides by M[15], the homogeneous weight carried from the w column of geom.
  if (FIRST_POINT) g[np++] = GeomCalc.newVector(M[12]/M[15],M[13]/M[15],M[14]/M[15]);
  for (int k=0; k<n; k++)
  {
    // Adding each row into the next from the bottom up makes every row use the previous step's
    // values, so row 3 becomes the next curve point.
    for (i=3; i>0; i--)
    for (j=0; j<4; j++)
    M[i*4+j] += M[(i-1)*4+j];
    g[np++] = GeomCalc.newVector(M[12]/M[15],M[13]/M[15],M[14]/M[15]);
  }
  // Returns n, or n+1 with FIRST_POINT set, so g must hold that many entries.
  return np;
}



static void bsSetup(int sampling)
{
  makePrecession(sampling);
  GeomCalc.multMatrix(fprec,BSmat,bsmat);
  GeomCalc.multMatrix(fprec,BSmata,bsmata);
  GeomCalc.multMatrix(fprec,BSmatb,bsmatb);
  GeomCalc.multMatrix(fprec,BSmaty,bsmaty);
  GeomCalc.multMatrix(fprec,BSmatz,bsmatz);
}


static void bsLine(int[] x, int sampling, int[] g) 
{
  FIRST_POINT = false;
  { FIRST_POINT = true; }
  makeGeom(x);
  GeomCalc.multMatrix(bsmat,geom,M);
  foreDif(sampling,g);
}


}
