/*
 * Renders a water hetero-component of a macromolecule through OpenGL and keeps its per-atom
 * selection, hiding and fading. The constructor caches atom and bond iterators, with and without
 * hydrogens, and computes a padded bounding box. Rendering state lives in a VisibleMolecule that
 * is created lazily on the first initDraw or drawTransparentPart, after setGL has supplied the GL
 * handles. Display settings arrive as strings through setDrawProperty, which stores them and
 * dispatches to private setters; each setter updates its own field and, once the VisibleMolecule
 * exists, copies the value across and flags the affected geometry for rebuilding. Selection and
 * visibility methods walk the shared hydrogen-including iterator and pass per-atom state to the
 * VisibleMolecule.
 */
package beldetia.marvin.space;

import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Serves as iterator source, visualizer and usable object at once; the molecule-iterator methods
 * mostly forward to the water component.
 */
public class WaterVisualizer implements MoleculeIterators.MoleculeInterface,
        MacroMoleculeComponent.MoleculeVisualizer, UsableObject {
    /**
     * Tessellation levels for the three quality settings: setQuality(int) picks the H, M and L
     * sets for quality 3, 2 and 1, and the M set is the starting value of the precision fields
     * below.
     */
    protected static final int DEFAULT_H_BALL_PRECISION = 4;
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 4;
    protected static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
    protected static final int DEFAULT_H_JOINT_PRECISION = 4;
    protected static final int DEFAULT_H_STICK_SLICE_PRECISION = 14;
    protected static final int DEFAULT_M_BALL_PRECISION = 3;
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
    protected static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
    protected static final int DEFAULT_M_JOINT_PRECISION = 3;
    protected static final int DEFAULT_M_STICK_SLICE_PRECISION = 12;
    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
    protected static final int DEFAULT_L_JOINT_PRECISION = 2;
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 10;
    public static final float DEFAULT_BALL_RADIUS = 0.4F;
    protected static final double DEFAULT_LINE_WIDTH = 0.5D;
    protected static final double DEFAULT_BOND_RADIUS = 0.1D;
    protected static final double DEFAULT_STICK_RADIUS = 0.15D;
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    protected static final int DEFAULT_BOND_WIDTH = 50;
    protected static final boolean SMOOTH_STICKS = false;
    protected static final boolean SCALED_BALLS = false;
    protected static final boolean DISPLAY_BOND_ORDER = true;
    protected static final Color DEFAULT_COLOR = new Color(255, 0, 0);
    /**
     * HIDDEN and FADED are negative so they can be stored as a per-atom draw type without
     * colliding with the positive DRAW_TYPE codes; the hide and fade methods write them through
     * setAtomDrawType.
     */
    public static final int HIDDEN = -1;
    public static final int FADED = -2;
    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_STICK = 4;
    public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    public static final int DRAW_TYPE_BALL_AND_STICK = 6;
    public static final int DRAW_TYPE_SPACEFILL = 7;
    /**
     * Static map from the accepted Water.DrawType strings to draw-type codes, filled by each
     * constructor call and read by setDrawType. Two spellings map to each combined style, so both
     * BallAndWire and WireAndBall give 5.
     */
    protected static HashMap drawTypes = new HashMap();
    /**
     * Raw string values of each Water property passed to setDrawProperty, kept so getDrawProperty
     * can return them exactly as given.
     */
    protected Properties drawProperties = new Properties();
    MacroMolecule.HeteroComponent water = null;
    MacroMoleculeComponent mmc = null;
    GL gl = null;
    GLU glu = null;
    protected String name;
    protected UOID uoid = null;
    protected BoundingBox boundingBox = new BoundingBox();
    private boolean drawHydrogens = true;
    private boolean drawLonePairs = false;
    /**
     * Color scheme code: setColorType maps CPK to 1 and Constant to 2.
     */
    private int colorType = 1;
    private int drawType = DRAW_TYPE_WIRE;
    /**
     * Quality level 1 low, 2 medium, 3 high; the default 2 matches the medium precision defaults
     * below, and setQuality(int) keeps the precision fields in step with it.
     */
    private int quality = 2;
    protected float ballRadius = DEFAULT_BALL_RADIUS;
    protected double bondRadius = DEFAULT_BOND_RADIUS;
    protected double stickRadius = DEFAULT_STICK_RADIUS;
    protected double lineWidth = DEFAULT_LINE_WIDTH;
    protected int bondDistance = DEFAULT_BOND_DISTANCE;
    protected int bondWidth = DEFAULT_BOND_WIDTH;
    protected boolean smoothStickColoring = false;
    protected boolean scaledBalls = false;
    protected boolean displayBondOrder = true;
    protected int ballPrecision = DEFAULT_M_BALL_PRECISION;
    protected int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
    protected int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
    protected int stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
    protected int jointPrecision = DEFAULT_M_JOINT_PRECISION;
    /**
     * Holds display lists and per-atom selection and draw-type state. It is null until initDraw or
     * drawTransparentPart creates it, and methods such as draw, selectAtom and hideSelected
     * dereference it without a check, so they need a render to have happened first.
     */
    VisibleMolecule visibleMolecule = null;
    private boolean visible = true;
    protected int atomCount;
    protected int bondCount;
    protected int maxIndex;
    /**
     * Shared cursors over the component's atoms and bonds; because each is a single cursor, every
     * walk here starts with reset() and calls next() only after reading current() or the
     * coordinates.
     */
    private MoleculeIterators.AtomIteratorInterface atoms = null;
    private MoleculeIterators.AtomIteratorInterface atomsWithH = null;
    private MoleculeIterators.BondIteratorInterface bonds = null;
    private MoleculeIterators.BondIteratorInterface bondsWithH = null;
    MoleculeIterators.AtomPropertyInterface atomProps = null;
    protected Color color = DEFAULT_COLOR;

    public WaterVisualizer(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc) {
        // Putting the same keys again on each construction leaves the map's contents unchanged for
        // later instances.
        drawTypes.put("Wire",
                new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball",
                new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick",
                new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire",
                new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("WireAndBall",
                new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick",
                new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall",
                new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill",
                new Integer(DRAW_TYPE_SPACEFILL));


        this.water = hc;
        this.mmc = mmc;
        // The iterators are taken once and reused by later walks; atomCount and bondCount exclude
        // hydrogens, while maxIndex comes from a separately requested hydrogen-including iterator.
        atoms = this.water.getAtomIterator(false);
        atomsWithH = this.water.getAtomIterator(true);
        bonds = this.water.getBondIterator(false);
        bondsWithH = this.water.getBondIterator(true);
        atomProps = this.water.getAtomProperty();
        maxIndex = this.water.getAtomIterator(true).getMaxIndex();
        atomCount = atoms.getCount();
        bondCount = bonds.getCount();
        // Needs the atoms iterator assigned above, since setBoundingBox walks it.
        setBoundingBox();
        String name = this.water.getName();
        // A null or empty component name falls back to Water, so getName and toString return
        // non-empty text unless setName later replaces it.
        if ((name == null) || (name.length() == 0)) {
            name = "Water";
        }
        setName(name);
    }

    /**
     * Lets the VisibleMolecule release its own state first, then drops the references; afterwards
     * any method that dereferences water, mmc or visibleMolecule would throw, so the object must
     * not be used again.
     */
    public void onRemove() {
        if (visibleMolecule != null) {
            visibleMolecule.onRemove();
        }
        water = null;
        mmc = null;
        atomProps = null;
        visibleMolecule = null;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public void setName(String n) {
        name = n;
    }

    /**
     * Grows the box over each atom from the atoms iterator, which excludes hydrogens, then pads
     * every side by e. Example: atoms with x from 1.0 to 3.0 give a box from -1.0 to 5.0 in x. The
     * hide and fade methods call it again, though the walk does not consult atom visibility.
     */
    private void setBoundingBox() {
        // margin added around the atom coordinates
        float e = 2.0F;
        atoms.reset();
        while (atoms.hasNext()) {
            boundingBox.setWithCondition(atoms.getX(), atoms.getY(), atoms.getZ());
            atoms.next();
        }
        boundingBox.setMin(boundingBox.minx() - e, boundingBox.miny() - e, boundingBox.minz() - e);
        boundingBox.setMax(boundingBox.maxx() + e, boundingBox.maxy() + e, boundingBox.maxz() + e);
        boundingBox.ready();
    }

    /**
     * Asks the owning component for an identifier on first use and caches it, so mmc must still be
     * set at that moment.
     */
    public UOID getId() {
        if (uoid == null) {
            uoid = mmc.getUsableObjectId(this);
        }
        return uoid;
    }

    /**
     * Reports false, while getGraphicComponent returns the owning component that does the graphic
     * work.
     */
    public boolean isGraphicComponent() {
        return false;
    }

    public GraphicComponent getGraphicComponent() {
        return mmc;
    }

    public ComponentElement getComponentElement() {
        return mmc.getComponentElement(this);
    }

    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }

    /**
     * Must run before rendering: VisibleMolecule is built with these handles, and
     * drawTransparentPart does nothing while gl is null.
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * Only the wire and ball-and-wire styles have a transparent pass; before the first render
     * there is no VisibleMolecule, so the answer is false.
     */
    public boolean hasTransparentPart() {
        return (visibleMolecule != null) &&
                ((visibleMolecule.drawType == DRAW_TYPE_WIRE) ||
                        (visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE));
    }

    public void drawTransparentPart() {
        if ((!visible) || (gl == null)) {
            return;
        }
        // Creating it here lets the transparent pass be the first render; setValues copies the
        // current settings so properties set earlier take effect.
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
        }
        // The 2D list is called only when GL recognises it as a list, so a list that was never
        // built is skipped.
        if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
            int dl = visibleMolecule.getDisplayList2D();
            gl.glCallList(dl);
        }
    }

    /**
     * Relies on initDraw or drawTransparentPart having created visibleMolecule; it does not create
     * one itself.
     */
    public void draw() {
        if (!visible) {
            return;
        }
        gl.glCallList(visibleMolecule.getDisplayList());
    }

    public void initDraw() {
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
        }
        // init runs on every call, not only after creation.
        visibleMolecule.init();
    }

    /**
     * Copies every setting into the VisibleMolecule at creation; the individual setters copy
     * single values later. jointRadius is derived as stickRadius minus 0.005, so the default 0.15
     * gives 0.145, and setStickRadius recomputes it the same way. The smooth flag is passed
     * inverted as oldStyleStickColoring.
     */
    protected void setValues() {
        visibleMolecule.drawHydrogens = drawHydrogens;
        visibleMolecule.drawLonePairs = drawLonePairs;
        visibleMolecule.quality = quality;
        visibleMolecule.colorType = colorType;
        visibleMolecule.drawType = drawType;
        visibleMolecule.ballRadius = ballRadius;
        visibleMolecule.bondRadius = bondRadius;
        visibleMolecule.stickRadius = stickRadius;
        visibleMolecule.lineWidth = lineWidth;
        visibleMolecule.jointRadius = (stickRadius - 0.005D);
        visibleMolecule.oldStyleStickColoring = (!smoothStickColoring);
        visibleMolecule.scaledBalls = scaledBalls;
        visibleMolecule.displayBondOrder = displayBondOrder;
        visibleMolecule.bondDistance = bondDistance;
        visibleMolecule.bondWidth = bondWidth;
        visibleMolecule.ballPrecision = ballPrecision;
        visibleMolecule.spacefillPrecision = spacefillPrecision;
        visibleMolecule.bondSlicePrecision = bondSlicePrecision;
        visibleMolecule.stickSlicePrecision = stickSlicePrecision;
        visibleMolecule.jointPrecision = jointPrecision;
    }

    public boolean isSelectedAtom(int atom) {
        return visibleMolecule.isSelectedAtom(atom);
    }

    /**
     * Selects only atoms that are visible, walking the iterator that includes hydrogens. Before
     * the first render there is no VisibleMolecule to hold a selection, so nothing is selected.
     */
    public void select() {
        if (visibleMolecule == null) {
            return;
        }
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (isAtomVisible(atomsWithH.current())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }

    /**
     * Selects atoms, hydrogens included, whose coordinates lie in bb and that are visible; atoms
     * already selected stay selected, since nothing is unselected here.
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if ((bb.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ())) &&
                    (isAtomVisible(atomsWithH.current()))) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
            atomsWithH.next();
        }
    }

    public void selectAtom(int a) {
        visibleMolecule.selectAtom(a);
    }

    public void unSelectAtom(int a) {
        visibleMolecule.unSelectAtom(a);
    }

    public int selectedAtomCount() {
        return visibleMolecule.selectedAtomCount();
    }

    /**
     * For element type 2 the element index is used as an atom index to fetch the atom's label; any
     * other type is described by the component name.
     */
    public String getDescription(ComponentElement ce) {
        if (ce.getElementType() == 2) {
            return this.water.getAtomLabel(ce.getElementIndex());
        }
        return water.getName();
    }

    /**
     * Only the label type molecule, matched ignoring case, yields a label: the single component
     * element for this visualizer. Any other type gives an empty array rather than null.
     */
    public ComponentElement[] getLabelInformation(String labelType) {
        if (labelType.equalsIgnoreCase("molecule")) {
            return new ComponentElement[]{this.mmc.getComponentElement(this)};
        }
        return new ComponentElement[0];
    }

    /**
     * True only when every visible atom is selected and there is at least one. Example: 3 visible
     * with 3 selected gives true; 0 visible and 0 selected gives false. Requires visibleMolecule
     * to exist.
     */
    public boolean isSelected() {
        return (getVisibleAtomCount() == visibleMolecule.selectedAtomCount()) && (visibleMolecule.selectedAtomCount() > 0);
    }

    /**
     * Unselects every atom, hydrogens included, whatever its visibility.
     */
    public void unSelect() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            visibleMolecule.unSelectAtom(atomsWithH.current());
            atomsWithH.next();
        }
    }

    /**
     * Does nothing before the first render; the component's irm is passed through to the selection
     * drawing.
     */
    public void drawAtomSelection(int selectionMode) {
        if (visibleMolecule != null) {
            visibleMolecule.drawAtomSelection(selectionMode, mmc.irm);
        }
    }

    /**
     * Asks the component each call instead of handing out the cached cursors used by this object's
     * own loops.
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
        return this.water.getAtomIterator(enumerateHydrogens);
    }

    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return this.atomProps;
    }

    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
        return this.water.getBondIterator(enumerateHydrogens);
    }

    /**
     * Counted on each call through getAtomIterator, unlike atomCount, which was fixed in the
     * constructor.
     */
    public int getAtomCount(boolean enumerateHydrogens) {
        return getAtomIterator(enumerateHydrogens).getCount();
    }

    public int getBondCount(boolean enumerateHydrogens) {
        return getBondIterator(enumerateHydrogens).getCount();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public Color getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Whole-component visibility overrides per-atom state; before the first render every atom
     * counts as visible.
     */
    public boolean isAtomVisible(int atom) {
        if (!visible) {
            return false;
        }
        if (visibleMolecule == null) {
            return true;
        }
        return visibleMolecule.isAtomVisible(atom);
    }

    /**
     * Before the first render the count is every atom including hydrogens; afterwards only atoms
     * the VisibleMolecule reports as visible are counted.
     */
    public int getVisibleAtomCount() {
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

    /**
     * When the component is currently visible and has been rendered, each atom's draw type is
     * reset to the molecule-wide type, clearing hidden and faded states, and the box is
     * recomputed; this happens even when v equals the current state. Only a real change of
     * visibility is stored and makes the owning component recompute its bounding box.
     */
    public void setVisible(boolean v) {
        if ((visible) && (visibleMolecule != null)) {
            atomsWithH.reset();
            while (atomsWithH.hasNext()) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
                atomsWithH.next();
            }
            setBoundingBox();
        }
        if (visible == v) {
            return;
        }
        visible = v;
        mmc.setBoundingBox();
    }

    /**
     * Restores only faded atoms to the molecule-wide draw type; hidden atoms keep their state.
     */
    public void showFaded() {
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
     * Selected atoms are unselected before hiding, so the selection does not keep atoms that are
     * no longer shown.
     */
    public void hideSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Every atom that is not selected is hidden, including ones already faded; selected atoms keep
     * their draw type and stay selected.
     */
    public void hideUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), HIDDEN);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * As in hideSelected, atoms are unselected before they are faded.
     */
    public void fadeSelected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
            }
            atomsWithH.next();
        }
        setBoundingBox();
    }

    /**
     * Atoms already invisible or currently selected are skipped, so hidden atoms stay hidden
     * instead of becoming faded; both branches call next() to advance the cursor.
     */
    public void fadeUnselected() {
        atomsWithH.reset();
        while (atomsWithH.hasNext()) {
            if ((!visibleMolecule.isAtomVisible(atomsWithH.current())) || (visibleMolecule.isSelectedAtom(atomsWithH.current()))) {
                atomsWithH.next();
            } else {
                visibleMolecule.setAtomDrawType(atomsWithH.current(), FADED);
                atomsWithH.next();
            }
        }
        setBoundingBox();
    }

    public boolean isAtomFaded(int atom) {
        if (visibleMolecule == null) {
            return false;
        }
        return visibleMolecule.isAtomFaded(atom);
    }

    public boolean isHighlighted() {
        return visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean v) {
        visibleMolecule.setHighlighted(v);
    }

    public int getColorType() {
        return colorType;
    }

    /**
     * An unknown name makes the map return null, the unboxing throws, the message is printed and
     * dt stays -1, so the call is ignored. A known name equal to the current type is also ignored;
     * otherwise the code is stored and, after a render, the VisibleMolecule is told to rebuild.
     * Example: WireAndBall sets 5.
     */
    private void setDrawType(String drawType) {
        int dt = -1;
        try {
            dt = ((Integer) drawTypes.get(drawType)).intValue();
        } catch (Exception e) {
            System.out.println("Unexpected type of draw: " + drawType);
        }
        if ((this.drawType == dt) || (dt == -1)) {
            return;
        }
        this.drawType = dt;
        if (visibleMolecule != null) {
            visibleMolecule.drawType = this.drawType;
            visibleMolecule.drawTypeChanged();
        }
    }

    /**
     * Matches low, medium and high ignoring case and maps them to 1, 2 and 3; an unrecognised name
     * leaves quality unchanged. Example: HIGH calls setQuality(3).
     */
    private void setQuality(String propertyName) {
        if ((propertyName.equalsIgnoreCase("medium")) && (quality != 2)) {
            setQuality(2);
        } else if ((propertyName.equalsIgnoreCase("high")) && (quality != 3)) {
            setQuality(3);
        } else if ((propertyName.equalsIgnoreCase("low")) && (quality != 1)) {
            setQuality(1);
        }
    }

    /**
     * Level 3 selects the H precisions (ball 4, spacefill 4, joint 4, stick slices 14, bond slices
     * 8); 2 and 1 select the M and L sets. A level outside 1 to 3 is stored but leaves the
     * precisions as they were. After a render all settings are recopied through setValues before
     * the quality-change notification.
     */
    private void setQuality(int quality) {
        if (this.quality == quality) {
            return;
        }
        this.quality = quality;
        if (quality == 3) {
            this.ballPrecision = DEFAULT_H_BALL_PRECISION;
            this.spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;

            this.jointPrecision = DEFAULT_H_JOINT_PRECISION;
            this.stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
            this.bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
        } else if (quality == 2) {
            this.ballPrecision = DEFAULT_M_BALL_PRECISION;

            this.spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
            this.jointPrecision = DEFAULT_M_JOINT_PRECISION;
            this.stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
            this.bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        } else if (quality == 1) {
            this.ballPrecision = DEFAULT_L_BALL_PRECISION;
            this.spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;

            this.jointPrecision = DEFAULT_L_JOINT_PRECISION;
            this.stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
            this.bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
        }
        if (visibleMolecule != null) {
            setValues();
            visibleMolecule.qualityChanged();
        }
    }

    /**
     * Returns early when the flag is unchanged, so setting the same property again does not
     * trigger a rebuild.
     */
    private void showHydrogens(boolean flag) {
        if (this.drawHydrogens == flag) {
            return;
        }
        this.drawHydrogens = flag;
        if (visibleMolecule != null) {
            visibleMolecule.drawHydrogens = flag;
            visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * Follows the same pattern as showHydrogens and sends the same change notification.
     */
    private void showLonePairs(boolean flag) {
        if (this.drawLonePairs == flag) {
            return;
        }
        this.drawLonePairs = flag;
        if (visibleMolecule != null) {
            visibleMolecule.drawLonePairs = flag;
            visibleMolecule.showHydrogensChanged();
        }
    }

    /**
     * Only the exact, case-sensitive strings CPK and Constant are accepted; any other text leaves
     * the color type unchanged.
     */
    private void setColorType(String propertyValue) {
        int ct = -1;
        if (propertyValue.equals("CPK")) {
            ct = 1;
        } else if (propertyValue.equals("Constant")) {
            ct = 2;
        }
        if ((this.colorType == ct) || (ct == -1)) {
            return;
        }
        this.colorType = ct;
        if (visibleMolecule != null) {
            visibleMolecule.colorType = this.colorType;
            visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * Stores the color without a change check; after a render the color-type notification is
     * reused to recolor.
     */
    public void setColor(Color color) {
        this.color = color;
        if (visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }
    }

    private void setSpacefillRadius(float r) {
    }

    /**
     * Both the ball and the wire views depend on the ball radius, so both are flagged for rebuild;
     * the value is taken even when unchanged.
     */
    private void setBallRadius(float r) {
        this.ballRadius = r;
        if (visibleMolecule != null) {
            visibleMolecule.ballRadius = this.ballRadius;
            visibleMolecule.needRecreateOneBall = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * The template bond is flagged on every call; full bond and stick geometry is flagged only
     * under smooth stick coloring.
     */
    private void setBondRadius(double radius) {
        this.bondRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.bondRadius = this.bondRadius;
            visibleMolecule.needRecreateOneBond = true;
            if (smoothStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    private void setLineWidth(float l) {
        this.lineWidth = l;
        if (visibleMolecule != null) {
            visibleMolecule.lineWidth = this.lineWidth;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Keeps jointRadius at stickRadius minus 0.005, as setValues does: a radius of 0.2 gives
     * 0.195.
     */
    private void setStickRadius(double radius) {
        this.stickRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.stickRadius = this.stickRadius;
            visibleMolecule.jointRadius = (this.stickRadius - 0.005D);
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateOneJoint = true;
            if (smoothStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * Bond distance shapes both the bond and the wire geometry, so both are flagged; setBondWidth
     * below follows the same pattern.
     */
    private void setBondDistance(int bondDistance) {
        this.bondDistance = bondDistance;
        if (visibleMolecule != null) {
            visibleMolecule.bondDistance = this.bondDistance;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    private void setBondWidth(int bondWidth) {
        this.bondWidth = bondWidth;
        if (visibleMolecule != null) {
            visibleMolecule.bondWidth = this.bondWidth;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * The VisibleMolecule keeps the inverse flag, oldStyleStickColoring, so the value is negated
     * when copied.
     */
    private void setSmoothStickStyle(boolean style) {
        this.smoothStickColoring = style;
        if (visibleMolecule != null) {
            visibleMolecule.oldStyleStickColoring = (!this.smoothStickColoring);
            visibleMolecule.stickStyleChanged();
        }
    }

    private void setScaledBalls(boolean b) {
        this.scaledBalls = b;
        if (visibleMolecule != null) {
            visibleMolecule.scaledBalls = this.scaledBalls;
            visibleMolecule.needRecreateBalls = true;
        }
    }

    /**
     * Showing or dropping bond order changes both the bond and the wire geometry, so both are
     * flagged.
     */
    private void setDisplayBondOrder(boolean b) {
        this.displayBondOrder = b;
        if (visibleMolecule != null) {
            visibleMolecule.displayBondOrder = this.displayBondOrder;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Returns the raw string last stored under the name, or null for names never set or not under
     * the Water prefix.
     */
    public String getDrawProperty(String propertyName) {
        return drawProperties.getProperty(propertyName);
    }

    public void setDrawProperty(String propertyName, String propertyValue) {
        // A bare Quality name is redirected to Water.Quality by a recursive call.
        if (propertyName.equals("Quality")) {
            setDrawProperty("Water.Quality", propertyValue);
            return;
        }
        // Colors.CPK changes only trigger a recolor here; those names do not start with Water, so
        // they are not stored.
        if (propertyName.startsWith("Colors.CPK")) {
            if (visibleMolecule != null) {
                visibleMolecule.colorTypeChanged();
            }
        }
        // The prefix test is startsWith, so a name such as Water.Unknown is stored but matches no
        // branch below.
        if (!propertyName.startsWith("Water")) {
            return;
        }
        // The raw value is stored before it is parsed, so getDrawProperty returns it even when a
        // setter ignores it, and a numeric value that fails to parse stays stored while parseInt,
        // parseDouble or the Float conversion throws NumberFormatException.
        drawProperties.setProperty(propertyName, propertyValue);
        if (propertyName.equals("Water.DrawType")) {
            setDrawType(propertyValue);
        } else if (propertyName.equals("Water.Hydrogens")) {
            // Boolean.valueOf yields true only for true in any letter case; any other text, null
            // included, gives false.
            showHydrogens(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("Water.LonePairs")) {
            showLonePairs(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("Water.Quality")) {
            setQuality(propertyValue);
        } else if (propertyName.equals("Water.Color")) {
            // Color.decode accepts decimal, octal or hex forms such as #00FF00 or 0x00FF00 and
            // throws NumberFormatException for other text.
            setColor(Color.decode(propertyValue));
        } else if (propertyName.equals("Water.ColorType")) {
            setColorType(propertyValue);
        } else if (propertyName.equals("Water.BallRadius")) {
            setBallRadius(new Float(propertyValue).floatValue());
        } else if (propertyName.equals("Water.BondRadius")) {
            setBondRadius(Double.parseDouble(propertyValue));
        } else if (propertyName.equals("Water.StickRadius")) {
            setStickRadius(Double.parseDouble(propertyValue));
        } else if (propertyName.equals("Water.LineWidth")) {
            setLineWidth(Float.valueOf(propertyValue).floatValue());
        } else if (propertyName.equals("Water.BondDistance")) {
            setBondDistance(Integer.parseInt(propertyValue));
        } else if (propertyName.equals("Water.BondWidth")) {
            setBondWidth(Integer.parseInt(propertyValue));
        } else if (propertyName.equals("Water.SmoothStickStyle")) {
            setSmoothStickStyle(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("Water.ScaledBalls")) {
            setScaledBalls(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("Water.DisplayBondOrder")) {
            setDisplayBondOrder(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("Water.Visible")) {
            // Routes through setVisible, which also resets per-atom hidden and faded states while
            // the component is shown.
            setVisible(Boolean.valueOf(propertyValue).booleanValue());
        }
    }
}
