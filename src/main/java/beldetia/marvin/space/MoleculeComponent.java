/*
 * Renders one molecule as an OpenGL scene component, either standalone or as a hetero part of a
 * macromolecule, and keeps its per-atom selection, visibility and draw settings. Construction
 * calls setMolecule, which binds four atom and bond iterators and an atom property view to the
 * molecule and sizes a selection buffer. The drawing helper VisibleMolecule is created lazily by
 * initDraw on the first draw. Until then, settings and selections live in this object's fields and
 * are copied over when the helper appears; after that, setters forward each change to the helper
 * and flag what it must rebuild. String properties arrive through setDrawProperty, which routes
 * names to the private setters.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Acts as its own scene component when mmc is null, and otherwise as a visualizer inside a
 * MacroMoleculeComponent. isGraphicComponent and getGraphicComponent pick which of the two objects
 * the scene sees.
 */
public class MoleculeComponent extends GraphicComponent implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer, UsableObject {

    /**
     * Whole-molecule draw styles. setDrawType reaches them only through the names registered in
     * drawTypes, and hasTransparentPart treats WIRE and BALL_AND_WIRE as needing the transparent
     * pass.
     */
    protected static final int DRAW_TYPE_WIRE         = 2;
    protected static final int DRAW_TYPE_BALL         = 3;
    protected static final int DRAW_TYPE_STICK        = 4;
    protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
    protected static final int DRAW_TYPE_SPACEFILL    = 7;

    protected static final int BOND_DRAW_TYPE_BOND = 1;
    protected static final int BOND_DRAW_TYPE_STICK = 2;
    protected static final int BOND_DRAW_TYPE_WIRE = 3;

    /**
     * Geometry defaults that every constructor copies into fields. The joint radius is derived
     * from the stick radius, so the default 0.3 gives 0.3 - 0.005 = 0.295.
     */
    protected static final double DEFAULT_BALL_RADIUS = 0.4;
    protected static final double DEFAULT_BOND_RADIUS = 0.1;
    protected static final double DEFAULT_STICK_RADIUS = 0.3;
    protected static final double DEFAULT_LINE_WIDTH = 2.0;
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    protected static final int DEFAULT_BOND_WIDTH = 50;
    protected static final boolean SMOOTH_STICKS = false;
    protected static final boolean SCALED_BALLS = false;
    protected static final boolean DISPLAY_BOND_ORDER = true;

    /**
     * High, medium and low precision sets. setQuality(int) copies the set for quality 3, 2 or 1
     * into the precision fields, and the constructors start with the medium set.
     */
    protected static final int DEFAULT_H_BALL_PRECISION = 4;
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 5;
    protected static final int DEFAULT_H_JOINT_PRECISION = 4;
    protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 10;
    protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 22;

    protected static final int DEFAULT_M_BALL_PRECISION = 3;
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 4;
    protected static final int DEFAULT_M_JOINT_PRECISION = 3;
    protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 8;
    protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 18;

    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_L_JOINT_PRECISION = 2;
    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 6;
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 14;


    protected static final int COMPONENT_TYPE_ATOM = 2;        
    protected static final int COMPONENT_TYPE_BOND = 3;        
    protected static final int COMPONENT_TYPE_MOLECULE = 4;         

    /**
     * Starting value of color until setColor or the Ligand.Color property replaces it.
     */
    protected static final Color DEFAULT_COLOR = new Color(255, 240, 80);


    public static final int [] elementList = {0, 1, 6, 7, 8, 9, 11, 12, 15, 16, 17, 19, 20, 26, 29, 30, 35, 53};



    public static final int LONE_PAIR_TYPE = 111;


    /**
     * Static map, shared by all instances, from draw-type names to DRAW_TYPE values. Each
     * constructor puts the same entries again, so repeated construction leaves the map unchanged.
     * Both combined styles accept two spellings.
     */
    protected static HashMap drawTypes = new HashMap();
    /**
     * hc, when set, supplies atom labels and makes getSelectedAtom return null; mmc, when set,
     * marks this component as a macromolecule part.
     */
    protected Molecule mol;
    protected MacroMoleculeComponent mmc;
    protected MacroMolecule.HeteroComponent hc;

    protected int drawType;
    /**
     * Kept here so setValues can pass it to a helper created later; setVisible also uses it to
     * choose which atom count to compare against.
     */
    protected boolean drawHydrogens;
    private boolean drawLonePairs;
    protected double ballRadius;
    protected double bondRadius;
    protected double stickRadius;
    protected double lineWidth;
    protected int bondDistance;
    protected int bondWidth;
    protected boolean smoothStickColoring;
    protected boolean scaledBalls;
    protected boolean displayBondOrder;

    protected int ballPrecision;
    protected int spacefillPrecision;
    protected int bondSlicePrecision;
    protected int stickSlicePrecision;
    protected int jointPrecision;

    protected int colorType; // 1 = CPK, 2 = user defined

    /**
     * Selection buffer used before the helper exists. It is indexed by atom index and sized
     * getMaxIndex()+1 of the hydrogen-including iterator; setMolecule reallocates it, which drops
     * any earlier selection.
     */
    protected boolean[] selectedAtoms;
    /**
     * Set when an atom is selected before initDraw, so that initDraw replays selectedAtoms into
     * the new helper; unselecting alone never sets it.
     */
    protected boolean selectionBeforeInit;

    protected Color color;

    VisibleMolecule visibleMolecule; // the draw component
                                     // including personal state info


    MoleculeIterators.MoleculeAtomIterator atoms;
    /**
     * Shared cursor used by many per-atom loops here. Every loop calls reset() first, so a loop
     * over it must not call anything that also iterates it, or the outer loop loses its position.
     */
    MoleculeIterators.MoleculeAtomIterator atomsWithH;
    MoleculeIterators.MoleculeBondIterator bonds;
    MoleculeIterators.MoleculeBondIterator bondsWithH;
    AtomProperty.MoleculeAtomProperty atomProps;
    

    /**
     * Leaves mol null. draw and drawTransparentPart return early until setMolecule supplies a
     * molecule, and methods that read mol directly need it set first.
     */
    protected MoleculeComponent () {

        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
        mol = null;
        mmc = null;
        hc = null;
        drawType = DRAW_TYPE_BALL_AND_STICK;
                                                                
        drawHydrogens = false;
        drawLonePairs = true;

        ballRadius = DEFAULT_BALL_RADIUS;
        bondRadius = DEFAULT_BOND_RADIUS;
        stickRadius = DEFAULT_STICK_RADIUS;
        lineWidth = DEFAULT_LINE_WIDTH;
        bondDistance = DEFAULT_BOND_DISTANCE;
        bondWidth = DEFAULT_BOND_WIDTH;
        smoothStickColoring = SMOOTH_STICKS;
        scaledBalls = SCALED_BALLS;
        displayBondOrder = DISPLAY_BOND_ORDER;
     
        ballPrecision = DEFAULT_M_BALL_PRECISION;
        spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
        bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
        jointPrecision = DEFAULT_M_JOINT_PRECISION;

        colorType = 1;

        selectedAtoms = null;
        selectionBeforeInit = false;
        color = DEFAULT_COLOR;
        visibleMolecule = null;

        atoms = (new MoleculeIterators()).getMoleculeAtomIterator();
        atomsWithH =  (new MoleculeIterators()).getMoleculeAtomIterator();
        bonds =  (new MoleculeIterators()).getMoleculeBondIterator();
        bondsWithH =  (new MoleculeIterators()).getMoleculeBondIterator();
        atomProps = (new AtomProperty()).getAtomProperty();

    }

