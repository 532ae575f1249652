package beldetia.marvin.space;

import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MacroMolecule.NucleicAcid;
import beldetia.struc.MacroMolecule.Polymer;
import beldetia.struc.MacroMolecule.Protein;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.MoleculeIterators.AtomIteratorInterface;
import beldetia.struc.MoleculeIterators.AtomPropertyInterface;
import beldetia.struc.MoleculeIterators.BondIteratorInterface;
import beldetia.struc.MoleculeIterators.MoleculeInterface;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 *
 * The {@link MacroMolecule} moleculecomponent can contain more macromolecules
 * (Polymer objects). The visualizing of a PolymerVisualizer object is the
 * job of these object.
 *
 */
public class PolymerVisualizer implements MoleculeInterface, MoleculeVisualizer, UsableObject {

    /**
     * precision for creating balls.
     */
    protected static final int DEFAULT_H_BALL_PRECISION = 3;
    /**
     * precision for creating spacefill's balls.
     */
    protected static final int DEFAULT_H_SPACEFILL_PRECISION = 3;
    /**
     * precision for creating joints between sticks and bonds.
     */
    protected static final int DEFAULT_H_JOINT_PRECISION = 3;
    /**
     * precision for creating bonds.
     */
    private static final int DEFAULT_H_BOND_SLICE_PRECISION = 8;
    /**
     * precision for creating sticks.
     */
    private static final int DEFAULT_H_STICK_SLICE_PRECISION = 12;


    /**
     * precision for creating balls.
     */
    protected static final int DEFAULT_M_BALL_PRECISION = 2;
    /**
     * precision for creating spacefill's balls.
     */
    protected static final int DEFAULT_M_SPACEFILL_PRECISION = 3;
    /**
     * precision for creating joints between sticks and bonds.
     */
    protected static final int DEFAULT_M_JOINT_PRECISION = 2;
    /**
     * precision for creating bonds.
     */
    private static final int DEFAULT_M_BOND_SLICE_PRECISION = 6;
    /**
     * precision for creating sticks.
     */
    private static final int DEFAULT_M_STICK_SLICE_PRECISION = 8;


    /**
     * precision for creating balls.
     */
    protected static final int DEFAULT_L_BALL_PRECISION = 2;
    /**
     * precision for creating spacefill's balls.
     */
    protected static final int DEFAULT_L_SPACEFILL_PRECISION = 2;
    /**
     * precision for creating joints between sticks and bonds.
     */
    protected static final int DEFAULT_L_JOINT_PRECISION = 1;
    /**
     * precision for creating bonds.
     */
    protected static final int DEFAULT_L_BOND_SLICE_PRECISION = 4;
    /**
     * precision for creating sticks.
     */
    protected static final int DEFAULT_L_STICK_SLICE_PRECISION = 6;


    /**
     * radius of balls in balls and sticks
     */
    protected static final double DEFAULT_BALL_RADIUS = 0.4;
    /**
     * default radius for bonds
     */
    protected static final double DEFAULT_BOND_RADIUS = 0.1;
    /**
     * default radius for sticks
     */
    protected static final double DEFAULT_STICK_RADIUS = 0.15;
    /**
     * width of lines in wireframe
     */
    protected static final double DEFAULT_LINE_WIDTH = 2.0;

    /**
     * distance of lines in wireframe (between 0 and 100).
     */
    protected static final int DEFAULT_BOND_DISTANCE = 100;
    /**
     * width of lines in wireframe (between 0 and 100)
     */
    protected static final int DEFAULT_BOND_WIDTH = 50;
    /**
     * if true, then the sticks are drawn with smooth coloring instead of
     * step-colors
     */
    protected static final boolean SMOOTH_STICKS = false;

    /**
     * if true, then the balls are drawn in different sizes.
     */
    protected static final boolean SCALED_BALLS = false;
    /**
     * if true, then bonds' visualization always take it's order into account.
     * if false, a single bond will be drawn between atoms. Applies for all
     * of the draw styles.
     */
    protected static final boolean DISPLAY_BOND_ORDER = true;

    /**
     * default color.
     */
    protected static final Color DEFAULT_COLOR = new Color(190, 190, 190);
    
    public static final int DRAW_TYPE_WIRE = 2;
    public static final int DRAW_TYPE_BALL = 3;
    public static final int DRAW_TYPE_STICK = 4;
    public static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    public static final int DRAW_TYPE_BALL_AND_STICK = 6;
    public static final int DRAW_TYPE_SPACEFILL = 7;
    
    /**
     * the draw types.
     */
    protected static HashMap drawTypes = new HashMap();
    
    protected Properties drawProperties = new Properties();
    

    ///////////////////////////////////////////////////////////////////////////
    // member variables
    ///////////////////////////////////////////////////////////////////////////

    /**
     * the polymer the polymervisualizer controls. (polymer is a MacroMolecule
     * object).
     */
    MacroMolecule.Polymer poly = null;

    /**
     * index number of the chain in visualization.
     */
    private int chainNo;

    /**
     * used by the MacroMoleculeComponent for getting an unique id for this
     * object.
     */
    private UOID uoid = null;

