/*
 * Renders one molecule with OpenGL display lists in several styles: wire, balls, sticks,
 * ball-and-wire, ball-and-stick and spacefill, plus an overlay for selected atoms. init, run
 * lazily on the first draw or getDisplayList call in the rendering thread, sizes per-atom arrays
 * by the largest atom index and per-bond arrays by bond order, allocates every list name and
 * computes per-bond transform matrices. Lists form three layers: "one" lists hold a single unit
 * primitive, per-atom and per-bond lists place that primitive at a position, and global lists call
 * the per-item lists after filtering out hidden, hydrogen and lone-pair atoms. Change
 * notifications only set needRecreate flags, and generateNecessaryDisplayLists rebuilds the
 * flagged lists the current drawType needs before anything is drawn. onRemove frees the GeomCalc
 * matrices and the display lists.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Disk;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.UniformSphere;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.Arrays;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class VisibleMolecule {
    
    /**
     * Marker values stored in atomDrawTypes. HIDDEN atoms and the bonds touching them are left out
     * of every global list. FADED atoms are still drawn, but setColor paints them gray and
     * isAtomVisible reports them as not visible.
     */
    protected static final int HIDDEN = -1;
    protected static final int FADED = -2;
    
    /**
     * The drawType value picks which global lists draw and generateDisplayList call, and which
     * lists generateNecessaryDisplayLists keeps current; for example STICK calls the stick list
     * followed by the joint list.
     */
    protected static final int DRAW_TYPE_WIRE = 2;
    protected static final int DRAW_TYPE_BALL = 3;
    protected static final int DRAW_TYPE_STICK = 4;
    protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    protected static final int DRAW_TYPE_BALL_AND_STICK = 6;
    protected static final int DRAW_TYPE_SPACEFILL = 7;
    
    /**
     * Passed as the type argument to drawBondLike and drawOldStyleBondLike. Only
     * BOND_DRAW_TYPE_BOND gets the doubled, offset cylinders for bond type 2 and the bondWidth
     * cross-section scaling.
     */
    protected static final int BOND_DRAW_TYPE_BOND = 1;
    protected static final int BOND_DRAW_TYPE_STICK = 2;
    protected static final int BOND_DRAW_TYPE_WIRE = 3;
    
    /**
     * Atom type number that the code compares against getAtomType. Atoms of this type are sized
     * like hydrogens in balls, spacefill and selection markers, and the drawLonePairs flag filters
     * them out.
     */
    public static final int LONE_PAIR_TYPE = 111;
    
    /**
     * colorType chooses the branch in setColor, getColor and drawBondOnePiece; the shown branches
     * handle 1, 2, 3, 4, 5, 11 and 12.
     */
    protected int drawType = DRAW_TYPE_WIRE;
    protected int colorType = 1;
    protected int quality = 2;
    
    /**
     * For colorType 11 the color index is startIndex plus the ordinal of the atom's residue among
     * the C-alpha atoms. bfactorPalette maps an atom's B-factor for colorType 12; a null palette
     * skips either branch.
     */
    Palette rainbowPalette = null;
    int startIndex = 0;
    Palette bfactorPalette = null;
    
    /**
     * ballRadius sizes the unit ball, the wire crosses and the selection markers. bondRadius sizes
     * the bond cylinder and sets the double-bond offset, and stickRadius sizes the stick cylinder.
     */
    double ballRadius;
    double bondRadius; 
    double stickRadius; 
    double lineWidth;
    double jointRadius;
    
    /**
     * Slice or precision counts passed to the sphere and cylinder factories when the unit lists
     * are rebuilt; changing them only takes effect after qualityChanged flags those lists.
     */
    int ballPrecision;
    int spacefillPrecision; 
    int bondSlicePrecision; 
    int stickSlicePrecision;
    int jointPrecision;
    
    /**
     * When oldStyleStickColoring is true, bonds whose ends differ in color are drawn as two half
     * pieces, setBondMatrices fills the half matrices, and the wire list uses drawOldStyleWire.
     * bondDistance is a percentage of bondRadius: with bondRadius 0.2 and bondDistance 150, each
     * line of a double bond sits 0.3 from the axis. bondWidth is the percentage applied to the
     * cylinder's cross-section.
     */
    boolean oldStyleStickColoring = true;
    boolean scaledBalls;
    boolean displayBondOrder;
    int bondDistance;
    int bondWidth;
    
    /**
     * Primitive objects from the shared renderer factories, kept so that drawBondLike can draw the
     * bond or stick cylinder with per-end colors.
     */
    protected UniformSphere joint = null;
    protected UniformSphere ball = null;
    protected UniformSphere spacefill = null;
    protected Cylinder bond = null;
    protected Cylinder stick = null;
    
    protected Disk upperDisk = null;
    protected Disk lowerDisk = null;
    
    
    /**
     * OpenGL list names, -1 until setListIndices allocates them. Per-atom arrays are indexed by
     * atom index (ai.current()); per-bond arrays are indexed by the bond's position in
     * getBondIterator(true).
     */
    protected int wireDlist = -1;
    protected int jointDlist = -1;
    protected int oneJointDlist = -1; // stick joints OpenGL display list
    protected int globalBallDlist = -1;
    protected int oneBallDlist = -1;  // ball OpenGL display list
    protected int [] ballDlists = null; // ball OpenGL display lists
    protected int globalSpacefillDlist = -1;
    protected int oneSpacefillDlist = -1;
    protected int [] spacefillDlists = null;
    protected int globalBondDlist = -1;
    protected int oneBondDlist = -1; // bond OpenGL display list
    protected int [] bondDlists = null; // bond OpenGL display lists
    protected int globalStickDlist = -1;
    protected int oneStickDlist = -1; // stick OpenGL display list
    protected int [] stickDlists = null; // stick OpenGL display lists
    protected int upperDiskDlist = -1;
    protected int lowerDiskDlist = -1;
    protected int displayList = -1;
    protected int displayList2D = -1;
    protected int selectedAtomsDlist =  -1; // lista de atomos selecionados
    
    protected boolean drawHydrogens = true;
    protected boolean drawLonePairs = true;
    
    /**
     * Dirty flags read by generateNecessaryDisplayLists. Most start true, so the first pass builds
     * every list the current drawType needs; flags for other modes stay set until the user
     * switches to such a mode.
     */
    protected boolean needRecreateDisplayList = true;
    protected boolean needRecreateDisplayList2D = true;
    protected boolean needRecreateWire = true;
    protected boolean needRecreateGlobalBalls = true;
    protected boolean needRecreateGlobalBonds = true;
    protected boolean needRecreateGlobalSticks = true;
    protected boolean needRecreateGlobalSpacefills = true;
    protected boolean needRecreateJoints = true;
    protected boolean needRecreateBalls = true;
    protected boolean needRecreateBonds = true;
    protected boolean needRecreateSticks = true;
    protected boolean needRecreateSpacefills = true;
    protected boolean needRecreateOneJoint = true;
    protected boolean needRecreateOneBall = true;
    protected boolean needRecreateOneBond = true;
    protected boolean needRecreateOneStick = true;
    protected boolean needRecreateOneSpacefill = true;
    
    protected boolean needRecreateDLists = false;
    protected boolean needRecreateCoordinateDependentLists = false;
    protected boolean needRecreateSelectionDlist = false;
    
    /**
     * GeomCalc matrix handles, one per bond in iteration order. Each maps a unit-length cylinder
     * along +z onto the whole bond, or onto its first or second half.
     */
    protected int [] inOnePieceMatrices = null;
    protected int [] firstHalfMatrices = null;
    protected int [] secondHalfMatrices = null;
    
    /**
     * selectedAtoms is indexed by atom index. selectedAtomCount equals the number of true entries,
     * because only selectAtom and unSelectAtom change either one and they change both together.
     */
    protected boolean [] selectedAtoms = null;
    protected int [] atomDrawTypes = null;
    protected int selectedAtomCount = 0;
    
    /**
     * Set by init; draw, getDisplayList and getDisplayList2D call init when it is still false.
     */
    protected boolean initialized = false;
    protected boolean highlighted = false;
    
    /**
     * Ring geometry built by findAromaticRings and drawn by drawAromaticRing; it stays null until
     * findAromaticRings runs.
     */
    AromaticRing[] rings = null;
    
    /**
     * molecule supplies every coordinate, type and index the lists are built from. props is
     * fetched in init, so isAtomVisible needs init to have run first. The gl field is used for all
     * list building, even inside draw, whose own gl parameter only issues the list calls.
     */
    MoleculeIterators.MoleculeInterface molecule;
    MoleculeIterators.AtomPropertyInterface props;
    GL gl;
    GLU glu;
    
    /**
     * Only stores references. No GL work happens here, so construction can take place outside the
     * rendering thread; allocation waits for init.
     */
    public VisibleMolecule(GL gl, GLU glu, MoleculeIterators.MoleculeInterface molecule) {
        this.gl = gl;
        this.glu = glu;
        this.molecule = molecule;
    }
      
    /**
     * Frees each GeomCalc matrix and then every display list, and drops the arrays. Because
     * molecule and the list arrays become null while initialized stays true, the object cannot be
     * drawn again afterwards.
     */
    public void onRemove() {
    	if (inOnePieceMatrices != null) {
            for (int i = 0; i < inOnePieceMatrices.length; i++) {
                GeomCalc.deleteMatrix(inOnePieceMatrices[i]);
            }
            // The half-matrix loop can reuse the length of inOnePieceMatrices because init
            // allocates all three arrays with the same bond count.
            if (firstHalfMatrices != null) {
                for (int i = 0; i < inOnePieceMatrices.length; i++) {
                    GeomCalc.deleteMatrix(firstHalfMatrices[i]);
                    GeomCalc.deleteMatrix(secondHalfMatrices[i]);
                }
                firstHalfMatrices = null;
                secondHalfMatrices = null;
            }
            inOnePieceMatrices = null;
        }
    	// Runs before ballDlists and the other arrays are nulled, because deleteListIndices walks
    	// those arrays to free each per-item list.
    	deleteListIndices();
    	selectedAtoms = null;
    	molecule = null;
    	props = null;
    	ballDlists = null;
        bondDlists = null;
        spacefillDlists = null;
        stickDlists = null;
        atomDrawTypes = null;
    }
    
    
    /**
     * Order matters here: the bond count sizes the matrix arrays, the matrices exist before
     * setBondMatrices writes them, and every list name exists before any list is compiled into it.
     * Only the ball and spacefill lists are built here; the joint, bond and stick lists wait for
     * the first generateNecessaryDisplayLists.
     */
    public void init() {
    	props = molecule.getAtomProperty();
        MoleculeIterators.AtomIteratorInterface atomsWithH = molecule.getAtomIterator(true);
        MoleculeIterators.BondIteratorInterface bondsWithH = molecule.getBondIterator(true);
        
        int maxIndex = atomsWithH.getMaxIndex();
        int i = 0;
        // Empty-body loop that only counts bonds, since the iterator exposes no count; three bonds
        // give bondCountWithH 3.
        for (bondsWithH.reset(); bondsWithH.hasNext(); bondsWithH.next(), ++i);
        int bondCountWithH = i;
        // Arrays are sized to maxIndex + 1 so that they can be indexed directly by atom index. For
        // example, maxIndex 9 gives 10 slots, even if some indices have no atom.
        selectedAtoms = new boolean[maxIndex + 1];
        atomDrawTypes =  new int[maxIndex + 1];
        inOnePieceMatrices = new int[bondCountWithH];
        firstHalfMatrices = new int[bondCountWithH];
        secondHalfMatrices = new int[bondCountWithH];
        // The loop walks the same iterator order that setBondMatrices and generateBondLists use,
        // so slot i belongs to the same bond everywhere.
        for (i = 0, bondsWithH.reset(); bondsWithH.hasNext(); ++i, bondsWithH.next()) {
            inOnePieceMatrices[i] = GeomCalc.newMatrix();
            firstHalfMatrices[i] = GeomCalc.newMatrix();
            secondHalfMatrices[i] = GeomCalc.newMatrix();
        } 
        setListIndices(maxIndex + 1, bondCountWithH);
        setBondMatrices(bondsWithH);
        
        // The flags are cleared right after building so that the first
        // generateNecessaryDisplayLists does not compile these lists a second time.
        generateOneBallDlist();
        needRecreateOneBall = false;             
        generateOneSpacefillDlist();
        needRecreateOneSpacefill = false;
        
        generateBallLists();
        needRecreateBalls = false;                               
        generateSpacefillLists();
        needRecreateSpacefills = false;
        
        initialized = true;
    }
    
    
    /**
     * Yellow ambient, white specular and shininess 30 mark a highlighted molecule. setMaterial
     * then puts back gray ambient and specular with shininess 100, so the two are always issued as
     * a pair around the drawing.
     */
    protected void setHighlightedMaterial() {
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, 
                Colors.yellowF, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, 
                Colors.whiteF, 0);
        gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 30.0f);
    }
    
    protected void setMaterial() {
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, 
                Colors.grayF, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, 
                Colors.grayF, 0);
        gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100.0f);
    }
    
    /** Must be called in OpenGL rendering thread */
    public void draw(GL gl) {
        
    	// Lazy initialization keeps all list allocation in the rendering thread, which the doc
    	// comment requires.
    	if (!initialized) {
    		init();
    	}
        
        // Stale lists are rebuilt first so that the glCallList calls below run current content.
        // The rebuild uses the gl field, not this method's parameter.
        generateNecessaryDisplayLists();        
        
        if (highlighted)
            setHighlightedMaterial();        

        // Unlike generateDisplayList, this switch has a WIRE case and calls the wire list for the
        // wire styles; the composite displayList leaves wire to displayList2D.
        switch (drawType) {
            case DRAW_TYPE_WIRE:
                gl.glCallList(wireDlist);
                break;
            case DRAW_TYPE_BALL:
                gl.glCallList(globalBallDlist);
                break;
            case DRAW_TYPE_STICK:
                gl.glCallList(globalStickDlist);
                gl.glCallList(jointDlist);
                break;
            case DRAW_TYPE_BALL_AND_WIRE:
                gl.glCallList(wireDlist);
                gl.glCallList(globalBallDlist);
                break;
            case DRAW_TYPE_BALL_AND_STICK:
                gl.glCallList(globalBondDlist);
                gl.glCallList(globalBallDlist);
                break;
            case DRAW_TYPE_SPACEFILL:  
                gl.glCallList(globalSpacefillDlist);
                break;
        }
        // The selection overlay is called after the model in every style. Its list is compiled
        // with selected-atom shapes only.
        gl.glCallList(selectedAtomsDlist);
        
        if (highlighted)
            setMaterial();
    }
    
    
    /**
     * Converts AWT 0–255 components to the 0–1 floats glColor3f expects; for example, 255 becomes
     * 1.0 and 128 becomes about 0.502.
     */
    protected void glColor(Color color) {
        gl.glColor3f((float) color.getRed() / 255,
                (float) color.getGreen() / 255,
                (float) color.getBlue() / 255);
    }
    
    
    /**
     * Draws a flat octagon behind or over each visible atom for picking or selection feedback.
     * Matrix irm is applied about the atom's centre. In GL_SELECT mode each octagon is named by
     * its atom index so that hit records identify the atom. Radius: stickRadius in stick mode, the
     * per-atom van der Waals radius in spacefill mode, and ballRadius otherwise, with hydrogens
     * and lone pairs at half.
     */
    public void drawAtomSelection(int mode, int irm) {
        gl.glColor3bv(Colors.white, 0);
        
        // rn = r·√2/2 places the diagonal rim points on the circle of radius r; r = 1 gives rn ≈
        // 0.707. rnh does the same for h, and it matches only when h = r/2, which is the one case
        // that draws the small octagon.
        double sqrt2 = Math.sqrt(2.0);
        double r; // Sphere radius
        double h = 1; // Radius for hydrogens and lone pairs
        double rn; // "Poligonized" radius
        double rnh;
        switch (drawType) {
            case DRAW_TYPE_STICK:
                r = stickRadius;
                break;
            case DRAW_TYPE_SPACEFILL:
                // This initial value is overwritten for every atom inside the loop below, since
                // spacefill radii depend on the atom type.
                r = PeriodicSystem.getVanDerWaalsRadius(6);
                break;
            default:
                r = ballRadius;
                h = r / 2;
        }
        rn = r * sqrt2 / 2;
        rnh = rn / 2;
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext(); ai.next()) {
            // Skips hidden and faded atoms and any hydrogens or lone pairs that the draw flags
            // filter out.
            if (!isAtomVisible(ai.current())) continue;
            
            if (drawType == DRAW_TYPE_SPACEFILL) {
                // Lone pairs take the hydrogen radius, matching how drawSpacefill sizes them.
                if (ai.getAtomType() == LONE_PAIR_TYPE) {
                    r = PeriodicSystem.getVanDerWaalsRadius(PeriodicSystem.H);
                } else {
                    r = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
                }
                rn = r * sqrt2 / 2;
            }
            
            // Names are pushed and popped only in selection mode, where the name stack feeds the
            // hit records.
            if (mode == GL.GL_SELECT) {
                gl.glPushName(ai.current());
            }
            
            double x = ai.getX();
            double y = ai.getY();
            double z = ai.getZ();
            // Translating to the atom, applying irm and translating back rotates the octagon about
            // the atom's centre instead of about the origin.
            gl.glPushMatrix();
            gl.glTranslated(x, y, z);
            gl.glMultMatrixf(GeomCalc.getMatrix(irm), 0);
            gl.glTranslated(-x, -y, -z);
            
            // In ball and wire styles, hydrogens and lone pairs get the half-size octagon,
            // matching the half-scale balls drawBall gives them when scaledBalls is off.
            if (drawType != DRAW_TYPE_STICK
                    && drawType != DRAW_TYPE_SPACEFILL
                    && (ai.getAtomType() == PeriodicSystem.H
                    || ai.getAtomType() == LONE_PAIR_TYPE)) {
                // The fan starts at the centre, visits eight rim points and repeats the first rim
                // point to close, giving 10 vertices and 8 triangles.
                gl.glBegin(GL.GL_TRIANGLE_FAN);
                gl.glVertex3d(x, y, z);
                gl.glVertex3d(x - h, y, z);
                gl.glVertex3d(x - rnh, y - rnh, z);
                gl.glVertex3d(x, y - h, z);
                gl.glVertex3d(x + rnh, y - rnh, z);
                gl.glVertex3d(x + h, y, z);
                gl.glVertex3d(x + rnh, y + rnh, z);
                gl.glVertex3d(x, y + h, z);
                gl.glVertex3d(x - rnh, y + rnh, z);
                gl.glVertex3d(x - h, y, z);
                gl.glEnd();
            } else {
                gl.glBegin(GL.GL_TRIANGLE_FAN);
                gl.glVertex3d(x, y, z);
                gl.glVertex3d(x - r, y, z);
                gl.glVertex3d(x - rn, y - rn, z);
                gl.glVertex3d(x, y - r, z);
                gl.glVertex3d(x + rn, y - rn, z);
                gl.glVertex3d(x + r, y, z);
                gl.glVertex3d(x + rn, y + rn, z);
                gl.glVertex3d(x, y + r, z);
                gl.glVertex3d(x - rn, y + rn, z);
                gl.glVertex3d(x - r, y, z);
                gl.glEnd();
            }

            gl.glPopMatrix();
            
            if (mode == GL.GL_SELECT) {
                gl.glPopName();  
            }
        }
    }
    
    /** Must be called in OpenGL rendering thread */
    public int getDisplayList() {
    	
    	if (!initialized) {
    		init();
    	}
        // Returns the composite list for callers that embed this molecule in their own lists.
        // Because it calls the other lists by name, those lists can be rebuilt without recompiling
        // this one.
        generateNecessaryDisplayLists();
        
        return displayList;
    }

    /**
     * Returns a list that only calls wireDlist. wireDlist is rebuilt only while drawType is WIRE
     * or BALL_AND_WIRE, so in other styles its content stays whatever was compiled last.
     */
    public int getDisplayList2D() {

    	if (!initialized) {
    		init();
    	}
        generateNecessaryDisplayLists();
    	
        return displayList2D;
    }   
    
    /**
     * Compiles the same calls as draw, minus the wire cases, with the highlight material inside
     * the list. Nested glCallList entries are resolved when the list runs, so only drawType and
     * highlight changes set needRecreateDisplayList.
     */
    protected void generateDisplayList() {
        gl.glNewList(displayList, GL.GL_COMPILE);
        
        if (highlighted)
            setHighlightedMaterial();

        switch (drawType) {
            case DRAW_TYPE_BALL:
                gl.glCallList(globalBallDlist);
                break;
            case DRAW_TYPE_STICK:
                gl.glCallList(globalStickDlist);
                gl.glCallList(jointDlist);
                break;
            case DRAW_TYPE_BALL_AND_WIRE:
                gl.glCallList(globalBallDlist);
                break;
            case DRAW_TYPE_BALL_AND_STICK:
                gl.glCallList(globalBondDlist);
                gl.glCallList(globalBallDlist);
                break;
            case DRAW_TYPE_SPACEFILL:  
                gl.glCallList(globalSpacefillDlist);
                break;
        }
        gl.glCallList(selectedAtomsDlist);
        
        if (highlighted)
            setMaterial();
        gl.glEndList();
        checkErrors("generateDisplayList");
    }
    
    /**
     * Wraps the wire list, so wire styling and highlight width come from whichever wire list was
     * compiled last.
     */
    protected void generateDisplayList2D() {
        gl.glNewList(displayList2D, GL.GL_COMPILE);
        gl.glCallList(wireDlist);
        gl.glEndList();
    } 
    
    
    /**
     * Redraws each selected atom in the selection color, using the shape the style shows: the
     * spacefill sphere in spacefill mode, a joint sphere for hydrogens and lone pairs in stick
     * mode, and the atom's ball otherwise. The loop stops once s reaches selectedAtomCount.
     * Selected atoms that the hydrogen or lone-pair filters remove are not counted, so in that
     * case the loop runs to the end.
     */
    protected void generateSelectionDlist() {
        
        gl.glNewList(selectedAtomsDlist, GL.GL_COMPILE);
        // Draw selected atoms.
        gl.glColor3bv(Colors.selected, 0);
        int s = 0; // Number of selected atoms.
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext() 
                && s != selectedAtomCount; ai.next()) {
            if ((drawHydrogens || ai.getAtomType() != PeriodicSystem.H) 
            		&& (drawLonePairs || ai.getAtomType() != LONE_PAIR_TYPE)
                    && selectedAtoms[ai.current()]) {

                if (drawType == DRAW_TYPE_SPACEFILL) {
                    gl.glCallList(spacefillDlists[ai.current()]);
                } else if (drawType == DRAW_TYPE_STICK &&
                        (ai.getAtomType() == PeriodicSystem.H || 
                        ai.getAtomType() == LONE_PAIR_TYPE)) {
                    gl.glPushMatrix();
                    gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
                    gl.glCallList(oneJointDlist);
                    gl.glPopMatrix();
                } else {
                    gl.glCallList(ballDlists[ai.current()]);
                }
                ++s;
            }
        }
        gl.glEndList();
        checkErrors("generateSelectionDlist");
    }
    
    /**
     * Order: unit primitive lists first, so that the per-item lists compiled later, and new-style
     * bonds that embed the current Cylinder, see the current shapes; then the selection, composite
     * and 2D lists; then the per-item and global lists of the current style only. Flags of other
     * styles stay set until the user selects them.
     */
    protected void generateNecessaryDisplayLists() {
        
        generateRendererDlists();
           
        if (needRecreateSelectionDlist) {
            generateSelectionDlist();
            needRecreateSelectionDlist = false;
        }
        
        if (needRecreateDisplayList) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        
        if (needRecreateDisplayList2D) {
            generateDisplayList2D();
            needRecreateDisplayList2D = false;
        }
        
        // Ball lists are kept current in every style except spacefill, because the selection
        // overlay in stick mode calls them for heavy atoms.
        if (drawType != DRAW_TYPE_SPACEFILL) {
            if (needRecreateBalls) {
                generateBallLists();
                needRecreateBalls = false;
            }
        }        
        
        // Wire content is compiled only when a wire style is active; coordinate or filter changes
        // made in other styles are picked up when a wire style is chosen again.
        if (drawType == DRAW_TYPE_WIRE 
                || drawType == DRAW_TYPE_BALL_AND_WIRE) {
            if (needRecreateWire) {
                generateDListOfWire();
                needRecreateWire = false;
            }
        }
        if (drawType == DRAW_TYPE_BALL
                || drawType == DRAW_TYPE_BALL_AND_STICK 
                || drawType == DRAW_TYPE_BALL_AND_WIRE) {
            if (needRecreateGlobalBalls) {
                generateGlobalBallDlist();
                needRecreateGlobalBalls = false;
            }
        }
        // In each style the per-item lists are rebuilt before the global list that calls them.
        // Stick mode also rebuilds the joint list, which bakes atom positions into its
        // translations.
        if (drawType == DRAW_TYPE_BALL_AND_STICK) {
            if (needRecreateBonds) {
                generateBondLists();
                needRecreateBonds = false;
            }
            if (needRecreateGlobalBonds) {
                generateGlobalBondDlist();
                needRecreateGlobalBonds = false;
            }
        } else if (drawType == DRAW_TYPE_SPACEFILL) {
            if (needRecreateSpacefills) {
                generateSpacefillLists();
                needRecreateSpacefills = false;
            }
            if (needRecreateGlobalSpacefills) {
                generateGlobalSpacefillDlist();
                needRecreateGlobalSpacefills = false;
            }
        } else if (drawType == DRAW_TYPE_STICK) {
            if (needRecreateSticks) {
                generateStickLists();
                needRecreateSticks = false;
            }
            if (needRecreateGlobalSticks) {
                generateGlobalStickDlist();
                needRecreateGlobalSticks = false;
            }
            if (needRecreateJoints) {
                generateJointDlist();
                needRecreateJoints = false;
            }
        }
    }
    
    /**
     * Marks every list that applies the hydrogen, lone-pair or hidden filters or the per-atom
     * colors. The wire and joint lists are included because they filter atoms themselves.
     */
    protected void needRecreateGlobalDLists() {
        needRecreateGlobalBalls = true;
        needRecreateGlobalBonds = true;
        needRecreateGlobalSpacefills = true;
        needRecreateGlobalSticks = true;
        needRecreateWire = true;
        needRecreateJoints = true;
    }
    
    /**
     * Marks the per-item lists, which bake in coordinates and, for bonds, colors.
     */
    protected void needRecreateDLists() {
        needRecreateBalls = true;
        needRecreateBonds = true;
        needRecreateSpacefills = true;
        needRecreateSticks = true;
        needRecreateJoints = true;
        needRecreateWire = true;
    }
    
    /**
     * Marks the unit primitive lists, whose shape depends on the radius and precision fields.
     */
    protected void needRecreateOneRendererDLists() {
        needRecreateOneJoint = true;
        needRecreateOneBall = true;
        needRecreateOneSpacefill = true;
        needRecreateOneBond = true;
        needRecreateOneStick = true;
    }

    
    /**
     * Each glGenLists(1) call names one list, and each name is freed individually in
     * deleteListIndices. Per-atom arrays get a name for every index up to maxIndex, including
     * indices with no atom.
     */
    protected void setListIndices (int atomCountWithH, int bondCountWithH) {
        ballDlists = new int [atomCountWithH];
        spacefillDlists = new int [atomCountWithH];
        bondDlists = new int [bondCountWithH];
        stickDlists = new int [bondCountWithH];
        
        // Display Lists
        displayList = gl.glGenLists(1);
        displayList2D = gl.glGenLists(1);
        wireDlist = gl.glGenLists(1);
        jointDlist = gl.glGenLists(1);
        globalBallDlist = gl.glGenLists(1);
        globalSpacefillDlist = gl.glGenLists(1);
        globalBondDlist = gl.glGenLists(1);
        globalStickDlist = gl.glGenLists(1);        
        for (int i = 0; i < atomCountWithH; ++i) {
            ballDlists[i] = gl.glGenLists(1);
            spacefillDlists[i] = gl.glGenLists(1);
        }        
        for (int i = 0; i < bondCountWithH; ++i) {
            bondDlists[i] = gl.glGenLists(1);
            stickDlists[i] = gl.glGenLists(1);
        }
        
        oneJointDlist = gl.glGenLists(1);
        oneBallDlist = gl.glGenLists(1);
        oneSpacefillDlist = gl.glGenLists(1);
        oneBondDlist = gl.glGenLists(1); 
        oneStickDlist = gl.glGenLists(1);            

        upperDiskDlist = gl.glGenLists(1);
        lowerDiskDlist = gl.glGenLists(1);
        
        selectedAtomsDlist = gl.glGenLists(1);
        checkErrors("setListIndices");
    }
    
    /**
     * spacefillDlists is indexed with ballDlists.length, and stickDlists with bondDlists.length,
     * because setListIndices sizes each pair the same. When gl is null the method prints a message
     * and frees nothing.
     */
    protected void deleteListIndices() {
        if (gl == null) {
            System.out.println("GL is null in finalize, error delete display lists.");
            return;
        }
        if (ballDlists != null) {
            for (int i = 0; i < ballDlists.length; ++i) {
            	gl.glDeleteLists(ballDlists[i], 1);
            	gl.glDeleteLists(spacefillDlists[i], 1);
            }
        }
        
        if (bondDlists != null) {
            for (int i = 0; i < bondDlists.length; ++i) {
            	gl.glDeleteLists(bondDlists[i], 1);
            	gl.glDeleteLists(stickDlists[i], 1);
            }
        }
        
    	gl.glDeleteLists(displayList, 1);
    	gl.glDeleteLists(displayList2D, 1);
    	gl.glDeleteLists(wireDlist, 1);
    	gl.glDeleteLists(jointDlist, 1);
    	gl.glDeleteLists(globalBallDlist, 1);
    	gl.glDeleteLists(globalSpacefillDlist, 1);
    	gl.glDeleteLists(globalBondDlist, 1);
    	gl.glDeleteLists(globalStickDlist, 1);       
    	gl.glDeleteLists(oneJointDlist, 1);
    	gl.glDeleteLists(oneBallDlist, 1);
    	gl.glDeleteLists(oneSpacefillDlist, 1);
    	gl.glDeleteLists(oneBondDlist, 1); 
    	gl.glDeleteLists(oneStickDlist, 1);            
    	gl.glDeleteLists(upperDiskDlist, 1);
    	gl.glDeleteLists(lowerDiskDlist, 1);
    	gl.glDeleteLists(selectedAtomsDlist, 1);
    }
    
    
    /**
     * For each bond, composes translate-to-node1, a rotation and a z scale from an identity
     * matrix, then reads back GL_MODELVIEW_MATRIX. The current matrix mode must therefore be
     * GL_MODELVIEW. The outer push and pop keep the caller's matrix. The rotation turns +z onto
     * the bond direction d about the axis (-dy, dx, 0), which is z × d. For d = (1,0,0), the angle
     * is acos(0) = 90° about (0,1,0), which sends +z to +x. For a bond from (0,0,0) to (0,0,2),
     * the angle is 0 and the z scale is 2.
     */
    protected void setBondMatrices(MoleculeIterators.BondIteratorInterface bondsWithH) {
        float[] modelview = new float[16];
        gl.glPushMatrix();
        gl.glLoadIdentity();
        int i = 0;
        int node1 = GeomCalc.newVector();
        int node2 = GeomCalc.newVector();
        bondsWithH.reset();
        while (bondsWithH.hasNext()) {
            GeomCalc.setVector(node1, bondsWithH.getX(1), bondsWithH.getY(1), bondsWithH.getZ(1));
            GeomCalc.setVector(node2, bondsWithH.getX(2), bondsWithH.getY(2), bondsWithH.getZ(2));

            double distance = GeomCalc.distance(node1, node2);
            int directionVector = GeomCalc.sub(node2, node1);
            GeomCalc.normalize(directionVector);
            double angle = (Math.acos(GeomCalc.getZ(directionVector)) * 180.0 / Math.PI);
            int half = GeomCalc.half(node1, node2);

            gl.glPushMatrix();

            gl.glTranslated(GeomCalc.getX(node1), GeomCalc.getY(node1),
                    GeomCalc.getZ(node1));
            gl.glRotated(angle, -(GeomCalc.getY(directionVector)), (GeomCalc.getX(directionVector)), 0);
            gl.glScaled(1, 1, distance); 

            gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, modelview, 0);
            GeomCalc.setMatrix(inOnePieceMatrices[i], modelview);

            gl.glPopMatrix();

            // The half matrices share the orientation but use half the length. The first starts at
            // node1 and the second at the midpoint, so a bond of length 2 gives two pieces of
            // scale 1. They are written only while oldStyleStickColoring is true.
            if (oldStyleStickColoring) {
                distance /= 2;
                
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(node1), GeomCalc.getY(node1),
                        GeomCalc.getZ(node1));
                gl.glRotated(angle, -(GeomCalc.getY(directionVector)), (GeomCalc.getX(directionVector)), 0);
                gl.glScaled(1, 1, distance); 
                gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, modelview, 0);
                GeomCalc.setMatrix(firstHalfMatrices[i], modelview);
                gl.glPopMatrix();
                
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(half), GeomCalc.getY(half),
                        GeomCalc.getZ(half));
                gl.glRotated(angle, -(GeomCalc.getY(directionVector)), (GeomCalc.getX(directionVector)), 0);
                gl.glScaled(1, 1, distance);
                gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, modelview, 0);
                GeomCalc.setMatrix(secondHalfMatrices[i], modelview);
                gl.glPopMatrix();
            }

            // The direction and midpoint vectors are made anew for each bond and freed here; node1
            // and node2 are reused across iterations and freed after the loop.
            GeomCalc.deleteVector(directionVector);
            GeomCalc.deleteVector(half);
            
            bondsWithH.next();
            ++i;
        }
        gl.glPopMatrix();
        GeomCalc.deleteVector(node1);
        GeomCalc.deleteVector(node2);
        checkErrors("setBondMatrices");
    }
    
    /**
     * Returns a new GeomCalc vector that the caller must delete. A node3 handle of -1 gives the x
     * axis; any other handle gives a direction perpendicular to the bond, lying in the plane with
     * node3, as computed by the geometry helper.
     */
    private int getBondShiftingDirection(int node1, int node2, int node3) {
        if (node3 == -1) {
            return GeomCalc.newVector(1.0f, 0.0f, 0.0f);
        } else {
            return GeomCalc.GeomTransformations.linePerpendicularToLineInPlane(node1, node2, node3);
        }
    }
    
    /**
     * Says whether both ends get the same color under the current colorType, so that one piece can
     * stand for the whole bond. It compares atom type for 1, residue type for 3 and B-factor by
     * float equality for 12. Any other colorType yields true, so the bond is drawn as one piece
     * colored from end 1.
     */
    private boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bi) {
        switch (colorType) {
        	case 1:
        		return bi.getAtomType(1) == bi.getAtomType(2);
            case 3:
            	return bi.getResidueType(1) == bi.getResidueType(2);
            case 12:              
                return props.getBFactor(bi.getAtomIndex(1)) == props.getBFactor(bi.getAtomIndex(2));
            default:
            	return true;
        }
    }
    
    
    /**
     * New-style wireframe: each bond is one GL_LINES segment with a color set before each vertex,
     * so each end carries its own atom's color. Lighting is turned off for the lines, and the
     * width grows by one while highlighted. Atoms left with no drawn bond get a three-axis cross,
     * but hidden and faded atoms get none.
     */
    protected void drawWire() {
    //Light
    gl.glDisable(GL.GL_LIGHTING);
    gl.glEnable(GL.GL_BLEND);

    if (highlighted) {
        gl.glLineWidth((float) lineWidth + 1);
    } else {
        gl.glLineWidth((float) lineWidth);
    }
    
    // setColor has no branch for colorType 2, so this single color stays in effect for every line
    // drawn below.
    if (colorType == 2) {
        glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
    }

    int node1 = GeomCalc.newVector();
    int node2 = GeomCalc.newVector();
    int node3 = GeomCalc.newVector();

    //Draw all bond as a line.
    gl.glLineStipple(1, (short) 0xF0F0);

    MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
    
    // Sized like atomDrawTypes so that it can be indexed by atom index. Both ends of every drawn
    // bond are cleared, leaving true only for atoms that need a cross.
    boolean[] lonelyAtoms = new boolean[atomDrawTypes.length];
    Arrays.fill(lonelyAtoms, true);
    
    for (bi.reset(); bi.hasNext(); bi.next()) {
                    
        // A bond touching a hidden atom is skipped before its ends are cleared, so an atom whose
        // only bonds lead to hidden atoms still gets a cross.
        if (atomDrawTypes[bi.getAtomIndex(1)] == HIDDEN
                || atomDrawTypes[bi.getAtomIndex(2)] == HIDDEN) {
            continue;
        }
        GeomCalc.setVector(node1, bi.getX(1), bi.getY(1), bi.getZ(1));
        GeomCalc.setVector(node2, bi.getX(2), bi.getY(2), bi.getZ(2));
        GeomCalc.setVector(node3, bi.getX(0), bi.getY(0), bi.getZ(0));

        if (drawHydrogens
                || (bi.getAtomType(1) != PeriodicSystem.H 
                    && bi.getAtomType(2) != PeriodicSystem.H)) {
            if (drawLonePairs
                    || (bi.getAtomType(1) != LONE_PAIR_TYPE
                    && bi.getAtomType(2) != LONE_PAIR_TYPE)) {
                lonelyAtoms[bi.getAtomIndex(1)] = false;
                lonelyAtoms[bi.getAtomIndex(2)] = false;
                // Draw line
                if (displayBondOrder && bi.getBondType() == 2) {
                    int bondDirection = getBondShiftingDirection(node1, node2, node3);
                    GeomCalc.scale(bondDirection, (float) (bondRadius * bondDistance / 100)); 
                    gl.glPushMatrix();
                    gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
                    //Line 1
                    gl.glBegin(GL.GL_LINES);
                    setColor(bi, 1);
                    gl.glVertex3fv(GeomCalc.getVector(node1), 0);
                    setColor(bi, 2);
                    gl.glVertex3fv(GeomCalc.getVector(node2), 0);
                    gl.glEnd();
                    //Line 2
                    gl.glTranslated(-2 * GeomCalc.getX(bondDirection), -2 * GeomCalc.getY(bondDirection), -2 * GeomCalc.getZ(bondDirection));
                    gl.glBegin(GL.GL_LINES);
                    setColor(bi, 1);
                    gl.glVertex3fv(GeomCalc.getVector(node1), 0);
                    setColor(bi, 2);
                    gl.glVertex3fv(GeomCalc.getVector(node2), 0);
                    gl.glEnd();

                    gl.glPopMatrix();
                    GeomCalc.deleteVector(bondDirection);

                } else {
                    // Bond type 4 uses the stipple pattern set above. Stippling is enabled just
                    // for this one line and disabled right after, so every other line stays solid.
                    if (displayBondOrder && bi.getBondType() == 4) {
                        gl.glEnable(GL.GL_LINE_STIPPLE);
                    }
                    gl.glBegin(GL.GL_LINES);
                    setColor(bi, 1);
                    gl.glVertex3fv(GeomCalc.getVector(node1), 0);
                    setColor(bi, 2);
                    gl.glVertex3fv(GeomCalc.getVector(node2), 0);
                    gl.glEnd();
                    if (displayBondOrder && bi.getBondType() == 4) {
                        gl.glDisable(GL.GL_LINE_STIPPLE);
                    }
                }
            }               
        }
    }
    //Draw joints in case of WIREFRAME display
    MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
    // Second pass over all atoms: only atoms still marked lonely get a cross.
    for (ai.reset(); ai.hasNext(); ai.next()) {
    	if (!lonelyAtoms[ai.current()]) {
    		continue;
    	}
        if (drawHydrogens
                || ai.getAtomType() != PeriodicSystem.H) {
            if (drawLonePairs
                    || ai.getAtomType() != LONE_PAIR_TYPE) {
                if (atomDrawTypes[ai.current()] != HIDDEN
                        && atomDrawTypes[ai.current()] != FADED) {
                    
                    // The cross is three segments through the atom along the x, y and z axes, each
                    // 2·ballRadius long. No color is set here, so each cross takes the color left
                    // by the previous call.
                    gl.glPushMatrix();
                    gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
                    gl.glBegin(GL.GL_LINES);
                    gl.glVertex3d(ballRadius, 0.0, 0.0);
                    gl.glVertex3d(-ballRadius, 0.0, 0.0);
                    gl.glVertex3d(0.0, ballRadius, 0.0);
                    gl.glVertex3d(0.0, -ballRadius, 0.0);
                    gl.glVertex3d(0.0, 0.0, ballRadius);
                    gl.glVertex3d(0.0, 0.0, -ballRadius);
                    gl.glEnd();
                    gl.glPopMatrix();
                }
            }
        }
    }
    GeomCalc.deleteVector(node1);
    GeomCalc.deleteVector(node2);
    GeomCalc.deleteVector(node3);
    
    //Disable blend.
    gl.glDisable(GL.GL_BLEND);
    gl.glEnable(GL.GL_LIGHTING);
    gl.glLineWidth(1f);
}
    
    
    /*
     *  drawType bond or stick
     */
    protected void drawBondLike(int type, MoleculeIterators.BondIteratorInterface bi, 
    		int edgeIndex, Cylinder bondLike) {
        // New-style bond or stick: the Cylinder object draws itself with both end colors, so one
        // piece always covers the whole bond and inOnePieceMatrices is the only matrix used. A
        // double bond of type BOND becomes two cylinders offset by ±d. Their cross-section is
        // scaled by bondWidth/100, so 50 halves the radius. The scale comes after the bond matrix,
        // so it acts on the cylinder's local x and y and leaves the bond length alone.
        int node1 = GeomCalc.newVector(bi.getX(1), bi.getY(1), bi.getZ(1));
        int node2 = GeomCalc.newVector(bi.getX(2), bi.getY(2), bi.getZ(2));
        int node3 = GeomCalc.newVector(bi.getX(0), bi.getY(0), bi.getZ(0));

        if (displayBondOrder && type == BOND_DRAW_TYPE_BOND && bi.getBondType() == 2) { // double bond

            int bondDirection = getBondShiftingDirection(node1, node2, node3);
            GeomCalc.scale(bondDirection, (float) (bondRadius * bondDistance / 100));
            
            gl.glPushMatrix();                        
            gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
            if (type == BOND_DRAW_TYPE_BOND) {
                gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
            }

            byte[] c1 = getColor(bi, 1);
            byte[] c2 = getColor(bi, 2);
            bondLike.draw(gl, c1, c2);
            
            gl.glPopMatrix();
            
            // Draw the other part of the double bond
            gl.glPushMatrix();
            
            // Second bond
            gl.glTranslated(-GeomCalc.getX(bondDirection), -GeomCalc.getY(bondDirection), -GeomCalc.getZ(bondDirection));

            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
            if (type == BOND_DRAW_TYPE_BOND) {
                gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
            }
            
            c1 = getColor(bi, 1);
            c2 = getColor(bi, 2);
            
            bondLike.draw(gl, c1, c2);
            
            gl.glPopMatrix();
            
            GeomCalc.deleteVector(bondDirection);
        } else {
            gl.glPushMatrix();                                
            gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
            byte[] c1 = getColor(bi, 1);
            byte[] c2 = getColor(bi, 2);            
            bondLike.draw(gl, c1, c2);
            gl.glPopMatrix();
        }
        
        GeomCalc.deleteVector(node1);
        GeomCalc.deleteVector(node2);
        GeomCalc.deleteVector(node3);
    }
    
    
    /**
     * oldStyleStickColoring picks between two-color split lines (old style) and per-vertex colored
     * lines.
     */
    protected void generateDListOfWire() {
        gl.glNewList(wireDlist, GL.GL_COMPILE);
        
        if (oldStyleStickColoring) {
            drawOldStyleWire();
        } else {
            drawWire();    
        }
        gl.glEndList();
        checkErrors("generateWire");
    }
    
    /**
     * The visualizer's color is set first. setColor then overrides it per atom, except under
     * colorType 2, which has no branch there. Faded atoms turn gray, and hidden or filtered atoms
     * are left out. The cast requires molecule to be a MacroMoleculeComponent.MoleculeVisualizer.
     */
    protected void generateGlobalBallDlist() {
        gl.glNewList(globalBallDlist, GL.GL_COMPILE);
        
        glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
        
        // Draw balls
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext(); ai.next()) {
            if (drawHydrogens
                    || ai.getAtomType() != PeriodicSystem.H) {
                if (drawLonePairs
                        || ai.getAtomType() != LONE_PAIR_TYPE) {
                    if (atomDrawTypes[ai.current()] != HIDDEN) {                    
                        setColor(ai);
                        gl.glCallList(ballDlists[ai.current()]);
                    }
                }
            }
        }
        gl.glEndList();
        checkErrors("GenerateGlobalBalls");
    }
    
    
    /**
     * Same filtering and coloring as the ball list, but calls each atom's spacefill list, which
     * holds a unit sphere scaled to the van der Waals radius.
     */
    protected void generateGlobalSpacefillDlist() {
        gl.glNewList(globalSpacefillDlist, GL.GL_COMPILE);
        
        glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
        
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext(); ai.next()) {
            if (drawHydrogens
                    || ai.getAtomType() != PeriodicSystem.H) {
                if (drawLonePairs
                        || ai.getAtomType() != LONE_PAIR_TYPE) {
                    if (atomDrawTypes[ai.current()] != HIDDEN) {                    
                        setColor(ai);            
                        gl.glCallList(spacefillDlists[ai.current()]);
                    }
                }
            }
        }
        gl.glEndList();
        checkErrors("generate globalSpacefill");
    }
    
    
    /**
     * Puts a unit joint sphere at every visible atom. The translation is compiled in, which is why
     * coordinatesChanged marks this list for rebuild.
     */
    protected void generateJointDlist() {
        gl.glNewList(jointDlist, GL.GL_COMPILE);
        
        glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
        
        // draw joints.
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext(); ai.next()) {
            if (drawHydrogens
                    || ai.getAtomType() != PeriodicSystem.H) {
                if (drawLonePairs
                        || ai.getAtomType() != LONE_PAIR_TYPE) {
                    if (atomDrawTypes[ai.current()] != HIDDEN) {                    
                        setColor(ai);
                        gl.glPushMatrix();
                        gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
                        gl.glCallList(oneJointDlist);
                        gl.glPopMatrix();
                    }
                }
            }
        }
        gl.glEndList();
        checkErrors("generate joints");
    }
    
    /**
     * i advances for every bond, including skipped ones, so that it stays aligned with the
     * bondDlists and matrix indices set in init.
     */
    protected void generateGlobalBondDlist() {
        gl.glNewList(globalBondDlist, GL.GL_COMPILE);
        
        int i = 0;
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        for (bi.reset(); bi.hasNext(); bi.next(), ++i) {
            if (drawHydrogens
                    || (bi.getAtomType(1) != PeriodicSystem.H 
                    && bi.getAtomType(2) != PeriodicSystem.H)) {
                if (drawLonePairs
                        || (bi.getAtomType(1) != LONE_PAIR_TYPE 
                        && bi.getAtomType(2) != LONE_PAIR_TYPE)) {
                    if (atomDrawTypes[bi.getAtomIndex(1)] != HIDDEN
                            && atomDrawTypes[bi.getAtomIndex(2)] != HIDDEN) { 

                        gl.glCallList(bondDlists[i]);
                    }
                }
            }
        }
        gl.glEndList();
        checkErrors("generate global bond");
    }
    
    /**
     * Same filtering and index alignment as generateGlobalBondDlist, applied to the stick lists.
     */
    protected void generateGlobalStickDlist() {
        gl.glNewList(globalStickDlist, GL.GL_COMPILE);
        
        int i = 0;
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        for (bi.reset(); bi.hasNext(); bi.next(), ++i) {
            if (drawHydrogens
                    || (bi.getAtomType(1) != PeriodicSystem.H 
                    && bi.getAtomType(2) != PeriodicSystem.H)) {
                if (drawLonePairs
                        || (bi.getAtomType(1) != LONE_PAIR_TYPE 
                        && bi.getAtomType(2) != LONE_PAIR_TYPE)) {
                    if (atomDrawTypes[bi.getAtomIndex(1)] != HIDDEN
                            && atomDrawTypes[bi.getAtomIndex(2)] != HIDDEN) {
                        gl.glCallList(stickDlists[i]);
                    }
                }
            }
        }
        gl.glEndList();
        checkErrors("generate global stick");
    }
    
    /**
     * Compiles a list for every atom, with no filtering or color; both are applied in the global
     * ball list and the selection list that call these.
     */
    protected void generateBallLists() {
        
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext(); ai.next()) {
            gl.glNewList(ballDlists[ai.current()], GL.GL_COMPILE);
            drawBall(ai);
            gl.glEndList();
        }
        checkErrors("generate ball");
    }
    
    /**
     * Positions the unit ball at the atom. With scaledBalls on, the radius becomes factor ×
     * ballRadius: ballRadius 0.4 and a factor of 0.7 give 0.28, and lone pairs use factor 0.5.
     * Otherwise hydrogens and lone pairs are shown at half size, so ballRadius 0.4 gives 0.2.
     */
    protected void drawBall(MoleculeIterators.AtomIteratorInterface ai) {
        gl.glPushMatrix();
        gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
        if (scaledBalls) {
            double f = PeriodicSystem.getAtomicRadius(ai.getAtomType());
            if (ai.getAtomType() == LONE_PAIR_TYPE) {
                 f = 0.5;                     
            }
            gl.glScaled(f, f, f);
        } else {
            if (ai.getAtomType() == PeriodicSystem.H 
                    || ai.getAtomType() == LONE_PAIR_TYPE) {
                gl.glScaled(0.5, 0.5, 0.5);
            }
        }
        gl.glCallList(oneBallDlist);
        gl.glPopMatrix();
    }
    
    /**
     * Compiles a list for every atom, unfiltered, just like the ball lists.
     */
    protected void generateSpacefillLists() {        
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext(); ai.next()) {
            gl.glNewList(spacefillDlists[ai.current()], GL.GL_COMPILE);
            drawSpacefill(ai);
            gl.glEndList();
        }
        checkErrors("generate spacefill");
    }
    
    /**
     * The unit spacefill sphere has radius 1, so the scale factor equals the final radius. Lone
     * pairs take the hydrogen radius.
     */
    protected void drawSpacefill(MoleculeIterators.AtomIteratorInterface ai) {
        gl.glPushMatrix();
        gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());                                
        double factor = PeriodicSystem.getVanDerWaalsRadius(ai.getAtomType());
        if (ai.getAtomType() == LONE_PAIR_TYPE) {
            factor = PeriodicSystem.getVanDerWaalsRadius(PeriodicSystem.H);             
        }
        gl.glScaled(factor, factor, factor);
        gl.glCallList(oneSpacefillDlist);
        gl.glPopMatrix();
    }
    
    /**
     * Compiles a list for every bond in iteration order, so that list i and matrix i describe the
     * same bond. Old style calls the unit bond list by name, while new style draws the Cylinder
     * object's geometry into the list.
     */
    protected void generateBondLists() {
        int i = 0;
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        
        for (bi.reset(); bi.hasNext(); bi.next(), ++i) {
            gl.glNewList(bondDlists[i], GL.GL_COMPILE);
                if (oldStyleStickColoring) {
                    drawOldStyleBondLike(BOND_DRAW_TYPE_BOND, bi, i, oneBondDlist);
                } else {
                    drawBondLike(BOND_DRAW_TYPE_BOND, bi, i, bond);
                }
            gl.glEndList();
        }
        checkErrors("generate bond");
    }
    
    // generation
    protected void generateStickLists() {
        int i = 0;
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        
        for (bi.reset(); bi.hasNext(); bi.next(), ++i) {            
            gl.glNewList(stickDlists[i], GL.GL_COMPILE);
                if (oldStyleStickColoring) {
                    drawOldStyleBondLike(BOND_DRAW_TYPE_STICK, bi, i, oneStickDlist);
                } else {
                    drawBondLike(BOND_DRAW_TYPE_STICK, bi, i, stick);    
                }
            gl.glEndList();
        }
        checkErrors("generate stick");
    }
    
    
    
    /**
     * Rebuilds only the flagged unit primitives. Ball and spacefill are already built by init, so
     * the joint, bond and stick units are first built on the first call here.
     */
    protected void generateRendererDlists() {
        if (needRecreateOneJoint) {
            generateOneJointDlist();
            needRecreateOneJoint = false;
        }
        if (needRecreateOneBall) {
            generateOneBallDlist();
            needRecreateOneBall = false;
        }
        if (needRecreateOneSpacefill) {
            generateOneSpacefillDlist();
            needRecreateOneSpacefill = false;
        }
        if (needRecreateOneBond) {
            generateOneBondDlist();
            needRecreateOneBond = false;
        }
        if (needRecreateOneStick) {
            generateOneStickDlist();
            needRecreateOneStick = false;
        }
    }
    
    // generation
    protected void generateOneJointDlist() {
        // Fetches a sphere from the shared factory at the current precision and radius and
        // compiles it into oneJointDlist, which every joint placement calls by name.
        joint = Renderer.spheres.getUniformSphere(jointPrecision, (float) jointRadius);
        joint.generateRendererDisplayList(oneJointDlist, gl);
    }
    
    // generation
    protected void generateOneBallDlist() {
        ball = Renderer.spheres.getUniformSphere(ballPrecision, (float) ballRadius);
        ball.generateRendererDisplayList(oneBallDlist, gl);
    }
    
    // generation
    protected void generateOneSpacefillDlist() {
        // Radius 1, so that drawSpacefill's scale alone gives the atom's van der Waals radius.
        spacefill = Renderer.spheres.getUniformSphere(spacefillPrecision, 1f);
        spacefill.generateRendererDisplayList(oneSpacefillDlist, gl);
    }
    
    protected void generateOneBondDlist() {
        // The cylinder has length 1, so the z scale in each bond matrix sets the bond's length.
        // The two radius-1 disks share the bond's slice count, and each is compiled into its own
        // disk list.
        bond = Renderer.cylinders.getCylinder(bondSlicePrecision, 
                1, bondRadius);
        bond.generateRendererDisplayList(oneBondDlist, gl);
        upperDisk = new Disk(1.0d, bondSlicePrecision, true);
        upperDisk.create();
        upperDisk.generateRendererDisplayList(upperDiskDlist, gl);
        lowerDisk = new Disk(1.0d, bondSlicePrecision, false);
        lowerDisk.create();
        lowerDisk.generateRendererDisplayList(lowerDiskDlist, gl);
    }
    
    /**
     * The stick cylinder also has unit length, with radius stickRadius; the same bond matrices
     * stretch it.
     */
    protected void generateOneStickDlist() {
        stick = Renderer.cylinders.getCylinder(stickSlicePrecision, 
                1, stickRadius);
        stick.generateRendererDisplayList(oneStickDlist, gl);
    }
    
    public void location(int vector) {
    }
    
    public void orientation(int vector, double[] center) {
    }
    
    /**
     * Sets the GL color for one atom; the faded check comes before any color scheme. colorType 3
     * falls back to the visualizer color for non-polymer iterators. colorType 11 searches the
     * C-alpha atoms for the atom's residue; for example, a match at ordinal 2 with startIndex 5
     * uses palette color 7, and with no match the color is left unchanged. colorType 12 maps the
     * atom's B-factor through bfactorPalette.
     */
    public void setColor(MoleculeIterators.AtomIteratorInterface ai) {
        if (isAtomFaded(ai.current())) {
            gl.glColor3bv(Colors.gray, 0);
        } else if (colorType == 1) {                    
        	gl.glColor3bv(Colors.getCPKByteColor(ai.getAtomType()), 0);
        } else if (colorType == 3) {
        	if (!(ai instanceof beldetia.struc.MacroMolecule.Polymer.AtomIterator)) {
                glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
                return;
            }
        	beldetia.struc.MacroMolecule.Polymer.AtomIterator atomIterator = 
                    (beldetia.struc.MacroMolecule.Polymer.AtomIterator) ai;
        	gl.glColor3bv(Colors.getResidueByteColor(atomIterator.getResidueType()), 0);
        } else if (colorType == 4) {
        	// colorType 4 gives every atom the same chain color and requires molecule to be a
        	// PolymerVisualizer.
        	int cn = ((PolymerVisualizer) molecule).getChainNumber(); 
        	gl.glColor3bv(Colors.getChainColor(cn), 0);
        } else if (colorType == 5) {
        	gl.glColor3bv(Colors.getSecondaryTypeColor(ai.getSecondaryStructureType()), 0);
        } else if (colorType == 11
                && ai instanceof beldetia.struc.MacroMolecule.Protein.AtomIterator
                && rainbowPalette != null) {
            int i = 0;
            MacroMolecule.Protein protein = (MacroMolecule.Protein) 
            ((PolymerVisualizer) molecule).getPolymer();
            beldetia.struc.MacroMolecule.Protein.AtomIterator atoms =
                    protein.getCAlphaAtomIterator();
            for (atoms.reset(); atoms.hasNext(); atoms.next(), ++i) {
                if (atoms.sameResidue(atoms.current(), ai.current())) {
                    gl.glColor3bv(rainbowPalette.getByteColor(startIndex + i), 0);
                    return;
                }
            }
        } else if (colorType == 12
                && bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(ai.current());
            gl.glColor3bv(bfactorPalette.getByteColor(bf), 0);
        }
    }
    
    
    /**
     * Bond variant of setColor: which (1 or 2) picks the end whose atom drives the color. The
     * rainbow branch always looks up end 1's residue, so both ends get the same rainbow color.
     */
    public void setColor(MoleculeIterators.BondIteratorInterface bi, int which) {
        if (isAtomFaded(bi.getAtomIndex(which))) {
            gl.glColor3bv(Colors.gray, 0);
        } else if (colorType == 1) {
        	gl.glColor3bv(Colors.getCPKByteColor(bi.getAtomType(which)), 0);                    
        } else if (colorType == 3) {
        	if (!(bi instanceof MacroMolecule.Polymer.BondIterator)){
                glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
                return;
            }
            beldetia.struc.MacroMolecule.Polymer.BondIterator bondIterator = 
                    (beldetia.struc.MacroMolecule.Polymer.BondIterator) bi;
            gl.glColor3bv(Colors.getResidueByteColor(bondIterator.getResidueType(which)), 0);
        } else if (colorType == 4) {
        	int cn = ((PolymerVisualizer) molecule).getChainNumber();
            gl.glColor3bv(Colors.getChainColor(cn), 0);
        } else if (colorType == 5) {
        	gl.glColor3bv(Colors.getSecondaryTypeColor(bi.getSecondaryStructureType(which)), 0);
        } else if (colorType == 11 
                && bi instanceof beldetia.struc.MacroMolecule.Protein.BondIterator
                && rainbowPalette != null) {
            int i = 0;
            MacroMolecule.Protein protein = (MacroMolecule.Protein) ((PolymerVisualizer) molecule).getPolymer();
            beldetia.struc.MacroMolecule.Protein.AtomIterator atoms = protein.getCAlphaAtomIterator();
            for (atoms.reset(); atoms.hasNext(); atoms.next(), ++i) {
                if (atoms.sameResidue(atoms.current(), bi.getAtomIndex(1))) {
                    gl.glColor3bv(rainbowPalette.getByteColor(startIndex + i), 0);
                    return;
                }
            }
        } else if (colorType == 12
                && bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(bi.getAtomIndex(which));
            gl.glColor3bv(bfactorPalette.getByteColor(bf), 0);
        }
    }
    
    /**
     * Returns color bytes instead of setting GL state, for Cylinder.draw. The fallback color is
     * half the visualizer color: 255 becomes (byte)127, and because halving never exceeds 127, no
     * value wraps negative. colorType 11, any unlisted value, and 12 without a palette return
     * Colors.silver. This method applies no faded check.
     */
    public byte[] getColor(MoleculeIterators.BondIteratorInterface bi, int which) {
        if (colorType == 2) {
            Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
            byte[] ret = new byte[3];
            ret[0] = (byte) (color.getRed() / 2);
            ret[1] = (byte) (color.getGreen() / 2);
            ret[2] = (byte) (color.getBlue() / 2);
            return ret;
        } else if (colorType == 1) {
            return Colors.getCPKByteColor(bi.getAtomType(which));                    
        } else if (colorType == 3) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)){
                Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
                byte[] ret = new byte[3];
                ret[0] = (byte) (color.getRed() / 2);
                ret[1] = (byte) (color.getGreen() / 2);
                ret[2] = (byte) (color.getBlue() / 2);
                return ret;
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            return Colors.getResidueByteColor(bondIterator.getResidueType(which));
        } else if (colorType == 4) {
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            return Colors.getChainColor(cn);
        } else if (colorType == 5) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)){
                Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
                byte[] ret = new byte[3];
                ret[0] = (byte) (color.getRed() / 2);
                ret[1] = (byte) (color.getGreen() / 2);
                ret[2] = (byte) (color.getBlue() / 2);
                return ret;
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            return Colors.getSecondaryTypeColor(bondIterator.getSecondaryStructureType(which));
        } else if (colorType == 12
                && bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(bi.getAtomIndex(which));
            return bfactorPalette.getByteColor(bf);
        }
       return Colors.silver;
    }   
    

    /**
     * Besides the unit lists, bonds and sticks must be rebuilt because new-style per-bond lists
     * contain the Cylinder geometry itself. Ball lists only call oneBallDlist by name, so they
     * pick up the new sphere without recompiling.
     */
    public void qualityChanged() {
        needRecreateOneRendererDLists();
        needRecreateSticks = true;
        needRecreateBonds = true;
    }

    
    /**
     * The hydrogen and lone-pair filters live in the global, wire, joint and selection lists only;
     * per-item lists do not filter, so they stay as they are.
     */
    public void showHydrogensChanged() {
        needRecreateGlobalDLists();
        needRecreateSelectionDlist = true;
    }
    
    
    /**
     * Per-bond lists bake their colors in, while ball and spacefill lists do not, since their
     * color is set in the global list before each call. The selection list is rebuilt only when
     * something is selected.
     */
    public void colorTypeChanged() {
        needRecreateGlobalDLists();
        needRecreateSticks = true;
        needRecreateBonds = true;
        
        if (selectedAtomCount > 0) {
            needRecreateSelectionDlist = true;
        }
    }
    
    /**
     * Only the composite and selection lists depend directly on drawType; the lists of the new
     * style are rebuilt by their own flags on the next pass.
     */
    public void drawTypeChanged() {
        needRecreateDisplayList = true;        
        needRecreateSelectionDlist = true;
    }
    
    /**
     * The bond, stick and wire lists are the ones whose drawing path depends on
     * oldStyleStickColoring.
     */
    public void stickStyleChanged() {
        if (oldStyleStickColoring && firstHalfMatrices == null) {
        }
        needRecreateBonds = true;
        needRecreateSticks = true;
        needRecreateWire = true;
    }
    
    /**
     * setBondMatrices uses the GL matrix stack, so this must also run in the rendering thread.
     * Global lists are not flagged because they call the per-item lists by name, and those
     * per-item lists are what get rebuilt.
     */
    public void coordinatesChanged() {
        setBondMatrices(molecule.getBondIterator(true));
        
        needRecreateSticks = true;
        needRecreateBonds = true;
        needRecreateBalls = true;
        needRecreateSpacefills = true;
        needRecreateWire = true;        
        needRecreateJoints = true;                
    }
    
    ////////
    // GET
    /////////
    
    public boolean isAtomVisible(int i) {        
        // An atom counts as visible only if the hydrogen and lone-pair filters keep it and it is
        // neither hidden nor faded.
        if (!drawHydrogens
                && props.getType(i) == PeriodicSystem.H) {
            return false;
        }
        if (!drawLonePairs
                && props.getType(i) == LONE_PAIR_TYPE) {
            return false;
        }        
        return atomDrawTypes[i] != HIDDEN
                && atomDrawTypes[i] != FADED;
    }
        
    public boolean isAtomFaded(int i) {        
        return atomDrawTypes[i] == FADED;
    }
        
    public int getAtomDrawType(int i) {
        return atomDrawTypes[i];
    }
    
    //////////
    // SET
    //////////
    
    public void setAtomDrawType(int i, int dt) {
        if (dt == FADED
                || atomDrawTypes[i] == FADED) {
            needRecreateBonds = true;
            needRecreateSticks = true;
        }
        atomDrawTypes[i] = dt;
        needRecreateGlobalDLists();
    }
    
    /**
     * Selecting an atom twice changes nothing, so the count moves only on a real transition and
     * keeps matching the array.
     */
    public void selectAtom(int i) {
        if (!selectedAtoms[i]) {
            selectedAtoms[i] = true;
            ++selectedAtomCount;
            needRecreateSelectionDlist = true;
        }
    }
    
    /**
     * Mirrors selectAtom, so the count cannot drop for an atom that was not selected.
     */
    public void unSelectAtom(int i) {
        if (selectedAtoms[i]) {
            selectedAtoms[i] = false;
            --selectedAtomCount;
            needRecreateSelectionDlist = true;
        }
    }
    
    public int selectedAtomCount() {
        return selectedAtomCount;
    }
    
    public boolean isSelectedAtom(int i) {
        return selectedAtoms[i];
    }

    public boolean isHighlighted() {
        return highlighted;
    }
    
    /**
     * The composite list compiles the highlight material switch, and the wire list compiles the
     * wider line, so both must be rebuilt after a change.
     */
    public void setHighlighted(boolean state) {
        if (highlighted == state) {
            return;
        }
        
        highlighted = state;
        needRecreateDisplayList = true;
        needRecreateWire = true;        
    }
    
    
    /**
     * Reads one error code per call; glGetError clears only that flag, so other errors stay
     * queued. A message is printed unless GLU describes the code as "no error".
     */
    private void checkErrors(String caller) {
        int errorCode = gl.glGetError();
        String errorString = glu.gluErrorString(errorCode);
        if (errorString != null && !errorString.equals("no error")) {
            System.out.println("  >>>  " + caller + ": " + errorString + "  <<<  ");    
        }
    }
    
    /** Old style drawings of bonds (and sticks) */
    
    // generation
    protected void drawOldStyleBondLike(int type, MoleculeIterators.BondIteratorInterface bi, int edgeIndex, int oneBondLikeDlist) {
        // Old-style bond or stick: sets the GL color with setColor, then calls a unit list through
        // a bond matrix. A bond whose ends differ in color is drawn as two halves using the half
        // matrices. Double bonds always call oneBondDlist, which matches the parameter because
        // that branch only runs for the BOND type. colorType 2 sets the visualizer color up front
        // because setColor does not handle it.
        if (colorType == 2) {
            glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
        }
        
        int node1 = GeomCalc.newVector(bi.getX(1), bi.getY(1), bi.getZ(1));
        int node2 = GeomCalc.newVector(bi.getX(2), bi.getY(2), bi.getZ(2));
        int node3 = GeomCalc.newVector(bi.getX(0), bi.getY(0), bi.getZ(0));

        if (displayBondOrder && type == BOND_DRAW_TYPE_BOND && bi.getBondType() == 2) { // double bond

            int bondDirection = getBondShiftingDirection(node1, node2, node3);
            GeomCalc.scale(bondDirection, (float) (bondRadius * bondDistance / 100));
            
            // Same-colored double bond: two full-length cylinders at +d and -d, both colored from
            // end 1.
            if (drawBondOnePiece(bi)) {               
                
                gl.glPushMatrix();                
                gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
                gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
                if (type == BOND_DRAW_TYPE_BOND) {
                    gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
                }
                setColor(bi, 1);
                gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
                
                gl.glPushMatrix();
                gl.glTranslated(-GeomCalc.getX(bondDirection), -GeomCalc.getY(bondDirection), -GeomCalc.getZ(bondDirection));
                gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
                if (type == BOND_DRAW_TYPE_BOND) {
                    gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
                }
                setColor(bi, 1);
                gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
            } else {                
                // Draw first half of the first line
                gl.glPushMatrix();                                
                gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
                
                gl.glMultMatrixf(GeomCalc.getMatrix(firstHalfMatrices[edgeIndex]), 0);
                if (type == BOND_DRAW_TYPE_BOND) {
                    gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
                }
                setColor(bi, 1);
                gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
                
                // Draw first half of the second line
                gl.glPushMatrix();
                
                gl.glTranslated(-GeomCalc.getX(bondDirection), -GeomCalc.getY(bondDirection), -GeomCalc.getZ(bondDirection));

                gl.glMultMatrixf(GeomCalc.getMatrix(firstHalfMatrices[edgeIndex]), 0);
                if (type == BOND_DRAW_TYPE_BOND) {
                    gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
                }
                setColor(bi, 1);
                gl.glCallList(oneBondDlist);
                
                gl.glPopMatrix();

                // Draw second half of the first line
                gl.glPushMatrix();
                gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
                gl.glMultMatrixf(GeomCalc.getMatrix(secondHalfMatrices[edgeIndex]), 0);
                if (type == BOND_DRAW_TYPE_BOND) {
                    gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
                }
                setColor(bi, 2);
                gl.glCallList(oneBondDlist);
                gl.glPopMatrix();

                // Draw second half of the second line
                gl.glPushMatrix();
                gl.glTranslated(-GeomCalc.getX(bondDirection), -GeomCalc.getY(bondDirection), -GeomCalc.getZ(bondDirection));
                gl.glMultMatrixf(GeomCalc.getMatrix(secondHalfMatrices[edgeIndex]), 0);
                if (type == BOND_DRAW_TYPE_BOND) {
                    gl.glScaled(bondWidth / 100d, bondWidth / 100d, 1);
                }
                setColor(bi, 2);
                gl.glCallList(oneBondDlist);
                gl.glPopMatrix();
            }
            GeomCalc.deleteVector(bondDirection);
        } else {
            // Single bond: one full piece when both ends share a color, otherwise two halves, each
            // colored by the atom at its end.
            if (drawBondOnePiece(bi)) {               
                gl.glPushMatrix();                                
                gl.glMultMatrixf(GeomCalc.getMatrix(inOnePieceMatrices[edgeIndex]), 0);
                setColor(bi, 1);
                gl.glCallList(oneBondLikeDlist);
                gl.glPopMatrix();
            } else {                
                // Draw first half of the bond
                gl.glPushMatrix();                                
                gl.glMultMatrixf(GeomCalc.getMatrix(firstHalfMatrices[edgeIndex]), 0);
                setColor(bi, 1);
                gl.glCallList(oneBondLikeDlist);
                gl.glPopMatrix();

                // Draw the other half of the bond
                gl.glPushMatrix();                                
                gl.glMultMatrixf(GeomCalc.getMatrix(secondHalfMatrices[edgeIndex]), 0);
                setColor(bi, 2);
                gl.glCallList(oneBondLikeDlist);
                gl.glPopMatrix();
            }            
        }
        
        GeomCalc.deleteVector(node1);
        GeomCalc.deleteVector(node2);
        GeomCalc.deleteVector(node3);
    }
    
    /**
     * Splits a unit-length bond into n segments of half-step length, each capped by disk lists
     * scaled to radius 0.1. For n = 4: dt = 0.25, df = 0.125, segments start at z = 0, 0.25, 0.5
     * and 0.75, the lower disk sits at each start and the upper disk at each start + df.
     */
    private void drawAromaticBond(int n) {
        float dt = 1.0f / n;
        float df = dt / 2;
        for (int i = 0; i < n; ++i) {
            gl.glPushMatrix();
            gl.glTranslatef(0, 0, i * dt);
            gl.glScalef(1, 1, df);
            gl.glCallList(oneBondDlist);
            gl.glPopMatrix();
        }
        for (int i = 0; i < n; ++i) {
            gl.glPushMatrix();
            gl.glTranslatef(0, 0, i * dt);
            gl.glScalef(0.1f, 0.1f, 1);
            gl.glCallList(lowerDiskDlist);
            gl.glPopMatrix();
        }
        for (int i = 0; i < n; ++i) {
            gl.glPushMatrix();
            gl.glTranslatef(0, 0, i * dt + df);
            gl.glScalef(0.1f, 0.1f, 1);
            gl.glCallList(upperDiskDlist);
            gl.glPopMatrix();
        }
    }    
    
    
    /**
     * Old-style wireframe: the GL color is set before each whole line, so a bond whose ends differ
     * is drawn as two lines meeting at the midpoint. Lonely-atom crosses are colored with setColor
     * and are drawn for faded atoms too; only hidden atoms are left out.
     */
    protected void drawOldStyleWire() {
        //Light
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        
        if (highlighted) {
            gl.glLineWidth((float) lineWidth + 1);
        } else {
            gl.glLineWidth((float) lineWidth);
        }
        
        if (colorType == 2) {
            glColor(((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor());
        }
                
        int node1 = GeomCalc.newVector();
        int node2 = GeomCalc.newVector();
        int node3 = GeomCalc.newVector();
        
        MoleculeIterators.BondIteratorInterface bi = molecule.getBondIterator(true);
        
        boolean [] lonelyAtoms = new boolean[atomDrawTypes.length]; 
        Arrays.fill(lonelyAtoms, true);
        
        //Draw all bond as a line.
        gl.glLineStipple(1, (short) 0xF0F0);

        for (bi.reset(); bi.hasNext(); bi.next()) {
            if (atomDrawTypes[bi.getAtomIndex(1)] == HIDDEN
                    || atomDrawTypes[bi.getAtomIndex(2)] == HIDDEN) {
                continue;
            }
            GeomCalc.setVector(node1, bi.getX(1), bi.getY(1), bi.getZ(1));
            GeomCalc.setVector(node2, bi.getX(2), bi.getY(2), bi.getZ(2));
            GeomCalc.setVector(node3, bi.getX(0), bi.getY(0), bi.getZ(0));
            
            // The midpoint vector is made for every bond that reaches this point, even filtered
            // ones, and freed at the end of the same iteration.
            int half = GeomCalc.half(node1, node2);
            
            if (drawHydrogens
                    || (bi.getAtomType(1) != PeriodicSystem.H 
                    && bi.getAtomType(2) != PeriodicSystem.H)) {
                if (drawLonePairs
                        || (bi.getAtomType(1) != LONE_PAIR_TYPE
                        && bi.getAtomType(2) != LONE_PAIR_TYPE)) {
                    lonelyAtoms[bi.getAtomIndex(1)] = false;
                    lonelyAtoms[bi.getAtomIndex(2)] = false;
                    // Draw line
                    if (displayBondOrder && bi.getBondType() == 2) {
                        int bondDirection = getBondShiftingDirection(node1, node2, node3);
                        GeomCalc.scale(bondDirection, (float) (bondRadius * bondDistance / 100));                        
                        
                        if (drawBondOnePiece(bi)) {                            
                            gl.glPushMatrix();                            
                            gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
                            setColor(bi, 1);
                            drawLine(node1, node2);
                            
                            // Within one push, translating by -2d moves from the +d line to the -d
                            // line.
                            gl.glTranslated(-2 * GeomCalc.getX(bondDirection), -2 * GeomCalc.getY(bondDirection), -2 * GeomCalc.getZ(bondDirection));
                            drawLine(node1, node2);

                            gl.glPopMatrix();
                        } else {                            
                            gl.glPushMatrix();                            
                            gl.glTranslated(GeomCalc.getX(bondDirection), GeomCalc.getY(bondDirection), GeomCalc.getZ(bondDirection));
                            //Line 1
                            setColor(bi, 1);
                            drawLine(node1, half);
                            setColor(bi, 2);
                            drawLine(half, node2);

                            gl.glTranslated(-2 * GeomCalc.getX(bondDirection), -2 * GeomCalc.getY(bondDirection), -2 * GeomCalc.getZ(bondDirection));
                            //Line 2
                            setColor(bi, 1);
                            drawLine(node1, half);
                            setColor(bi, 2);
                            drawLine(half, node2);

                            gl.glPopMatrix();
                        }
                        GeomCalc.deleteVector(bondDirection);
                    } else {
                        if (displayBondOrder && bi.getBondType() == 4) {
                            gl.glEnable(GL.GL_LINE_STIPPLE);
                        }
                        if (drawBondOnePiece(bi)) {
                            setColor(bi, 1);
                            drawLine(node1, node2);
                        } else {
                            setColor(bi, 1);
                            drawLine(node1, half);
                            setColor(bi, 2);                            
                            drawLine(half, node2);
                        }
                        if (displayBondOrder && bi.getBondType() == 4) {
                            gl.glDisable(GL.GL_LINE_STIPPLE);
                        }
                    }
                }
            }
            GeomCalc.deleteVector(half);
        }
        
        //Draw joints in case of WIREFRAME display
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(true);
        for (ai.reset(); ai.hasNext(); ai.next()) {
            if (!lonelyAtoms[ai.current()]) {
                continue; 
            }
            if (drawHydrogens
                    || ai.getAtomType() != PeriodicSystem.H) {
                if (drawLonePairs
                        || ai.getAtomType() != LONE_PAIR_TYPE) {
                    if (atomDrawTypes[ai.current()] != HIDDEN) {
                        setColor(ai);
                        
                        gl.glPushMatrix();
                        gl.glTranslated(ai.getX(), ai.getY(), ai.getZ());
                        gl.glBegin(GL.GL_LINES);
                        gl.glVertex3d(ballRadius, 0.0, 0.0);
                        gl.glVertex3d(-ballRadius, 0.0, 0.0);
                        gl.glVertex3d(0.0, ballRadius, 0.0);
                        gl.glVertex3d(0.0, -ballRadius, 0.0);
                        gl.glVertex3d(0.0, 0.0, ballRadius);
                        gl.glVertex3d(0.0, 0.0, -ballRadius);
                        gl.glEnd();
                        gl.glPopMatrix();
                    }
                }
            }
        }
        GeomCalc.deleteVector(node1);
        GeomCalc.deleteVector(node2);
        GeomCalc.deleteVector(node3);
        
        //Disable blend.
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
        gl.glLineWidth(1f);
    }
    
    /**
     * Draws a single segment between two GeomCalc vectors, using whatever color is current.
     */
    private void drawLine(int n1, int n2) {
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3fv(GeomCalc.getVector(n1), 0);
        gl.glVertex3fv(GeomCalc.getVector(n2), 0);
        gl.glEnd();
    }
    
    
    /**
     * Works on a cloned molecule so that removing edges and nodes does not touch the displayed
     * one. It walks the bonds by index, removing those whose type is not 4, then removes atoms
     * with no bonds left, and finally builds a ring for each row returned by getSSSR.
     * Non-component molecules leave rings unchanged.
     */
    private void findAromaticRings() {
        if (!(molecule instanceof MoleculeComponent)) {
            return;
        }
        ((MoleculeComponent) molecule).getMolecule().cloneMolecule();
        Molecule mol = ((MoleculeComponent) molecule).getMolecule().cloneMolecule();
        for (int i = 0; i < mol.getBondCount(); ++i) {
            if (mol.getBond(i).getType() != 4) {
                mol.removeEdge(mol.getBond(i));
            }
        }
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getAtom(i).getBondCount() == 0) {
                mol.removeNode(mol.getAtom(i));
            }
        }
        // Each SSSR row lists atom indices into the cloned molecule, and a ring is built from
        // those atoms in that order.
        int [][] sssr = mol.getSSSR();
        rings = new AromaticRing[sssr.length];
        for (int i = 0; i < sssr.length; ++i) {
            rings[i] = new AromaticRing(sssr[i].length);
            for (int j = 0; j < sssr[i].length; ++j) {
                rings[i].set(j, mol.getAtom(sssr[i][j]));
            }
            rings[i].computeGeometry();
        }
    }
    
    /**
     * Lighting is off while the ring circles are drawn as colored line strips, and is turned back
     * on afterwards along with blending off.
     */
    private void drawAromaticRing() {
        if (rings == null) {
            return;
        }
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        for (int i = 0; i < rings.length; ++i) {
            rings[i].drawRing();
        }
        //Disable blend.
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }
    
    /**
     * c, n, v0 and z are GeomCalc vector handles: the ring centre, the unit normal, the first
     * atom's position and a point on the ring plane's local x axis. angleZ is the angle between
     * that axis and v0, and r is the circle radius.
     */
    private class AromaticRing {
        MolAtom[] ringAtoms;
        int n, c;
        int v0;
        double angle, angleZ, r;
        int z;
        
        public AromaticRing() {
            
        }
        
        public AromaticRing(int n) {
            ringAtoms = new MolAtom[n];
        }
        
        /**
         * Frees the four vector handles only when the garbage collector finalizes the ring, so
         * they stay allocated until then.
         */
        @Override
        public void finalize() {
            GeomCalc.deleteVector(c);
            GeomCalc.deleteVector(n);
            GeomCalc.deleteVector(v0);
            GeomCalc.deleteVector(z);
        }
        
        public void set(int i, MolAtom ma){
            ringAtoms[i] = ma;
        }
        
        public void drawRing() {
            drawCircle();
        }
        
        /**
         * The normal is (a0 − a1) × (a2 − a1), normalized, so the ring needs at least three atoms.
         * Adding a1 back restores a0 in n1. The centre is the mean of all atom positions. The
         * radius is 0.6 × half the distance from atom 0 to atom length/2; in a six-ring that is
         * atom 3, so a distance of 2.8 gives r = 0.84.
         */
        public void computeGeometry() {
            c = GeomCalc.newVector();
            int n1 = GeomCalc.newVector((float) ringAtoms[0].getX(), 
                    (float) ringAtoms[0].getY(), (float) ringAtoms[0].getZ());
            int n2 = GeomCalc.newVector((float) ringAtoms[1].getX(), 
                    (float) ringAtoms[1].getY(), (float) ringAtoms[1].getZ());
            int n3 = GeomCalc.newVector((float) ringAtoms[2].getX(), 
                    (float) ringAtoms[2].getY(), (float) ringAtoms[2].getZ());
            // normal vector of ring
            GeomCalc.decrease(n1, n2);
            GeomCalc.decrease(n3, n2);
            n = GeomCalc.cross(n1, n3);
            GeomCalc.normalize(n);            
            // ring plane center
            GeomCalc.increase(n1, n2);
            for (int j=0; j<ringAtoms.length; ++j) {
                GeomCalc.setVector(n3, (float) ringAtoms[j].getX(), 
                        (float) ringAtoms[j].getY(), (float) ringAtoms[j].getZ());
                GeomCalc.increase(c, n3);
                if (j == ringAtoms.length / 2) {
                    // ring radius
                    r = 0.6 * GeomCalc.distance(n1, n3) / 2;
                }
            }
            GeomCalc.scale(c, 1.0f / ringAtoms.length);
            
            v0 = GeomCalc.newVector(n1);                      // First ring atom
            
            GeomCalc.deleteVector(n1);
            GeomCalc.deleteVector(n2);
            GeomCalc.deleteVector(n3);
            findVectorsInPlane();
        }
        
        /**
         * Rotates +z onto the normal, then by -angleZ about z, which lines the circle's starting
         * point up with the first atom. It draws 10 points per atom plus a closing point; a
         * six-ring gives 61 vertices. Color changes at i = 0 (yellow), i = 5 (green), and at i =
         * 10, 20, …, 50, which take the CPK color of ring atoms 1 to 5. The negative angle traces
         * the circle clockwise in the ring's plane.
         */
        private void drawCircle() {
            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(c), GeomCalc.getY(c), GeomCalc.getZ(c));
            angle = (Math.acos(GeomCalc.getZ(n)) * 180.0d / Math.PI);
            gl.glRotated(angle, -(GeomCalc.getY(n)), (GeomCalc.getX(n)), 0);
            gl.glRotated(-angleZ, 0, 0, 1);                            
            
            int circlePoints = 10 * ringAtoms.length;
            gl.glBegin(GL.GL_LINE_STRIP);                        
            for (int i = 0; i < circlePoints + 1; ++i) {
                if (i == 0) {
                    gl.glColor3bv(Colors.yellow, 0);
                } else if (i == 5) {
                    gl.glColor3bv(Colors.green, 0);
                } else {
                    if (i % 10 == 0 && i < circlePoints) {
                        gl.glColor3bv(Colors.getCPKByteColor(ringAtoms[i/10].getAtno()), 0);
                    }
                }
                double anglei = -2 * Math.PI * i / circlePoints;
                gl.glVertex3d(r * Math.cos(anglei), r * Math.sin(anglei), 0);
            }
            gl.glEnd();
            
            gl.glPopMatrix();
        }
        
        // z : x axis of the ring plane; angleZ : its angle to v0
        private void findVectorsInPlane() {
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glTranslated(GeomCalc.getX(c), GeomCalc.getY(c), GeomCalc.getZ(c));
            double angle = (Math.acos(GeomCalc.getZ(n)) * 180.0d / Math.PI);
            gl.glRotated(angle, -(GeomCalc.getY(n)), (GeomCalc.getX(n)), 0);

            float [] ringPlane = new float[16];
            gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, ringPlane, 0);
            z = GeomCalc.newVector(1.0f, 0.0f, 0.0f);
            GeomCalc.multVectorWithMatrix(z, ringPlane);
            
            GeomCalc.decrease(z, c);
            GeomCalc.decrease(v0, c);
            angleZ = GeomCalc.angle(z, v0);            
            GeomCalc.increase(z, c);
            GeomCalc.increase(v0, c);
                        
            gl.glPopMatrix();
        }
    }
}
