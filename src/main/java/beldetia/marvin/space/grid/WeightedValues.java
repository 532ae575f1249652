/*
 * Computes one property value per surface vertex, either from the atoms listed for that vertex or
 * from a method sampled at the vertex position, and records the minimum and maximum. Callers
 * configure it through the setters (weight mode, distance decrease, radius mode, property method
 * and object, progress bar) and then call setAtomEntries. That method dispatches on mapping and
 * weight mode to one of the fill routines. Each routine walks the vertices, reads the vertex's
 * atom entries and resolves each atom's value through invoke. It stores either one number per
 * vertex in sValues or value/weight pairs in mValues. getValue, singleAtomEntries and the min/max
 * getters read that stored state, so they only reflect setAtomEntries once it has run.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class calculates the property values of the surface vertices. 
 *
 */
public class WeightedValues {
    
    public static final int NEAREST_VALUE = 0;
    public static final int SUM_OF_VALUES = 1;
    public static final int MEAN_VALUE = 2;
    public static final int DISTANCE_WEIGHTED = 3;

    public static final int GRID_MAPPING = 0;
    public static final int ATOM_PROPERTY_MAPPING = 1;
    public static final int BUILT_IN_CPK_MAPPING = 2;
    public static final int BUILT_IN_RESIDUE_MAPPING = 3;
    public static final int BUILT_IN_CHAIN_MAPPING = 4;
    public static final int BUILT_IN_SECONDARY_STRUCTURE_MAPPING = 5;
    public static final int BUILT_IN_RAINBOW_MAPPING = 6;

    /**
     * The decrease modes are powers of two, but getWeightedValue compares them one at a time, so a
     * combination of them acts as no decrease.
     */
    public static final int NO_DECREASE = 1;
    public static final int DECREASE_LINEAR = 2;
    public static final int DECREASE_SQUARE = 4;
    public static final int DECREASE_RECIPROCAL_SQUARE = 8;  

    public static final int DISTANCE_FROM_VDW = 1;
    public static final int DISTANCE_FROM_VDW_EXTENDED = 2;
    public static final int DISTANCE_CONSTANT = 3;

    Method propertyMethod = null;
    Object propertyObject = null;
    AtomEntries entries;
   
    /**
     * One value per vertex, a Number, or null for vertices without atom entries; filled by the
     * single-value and grid routines.
     */
    Object[] sValues;
    /**
     * Per vertex, an array of alternating atom value and weight, or null when the vertex has no
     * entries; used only with DISTANCE_WEIGHTED.
     */
    Object[][] mValues;

    
    private boolean singleValues = true;

    
    /**
     * Range of the values from the last computation; left unchanged if no vertex produced a value.
     */
    private double min;
    private double max;

    private ArrayList molecules;
    private SurfaceComponent surface;
    
    private int weightMode = NEAREST_VALUE;
    private int mappingMode = ATOM_PROPERTY_MAPPING;
    private int propertyValueDecreasement = NO_DECREASE;
    private double reciprocalConstant = 0;
    private int distanceRadius = DISTANCE_FROM_VDW;
    private float constantRadius=0;
    private float distanceRadiusExtension=0;

    
    private ProgressBarInterface progressBar;
    private int startProgress,progressLength;

    /**
     * Restores the configuration defaults only; progress bar, input data, stored values and
     * min/max are kept.
     */
    public void reset() {
	propertyMethod = null;
	propertyObject = null;
	singleValues = true;
	weightMode = NEAREST_VALUE;
	mappingMode = ATOM_PROPERTY_MAPPING;
	propertyValueDecreasement = NO_DECREASE;
	reciprocalConstant = 0;
	distanceRadius = DISTANCE_FROM_VDW;
	constantRadius=0;
	distanceRadiusExtension=0;
    }
      

    protected void finalize() throws Throwable {
	propertyObject = null;
	sValues = null;
	mValues = null;
	molecules = null;
	surface = null;
	entries = null;
    }

    
    /**
     * Sets a progress bar
     */
    public void setProgressBar(ProgressBarInterface progressBar,
				  int start, 
				  int end) {
	this.progressBar=progressBar;
	startProgress=start;
	// The fill routines divide the vertex count by this length, so end must be greater than start
	// or that integer division throws.
	progressLength=end-startProgress;
    }
    