    /**
     * Creates a MoleculeComponent instance and sets the molecule for this instance.
     *
     * @param mol
     *  the molecule of which this instance will represent.
     *
     * @see #setMolecule(Molecule).
     */

    public MoleculeComponent (Molecule mol) {

	drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
	drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
	drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
	drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
	drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
	drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
	drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
	drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
	this.mol = null;
	mmc = null;
	hc = null;
	drawType = DRAW_TYPE_BALL_AND_STICK;

	drawHydrogens = false;
	drawLonePairs = true;

	ballRadius = DEFAULT_BALL_RADIUS;
	bondRadius = DEFAULT_BOND_RADIUS;
	stickRadius = DEFAULT_STICK_RADIUS;
 	lineWidth = DEFAULT_LINE_WIDTH;
	bondDistance = DEFAULT_BOND_DISTANCE;
	bondWidth = DEFAULT_BOND_WIDTH;
	smoothStickColoring = SMOOTH_STICKS;
	scaledBalls = SCALED_BALLS;
	displayBondOrder = DISPLAY_BOND_ORDER;
       
	ballPrecision = DEFAULT_M_BALL_PRECISION;
	spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
	bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
	stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
	jointPrecision = DEFAULT_M_JOINT_PRECISION;

	colorType = 1;

	selectedAtoms = null;
	selectionBeforeInit = false;
	color = DEFAULT_COLOR;
	visibleMolecule = null;

	atoms = (new MoleculeIterators()).getMoleculeAtomIterator();
	atomsWithH =  (new MoleculeIterators()).getMoleculeAtomIterator();
	bonds =  (new MoleculeIterators()).getMoleculeBondIterator();
	bondsWithH =  (new MoleculeIterators()).getMoleculeBondIterator();
	atomProps = (new AtomProperty()).getAtomProperty();

	// setMolecule comes last because it binds the iterators and the property view created just
	// above.
	setMolecule(mol);

    }

    /**
     * Creates a MoleculeComponent instance that is part of a macromolecule.
     *
     * @param hc
     *  <code>HeteroComponent</code> of the macromolecule.
     *
     * @param mmc
     *  the MacroMoleculeComponent that represents the macromolecule.
     */

    public MoleculeComponent
	(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc) {

	drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
	drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
	drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
	drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
	drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
	drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
	drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
	drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
	mol = null;
	this.mmc = null;
	this.hc = null;
	drawType = DRAW_TYPE_BALL_AND_STICK;

        drawHydrogens = false;
        drawLonePairs = true;

	ballRadius = DEFAULT_BALL_RADIUS;
	bondRadius = DEFAULT_BOND_RADIUS;
	stickRadius = DEFAULT_STICK_RADIUS;
	lineWidth = DEFAULT_LINE_WIDTH;
	bondDistance = DEFAULT_BOND_DISTANCE;
	bondWidth = DEFAULT_BOND_WIDTH;
	smoothStickColoring = SMOOTH_STICKS;
	scaledBalls = SCALED_BALLS;
	displayBondOrder = DISPLAY_BOND_ORDER;
	
	ballPrecision = DEFAULT_M_BALL_PRECISION;
	spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
	bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
	stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
	jointPrecision = DEFAULT_M_JOINT_PRECISION;

	colorType = 1;

	selectedAtoms = null;
	selectionBeforeInit = false;
	color = DEFAULT_COLOR;
	visibleMolecule = null;

	atoms = (new MoleculeIterators()).getMoleculeAtomIterator();
	atomsWithH =  (new MoleculeIterators()).getMoleculeAtomIterator();
	bonds =  (new MoleculeIterators()).getMoleculeBondIterator();
	bondsWithH =  (new MoleculeIterators()).getMoleculeBondIterator();
	atomProps = (new AtomProperty()).getAtomProperty();

	// Assigned after the defaults have reset both fields to null. A non-null mmc routes getId,
	// getGraphicComponent, labels and selection drawing through the container.
	this.mmc = mmc;
	this.hc = hc;

	// The ligand's own molecule comes from the hetero component, so hc must be non-null.
	setMolecule(hc.getMolecule());

    }

    /**
     * Removes all references of this component from those objects that refer to
     * it.
     *
     * @see beldetia.marvin.space.GraphicComponent#onRemoveGraphicComponent()
     */

    public void onRemoveGraphicComponent() {
	// The helper is released before the references are dropped. Afterwards mol is null, so draw
	// returns early and methods that use mol directly must not be called.
	super.onRemoveGraphicComponent();
	if (visibleMolecule != null) {
	    visibleMolecule.onRemove();
	    visibleMolecule = null;
	}
	mmc = null;
	mol = null;
	hc = null;
	selectedAtoms = null;
    }

    /**
     * Implements the UsableObject interface. Removes all references of this
     * component from those objects that refer to it.
     *
     * @see UsableObject#onRemove()
     * @see #onRemoveGraphicComponent()
     */

    public void onRemove() {
	onRemoveGraphicComponent();
    }

    /**
     * True for a standalone molecule; a macromolecule part is presented to the scene through its
     * MacroMoleculeComponent instead.
     */
    public boolean isGraphicComponent() {
	return mmc == null;
    }

    public GraphicComponent getGraphicComponent() {
	if (isGraphicComponent()) {
	   return this;
	}
	return mmc;
    }

    /**
     * Implements the UsableObject interface. Gets the <code>UOID</code>
     * (UsableObject identifier) of this component; for a macromolecule
     * part it is obtained from the MacroMoleculeComponent.
     */

    public UOID getId() {
	// For a macromolecule part the id is fetched once from the container and cached in uoid; a
	// standalone component returns whatever uoid already holds.
	if (mmc != null && uoid == null) {
	    uoid = mmc.getUsableObjectId(this);
	}
	return uoid;
    }

    /**
     * A non-null value turns this component into a macromolecule part for isGraphicComponent,
     * getId and getComponentElement.
     */
    public void setMacroMoleculeComponent(MacroMoleculeComponent mmc) {
	this.mmc = mmc;
    }

    public boolean isMacromoleculePart() {
	return mmc != null;
    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
	return mmc;
    }

    /**
     * Must be called before torsion, draw or selection drawing, which all use these contexts
     * directly.
     */
    public void setGL(GL gl, GLU glu) {
	this.gl = gl;
	this.glu = glu;
    }