    /**
     * parent macromoleculecomponent of the visualizer
     */
    MacroMoleculeComponent mmc = null;
    /**
     * GL object which can access the graphic library.
     */
    GL gl = null;
    /**
     * GLU object which can access the graphic library.
     */
    GLU glu = null;
    /**
     * bounding box of polymer.
     */
    protected BoundingBox boundingBox = new BoundingBox();

    /**
     * the name of Polymer.
     */
    protected String name;

    /**
     * hydrogens are just shown, if true and hidden if false.
     */
    private boolean drawHydrogens = false;
    /**
     * lone pairs are just shown, if true and hidden if false.
     */
    private boolean drawLonePairs = true;
    /**
     * This is the value what the visibleMolecule is using.
     */
    private int drawType = DRAW_TYPE_WIRE;
    /**
     * This is the value what the visibleMolecule is using.
     */
    private int colorType = 1;

    private int quality = 2;
    /**
     * precision for creating balls.
     */
    protected int ballPrecision = DEFAULT_M_BALL_PRECISION;
    /**
     * precision for drawing spacefill's balls.
     */
    protected int spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
    /**
     * precision for creating bonds.
     */
    protected int bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
    /**
     * precision for creating sticks.
     */
    protected int stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
    /**
     * precision for creating joints between sticks and sticks and bonds.
     */
    protected int jointPrecision = DEFAULT_M_JOINT_PRECISION;
    /**
     * radius of balls in ball and sticks and spacefill
     */
    protected double ballRadius = DEFAULT_BALL_RADIUS;
    /**
     * radius of bonds
     */
    protected double bondRadius = DEFAULT_BOND_RADIUS;
    /**
     * radius of sticks
     */
    protected double stickRadius = DEFAULT_STICK_RADIUS;
    /**
     * width of lines in wireframe
     */
    protected double lineWidth = DEFAULT_LINE_WIDTH;
    /**
     * distance of lines in wireframe (between 0 and 100).
     */
    protected int bondDistance = DEFAULT_BOND_DISTANCE;
    /**
     * width of lines in wireframe (between 0 and 100)
     */
    protected int bondWidth = DEFAULT_BOND_WIDTH;
    /**
     * if true the visibleMolecule will draw sticks with step-colors
     */
    protected boolean oldStyleStickColoring = !SMOOTH_STICKS;
    /**
     * if true the visibleMolecule will draw balls with different sizes
     */
    protected boolean scaledBalls = SCALED_BALLS;


    /**
     * if true the bond visualization will take bond's degree into account.
     */
    protected boolean displayBondOrder = DISPLAY_BOND_ORDER;


    /**
     * If visible == false, then visualization will not display this component
     * (it's molecule).
     */
    private boolean visible = true;

    /**
     * graphic representation of the polymer. It is created when drawing is
     * initialized and released in onRemove function.
     */
    VisibleMolecule visibleMolecule = null;

    /*******************************************************************************
     * color is used if the colorType is single color
     */
    private Color color = DEFAULT_COLOR;

    /**
     * iterates the atoms of the polymer, without H atoms.
     */
    private AtomIteratorInterface atoms = null;
    /**
     * iterates the atomes, including the H atomes, which belong to the polymer.
     */
    private AtomIteratorInterface atomsWithH = null;
    /**
     * iterates the bonds of the polymer, without bonds of H atoms.
     */
    private BondIteratorInterface bonds = null;
    /**
     * iterates the bonds, including the H atomes, which belong to the polymer.
     */
    private BondIteratorInterface bondsWithH = null;
    /**
     * ables to compute the properties of atoms.
     */
    private AtomPropertyInterface atomProps = null;
    /**
     * use when the color is COLOR_TYPE_RAINBOW
     */
    private Palette rainbowPalette = null;
    /**
     * use when the color is COLOR_TYPE_RAINBOW
     */
    private int startIndex = 0;
    /**
     * use when the color is COLOR_TYPE_BFACTOR
     */
    private Palette bfactorPalette = null;

    private int atomCount = 0;
    private int atomCountWithH = 0;
    private int bondCount = 0;
    private int bondCountWithH = 0;