    /**
     * Sets the weight mode. 
     @param mode weight mode. Valid values are: 
     * WeightedValues.NEAREST_VALUE,
     * WeightedValues.SUM_OF_VALUES,
     * WeightedValues.MEAN_VALUE,
     * WeightedValues.DISTANCE_WEIGHTED
     */
    public void setWeightMode(int mode) {
	weightMode=mode;
    }
    
    /**
     * Sets the property value decreasement mode. 
     * @param pvd property value decreasement. Valid values are:
     * <code>NO_DECREASE</code>
     * <code>DECREASE_LINEAR</code>
     * <code>DECREASE_SQUARE</code>
     * <code>DECREASE_RECIPROCAL_SQUARE</code>
     */
    public void setPropertyValueDecreasement(int pvd) {
	propertyValueDecreasement=pvd;
    }
    
    /**
     * Sets the reciprocal constant, which is neccessary 
     * if the decreasement is reciprocal square.
     */
    public void setReciprocalConstant(double d) {
	reciprocalConstant=d;
    }
    
    
    /**
     * Sets AtomEntries and calculates the values
     */
    public void setAtomEntries(ArrayList molecules, 
			       SurfaceComponent surface,
			       AtomEntries entries) throws Exception{

	// Reset here so a previous distance-weighted run does not mark grid or single-value results as
	// multi-valued.
	singleValues=true;
	this.molecules=molecules;
	this.surface=surface;
	this.entries=entries;
	
	// Grid mapping takes precedence over the weight mode; the weight mode only matters for
	// atom-based mappings.
	if(mappingMode==GRID_MAPPING) {
	    setGridValues();
	}
	else if(weightMode==DISTANCE_WEIGHTED) {
	    singleValues=false;
	    setWeightedValues();
	}
	else {
	    setSingleValues();
	}
    }

    /**
     * Returns true if there is exactly one value for every vertex.
     */
    public boolean singleAtomEntries() {
	return singleValues;
    }

    /**
     * Sets the property get method according to atom property.
     */
    public void setBuiltInPropertyMethod(int mode) 
	throws Exception {
	
	// The mapping mode is stored before the switch, so it changes even when the mode is unknown.
	// Chain and rainbow mappings need no property method because invoke derives their values
	// directly.
	mappingMode=mode;
	
	switch(mode) {
	case WeightedValues
	    .BUILT_IN_CPK_MAPPING:
	    setPropertyMethod(MoleculeIterators.AtomPropertyInterface
				     .class.getMethod("getType",
						      new Class[]{int.class}));
	    break;
	    
	case WeightedValues
	    .BUILT_IN_CHAIN_MAPPING:
	    break;
	case WeightedValues
	    .BUILT_IN_RAINBOW_MAPPING:
	    break;
	case WeightedValues
	    .BUILT_IN_SECONDARY_STRUCTURE_MAPPING:
	    setPropertyMethod(MoleculeIterators.AtomPropertyInterface
			      .class.getMethod("getSecondaryStructureType",
					       new Class[]{int.class}));
	    break;
	case WeightedValues
	    .BUILT_IN_RESIDUE_MAPPING:	
	    setPropertyMethod(MoleculeIterators.AtomPropertyInterface
			      .class.getMethod("getResidueTypeId",
					       new Class[]{int.class}));
	    break;
	default:
	    System.out.println("Error: Unknown property method setting.");
	}

    }
    
    /**
     * Sets the property method for atom property mapping
     */
    public void setPropertyMethod(Method propertyMethod) 
	throws Exception {

	this.propertyMethod=propertyMethod;
    }

    /**
     * Sets the object the property method is invoked on, and the mapping mode
     */
    public void setPropertyObject(Object propertyObject, int mappingMode) {
	this.propertyObject=propertyObject;
	this.mappingMode=mappingMode;
    }


