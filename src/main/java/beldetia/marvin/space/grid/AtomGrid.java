package beldetia.marvin.space.grid;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import javax.media.opengl.GL;

/**
 * Grid class that stores properties of a molecule in a grid.
 * The cells of the grid can be accessed in multiple ways including
 * using locations of the space. It is therefore possible to construct
 * different types of surfaces using the AtomGrid class.
 *
 * @see beldetia.marvin.space.BoundingBox
 * @see beldetia.marvin.space.MoleculeComponent
 * @see beldetia.marvin.space.grid.Grid
 */
public class AtomGrid extends Grid {
	/** threshold value of the Grid from where the surface starts. */
	public final static float DEFAULT_THRESHOLD=0.018f;
	public static final double SQRT2=1.414213562373095;
	/** molecule component interface to access the data of a MoleculeComponent object within a molecule viewer. */
	MoleculeIterators.MoleculeInterface mc=null;
	/** The actual surface threshold used in the creation of this grid. */
	public float surfaceThreshold=DEFAULT_THRESHOLD;	
	/** Threshold slightly above the surface threshold. */
	public float thresholdPlusEpsilon=0.02f;	
	/** Threshold slightly below the surface threshold. */
	public float thresholdMinusEpsilon=0.017f;
	private float[][] atomSpheres=null;
	private float[][] atomSASSpheres=null;
	private float[][] gaussianSpheres=null;
	/** the radius of the probe for Connolly-surface */
	private double probeRadius = 1.4f;
	/** progressbar to visualise the actual progress of the grid creation.*/
	ProgressBarInterface	progressBar=null;
	/** start value of progressbar*/
	int	progressStart;
	/** stop value of progressbar*/
	int progressEnd;
	
	/**
	 * Constructor for Grid class. The grid created will be set in an
	 * appropriate size to fit the bb (Bounding Box) provided. The size
	 * of the step is 0.1 in each dimension.
	 * @param mc MoleculeComponent of which the grid is created.
	 * @param bb BoundingBox of the molecule component. 
	 */
	public AtomGrid(MoleculeIterators.MoleculeInterface mc, BoundingBox bb){
		// Each axis gets the number of whole 0.1 steps spanning the box plus 2 samples, so both
		// faces are covered; a 1.0 wide box gives 10+2=12 samples.
		super(
				(int)((bb.maxx()-bb.minx())/0.1)+2,
				(int)((bb.maxy()-bb.miny())/0.1)+2,
				(int)((bb.maxz()-bb.minz())/0.1)+2);
		this.mc=mc;
		setStep(0.1f,0.1f,0.1f);
		setStart(bb.minx(),bb.miny(),bb.minz());
	}
	/**
	 * Constructor for Grid class. The grid created will be set in an
	 * appropriate size to fit the bb (Bounding Box) provided.
	 * @param mc MoleculeComponent of which the grid is created.
	 * @param bb BoundingBox of the molecule component. 
	 * @param stepX distance between two sample points in the X dimension.
	 * @param stepY distance between two sample points in the Y dimension.
	 * @param stepZ distance between two sample points in the Z dimension.
	 */
	public AtomGrid(MoleculeIterators.MoleculeInterface mc, BoundingBox bb, float stepX, float stepY, float stepZ){
		super(
				(int)((bb.maxx()-bb.minx())/stepX)+2,
				(int)((bb.maxy()-bb.miny())/stepY)+2,
				(int)((bb.maxz()-bb.minz())/stepZ)+2);
		this.mc=mc;
		setStep(stepX,stepY,stepZ);
		setStart(bb.minx(),bb.miny(),bb.minz());
	}
	
