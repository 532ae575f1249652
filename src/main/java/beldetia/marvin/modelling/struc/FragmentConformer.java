/*
 * Holds one coordinate set for a Fragment, together with its Dreiding energy and optimization
 * state. optimize runs the fragment's Dreiding optimization on the held coordinates, recomputes
 * the energy and records the limit, which isOptimized(double) later compares against.
 */
package beldetia.marvin.modelling.struc;

public class FragmentConformer {
	Fragment frag;
	double[][] coord;
	double e=0;
	boolean energySet=false;
	boolean optimizationRequired=false;
	boolean optimized=false;
	/**
	 * Stays -1 until optimize runs; getOptLimitUsed throws before then instead of returning it.
	 */
	double optLimitUsed=-1;
	
	public double getOptLimitUsed(){
		if(!optimized)
			throw new UnsupportedOperationException("No optimization done");
		
		return optLimitUsed;
	}
	
	public void setOptimizationRequired() {
		optimizationRequired = true;		
	}
	
	public boolean getOptimizationRequired() {
		return optimizationRequired;		
	}

	public boolean isOptimized(){
		return optimized;
	}
	
	public boolean isOptimized(double optLimit){
		if(!optimized)
			return false;
		
		
		// Example: a conformer optimized with limit 0.01 counts as optimized for a request of 0.1,
		// but one optimized with 0.1 does not for a request of 0.01.
		return optLimitUsed<=optLimit;
	}
	
	public void optimize(double optLimit){
		optimized=true;
		optimizationRequired=false;
		frag.optimizeDreiding(getCoordinates(), optLimit);
		calcEnergy();
		optLimitUsed=optLimit;
	}

	public FragmentConformer(Fragment fragment,double[][] coordinates){
		frag=fragment;
		coord=coordinates;
	}
	
	public FragmentConformer(Fragment fragment,double[][] coordinates,double energy){
		frag=fragment;
		e=energy;
		coord=coordinates;
		energySet=true;
	}
	
	public double calcEnergy(){
		energySet=true;
		e=frag.calcDreiding(coord);
		return e;
	}
	
	/**
	 * An energy passed to the three-argument constructor is returned as is; otherwise the energy
	 * is computed on the first call and reused after that.
	 */
	public double getEnergy(){
		if(!energySet)
			calcEnergy();
		return e;
	}
	
	public double[][] getCoordinates(){
		return coord;
	}
	
}