    public Color getColor() {
	return color;
    }

    /**
     * Only the color field changes; colorTypeChanged asks an existing helper to recolor, and
     * before initDraw only the field is stored.
     */
    public void setColor(Color color) {
	this.color = color;
	if (visibleMolecule != null) {
	    visibleMolecule.colorTypeChanged();
	}
    }

    /**
     * Components run from 0.0 to 1.0, as java.awt.Color's float constructor requires; values
     * outside that range make it throw IllegalArgumentException.
     */
    public void setColor(float r, float g, float b) {
	color = new Color(r, g, b);
	if (visibleMolecule != null) {
	    visibleMolecule.colorTypeChanged();
	}
    }

    public BoundingBox getBoundingBox() {
	return boundingBox;
    }

    /**
     *  Returns the molecule associated with this graphic component.
     *
     *  @return the molecule associated with this graphic component.
     */

    public Molecule getMolecule() {
        return mol;
    }

    /**
     *  Sets the molecule of which this component represents.
     *
     */

    public void setMolecule(Molecule mol) {
        this.mol = mol;
	// The iterators are bound first because the selection buffer is sized from atomsWithH and
	// setBoundingBox walks atomsWithH. The atoms and bonds views skip explicit hydrogens; the
	// WithH views include them.
	atoms.setMolecule(mol, false);
	bonds.setMolecule(mol, false);
	atomProps.setMolecule(mol);
	atomsWithH.setMolecule(mol, true);
	bondsWithH.setMolecule(mol, true);
        // A fresh array replaces the old buffer, so any selection made before this call is lost.
        selectedAtoms = new boolean[atomsWithH.getMaxIndex() + 1];
	setBoundingBox();
	// mol must be non-null here. A null or empty name falls back to "Ligand".
	String name = mol.getName();
	if (name == null || name.length() == 0) {
	    name = "Ligand";
	}
	setName(name);
    }

    /**
     * Returns a molecule iterator object of the underlying molecule. If
     * the <code>boolean</code> argument is <code>true</code> then the
     * explicit hydrogen atoms (if any) are also enumerated by this iterator.
     *
     * @param  enumerateHydrogens
     *  <code>true</code> if explicit hydrogens should also be enumerated,
     *  <code>false</code> otherwise.
     *
     * @see beldetia.struc.MoleculeIterators
     */

    public MoleculeIterators.AtomIteratorInterface getAtomIterator
	(boolean enumerateHydrogens) {

	// Hands out the shared iterator fields rather than new iterators, so callers share their
	// cursor with this class's own loops.
	return
	    enumerateHydrogens ? 
		(MoleculeIterators.AtomIteratorInterface)atomsWithH :
		(MoleculeIterators.AtomIteratorInterface)atoms;

    }

    /**
     * Returns a <code>MoleculeIterators.AtomPropertyInterface</code>
     * which allows to query properties of atoms within
     * the molecule.
     *
     * @return a <code>MoleculeIterators.AtomPropertyInterface</code>
     *  to query properties of atoms within the molecule.
     *
     * @see beldetia.struc.MoleculeIterators
     */

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {

	return atomProps;

    }

    /**
     * Returns a molecule iterator object of the underlying molecule. If
     * the <code>boolean</code> argument is <code>true</code> then the
     * bonds involving explicit hydrogens (if any) are also enumerated by
     * this iterator.
     *
     * @param  enumerateHydrogens
     *  <code>true</code> if bonds involving explicit hydrogens should also
     *  be enumerated, <code>false</code> otherwise.
     *
     * @see beldetia.struc.MoleculeIterators
     */

    public MoleculeIterators.BondIteratorInterface getBondIterator
	(boolean enumerateHydrogens) {

	return
	    enumerateHydrogens ?
		(MoleculeIterators.BondIteratorInterface)bondsWithH :
		(MoleculeIterators.BondIteratorInterface)bonds;

    }

    /**
     * Counts come from the matching iterator, so the flag decides whether explicit hydrogens are
     * included.
     */
    public int getAtomCount(boolean enumerateHydrogens) {
	return
	    enumerateHydrogens ? atomsWithH.getCount() : atoms.getCount();
    }

    public int getBondCount(boolean enumerateHydrogens) {
	return
	    enumerateHydrogens ? bondsWithH.getCount() : bonds.getCount();
    }

    public void translate(float[] offset) {

	// Moves every node of the molecule, hydrogens included, by offset.
	for (int i = 0; i < mol.getNodeCount(); i++) {
	    MolAtom ma = mol.getAtom(i);
	    ma.setX(ma.getX() + (double)offset[0]);
	    ma.setY(ma.getY() + (double)offset[1]);
	    ma.setZ(ma.getZ() + (double)offset[2]);
	}
	super.translate(offset);
	// Needs initDraw to have run, because the helper is called here without a null check.
	visibleMolecule.coordinatesChanged();

    }


    public void rotate(float[] angles, float[] center) {

	// Angles are in radians, as Math.sin takes them. The sines and cosines are computed once,
	// outside the atom loop.
	double sinx = Math.sin(angles[0]);
	double siny = Math.sin(angles[1]);
	double sinz = Math.sin(angles[2]);
	double cosx = Math.cos(angles[0]);
	double cosy = Math.cos(angles[1]);
	double cosz = Math.cos(angles[2]);

	// GeomCalc vectors are int handles; both handles are passed to deleteVector once the loop
	// ends.
	int centerV = GeomCalc.newVector(center);
	int n = GeomCalc.newVector();

	for (int i = 0; i < mol.getNodeCount(); i++) {
	    MolAtom ma = mol.getAtom(i);
	    GeomCalc.setVector(n, (float)ma.getX(), (float)ma.getY(),
		    (float)ma.getZ());
	    // Shifting to the center, rotating about X, then Y, then Z, and shifting back keeps center
	    // fixed while every atom turns around it.
	    GeomCalc.decrease(n, centerV);
	    GeomCalc.rotateX(n, sinx, cosx);
	    GeomCalc.rotateY(n, siny, cosy);
	    GeomCalc.rotateZ(n, sinz, cosz);
	    GeomCalc.increase(n, centerV);
	    ma.setX(GeomCalc.getX(n));
	    ma.setY(GeomCalc.getY(n));
	    ma.setZ(GeomCalc.getZ(n));
	}

	// The box is refitted before the helper and the listeners hear about the new coordinates.
	setBoundingBox();
	GeomCalc.deleteVector(n);
	GeomCalc.deleteVector(centerV);
	visibleMolecule.coordinatesChanged();
	notifyCoordinateChange();
    }

    
    public void torsion
	(double angle, float[] axis, float[] center, int[] atomArray) {

        // Only the atoms listed in atomArray move, rotated by angle about an axis through center.
        // gl must be set and the helper must exist.
        float glrotm[] = new float[16];
	// The push and pop around loading the identity leave the caller's modelview matrix intact. The
	// 16 floats read back hold only the glRotated matrix, whose angle OpenGL takes in degrees.
	gl.glPushMatrix();
	gl.glLoadIdentity();
	gl.glRotated(angle, axis[0], axis[1], axis[2]);
	gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, glrotm, 0);
	gl.glPopMatrix();