	/**
	 * Constructor for Grid class. The grid created will be set in an
	 * appropriate size to fit the bb (Bounding Box) extended by a margin.
	 * @param mc MoleculeComponent of which the grid is created.
	 * @param bb BoundingBox of the molecule component. 
	 * @param stepX distance between two sample points in the X dimension.
	 * @param stepY distance between two sample points in the Y dimension.
	 * @param stepZ distance between two sample points in the Z dimension.
	 * @param margin extra space added on each side of the bounding box
	 */
	public AtomGrid(MoleculeIterators.MoleculeInterface mc, BoundingBox bb, float stepX, float stepY, float stepZ, float margin){
		super(
				(int)((bb.maxx()-bb.minx()+2*margin)/stepX)+2,
				(int)((bb.maxy()-bb.miny()+2*margin)/stepY)+2,
				(int)((bb.maxz()-bb.minz()+2*margin)/stepZ)+2);
		this.mc=mc;
		setStep(stepX,stepY,stepZ);
		setStart(bb.minx()-margin,bb.miny()-margin,bb.minz()-margin);
	}
	
	/**
	 * Constructor for Grid class. The grid created will be set in an
	 * appropriate size to fit the bb (Bounding Box) extended by twice the probe radius.
	 * @param bb BoundingBox of the molecule component. 
	 * @param stepX distance between two sample points in the X dimension.
	 * @param stepY distance between two sample points in the Y dimension.
	 * @param stepZ distance between two sample points in the Z dimension.
	 * @param probeRadius the probe radius to creation Connolly-surface
	 */
	public AtomGrid(BoundingBox bb, float stepX, float stepY, float stepZ, float probeRadius){
		// The box grows by 2*probeRadius on each side (4 in total); with extent 10, probe 1.4 and
		// step 0.5 that is (10+5.6)/0.5=31, plus 2 gives 33 samples.
		super(
				(int)((bb.maxx()-bb.minx()+4*probeRadius)/stepX)+2,
				(int)((bb.maxy()-bb.miny()+4*probeRadius)/stepY)+2,
				(int)((bb.maxz()-bb.minz()+4*probeRadius)/stepZ)+2);
		this.probeRadius = probeRadius;
		setStep(stepX,stepY,stepZ);
		// The start is moved back by the probe margin and one extra step, so the spheres of border
		// atoms still fit inside the grid.
		setStart(bb.minx()-2*probeRadius-stepX,
				bb.miny()-2*probeRadius-stepY,
				bb.minz()-2*probeRadius-stepZ);
	}
	
	/**
	 * Creates a grid with the size provided. The step size 0.1
	 * will be used.
	 * @param sizeX number of sample points in the X dimension of the grid.
	 * @param sizeY number of sample points in the Y dimension of the grid.
	 * @param sizeZ number of sample points in the Z dimension of the grid.
	 */
	public AtomGrid(int sizeX,int sizeY,int sizeZ){
		super(sizeX,sizeY,sizeZ);
		setStep(0.1f,0.1f,0.1f);
	}
	
	/**
	 * Creates an AtomGrid from volumetric data.
	 * @param vd VolumetricData to be converted to AtomGrid.
	 */
	public AtomGrid(VolumetricData vd){
		super();
		this.grid=vd.grid;
		this.startX=vd.origo[0];
		this.startY=vd.origo[1];
		this.startZ=vd.origo[2];
		this.stepX=vd.step[0];
		this.stepY=vd.step[1]; 
		this.stepZ=vd.step[2];
		// VolumetricData keeps its sizes in z, y, x order, matching grid[z][y][x], so index 2
		// becomes sizeX and index 0 becomes sizeZ.
		this.sizeX=vd.size[2];
		this.sizeY=vd.size[1]; 
		this.sizeZ=vd.size[0];
	}
	
	@Override
	protected void finalize()throws Throwable{
		super.finalize();
		// The references are cleared so the cached sphere arrays and the molecule interface can be
		// released.
		atomSpheres=null;
		atomSASSpheres=null;
		gaussianSpheres=null;
		mc=null;	
	}
	
	/** Sets progressbar. */
	public void setProgressBar(ProgressBarInterface bar,int start,int end) {
		progressBar=bar;
		progressStart=start;
		progressEnd=end;
	}
		