    /**
     * Returns the value of vertex i, or null when no atom reaches it. With DISTANCE_WEIGHTED it
     * is the weighted sum of the atom values.
     */
    public Number getValue(int i) {
	if(!singleValues) {
	    // Example: pairs {1.0, 0.8, 3.0, 0.2} give 1.0*0.8 + 3.0*0.2 = 1.4.
	    Object[] vList=mValues[i];
	    if(vList==null) {
		return null;
	    }
	    double v=0;
	    for(int j=0;j<vList.length;j+=2) {
		v+=((Number)vList[j]).doubleValue()*((Number)vList[j+1]).doubleValue();
	    }
	    return new Double(v);
	}
	// Vertices without atom entries were left null, so null is returned for them here too.
	return (Number)sValues[i];
    }

    /**
     * Returns the minimum of the calculated values
     */

    public double getMinimumValue() {
	return min;
    }

    /**
     * Returns the maximum of the calculated values
     */

    public double getMaximumValue() {
	return max;
    }

    /**
     * Sets distance radius mode. 
     * @param pvs distance radius mode. Valid values are: 
     * <code>DISTANCE_FROM_VDW</code>
     * <code>DISTANCE_FROM_VDW_EXTENDED</code>
     * <code>DISTANCE_CONSTANT</code>
     */
    public void setDistanceRadiusMode(int pvs) {
	distanceRadius=pvs;
    }
    
    /**
     * Sets distance radius extension if distance radius mode is 
     * <code>DISTANCE_FROM_VDW_EXTENDED</code>
     */
    
    public void setDistanceRadiusExtension(float r) {
	distanceRadiusExtension=r;
    }
    
    /**
     * Sets a constant distance radius 
     */
    public void setConstantDistanceRadius(float r) {
	constantRadius=r;
    }

    /**
     * Used by grid mapping: the property method is called on propertyObject with the vertex
     * coordinates as three Float arguments.
     */
    private Object invoke(float x, float y, float z) 
	throws Exception {
	return 
	    propertyMethod.invoke(propertyObject, new Object[]{new Float(x),
							       new Float(y),
							       new Float(z)});
    }
    
    private Object invoke(int moleculeIndex, int atomIndex) 
	throws Exception {

	// With a property object the molecule index is ignored and only the atom index is passed.
	if(mappingMode==ATOM_PROPERTY_MAPPING && propertyObject!=null) {
	    return propertyMethod.invoke(propertyObject, 
					 new Object[]{new Integer(atomIndex)});
	}
	if(mappingMode==BUILT_IN_CHAIN_MAPPING) {
	    MoleculeIterators.MoleculeInterface mi=(MoleculeIterators.MoleculeInterface)molecules.get(moleculeIndex); 
	    if(!(mi instanceof PolymerVisualizer))
		return new Integer(0);
	    return new Integer(((PolymerVisualizer)mi).getChainNumber());
	}
	// Walks the protein's C-alpha atoms, counting them, until one lies in the same residue as the
	// requested atom. The value is the molecule's rainbow index plus that count, e.g. 10 for the
	// fourth residue with rainbow index 7. The polymer is cast to a protein, and an atom with no
	// matching C-alpha gives 0.
	if(mappingMode==BUILT_IN_RAINBOW_MAPPING) {
	    MoleculeIterators.MoleculeInterface mi=(MoleculeIterators.MoleculeInterface)molecules.get(moleculeIndex); 
	    if(!(mi instanceof PolymerVisualizer))
		return new Integer(0);
	    int aidx=0;

	    MacroMolecule.Protein protein=
		(MacroMolecule.Protein)((PolymerVisualizer)mi).getPolymer();
	    MacroMolecule.Protein.AtomIterator atoms=protein.getCAlphaAtomIterator();
	    atoms.reset();
	    while(atoms.hasNext()) {
		if(atoms.sameResidue(atoms.current(),atomIndex)) {
		    return new Integer(((PolymerVisualizer)mi).getRainbowIndex()
				       +aidx);
		}
		atoms.next();
		aidx++;
	    }
	    return new Integer(0);
	}
	// The remaining cases are the built-in CPK, residue and secondary structure methods, or atom
	// property mapping without an object. They call the property method on the molecule's own atom
	// property interface.
	MoleculeIterators.AtomPropertyInterface props=((MoleculeIterators.MoleculeInterface)
				     molecules.get(moleculeIndex))
	    .getAtomProperty();
	return propertyMethod.invoke(props, new Object[]{new Integer(atomIndex)});
    }
    