    ///////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * constructor
     *
     * @param poly the Polymer
     * @param mmc the MacroMoleculeComponent
     */
    public PolymerVisualizer(Polymer poly, MacroMoleculeComponent mmc) {
        // The map is static, so every constructor call re-puts the same keys; the map is shared by
        // all visualizers and setDrawType reads from it, so a name added here is accepted by every
        // instance.
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Stick", new Integer(DRAW_TYPE_STICK));
        drawTypes.put("BallAndWire", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        // Both word orders map to the same draw type, so "WireAndBall" and "BallAndWire" are
        // interchangeable property values.
        drawTypes.put("WireAndBall", new Integer(DRAW_TYPE_BALL_AND_WIRE));
        drawTypes.put("BallAndStick", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("StickAndBall", new Integer(DRAW_TYPE_BALL_AND_STICK));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
        
        this.poly = poly;
        this.mmc = mmc;

        // The four iterators and the property object are fetched once and kept; all later loops
        // reuse these same iterator instances by calling reset, so two loops over one iterator
        // must not be nested.
        atoms = poly.getAtomIterator(false);
        atomsWithH = poly.getAtomIterator(true);
        bonds = poly.getBondIterator(false);
        bondsWithH = poly.getBondIterator(true);
        atomProps = poly.getAtomProperty();

        // The counts are cached at construction and are not refreshed, so a later change in the
        // polymer is not reflected by getAtomCount or getBondCount.
        atomCount = atoms.getCount();
        atomCountWithH = atomsWithH.getCount();
        bondCount = bonds.getCount();
        bondCountWithH = bondsWithH.getCount();

        // Runs before any visibleMolecule exists, so isAtomVisible answers true for every atom and
        // the box covers all atoms, hydrogens included.
        setBoundingBox();
        // The draw type is taken from the parent component; the draw properties are not applied
        // here, so this instance starts from the field defaults until setDrawProperty is called.
        drawType = mmc.drawType;

        String name = poly.getName();
        // A null or empty polymer name falls back to "Polymer", so getName and toString never
        // return null after construction.
        if (name == null || name.length() == 0) {
            name = "Polymer";
        }
        setName(name);
    }

    /**
     * destructor
     */
    public void onRemove() {
        // The visible molecule releases its own graphic resources first; the references are
        // cleared afterwards, so any method that uses mmc, poly or visibleMolecule after onRemove
        // throws a NullPointerException.
        if (visibleMolecule != null) {
            visibleMolecule.onRemove();
        }
        poly = null;
        mmc = null;
        atomProps = null;
        visibleMolecule = null;
    }

    public UOID getId() {
        // The id is requested lazily from the parent and cached; it needs mmc, so the first call
        // must come before onRemove.
        if (uoid == null) {
            uoid = mmc.getUsableObjectId(this);
        }
        return uoid;
    }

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

    public Polymer getPolymer() {
        return poly;
    }

    public Molecule toMolecule() {
        Molecule mol = new Molecule();
        poly.addToMolecule(mol);
        return mol;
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
     * gets the index number in visualization
     */
    public int getChainNumber() {
        return chainNo;
    }

    /**
     * Sets the index number of the chain in visualization.
     */
    public void setChainNumber(int cn) {
        chainNo = cn;
    }

    ///////////////////////////////////////////////////////////////////////////
    // SUBFUNCTIONS FOR INTERACTION WITH MOLECULECOMPONENT'S CHILD OBJECT
    ///////////////////////////////////////////////////////////////////////////

    /**
     * gets the index of first color which will be used to draw the first
     * atom. Only meaningfull in color type RAINBOW.
     */
    public int getRainbowIndex() {
        return startIndex;
    }

    /**
     * gets the palette for using color type RAINBOW.
     */
    public Palette getRainbowPalette() {
        return rainbowPalette;
    }

    /**
     * Sets the palette what will be used in case of COLOR_TYPE_RAINBOW
     * applying the color.
     *
     * @param startIndex index of first color which will be used to draw the
     * first atom. Only meaningfull in color type RAINBOW.
     * @param pal palette class what has a function to create color from
     * values.
     */
    public void setRainbowPalette(int startIndex, Palette pal) {
        this.rainbowPalette = pal;
        this.startIndex = startIndex;
    }

    /**
     * Sets the palette what will be used in case of COLOR_TYPE_BFACTOR
     * applying the color.
     *
     * @param pal palette class what has a function to create color from
     * values.
     */
    public void setBFactorPalette(Palette pal) {
        bfactorPalette = pal;
    }

    /**
     * Calculates the bounding box from the visible atoms, extended by a
     * margin on every side.
     */
    private void setBoundingBox() {
        // Margin added on every side of the box: atoms spanning x from 1 to 5 give a box from -1
        // to 7.
        float e = 2;
        AtomIteratorInterface ai = getAtomIterator(true);
        boundingBox.clear();
        for (ai.reset(); ai.hasNext(); ai.next()) {
            if (isAtomVisible(ai.current())) {
                boundingBox.setWithCondition(ai.getX(), ai.getY(), ai.getZ());
            }
        }
        // The margin is added only when the x extent is positive; with no visible atom, or with
        // all atoms on one x value, the box is left without margin.
        if (boundingBox.maxx() - boundingBox.minx() > 0) {
            boundingBox.setMin(boundingBox.minx() - e, boundingBox.miny() - e, boundingBox.minz() - e);
            boundingBox.setMax(boundingBox.maxx() + e, boundingBox.maxy() + e, boundingBox.maxz() + e);
        }
        // ready is called in every case, even when no atom was added to the box.
        boundingBox.ready();
    }

    /**
     * Sets the GL object.
     * @param gl a GL object.
     * @param glu a GLU object.
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * gets the atom iterator.
     * @param enumerateHydrogens if true, then iterator will enumerate the H atoms
     * which belong to the polymer.
     */
    public AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
        return enumerateHydrogens ? atomsWithH : atoms;
    }

    /**
     * gets the atom property.
     */
    public AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }

    /**
     * gets the bond iterator.
     * @param enumerateHydrogens if true, then the iterator will enumerate the H atoms
     * which belong to the polymer.
     */
    public BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
        return enumerateHydrogens ? bondsWithH : bonds;
    }

