/*
 * A constraint tied to one molecule ID that ring handling can switch off. While disabledByRing is
 * set, its energy and derivative both read zero, so the optimiser neither feels it nor moves along
 * it.
 */
package beldetia.marvin.alignment;

abstract class AssignedConstraint extends Constraint {

	boolean disabledByRing = false;
	int molID;

	public AssignedConstraint(int molID) {
		this.molID = molID;
	}

	public int getMolID() {
		return molID;
	}

	public abstract double getMSDComponent();

	@Override
	public double getEnergy() {
		if (isDisabledByRing()) {return 0;}
		return super.getEnergy();
	}

	@Override
	public double getEnergyDerivate() {
		if (isDisabledByRing()) {return 0;}
		return super.getEnergyDerivate();
	}

	public boolean isDisabledByRing() {
		return disabledByRing;
	}

	public void setDisabledByRing(boolean disabled) {
		this.disabledByRing = disabled;
	}

	public boolean isAssignedToMolID(int id) {
		return id == molID;
	}

	public abstract boolean isAssignedToAtom();

}
