package beldetia.marvin.space;

import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.HashMap;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Visualizes a single-atom ion (hetero component) of a macromolecule.
 */
public class IonVisualizer
  implements MoleculeIterators.MoleculeInterface, MacroMoleculeComponent.MoleculeVisualizer, UsableObject {
    
    protected static final int DEFAULT_H_PRECISION = 5;
    protected static final int DEFAULT_M_PRECISION = 4;
    protected static final int DEFAULT_L_PRECISION = 3;
    protected static final double DEFAULT_BALL_RADIUS = 0.4;
    protected static final double DEFAULT_LINE_WIDTH = 2.0;
    protected static final Color DEFAULT_COLOR = new Color(135, 30, 206);
    
    public static final int DRAW_TYPE_DOTTED       = 1;
    public static final int DRAW_TYPE_WIRE         = 2;
    public static final int DRAW_TYPE_BALL         = 3;
    public static final int DRAW_TYPE_SPACEFILL    = 4;
    
    protected static HashMap drawTypes = new HashMap();
    protected Properties drawProperties;
    protected String name;
    
    MacroMolecule.HeteroComponent ion;
    
    /** 3 coordinates of the atom */
    double x, y, z;

    /** radius of the spacefill draw type */
    double radius;

    /** radius of the draw balls */
    double ballRadius;

    /** width of the wire in reel 3D environment */
    double lineWidth;

    /** atomic number of the atom */
    int atNo;

    /** MacroMoleculeComponent holds this Atom */
    MacroMoleculeComponent mmc;

    /** OpenGL object use to render the molecule */
    GL gl;
    /** OpenGL object use to render the molecule */
    GLU glu;
    /** 3D Bounding box around the molecule */
    protected BoundingBox boundingBox;

    /** draw type */
    private int drawType;


    /** determine how the molecules has colored - by CPK scheme or others */
    private int colorType;

    /** quality parameter */
    private int quality;

    /** visibility */
    private boolean visible;

    /** highlighted */
    private boolean highlighted;

    /** precision of the generated balls */
    int precision;
    /** sphere used for drawing the atom */
    protected UniformSphere ball;

    /** is atoms of this molecule are selected or not */
    protected boolean selected; //true if the atoms are selected

    /** index of the display list */
    protected int displaylist;
    /** ball display list index id */
    protected int ballDlist;
    /** wire display list index id */
    protected int wireDlist;

    /** regenerate ball, because the size was changed */
    protected boolean needRecreateBall;
    /** regenerate display list, because it was changed (ex. color change) */
    protected boolean needRecreateDisplayList;
    /** regenerate wire list, because it was changed (ex. color change) */
    protected boolean needRecreateWire;

    /** is object initialized? */
    protected boolean initialized;

    /** atom iterator for the iterator-like atom iteration */
    MoleculeIterators.AtomIteratorInterface atoms;
    /** atom property iterator */
    MoleculeIterators.AtomPropertyInterface atomProps;

    /** color of the drawed object */
    protected Color color;

    private Color cpkcolor;

    /**
     * Creates a visualizer for the given ion of a macromolecule component.
     */
    public IonVisualizer(MacroMolecule.HeteroComponent hc, MacroMoleculeComponent mmc) {
        // drawTypes is static, so every new instance re-puts the same four entries. The map stays
        // the same whatever the number of instances.
        drawTypes.put("Dotted", new Integer(DRAW_TYPE_DOTTED));
        drawTypes.put("Wire", new Integer(DRAW_TYPE_WIRE));
        drawTypes.put("Ball", new Integer(DRAW_TYPE_BALL));
        drawTypes.put("Spacefill", new Integer(DRAW_TYPE_SPACEFILL));
        drawProperties = new Properties();
        ion = null;
        ballRadius = DEFAULT_BALL_RADIUS;
        lineWidth = DEFAULT_LINE_WIDTH;
        this.mmc = null;

        gl = null;
        glu = null;
        boundingBox = new BoundingBox();
        drawType = DRAW_TYPE_SPACEFILL;
        colorType = 1;
        quality = 2;
        visible = true;
        highlighted = false;

        precision = DEFAULT_M_PRECISION;
        ball = null;

        selected = false;

        displaylist = -1;
        ballDlist = -1;
        wireDlist = -1;
        
        needRecreateBall = true;
        needRecreateDisplayList = true;
        needRecreateWire = true;

        
        initialized = false;
        
        atoms = null;
        atomProps = null;

        color = DEFAULT_COLOR;
        
        ion = hc;
        this.mmc = mmc;
        
        atoms = ion.getAtomIterator(false);
        atomProps = ion.getAtomProperty();
        
        // setting "CPK" color
        if (atoms.getCount() != 1) {
            System.out.println("Not exactly 1 atom in ION! "+atoms.getCount());
            x = 0;
            y = 0;
            z = 0;
            atNo = 1;
            radius = 1;
            byte[] c = Colors.unknownAtom;
            // Each colour byte is doubled to reach the 0..255 range Color expects, so a byte value
            // of 100 becomes 100*2 = 200.
            cpkcolor = new Color(c[0]*2,c[1]*2,c[2]*2);
        } else {
            // Reads atom 0 of the hetero component's molecule directly, which is the single atom
            // confirmed by the count check above.
            MolAtom ma = hc.getMolecule().getAtom(0);
            x = ma.getX();
            y = ma.getY();
            z = ma.getZ();
            atNo = ma.getAtno();
            radius = PeriodicSystem.getCovalentRadius(atNo);
            // A covalent radius of 0 would give an invisible spacefill sphere, so 2.0 is used
            // instead.
            if (radius == 0.0) radius = 2.0;
            byte[] c = Colors.getCPKByteColor(atNo);
            // Same byte doubling as the fallback branch, so CPK colours from both paths share one
            // scale.
            cpkcolor = new Color(c[0]*2,c[1]*2,c[2]*2);
        }

        setBoundingBox();
        name = ion.getName();
    }
    
    
    /**
     * Called when the object will be removed from the document.
     * Use this method remove the object's graphic context.
     */
    public void onRemove() {
        // Deletes the lists through the last GL passed to setGL. The indices stay -1 until
        // initDraw has run.
        gl.glDeleteLists(displaylist, 1);
        gl.glDeleteLists(ballDlist, 1);
        gl.glDeleteLists(wireDlist, 1);
    }
    
    
    /**
     * Returns the unique uso ID of the object that can be used to 
     * create a reference to the object in UndoableOperation instances.
     *
     * @return the upique uso identifier
     */
    public UOID getId() {
     
        return mmc.getUsableObjectId(this);
    }
    
    
    /**
     * Returns true if the UndoableOperation instance references a Renderable
     * graphic component, false otherwise.
     *
     * @return <code>true</code> if the component is a renderable, 
     *         <code>false</code> otherwise
     */
    public boolean isGraphicComponent() {
            
        return (false);
    }
    
    
    /**
    * Returns the Renderable element on which the UndoableOperation instance 
    * was defined.
    *
    * @return a MacroMoleculeComponent instance graphic 
    *         component (may be null)
    */
    public GraphicComponent getGraphicComponent() {

        return (mmc);
    }
    
    
    /**
     * Returns the component element which is used to 
     * reference this object in a {@link beldetia.beans.swing.BeanOperation}.
     * 
     * @return the referencing component
     */
    public ComponentElement getComponentElement() {
    
        return mmc.getComponentElement(this);
    }
    
    /*--------------------------------------------------*/
    
    
    /**
     * Get "Custom" MacroMoleculeComponent.
     */
    public MacroMoleculeComponent getMacroMoleculeComponent() {
        return mmc;
    }
    
    /**
     * Get name of IonVisualizer.
     */
    public String getName() {
        return name;
    }
    
    
    /**
     * Returns the name of the ion.
     */
    public String toString() {
        return name;
    }
    
    /**
     * Set name of IonVisualizer.
     */
    public void setName(String n) {
        name = n;
    }
    
    
    /**
     * Returns the radius of the most precise visualization of the atom.
     * If the molecule is visualized as a dotted sphere, the radius of the
     * sphere will be returned else the radius of a visualized sphere.
     *
     * @return a double value
     */
    private double getRadius() {
        // The dotted and spacefill types draw at the covalent radius, and the other types draw at
        // ballRadius. The selection disc uses the same size.
        if ((drawType == DRAW_TYPE_SPACEFILL) || (drawType == DRAW_TYPE_DOTTED)) {
            return radius;
        }
        else {
            return ballRadius;
        }
    }
    
    /**
     * Sets the GL and GLU instances to use for rendering the composite.
     *
     * @param gl  the GL context used for rendering
     * @param glu the GLU context used for rendering
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }
     
    /**
     * Calculates the bounding box of the composite.
     */
    private void setBoundingBox() {
        // The box is a cube reaching 2 units on each side of the atom, whatever the draw type. An
        // atom at (1,1,1) gets min (-1,-1,-1) and max (3,3,3).
        float e = 2;
        
        this.boundingBox.setMin(  (float) x - e,  (float) y - e,  (float) z - e );
        this.boundingBox.setMax(  (float) x + e,  (float) y + e,  (float) z + e );
        this.boundingBox.ready();
    }
    
    /**
     * Tells the caller whether the composite contains
     * transparent (alpha &lt 1.0) parts.
     *
     * @return boolean <code>true</code> if the composite contains
     *         parts with blending, <code>false</code> otherwise.
     */
    public boolean hasTransparentPart() {
        return false;
    }

    /**
     * Draws the transparent parts of the composite.
     */
    public void drawTransparentPart() {
    }
    
    
    /**
     * Draws the ion using its draw type. If ion is hidden, then
     * does not draw anything.
     */
    public void draw() {
        if (!visible) {
            return;
        }
        // GL lists can only be created once a GL is set, so they are created on the first visible
        // draw rather than in the constructor.
        if (!initialized) {
            initDraw();
            initialized = true;
        }
        generateNecessaryDisplayLists();
        
        if (drawType == DRAW_TYPE_WIRE) {
            // The highlighted wire is drawn 1 pixel wider. The width goes back to 1 afterwards, so
            // later drawing is not affected.
            if (highlighted) gl.glLineWidth( (float)lineWidth + 1);
            else gl.glLineWidth( (float)lineWidth );
            gl.glCallList(wireDlist);
            gl.glLineWidth(1);
        }
        else {
            // The highlight material is set outside the display list, so it only lasts for this
            // call. It is reset to gray below.
            if (highlighted) {
                gl.glMaterialfv(gl.GL_FRONT, gl.GL_AMBIENT, Colors.yellowF , 0);
                gl.glMaterialfv(gl.GL_FRONT, gl.GL_SPECULAR, Colors.whiteF , 0);
                gl.glMaterialf(gl.GL_FRONT, gl.GL_SHININESS, 30 );
            }
            
            
            // Dotted mode draws the same sphere list with polygons as points and back faces shown.
            // Both states are restored after the call.
            if (drawType == DRAW_TYPE_DOTTED) {
                gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_POINT);
                gl.glDisable( gl.GL_CULL_FACE );
                gl.glPointSize(2);
            }
            
            gl.glCallList(displaylist);
            
            if (drawType == DRAW_TYPE_DOTTED) {
                gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);
                gl.glEnable( gl.GL_CULL_FACE );
            }
            
            if (highlighted) {
                gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.grayF, 0);
                gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.grayF, 0);
                gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS, 100 );
            }
            
        }
    }

    /**
     * initializing the ATOM's draw based on the draw type and quality.
     */
    public void initDraw() {
        // The three list indices must be allocated before any list is compiled into them. The ball
        // list comes before the display list that calls it.
        setListIndices();
        
        generateBallDlist();
        needRecreateBall = false;
        generateDisplayList();
        needRecreateDisplayList = false;
        generateWireDlist();
        needRecreateWire = false;
    }

    /**
     * Regenerates the display lists that are out of date and needed
     * by the current draw type.
     */
    private void generateNecessaryDisplayLists() {
        // Only the lists the current draw type will call are rebuilt. The others keep their stale
        // flag until the draw type switches to them.
        if (needRecreateDisplayList && drawType != DRAW_TYPE_WIRE) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        // The sphere list is regenerated after the display list, but the display list only stores
        // a call to ballDlist by index, so the order does not change the result.
        if (needRecreateBall && drawType != DRAW_TYPE_WIRE) {
            generateBallDlist();
            needRecreateBall = false;
        }
        if (needRecreateWire && drawType == DRAW_TYPE_WIRE) {
            generateWireDlist();
            needRecreateWire = false;
        }
    }

    /**
     * Allocates the display list indices from GL.
     */
    private void setListIndices() {
        displaylist = gl.glGenLists(1);
        ballDlist = gl.glGenLists(1);
        wireDlist = gl.glGenLists(1);
    }

    /**
     * it generates a '+' sign for all atoms in the molecule when
     * GL_LINES is used
     */
    private void generateWireDlist() {
        // Lighting is off while the lines are compiled so the flat colour set by setColor shows.
        // Lighting is switched back on before the list ends.
        gl.glNewList(wireDlist, gl.GL_COMPILE);
        gl.glDisable(gl.GL_LIGHTING);
        gl.glEnable(gl.GL_BLEND);
        setColor();
        
        // The wire '+' is drawn at each iterated atom's own coordinates, not at x, y, z.
        for (atoms.reset(); atoms.hasNext(); atoms.next()) {
            gl.glPushMatrix();
            gl.glTranslated(atoms.getX(), atoms.getY(), atoms.getZ());

            gl.glBegin(gl.GL_LINES);
            gl.glVertex3d(ballRadius, 0, 0);
            gl.glVertex3d(-ballRadius, 0, 0);
            gl.glVertex3d(0, ballRadius, 0);
            gl.glVertex3d(0, -ballRadius, 0);
            gl.glVertex3d(0, 0, ballRadius);
            gl.glVertex3d(0, 0, -ballRadius);
            gl.glEnd();
            gl.glPopMatrix();
        }
        
        gl.glEnable(gl.GL_LIGHTING);
        gl.glDisable(gl.GL_BLEND);
        gl.glLineWidth(1);
        gl.glEndList();
    }

    /**
     * generates the display list for the elements.
     */
    private void generateDisplayList() {
        gl.glNewList(displaylist, gl.GL_COMPILE);
        gl.glPushMatrix();
        setColor();

        // The translation is compiled into the list, so a change to x, y or z needs the display
        // list to be regenerated.
        gl.glTranslated(x, y, z);
        // Spacefill and dotted draw the unit sphere at the covalent radius stored in radius. Every
        // other type scales it to ballRadius instead.
        if (drawType != DRAW_TYPE_SPACEFILL
        && drawType != DRAW_TYPE_DOTTED) {
            gl.glScaled(ballRadius, ballRadius, ballRadius);
        }
        else {
            gl.glScaled(radius, radius, radius);
        }

        gl.glCallList(ballDlist);
        gl.glPopMatrix();
        gl.glEndList();
    }
    
    /**
     * set the color when molecule is drawn.
     */
    private void setColor() {
        // A selected ion is always drawn in the selection colour, whatever the colour type.
        if (selected) {
            gl.glColor3bv(Colors.selected, 0);
        }
        else if (colorType == 1) {
            gl.glColor3f(cpkcolor.getRed() / 255.0f,
                         cpkcolor.getGreen() / 255.0f,
                         cpkcolor.getBlue() / 255.0f);
        }
        else {
            gl.glColor3f(color.getRed() / 255.0f,
                         color.getGreen() / 255.0f,
                         color.getBlue() / 255.0f);
        }
    }

    /**
     * Generates the unit sphere display list with the current precision.
     */
    private void generateBallDlist() {
        // The shared sphere is always of unit size. It is scaled where the display list is built.
        ball = Renderer.spheres.getUniformSphere(precision, 1.0f);
        ball.generateRendererDisplayList(ballDlist, gl);
    }
    
    
    /**
     * Returns the number of atoms in the molecule.
     *
     * @param enumerateHydrogens ignored
     * @return the number of atoms
     */
    public int getAtomCount(boolean enumerateHydrogens) {
        return atoms.getCount(); //doesn't care about hydrogens
    }
    
    
    
    /**
     * Returns a reference to the atom iterator.
     *
     * @param enumerateHydrogens ignored
     * @return the atom iterator
     */
    public MoleculeIterators.AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens) {
        return atoms;
    }
    
    /**
     * Returns a reference to the property interface of the atoms.
     *
     * @return the atom property interface
     */
    public MoleculeIterators.AtomPropertyInterface getAtomProperty() {
        return atomProps;
    }
    
    /**
     * Returns the number of bonds in the molecule, which is always 0
     * for an ion.
     *
     * @param enumerateHydrogens ignored
     * @return the number of bonds
     */
    public int getBondCount(boolean enumerateHydrogens) {
        return 0;
    }
    
    /**
     * Returns the bond iterator, which is always <code>null</code>
     * for an ion.
     *
     * @param enumerateHydrogens ignored
     * @return the bond iterator
     * @see #getBondCount
     */
    public MoleculeIterators.BondIteratorInterface getBondIterator(boolean enumerateHydrogens) {
        return null;
    }
    
        /**
     * Returns the bounding box of the molecule. A general MoleculVisualizer
     * is expected to use the gl.glTransform of the MoleculeGraphics to 
     * transform the position to and from the screen coordinate system before 
     * comparing to the BoundingBox.
     *
     * @return the bounding box of the molecule
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
    
    
    /**
     * Returns the Color corresponding to the ColorType of the atom.
     * @return the Color of the atom
     */
    public Color getColor() {
        // Here only colorType 2 gives the custom colour. Any other value gives the CPK colour.
        if (colorType == 2)
            return color;
        else return cpkcolor;
    }
    
    /**
     * This method check if the specified atoms is selected or not.
     *
     * @param index index of the examined atom
     * 
     * @return <CODE>selected</CODE> boolean value
     * 
     */
    public boolean isSelectedAtom(int index) {
        // The ion has one selection flag, so the index is ignored.
        return selected;
    }
    
    /**
     * Select molecule's elements. If some of the atoms are selected in the molecule
     * this method select the non-selected atoms.
     */
    public void select() {
        if (selected) {
            return;
        }
        else {
            selected = true;
            needRecreateDisplayList = true;
            needRecreateWire = true;
            // Unlike selectAtom, this also notifies the owning component so it can update its
            // selection state.
            mmc.notifySelection();
        }
    }
    
    /**
     * This method select all elements inside a given boundinbox
     *
     * @param bb selection boundingbox
     * 
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        if (bb.contains((float)x, (float)y, (float)z)) {
            select();
        }
    }
    
    /**
     * This method select the specified atoms.
     *
     * @param index index of the examined atom
     * 
     */
    public void selectAtom(int index) {
        if (selected) {
            return;
        }
        else {
            // Changes the flag without notifying mmc.
            selected = true;
            needRecreateDisplayList = true;
            needRecreateWire = true;
        }
    }
    
    /**
     * calculates the number of selected atoms in the molecule.
     * @return the number of selected atoms
     */
    public int selectedAtomCount() {
        // A single-atom ion has a selected count of 0 or 1.
        return (selected ? 1 : 0);
    }
    
    /**
     * Returns a string describing the given component element,
     * which can be a MoleculeVisualizer or any element that belongs to
     * a MoleculeVisualizer (atoms (MolAtom), bonds (MolBond)). This 
     * description can be included in the label of the element.
     *
     * @param element the component
     * @return the description of the element
     */
    public String getDescription(ComponentElement element) {
        return ion.getName();
    }
    
    /**
     * Returns information associated with given key for every 
     * component of the Renderable. The potential results for
     * identical input values are always identical with respect to 
     * a particular Renderable. This means that the return value can
     * be cached to improve performance. The key "molecule" is
     * used in the getDescription method and should return the 
     * component element used as a parameter in the label 
     * identifying this molecule (can also be an atom element)
     * 
     * @param key the name/identifier of the information
     * @return an array of ComponentElements
     */
    public ComponentElement[] getLabelInformation(String key) {
        // The key is matched ignoring case. Any other key gives an empty array, never null.
        if (key.equalsIgnoreCase("molecule")) {
            return new ComponentElement[] { mmc.getComponentElement(this) }; 
        }
        return new ComponentElement[] {}; 
    }
    
    /**
     * This method check if the molecule is selected or not.
     *
     * @return <CODE>selected</CODE> boolean value
     * 
     */
    public boolean isSelected() {
        return selected;
    }
    
    /**
     * Unselect molecule's elements. If some of the atoms are not selected in the molecule
     * this method do not work on the non-selected atoms.
     */
    public void unSelect() {
        if (!selected) { //only unselects selected elements
            return;
        }
        else {
            selected = false;
            needRecreateDisplayList = true;
            needRecreateWire = true;
            mmc.notifyUnSelection();
        }
    }
    
    /**
     * draws the possible selection box.
     */
    public void drawAtomSelection(int selectionMode) {
        double d, s;
        // Every draw type falls through to default, so d is always getRadius().
        switch (drawType) {
            case DRAW_TYPE_DOTTED:
            case DRAW_TYPE_SPACEFILL:
            default:
                d = getRadius();
            
        }
        // s is the offset at 45 degrees: d*sqrt(2)/2 puts those vertices on the circle of radius
        // d. For d = 0.4, s is about 0.283.
        s = d * Math.sqrt(2.0) / 2.0;
        
        for (atoms.reset(); atoms.hasNext(); atoms.next()) {
            if (isAtomVisible(atoms.current())) {
            	// In GL_SELECT mode each disc is named by the atom index, so picking reports which
            	// atom was hit.
            	if (selectionMode == gl.GL_SELECT) {
            		gl.glPushName(atoms.current());
            	}
                gl.glPushMatrix();
                // Moving to the atom, applying the inverse rotation of mmc and moving back turns
                // the flat fan around the atom centre.
                gl.glTranslated(x, y, z);
                gl.glMultMatrixf(GeomCalc.getMatrix(mmc.irm), 0);
                gl.glTranslated(-x, -y, -z);
                // The fan's last vertex repeats the first rim vertex to close the disc.
                gl.glBegin(gl.GL_TRIANGLE_FAN);
                gl.glVertex3d(x, y, z);
                gl.glVertex3d(x - d, y, z);
                gl.glVertex3d(x - s, y - s, z);
                gl.glVertex3d(x, y - d, z);
                gl.glVertex3d(x + s, y - s, z);
                gl.glVertex3d(x + d, y, z);
                gl.glVertex3d(x + s, y + s, z);
                gl.glVertex3d(x, y + d, z);
                gl.glVertex3d(x - s, y + s, z);
                gl.glVertex3d(x - d, y, z);
                gl.glEnd();
                gl.glPopMatrix();
                if (selectionMode == gl.GL_SELECT) {
                    gl.glPopName();
                }
              }
         }
    }
    
    /** 
     * the specified atoms is not selected any more.
     *
     * @param index index of the examined atom
     * 
     */
    public void unSelectAtom(int index) {
        if (!selected) {
            return;
        }
        else {
            selected = false;
            needRecreateDisplayList = true;
            needRecreateWire = true;
        }    
    }
    
    
    /**
     * Returns true if the material is visible. 
     *
     * @return true if the material is visible
     */
    public boolean isVisible() {
        return visible;
    }
    
    
    /**
     * Tells the caller if the atom is visible, which is the
     * visibility of the whole ion.
     *
     * @param atom index of the atom checked for visibility
     * @return <code>true</code>  if the atom is visible, 
     *         <code>false</code> otherwise.
     */
    public boolean isAtomVisible(int atom) {
        return isVisible();
    }
    
    
    /**
     * Returns the number of visible atoms of the composite.
     * If the viewer is unable to collect this information 
     * it returns 0 as default value. 
     *
     * @return the number of visisble atoms (or 0)
     */
    public int getVisibleAtomCount() {
        return (visible ? 1 : 0);
    }
    
    /**
     * Set visibility.
     */
    public void setVisible(boolean v) {
        if (visible == v) {
            return;
        }
        else {
            visible = v;
            // Visibility affects the parent's extent, so the parent recomputes its bounding box.
            mmc.setBoundingBox();
        }    
    }
    
    /**
     * just to implement.
     */
    public void showFaded() {
    }

    /**
     * This method hide all the selected atoms of the molecule.
     */
    public void hideSelected() {
        // The selection is cleared before hiding, so the hidden ion does not count as selected.
        if (selected) {
            unSelect();
            setVisible(false);
        }
    }

    /**
     * This method hide all the unselected atoms of the molecule.
     */
    public void hideUnselected() {
        if (!selected) {
            setVisible(false);
        }
    }
    
    /**
     * just to implement.
     */
    public void fadeSelected() {
    }

    /**
     * just to implement.
     */
    public void fadeUnselected() {
    }
    
    /**
     * Tells if the molecule's selected atoms are "faded" or not.
     * This method always returns <CODE>false</CODE>.
     * 
     * @param atom index of examined atoms
     * 
     * @return <CODE>false</CODE>
     */
    public boolean isAtomFaded(int atom) {
        return false;
    }
    
    /**
     * Returns if the ion is highlighted or not.
     */
    public boolean isHighlighted() {
        return highlighted;
    }
    
    /**
     * Sets the highlighted property of the ion.
     */
    public void setHighlighted(boolean v) {
        if (highlighted == v) {
            return;
        }
        else {
            highlighted = v;
        }
    }
    
    /**
     * Returns the color type of the molecule.
     *
     * @return 1 if the molecule is cpk colored, 2 if it uses the custom color
     * 
     */
    public int getColorType() {
        return colorType;
    }
    
    /**
     * Set the quality property of the ion.
     */
    private void setQuality(String propertyName) {
        // Any string other than low, medium or high is ignored, and so is a level that is already
        // set.
        if (propertyName.equalsIgnoreCase("medium")
        && (quality != 2)) {
            setQuality(2);
        }
        else if (propertyName.equalsIgnoreCase("high")
        && (quality != 3)) {
            setQuality(3);
        }
        else if (propertyName.equalsIgnoreCase("low")
        && (quality != 1)) {
            setQuality(1);
        }
    }
    
    /**
     * Set the quality property of the ion.
     */
    private void setQuality(int quality) {
        if (this.quality == quality) {
            return;
        }
        this.quality = quality;
        if (quality == 3) {
            precision = DEFAULT_H_PRECISION;
        }
        else if (quality == 2) {
            precision = DEFAULT_M_PRECISION;
        }
        else if (quality == 1) {
            precision = DEFAULT_L_PRECISION;
        }
        // Only the sphere needs rebuilding. The display list calls it by index.
        needRecreateBall = true;
    }
    
    
    /**
     * Sets the drawType property
     */
    private void setDrawType(String propertyValue) {
        Integer it;
        int newdrawType = -1;
        try {
            // An unknown name gives null from the map, and unboxing it throws. The exception
            // leaves newdrawType at -1, and -1 is then ignored.
            it = ((Integer)(drawTypes.get(propertyValue)));
            newdrawType = it.intValue();
        }
        catch (Exception e) {
            System.out.println("Unexpected type of draw: " + propertyValue);
        }
        if (drawType == newdrawType || newdrawType == -1) {
            return;
        }
        else {
            drawType = newdrawType;
        }
        // Draw type changes whether the sphere is scaled, so the display list must be recompiled.
        needRecreateDisplayList = true;
    }
    
    /**
     * Sets the color type property.
     */
    private void setColorType(String propertyValue) {
        int newColorType = -1;
        // Only the exact string "CPK" selects CPK colouring. Every other value selects the custom
        // colour, so newColorType is never -1 here.
        if (propertyValue.equals("CPK")) {
            newColorType = 1;
        }
        else {
            newColorType = 2;
        }
        
        if (colorType == newColorType || newColorType == -1) {
            return;
        }
        else {
            colorType = newColorType;
        }
        
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }
    
   
    /**
     * Sets the color property of the ion.
     */
    public void setColor(Color color) {
        this.color = color;
        
        needRecreateDisplayList = true;
        needRecreateWire = true;
    }
    
    /**
     * Returns the value of the given draw property.
     * @param propertyName the name of the property
     * @return the stored value, or <code>null</code> if not set
     */
    public String getDrawProperty(String propertyName) {
        return drawProperties.getProperty(propertyName);
    }
    
    /**
     * Sets common property for an Ion. Ion properties have names like "Ion.DrawType";
     * properties not starting with "Ion" are ignored.
     * @param propertyName the name of the property
     * @param propertyValue valid value of property
     */
    public void setDrawProperty(String propertyName, String propertyValue) {
        // A bare "Quality" name is forwarded as "Ion.Quality", so it is stored and handled like
        // the prefixed form rather than being dropped by the prefix check below.
        if (propertyName.equals("Quality")) {
            setDrawProperty("Ion.Quality", propertyValue);
            return;
        }
        // A change to a CPK colour only matters here while the ion is selected, and it just marks
        // the sphere list stale. This check runs before the "Ion" prefix filter, so it takes
        // effect even though the property is not stored.
        if (propertyName.startsWith("Colors.CPK") && selected) {
            needRecreateDisplayList = true;
        } 
        // Only names starting with "Ion" are stored in drawProperties and acted on; everything
        // else returns here.
        if (!propertyName.startsWith("Ion")) { //not our business
            return; 
        }
        
        // The raw value is stored before it is applied, so getDrawProperty returns it even if
        // applying it fails or changes nothing.
        drawProperties.setProperty(propertyName, propertyValue);
        
        if (propertyName.equals("Ion.DrawType")) {
            setDrawType(propertyValue);
        }
        else if (propertyName.equals("Ion.ColorType")) {
            setColorType(propertyValue);
        }
        else if (propertyName.equals("Ion.Color")) {
            // Color.decode accepts forms such as "#FF0000" or "0xFF0000". A malformed value throws
            // NumberFormatException.
            setColor( Color.decode(propertyValue) );
        }
        else if (propertyName.equals("Ion.Quality")) {
            setQuality(propertyValue);
        }
        else if (propertyName.equals("Ion.BallRadius")) {
            // The value is parsed as float, so "0.5" works. A non-number throws
            // NumberFormatException.
            ballRadius = Float.valueOf(propertyValue).floatValue();
            needRecreateBall = true;
            needRecreateWire = true;
            needRecreateDisplayList = true;
        }
        else if (propertyName.equals("Ion.LineWidth")) {
            // Line width is applied at draw time through glLineWidth, so it takes effect on the
            // next draw.
            lineWidth = Float.valueOf(propertyValue).floatValue();
            needRecreateBall = true;
            needRecreateWire = true;
        }
        else if (propertyName.equals("Ion.Visible")) {
            this.setVisible(Boolean.valueOf(propertyValue).booleanValue());
        }
    }

}
