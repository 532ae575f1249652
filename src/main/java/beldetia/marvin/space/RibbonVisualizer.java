/*
 * Builds OpenGL ribbon, cartoon, tube, trace and pipe-and-plank views of a protein or nucleic-acid
 * backbone and records them in display lists. A constructor turns the molecule into per-point
 * arrays of vector handles (C-alpha plus carbonyl oxygen, or backbone atom plus base-plane
 * guides). It then cuts these arrays into RibbonGeom runs wherever neighbouring points lie farther
 * apart than a distance threshold. Each RibbonGeom builds two guide rails, B-spline samples
 * threads between them and, for solid styles, sweeps a cross-section to get vertices and normals.
 * Setters forward changes to every run and mark the visualizer stale; draw() then regenerates
 * SupplementGeom's primitive lists and recompiles the main list before calling it, so setGL must
 * come first.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Box;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Disk;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.space.util.SecondaryStructureDetection;
import beldetia.marvin.util.GeomCalc;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

import java.awt.Color;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Owns the per-point arrays indexed by position along the whole backbone; the nested RibbonGeom
 * and SupplementGeom read these arrays, the colour state and the GL object directly, so they only
 * work through an enclosing instance.
 */
public class RibbonVisualizer {

    /**
     * Secondary-structure codes as stored in backboneAtomTypes and read by getSample,
     * getThickness, getWidth and isArrow. A protein whose residues all report COIL triggers
     * automatic detection in the constructor, and NUCLEIC gives nucleic-acid points the sheet
     * sampling, depth and width.
     */
    public static final int HELIX = 2;

    public static final int SHEET = 3;

    public static final int TURN = 1;

    public static final int COIL = 0;

    public static final int NUCLEIC = 4;

    /**
     * Draw-type values accepted by setDrawType. RibbonGeom.convertDrawType turns RIBBON_LINES,
     * RIBBON_FLAT, CARTOON_SQUARE and the three round styles (CARTOON, TUBE, PIPE_AND_PLANK) into
     * its own cross-section styles. NONE, WIRE and TRACE leave segment geometry as it was, because
     * they are drawn from the raw backbone points or skipped.
     */
    public static final int DRAWTYPE_NONE = 0;

    public static final int DRAWTYPE_WIRE = 1;

    public static final int DRAWTYPE_TRACE = 2;

    public static final int DRAWTYPE_TUBE = 3;

    public static final int DRAWTYPE_PIPE_AND_PLANK = 4;

    public static final int DRAWTYPE_RIBBON_LINES = 5;

    public static final int DRAWTYPE_RIBBON_FLAT = 6;

    public static final int DRAWTYPE_CARTOON_SQUARE = 7;

    public static final int DRAWTYPE_CARTOON = 8;

    /**
     * Default cross-section depths. setThickness writes them as the second (Y) component of each
     * sample's size vector, and setGeneratorCurve uses half of that value as the radius along the
     * ribbon normal, so 0.3 gives a section 0.3 thick.
     */
    public static final float DEFAULT_HELIX_DEPTH = 0.3f;

    public static final float DEFAULT_SHEET_DEPTH = 0.4f;

    public static final float DEFAULT_COIL_DEPTH = 0.3f;

    /**
     * Arrow widths for the last residue of a helix or sheet. setArrowLines spreads the outer
     * threads to the base width at the residue's first sample and narrows them by equal steps to
     * the top width at its last. With base 3.8, top 0.3 and six samples, the step is 3.5 / 6 ≈
     * 0.583, giving 3.8, 3.217, ... down to 0.3.
     */
    public static final float DEFAULT_ARROW_TOP_WIDTH = 0.3f;

    public static final float DEFAULT_HELIX_ARROW_BASE_WIDTH = 3.8f;

    public static final float DEFAULT_SHEET_ARROW_BASE_WIDTH = 3.8f;

    /**
     * Guide-rail half offsets. computeGuideCoordinates places p and q at the midpoint plus and
     * minus the unit side vector times this value, so 1.2 yields rails 2.4 apart before any arrow
     * or uniform-coil override.
     */
    public static final float DEFAULT_HELIX_WIDTH = 1.2f;

    public static final float DEFAULT_SHEET_WIDTH = 1.2f;

    public static final float DEFAULT_COIL_WIDTH = 0.3f;

    public static final int DEFAULT_THREADS = 6;

    /**
     * Distance by which a helix residue's midpoint is pushed along the unit normal of the plane
     * through two neighbouring C-alphas and the carbonyl oxygen, in computeGuideCoordinates.
     */
    public static final float DEFAULT_HELIX_SHIFT = 2.5f;

    /**
     * Largest distance between consecutive backbone points that still counts as connected. A
     * larger gap starts a new RibbonGeom in the constructors and drops the trace cylinder between
     * those points; nucleic points use the larger second value.
     */
    public static final float BROKEN_CHAIN_THRESHOLD = 6.0f;

    public static final float BROKEN_CHAIN_THRESHOLD_NUCLEIC = 8.0f;

    /**
     * Colour-type codes compared with colorType; they are public non-final statics, so changing
     * one changes the code for every instance.
     */
    public static int RAINBOW_MODE = 11;

    public static int B_FACTOR_MODE = 12;

    /**
     * Owner handed to each label ComponentElement.
     */
    SecondaryStructureComponent ssc = null;

    /**
     * Accessor for per-atom data (coordinates, residue type id, B-factor), looked up by the atom
     * index held in backboneAtomIndices.
     */
    MoleculeIterators.AtomPropertyInterface props;

    /**
     * Set only by the nucleic-acid constructor, so a non-null value is how reinitialize and the
     * trace threshold tell nucleic from protein input.
     */
    MacroMolecule.NucleicAcid.BackboneAtomIterator batoms = null;

    /**
     * Labels built by createLabelInformation; stays null when the protein constructor returns
     * early on a zero count.
     */
    ComponentElement[] labels;

    /**
     * Length of every per-point array. For proteins it comes from the iterator's C-alpha/carbonyl
     * count, for nucleic acids from the backbone iterator's count.
     */
    private int backboneAtomCount;

    /**
     * GeomCalc vector handles: each position is an int obtained from newVector and released with
     * deleteVector, which onRemove does.
     */
    private int[] backboneAtoms;

    /**
     * Carbonyl oxygen positions, one per protein point; nucleic input leaves this null and uses vb
     * and bh instead.
     */
    private int[] backboneOxygens;

    /**
     * Secondary-structure code per point, taken either from the iterator or from
     * SecondaryStructureDetection.
     */
    private int[] backboneAtomTypes;

    /**
     * Atom index of each point, used to fetch residue type and B-factor from props.
     */
    private int[] backboneAtomIndices;

    /**
     * One RibbonGeom per unbroken run of backbone points; every geometry setter fans out over this
     * list.
     */
    private ArrayList ribbonGeoms = new ArrayList();

    /**
     * Trace and pipe-and-plank primitives that share this instance's GL object, quality and colour
     * state.
     */
    SupplementGeom supGeom = new SupplementGeom();

    /**
     * Per nucleic residue, the unit normal of the plane through three base atoms;
     * initNucleicGuides builds it and the nucleic rails use it as their side direction.
     */
    int[] vb;

    /**
     * Per nucleic residue, the position of one base atom; computeNucleicAcidGuideCoordinates
     * measures from the backbone midpoint toward it to orient vb.
     */
    int[] bh;

    /**
     * Level 1, 2 or 3. It picks sample counts in RibbonGeom.setQuality and precisions in
     * SupplementGeom.qualityChanged, and level 1 also turns off per-vertex colouring in the ribbon
     * drawers.
     */
    private int quality = 2;

    private int drawType = DRAWTYPE_CARTOON;

    private Palette rainbowPalette = null;

    /**
     * Offset added to the point index for rainbowPalette lookups.
     */
    private int startIndex = 0;

    private Palette bfactorPalette = null;

    /**
     * Chain number fed to Colors.getChainColor when colorType is 4.
     */
    private int chainNumber;

    /**
     * Colour scheme: 3 colours by residue type, 4 by chain, 5 by secondary structure (the
     * default), and RAINBOW_MODE and B_FACTOR_MODE use palettes; setColor shows which values are
     * recognised.
     */
    private int colorType = 5;

    /**
     * Signed-byte RGB passed to glColor3bv as the base colour of every list; OpenGL maps signed
     * byte 127 to 1.0.
     */
    private byte[] constantColor = new byte[]{127, 127, 127};

    /**
     * Set by setGL; every GL call here and in the nested classes needs it non-null.
     */
    private GL gl = null;

    /**
     * False means the display list must be recompiled on the next draw; setters that change
     * geometry or colour clear it.
     */
    private boolean initialised = false;

    /**
     * Display-list name for the whole representation; 0 means draw has not yet allocated one.
     */
    int dlist = 0;

