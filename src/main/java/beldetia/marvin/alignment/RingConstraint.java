/*
 * A ring distance constraint whose quadratic potential is built from the weight, a fixed 0.01 and
 * the target distance dist0, which getDist0 reads back.
 */
package beldetia.marvin.alignment;

class RingConstraint extends OwnConstraint {
	
  private int ringId;
	
  public RingConstraint(double weight, double dist0, int ringId) {
    this.ringId=ringId;
    pot = new QuadraticPotential(weight, 0.01, dist0);
  }
	
  public int getRingId() {
    return ringId;
  }
  @Override
  public String toString() {
    String s= "Ring" + super.toString() + " Dist0: " + df.format(getDist0()) + 
    " RingID: " + ringId;
    return s;
  }
  public double getDist0(){ 
    return ((QuadraticPotential)pot).getR0();
  }
  public void setWeight(double weight){
    ((QuadraticPotential)pot).setWeight(weight);
  }
}