    private void setWeightedValues() throws Exception {
	setProgress(startProgress);
	// Example: 1000 vertices over a length of 100 give pl=10, so progress rises by one every ten
	// vertices; with fewer vertices than the length pl is 0 and only the initial progress is set.
	int pl=surface.getVertexCount()/progressLength;
	mValues=new Object[surface.getVertexCount()][];
	boolean seeded=false;
	
	for(int i=0;i<surface.getVertexCount();i++) {
	    float x=surface.getVertexX(i);
	    float y=surface.getVertexY(i);
	    float z=surface.getVertexZ(i);
	    
	    int[] atomEntries=entries.getAtomEntries(i);
	    

	    if(atomEntries!=null) {
		
		// Entry layout: a count followed by that many molecule index and atom index pairs.
		int entryCount=atomEntries[0];
	    
		float[] distances=new float[entryCount];
		float dSum=0;
		for(int j=0;j<entryCount;j++) {
		    int index=atomEntries[j*2+1];
		    int current=atomEntries[j*2+2];
		    // The centre distance is reduced by the radius for the chosen radius mode, so it
		    // becomes the gap to the atom surface.
		    distances[j]=distance(index,current,x,y,z);
		    MoleculeIterators.AtomPropertyInterface props=((MoleculeIterators.MoleculeInterface)
						 molecules.get(index))
			.getAtomProperty();
		    distances[j]-=getRadius(props.getType(current));
		    
		    // Points inside the atom get a tiny positive gap so the later divisions by the squared
		    // gap stay finite.
		    if(distances[j]<0) {
			distances[j]=0.0001f;
		    }
		    distances[j]*=distances[j];

		    dSum+=distances[j];
		    
		}
		
		float sSum=0;
		for(int j=0;j<entryCount;j++) {
		    // sSum ends up as dSum/100 times the sum of the reciprocals of the squared gaps.
		    sSum+=dSum/distances[j]/100.0f;
		}
	    
		Object[] vList=new Object[entryCount*2];
	    
		for(int j=0;j<entryCount;j++) {
		    int index=atomEntries[j*2+1];
		    int current=atomEntries[j*2+2];
		    // Hence s is the reciprocal squared gap over the sum of all reciprocals, so the
		    // weights add up to 1. Example: squared gaps 1 and 4 give dSum=5, sSum=0.0625, weights
		    // 0.8 and 0.2.
		    float s=dSum/(distances[j]*100*sSum);
		    vList[j*2]=invoke(index,current);
		    vList[j*2+1]=new Float(s);
		    // min and max are tracked only for atom property mapping and are seeded by the first value.
		    if(mappingMode==ATOM_PROPERTY_MAPPING) {
			float v=((Number)vList[j*2]).floatValue();
			if(!seeded) {
			    seeded=true;
			    min=v;
			    max=v;
			}
			else {
			    if(v<min) {
				min=v;
			    }
			    if(v>max) {
				max=v;
			    }
			}
		    }
		    
		}
		mValues[i]=vList;
		if(pl>0 && i%pl==0) {
		    setProgress(startProgress+i/pl);
		}
		
	    }
	}

    }



    private void setSingleValues() throws Exception {
	sValues=new Object[surface.getVertexCount()];
	// An unknown weight mode only prints a message and leaves every entry of sValues null.
	if(weightMode==NEAREST_VALUE) {
	    setNearestSingleValues();
	    return;
	}
	else if(weightMode==SUM_OF_VALUES) {
	    setSumOfSingleValues();

	    return;
	}
	else if(weightMode==MEAN_VALUE) {
	    setAverageOfSingleValues();
	}
	else {
	    System.out.println("Error setting values: "+weightMode);
	}
    }
    