    /**
     * Builds protein segments from C-alpha positions paired with their carbonyl oxygens; the
     * oxygen fixes the ribbon's side direction.
     */
    public RibbonVisualizer(MacroMolecule.Protein p, SecondaryStructureComponent ssc) {
        this.ssc = ssc;

        props = p.getAtomProperty();

        MacroMolecule.Protein.CAlphaAtomIterator catoms = p.getCAlphaAtomIterator();

        boolean detection = true;

        // With no C-alpha/carbonyl pairs, the constructor leaves the arrays null, ribbonGeoms
        // empty and labels null.
        backboneAtomCount = catoms.getCaCoCount();
        if (backboneAtomCount == 0) {
            return;
        }

        backboneAtoms = new int[backboneAtomCount];
        backboneOxygens = new int[backboneAtomCount];
        backboneAtomTypes = new int[backboneAtomCount];
        backboneAtomIndices = new int[backboneAtomCount];

        // Scans from the start: one non-COIL type is enough to keep the input assignment. Only an
        // all-COIL protein goes to SecondaryStructureDetection, whose result is copied into
        // backboneAtomTypes and must not be longer than backboneAtomCount.
        catoms.reset();
        while (catoms.hasNext()) {
            if (catoms.getSecondaryStructureType() != COIL) {
                detection = false;
                break;
            }
            catoms.next();
        }
        if (detection) {
            System.out.println("MarvinSpace is detecting secondary structure.");
            SecondaryStructureDetection sd = new SecondaryStructureDetection();
            int[] bbat = sd.detectSecondaryStructure(p);
            System.arraycopy(bbat, 0, backboneAtomTypes, 0, bbat.length);
        }

        // i counts accepted points only; chainStart marks the first point of the run being
        // collected.
        int i = 0;
        int chainStart = 0;
        catoms.reset();

        while (catoms.hasNext()) {
            // Points with an infinite X and residues whose carbonyl oxygen is -1 are skipped
            // without advancing i, so later points fill the slot.
            if (catoms.getX() != Float.POSITIVE_INFINITY) {
                int co = catoms.getCarbonylOxygen();
                if (co != -1) {
                    backboneAtoms[i] = GeomCalc.newVector(catoms.getX(), catoms.getY(), catoms.getZ());
                    backboneOxygens[i] = GeomCalc.newVector(
                            props.getX(co), props.getY(co), props.getZ(co));
                    // Detected types are already in place, so the iterator's type is copied only
                    // when detection did not run.
                    if (!detection)
                        backboneAtomTypes[i] = catoms.getSecondaryStructureType();
                    backboneAtomIndices[i] = catoms.current();
                    // When the gap to the previous accepted point exceeds BROKEN_CHAIN_THRESHOLD,
                    // the run chainStart..i-1 becomes a RibbonGeom if it has at least four points,
                    // and point i starts a new run. Example: chainStart 0 and a break at i = 10
                    // give a segment 0..9; a run of three points is dropped.
                    if (i > 0 && GeomCalc.distance(
                            backboneAtoms[i - 1], backboneAtoms[i]) > BROKEN_CHAIN_THRESHOLD) {
                        if ((i - chainStart) > 3) {
                            ribbonGeoms.add(new RibbonGeom(false, chainStart, i - 1));
                        }
                        chainStart = i;
                    }

                    i++;
                }
            }
            catoms.next();
        }

        // Closes the final run up to the last slot, with the same more-than-three rule.
        if ((backboneAtomCount - chainStart) > 3) {
            ribbonGeoms.add(new RibbonGeom(false, chainStart, backboneAtomCount - 1));
        }

        createLabelInformation(p);
    }

    /**
     * Every backbone point is accepted. vb and bh must exist before segments are built, because
     * the RibbonGeom constructor reads them, so initNucleicGuides runs first.
     */
    public RibbonVisualizer(MacroMolecule.NucleicAcid p, SecondaryStructureComponent ssc) {
        this.ssc = ssc;

        props = p.getAtomProperty();

        batoms = p.getBackboneAtomIterator();
        backboneAtomCount = batoms.getCount();

        backboneAtoms = new int[backboneAtomCount];
        backboneAtomTypes = new int[backboneAtomCount];
        backboneAtomIndices = new int[backboneAtomCount];

        initNucleicGuides();

        int i = 0;
        int chainStart = 0;
        batoms.reset();

        while (batoms.hasNext()) {
            backboneAtoms[i] = GeomCalc.newVector(batoms.getX(), batoms.getY(), batoms.getZ());
            backboneAtomTypes[i] = batoms.getSecondaryStructureType();
            backboneAtomIndices[i] = batoms.current();

            // A gap above 8 ends a run. Unlike the protein path there is no minimum length, so
            // even a single point becomes its own segment.
            if (i > 0 && GeomCalc.distance(
                    backboneAtoms[i - 1], backboneAtoms[i]) > BROKEN_CHAIN_THRESHOLD_NUCLEIC) {
                ribbonGeoms.add(new RibbonGeom(true, chainStart, i - 1));
                chainStart = i;
            }

            batoms.next();
            i++;
        }

        // The last run is added unconditionally, even when it holds one point.
        ribbonGeoms.add(new RibbonGeom(true, chainStart, backboneAtomCount - 1));

        createLabelInformation(p);
    }

    /**
     * Only the "SecondaryStructure" label type, in any letter case, has data; other names get a
     * new empty array.
     */
    public ComponentElement[] getLabelInformation(String labelType) {
        if (labelType.equalsIgnoreCase("SecondaryStructure")) {
            return labels;
        } else return new ComponentElement[0];
    }

    /**
     * Makes one label per helix, then one per sheet, each placed at the element's first C-alpha
     * after reset. Each label uses the secondary-structure colour doubled from the signed-byte
     * range into AWT's 0–255 range, so 127 becomes 254. The scratch array is sized by
     * backboneAtomCount and trimmed to the labels actually made.
     */
    private void createLabelInformation(MacroMolecule.Protein protein) {
        ComponentElement[] ce = new ComponentElement[backboneAtomCount];

        int i = 0;

        MacroMolecule.Protein.HelixIterator hi = protein.getHelixIterator();
        while (hi.hasNext()) {
            MacroMolecule.Protein.Helix h = hi.next();
            MacroMolecule.Protein.CAlphaAtomIterator ha = h.getCAlphaAtomIterator();
            ha.reset();
            ce[i] = new ComponentElement(ssc, 1, 0);
            ce[i].setDescription(h.getLabel());
            ce[i].setCoordinates(new float[]{
                    ha.getX(), ha.getY(), ha.getZ()});
            byte[] c = Colors.getSecondaryTypeColor(HELIX);
            ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
            i++;
        }

        MacroMolecule.Protein.SheetIterator si = protein.getSheetIterator();
        while (si.hasNext()) {
            MacroMolecule.Protein.Sheet s = si.next();
            MacroMolecule.Protein.CAlphaAtomIterator sa = s.getCAlphaAtomIterator();
            sa.reset();
            ce[i] = new ComponentElement(ssc, 1, 0);
            ce[i].setDescription(s.getLabel());
            ce[i].setCoordinates(new float[]{
                    sa.getX(), sa.getY(), sa.getZ()});
            byte[] c = Colors.getSecondaryTypeColor(SHEET);
            ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
            i++;
        }

        labels = new ComponentElement[i];
        System.arraycopy(ce, 0, labels, 0, i);
    }

    /**
     * A single label carrying the molecule's name, placed at the first backbone point and coloured
     * with the doubled nucleic colour.
     */
    private void createLabelInformation(MacroMolecule.NucleicAcid nucleic) {
        labels = new ComponentElement[1];
        labels[0] = new ComponentElement(ssc, 1, 0);
        labels[0].setDescription(nucleic.getName());
        labels[0].setCoordinates(GeomCalc.getFloatVector(backboneAtoms[0]));
        byte[] c = Colors.getSecondaryTypeColor(NUCLEIC);
        labels[0].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
    }

    /**
     * Takes three base atoms for every nucleic residue, each with a fallback name used when the
     * iterator returns -1 for the first. The normalised cross product of (p3 - p1) and (p2 - p1)
     * is the normal of the plane through them and becomes vb. bh keeps N3 when N9 exists and N1
     * otherwise. The three temporaries are freed after each residue.
     */
    private void initNucleicGuides() {
        vb = new int[backboneAtomCount];
        bh = new int[backboneAtomCount];

        int i = 0;
        batoms.reset();
        while (batoms.hasNext()) {
            int n9 = batoms.getAtom("N9");
            int n1 = batoms.getAtom("N1");
            int p1 = n9 == -1 ?
                    GeomCalc.newVector(props.getX(n1), props.getY(n1), props.getZ(n1)) :
                    GeomCalc.newVector(props.getX(n9), props.getY(n9), props.getZ(n9));
            int c8 = batoms.getAtom("C8");
            int c2 = batoms.getAtom("C2");
            int p2 = c8 == -1 ?
                    GeomCalc.newVector(props.getX(c2), props.getY(c2), props.getZ(c2)) :
                    GeomCalc.newVector(props.getX(c8), props.getY(c8), props.getZ(c8));
            int n7 = batoms.getAtom("N7");
            int n3 = batoms.getAtom("N3");
            int p3 = n7 == -1 ?
                    GeomCalc.newVector(props.getX(n3), props.getY(n3), props.getZ(n3)) :
                    GeomCalc.newVector(props.getX(n7), props.getY(n7), props.getZ(n7));

            bh[i] = n9 == -1 ?
                    GeomCalc.newVector(props.getX(n1), props.getY(n1), props.getZ(n1)) :
                    GeomCalc.newVector(props.getX(n3), props.getY(n3), props.getZ(n3));
            // decrease subtracts in place, so p3 and p2 become edge vectors from p1 before the
            // cross product.
            GeomCalc.decrease(p3, p1);
            GeomCalc.decrease(p2, p1);
            int a = GeomCalc.cross(p3, p2);
            GeomCalc.normalize(a);
            vb[i] = a;

            GeomCalc.deleteVector(p1);
            GeomCalc.deleteVector(p2);
            GeomCalc.deleteVector(p3);
            batoms.next();
            i++;
        }
    }

    /**
     * Releases the vector handles held here and by each segment and drops references. Afterwards
     * the segment list is empty, so the geometry setters forward to nothing.
     */
    public void onRemove() {
        if (backboneAtoms != null) {
            for (int i = 0; i < backboneAtoms.length; i++) {
                GeomCalc.deleteVector(backboneAtoms[i]);
            }
        }
        if (backboneOxygens != null) {
            for (int i = 0; i < backboneOxygens.length; i++) {
                GeomCalc.deleteVector(backboneOxygens[i]);
            }
            backboneOxygens = null;
        }

        // Each segment frees its own rails and sampled grids before the list is cleared.
        if (ribbonGeoms != null) {
            for (int i = 0; i < ribbonGeoms.size(); i++) {
                ((RibbonGeom) ribbonGeoms.get(i)).onRemove();
            }
            ribbonGeoms.clear();
        }

        backboneAtoms = null;
        backboneAtomTypes = null;
        backboneAtomIndices = null;
        rainbowPalette = null;
        bfactorPalette = null;
        constantColor = null;
        ssc = null;
        props = null;
    }

    /**
     * Only marks the list stale; geometry in the segments is not recomputed.
     */
    public void refresh() {
        initialised = false;
    }

    /**
     * Only the GL object is kept.
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
    }

    /**
     * Repeating the current scheme does nothing. A new scheme needs only a list recompile, because
     * colours are emitted while compiling and not stored in the segments.
     */
    public void setColorType(int t) {
        if (colorType == t) return;
        colorType = t;
        initialised = false;
    }

    /**
     * Writes into the existing array in place and marks the list stale even when the colour is
     * unchanged.
     */
    public void setConstantColor(byte r, byte g, byte b) {
        constantColor[0] = r;
        constantColor[1] = g;
        constantColor[2] = b;
        initialised = false;
    }

    /**
     * NONE returns before the segments are touched, so their last style stays built. Any other
     * change is forwarded, and each segment rebuilds its grids or ignores a value that maps to no
     * style.
     */
    public void setDrawType(int t) {
        if (drawType == t) return;
        drawType = t;
        if (drawType == DRAWTYPE_NONE) return;
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setDrawType(t);
        }

