package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.util.GraphPartitions;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Control for torsion angles.
 */
public class DihedralControl extends Control {

	/**
	 * The two atoms of the bond that is rotated around.
	 */
	protected int atomA, atomB;
	/**
	 * the center stands on the axis of rotation */
	protected int center, bond;
	/**
	 * the molecule graph partitions to choose which to rotate from the two */
	private GraphPartitions gp = new GraphPartitions();
	/**
	 * stores whether this torsion angle can be rotated */
	private boolean canControl = false;

	/**
	 * true if the two sides of the rotation are swapped */
	boolean flipped = false;
	
	/**
	 * Constructs a DihedralControl for the given monitor.
	 * @param monitor the parent monitor for this control
	 */
	public DihedralControl(DihedralMonitor monitor) {
		super();
		this.monitor = monitor;
	}

	/**
	 * Deletes vectors from GeomCalc.
	 */
	public void finalize() {
		// Frees the two handles created in setAtoms.
		GeomCalc.deleteVector(center);
		GeomCalc.deleteVector(bond);
	}

	/**
	 * Sets the atoms and the axis of rotation of this dihedral control.
	 * @param atomA one of the atoms that defines the axis of rotation
	 * @param atomB the second atom that defines the axis of rotation
	 */
	public void setAtoms(int atomA, int atomB) {
		this.atomA = atomA;
		this.atomB = atomB;

		// setComponent must be called first, because the partition uses its graph and the
		// coordinates below come from the component.
		canControl = gp.partition(this.atomA, this.atomB);
		MoleculeComponent mc = (MoleculeComponent)component;
		int a = GeomCalc.newVector(mc.getAtomProperty().getX(atomA),mc.getAtomProperty().getY(atomA), mc.getAtomProperty().getZ(atomA));
		int b = GeomCalc.newVector(mc.getAtomProperty().getX(atomB),mc.getAtomProperty().getY(atomB), mc.getAtomProperty().getZ(atomB));
		// bond is the unit vector from A to B, and center is their midpoint. For example,
		// A=(0,0,0) and B=(2,0,0) give bond (1,0,0) and center (1,0,0).
		bond = GeomCalc.sub(b,a);
		GeomCalc.normalize(bond);
		center = GeomCalc.add(a,b);
		GeomCalc.scale(center,.5f);
		// The temporary endpoint vectors are freed; only bond and center are kept.
		GeomCalc.deleteVector(a);
		GeomCalc.deleteVector(b);
	}

	/**
	 * Switches the two sides of the rotation.
	 */
	public void flip() {
		flipped = !flipped;
	}

	/**
	 * Sets the molecule component to control.
	 * @param gc the component for which the dihedral monitor works
	 */
	public void setComponent(GraphicComponent gc) {
		// Any component that is not a MoleculeComponent fails on the cast.
		component = (MoleculeComponent)gc;
		gp.setGraph(((MoleculeComponent)gc).getMolecule().getCtab());
	}

	/**
	 * Rotates one side of the bond around its axis, depending on the flipped state.
	 * @param delta the difference in wheel rotations between this and the previous call
	 */
	public void control(int delta) {
		// When the partition failed, wheel input is ignored.
		if(!canControl)
			return;

		MoleculeComponent mc = (MoleculeComponent)component;
		// Only the selected partition moves, and the other side of the bond stays fixed.
		if(flipped)
			mc.torsion(delta,GeomCalc.getVector(bond),GeomCalc.getVector(center), gp.getSecondPartition());
		else
			mc.torsion(delta,GeomCalc.getVector(bond),GeomCalc.getVector(center), gp.getFirstPartition());

		// The owning macromolecule component, if there is one, is told that coordinates changed.
		if(mc.getMacroMoleculeComponent()!=null)
			mc.getMacroMoleculeComponent().notifyCoordinateChange();
	}

	/*
	 * Implementation is needed from abstract method. Non-used screen coordinate
	 * based control methods do nothing.
	 */
	void draw(GL gl, GLU glu) {}

	/*
	 * Implementation is needed from abstract method. Non-used screen coordinate
	 * based control methods do nothing.
	 */
	void drawAxes(GL gl) {}

	public void control(int x, int y) {}

	/**
	 * Determines the control color depending to the monitor's color.
	 */
	public byte[] getColor() {
		if (((DihedralMonitor)monitor).label != null) {
			byte[] lc = ((DihedralMonitor)monitor).label.getForegroundColor();
			byte[] b = Colors.brighter(lc);
			// If brightening leaves the label color unchanged, a darker shade is used instead, so
			// the control always differs from the label.
			return Colors.equals(b, lc) ?
					Colors.darker(lc) : b;
		}
		// Without a label, the control is yellow.
		return Colors.yellow;
	}
}