    private void setNearestSingleValues() throws Exception {

	int pl=surface.getVertexCount()/progressLength;
	boolean seeded=false;
	setProgress(startProgress);
	for(int i=0;i<surface.getVertexCount();i++) {
	    float x=surface.getVertexX(i);
	    float y=surface.getVertexY(i);
	    float z=surface.getVertexZ(i);

	    int[] atomEntries=entries.getAtomEntries(i);
	    

	    if(atomEntries!=null) {
		int entryCount=atomEntries[0];
		double value=0.0;
		// A single entry is used directly, without computing any distance.
		if(entryCount==1) {
		    int index=atomEntries[1];
		    int current=atomEntries[2];
		    value=((Number)invoke(index,current)).doubleValue();
		}
		else {
		    int minIndex=-1;
		    int minCurrent=-1;
		    float minDistance=0;
		    
		    for(int j=0;j<entryCount;j++) {

			int index=atomEntries[j*2+1];
			int current=atomEntries[j*2+2];
			// Unlike the distance-weighted case, the nearest atom is chosen by plain centre
			// distance with no radius subtracted; on ties the earlier entry wins.
			float d=distance(index,current,x,y,z);

			if(j==0) {
			    minIndex=index;
			    minCurrent=current;
			    minDistance=d;
			}
			else {
			    if(d<minDistance) {
				minIndex=index;
				minCurrent=current;
				minDistance=d;
			    }
			}
		    }
	
		    value=((Number)invoke(minIndex,minCurrent)).doubleValue();
		}
		// min and max are seeded by the first vertex that has entries, so vertices without entries
		// do not affect the range.
		if(!seeded) {
		    seeded=true;
		    min=value;
		    max=value;
		}
		else {
		    if(value<min) {
			min=value;
		    }
		    if(value>max) {
			max=value;
		    }
		}
	    
	    
		sValues[i]=new Double(value);
		if(pl>0 && i%pl==0) {
		    setProgress(startProgress+i/pl);
		}
	    }
	}
    }


    private void setSumOfSingleValues() throws Exception {
	int pl=surface.getVertexCount()/progressLength;
	boolean seeded=false;
	setProgress(startProgress);
	for(int i=0;i<surface.getVertexCount();i++) {
	    float x=surface.getVertexX(i);
	    float y=surface.getVertexY(i);
	    float z=surface.getVertexZ(i);

	    int[] atomEntries=entries.getAtomEntries(i);
	    

	    if(atomEntries!=null) {
		int entryCount=atomEntries[0];
		double value=0.0;
		for(int j=0;j<entryCount;j++) {
		    int index=atomEntries[j*2+1];
		    int current=atomEntries[j*2+2];
		    
		    // Entries with a negative molecule or atom index are skipped.
		    if(index>=0 && current>=0) {
			double v=((Number)invoke(index,current)).doubleValue();
			float d=distance(index,current,x,y,z);
			
			value+=getWeightedValue(v,d);
		    }
		}
		
		if(!seeded) {
		    seeded=true;
		    min=value;
		    max=value;
		}
		else {
		    if(value<min) {
			min=value;
		    }
		    if(value>max) {
			max=value;
		    }
		}
		
		sValues[i]=new Double(value);
		if(pl>0 && i%pl==0) {
		    setProgress(startProgress+i/pl);
		}
		
	    }
	}
	
    }

    private void setAverageOfSingleValues() throws Exception {
	int pl=surface.getVertexCount()/progressLength;
	boolean seeded=false;
	setProgress(startProgress);
	for(int i=0;i<surface.getVertexCount();i++) {
	    float x=surface.getVertexX(i);
	    float y=surface.getVertexY(i);
	    float z=surface.getVertexZ(i);

	    int[] atomEntries=entries.getAtomEntries(i);
	    

	    if(atomEntries!=null) {
		
		int entryCount=atomEntries[0];
		double value=0.0;
		
		for(int j=0;j<entryCount;j++) {
		    int index=atomEntries[j*2+1];
		    int current=atomEntries[j*2+2];
		    
		    if(index>=0 && current>=0) {
			double v=((Number)invoke(index,current)).doubleValue();
			float d=distance(index,current,x,y,z);
			
			value+=getWeightedValue(v,d);
		    }
		}

		// The divisor is the full entry count, including skipped entries: three entries with one
		// skipped and values 2 and 4 give 6/3 = 2 under NO_DECREASE.
		value/=entryCount;

		if(!seeded) {
		    seeded=true;
		    min=value;
		    max=value;
		}
		else {
		    if(value<min) {
			min=value;
		    }
		    if(value>max) {
			max=value;
		    }
		}
		
		sValues[i]=new Double(value);
		if(pl>0 && i%pl==0) {
		    setProgress(startProgress+i/pl);
		}
		
	    }
	}
	
    }