	int centerV = GeomCalc.newVector(center);
	int n = GeomCalc.newVector();

	for (int i = 0; i < atomArray.length; i++) {
	    MolAtom ma = mol.getAtom(atomArray[i]);
	    GeomCalc.setVector(n, (float)ma.getX(), (float)ma.getY(),
		    (float)ma.getZ());
	    GeomCalc.decrease(n, centerV);
	    GeomCalc.multVectorWithMatrix(n, glrotm);
	    GeomCalc.increase(n, centerV);
	    ma.setX(GeomCalc.getX(n));
	    ma.setY(GeomCalc.getY(n));
	    ma.setZ(GeomCalc.getZ(n));
	}

	GeomCalc.deleteVector(n);
	GeomCalc.deleteVector(centerV);
	setBoundingBox();
	visibleMolecule.coordinatesChanged();
	notifyCoordinateChange();
    }

    public boolean isControllable(String type) {

	// Inactive components accept no control; otherwise only "Shift" and "Rotate" are accepted,
	// compared case-insensitively.
	if (!active) {
	    return false;
	}

	if (type.equalsIgnoreCase("Shift")) {
	    return true;
	} else if (type.equalsIgnoreCase("Rotate")) {
	    return true;
	}

	return false;
    }

    protected void setBoundingBox() {

	// The box is fitted to visible atoms only, hydrogens included, and then padded on each side by
	// margin; visible x from 1 to 4 gives a box x range of -1 to 6.
	float margin = 2F;

	// An empty molecule returns before clear(), so the box keeps its previous extent.
	if (mol.getNodeCount() == 0) {
	    return;
	}

	boundingBox.clear();

	atomsWithH.reset();
	while(atomsWithH.hasNext()) {
	    // Before initDraw every atom counts as visible while the component is visible; a hidden
	    // component adds no atom at all.
	    if (isAtomVisible(atomsWithH.current())) {
		boundingBox.setWithCondition(atomsWithH.getX(),atomsWithH.getY(),atomsWithH.getZ());
	    }
	    atomsWithH.next();
	}

	boundingBox.setMin(boundingBox.minx() - margin, boundingBox.miny() - margin,
			   boundingBox.minz() - margin);
	boundingBox.setMax(boundingBox.maxx() + margin, boundingBox.maxy() + margin,
			   boundingBox.maxz() + margin);
	boundingBox.ready();
    }

    public void initDraw() {

	// The helper is created only once, on the first draw. setValues must precede init so the
	// helper is built with this component's settings, and the buffered selection is replayed only
	// after init.
	if (visibleMolecule == null) {
	    visibleMolecule = new VisibleMolecule(gl, glu, this);
	    setValues();
	    visibleMolecule.init();
	    if (selectionBeforeInit) {
		for( int i = 0; i < selectedAtoms.length; i++ ) {
		    if( selectedAtoms[i] ) {
			visibleMolecule.selectAtom(i);
		    }
		}
	    }
	}

    }

    /**
     * Copies the buffered settings into the helper, including a joint radius 0.005 below the stick
     * radius. setQuality(int) calls it again so new precisions reach an existing helper.
     */
    private void setValues() {

	visibleMolecule.drawHydrogens = drawHydrogens;
	visibleMolecule.drawLonePairs = drawLonePairs;
	visibleMolecule.quality = renderingQuality;
	visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
	visibleMolecule.scaledBalls = scaledBalls;
	visibleMolecule.displayBondOrder = displayBondOrder;
	visibleMolecule.colorType = colorType;

	visibleMolecule.drawType = drawType;
	visibleMolecule.ballRadius = ballRadius;
	visibleMolecule.bondRadius = bondRadius;
	visibleMolecule.stickRadius = stickRadius;
	visibleMolecule.lineWidth = lineWidth;
	visibleMolecule.bondDistance = bondDistance;
	visibleMolecule.bondWidth = bondWidth;
// we don't have user handling of joint radius, so set it dependent from
// radius of sticks :
 	visibleMolecule.jointRadius = stickRadius - 0.005;

	visibleMolecule.ballPrecision = ballPrecision;
	visibleMolecule.spacefillPrecision = spacefillPrecision;
	visibleMolecule.bondSlicePrecision = bondSlicePrecision;
	visibleMolecule.stickSlicePrecision = stickSlicePrecision;
	visibleMolecule.jointPrecision = jointPrecision;

    }

    public void draw() {

	// Nothing is drawn without a GL context, without a molecule, or while hidden.
	if (gl == null || mol == null || !visible) {
	    return;
	}

	initDraw();

        // glIsList keeps the call from replaying a display list that has not been built.
        if (visibleMolecule != null && gl.glIsList(visibleMolecule.getDisplayList())) {
            gl.glCallList(visibleMolecule.getDisplayList());
	}

	int errorCode = gl.glGetError();
	String errorString = glu.gluErrorString(errorCode);
	// A pending GL error is printed rather than thrown; it is detected by comparing GLU's text
	// with "no error".
	if (errorString != null && !errorString.equals("no error")) {
	    System.out.println("Draw:  >>>  " + errorString + "  <<<  ");
	}

    }

    public void drawTransparentPart() {

	if (gl == null || mol == null || !visible) {
	    return;
	}

	initDraw();

        // Replays the helper's 2D display list, guarded in the same way as draw.
        if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
            gl.glCallList(visibleMolecule.getDisplayList2D());
	}

	int errorCode = gl.glGetError();
	String errorString = glu.gluErrorString(errorCode);
	if (errorString != null && !errorString.equals("no error")) {
	    System.out.println("Draw Transparent:  >>>  " + errorString + "  <<<  ");
	}

    }


    public ComponentElement getComponentElement() {
	// A macromolecule part asks its container for the element.
	if (mmc != null) {
	    return mmc.getComponentElement(this);
	}
	// Otherwise a fresh whole-molecule element (type 1, index 0) is made when the component is
	// active or selected. In any other case the last pick is returned, which may be an atom
	// element or null.
	if (active || isSelected()) {
	    pickedItem = new ComponentElement(this, 1, 0);
	    pickedItem.setDescription(getName());
	}
	return pickedItem;
    }


    public void getCoordinates(ComponentElement element, float[] coords) {

	getDescription(element);

	// Only atom elements (type 2) get coordinates here, read from the atom at the element index;
	// the superclass call runs afterwards for every type.
	switch (element.getElementType()) {
	    case 2:
		MolAtom mola = mol.getAtom(element.getElementIndex());
		coords[0] = (float)mola.getX();
		coords[1] = (float)mola.getY();
		coords[2] = (float)mola.getZ();
		break;
	}
	super.getCoordinates(element, coords);
    }

    public String getDescription(ComponentElement element) {

	// Atom elements get the label from getAtomLabel; any other element gets the component name.
	if (element.getElementType() == 2) {
	    return getAtomLabel(element.getElementIndex());
	}
	return getName();

    }

    private  String getAtomLabel(int i) {

        // A hetero component supplies labels itself. Otherwise an alias wins; failing that the
        // symbol is used, followed by a space and the extra label when there is one, so symbol "N"
        // with extra label "a" gives "N a".
        if (hc != null) {
            return hc.getAtomLabel(i);
        }
	if (mol.getAtom(i).getAliasstr() != null) {
	    return mol.getAtom(i).getAliasstr();
	}
	String name = mol.getAtom(i).getSymbol();
	if (mol.getAtom(i).getExtraLabel() != null) {
	    name += " " + mol.getAtom(i).getExtraLabel();
	}

	return name;

    }

    public ComponentElement[] getLabelInformation(String labeltype) {

        // For "atom", only visible atoms get an element, so the oversized array is trimmed: 10
        // atoms with 3 hidden yield 7 elements. Inside a macromolecule each element points at the
        // container component and this part's id.
        if (labeltype.equalsIgnoreCase("atom")) {
	    // array length is the number of atoms WITH hydrogens
	    ComponentElement[] ce = new ComponentElement[getAtomCount(true)];
	    int i = 0;
	    ComponentElement cethis = null;
	    if (mmc != null) {
		cethis = mmc.getComponentElement(this);
	    }
	    atomsWithH.reset();
	    while (atomsWithH.hasNext()) {
		if (isAtomVisible(atomsWithH.current())) { 
		    if (mmc != null) {
			ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(), 2, atomsWithH.current());
		    } else {
			ce[i] = new ComponentElement(this, 2, atomsWithH.current());
		    }
		    ce[i].setDescription(getAtomLabel(atomsWithH.current()));
		    i++;
		}
		atomsWithH.next();
	    }
	    ComponentElement[] ret = new ComponentElement[i];
	    System.arraycopy(ce, 0, ret, 0, i);
	    return ret;
	} else if (labeltype.equalsIgnoreCase("extraatomlabel")) {
	    // array length is the number of atoms WITH hydrogens
	    ComponentElement[] ce = new ComponentElement[getAtomCount(true)];
	    int i = 0;
	    atomsWithH.reset();
	    while (atomsWithH.hasNext()) {
		ce[i] = new ComponentElement(this, 2, atomsWithH.current());
		if (mol.getAtom(i).getExtraLabel() != null) {
		    ce[i].setDescription(mol.getAtom(i).getExtraLabel());
		} else {
		    ce[i].setDescription(" ");
		}
		atomsWithH.next(); i++;
	    }
	    return ce;
	}  else if (labeltype.equalsIgnoreCase("molecule")) {
	    // One element for the whole molecule: the container's element for a part, or type 1 with
	    // index 0 when standalone.
	    if (mmc != null) {
		return new ComponentElement[] {mmc.getComponentElement(this)};
	    } else {
		return new ComponentElement[] {new ComponentElement(this, 1, 0)};
	    }
	}
        // Unknown label types get an empty array, never null.
        return new ComponentElement[0];
    }


    public boolean isSelectedAtom(int atomIndex) {

	// Reads the buffer before initDraw and the helper afterwards; the two sources are never
	// merged.
	return (visibleMolecule == null ?
		selectedAtoms[atomIndex] : visibleMolecule.isSelectedAtom(atomIndex));
    }

    public MolAtom getSelectedAtom(int i) {
	// Hetero parts return null; a standalone molecule returns the atom at i whether or not it is
	// selected.
	if (hc != null) {
	    return null;
	}
	return mol.getAtom(i);
    }

    public boolean[] getAtomSelections() {
	/*
	 * If the visibleMolecule is not created then return the global 
	 * selection if it exists.
	 */

	return
	    visibleMolecule == null ?
		selectedAtoms : visibleMolecule.selectedAtoms;
    }

    /**
     * Selects the atom specified by an atom index.
     *
     * @param  i
     * @see    #unSelectAtom
     */

    public void selectAtom(int i) {
	// Before initDraw the choice is buffered and flagged so that initDraw replays it.
	if (visibleMolecule != null) {
	    visibleMolecule.selectAtom(i);
	} else {
	    selectedAtoms[i] = true;
	    selectionBeforeInit = true;
	}
    }

    /**
     * UnSelects the atom specified by an atom index.
     *
     * @param  i
     * @see    #selectAtom
     */

    public void unSelectAtom(int i) {
	// Before initDraw only the buffer entry is cleared; selectionBeforeInit stays as it was.
	if (visibleMolecule != null) {
	    visibleMolecule.unSelectAtom(i);
	} else {
	    selectedAtoms[i] = false;
	}
    }

    /**
     * Select all atoms (with hydrogens).
     */

    public void selectAllAtoms() {

	// After initDraw only visible atoms are selected, so hidden atoms stay unselected; before
	// initDraw the whole buffer is set.
	if (visibleMolecule != null) {
	    atomsWithH.reset();
	    while (atomsWithH.hasNext()) {
		if (isAtomVisible(atomsWithH.current())) {
		    visibleMolecule.selectAtom(atomsWithH.current());
		}
		atomsWithH.next();
	    }
	} else {
	    Arrays.fill(selectedAtoms, true);
	    selectionBeforeInit = true;
	}

    }

    /**
     * Unselect all the atoms of this molecule (including hydrogens).
     */

    public void unSelectAllAtoms() {

	if (visibleMolecule != null) {
	// stop as soon as no selected atom is left
	    for (int i = 0; i < getAtomCount(true); i++) {
		if (visibleMolecule.selectedAtomCount() == 0)  {
		    return;
		}
		visibleMolecule.unSelectAtom(i);
	    }
	} else {
	    // The buffer is cleared while selectionBeforeInit stays set, so the later replay finds
	    // nothing to select.
	    Arrays.fill(selectedAtoms, false);
	}

    }
    //-------------------------------------------------------------------------

    /**
     * Allows to specify whether the molecule should be visualized.
     *
     * @param show <code>true</code> if the molecule is to be visualized.
     */

    public void setVisible(boolean show) {
	// When the component is shown while fewer atoms are visible than the current count, every
	// atom's draw type is reset to the molecule's own. getVisibleAtomCount still sees the old flag
	// here, so showing a hidden, non-empty molecule returns 0 and always triggers the reset once
	// the helper exists.
	if (show && visibleMolecule != null && getVisibleAtomCount() < getAtomCount(drawHydrogens)) {
	    atomsWithH.reset();
	    while (atomsWithH.hasNext()) {
		visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
		atomsWithH.next();
	    }
	}
        // visible must be updated before setBoundingBox, which adds no atoms while the component
        // is hidden.
        visible = show;
	setBoundingBox();
	// A macromolecule part makes its container refit its box; a standalone component notifies its
	// listeners instead.
	if (mmc != null) {
	    mmc.setBoundingBox();
	} else {
	    if (show) {
		notifyVisibility();
	    } else {
		notifyInvisibility();
	    }
	}
    }

    /**
     * Shows the faded atoms.
     */

    public void showFaded() {
	// Faded atoms get the molecule's draw type back. This method and the hide and fade methods
	// below all need the helper to exist.
	atomsWithH.reset();
	while (atomsWithH.hasNext()) {
	    if (isAtomFaded(atomsWithH.current())) {
		visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
	    }
	    atomsWithH.next();
	}
	setBoundingBox();
    }

    /**
     * Hides the selected atoms.
     */

    public void hideSelected() {
	// Selected atoms are unselected before they get draw type -1, so no hidden atom keeps a
	// selection; the box then shrinks to the atoms still visible.
	atomsWithH.reset();
	while (atomsWithH.hasNext()) {
	    if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
		visibleMolecule.unSelectAtom(atomsWithH.current());
		visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
	    }
	    atomsWithH.next();
	}
	setBoundingBox();
    }

    /**
     * Hides the unselected atoms.
     */

    public void hideUnselected() {
	// Every unselected atom gets -1, including atoms that are already hidden or faded.
	atomsWithH.reset();
	while (atomsWithH.hasNext()) {
	    if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
		visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
	    }
	    atomsWithH.next();
	}

	setBoundingBox();
    }

    /**
     * -2 is the draw type that fading uses. As in hideSelected, atoms are unselected first.
     */
    public void fadeSelected() {
	atomsWithH.reset();
	while (atomsWithH.hasNext()) {
	    if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
		visibleMolecule.unSelectAtom(atomsWithH.current());
		visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
	    }
	    atomsWithH.next();
	}
	setBoundingBox();
    }

    /**
     * Unlike hideUnselected, only atoms that are currently visible are faded, so hidden atoms stay
     * hidden.
     */
    public void fadeUnselected() {
	atomsWithH.reset();
	while (atomsWithH.hasNext()) {
	    if (isAtomVisible(atomsWithH.current()) 
		&& !visibleMolecule.isSelectedAtom(atomsWithH.current())) {
		visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
	    }
	    atomsWithH.next();
	}
	setBoundingBox();
    }

    //----------------------------------------------------------------
    // Highlighting
    //----------------------------------------------------------------

    /**
     * Returns true if the molecule is highlighted.
     */

    public boolean isHighlighted() {
	// Requires the helper; before initDraw the call throws NullPointerException.
	return visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean highlighted) {
	visibleMolecule.setHighlighted(highlighted);
    }

    public boolean isVisible() {
	return super.isVisible();
    }

    /**
     * Returnes <code>true</code> if the molecule or a part of it is shown.
     * @return true if molecule (its part) is visible, otherwise false
     */


    public boolean isVisible(ComponentElement item) {
	// A hidden component hides every element. Atom elements then defer to per-atom visibility;
	// other element types follow the component flag.
	if (!visible) {
	    return false;
	}
        switch (item.getElementType()) {
            case 2:
		return isAtomVisible(item.getElementIndex());
	}
	return visible;
    }

    /* isAtomVisible(int i)
     * Return the visibility of an atom
     */
    public boolean isAtomVisible(int i) {

	if (!visible) {
	    return false;
	}
	// Before initDraw every atom of a visible component counts as visible.
	if (visibleMolecule == null) {
	    return true;
	}
	return visibleMolecule.isAtomVisible(i);
    }

    public boolean isAtomFaded(int i) {
	if (visibleMolecule == null) {
	    return false;
	}
	return visibleMolecule.isAtomFaded(i);
    }

    public int getVisibleAtomCount() {
	// Zero for a hidden component and the full count with hydrogens before initDraw; otherwise the
	// helper's visible atoms are counted, so 12 atoms with 4 hidden give 8.
	if (!visible) {
	    return 0;
	}
	if (visibleMolecule == null) {
	    return getAtomCount(true);
	}
	int c = 0;
	atomsWithH.reset();
	while (atomsWithH.hasNext()) {
	    if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
		c++;
	    }
	    atomsWithH.next();
	}
	return c;
    }

    public boolean hasTransparentPart() {
        // Only the two wire styles report a transparent part, and only once the helper exists.
        return
	    visibleMolecule != null && (visibleMolecule.drawType == DRAW_TYPE_WIRE ||
					    visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE);
    }

    /**
     * Selects the molecule and all of its atoms.
     *
     * @see beldetia.marvin.space.GraphicComponent#select()
     */

    public void select() {
        super.select();
	// Selecting the molecule selects all its visible atoms, which is what isSelected() then tests.
	selectAllAtoms();
    }

    /**
     * Unselects the molecule and all of its atoms.
     *
     * @see beldetia.marvin.space.GraphicComponent#unSelect()
     */

    public void unSelect() {
        super.unSelect();
        // Clearing pickedItem keeps the later selection actions from acting on a stale pick.
        pickedItem = null;
	unSelectAllAtoms();
    }


    public void selectComponentElementsInside(BoundingBox box) {
	// Tests every atom's position against the box, hidden atoms included; the helper must exist.
	atomsWithH.reset();
	while (atomsWithH.hasNext()) {
	    if (box.contains(atomsWithH.getX(),atomsWithH.getY(),atomsWithH.getZ())) {
		visibleMolecule.selectAtom(atomsWithH.current());
	    }
	    atomsWithH.next();
	}
    }

    public boolean isSelected(ComponentElement item) {
	// Type 1 is the whole molecule and type 2 is an atom index; any other type is never selected.
	if (item.getElementType() == 1) {
	    return isSelected();
	} else if (item.getElementType() == 2) {
	    return visibleMolecule.isSelectedAtom(item.getElementIndex());
	} else {
	    return false;
	}
    }


    /**
     * Returns true when all of its atoms are also selected.
     *
     * @returns  true if all of the atoms are selected.
     */

    public boolean isSelected() {
	// The molecule counts as selected when at least as many atoms are selected as are visible and
	// at least one is selected. With 5 visible and 5 selected the result is true; a hidden
	// molecule with nothing selected gives false because of the second test.
	return
	    (getVisibleAtomCount() <= visibleMolecule.selectedAtomCount()) &&
		(visibleMolecule.selectedAtomCount() > 0);
    }

    /**
     * Returns true if the molecule has selected elements.
     *
     * @returns  true if the molecule or any of its atoms are/is selected.
     */

    public boolean hasSelectedElements() {
	// Works before initDraw by scanning the buffer.
	if (visibleMolecule != null) {
	    return visibleMolecule.selectedAtomCount() > 0;
	} else {
	    for( int i = 0; i < selectedAtoms.length; i++ ) {
		if (selectedAtoms[i]) {
		    return true;
		}
	    }
	    return false;
	}
    }

    /**
     * Returnes the number of selected atoms.
     *
     * @return selected atom count
     */

    public int selectedAtomCount() {
	// Requires the helper to exist.
	return visibleMolecule.selectedAtomCount();
    }

    public void exclusiveSelection() {
	if (pickedItem == null) {
	    return;
	}
	// Atoms are cleared in index order until none is selected, then the picked atom is selected. A
	// picked molecule element only clears the pick.
	if (pickedItem.getElementType() == 2) {
	    int i = 0;
	    while(i < getAtomCount(true) && visibleMolecule.selectedAtomCount() != 0 ) {
		unSelectAtom(i);
		i++;
	    }
	    selectAtom(pickedItem.getElementIndex());
	}
	pickedItem = null;
    }

    public void extendSelection() {
	// When the pick is already selected the method returns at once and the pick is kept; otherwise
	// the pick is consumed.
	if (pickedItem == null || isSelected(pickedItem)) {
	    return;
	}
	if (pickedItem.getElementType() == 2) {
	    selectAtom(pickedItem.getElementIndex());
	}
	pickedItem = null;
    }

    public void invertSelection() {

	if (pickedItem == null) {
	    return;
	}

	// The pick's index is used as an atom index, and the pick is consumed before the toggle.
	int i = pickedItem.getElementIndex();
	pickedItem = null;

	if (visibleMolecule.isSelectedAtom(i)) {
	    unSelectAtom(i);
	} else {
	    selectAtom(i);
	}

    }

    protected void drawSelection(int mode) {

        // In GL_SELECT mode the atom selection is drawn between pushing and popping name 1, so
        // each hit from this pass carries that name before the atom names.
        if (mode == GL.GL_SELECT) {
	    gl.glPushName(1);
	}

	drawAtomSelection(mode);

	if (mode == GL.GL_SELECT) {
	    gl.glPopName();
	}

	int errorCode = gl.glGetError();
	String errorString = glu.gluErrorString(errorCode);

	if( errorString != null && !errorString.equals("no error")) {
	    System.out.println("DrawSelection:  >>>  " + errorString + "  <<<  ");
	}

    }

    public void drawAtomSelection(int mode) {
	if (visibleMolecule != null) {
	    // A macromolecule part passes its container's irm value in place of its own.
	    int matrix = (mmc == null) ? irm : mmc.irm;
	    visibleMolecule.drawAtomSelection(mode, matrix);
	}
    }

    protected void pickObject(int offset, double[] maxZ, float[] modelview) {

	// The selection buffer entry at offset holds an atom index. Its position is moved into eye
	// space, and the atom becomes the pick when its z is the largest seen so far. maxZ is a
	// one-element array shared across calls, with -1 meaning no pick yet.
	float x = atomProps.getX(selectBuf.get(offset));
	float y = atomProps.getY(selectBuf.get(offset));
	float z = atomProps.getZ(selectBuf.get(offset));

	int vector = GeomCalc.newVector(x, y, z);
	GeomCalc.multVectorWithMatrix(vector, modelview);


	// The first hit always becomes pickedItem, but maxZ advances only if that atom is visible;
	// otherwise the next hit is again treated as the first.
	if (maxZ[0] == -1) {
	    pickedItem = new ComponentElement(this, 2, selectBuf.get(offset));
	    pickedItem.setDescription(getAtomLabel(selectBuf.get(offset)));
	    if (isVisible(pickedItem)) {
		maxZ[0] = GeomCalc.getZ(vector);
	    }
	} else if (GeomCalc.getZ(vector) > maxZ[0]) {
	    pickedItem = new ComponentElement(this, 2, selectBuf.get(offset));
	    pickedItem.setDescription(getAtomLabel(selectBuf.get(offset)));
	    if (isVisible(pickedItem)) {
		maxZ[0] = GeomCalc.getZ(vector);
	    }
	}

	GeomCalc.deleteVector(vector);

    }

    //----------------------------------------------------------------
    //  draw properties setting methods
    //----------------------------------------------------------------

    private void setDrawType(String drawType) {

	// An unknown name makes the lookup return null and the unboxing throw. The catch prints a
	// message and keeps the old draw type, which is still pushed to the helper.
	try {
	    this.drawType = ((Integer)drawTypes.get(drawType)).intValue();
	} catch (Exception e) { System.out.println
				    ("Unexpected type of draw: "+drawType); }
	if (visibleMolecule != null) {
	    visibleMolecule.drawType = this.drawType;
	    visibleMolecule.drawTypeChanged();
	}
    }

    public int getColorType() {
	return colorType;
    }

    private void setColorType(String propertyValue) {
	// Only the exact string "CPK" selects type 1; any other value, in any case, selects type 2.
	if (propertyValue.equals("CPK")) {
	    colorType = 1;
	} else {
	    colorType = 2;
	}
	if (visibleMolecule != null) {
	    visibleMolecule.colorType = colorType;
	    visibleMolecule.colorTypeChanged();
	}
    }

    private void setQuality(int quality) {

        // An unchanged quality returns early. Values other than 1, 2 or 3 are stored but leave the
        // precision fields as they were.
        if (renderingQuality == quality) {
	    return;
	}
        renderingQuality = quality;
	if (renderingQuality == 2) {
	    ballPrecision = DEFAULT_M_BALL_PRECISION;
	    spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
	    jointPrecision = DEFAULT_M_JOINT_PRECISION;
	    stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
	    bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
	} else if (renderingQuality == 3) {
	    ballPrecision = DEFAULT_H_BALL_PRECISION;
	    spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
	    jointPrecision = DEFAULT_H_JOINT_PRECISION;
	    stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
	    bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
	} else if (renderingQuality == 1) {
	    ballPrecision = DEFAULT_L_BALL_PRECISION;
	    spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
	    jointPrecision = DEFAULT_L_JOINT_PRECISION;
	    stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
	    bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
	}

	if (visibleMolecule != null) {
	    setValues();
	    visibleMolecule.qualityChanged();
	}
    }

    private void setQuality(String quality) {
	// Names are matched case-insensitively, and unknown names change nothing.
	if (quality.equalsIgnoreCase("medium") &&
	    renderingQuality != 2) {

	    setQuality(2);

	} else if (quality.equalsIgnoreCase("high") &&
		   renderingQuality != 3) {

	    setQuality(3);

	} else if (quality.equalsIgnoreCase("low") &&
		   renderingQuality != 1) {

	    setQuality(1);

	}
    }

    private void setLineWidth(double lineWidth) {

	// An existing helper gets the value plus a flag to rebuild the wire geometry; the setters
	// below follow the same pattern with their own flags.
	this.lineWidth = lineWidth;
	if (visibleMolecule != null) {
	    visibleMolecule.lineWidth = lineWidth;
	    visibleMolecule.needRecreateWire = true;
	}
    }

    private void setBallRadius(double radius) {

	ballRadius = radius;
	if (visibleMolecule != null) {
	    visibleMolecule.ballRadius = ballRadius;
	    visibleMolecule.needRecreateOneBall = true;
	}
    }

    private void setBondRadius(double radius) {
	bondRadius = radius;
	if (visibleMolecule != null) {
	    visibleMolecule.bondRadius = bondRadius;
	    visibleMolecule.needRecreateOneBond = true;
	    // With smooth stick coloring the bond and stick geometry is rebuilt as well.
	    if (smoothStickColoring) {
		visibleMolecule.needRecreateBonds = true;
		visibleMolecule.needRecreateSticks = true;
	    }
	}
    }

    private void setStickRadius(double radius) {
	stickRadius = radius;
        if (visibleMolecule != null) {
	    visibleMolecule.stickRadius = stickRadius;
            // The joint radius tracks the stick radius in the same way as in setValues.
            visibleMolecule.jointRadius = stickRadius - 0.005;
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateOneJoint = true;
	    if (smoothStickColoring) {
		visibleMolecule.needRecreateBonds = true;
		visibleMolecule.needRecreateSticks = true;
	    }
	}
    }

    private void setBondDistance(int bondDistance) {

	this.bondDistance = bondDistance;
	if (visibleMolecule != null) {
	    visibleMolecule.bondDistance = bondDistance;
	    visibleMolecule.needRecreateBonds = true;
	    visibleMolecule.needRecreateWire = true;
	}
    }

    private void setBondWidth(int bondWidth) {

	this.bondWidth = bondWidth;
	if (visibleMolecule != null) {
	    visibleMolecule.bondWidth = bondWidth;
	    visibleMolecule.needRecreateBonds = true;
	    visibleMolecule.needRecreateWire = true;
	}
    }

    private void showHydrogens(boolean flag) {

        if (drawHydrogens == flag) {
	    return;
	}
        drawHydrogens = flag;
	if (visibleMolecule != null) {
	    // Turning hydrogens on while every atom without hydrogens is selected selects all atoms,
	    // so the newly shown hydrogens join the selection; with 6 such atoms and 6 selected, the
	    // hydrogens are selected too.
	    if (flag && visibleMolecule.selectedAtomCount() == getAtomCount(false)) {
		selectAllAtoms();
	    }
	    visibleMolecule.drawHydrogens = flag;
	    visibleMolecule.showHydrogensChanged();
	}
    }

    private void showLonePairs(boolean flag) {

        if (drawLonePairs == flag) {
	    return;
	}
        drawLonePairs = flag;
	if (visibleMolecule != null) {
	    visibleMolecule.drawLonePairs = flag;
	    // Lone pairs reuse the hydrogen refresh call of the helper.
	    visibleMolecule.showHydrogensChanged();
	}
    }

    private void setSmoothStickStyle(boolean style) {
	smoothStickColoring = style;
	if (visibleMolecule != null) {
	    visibleMolecule.oldStyleStickColoring = !smoothStickColoring;
	    visibleMolecule.stickStyleChanged();
	}
    }

    private void setScaledBalls(boolean scaled) {

	scaledBalls = scaled;
	if (visibleMolecule != null) {
	    visibleMolecule.scaledBalls = scaledBalls;
	    visibleMolecule.needRecreateBalls = true;
	}
    }

    private void setDisplayBondOrder(boolean displayOrder) {

	displayBondOrder = displayOrder;
	if (visibleMolecule != null) {
	    visibleMolecule.displayBondOrder = displayBondOrder;
	    visibleMolecule.needRecreateBonds = true;
	    visibleMolecule.needRecreateWire = true;
	}
    }

    public void setDrawProperty(String propertyName, String propertyValue) {

	/* Unprefixed names are mapped to their "Ligand." forms. */

	if (propertyName.equals("Quality")) {
	    setDrawProperty("Ligand.Quality", propertyValue);

	} else if (propertyName.equals("DrawType")) {
	    setDrawProperty("Ligand.DrawType", propertyValue);

	} else if (propertyName.equals("ColorType")) {
	    setDrawProperty("Ligand.ColorType", propertyValue);

	} else if (propertyName.startsWith("Colors.")) {
	    storeDrawProperty(propertyName, propertyValue);
	    if (visibleMolecule != null) {
		visibleMolecule.colorTypeChanged();
	    }

	} else if (propertyName.startsWith("Ligand")) {
	    storeDrawProperty(propertyName, propertyValue);

	    if (propertyName.equals("Ligand.DrawType")) {
		setDrawType(propertyValue);

	    } else if (propertyName.equals("Ligand.Hydrogens")) {
		// Boolean.valueOf gives true only for "true", ignoring case; any other text means false.
		showHydrogens(Boolean.valueOf(propertyValue).booleanValue());

	    } else if (propertyName.equals("Ligand.LonePairs")) {
		showLonePairs(Boolean.valueOf(propertyValue).booleanValue());

	    } else if (propertyName.equals("Ligand.ColorType")) {
		setColorType(propertyValue);

	    } else if (propertyName.equals("Ligand.Quality")) {
		setQuality(propertyValue);

	    } else if (propertyName.equals("Ligand.BallRadius")) {
		// Numeric text is parsed directly, so malformed input throws NumberFormatException after
		// the value has already been stored.
		setBallRadius(Double.parseDouble(propertyValue));
            } else if (propertyName.equals("Ligand.BondRadius")) {
		setBondRadius(Double.parseDouble(propertyValue));
	    } else if (propertyName.equals("Ligand.StickRadius")) {
		setStickRadius(Double.parseDouble(propertyValue));
	    } else if (propertyName.equals("Ligand.LineWidth")) {
		setLineWidth(Double.parseDouble(propertyValue));

	    } else if (propertyName.equals("Ligand.BondDistance")) {
		setBondDistance(Integer.parseInt(propertyValue));
	    } else if (propertyName.equals("Ligand.BondWidth")) {
		setBondWidth(Integer.parseInt(propertyValue));

	    } else if (propertyName.equals("Ligand.SmoothStickStyle")) {
		setSmoothStickStyle(Boolean.valueOf(propertyValue).booleanValue());

	    } else if (propertyName.equals("Ligand.ScaledBalls")) {
		setScaledBalls(Boolean.valueOf(propertyValue).booleanValue());

	    } else if (propertyName.equals("Ligand.DisplayBondOrder")) {
		setDisplayBondOrder(Boolean.valueOf(propertyValue).booleanValue());

	    } else if (propertyName.equals("Ligand.Color")) {
		// Color.decode accepts forms such as "#RRGGBB" or "0xRRGGBB" and throws
		// NumberFormatException for anything else.
		setColor(Color.decode(propertyValue));
	    } else if (propertyName.equals("Ligand.Visible")) {
		setVisible(Boolean.valueOf(propertyValue).booleanValue());

	    } else {
		// Names with the Ligand prefix but no handler, such as "LigandX", are stored and then
		// reported here.
		System.out.println("Undefined draw property: "+propertyName+", "+propertyValue);
	    }
	}
    }

}