    /**
     * gets the count of polymer's atoms.
     */
    public int getAtomCount(boolean enumerateHydrogens) {
        return enumerateHydrogens ? atomCountWithH : atomCount;
    }


    /**
     * gets the count of polymer's bond.
     */
    public int getBondCount(boolean enumerateHydrogens) {
        return enumerateHydrogens ? bondCountWithH : bondCount;
    }

    public Protein.TurnIterator getTurnIterator() {
        if (poly instanceof Protein) {
            return ((Protein) poly).getTurnIterator();
        }
        return null;
    }

    public Protein.HelixIterator getHelixIterator() {
        if (poly instanceof Protein) {
            return ((Protein) poly).getHelixIterator();
        }
        return null;
    }

    public Protein.SheetIterator getSheetIterator() {
        if (poly instanceof Protein) {
            return ((Protein) poly).getSheetIterator();
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // (INTERFACE) FUNCTIONS FOR DRAWABLE OBJECTS (DRAWN BY PARENT)
    ///////////////////////////////////////////////////////////////////////////
    /**
     * gets the boundingbox of polymer.
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Draws the visibleMolecule by calling its display list. If the visible
     * molecule is not created yet, it will produce an error.
     */
    public void draw() {
        // Unlike drawTransparentPart, this does not create the visible molecule; calling it while
        // visible is true and before initDraw throws a NullPointerException.
        if (gl == null) {
            return;
        }
        if (!visible) {
            return;
        }
        gl.glCallList(visibleMolecule.getDisplayList());
    }

    public boolean hasTransparentPart() {
        // Only the wire based draw types report a transparent part, because they are the ones
        // rendered through the 2D display list.
        return visibleMolecule != null
                && (visibleMolecule.drawType == DRAW_TYPE_WIRE || visibleMolecule.drawType == DRAW_TYPE_BALL_AND_WIRE);
    }

    /**
     * Draws the transparent part of the visible molecule (the 2d rendering).
     */
    public void drawTransparentPart() {
        if (gl == null || !visible) {
            return;
        }
        // The visible molecule can be created here as well as in initDraw; both paths copy the
        // rainbow and B-factor palettes.
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
            visibleMolecule.rainbowPalette = rainbowPalette;
            visibleMolecule.startIndex = startIndex;
            visibleMolecule.bfactorPalette = bfactorPalette;
        }
        // The 2D list is only called when it exists in GL, so an uninitialised molecule draws
        // nothing here instead of failing.
        if (gl.glIsList(visibleMolecule.getDisplayList2D())) {
            int dl = visibleMolecule.getDisplayList2D();
            gl.glCallList(dl);
        }
    }

    /**
     * Draws selection (empty function).
     */
    public void drawSelection() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // (INTERFACE) FUNCTIONS FOR SELECT OBJECTS (CALLED BY PARENT)
    ///////////////////////////////////////////////////////////////////////////
    /**
     * allows select an atom in the polymer.
     * @param i the number of atome in the polymer.
     */
    public void selectAtom(int i) {
        // The per-atom selection methods need visibleMolecule; they throw a NullPointerException
        // before initDraw or drawTransparentPart has created it.
        visibleMolecule.selectAtom(i);
    }

    /**
     * unselects an atom in the polymer.
     * @param i the number of atome in the polymer.
     */
    public void unSelectAtom(int i) {
        visibleMolecule.unSelectAtom(i);
    }

    /**
     * Tells if a given atom is selected or not.
     * @param i the number of atome in the polymer.
     */
    public boolean isSelectedAtom(int i) {
        return visibleMolecule.isSelectedAtom(i);
    }

    /**
     * Gets the number of selected atoms in this polymer.
     */
    public int selectedAtomCount() {
        return visibleMolecule.selectedAtomCount();
    }

    /**
     * used for labeling of componentelements.
     */
    public String getDescription(ComponentElement ce) {
        // element type 2 is an atom
        if (ce.getElementType() == 2) {
            return atomProps.getLabel(ce.getElementIndex());
        } else {
            return getName();
        }
    }

    /**
     * gets the label informations of the parameter labeltyle as atom, residue
     * or molecule, and register these to the componentelements array. Than it
     * returns it.
     * @param labelType type of the label's string
     */
    public ComponentElement[] getLabelInformation(String labelType) {
        if (labelType.equalsIgnoreCase("atom")) {
            // Sized for every atom including hydrogens, then trimmed to the visible ones; with no
            // visible atom an empty array is returned.
            ComponentElement[] ce = new ComponentElement[getAtomCount(true)];
            int i = 0;
            // All element lists share the component and part id of this visualizer; element type 2
            // marks each entry as an atom.
            ComponentElement cethis = mmc.getComponentElement(this);
            for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
                if (isAtomVisible(atomsWithH.current())) {
                    ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(), 2, atomsWithH.current());
                    ce[i].setDescription(getDescription(ce[i]));
                    i++;
                }
            }
            ComponentElement[] ret = new ComponentElement[i];
            System.arraycopy(ce, 0, ret, 0, i);
            return ret;
        } else if (labelType.equalsIgnoreCase("molecule")) {


            // An invisible polymer yields an empty array for the "molecule" label type, through
            // the return at the end of the method.
            if (this.isVisible()) {
                return new ComponentElement[]{mmc.getComponentElement(this)};
            }

        } else if (labelType.equalsIgnoreCase("residue") && poly instanceof Protein) {

            // Protein residues are labelled through their alpha carbon atoms, one element per
            // residue.
            AtomIteratorInterface catoms = ((Protein) poly).getCAlphaAtomIterator();
            ComponentElement[] ce = new ComponentElement[catoms.getCount()];
            int i = 0;
            ComponentElement cethis = mmc.getComponentElement(this);
            for (catoms.reset(); catoms.hasNext(); catoms.next()) {
                if (isAtomVisible(catoms.current())) {
                    ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(), 2, catoms.current());
                    byte[] c = null;
                    c = Colors.getResidueByteColor(atomProps.getResidueTypeId(catoms.current()));
                    // Each byte color component is doubled to give the Color component, so a byte
                    // value of 100 becomes 200.
                    ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
                    // The first three characters of the residue atom label are dropped for
                    // proteins, and two for nucleic acids below.
                    ce[i].setDescription(catoms.getResidueAtomLabel().substring(3));
                    i++;
                }
            }
            ComponentElement[] ret = new ComponentElement[i];
            System.arraycopy(ce, 0, ret, 0, i);
            return ret;
        } else if (labelType.equalsIgnoreCase("residue") && poly instanceof NucleicAcid) {

            AtomIteratorInterface batoms = ((NucleicAcid) poly).getBackboneAtomIterator();
            ComponentElement[] ce = new ComponentElement[batoms.getCount()];
            int i = 0;
            ComponentElement cethis = mmc.getComponentElement(this);
            for (batoms.reset(); batoms.hasNext(); batoms.next()) {
                if (isAtomVisible(batoms.current())) {
                    ce[i] = new ComponentElement(cethis.getComponent(), cethis.getComponentPartId(), 2, batoms.current());
                    byte[] c = null;
                    c = Colors.getResidueByteColor(atomProps.getResidueTypeId(batoms.current()));
                    ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
                    ce[i].setDescription(batoms.getResidueAtomLabel().substring(2));
                    i++;
                }
            }
            ComponentElement[] ret = new ComponentElement[i];
            System.arraycopy(ce, 0, ret, 0, i);
            return ret;
        }
        // Unknown label types, "residue" on a polymer that is neither a Protein nor a NucleicAcid,
        // and an invisible "molecule" all give an empty array.
        return new ComponentElement[0];
    }

    ///////////////////////////////////////////////////////////////////////////
    // SELECTION FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Tells that the polymervisualizer is selected or not.
     */
    public boolean isSelected() {
        // Selected only when every visible atom is selected and there is at least one, so a
        // polymer with no visible atom is never selected.
        return getVisibleAtomCount() == visibleMolecule.selectedAtomCount()
                && visibleMolecule.selectedAtomCount() > 0;
    }

    /**
     * selects all atoms in the molecule.
     */
    public void select() {
        // Before the first render there is no visible molecule to hold a selection.
        if (visibleMolecule == null) {
            return;
        }
        // Only visible atoms are selected, while unSelect clears every atom, hidden ones included.
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (isAtomVisible(atomsWithH.current())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
        }
    }

    /**
     * unselects all atoms in the molecule.
     */
    public void unSelect() {
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            visibleMolecule.unSelectAtom(atomsWithH.current());
        }
    }

    /**
     * Selects the atom which is in the given boundingbox.
     * @param bb a bounding box reaching from (minX,minY,minZ) to
     * (maxX, maxY, maxZ). Only those atoms will be selected, which are inside
     * of this.
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (bb.contains(atomsWithH.getX(), atomsWithH.getY(), atomsWithH.getZ())
                    && isAtomVisible(atomsWithH.current())) {
                visibleMolecule.selectAtom(atomsWithH.current());
            }
        }
    }

    /**
     * Selects every residue which has at least one selected atom.
     */
    public void extendSelectionToResidues() {
        // The selection is copied first because selectAtom in the loop below changes the live
        // array; reading the copy keeps the test to the atoms selected before the call.
        boolean[] atomSelection = new boolean[visibleMolecule.selectedAtoms.length];
        System.arraycopy(visibleMolecule.selectedAtoms, 0, atomSelection,
                0, visibleMolecule.selectedAtoms.length);
        // Walks the atoms without hydrogens, so a residue is extended only from a selected heavy
        // atom; the cast requires that iterator to be a Polymer.AtomIterator.
        Polymer.AtomIterator pai = (Polymer.AtomIterator) atoms;
        MoleculeIterators.AtomIteratorInterface res;
        for (pai.reset(); pai.hasNext(); pai.next()) {
            if (atomSelection[pai.current()]) {
                int sqn = pai.getSeqNo();
                // The range from sqn to sqn gives the atoms of that single residue.
                res = poly.getAtomIterator(sqn, sqn);
                for (res.reset(); res.hasNext(); res.next()) {
                    // Each residue atom is given the current draw type before selection, so hidden
                    // or faded atoms of the residue become visible again.
                    visibleMolecule.setAtomDrawType(res.current(), visibleMolecule.drawType);
                    selectAtom(res.current());
                }
            }
        }
    }

    /**
     * Draws the selection around the selected atoms.
     * @param mode the selection drawing mode
     */
    public void drawAtomSelection(int mode) {
        // Does nothing until the visible molecule exists.
        if (visibleMolecule != null) {
            visibleMolecule.drawAtomSelection(mode, mmc.irm);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // INITIALIZING THE DRAWING
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Creates the visiblemolecule if needed and initializes it before drawing.
     */
    public void initDraw() {
        // The molecule is built only once; later calls just run init again. Palettes are copied
        // only at creation, so palettes set afterwards reach it only through a new molecule.
        if (visibleMolecule == null) {
            visibleMolecule = new VisibleMolecule(gl, glu, this);
            setValues();
            visibleMolecule.rainbowPalette = rainbowPalette;
            visibleMolecule.startIndex = startIndex;
            visibleMolecule.bfactorPalette = bfactorPalette;
        }
        visibleMolecule.init();
    }

    /**
     * Sets the param of visibleMolecule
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
        // The joint radius is kept slightly below the stick radius: a stick radius of 0.15 gives a
        // joint radius of 0.145.
        visibleMolecule.jointRadius = stickRadius - 0.005;
        visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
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

    ///////////////////////////////////////////////////////////////////////////
    // PROPERTY MANAGEMENT SUBFUNCTIONS
    ///////////////////////////////////////////////////////////////////////////

    public Color getColor() {
        // color type 4 colors by chain
        if (colorType == 4) {
            // Color type 4 ignores the stored color and derives it from the chain index, doubling
            // each byte component.
            byte[] c = Colors.getChainColor(chainNo);
            return new Color(c[0] * 2, c[1] * 2, c[2] * 2);
        } else {
            return color;
        }
    }

    /**
     * @return returns the poly is visible or not.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Before the visible molecule exists every atom counts as visible, provided the polymer itself
     * is visible.
     */
    public boolean isAtomVisible(int i) {
        if (!visible) {
            return false;
        }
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

    /**
     * An invisible polymer reports 0; before the visible molecule exists the count includes
     * hydrogens.
     */
    public int getVisibleAtomCount() {
        if (!visible) {
            return 0;
        }
        if (visibleMolecule == null) {
            return getAtomCount(true);
        }
        int c = 0;
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
                c++;
            }
        }
        return c;
    }

    /**
     * Sets the moecule's visualizing.
     * @param v if true, the molecule will be displayed in viewer.
     */
    public void setVisible(boolean v) {
        // While visible, every atom is reset to the current draw type, showing all hidden and
        // faded atoms, before any early return; this happens even when v equals the current state.
        if (visible) {
            if (visibleMolecule != null) {
                for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
                    visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
                }
                setBoundingBox();
            }
        }
        if (visible == v) {
            return;
        }
        // Only an actual change of visibility makes the parent recompute its box, since the parent
        // box depends on which polymers are visible.
        visible = v;
        mmc.setBoundingBox();
    }

    /**
     * Sets those atoms visible, which are faded.
     */
    public void showFaded() {

        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (isAtomFaded(atomsWithH.current())) {

                visibleMolecule.setAtomDrawType(atomsWithH.current(), visibleMolecule.drawType);
            }
        }
        setBoundingBox();
    }

    /**
     * hides all the selected atoms.
     */
    public void hideSelected() {
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                visibleMolecule.unSelectAtom(atomsWithH.current());
                // Draw type -1 hides an atom and -2 fades it; hidden atoms are unselected first so
                // the selection only holds shown atoms.
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);

            }
        }
        // Each visibility change recomputes the box, so it stays around the atoms that remain
        // visible.
        setBoundingBox();
    }

    /**
     * hides all the unselected atoms.
     */
    public void hideUnselected() {
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {

                visibleMolecule.setAtomDrawType(atomsWithH.current(), -1);
            }
        }
        setBoundingBox();
    }

    /**
     * fades all the selected atoms.
     */
    public void fadeSelected() {
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (visibleMolecule.isSelectedAtom(atomsWithH.current())) {

                visibleMolecule.unSelectAtom(atomsWithH.current());
                visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);

            }
        }
        setBoundingBox();
    }

    /**
     * fades all the visible unselected atoms.
     */
    public void fadeUnselected() {

        // Only visible atoms are faded, so hidden atoms stay hidden instead of turning faded.
        for (atomsWithH.reset(); atomsWithH.hasNext(); atomsWithH.next()) {
            if (visibleMolecule.isAtomVisible(atomsWithH.current())) {
                if (!visibleMolecule.isSelectedAtom(atomsWithH.current())) {
                    visibleMolecule.setAtomDrawType(atomsWithH.current(), -2);
                }
            }
        }
        setBoundingBox();
    }

    public boolean isHighlighted() {
        return visibleMolecule.isHighlighted();
    }

    public void setHighlighted(boolean v) {
        visibleMolecule.setHighlighted(v);
    }

    ///////////////////////////////////////////////////////////////////////////
    // PROPERTY MANAGEMENT FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////

    private void setDrawType(String drawType) {
        int dt = -1;
        try {
            // An unknown name gives null from the map, and the cast fails; the exception is caught
            // and dt stays -1, so the draw type is left unchanged.
            dt = ((Integer) drawTypes.get(drawType)).intValue();
        } catch (Exception e) {
            System.out.println("Unexpected type of draw: " + drawType);
        }
        if (this.drawType != dt && dt != -1) {
            this.drawType = dt;
            if (visibleMolecule != null) {
                visibleMolecule.drawType = this.drawType;
                visibleMolecule.drawTypeChanged();
            }
        }
    }

    // quality levels: 1 = low, 2 = medium, 3 = high
    private void setQuality(String propertyValue) {
        // Unknown quality names are ignored and keep the current quality.
        if (propertyValue.equalsIgnoreCase("medium") && quality != 2) {
            setQuality(2);
        } else if (propertyValue.equalsIgnoreCase("high") && quality != 3) {
            setQuality(3);
        } else if (propertyValue.equalsIgnoreCase("low") && quality != 1) {
            setQuality(1);
        }
    }

    /**
     * Quality 1, 2 and 3 select the low, medium and high precision sets; any other value is stored
     * but leaves the precisions unchanged.
     */
    private void setQuality(int quality) {
        if (this.quality == quality) {
            return;
        }
        this.quality = quality;

        if (quality == 2) {
            ballPrecision = DEFAULT_M_BALL_PRECISION;
            spacefillPrecision = DEFAULT_M_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_M_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_M_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_M_BOND_SLICE_PRECISION;
        } else if (quality == 3) {
            ballPrecision = DEFAULT_H_BALL_PRECISION;
            spacefillPrecision = DEFAULT_H_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_H_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_H_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_H_BOND_SLICE_PRECISION;
        } else if (quality == 1) {
            ballPrecision = DEFAULT_L_BALL_PRECISION;
            spacefillPrecision = DEFAULT_L_SPACEFILL_PRECISION;
            jointPrecision = DEFAULT_L_JOINT_PRECISION;
            stickSlicePrecision = DEFAULT_L_STICK_SLICE_PRECISION;
            bondSlicePrecision = DEFAULT_L_BOND_SLICE_PRECISION;
        }
        // setValues copies all settings, not only the precisions, before the molecule is told the
        // quality changed.
        if (visibleMolecule != null) {
            setValues();
            visibleMolecule.qualityChanged();
        }
    }

    private void showHydrogens(boolean flag) {
        if (drawHydrogens == flag) {
            return;
        }
        drawHydrogens = flag;
        if (visibleMolecule != null) {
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
            // Lone pair changes are reported through the same notification as hydrogen changes.
            visibleMolecule.showHydrogensChanged();
        }
    }

    public int getColorType() {
        return colorType;
    }

    private void setColorType(String propertyValue) {
        int ct = -1;
        if (propertyValue.equals("CPK")) {
            ct = 1;
        } else if (propertyValue.equals("Residue")) {
            ct = 3;
        } else if (propertyValue.equals("Chain")) {
            ct = 4;
        } else if (propertyValue.equals("SecondaryStructure")) {
            ct = 5;
        } else if (propertyValue.equals("Rainbow")) {
            ct = 11;
        } else if (propertyValue.equals("B-factor")) {
            ct = 12;
        } else {
            // Any unmatched name, with exact and case sensitive comparison, selects color type 2,
            // so ct is never -1 after this chain.
            ct = 2;
        }

        if (colorType != ct && ct != -1) {
            colorType = ct;
            if (visibleMolecule != null) {
                visibleMolecule.colorType = colorType;
                visibleMolecule.colorTypeChanged();
            }
        }
    }

    public void setColor(Color color) {
        // The color is only used by the single-color type; the molecule is told to recolor in
        // every case.
        this.color = color;
        if (visibleMolecule != null) {
            visibleMolecule.colorTypeChanged();
        }
    }

    /**
     * Sets the radius of balls. Sets the visibleMolecule's related
     * parameter.
     */
    private void setBallRadius(double radius) {
        ballRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.ballRadius = ballRadius;
            visibleMolecule.needRecreateOneBall = true;
        }
    }

    /**
     * Sets the radius of bonds. Sets the visibleMolecule's related
     * parameter.
     */
    private void setBondRadius(double radius) {
        bondRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.bondRadius = bondRadius;
            visibleMolecule.needRecreateOneBond = true;
            // With smooth coloring the full bond and stick geometry is rebuilt, since it depends
            // on the radius; step coloring only rebuilds the single template shape.
            if (!oldStyleStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * Sets the radius of sticks. Sets the visibleMolecule's related
     * parameter.
     */
    private void setStickRadius(double radius) {
        stickRadius = radius;
        if (visibleMolecule != null) {
            visibleMolecule.stickRadius = stickRadius;
            visibleMolecule.jointRadius = stickRadius - 0.005;
            visibleMolecule.needRecreateOneStick = true;
            visibleMolecule.needRecreateOneJoint = true;
            if (!oldStyleStickColoring) {
                visibleMolecule.needRecreateBonds = true;
                visibleMolecule.needRecreateSticks = true;
            }
        }
    }

    /**
     * Sets the width of lines. Sets the visibleMolecule's related
     * parameter.
     */
    private void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
        if (visibleMolecule != null) {
            visibleMolecule.lineWidth = lineWidth;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Sets the distance of lines. Sets the visibleMolecule's related
     * parameter.
     */
    private void setBondDistance(int bondDistance) {
        this.bondDistance = bondDistance;
        if (visibleMolecule != null) {
            visibleMolecule.bondDistance = bondDistance;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }
    /**
     * Sets the width of lines. Sets the visibleMolecule's related
     * parameter.
     */
    private void setBondWidth(int bondWidth) {
        this.bondWidth = bondWidth;
        if (visibleMolecule != null) {
            visibleMolecule.bondWidth = bondWidth;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Sets the smooth stick coloring style.
     */
    private void setSmoothStickStyle(boolean style) {
        // The stored flag is the inverse of the property, true here meaning smooth sticks.
        oldStyleStickColoring = !style;
        if (visibleMolecule != null) {
            visibleMolecule.oldStyleStickColoring = oldStyleStickColoring;
            visibleMolecule.stickStyleChanged();
        }
    }

    /**
     * Sets the scaledBalls.
     */
    private void setScaledBalls(boolean b) {
        scaledBalls = b;
        if (visibleMolecule != null) {
            visibleMolecule.scaledBalls = scaledBalls;
            visibleMolecule.needRecreateBalls = true;
        }
    }

    /**
     * Sets the displayBondOrder.
     */
    private void setDisplayBondOrder(boolean b) {
        displayBondOrder = b;
        if (visibleMolecule != null) {
            visibleMolecule.displayBondOrder = displayBondOrder;
            visibleMolecule.needRecreateBonds = true;
            visibleMolecule.needRecreateWire = true;
        }
    }

    /**
     * Gets a property string of the visiblemolecule by the parameter name
     * of property.
     */
    public String getDrawProperty(String propertyName) {
        return drawProperties.getProperty(propertyName);
    }

    /**
     * Sets a property of the visiblemolecule by the parameter name and value
     * of property.
     */
    public void setDrawProperty(String propertyName, String propertyValue) {
        if (propertyName.equals("Quality")) {
            // "Quality" is forwarded as "MacroMolecule.Quality", which stores and applies it; the
            // bare name is then stored too so both keys can be read back.
            setDrawProperty("MacroMolecule." + propertyName, propertyValue);
            drawProperties.setProperty(propertyName, propertyValue);
            return;
        } else if (propertyName.startsWith("Colors.")) {
            // "Colors." properties are not stored; they only trigger a recolor, as the palette
            // they affect is read elsewhere.
            if (visibleMolecule != null) {
                visibleMolecule.colorTypeChanged();
            }
            return;
        } else if (!propertyName.startsWith("MacroMolecule")) {
            return;
        }
        // The value is stored before it is parsed, so an invalid number or color is kept in the
        // properties even when the parse throws.
        drawProperties.setProperty(propertyName, propertyValue);
        if (propertyName.equals("MacroMolecule.DrawType")) {
            setDrawType(propertyValue);
        } else if (propertyName.equals("MacroMolecule.Quality")) {
            setQuality(propertyValue);
        } else if (propertyName.equals("MacroMolecule.Hydrogens")) {
            showHydrogens(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("MacroMolecule.LonePairs")) {
            showLonePairs(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("MacroMolecule.ColorType")) {
            setColorType(propertyValue);
        } else if (propertyName.equals("MacroMolecule.Color")) {
            setColor(Color.decode(propertyValue));
        } else if (propertyName.equals("MacroMolecule.BallRadius")) {
            setBallRadius(Double.parseDouble(propertyValue));
        } else if (propertyName.equals("MacroMolecule.BondRadius")) {
            setBondRadius(Double.parseDouble(propertyValue));
        } else if (propertyName.equals("MacroMolecule.StickRadius")) {
            setStickRadius(Double.parseDouble(propertyValue));
        } else if (propertyName.equals("MacroMolecule.LineWidth")) {
            setLineWidth(Double.parseDouble(propertyValue));
        } else if (propertyName.equals("MacroMolecule.BondDistance")) {
            setBondDistance(Integer.parseInt(propertyValue));
        } else if (propertyName.equals("MacroMolecule.BondWidth")) {
            setBondWidth(Integer.parseInt(propertyValue));
        } else if (propertyName.equals("MacroMolecule.SmoothStickStyle")) {
            setSmoothStickStyle(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("MacroMolecule.ScaledBalls")) {
            setScaledBalls(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("MacroMolecule.DisplayBondOrder")) {
            setDisplayBondOrder(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("MacroMolecule.Visible")) {
            setVisible(Boolean.valueOf(propertyValue).booleanValue());
        }
    }

}