	/** Reallocates the AtomGrid to a new size defined by bounding box*/	
	public void realloc(BoundingBox bb){			
		// Uses the same formulas as the probe-radius constructor; the old grid values are dropped
		// and the new array starts at zero.
		sizeX=(int)((bb.maxx()-bb.minx()+4*probeRadius)/stepX)+2;
		sizeY=(int)((bb.maxy()-bb.miny()+4*probeRadius)/stepY)+2;
		sizeZ=(int)((bb.maxz()-bb.minz()+4*probeRadius)/stepZ)+2;
		grid = new float[sizeZ][sizeY][sizeX];
		startX=(float)(bb.minx()-2*probeRadius-stepX);
		startY=(float)(bb.miny()-2*probeRadius-stepY);
		startZ=(float)(bb.minz()-2*probeRadius-stepZ);		
	}
	
	/** 
	 * Sets the molecule-interface. 
	 * @param mc MoleculeInterface of the molecule to create the grid. 
	 */
	public void setMoleculeInterface(MoleculeIterators.MoleculeInterface mc){
		this.mc=mc;
	}
	
	/**
	 * Returns the probe radius for Connolly-surface. 
	 * @return the probe radius for Connolly-surface. 
	 */
	public double getProbeRadius() {
		return probeRadius;
	}
	
	/** 
	 * Sets the probe radius for Connolly-surface
	 * @param radius the probe radius for Connolly-surface. 
	 */
	public void setProbeRadius(double radius) {
		this.probeRadius = radius;
	}
	
	/** 
	 * Creates a grid of the selected type. 
	 * @param surfaceType can be: 
	 * 1 (van der Waals), 
	 * 2 (Connolly), 
	 * 3 (solvent accessible), 
	 * 4 (Gaussian)
	 */
	public void createGrid(int surfaceType){
		if (surfaceType==1)
			createVanDerWaalsGrid(progressStart,progressEnd);
		else if (surfaceType==3)
			createSolventAccessibleGrid();
		else if (surfaceType==2)
			createConnollyGrid(progressStart,progressEnd);
		else if (surfaceType==4)
			createGaussianGrid();
		else System.out.println("Unknown surface type: "+surfaceType);
	}
	