    private double getWeightedValue(double v, float d) {
	
	// d is the centre distance. Example with v=2, d=2: linear gives 1, square gives 0.5. The
	// arithmetic is floating point, so a distance of zero yields infinity or NaN rather than an
	// exception.
	switch(propertyValueDecreasement) {
	case NO_DECREASE:
	    return v;	
	case DECREASE_LINEAR:
	    return v/d;	
	case DECREASE_SQUARE:
	    return v/(d*d);	
	case DECREASE_RECIPROCAL_SQUARE:
	    // Scales v/d² by 1/(4π·reciprocalConstant); with the constant left at 0 the result is
	    // infinite or NaN.
	    return 1.0/(4.0*Math.PI*reciprocalConstant)*(v/(d*d));
	default:
	    return v;
	}
    }

    
    private void setGridValues() throws Exception {
	

	
	sValues=new Object[surface.getVertexCount()];
	setProgress(startProgress);
	int pl=surface.getVertexCount()/progressLength;
	
	for(int i=0;i<surface.getVertexCount();i++) {
	    float x=surface.getVertexX(i);
	    float y=surface.getVertexY(i);
	    float z=surface.getVertexZ(i);
	    // A failure inside the property method counts as 0 for that vertex; other reflection
	    // errors propagate to the caller.
	    try {
		sValues[i]=invoke(x,y,z);
	    }
	    catch (InvocationTargetException ex) {
		sValues[i]=new Float(0);
	    }
	    double value=((Number)sValues[i]).doubleValue();
	    // Unlike the atom-based routines, every vertex gets a value here, so the range is seeded
	    // from vertex 0.
	    if(i==0) {
		min=value;
		max=value;
	    }
	    else {
		if(value<min) { 
		    min=value;
		}
		if(value>max) {
		    max=value;
		}
	    }
	    if(pl>0 && i%pl==0) {
		setProgress(startProgress+i/pl);
	    }
	}

	
    
    }

    
    private float distance(int index, int current, float x, float y, float z) {
	MoleculeIterators.AtomPropertyInterface props=((MoleculeIterators.MoleculeInterface)molecules.get(index))
	    .getAtomProperty();
	float[] c=new float[3];
	c[0]=props.getX(current);
	c[1]=props.getY(current);
	c[2]=props.getZ(current);


	// Euclidean distance between the atom centre and the point.
	return (float)Math.sqrt(Math.pow(c[2]-z,2)+Math.pow(c[1]-y,2)+
				Math.pow(c[0]-x,2));

    }

    float getRadius(int atomType) {
	
	// Radius subtracted in distance-weighted mode: the van der Waals radius of the atom type,
	// optionally extended, or the constant radius, which is also used for unknown modes.
	switch(distanceRadius) {
	
	case DISTANCE_FROM_VDW: 
	    return (float)PeriodicSystem.getVanDerWaalsRadius(atomType);
	case DISTANCE_FROM_VDW_EXTENDED:
	    return (float)PeriodicSystem.getVanDerWaalsRadius(atomType)+
		distanceRadiusExtension;
	case DISTANCE_CONSTANT:

	    return constantRadius;
	default:
	    return constantRadius;
	}
    }
	
    /**
     * Does nothing when no progress bar was set.
     */
    private void setProgress(int i) {
	if(progressBar!=null) {
	    progressBar.setProgress(i);
	}
    }
    
    
}