        initialised = false;
    }

    /**
     * Segments resample and SupplementGeom picks new primitive precisions; with NONE active the
     * value is stored but nothing is forwarded.
     */
    public void setQuality(int q) {
        if (quality == q) return;
        quality = q;
        if (drawType == DRAWTYPE_NONE) return;
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setQuality(q);
        }

        supGeom.qualityChanged();
        initialised = false;
    }

    /**
     * Each parameter setter in this group forwards to every segment, which ignores an unchanged
     * value and otherwise rebuilds; the visualizer then marks its list stale even when nothing
     * changed.
     */
    public void setHelixWidth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setHelixWidth(v);
        }

        initialised = false;
    }

    public void setHelixDepth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setHelixDepth(v);
        }

        initialised = false;
    }

    public void setHelixShift(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setHelixShift(v);
        }

        initialised = false;
    }

    public void setHelixArrow(boolean draw) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setHelixArrow(draw);
        }

        initialised = false;
    }

    public void setHelixArrowWidth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setHelixArrowWidth(v);
        }

        initialised = false;
    }

    public void setSheetWidth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setSheetWidth(v);
        }

        initialised = false;
    }

    public void setSheetDepth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setSheetDepth(v);
        }

        initialised = false;
    }

    public void setSheetArrow(boolean draw) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setSheetArrow(draw);
        }

        initialised = false;
    }

    public void setSheetArrowWidth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setSheetArrowWidth(v);
        }

        initialised = false;
    }

    public void setCoilWidth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setCoilWidth(v);
        }

        initialised = false;
    }

    public void setCoilDepth(float v) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setCoilDepth(v);
        }

        initialised = false;
    }

    public void setCoilUniform(boolean cu) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setCoilUniform(cu);
        }

        initialised = false;
    }

    public void setThreads(int nt) {
        for (int i = 0; i < ribbonGeoms.size(); i++) {
            ((RibbonGeom) ribbonGeoms.get(i)).setThreads(nt);
        }

        initialised = false;
    }

    /**
     * Chain number, palettes and the rainbow offset do not clear initialised; they take effect at
     * the next recompile caused by another change or by refresh.
     */
    public void setChainNumber(int c) {
        chainNumber = c;
    }

    public void setRainbowPalette(int startIndex, Palette pal) {
        rainbowPalette = pal;
        this.startIndex = startIndex;
    }

    public void setBFactorPalette(Palette pal) {
        bfactorPalette = pal;
    }

    /**
     * Allocates the display list on first use, then rebuilds it when stale. supGeom.generate
     * compiles its own lists first, because OpenGL rejects glNewList while another list is being
     * compiled; the main list only records calls to them.
     */
    public void draw() {
        if (drawType == DRAWTYPE_NONE) return;
        if (!initialised) {
            if (dlist == 0) {
                dlist = gl.glGenLists(1);
            }

            supGeom.generate();
            generate();
            initialised = true;
        }

        // Replays the compiled list when nothing changed.
        gl.glCallList(dlist);
    }

    /**
     * Records all geometry for the current draw type into dlist. Face culling is off while
     * recording so both sides of the thin ribbons show, and it is re-enabled at the end.
     */
    private void generate() {
        gl.glNewList(dlist, GL.GL_COMPILE);

        gl.glDisable(GL.GL_CULL_FACE);

        // Base colour; schemes that set no colour for a point leave this one in effect.
        gl.glColor3bv(constantColor, 0);

        // Wire and line styles are unlit lines drawn by their own helpers; the flat style uses the
        // segment's nt threads directly.
        if (drawType == DRAWTYPE_WIRE) {
            drawWireTrace();
        } else if (drawType == DRAWTYPE_RIBBON_LINES) {
            for (int i = 0; i < ribbonGeoms.size(); i++) {
                drawRibbonLines((RibbonGeom) ribbonGeoms.get(i), ((RibbonGeom) ribbonGeoms.get(i)).nt);
            }
        } else if (drawType == DRAWTYPE_RIBBON_FLAT) {
            for (int i = 0; i < ribbonGeoms.size(); i++) {
                drawRibbonFlat((RibbonGeom) ribbonGeoms.get(i), ((RibbonGeom) ribbonGeoms.get(i)).nt);
            }
        } else {
            // Solid styles get a shiny white specular material here, and gray material is restored
            // afterwards so the settings do not outlive this list.
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.lightgrayF, 0);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.whiteF, 0);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 80f);

            // Square cartoons use four corner threads and overlay the four edges as lines. Round
            // styles use 2 * nt ring threads, matching setGeneratorCurve; nt 6 gives 12 points per
            // ring.
            if (drawType == DRAWTYPE_CARTOON_SQUARE) {
                for (int i = 0; i < ribbonGeoms.size(); i++) {
                    drawRibbonSquare((RibbonGeom) ribbonGeoms.get(i), 4);
                    drawRibbonLines((RibbonGeom) ribbonGeoms.get(i), 4);
                }
            } else if (drawType == DRAWTYPE_CARTOON || drawType == DRAWTYPE_TUBE || drawType == DRAWTYPE_PIPE_AND_PLANK) {
                for (int i = 0; i < ribbonGeoms.size(); i++) {
                    drawRibbonSquare((RibbonGeom) ribbonGeoms.get(i), 2 * ((RibbonGeom) ribbonGeoms.get(i)).nt);
                }
            }

            // supGeom.draw emits calls only in trace mode; pipe-and-plank pieces are already
            // recorded by drawRibbonSquare.
            if (drawType == DRAWTYPE_TRACE || drawType == DRAWTYPE_PIPE_AND_PLANK) {
                supGeom.draw();
            }

            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100f);
        }

        gl.glEnable(GL.GL_CULL_FACE);

        gl.glEndList();
    }

    /**
     * Colours by a per-point property: 4 uses the chain colour from chainNumber, 3 the residue
     * type of the point's atom, 5 the secondary-structure code, and B_FACTOR_MODE the atom's
     * B-factor through bfactorPalette. Other values emit no colour, so the previous colour,
     * initially constantColor, stays.
     */
    private void setColor(int i) {
        if (colorType == 4) {
            gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
        } else if (colorType == 3) {
            gl.glColor3bv(Colors.getResidueByteColor(
                    props.getResidueTypeId(backboneAtomIndices[i])), 0);
        } else if (colorType == 5) {
            gl.glColor3bv(Colors.getSecondaryTypeColor(
                    backboneAtomTypes[i]), 0);
        } else if (colorType == B_FACTOR_MODE) {
            gl.glColor3bv(bfactorPalette.getByteColor(
                    props.getBFactor(backboneAtomIndices[i])), 0);
        }
    }

    /**
     * Looks up the rainbow palette at startIndex plus a possibly fractional point position,
     * letting colours vary within a residue.
     */
    private void setRainbowColor(float i) {
        gl.glColor3bv(rainbowPalette.getByteColor(startIndex + i), 0);
    }

    /**
     * Blends the B-factor of point i with that of the next point by t; the last point blends with
     * itself. Example: B-factors 20 and 40 with t = 0.25 give 0.75·20 + 0.25·40 = 25.
     */
    private void setBFactorColor(int i, float t) {
        float f1 = props.getBFactor(backboneAtomIndices[i]);
        float f2 = i == backboneAtomCount - 1 ?
                props.getBFactor(backboneAtomIndices[i]) :
                props.getBFactor(backboneAtomIndices[i + 1]);

        gl.glColor3bv(bfactorPalette.getByteColor((1 - t) * f1 + t * f2), 0);
    }

    /**
     * Per-point colour: rainbow uses the point index as palette position, and every other scheme
     * goes through setColor.
     */
    private void setCAlphaColor(int i) {
        if (colorType == RAINBOW_MODE) {
            setRainbowColor(i);
        } else if (colorType == B_FACTOR_MODE) {
            setColor(i);
        } else {
            setColor(i);
        }
    }

    /**
     * Per-vertex colour for the two palette schemes only. v is the sample fraction k / ns, so with
     * ns 4 the second sample of point 5 gets rainbow position 5.25 plus startIndex; other schemes
     * keep the per-point colour.
     */
    private void setVertexColor(int i, float v) {
        if (colorType == B_FACTOR_MODE) {
            setBFactorColor(i, v);
        } else if (colorType == RAINBOW_MODE) {
            setRainbowColor((i + v));
        }
    }

    /**
     * Draws unlit line strips: for each residue of the segment, one strip per thread through its
     * ns + 1 samples. Sample arrays are indexed relative to the segment, while colour lookups add
     * ribbonGeom.startIndex to reach the global point index.
     */
    private void drawRibbonLines(RibbonGeom ribbonGeom, int nt) {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(2f);

        int[][][] xv = ribbonGeom.glv;

        for (int i = 0; i < ribbonGeom.ribbonAtomCount; i++) {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK && backboneAtomTypes[i] != COIL) continue;
            int ns = ribbonGeom.getSample(i);
            setCAlphaColor(ribbonGeom.startIndex + i);
            for (int j = 0; j < nt; j++) {
                gl.glBegin(GL.GL_LINE_STRIP);
                for (int k = 0; k < ns + 1; k++) {
                    // Quality 1 skips per-vertex colouring, leaving one colour per residue.
                    if (quality != 1) {
                        setVertexColor(ribbonGeom.startIndex + i, (float) k / ns);
                    }
                    gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][j][k]), 0);
                }
                gl.glEnd();
            }
        }

        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Draws lit quad strips joining neighbouring threads j and j + 1, giving nt - 1 bands per
     * residue, using the normals setLineNormals stored in gnv. The second pass outlines the two
     * outer threads with unlit lines.
     */
    private void drawRibbonFlat(RibbonGeom ribbonGeom, int nt) {
        int[][][] xv = ribbonGeom.glv;
        int[][][] xn = ribbonGeom.gnv;

        for (int i = 0; i < ribbonGeom.ribbonAtomCount; i++) {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK && backboneAtomTypes[i] != COIL) continue;
            int ns = ribbonGeom.getSample(i);
            setCAlphaColor(ribbonGeom.startIndex + i);
            for (int j = 0; j < nt - 1; j++) {
                gl.glBegin(GL.GL_QUAD_STRIP);
                for (int k = 0; k < ns + 1; k++) {
                    if (quality != 1) {
                        setVertexColor(ribbonGeom.startIndex + i, (float) k / ns);
                    }
                    gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][j][k]), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][j][k]), 0);
                    gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][j + 1][k]), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][j + 1][k]), 0);
                }
                gl.glEnd();
            }
        }

        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);

        // Each GL_LINES pair covers one sample step of thread 0 and one of thread nt - 1, so k
        // stops at ns - 1 and reads k + 1.
        for (int i = 0; i < ribbonGeom.ribbonAtomCount; i++) {
            int ns = ribbonGeom.getSample(i);
            setCAlphaColor(ribbonGeom.startIndex + i);
            gl.glBegin(GL.GL_LINES);
            for (int k = 0; k < ns; k++) {
                if (quality != 1) {
                    setVertexColor(ribbonGeom.startIndex + i, (float) k / ns);
                }
                gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][0][k]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][0][k]), 0);
                gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][0][k + 1]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][0][k + 1]), 0);
                gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][nt - 1][k]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][nt - 1][k]), 0);
                gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][nt - 1][k + 1]), 0);
                gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][nt - 1][k + 1]), 0);
            }
            gl.glEnd();
        }
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Tube-like styles turn each residue's nt ring threads into nt quad strips, with the last
     * pairing back to the first through (i1 + 1) % nt; a ring of 4 yields strips 0–1, 1–2, 2–3 and
     * 3–0. In pipe-and-plank mode, a run of one non-coil, non-turn type is replaced by a single
     * pipe (helix) or plank.
     */
    private void drawRibbonSquare(RibbonGeom ribbonGeom, int nt) {
        int[][][] xv = ribbonGeom.glv;
        int[][][] xn = ribbonGeom.gnv;

        for (int i = 0; i < ribbonGeom.ribbonAtomCount; i++) {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK && backboneAtomTypes[ribbonGeom.startIndex + i] != COIL && backboneAtomTypes[ribbonGeom.startIndex + i] != TURN) {
                // j walks to the last residue of the same type within this segment. The piece runs
                // from the last outer-thread sample of the residue before the run (or residue 0 at
                // the segment start) to the last sample of residue j, and setting i to j makes the
                // loop resume after the run.
                int j = i;
                for (; j < ribbonGeom.ribbonAtomCount; j++) {
                    if (backboneAtomTypes[ribbonGeom.startIndex + j] != backboneAtomTypes[ribbonGeom.startIndex + i]) break;
                }
                j--;
                int xvi = i == 0 ? 0 : i - 1;
                int nsi = ribbonGeom.getSample(xvi);
                int nsj = ribbonGeom.getSample(j);
                supGeom.drawPipeOrPlank(xv[xvi][nt - 1][nsi], xv[j][nt - 1][nsj], ribbonGeom.startIndex + i, ribbonGeom.startIndex + j, backboneAtomTypes[ribbonGeom.startIndex + i] == HELIX);
                i = j;
            } else {
                int ns = ribbonGeom.getSample(i);
                setCAlphaColor(ribbonGeom.startIndex + i);
                for (int i1 = 0; i1 < nt; i1++) {
                    int i2 = (i1 + 1) % nt;
                    gl.glBegin(GL.GL_QUAD_STRIP);
                    for (int k = 0; k < ns + 1; k++) {
                        if (quality != 1) {
                            setVertexColor(ribbonGeom.startIndex + i, (float) k / ns);
                        }
                        gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][i1][k]), 0);
                        gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][i1][k]), 0);
                        gl.glNormal3fv(GeomCalc.getFloatVector(xn[i][i2][k]), 0);
                        gl.glVertex3fv(GeomCalc.getFloatVector(xv[i][i2][k]), 0);
                    }
                    gl.glEnd();
                }
            }
        }
    }

    /**
     * Draws one unlit line strip through every backbone point in order, across segment breaks;
     * colour type 2 keeps constantColor for the whole strip.
     */
    private void drawWireTrace() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(2f);

        gl.glColor3bv(constantColor, 0);

        gl.glBegin(GL.GL_LINE_STRIP);
        for (int i = 0; i < backboneAtomCount; i++) {
            if (colorType != 2) {
                setCAlphaColor(i);
            }
            gl.glVertex3fv(GeomCalc.getVector(backboneAtoms[i]), 0);
        }
        gl.glEnd();

        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * Geometry for one unbroken run startIndex..endIndex of backbone points. Rails p and q hold
     * ribbonAtomCount + 3 control points: the first point twice, one pair per gap between
     * neighbours, and the last point twice (2 + (n - 1) + 2). Residue res uses control points
     * res..res + 3, interpolates threads between the rails and B-spline samples them into glv.
     * Solid styles then sweep a cross-section that replaces glv with ring points and fills gnv
     * with normals.
     */
    public class RibbonGeom {
        /**
         * Cross-section styles; convertDrawType produces only LINE, FLAT, SQUARE and CIRCLE.
         */
        public static final int LINE = 0;
        public static final int FLAT = 1;
        public static final int SQUARE = 2;
        public static final int CIRCLE = 3;
        public static final int ELLIPSE = 4;

        /**
         * Samples per residue by quality (H, M, L) and structure type. MAX_SAMPLE bounds ns so the
         * ns + 1 samples fit glv's last dimension of 14, and MAX_THREADS bounds nt so 2 * nt ring
         * points fit the 20-entry thread dimension.
         */
        public static final int DEFAULT_H_HELIX_SAMPLE = 8;
        public static final int DEFAULT_H_SHEET_SAMPLE = 4;
        public static final int DEFAULT_H_COIL_SAMPLE = 5;
        public static final int DEFAULT_H_THREAD = 6;
        public static final int DEFAULT_M_HELIX_SAMPLE = 6;
        public static final int DEFAULT_M_SHEET_SAMPLE = 3;
        public static final int DEFAULT_M_COIL_SAMPLE = 3;
        public static final int DEFAULT_M_THREAD = 5;
        public static final int DEFAULT_L_HELIX_SAMPLE = 3;
        public static final int DEFAULT_L_SHEET_SAMPLE = 3;
        public static final int DEFAULT_L_COIL_SAMPLE = 3;
        public static final int DEFAULT_L_THREAD = 2;
        public static final int MAX_THREADS = 10;
        public static final int MAX_SAMPLE = 13;
        private float helixWidth = DEFAULT_HELIX_WIDTH;
        private float sheetWidth = DEFAULT_SHEET_WIDTH;
        private float coilWidth = DEFAULT_COIL_WIDTH;
        private float helixShift = DEFAULT_HELIX_SHIFT;
        int[] p;
        int[] q;
        /**
         * Thread count; solid round styles use twice this many ring points.
         */
        int nt = DEFAULT_H_THREAD;
        /**
         * Set by setQuality to the helix sample count; the drawing code reads per-residue counts
         * from getSample instead.
         */
        int ns = DEFAULT_M_HELIX_SAMPLE;
        /**
         * Current helix, sheet and coil sample counts, replaced by setQuality.
         */
        int hs = DEFAULT_M_HELIX_SAMPLE,
                ss = DEFAULT_M_SHEET_SAMPLE,
                cs = DEFAULT_M_COIL_SAMPLE;
        float hd = DEFAULT_HELIX_DEPTH,
                sd = DEFAULT_SHEET_DEPTH,
                cd = DEFAULT_COIL_DEPTH;
        float hatw = DEFAULT_ARROW_TOP_WIDTH,
                habw = DEFAULT_HELIX_ARROW_BASE_WIDTH,
                sabw = DEFAULT_SHEET_ARROW_BASE_WIDTH;
        /**
         * Per residue, thread and control point, the interpolated guide points fed to the
         * B-spline; only the first four control slots are used.
         */
        int[][][] gpv;
        /**
         * Per residue, thread and sample, the vertex handles drawn by every ribbon style; for
         * solid styles they are ring points after setGeneratorCurve.
         */
        int[][][] glv;
        /**
         * Normals aligned with glv. While a solid style is built, rows 0–4 first hold the centre
         * point, tangent, normal, binormal and a (width, depth) pair. setGeneratorCurve reads
         * these rows before setLineNormals overwrites them with surface normals.
         */
        int[][][] gnv;
        /**
         * Scratch handle buffer filled by the B-spline and the generator curve; entries are moved
         * into glv and zeroed so no handle is held in two places.
         */
        int[][] bsv;
        /**
         * The default style matches DRAWTYPE_CARTOON, the visualizer's default draw type.
         */
        int style = CIRCLE;
        /**
         * Square cross-section: corners at 45°, so sin and cos are ±0.707, giving a rectangle once
         * scaled by half width and half depth.
         */
        float[] ca4 = new float[]{-0.707f, 0.707f, 0.707f, -0.707f};
        float[] sa4 = new float[]{0.707f, 0.707f, -0.707f, -0.707f};
        /**
         * Circle sin/cos tables sized 2 * MAX_THREADS + 2: nt ring entries plus the two wrapped
         * copies written by setCircleCoordinates.
         */
        float[] sa = new float[22];
        float[] ca = new float[22];
        boolean drawHelixArrow = true, drawSheetArrow = true, uniformCoil = true;
        boolean nucleicAcid = false;
        /**
         * Global first and last point of this run and their inclusive count.
         */
        int startIndex, endIndex, ribbonAtomCount;
        /**
         * Set by convertDrawType for DRAWTYPE_TUBE; forces coil width and depth everywhere.
         */
        boolean tubeMode = false;
        boolean coilOnlyMode = false;

        /**
         * Covers the whole backbone as one protein run.
         */
        public RibbonGeom() {
            this(false);
        }

        public RibbonGeom(boolean nucleicAcid) {
            this(nucleicAcid, 0, backboneAtomCount - 1);
        }

        /**
         * Guide rails are computed before initArrays and the space curve, which read p and q. The
         * style starts as CIRCLE with tubeMode false until setDrawType is called.
         */
        public RibbonGeom(boolean nucleicAcid, int start, int end) {
            this.nucleicAcid = nucleicAcid;
            this.startIndex = start;
            this.endIndex = end;
            ribbonAtomCount = endIndex - startIndex + 1;

            p = new int[ribbonAtomCount + 3];
            q = new int[ribbonAtomCount + 3];

            if (nucleicAcid) computeNucleicAcidGuideCoordinates();
            else computeGuideCoordinates();

            initArrays();
            computeRibbonSpaceCurve();
        }

        /**
         * Frees rail and grid handles and drops the arrays; the segment cannot be rebuilt
         * afterwards.
         */
        protected void onRemove() {
            for (int i = 0; i < p.length; i++) {
                GeomCalc.deleteVector(p[i]);
                GeomCalc.deleteVector(q[i]);
            }

            clearArrays();

            p = null;
            q = null;
            glv = null;
            gnv = null;
            gpv = null;
            bsv = null;
            ca4 = null;
            sa4 = null;
            sa = null;
            ca = null;
        }

        /**
         * Sized for the largest thread and sample counts, so quality and thread changes reuse the
         * same arrays.
         */
        private void initArrays() {
            glv = new int[ribbonAtomCount][2 * MAX_THREADS][MAX_SAMPLE + 1];
            gnv = new int[ribbonAtomCount][2 * MAX_THREADS][MAX_SAMPLE + 1];
            gpv = new int[ribbonAtomCount][MAX_THREADS][MAX_SAMPLE];
            bsv = new int[ribbonAtomCount][2 * MAX_THREADS];
        }

        /**
         * A zero slot is empty. Each live handle is deleted and zeroed, so rebuilding allocates
         * fresh ones and a second clear frees nothing twice.
         */
        private void clearArrays() {
            for (int i = 0; i < glv.length; i++) {
                for (int j = 0; j < glv[i].length; j++) {
                    for (int k = 0; k < glv[i][j].length; k++) {
                        if (glv[i][j][k] != 0) {
                            GeomCalc.deleteVector(glv[i][j][k]);
                            glv[i][j][k] = 0;
                        }
                        if (gnv[i][j][k] != 0) {
                            GeomCalc.deleteVector(gnv[i][j][k]);
                            gnv[i][j][k] = 0;
                        }
                    }
                    if (bsv[i][j] != 0) {
                        GeomCalc.deleteVector(bsv[i][j]);
                        bsv[i][j] = 0;
                    }
                }

                for (int j = 0; j < gpv[i].length; j++) {
                    for (int k = 0; k < gpv[i][j].length; k++) {
                        if (gpv[i][j][k] != 0) {
                            GeomCalc.deleteVector(gpv[i][j][k]);
                            gpv[i][j][k] = 0;
                        }
                    }
                }
            }
        }

        /**
         * Draw types without a style (NONE, WIRE, TRACE) return -1 and leave the grids as they
         * are; convertDrawType still updates tubeMode.
         */
        public void setDrawType(int t) {
            int dt = convertDrawType(t);
            if (dt != -1) {
                style = dt;
                clearArrays();
                computeRibbonSpaceCurve();
            }
        }

        /**
         * Depth by the type of residue i in this segment; tube mode uses coil depth throughout,
         * and nucleic points use sheet depth.
         */
        public float getThickness(int i) {
            if (tubeMode) return cd;

            if (backboneAtomTypes[startIndex + i] == HELIX) {
                return hd;
            } else if (backboneAtomTypes[startIndex + i] == SHEET) {
                return sd;
            } else if (backboneAtomTypes[startIndex + i] == NUCLEIC) {
                return sd;
            } else {
                return cd;
            }
        }

        /**
         * Sample count by type; nucleic points share the sheet count.
         */
        public int getSample(int i) {
            if (backboneAtomTypes[startIndex + i] == HELIX) {
                return hs;
            } else if (backboneAtomTypes[startIndex + i] == SHEET) {
                return ss;
            } else if (backboneAtomTypes[startIndex + i] == NUCLEIC) {
                return ss;
            } else {
                return cs;
            }
        }

        /**
         * Protein rails. For each neighbour pair, a runs to the next C-alpha and b to the carbonyl
         * oxygen; c = a × b is normal to their plane, and d = c × a lies in that plane across the
         * chain. The rails sit at the midpoint ± d · width. Example: midpoint (0,0,0), d (0,1,0)
         * and width 1.2 give p (0,1.2,0) and q (0,-1.2,0).
         */
        private void computeGuideCoordinates() {

            int n = 0;
            int flip = 1;

            // The first point is stored twice so the first residue's B-spline has four control
            // points; the end is padded the same way.
            p[n] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[startIndex]);

            n++;

            p[n] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[startIndex]);

            n++;

            int dprev = GeomCalc.newVector();
            for (int i = startIndex; i < endIndex; i++) {

                int a = GeomCalc.sub(
                        backboneAtoms[i + 1], backboneAtoms[i]);
                int b = GeomCalc.sub(
                        backboneOxygens[i], backboneAtoms[i]);

                int c = GeomCalc.cross(a, b);
                int d = GeomCalc.cross(c, a);

                GeomCalc.normalize(c);
                GeomCalc.normalize(d);

                int pp = GeomCalc.half(backboneAtoms[i], backboneAtoms[i + 1]);
                // Helix midpoints move by helixShift along the unit normal c.
                if (backboneAtomTypes[i] == HELIX) {
                    GeomCalc.scale(c, helixShift);
                    GeomCalc.increase(pp, c);
                }

                // When d points more than 90° away from the previous side vector, their dot
                // product is negative and flip toggles. This keeps each rail on its own side, so
                // the ribbon does not turn half a revolution between residues.
                if (i != 0) {
                    if (GeomCalc.dot(d, dprev) < 0) {
                        flip *= -1;
                    }
                }

                GeomCalc.setVector(dprev, d);

                // Width comes from the type of the pair's second point; getWidth takes a global
                // index.
                float w = getWidth(i + 1);
                GeomCalc.scale(d, flip * w);
                p[n] = GeomCalc.add(pp, d);
                q[n] = GeomCalc.sub(pp, d);

                GeomCalc.deleteVector(a);
                GeomCalc.deleteVector(b);
                GeomCalc.deleteVector(c);
                GeomCalc.deleteVector(d);
                GeomCalc.deleteVector(pp);

                n++;

            }

            GeomCalc.deleteVector(dprev);

            p[n] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[endIndex]);

            n++;

            p[n] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[endIndex]);

        }

        /**
         * Nucleic rails. The side direction is the base-plane normal vb, turned to agree with c =
         * a × b, where a runs to the next backbone point and b from the midpoint toward the base
         * atom bh. Rails sit at the midpoint ri ± d · width, with the same flip rule as proteins.
         */
        private void computeNucleicAcidGuideCoordinates() {

            int n = 0;
            int flip = 1;

            p[n] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[startIndex]);

            n++;
            p[n] = GeomCalc.newVector(backboneAtoms[startIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[startIndex]);
            n++;

            float p2p = 0.0f;
            float p2pprev = 0.0f;
            int dprev = GeomCalc.newVector();
            for (int i = startIndex; i < endIndex; i++) {
                int d = GeomCalc.newVector(vb[i]);
                int pi = GeomCalc.newVector(backboneAtoms[i]);
                int ri = GeomCalc.half(pi, backboneAtoms[i + 1]);

                int a = GeomCalc.sub(backboneAtoms[i + 1], pi);
                int b = GeomCalc.sub(bh[i], ri);
                int bhDiff = GeomCalc.sub(ri, bh[i]);
                GeomCalc.normalize(d);
                GeomCalc.normalize(b);
                int c = GeomCalc.cross(a, b);
                GeomCalc.normalize(c);
                // A negative dot means vb points against c, so d is reversed.
                if (GeomCalc.dot(c, d) < 0) GeomCalc.scale(d, -1);

                p2p = GeomCalc.dot(d, bhDiff);
                int di = GeomCalc.newVector(d);
                GeomCalc.scale(di, (p2p + p2pprev) * 0.5f);
                GeomCalc.decrease(pi, di);
                GeomCalc.deleteVector(di);

                if (i != 0) if (GeomCalc.dot(d, dprev) < 0) flip *= -1;

                p2pprev = p2p;

                GeomCalc.setVector(dprev, d);

                float w = getWidth(i + 1);
                GeomCalc.scale(d, flip * w);
                p[n] = GeomCalc.add(ri, d);
                q[n] = GeomCalc.sub(ri, d);

                GeomCalc.deleteVector(d);
                GeomCalc.deleteVector(pi);
                GeomCalc.deleteVector(ri);
                GeomCalc.deleteVector(a);
                GeomCalc.deleteVector(b);
                GeomCalc.deleteVector(bhDiff);
                GeomCalc.deleteVector(c);

                n++;
            }

            GeomCalc.deleteVector(dprev);

            p[n] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[endIndex]);
            n++;
            p[n] = GeomCalc.newVector(backboneAtoms[endIndex]);
            q[n] = GeomCalc.newVector(backboneAtoms[endIndex]);

        }

        /**
         * LINE and FLAT sample nt threads straight across the rails, and FLAT also computes
         * normals. Solid styles first sample three threads (edge, centre, edge) to build a local
         * frame and set depths, then replace them with 4 or 2 * nt ring points and their normals.
         * oldns and oldnt carry the previous residue's counts, so spline and circle setup run only
         * when these change.
         */
        private void computeRibbonSpaceCurve() {
            int oldns = -1;
            int oldnt = -1;

            if (style == LINE) {
                for (int k = 0; k < ribbonAtomCount; k++) {
                    setGuidePoints(nt, k);
                    oldns = setGuideLines(nt, k, oldns);
                }
            } else if (style == FLAT) {
                for (int k = 0; k < ribbonAtomCount; k++) {
                    setGuidePoints(nt, k);
                    oldns = setGuideLines(nt, k, oldns);
                    setLineNormals(k, nt);
                }
            } else {
                for (int k = 0; k < ribbonAtomCount; k++) {
                    int nt = 3;
                    setGuidePoints(nt, k);
                    oldns = setGuideLines(nt, k, oldns);
                    setSpaceCurve(k);
                    setThickness(k);

                    nt = style == SQUARE ? 4 : 2 * this.nt;
                    oldnt = setGeneratorCurve(k, nt, oldnt);
                    setLineNormals(k, nt);
                }
            }
        }

        /**
         * Thread k sits at fraction k / (nt - 1) from p to q for each of the four control points
         * res..res + 3. With nt 3 the fractions are 0, 0.5 and 1, so thread 1 is the centre line;
         * nt must be at least 2.
         */
        private void setGuidePoints(int nt, int res) {
            float f = 1.0F / (nt - 1);

            for (int k = 0; k < nt; k++) {
                for (int j = 0; j < 4; j++) {
                    gpv[res][k][j] = GeomCalc.sub(q[res + j], p[res + j]);
                    GeomCalc.scale(gpv[res][k][j], k * f);
                    GeomCalc.increase(gpv[res][k][j], p[res + j]);
                }
            }
        }

        /**
         * Each thread's four control points are B-spline sampled into ns + 1 points, which are
         * moved from bsv into glv. Arrow residues then have their outer threads reshaped, and ns
         * is returned for the caller's change check.
         */
        private int setGuideLines(int nt, int res, int oldns) {
            int ns = getSample(res);

            if (ns != oldns) {
                RibbonBSpline.bsSetup(ns);
            }

            for (int k = 0; k < nt; k++) {
                int[] xgp = gpv[res][k];

                RibbonBSpline.bsLine(xgp, ns, bsv[res]);

                for (int j = 0; j < ns + 1; j++) {
                    glv[res][k][j] = bsv[res][j];
                    bsv[res][j] = 0;
                }
            }
            if (isArrow(res)) {
                setArrowLines(res, nt);
            }

            return ns;
        }

        /**
         * Builds a frame per sample. t follows centre thread 1 by central difference, one-sided at
         * the ends and taken from the previous residue's last step at sample 0. b runs from edge
         * thread 0 to edge thread 2, and n = t × b. The length of b, measured before normalising,
         * is the ribbon width at that sample.
         */
        private void setSpaceCurve(int res) {
            int ns = getSample(res);

            for (int j = 0; j < ns + 1; j++) {
                int t;
                int jplus = j == ns ? ns : j + 1;
                int jminus = j == 0 ? 0 : j - 1;

                if (j == 0 && res > 0) {
                    int l = getSample(res - 1);
                    t = GeomCalc.sub(
                            glv[res - 1][1][l], glv[res - 1][1][l - 1]);
                } else {
                    t = GeomCalc.sub(glv[res][1][jplus], glv[res][1][jminus]);
                }

                int b = GeomCalc.sub(glv[res][2][j], glv[res][0][j]);

                float width = (float) Math.sqrt(GeomCalc.dot(b, b));

                int n = GeomCalc.cross(t, b);

                GeomCalc.normalize(t);
                GeomCalc.normalize(n);
                GeomCalc.normalize(b);

                // Old handles in the frame rows are freed before being replaced.
                GeomCalc.deleteVector(gnv[res][0][j]);
                gnv[res][0][j] = GeomCalc.newVector(glv[res][1][j]);

                GeomCalc.deleteVector(gnv[res][1][j]);
                gnv[res][1][j] = t;

                GeomCalc.deleteVector(gnv[res][2][j]);
                gnv[res][2][j] = n;

                GeomCalc.deleteVector(gnv[res][3][j]);
                gnv[res][3][j] = b;

                GeomCalc.deleteVector(gnv[res][4][j]);

                // Width choice: tube mode, and with uniform coil every residue that is not helix,
                // sheet or nucleic, use coilWidth; nucleic uses sheetWidth. Helix and sheet keep
                // the measured rail width, which carries arrow tapering into the solid shape.
                if (tubeMode) {
                    gnv[res][4][j] = GeomCalc.newVector(coilWidth, 0, 0);
                } else
                if (uniformCoil && (backboneAtomTypes[startIndex + res] != HELIX &&
                        backboneAtomTypes[startIndex + res] != SHEET &&
                        backboneAtomTypes[startIndex + res] != NUCLEIC)
                ) {
                    gnv[res][4][j] = GeomCalc.newVector(coilWidth, 0, 0);
                } else if (backboneAtomTypes[startIndex + res] == NUCLEIC) {
                    gnv[res][4][j] = GeomCalc.newVector(sheetWidth, 0, 0);
                } else gnv[res][4][j] = GeomCalc.newVector(width, 0, 0);
            }
        }

        /**
         * Depth per sample: sample 0 takes the previous residue's depth, sample 1 the average and
         * the rest this residue's. A helix (0.3) after a sheet (0.4) gives 0.4, 0.35, 0.3, ...
         */
        private void setThickness(int res) {
            int ns = getSample(res);
            float d = getThickness(res);
            float d0 = res == 0 ? d : getThickness(res - 1);
            GeomCalc.setVectorY(gnv[res][4][0], d0);
            GeomCalc.setVectorY(gnv[res][4][1], 0.5f * (d0 + d));
            for (int j = 2; j < ns + 1; j++) {
                GeomCalc.setVectorY(gnv[res][4][j], d);
            }
        }

        /**
         * Each ring point is centre + sin · binormal · width/2 + cos · normal · depth/2, built
         * from gnv rows 0, 2, 3 and 4. With square corners, width 1.2 and depth 0.3 put corners
         * about 0.42 across and 0.11 through. New handles replace the glv entries, freeing the old
         * ones.
         */
        private int setGeneratorCurve(int res, int nt, int oldnt) {
            float[] pcos = null;
            float[] psin = null;

            int ns = getSample(res);

            if (style == CIRCLE) {
                if (nt != oldnt) {
                    setCircleCoordinates(nt);
                }
                pcos = ca;
                psin = sa;
            } else if (style == SQUARE) {
                pcos = ca4;
                psin = sa4;
            }

            for (int j = 0; j < ns + 1; j++) {
                int c = gnv[res][0][j];
                int a = gnv[res][3][j];
                int b = gnv[res][2][j];

                float width = GeomCalc.getX(gnv[res][4][j]);
                float depth = GeomCalc.getY(gnv[res][4][j]);
                calculateGeneratorCurve(c, a, b, 0.5f * width, 0.5f * depth, nt, pcos, psin, bsv[res]);

                for (int k = 0; k < nt; k++) {
                    GeomCalc.deleteVector(glv[res][k][j]);
                    glv[res][k][j] = bsv[res][k];
                    bsv[res][k] = 0;
                }
            }

            // When toFit allows, the first ring is moved onto the previous residue's last ring so
            // neighbouring pieces share vertices.
            if (res > 0 && toFit(res)) {
                for (int k = 0; k < nt; k++) {
                    int s = getSample(res - 1);
                    GeomCalc.setVector(glv[res][k][0], glv[res - 1][k][s]);
                }
            }

            return nt;

        }

        /**
         * Decides whether residue i's first ring joins the previous residue's last. Never for an
         * arrow; always for equal types, two coil-like types or two secondary types. Never when
         * secondary structure follows an arrow. Between coil and secondary structure, only when
         * the coil width is not uniform.
         */
        private boolean toFit(int i) {
            if (isArrow(i)) {
                return false;
            }

            if (backboneAtomTypes[startIndex + i] == backboneAtomTypes[startIndex + i - 1]) {
                return true;
            }

            boolean sohi = backboneAtomTypes[startIndex + i] == SHEET ||
                    backboneAtomTypes[startIndex + i] == HELIX ||
                     backboneAtomTypes[startIndex + i] == NUCLEIC;
            boolean sohim1 = backboneAtomTypes[startIndex + i - 1] == SHEET ||
                    backboneAtomTypes[startIndex + i - 1] == HELIX ||
                    backboneAtomTypes[startIndex + i - 1] == NUCLEIC;
            if (!sohi && !sohim1) return true;
            if (sohi && isArrow(i - 1)) return false;
            if (sohi && sohim1) return true;
            return !uniformCoil;
        }

        /**
         * Writes np new vector handles into x; the caller takes them over.
         */
        private void calculateGeneratorCurve(int center, int b, int n, float r1, float r2, int np, float[] ca, float[] sa, int[] x) {
            int av = GeomCalc.newVector(b);
            GeomCalc.scale(av, r1);
            int bv = GeomCalc.newVector(n);
            GeomCalc.scale(bv, r2);

            for (int i = 0; i < np; i++) {
                float xv = GeomCalc.getX(center) + sa[i] * GeomCalc.getX(av) + ca[i] * GeomCalc.getX(bv);
                float yv = GeomCalc.getY(center) + sa[i] * GeomCalc.getY(av) + ca[i] * GeomCalc.getY(bv);
                float zv = GeomCalc.getZ(center) + sa[i] * GeomCalc.getZ(av) + ca[i] * GeomCalc.getZ(bv);

                x[i] = GeomCalc.newVector(xv, yv, zv);
            }

            GeomCalc.deleteVector(av);
            GeomCalc.deleteVector(bv);
        }

        /**
         * Normal per vertex is (difference across neighbouring threads) × (difference along
         * neighbouring samples), normalised. Indices clamp at the edges, except for SQUARE, whose
         * ring wraps.
         */
        private void setLineNormals(int res, int nt) {
            int ns = getSample(res);

            for (int i = 0; i < nt; i++) {
                int iplus = i < nt - 1 ? i + 1 : nt - 1;
                int iminus = i == 0 ? 0 : i - 1;

                if (style == SQUARE) {
                    iplus = (i + 1) % nt;
                    iminus = (nt + i - 1) % nt;
                }

                for (int j = 0; j < ns + 1; j++) {
                    int jplus = j < ns ? j + 1 : ns;
                    int jminus = j == 0 ? 0 : j - 1;
                    int c;

                    int a = GeomCalc.sub(glv[res][iplus][j], glv[res][iminus][j]);
                    int b = GeomCalc.sub(glv[res][i][jplus], glv[res][i][jminus]);

                    c = GeomCalc.cross(a, b);
                    GeomCalc.normalize(c);

                    if (gnv[res][i][j] != 0) GeomCalc.deleteVector(gnv[res][i][j]);
                    gnv[res][i][j] = c;

                    GeomCalc.deleteVector(a);
                    GeomCalc.deleteVector(b);

                }
            }

            // Copies this residue's first-sample normals onto the previous residue's last sample,
            // so shared seam vertices shade alike.
            if (res > 1) {
                for (int i = 0; i < nt; i++) {
                    int l = getSample(res - 1);
                    GeomCalc.setVector(gnv[res - 1][i][l], gnv[res][i][0]);
                }
            }

        }

        /**
         * Tapers the outer threads from the base width at sample 0 to the top width at sample ns,
         * keeping them centred on their midpoint, with step (base - top) / ns. Inner threads are
         * re-spaced evenly between the new edges only when there are more than three; with three,
         * the centre line already lies on the midpoint.
         */
        private void setArrowLines(int res, int nt) {
            float wab, wat;
            wat = hatw;
            wab = backboneAtomTypes[startIndex + res] == HELIX ? habw : sabw;
            int ns = getSample(res);

            wat = (wab - wat) / ns;

            for (int j = 0; j < ns + 1; j++) {
                int d = GeomCalc.sub(glv[res][nt - 1][j], glv[res][0][j]);
                int c = GeomCalc.half(glv[res][nt - 1][j], glv[res][0][j]);

                float s = (float) Math.sqrt(GeomCalc.dot(d, d));
                s = 0.5f * (wab / s);
                GeomCalc.scale(d, s);
                GeomCalc.setVector(glv[res][0][j], c);
                GeomCalc.decrease(glv[res][0][j], d);
                GeomCalc.setVector(glv[res][nt - 1][j], c);
                GeomCalc.increase(glv[res][nt - 1][j], d);
                wab -= wat;

                GeomCalc.deleteVector(c);
                GeomCalc.deleteVector(d);
            }

            if (nt <= 3) {
                return;
            }

            float s = 1.0F / (nt - 1);

            for (int k = 1; k < nt - 1; k++) {
                for (int j = 0; j < ns + 1; j++) {
                    int a = GeomCalc.sub(glv[res][nt - 1][j], glv[res][0][j]);

                    GeomCalc.scale(a, k * s);
                    GeomCalc.setVector(glv[res][k][j], glv[res][0][j]);
                    GeomCalc.increase(glv[res][k][j], a);

                    GeomCalc.deleteVector(a);
                }
            }

        }

        /**
         * Maps outer draw types to styles. As a side effect it sets tubeMode for DRAWTYPE_TUBE and
         * clears it for any other value, including those mapped to -1.
         */
        private int convertDrawType(int t) {
            tubeMode = t == DRAWTYPE_TUBE;

            switch (t) {
                case DRAWTYPE_RIBBON_LINES:
                    return LINE;
                case DRAWTYPE_RIBBON_FLAT:
                    return FLAT;
                case DRAWTYPE_CARTOON_SQUARE:
                    return SQUARE;
                case DRAWTYPE_CARTOON:
                case DRAWTYPE_TUBE:
                case DRAWTYPE_PIPE_AND_PLANK:
                    return CIRCLE;
            }
            return -1;
        }

        /**
         * Rail half-width by point type, taking a global index; tube mode uses coil width
         * everywhere.
         */
        private float getWidth(int i) {
            if (tubeMode) return coilWidth;

            switch (backboneAtomTypes[i]) {
                case HELIX:
                    return helixWidth;
                case SHEET:
                    return sheetWidth;
                case NUCLEIC:
                    return sheetWidth;
                default:
                    return coilWidth;
            }
        }

        /**
         * A helix or sheet residue ends in an arrow when it is the segment's last point or the
         * next point has another type, and only while the matching arrow flag is on.
         */
        private boolean isArrow(int i) {
            int idx = startIndex + i;

            if (backboneAtomTypes[idx] == SHEET) {
                if (!drawSheetArrow) return false;
                if (idx == endIndex) return true;
                if (idx < endIndex && backboneAtomTypes[idx + 1] != SHEET) return true;
            } else if (backboneAtomTypes[idx] == HELIX) {
                if (!drawHelixArrow) return false;
                if (idx == endIndex) return true;
                if (idx < endIndex && backboneAtomTypes[idx + 1] != HELIX) return true;
            }
            return false;
        }

        /**
         * Angles step by -2π / npc, so npc 4 gives 0°, -90°, -180° and -270°; entries npc and npc
         * + 1 repeat the first two.
         */
        private void setCircleCoordinates(int npc) {
            float ang = (float) (-2 * Math.PI / npc);

            for (int i = 0; i < npc; i++) {
                sa[i] = (float) Math.sin(i * ang);
                ca[i] = (float) Math.cos(i * ang);
            }

            sa[npc] = sa[0];
            ca[npc] = ca[0];
            sa[npc + 1] = sa[1];
            ca[npc + 1] = ca[1];
        }

        /**
         * Picks helix, sheet and coil sample counts for levels 1–3; any other value keeps the
         * current counts but still rebuilds.
         */
        private void setQuality(int quality) {
            clearArrays();

            switch (quality) {
                case 1:
                    hs = DEFAULT_L_HELIX_SAMPLE;
                    ss = DEFAULT_L_SHEET_SAMPLE;
                    cs = DEFAULT_L_COIL_SAMPLE;
                    break;
                case 2:
                    hs = DEFAULT_M_HELIX_SAMPLE;
                    ss = DEFAULT_L_SHEET_SAMPLE;
                    cs = DEFAULT_M_COIL_SAMPLE;
                    break;
                case 3:
                    hs = DEFAULT_H_HELIX_SAMPLE;
                    ss = DEFAULT_H_SHEET_SAMPLE;
                    cs = DEFAULT_H_COIL_SAMPLE;
                    break;
            }

            ns = hs;

            computeRibbonSpaceCurve();
        }

        /**
         * Width and shift move the rails, so these setters rebuild guide coordinates; depth,
         * arrow, coil-uniform and thread changes only rebuild the sampled shape.
         */
        void setHelixWidth(float v) {
            if (helixWidth == v) return;
            helixWidth = v;
            reinitialize(true);
        }

        void setHelixDepth(float v) {
            if (hd == v) return;
            hd = v;
            reinitialize(false);
        }

        void setHelixShift(float v) {
            if (helixShift == v) return;
            helixShift = v;
            reinitialize(true);
        }

        void setHelixArrow(boolean drawArrow) {
            if (drawHelixArrow == drawArrow) return;
            drawHelixArrow = drawArrow;
            reinitialize(false);
        }

        void setHelixArrowWidth(float v) {
            if (habw == v) return;
            habw = v;
            reinitialize(false);
        }

        void setSheetWidth(float v) {
            if (sheetWidth == v) return;
            sheetWidth = v;
            reinitialize(true);
        }

        void setSheetDepth(float v) {
            if (sd == v) return;
            sd = v;
            reinitialize(false);
        }

        void setSheetArrow(boolean drawArrow) {
            if (drawSheetArrow == drawArrow) return;
            drawSheetArrow = drawArrow;
            reinitialize(false);
        }

        void setSheetArrowWidth(float v) {
            if (sabw == v) return;
            sabw = v;
            reinitialize(false);
        }

        void setCoilWidth(float v) {
            if (coilWidth == v) return;
            coilWidth = v;
            reinitialize(true);
        }

        void setCoilDepth(float v) {
            if (cd == v) return;
            cd = v;
            reinitialize(false);
        }

        void setCoilUniform(boolean cu) {
            if (uniformCoil == cu) return;
            uniformCoil = cu;
            reinitialize(false);
        }

        void setThreads(int nt) {
            if (this.nt == nt) return;
            this.nt = nt;
            reinitialize(false);
        }

        /**
         * Frees all grid handles and, when asked, the rail handles, which are then recomputed by
         * the nucleic path whenever the outer batoms is set; the space curve is always rebuilt.
         */
        private void reinitialize(boolean guideCoordinates) {
            clearArrays();
            if (guideCoordinates) {
                for (int i = 0; i < p.length; i++) {
                    GeomCalc.deleteVector(p[i]);
                    GeomCalc.deleteVector(q[i]);
                }

                if (batoms != null) computeNucleicAcidGuideCoordinates();
                else computeGuideCoordinates();
            }
            computeRibbonSpaceCurve();
        }
    }

    /**
     * Primitive display lists for the trace style (a sphere at each point and a cylinder per
     * connected pair) and for pipe-and-plank (a cylinder with end disks, and a box). Each
     * primitive runs along +Z and is placed by a transform. Its generate must run outside any list
     * compilation, which the outer draw ensures.
     */
    public class SupplementGeom {

        protected static final int DEFAULT_STACK_PRECISION = 1;

        protected static final double DEFAULT_TRACE_RADIUS = 0.2;
        protected static final int DEFAULT_H_TR_SLICE_PRECISION = 10;
        protected static final int DEFAULT_M_TR_SLICE_PRECISION = 8;
        protected static final int DEFAULT_L_TR_SLICE_PRECISION = 6;
        protected static final int DEFAULT_H_TR_JOINT_PRECISION = 12;
        protected static final int DEFAULT_M_TR_JOINT_PRECISION = 10;
        protected static final int DEFAULT_L_TR_JOINT_PRECISION = 8;

        protected static final double DEFAULT_PLANK_WIDTH = 2.0;
        protected static final double DEFAULT_PLANK_THICKNESS = 1.0;

        protected static final double DEFAULT_PIPE_RADIUS = 2.0;
        protected static final int DEFAULT_H_PIPE_SLICE_PRECISION = 20;
        protected static final int DEFAULT_M_PIPE_SLICE_PRECISION = 14;
        protected static final int DEFAULT_L_PIPE_SLICE_PRECISION = 8;

        /**
         * -1 marks lists not yet allocated; generate allocates them once per mode.
         */
        protected Sphere traceJoint = null;
        protected int traceJointDlist = -1;
        protected int traceOneJointDlist = -1;
        protected int traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;
        protected double traceJointRadius = 0.195;

        protected Cylinder traceCylinder = null;
        protected int traceGlobalCylinderDlist = -1;
        protected int traceOneCylinderDlist = -1;
        protected double traceCylinderRadius = DEFAULT_TRACE_RADIUS;
        protected int traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;
        protected int traceCylinderStackPrecision = DEFAULT_STACK_PRECISION;

        protected Box plankBox = null;
        protected int plankOneBoxDlist = -1;
        protected double plankWidth = DEFAULT_PLANK_WIDTH;
        protected double plankThickness = DEFAULT_PLANK_THICKNESS;

        protected Cylinder pipeCylinder = null;
        protected int pipeOneCylinderList = -1;
        protected double pipeRadius = DEFAULT_PIPE_RADIUS;
        protected int pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;
        protected Disk pipeUpperDisk = null;
        protected Disk pipeLowerDisk = null;
        protected int pipeUpperDiskDlist = 0;
        protected int pipeLowerDiskDlist = 0;

        /**
         * Rebuild flags. Element lists are rebuilt after quality changes; the trace flag is never
         * cleared, so those lists are recompiled on every generate and pick up colour changes.
         */
        private boolean needRecreateTraceElementLists = true;
        private boolean needRecreateTraceLists = true;
        private boolean needRecreatePipeAndPlankLists = true;
        private boolean needRecreatePipe = true;

        public SupplementGeom() {
        }

        /**
         * Pipe-and-plank: first use allocates four lists and records pipe and plank, and later
         * calls rebuild only the pipe after a quality change. Trace: first use allocates four
         * lists; element lists are rebuilt when flagged, the per-point lists each time.
         */
        public void generate() {
            if (drawType == DRAWTYPE_PIPE_AND_PLANK) {
                if (pipeOneCylinderList == -1) {
                    plankOneBoxDlist = gl.glGenLists(1);
                    pipeOneCylinderList = gl.glGenLists(1);
                    pipeUpperDiskDlist = gl.glGenLists(1);
                    pipeLowerDiskDlist = gl.glGenLists(1);
                    generatePipe();
                    generatePlank();
                }
                if (needRecreatePipe) {
                    generatePipe();
                    needRecreatePipe = false;
                }
            } else if (drawType == DRAWTYPE_TRACE) {
                if (traceGlobalCylinderDlist == -1) {
                    traceGlobalCylinderDlist = gl.glGenLists(1);
                    traceOneCylinderDlist = gl.glGenLists(1);
                    traceOneJointDlist = gl.glGenLists(1);
                    traceJointDlist = gl.glGenLists(1);
                }
                if (needRecreateTraceElementLists) {
                    generateTraceElementLists();
                    needRecreateTraceElementLists = false;
                }
                if (needRecreateTraceLists) {
                    generateTraceGlobalCylinderDlist();
                    generateTraceJointDlist();
                }
            }
        }

        /**
         * Only the trace lists are called here; pipe and plank pieces are drawn one by one from
         * drawRibbonSquare.
         */
        public void draw() {
            if (drawType == DRAWTYPE_TRACE) {
                gl.glCallList(traceGlobalCylinderDlist);
                gl.glCallList(traceJointDlist);
            }
        }

        /**
         * Maps quality to slice precisions, and any other value keeps them. Only the pipe and
         * trace-element flags are set, because the plank box has no precision.
         */
        public void qualityChanged() {
            if (quality == 3) {
                traceCylinderSlicePrecision = DEFAULT_H_TR_SLICE_PRECISION;
                traceJointPrecision = DEFAULT_H_TR_JOINT_PRECISION;
                pipePrecision = DEFAULT_H_PIPE_SLICE_PRECISION;
            } else if (quality == 2) {
                traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;
                traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;
                pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;
            } else if (quality == 1) {
                traceCylinderSlicePrecision = DEFAULT_L_TR_SLICE_PRECISION;
                traceJointPrecision = DEFAULT_L_TR_JOINT_PRECISION;
                pipePrecision = DEFAULT_L_PIPE_SLICE_PRECISION;
            }

            needRecreatePipe = true;
            needRecreateTraceElementLists = true;
        }

        /**
         * One cylinder per consecutive pair closer than the break threshold (6 for proteins, 8 for
         * nucleic acids), coloured by the pair's second point; longer gaps get no cylinder.
         */
        private void generateTraceGlobalCylinderDlist() {
            float th = batoms == null ?
                    BROKEN_CHAIN_THRESHOLD :
                    BROKEN_CHAIN_THRESHOLD_NUCLEIC;

            gl.glNewList(traceGlobalCylinderDlist, GL.GL_COMPILE);
            gl.glColor3bv(constantColor, 0);

            for (int i = 1; i < backboneAtomCount; i++) {
                setCAlphaColor(i);

                double dist = GeomCalc.distance(backboneAtoms[i], backboneAtoms[i - 1]);

                if (dist < th) {
                    gl.glPushMatrix();

                    glTransformYEToV(dist, backboneAtoms[i - 1], backboneAtoms[i]);
                    gl.glCallList(traceOneCylinderDlist);

                    gl.glPopMatrix();
                }
            }

            gl.glEndList();
        }

        /**
         * Moves the origin to n1, rotates +Z onto the unit direction to n2 by acos(dz) around
         * (-dy, dx, 0), which is z × direction, and stretches Z by the distance. Example:
         * direction (1,0,0) gives 90° around (0,1,0), turning +Z onto +X.
         */
        private void glTransformYEToV(double distance, int n1, int n2) {
            int directionVector = GeomCalc.sub(n2, n1);
            GeomCalc.normalize(directionVector);

            double angle = Math.acos(GeomCalc.getZ(directionVector)) * 180.0 / Math.PI;

            gl.glTranslated(GeomCalc.getX(n1), GeomCalc.getY(n1), GeomCalc.getZ(n1));
            gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);

            gl.glScaled(1.0, 1.0, distance);

            GeomCalc.deleteVector(directionVector);
        }

        /**
         * Places a joint sphere at every backbone point, coloured per point.
         */
        private void generateTraceJointDlist() {
            gl.glNewList(traceJointDlist, GL.GL_COMPILE);
            gl.glColor3bv(constantColor, 0);
            for (int i = 0; i < backboneAtoms.length; i++) {
                setCAlphaColor(i);

                gl.glPushMatrix();

                gl.glTranslatef(GeomCalc.getX(backboneAtoms[i]), GeomCalc.getY(backboneAtoms[i]), GeomCalc.getZ(backboneAtoms[i]));

                gl.glCallList(traceOneJointDlist);

                gl.glPopMatrix();
            }

            gl.glEndList();
        }

        /**
         * Sphere and cylinder come from Renderer's shared caches at the current precision and are
         * recorded into the one-element lists.
         */
        private void generateTraceElementLists() {
            traceJoint = Renderer.spheres.getSphere(traceJointPrecision, traceJointRadius);
            traceJoint.generateRendererDisplayList(traceOneJointDlist, gl);

            traceCylinder = Renderer.cylinders.getCylinder(traceCylinderSlicePrecision, traceCylinderStackPrecision, traceCylinderRadius);
            traceCylinder.generateRendererDisplayList(traceOneCylinderDlist, gl);
        }

        /**
         * Builds the cylinder and both cap disks at the current pipe precision, each recorded into
         * its own list.
         */
        private void generatePipe() {
            pipeCylinder = Renderer.cylinders.getCylinder(pipePrecision, DEFAULT_STACK_PRECISION, pipeRadius);
            pipeCylinder.generateRendererDisplayList(pipeOneCylinderList, gl);

            pipeUpperDisk = new Disk(pipeRadius, pipePrecision, true);
            pipeUpperDisk.create();

            pipeLowerDisk = new Disk(pipeRadius, pipePrecision, false);
            pipeLowerDisk.create();
            pipeUpperDisk.generateRendererDisplayList(pipeUpperDiskDlist, gl);
            pipeLowerDisk.generateRendererDisplayList(pipeLowerDiskDlist, gl);
        }

        /**
         * Caps a pipe: the lower disk sits at n1 and the upper at n2, both rotated like the pipe.
         * The upper disk is drawn with clockwise front faces, and counter-clockwise is restored
         * afterwards.
         */
        private void drawPipeDisk(int n1, int n2, boolean upper) {
            int directionVector = GeomCalc.sub(n2, n1);
            GeomCalc.normalize(directionVector);

            double angle = Math.acos(GeomCalc.getZ(directionVector)) * 180.0 / Math.PI;

            if (!upper) {
                gl.glPushMatrix();

                gl.glTranslated(GeomCalc.getX(n1), GeomCalc.getY(n1), GeomCalc.getZ(n1));

                gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);

                gl.glCallList(pipeLowerDiskDlist);

                gl.glPopMatrix();
            } else {
                gl.glFrontFace(GL.GL_CW);

                gl.glPushMatrix();

                gl.glTranslated(GeomCalc.getX(n2), GeomCalc.getY(n2), GeomCalc.getZ(n2));

                gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);

                gl.glCallList(pipeUpperDiskDlist);

                gl.glPopMatrix();

                gl.glFrontFace(GL.GL_CCW);
            }

            GeomCalc.deleteVector(directionVector);
        }

        /**
         * Records a unit-length box (2 wide, 1 thick) from its vertex and normal buffers. OpenGL
         * copies array data into the list at compile time, so later buffer changes do not alter
         * the list.
         */
        private void generatePlank() {
            plankBox = new Box((float) plankWidth, (float) plankThickness, 1.0f, true);
            plankBox.create();
            gl.glNewList(plankOneBoxDlist, GL.GL_COMPILE);
            gl.glVertexPointer(3, // count: xyz
                    GL.GL_FLOAT, // type
                    0, // stride between adjacent vertices
                    plankBox.getVertices().position(0));

            gl.glNormalPointer(
                    GL.GL_FLOAT, // type
                    0, // stride between adjacent normals
                    plankBox.getNormals().position(0));

            gl.glDrawArrays(
                    GL.GL_TRIANGLES,
                    0,
                    plankBox.getVertexCount());
            gl.glEndList();
        }

        /**
         * Solid colour schemes draw one piece from v1 to v2, coloured by its first residue and
         * capped at both ends for pipes. Residue-type, rainbow and B-factor schemes split the span
         * into one piece per residue so each piece gets its own colour. Five residues over
         * distance 15 give pieces 3 long, with piece k shifted 3k along the axis; caps go on the
         * first and last piece.
         */
        private void drawPipeOrPlank(int v1, int v2, int pStart, int pEnd, boolean pipe) {
            double dist = GeomCalc.distance(v1, v2);

            if (colorType != 3 &&
                    colorType != RAINBOW_MODE && colorType != B_FACTOR_MODE) {
                setCAlphaColor(pStart);

                gl.glPushMatrix();
                glTransformYEToV(dist, v1, v2);
                if (pipe) {
                    gl.glCallList(pipeOneCylinderList);
                } else {
                    gl.glCallList(plankOneBoxDlist);
                }
                gl.glPopMatrix();

                if (pipe) {
                    drawPipeDisk(v1, v2, true);
                    drawPipeDisk(v1, v2, false);
                }

            } else {
                int directionVector = GeomCalc.sub(v2, v1);
                GeomCalc.normalize(directionVector);

                double angle = Math.acos(GeomCalc.getZ(directionVector)) * 180.0 / Math.PI;

                double distance = dist / (pEnd - pStart + 1);

                // v copies v2 so the cap calls get an end point owned here; it is freed after the
                // loop.
                int v = GeomCalc.newVector(v2);
                for (int i = pStart; i <= pEnd; i++) {
                    if (colorType == RAINBOW_MODE) {
                        setRainbowColor(i);
                    } else {
                        setCAlphaColor(i);
                    }

                    if (pipe) {
                        if (i == pStart) {
                            drawPipeDisk(v1, v, false);
                        } else if (i == pEnd) {
                            drawPipeDisk(v1, v, true);
                        }
                    }

                    gl.glPushMatrix();

                    gl.glTranslated(GeomCalc.getX(v1), GeomCalc.getY(v1), GeomCalc.getZ(v1));
                    gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);

                    gl.glTranslated(0, 0, (i - pStart) * distance);

                    gl.glScaled(1.0, 1.0, distance);

                    if (pipe) {
                        gl.glCallList(pipeOneCylinderList);
                    } else {
                        gl.glCallList(plankOneBoxDlist);
                    }

                    gl.glPopMatrix();
                }

                GeomCalc.deleteVector(v);
                GeomCalc.deleteVector(directionVector);
            }
        }
    }

}