	/**
	 * VanDerWaals spheres are generated into the array atomSpheres,
	 * one for every element of MoleculeComponent.elementList.
	 */
	private void generateAtomSpheres() {
		// Table entries line up with elementList, which getElementSphereIndex relies on.
		atomSpheres=new float[MoleculeComponent.elementList.length][];
		for (int i=0;i<MoleculeComponent.elementList.length;i++) {
			atomSpheres[i]=createSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]));			
		}
	}
	
	/**
	 * Solvent accessible spheres are generated into the array atomSASSpheres,
	 * one for every element of MoleculeComponent.elementList.
	 */
	private void generateAtomSASSpheres() {
		atomSASSpheres=new float[MoleculeComponent.elementList.length][];
		for (int i=0;i<MoleculeComponent.elementList.length;i++) {
			// Solvent accessible spheres are van der Waals spheres grown by probeRadius.
			atomSASSpheres[i]=createSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i])+probeRadius);			
		}	
	}
	
	/**
	 * Gaussian spheres are generated into the array gaussianSpheres,
	 * one for every element of MoleculeComponent.elementList.
	 */
	private void generateGaussianSpheres() {
		gaussianSpheres=new float[MoleculeComponent.elementList.length][];
		for (int i=0;i<MoleculeComponent.elementList.length;i++) {
			gaussianSpheres[i]=createGaussianSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]));			
		}
	}
	
	/** 
	 * Creates the AtomGrid but with the Gaussian value calculating method
	 */	
	public void createGaussianGrid(){		
		// Sphere tables are built once per element on first use and reused later. Changing
		// surfaceThreshold, stepX or probeRadius afterwards does not rebuild them.
		if (gaussianSpheres==null) generateGaussianSpheres();
		// no progress is reported
		MoleculeIterators.AtomIteratorInterface ai =  mc.getAtomIterator(true);
		for (ai.reset(); ai.hasNext();) {
			double radius;
			// Types not in elementList map to index 0 and get that sphere, while the radius comes
			// from type 0.
			int index = getElementSphereIndex(ai.getAtomType());
			if (index==0) radius = PeriodicSystem.getVanDerWaalsRadius(0);
			else radius = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
			// Atoms whose box misses the grid are skipped before any cell work is done.
			if (isAtomRelevant(ai.getX(), ai.getY(), ai.getZ(), radius)) {
				placeGaussianSphere(ai.getX(),ai.getY(),ai.getZ(),gaussianSpheres[index],radius);
			}
			ai.next();			
		}
	}
	
	/** 
	 * Creates the AtomGrid but with the van der Waals surface calculating method
	 */	
	public void createVanDerWaalsGrid(int progressStart,int progressEnd){
		try {			
			if (atomSpheres==null) generateAtomSpheres();
			MoleculeIterators.AtomIteratorInterface ai =  mc.getAtomIterator(true);
			int wc=0;
			int pp=0;
			// This is the number of atoms per progress tick; 300 atoms over a range of 100 gives
			// one tick every 3 atoms. An empty range gives 0, so every atom ticks.
			int skip= (progressEnd-progressStart)==0 ? 0 : ai.getCount() / (progressEnd-progressStart);
			for (ai.reset(); ai.hasNext();) {
				// Atoms of type 111 are skipped and add nothing to the grid.
				if (ai.getAtomType()!=111) {
					double radius;
					int index = getElementSphereIndex(ai.getAtomType());
					if (index==0) radius = PeriodicSystem.getVanDerWaalsRadius(0);
					else radius = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
					placeSphere(ai.getX(),ai.getY(),ai.getZ(),atomSpheres[index],radius);
					if (progressBar!=null && wc>=skip) {
						progressBar.setProgress(progressStart+pp);
						wc=0;
						pp++;
					}
					wc++;
				}
				ai.next();			
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Creates the AtomGrid but with a solvent accessible surface calculating method.
	 */	
	public void createSolventAccessibleGrid(){	
		if (atomSASSpheres==null) generateAtomSASSpheres();
		// no progress is reported
		MoleculeIterators.AtomIteratorInterface ai =  mc.getAtomIterator(true);
		for (ai.reset(); ai.hasNext();) {
			if (ai.getAtomType()!=111) {
				double radius;
				int index = getElementSphereIndex(ai.getAtomType());
				if (index==0) radius = PeriodicSystem.getVanDerWaalsRadius(0);
				else radius = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
				placeSphere(ai.getX(),ai.getY(),ai.getZ(),atomSASSpheres[index],radius+probeRadius);
			}
			ai.next();			
		}
	}
	
	/**
	 * Creates the AtomGrid but with Connolly surface calculating method.
	 * It is implemented in the class Connolly
	 * @param startProgress start value of the progress
	 * @param endProgress end value of the progress
	 */
	public void createConnollyGrid(int startProgress,int endProgress){
		// The progress range is split into thirds; e.g. 0..90 gives 0..30 for the first pass and
		// 60..90 for the second.
		int third=(endProgress-startProgress)/3;
		try {
			// Connolly works on this grid, so the van der Waals values must be in place before
			// calculate() runs.
			createVanDerWaalsGrid(startProgress,startProgress+third);			
			Connolly connolly=new Connolly(this,mc,probeRadius);
			connolly.calculate();
			// The spheres are placed again after the Connolly step; placeSphere keeps the larger
			// value in each cell, so this pass can only raise values.
			createVanDerWaalsGrid(endProgress-third,endProgress);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	private int getElementSphereIndex(int atomType) {
		for (int i=0;i<MoleculeComponent.elementList.length;i++) {
			if (MoleculeComponent.elementList[i]==atomType) {
				return i;
			}
		}
		// A type that is not found falls back to index 0, which looks the same as a real match on
		// the first element.
		return 0;
	}
	/**
	 * Every component of the array cCoords will be corrected to be in the index interval [r+1, size-1-r]
	 * @param cCoords The first coordinate is the x coordinate in grid 
	 * @param r identifies the interval where it could be correct index
	 */
	private void correctBoxCoordinates(int[] cCoords, int r){
		// The clamp checks the low bound first. If r+1 is above size-1-r, the grid is too small
		// for the box and the value comes out as r+1.
		cCoords[0] = (cCoords[0]<r+1)?r+1:((cCoords[0]>sizeX-1-r)?sizeX-1-r:cCoords[0]);
		cCoords[1] = (cCoords[1]<r+1)?r+1:((cCoords[1]>sizeY-1-r)?sizeY-1-r:cCoords[1]);
		cCoords[2] = (cCoords[2]<r+1)?r+1:((cCoords[2]>sizeZ-1-r)?sizeZ-1-r:cCoords[2]);
	}
		
	/**
	 * Creates a sphere with radius rad around the center.
	 * The sphere will be stored in an array with the size (2*s)^3,
	 * where s=ceil(1.5*rad/stepX)+1.
	 * @param rad radius of the sphere
	 * @return the sphere values
	 */
	private float[] createSphere(double rad){
		// This only prints a warning; the sphere is still built from stepX.
		if (stepX != stepY || stepX != stepZ || stepY != stepZ)
			System.out.println("Error: Creating uniform sphere into a nonuniform grid!");
		// Half-width of the cube that holds the sphere in cells. With rad 1.7 and step 0.1, s=27
		// and the array is 54^3. Only stepX is used, so the sphere is round only on a uniform
		// grid.
		int s=(int)(Math.ceil(1.5*rad/stepX))+1;
		int size=2*s;
		// Cells more than three steps inside the radius get a flat 0.5. Cells nearer the rim get a
		// value falling as thresholdPlusEpsilon*rad^2/dist.
		int rCriterium=((int)Math.ceil(rad/stepX))-3;
		int rCriteriumSq=rCriterium*rCriterium;
		int r=((int)Math.ceil(rad/stepX))+3;
		int rSq=r*r;
		double rad2=rad*rad;
		float sphere[]=new float[size*size*size];
		int i,j,k,d;		
		for (i=0;i<s;i++){
			int iSq = i*i;
			for (j=0;j<s;j++) {
				int jSq = j*j;
				// j only grows inside this loop, so once i^2+j^2 is past the outer limit no later
				// j can qualify.
				if (jSq+iSq > rSq) break;
				for (k=0;k<s;k++) {					
					d = jSq + iSq + k*k;
					if (d <= rCriteriumSq) setCells(sphere,size,s,i,j,k,0.5f);
					else {
						double dist = distance2(i,j,k);	
						double nr = thresholdPlusEpsilon*rad2/dist;					
						// Cells past this distance are left at 0, and 0 is skipped when the sphere
						// is placed.
						if (dist<=(rad2+rad/2+1.0))
							setCells(sphere,size,s,i,j,k,(float)nr);
						}
					}
				}						
			}	
		return sphere;
	}

    private float[] createGaussianSphere(double rad) {
        // The Gaussian cube reaches 2*rad instead of 1.5*rad, so the tail of the function is kept.
        // This s must equal r in placeGaussianSphere(double...) or the layouts will not match.
        int s = (int) (Math.ceil(2 * rad / stepX)) + 1;
        int s2 = s * s;
        int size = s * 2;
        float sphere[] = new float[size * size * size];
        for (int i = 0; i < s; i++) {
            int iSq = i * i;
            for (int j = 0; j < s; j++) {
                int jSq = j * j;
                // The continue has the same effect as a break here, because jSq only grows in this
                // loop.
                if (iSq + jSq > s2) {
                    continue;
                }
                for (int k = 0; k < s; k++) {
                    float nr = 0;
                    if (iSq + jSq + k * k <= s2) {
                        nr = (float) evaluatePotentialFunction(i, j, k, rad);
                        setCells(sphere, size, s, i, j, k, nr);
                    }
                }
            }
        }
        return sphere;
    }
	
    /**
     * Writes one octant value into all eight mirrored cells around the centre s. Indices run from
     * 1 to 2s-1, so the plane at index 0 is never written. Cells with a zero coordinate are
     * written more than once with the same value.
     */
    private void setCells(float[] grid, int size, int s, int i, int j, int k, float value) {
        grid[(s + i) * size * size + (s + j) * size + s + k] = value;
        grid[(s + i) * size * size + (s + j) * size + s - k] = value;
        grid[(s + i) * size * size + (s - j) * size + s + k] = value;
        grid[(s + i) * size * size + (s - j) * size + s - k] = value;
        grid[(s - i) * size * size + (s + j) * size + s + k] = value;
        grid[(s - i) * size * size + (s + j) * size + s - k] = value;
        grid[(s - i) * size * size + (s - j) * size + s + k] = value;
        grid[(s - i) * size * size + (s - j) * size + s - k] = value;
    }
	
	/** 
	 * Generates values in the grid to draw the sphere exactly around the center point.
	 * @param xCenter x coordinate of the center
	 * @param yCenter y coordinate of the center
	 * @param zCenter z coordinate of the center
	 * @param sphere the sphere values
	 * @param rad radius of the sphere
	 */
	private void placeSphere(double xCenter,double yCenter,double zCenter,float[] sphere,double rad){
		// These must match s in createSphere so the flat index lines up with the layout of the
		// sphere array.
		int rx=((int) Math.ceil(1.5*rad/stepX)+1);
		int ry=((int) Math.ceil(1.5*rad/stepY)+1);
		int rz=((int) Math.ceil(1.5*rad/stepZ)+1);
		int[] cCoords=getCellCoordinates(xCenter,yCenter,zCenter);			
		placeSphere(cCoords,sphere,rx,ry,rz); 
		// Prints a diagnostic when the sphere array is larger than the placement window.
		if (sphere.length>8*rx*ry*rz) System.out.println("Error in Atomgrid, line 402.");
	}	

	/** 
	 * Generates values in the grid to draw the sphere around the cell position cCoords.
	 * @param cCoords cell coordinates of the center
	 * @param sphere the sphere values
	 * @param rx the radius of the sphere in x dimension
	 * @param ry the radius of the sphere in y dimension
	 * @param rz the radius of the sphere in z dimension
	 */
	private void placeSphere(int[] cCoords,float[] sphere,int rx,int ry,int rz){
		// The array from getCellCoordinates is shifted in place to the low corner of the sphere
		// cube.
		cCoords[0]=cCoords[0]-rx;
		cCoords[1]=cCoords[1]-ry;
		cCoords[2]=cCoords[2]-rz;
		float v;
		// The strides are size^2 and size of a cube with edge 2*rx. This lines up only when rx, ry
		// and rz are equal, that is, on a uniform step.
		int ir2 = 4*rx*rx;
		int jr = 2*ry;
		int si;
		for (int i=0;i<2*rx;i++)
			for (int j=0;j<2*ry;j++)
				for  (int k=0;k<2*rz;k++){
					si=i*ir2+j*jr+k;
					if (si<0 || si>=sphere.length) continue;
					v=sphere[si];
					if (v==0.0f) continue;
					if (isValidIndex(i+cCoords[0],j+cCoords[1],k+cCoords[2]))
					if (get(i+cCoords[0],j+cCoords[1],k+cCoords[2])<v) set(i+cCoords[0],j+cCoords[1],k+cCoords[2],v);
				}
	}
	
	/**
	 * Checks the index validity
	 * @param x x index
	 * @param y y index
	 * @param z z index
	 * @return boolean that shows the validity of (x,y,z) index. 
	 */
	private boolean isValidIndex(int x,int y, int z) {		
		return (x>=0 && x<sizeX && y>=0 && y<sizeY && z>=0 && z<sizeZ);
	}
	
	/** 
	 * Generates values in the grid to draw the sphere around the cell position (xCenter,yCenter,zCenter).
	 * @param xCenter x coordinate of the center
	 * @param yCenter y coordinate of the center
	 * @param zCenter z coordinate of the center
	 * @param galpha the Gaussian sphere values
	 * @param radius radius of the atom
	 */
	private void placeGaussianSphere(double xCenter,double yCenter,double zCenter,float[] galpha,double radius){
		// The radius in cells uses stepX only and the same formula as createGaussianSphere, so the
		// window edge is 2r.
		int r=(int)Math.ceil(2.0*radius/stepX)+1;
		int[] cCoords =getCellCoordinates(xCenter,yCenter,zCenter);
		placeGaussianSphere(cCoords,galpha,r);
		if (galpha.length!=8*r*r*r) System.out.println("Atomgrid, line 390, "+galpha.length+", "+r);	
	}
		
	/** 
	 * Adds the values of the Gaussian sphere to the grid around the cell of the center.
	 * @param cCoords cell coordinates of the center
	 * @param sphere the Gaussian sphere values
	 * @param sphereRadius radius of the sphere in cells
	 */
    private void placeGaussianSphere(int[] cCoords, float[] sphere, int sphereRadius) {
        cCoords[0] -= sphereRadius;
        cCoords[1] -= sphereRadius;
        cCoords[2] -= sphereRadius;

        int sphereSize = 2 * sphereRadius;
        int sphereSize2 = sphereSize * sphereSize;

        for (int i = 0; i < sphereSize; i++) {
            for (int j = 0; j < sphereSize; j++) {
                for (int k = 0; k < sphereSize; k++) {
                    float v = sphere[i * sphereSize2 + j * sphereSize + k];
                    if (v != 0.0f) {
                        if (isValidIndex(i + cCoords[0], j + cCoords[1], k + cCoords[2])) {
                            float oldv = get(i + cCoords[0], j + cCoords[1], k + cCoords[2]);
                            set(i + cCoords[0], j + cCoords[1], k + cCoords[2], oldv + v);
                        }
                    }
                }
            }
        }
    }
			
	/**
	 * Evaluates the potential function of an atom (atom)
	 * in the position (i,j,k).
	 * @param i The first coordinate in grid
	 * @param j The second coordinate in grid
	 * @param k The third coordinate in grid
	 * @param atom the atom
	 * @param rad radius of the atom
	 * @return the grid value. 
	 */
	private double evaluatePotentialFunction(int i,int j,int k,int atom,double rad){
		double a=1.0;
		// b is chosen so that when d equals rad*rad the result is exactly surfaceThreshold:
		// exp(-b*rad^2) = surfaceThreshold.
		double b = -Math.log(surfaceThreshold)/(rad*rad);
		double d=distance2(i,j,k,atom);
		return a*Math.pow(Math.E,-b*d);
	}
		
	/**
	 * Evaluates the potential function of an atom in the position (i,j,k).
	 * @param i The first coordinate in grid
	 * @param j The second coordinate in grid
	 * @param k The third coordinate in grid
     * @param rad radius of the atom
	 * @return the grid value. 
	 */
	private double evaluatePotentialFunction(int i,int j,int k,double rad){
		double a=1.0;
		double b=-Math.log(surfaceThreshold)/(rad*rad);
		double d=distance2(i,j,k);
		return a*Math.pow(Math.E,-b*d);
	}
	
	/**
	 * The constant 1.7 is used here in place of rad.
	 */
	private double evaluatePotentialFunction2(int i,int j,int k, int atom, double rad){
		double d=distance2(i,j,k,atom);
		return thresholdPlusEpsilon*1.7*1.7/d;
	}
	
	/** 
	 * Adds a value to the grid at the position (i,j,k).
	 * @param i the x coordinate in grid
	 * @param j the y coordinate in grid
	 * @param k the z coordinate in grid
	 * @param nr the value to be added
	 */
	private void setBlendingValue(int i,int j,int k,double nr){
		// Cells are addressed as [z][y][x], so i is the x index.
		grid[k][j][i]=(float)(grid[k][j][i]+nr);
		}
		

	/** 
	 * Adds the Gaussian values of the atom "atom" to the grid points around it.
	 * @param atom the atom
	 * @param rad radius of the atom
	 */
	private void setGaussianValues(int atom,double rad){
		// Unlike placeGaussianSphere, this radius uses truncation instead of ceil.
		int r=(int)(2.0*rad/stepX)+1;
		int[] cCoords=getCellCoordinates(GeomCalc.getX(atom) , GeomCalc.getY(atom) , GeomCalc.getZ(atom) );
		// The centre is clamped so that the loops below over centre +/- r stay within [1, size-1]
		// on each axis.
		correctBoxCoordinates(cCoords, r);		
		for (int i=cCoords[0]-r;i<=cCoords[0]+r;i++){
			for (int j=cCoords[1]-r;j<=cCoords[1]+r;j++){
				// Whole columns outside the circle in the i-j plane are skipped before the k loop.
				if ((i-cCoords[0])*(i-cCoords[0])+(j-cCoords[1])*(j-cCoords[1])>r*r) continue;
				for (int k=cCoords[2]-r;k<=cCoords[2]+r;k++) {	
					if ((i-cCoords[0])*(i-cCoords[0])+(j-cCoords[1])*(j-cCoords[1])+(k-cCoords[2])*(k-cCoords[2])>r*r) continue;					
					double nr=evaluatePotentialFunction(i,j,k,atom,rad);	
					setBlendingValue(i,j,k,nr);
					}
				}						
			}		
	}

	/**
	 * This method renders a bounding box around the size of Grid.
	 * The color of the box is white.
	 * @param gl opengl object to draw bounding box.
	 */
	public void drawBoundingBox(GL gl){
		float[] min=new float[3];
		min[0]=startX;
		min[1]=startY;
		min[2]=startZ;
		float[] max=new float[3];
		// The max corner is start + size*step, one step beyond the last sample.
		max[0]=startX+sizeX*stepX;
		max[1]=startY+sizeY*stepY;
		max[2]=startZ+sizeZ*stepZ;
		
		// Lighting is turned off so the white colour shows unshaded. It is turned back on
		// afterwards whatever its state was before.
		gl.glDisable(GL.GL_LIGHTING);
		gl.glColor3d(1d,1d,1d);
		gl.glBegin(GL.GL_LINES);
			gl.glVertex3fv(min,0);
			gl.glVertex3f(min[0],min[1],max[2]);
			
			gl.glVertex3fv(min,0);
			gl.glVertex3f(min[0],max[1],min[2]);
			
			gl.glVertex3fv(min,0);
			gl.glVertex3f(max[0],min[1],min[2]);

			gl.glVertex3fv(max,0);
			gl.glVertex3f(max[0],max[1],min[2]);
			gl.glVertex3fv(max,0);
			gl.glVertex3f(max[0],min[1],max[2]);
			gl.glVertex3fv(max,0);
			gl.glVertex3f(min[0],max[1],max[2]);
			
			gl.glVertex3f(min[0],max[1],min[2]);
			gl.glVertex3f(max[0],max[1],min[2]);

			gl.glVertex3f(min[0],max[1],min[2]);
			gl.glVertex3f(min[0],max[1],max[2]);

			gl.glVertex3f(max[0],min[1],min[2]);
			gl.glVertex3f(max[0],max[1],min[2]);

			gl.glVertex3f(max[0],min[1],min[2]);
			gl.glVertex3f(max[0],min[1],max[2]);

			gl.glVertex3f(min[0],min[1],max[2]);
			gl.glVertex3f(max[0],min[1],max[2]);

			gl.glVertex3f(min[0],min[1],max[2]);
			gl.glVertex3f(min[0],max[1],max[2]);
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
	}	
	
	/**
	 * Checks, whether this atom is in the bounding box or not
	 * @param x x
	 * @param y y
	 * @param z z
	 * @param r r
	 * @return true, if this atom is in the bounding box, otherwise false
	 */
	private boolean isAtomRelevant(double x, double y, double z, double r) {
		// The atom is rejected only when its box lies fully below index 0 or fully at or past the
		// grid size on some axis. Atoms that only partly overlap the grid are kept, and
		// isValidIndex trims them cell by cell.
		int i = getCellX(x+r);
		int j = getCellY(y+r);
		int k = getCellZ(z+r);
		if (i < 0 || j < 0 || k < 0) return false;
        i = getCellX(x - r);
		j = getCellY(y - r);
		k = getCellZ(z - r);
		if (i >= sizeX || j >= sizeY || k >= sizeZ) return false;
		
		return true;
	}
	
	
}
