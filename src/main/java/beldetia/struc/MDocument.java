package beldetia.struc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * A document: an ordered list of objects ({@link MObject}) of which one structure (an
 * {@link MChemicalStruct}) holds the main molecule graph, with an optional molecule movie,
 * properties, GUI properties, page settings, and the colours and fonts of the atom sets, bond
 * sets and extra label sets.
 * <p>
 * Set colour modes: 0 default, 1 custom colour, 2 none.
 * </p>
 */
public class MDocument implements MObjectContainer, Serializable {
    private static final long serialVersionUID = 2309857210985732095L;

    public static final int MAX_SETS = 64;

    private List objects = new ArrayList();
    private MoleculeGraph mainGraph;
    private MPropertyContainer propertyContainer = new MPropertyContainer();
    private MPropertyContainer guiPropertyContainer;
    private PageSettings pageSettings;
    private String inputFormat;
    private long startPosition = -1;
    private long endPosition = -1;

    private int[] atomSetRGB = new int[MAX_SETS];
    private int[] atomSetColorMode = new int[MAX_SETS];
    private MFont[] atomSetFont = new MFont[MAX_SETS];
    private int[] bondSetRGB = new int[MAX_SETS];
    private int[] bondSetColorMode = new int[MAX_SETS];
    private double[] bondSetThickness = new double[MAX_SETS];
    private long[] extraLabelSetRGBs = new long[MAX_SETS];
    private int[] extraLabelSetColorMode = new int[MAX_SETS];
    private MFont[] extraLabelSetFont = new MFont[MAX_SETS];

    private transient MObject focus;
    private transient MObject objectContainingSelection;
    private transient MObject draggedObject;
    private transient boolean beingSerialized;
    private transient List highlighted = new ArrayList();

    /**
     * Creates a document with the given main molecule graph.
     */
    public MDocument(MoleculeGraph m) {
        if (m != null) {
            setMainMoleculeGraph(m);
        }
    }

    /**
     * Puts the arrow of a main molecule that is a (not empty, single step) reaction into the
     * document, so that it is drawn with the document.
     */
    private void addReactionArrow() {
        RxnMolecule rxn = reactionOf(mainGraph);
        if (rxn != null && !rxn.isEmpty() && rxn.isSingleStepReaction()) {
            rxn.getReactionArrow(true);
        }
    }

    /** The reaction of a molecule graph, standing alone or as the root of an RgMolecule. */
    private static RxnMolecule reactionOf(MoleculeGraph m) {
        MoleculeGraph g = m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
        return g instanceof RxnMolecule ? (RxnMolecule) g : null;
    }

    /**
     * Creates a document of a molecule movie: the first molecule is the main one, and all of them
     * are the frames of the movie.
     */
    public MDocument(Molecule[] mols) {
        this(mols[0]);
        if (mols.length > 1) {
            setMoleculeMovie(new MMoleculeMovie(mols));
        }
    }

    /**
     * Creates a document with the objects (not copies), properties, page settings and sets of
     * another document.
     */
    public MDocument(MDocument doc) {
        objects.addAll(doc.objects);
        mainGraph = doc.mainGraph;
        propertyContainer = doc.propertyContainer;
        guiPropertyContainer = doc.guiPropertyContainer;
        pageSettings = doc.pageSettings;
        inputFormat = doc.inputFormat;
        cloneSets(doc);
    }

    /**
     * Tells whether the document owns its main molecule graph (sets itself as its document).
     */
    boolean ownsMolecules() {
        return true;
    }

    /*------------------------- objects -----------------------------*/

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return (MObject) objects.get(i);
    }

    public int indexOf(MObject o) {
        return objects.indexOf(o);
    }

    public boolean contains(MObject o) {
        return objects.contains(o);
    }

    /**
     * Appends the object to the document.
     */
    public void addObject(MObject o) {
        objects.add(o);
        o.addNotify();
    }

    /**
     * Removes the object; removing the structure of the main molecule leaves the document without
     * a main molecule.
     */
    public void removeObject(MObject o) {
        int i = objects.indexOf(o);
        if (i >= 0) {
            removeObject(i);
        }
    }

    public void removeObject(int i) {
        MObject o = (MObject) objects.remove(i);
        if (o instanceof MChemicalStruct && ((MChemicalStruct) o).getMoleculeGraph() == mainGraph) {
            disown(mainGraph);
            mainGraph = null;
        }
        if (o == focus) {
            focus = null;
        }
        o.removeNotify();
    }

    public void clearObjects() {
        for (int i = objects.size() - 1; i >= 0; i--) {
            removeObject(i);
        }
    }

    public void selectAllObjects(boolean selected) {
        for (int i = 0; i < objects.size(); i++) {
            getObject(i).setSelected(selected);
        }
    }

    /**
     * True if every object is empty.
     */
    public boolean isEmpty() {
        for (int i = 0; i < objects.size(); i++) {
            if (!getObject(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the objects other than the main structure, clears the main molecule, the movie and
     * the properties.
     */
    public void clear() {
        for (int i = objects.size() - 1; i >= 0; i--) {
            MObject o = getObject(i);
            if (!(o instanceof MChemicalStruct) || ((MChemicalStruct) o).getMoleculeGraph() != mainGraph) {
                removeObject(i);
            }
        }
        if (mainGraph != null) {
            mainGraph.clear();
        }
        propertyContainer.clear();
        focus = objectContainingSelection = draggedObject = null;
    }

    /**
     * Returns the objects (not the main structure) that refer to atoms of the main molecule.
     */
    private List connectedObjects() {
        return new ArrayList(objects);
    }

    public int getConnectedObjectCount() {
        return connectedObjects().size();
    }

    public MObject getConnectedObject(int i) {
        return (MObject) connectedObjects().get(i);
    }

    /**
     * Removes the atom and its bonds from its molecule; the graphics objects referring to it are
     * removed. The S-groups containing it are left to the caller.
     */
    public void removeAtom(MolAtom a) {
        removeAtom(a, CGraph.RMCLEANUP_EDGES | MoleculeGraph.RMCLEANUP_STEREO
                | MoleculeGraph.RMCLEANUP_MOBJECT);
    }

    /**
     * Removes the atom from its molecule (if still there), and the objects (other than
     * structures) that refer to it.
     *
     * @param cleanupFlags the cleanup flags of the removal in the molecule
     */
    public void removeAtom(MolAtom a, int cleanupFlags) {
        MoleculeGraph parent = a.getParentMolecule();
        if (parent != null) {
            parent.removeNode(a, cleanupFlags);
        }
        for (int i = objects.size() - 1; i >= 0; i--) {
            MObject o = getObject(i);
            if (!(o instanceof MChemicalStruct) && o.containsAtom(a)) {
                removeObject(i);
            }
        }
    }

    /**
     * Makes the graphics objects refer to the new atom instead of the old one.
     */
    public void replaceAtomInGraphicsObjects(MolAtom olda, MolAtom newa) {
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            if (!(o instanceof MChemicalStruct)) {
                o.replaceAtom(olda, newa);
            }
        }
    }

    public MObject getFocus() {
        return focus;
    }

    public void setFocus(MObject o) {
        focus = o;
    }

    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    public void setObjectContainingSelection(MObject o) {
        objectContainingSelection = o;
    }

    public MObject getDraggedObject() {
        return draggedObject;
    }

    public void setDraggedObject(MObject o) {
        draggedObject = o;
    }

    public void highlight(MObject o) {
        if (!highlighted.contains(o)) {
            highlighted.add(o);
        }
    }

    public boolean isHighlighted(MObject o) {
        return highlighted.contains(o);
    }

    public void unhighlightAll() {
        highlighted.clear();
    }

    /**
     * Moves the object to the given position in the object list.
     */
    public void moveObject(MObject o, int i) {
        if (objects.remove(o)) {
            objects.add(Math.min(Math.max(i, 0), objects.size()), o);
        }
    }

    /**
     * Replaces the i-th object.
     */
    public void setObject(MObject o, int i) {
        MObject old = (MObject) objects.set(i, o);
        if (old != o) {
            old.removeNotify();
            o.addNotify();
        }
    }

    /**
     * True if the document has exactly one non-empty object and it is an instance of the class.
     */
    public boolean containsOnlyOne(Class c) {
        MObject found = null;
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            if (!o.isEmpty()) {
                if (found != null) {
                    return false;
                }
                found = o;
            }
        }
        return found != null && c.isInstance(found);
    }

    /**
     * Transforms every object.
     */
    public void transform(CTransform3D t) {
        transform(t, 0, null);
    }

    /**
     * Transforms every object with the given options (see {@link MObject#transform}).
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        for (int i = 0; i < objects.size(); i++) {
            getObject(i).transform(t, opts, trot);
        }
    }

    /**
     * Returns the mean of the centers of the non-empty objects.
     */
    public DPoint3 calcCenter() {
        return calcCenter(null);
    }

    /**
     * Returns the mean of the centers of the non-empty objects, transformed by t if it is not
     * null.
     */
    public DPoint3 calcCenter(CTransform3D t) {
        DPoint3 c = new DPoint3();
        DPoint3 p = new DPoint3();
        int n = 0;
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            if (!o.isEmpty()) {
                o.calcCenter(p, t);
                c.x += p.x;
                c.y += p.y;
                c.z += p.z;
                n++;
            }
        }
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
        return c;
    }

    /*------------------------- molecules -----------------------------*/

    private void own(MoleculeGraph m) {
        if (m != null && ownsMolecules()) {
            m.theDocument = this;
        }
    }

    private void disown(MoleculeGraph m) {
        if (m != null && m.theDocument == this) {
            m.theDocument = null;
        }
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return mainGraph;
    }

    /**
     * Sets the main molecule graph: its structure takes the place of the old one, or is put first.
     */
    public void setMainMoleculeGraph(MoleculeGraph m) {
        int k = -1;
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            if (o instanceof MChemicalStruct && ((MChemicalStruct) o).getMoleculeGraph() == mainGraph) {
                k = i;
                break;
            }
        }
        disown(mainGraph);
        mainGraph = m;
        if (m == null) {
            if (k >= 0) {
                objects.remove(k);
            }
            return;
        }
        MChemicalStruct s = new MChemicalStruct(m);
        if (k >= 0) {
            objects.set(k, s);
        } else {
            objects.add(0, s);
        }
        own(m);
        addReactionArrow();
    }

    /**
     * Moves the structure of the main molecule to the front of the object list.
     */
    public void moveMainMoleculeGraphToFront() {
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            if (o instanceof MChemicalStruct && ((MChemicalStruct) o).getMoleculeGraph() == mainGraph) {
                objects.add(0, objects.remove(i));
                return;
            }
        }
    }

    public MMoleculeMovie getMoleculeMovie() {
        for (int i = 0; i < objects.size(); i++) {
            if (getObject(i) instanceof MMoleculeMovie) {
                return (MMoleculeMovie) getObject(i);
            }
        }
        return null;
    }

    /**
     * Sets the movie, replacing the old one (null removes it).
     */
    public void setMoleculeMovie(MMoleculeMovie mmm) {
        MMoleculeMovie old = getMoleculeMovie();
        int i = old != null ? objects.indexOf(old) : -1;
        if (mmm == null) {
            if (i >= 0) {
                removeObject(i);
            }
        } else if (i >= 0) {
            objects.set(i, mmm);
        } else {
            addObject(mmm);
        }
    }

    public void moveMoleculeMovieToFront() {
        MMoleculeMovie mmm = getMoleculeMovie();
        if (mmm != null) {
            objects.remove(mmm);
            objects.add(0, mmm);
        }
    }

    /**
     * Returns the main molecule if it is a Molecule, else the first molecule of the structures.
     */
    public Molecule getPrimaryMolecule() {
        if (mainGraph instanceof Molecule) {
            return (Molecule) mainGraph;
        }
        Molecule[] mols = getPrimaryMolecules();
        return mols.length > 0 ? mols[0] : null;
    }

    /**
     * Returns the molecules of the structures, the main one first.
     */
    public Molecule[] getPrimaryMolecules() {
        List v = new ArrayList();
        if (mainGraph instanceof Molecule) {
            v.add(mainGraph);
        }
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                if (g instanceof Molecule && !v.contains(g)) {
                    v.add(g);
                }
            }
        }
        return (Molecule[]) v.toArray(new Molecule[v.size()]);
    }

    /**
     * Returns the molecules of the structures and of the movie.
     */
    public Molecule[] getAllMolecules() {
        List v = new ArrayList();
        Molecule[] p = getPrimaryMolecules();
        for (int i = 0; i < p.length; i++) {
            v.add(p[i]);
        }
        MMoleculeMovie mmm = getMoleculeMovie();
        for (int i = 0; mmm != null && i < mmm.getMoleculeCount(); i++) {
            if (!v.contains(mmm.getMolecule(i))) {
                v.add(mmm.getMolecule(i));
            }
        }
        return (Molecule[]) v.toArray(new Molecule[v.size()]);
    }

    public Molecule[] getAllNonEmptyMolecules() {
        Molecule[] all = getAllMolecules();
        List v = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (!all[i].isEmpty()) {
                v.add(all[i]);
            }
        }
        return (Molecule[]) v.toArray(new Molecule[v.size()]);
    }

    /**
     * True if the document holds nothing but its main molecule, so the molecule may be replaced
     * by a simpler form.
     */
    public boolean isSimpleMolecule() {
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            if (!(o instanceof MChemicalStruct) || ((MChemicalStruct) o).getMoleculeGraph() != mainGraph) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the main molecule by its simplest form (see
     * {@link Molecule#getSimplifiedMolecule}); a reaction read into the document gets its arrow
     * in the document.
     */
    public void simplifyMolecule() {
        if (mainGraph instanceof Molecule) {
            Molecule m = ((Molecule) mainGraph).getSimplifiedMolecule();
            if (m != mainGraph) {
                setMainMoleculeGraph(m);
            }
            addReactionArrow();
        }
    }

    /**
     * Makes a copy of the document: the objects are copied, and the graphics objects are made to
     * refer to the atoms of the copied structures.
     */
    public MDocument cloneDocument() {
        MDocument d = newInstance();
        d.objects = new ArrayList(objects.size());
        for (int i = 0; i < objects.size(); i++) {
            MObject o = getObject(i);
            MObject c = (MObject) o.clone();
            d.objects.add(c);
            if (o instanceof MChemicalStruct && ((MChemicalStruct) o).getMoleculeGraph() == mainGraph) {
                d.mainGraph = ((MChemicalStruct) c).getMoleculeGraph();
            }
        }
        d.own(d.mainGraph);
        // the copied reaction has a copy of the arrow: that one is the arrow of the new document
        RxnMolecule rxn = reactionOf(mainGraph);
        int k = rxn != null ? objects.indexOf(rxn.getReactionArrow(false)) : -1;
        if (k >= 0) {
            d.objects.set(k, reactionOf(d.mainGraph).getReactionArrow(false));
        }
        for (int i = 0; i < d.objects.size(); i++) {
            d.getObject(i).finishCloning(this, d);
        }
        d.propertyContainer = propertyContainer.clonePropertyContainer(null);
        d.guiPropertyContainer = guiPropertyContainer;
        d.pageSettings = pageSettings != null ? new PageSettings(pageSettings) : null;
        d.inputFormat = inputFormat;
        d.startPosition = startPosition;
        d.endPosition = endPosition;
        d.cloneSets(this);
        return d;
    }

    /**
     * Creates an empty document of the same class for cloning.
     */
    MDocument newInstance() {
        return new MDocument((MoleculeGraph) null);
    }

    /**
     * Copies the main molecule within a copy of the document.
     */
    public Molecule cloneMainMolecule() {
        return (Molecule) cloneDocument().getMainMoleculeGraph();
    }

    public MoleculeGraph cloneMainMoleculeGraph() {
        return cloneDocument().getMainMoleculeGraph();
    }

    /**
     * Exports the main molecule (with the document) to the given format.
     */
    public String exportToFormat(String fmt) throws MolExportException {
        return ((Molecule) mainGraph).exportToFormat(fmt);
    }

    /**
     * Reads a document from an MRV (Marvin document) string.
     */
    public static MDocument parseMRV(String s) throws MolFormatException {
        try {
            return MolImporter.importDoc(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new MolFormatException(ex.getMessage());
        }
    }

    /**
     * Returns a property holding this document.
     */
    public MProp getMProp() {
        return new Prop(this);
    }

    /**
     * A property whose value is a document, written in MRV format.
     */
    private static class Prop extends MProp {
        private static final long serialVersionUID = 4577180637264474203L;
        private final MDocument doc;

        Prop(MDocument doc) {
            this.doc = doc;
        }

        public String convertToString(String fmt, int flags) throws MolExportException {
            return doc.exportToFormat(fmt != null ? fmt : "mrv");
        }

        public Object getPropValue() {
            return doc;
        }

        public String getPropType() {
            return "MDocument";
        }

        public String getPropXSDType() {
            return "ENTITY";
        }

        public MProp cloneProp() {
            return new Prop(doc.cloneDocument());
        }

        public Object clone() {
            return cloneProp();
        }
    }

    /*------------------------- properties -----------------------------*/

    public MPropertyContainer properties() {
        return propertyContainer;
    }

    public MPropertyContainer getGUIPropertyContainer() {
        return guiPropertyContainer;
    }

    public void setGUIProperyContainer(MPropertyContainer c) {
        guiPropertyContainer = c;
    }

    public PageSettings getPageSettings() {
        if (pageSettings == null) {
            pageSettings = new PageSettings();
        }
        return pageSettings;
    }

    public void setPageSettings(PageSettings ps) {
        pageSettings = ps;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    public void setStartPosition(long p) {
        startPosition = p;
    }

    public void setEndPosition(long p) {
        endPosition = p;
    }

    /**
     * True while the document is being written by Java serialization.
     */
    public boolean isBeingSerialized() {
        return beingSerialized;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        beingSerialized = true;
        try {
            oos.defaultWriteObject();
        } finally {
            beingSerialized = false;
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        highlighted = new ArrayList();
        own(mainGraph);
    }

    /*------------------------- sets -----------------------------*/

    public int getAtomSetRGB(int i) {
        return atomSetRGB[i];
    }

    /**
     * Sets a custom colour (mode 1) for the atom set.
     */
    public void setAtomSetRGB(int i, int rgb) {
        atomSetRGB[i] = rgb;
        atomSetColorMode[i] = 1;
    }

    /**
     * Returns the custom colour of the atom set, or null if it has none.
     */
    public Color getAtomSetColor(int i) {
        return atomSetColorMode[i] == 1 ? new Color(atomSetRGB[i]) : null;
    }

    public int getAtomSetColorMode(int i) {
        return atomSetColorMode[i];
    }

    public void setAtomSetColorMode(int i, int mode) {
        atomSetColorMode[i] = mode;
    }

    public MFont getAtomSetFont(int i) {
        return atomSetFont[i];
    }

    public void setAtomSetFont(int i, MFont f) {
        atomSetFont[i] = f;
    }

    public int getBondSetRGB(int i) {
        return bondSetRGB[i];
    }

    /**
     * Sets a custom colour (mode 1) for the bond set.
     */
    public void setBondSetRGB(int i, int rgb) {
        bondSetRGB[i] = rgb;
        bondSetColorMode[i] = 1;
    }

    /**
     * Returns the custom colour of the bond set, or null if it has none.
     */
    public Color getBondSetColor(int i) {
        return bondSetColorMode[i] == 1 ? new Color(bondSetRGB[i]) : null;
    }

    public int getBondSetColorMode(int i) {
        return bondSetColorMode[i];
    }

    public void setBondSetColorMode(int i, int mode) {
        bondSetColorMode[i] = mode;
    }

    /**
     * Returns the line thickness of the bond set, 0 if not set.
     */
    public double getBondSetThickness(int i) {
        return bondSetThickness[i];
    }

    public void setBondSetThickness(int i, double t) {
        bondSetThickness[i] = t;
    }

    /**
     * Returns the two colours of the extra label set packed as in
     * {@link MolAtom#getExtraLabelColor(long, int)}, or -1 if the set has no custom colours.
     */
    public long getExtraLabelSetRGBs(int i) {
        return extraLabelSetColorMode[i] == 1 ? extraLabelSetRGBs[i] : -1;
    }

    /**
     * Sets a custom colour (mode 1) of the extra label set.
     */
    public void setExtraLabelSetRGBs(int i, int rgb) {
        setExtraLabelSetRGBs(i, rgb, 0);
    }

    /**
     * Sets the two custom colours (mode 1) of the extra label set.
     */
    public void setExtraLabelSetRGBs(int i, int rgb1, int rgb2) {
        extraLabelSetRGBs[i] = (rgb1 & 0xffffffffL) | ((long) rgb2 << 32);
        extraLabelSetColorMode[i] = 1;
    }

    public int getExtraLabelSetColorMode(int i) {
        return extraLabelSetColorMode[i];
    }

    public void setExtraLabelSetColorMode(int i, int mode) {
        extraLabelSetColorMode[i] = mode;
    }

    public MFont getExtraLabelSetFont(int i) {
        return extraLabelSetFont[i];
    }

    /**
     * Gives each extra label of the molecule that has its own colours an extra label set with
     * those colours (sets 1 to 63; a set with the same colours is reused).
     */
    public void setExtraLabelColorsForDocument(Molecule m) {
        if (m == null) {
            return;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            long rgbs = a.getExtraLabelColor(0) & 0xffffffffL | ((long) a.getExtraLabelColor(1) << 32);
            if (a.getExtraLabel() == null || rgbs == 0) {
                continue;
            }
            int free = -1;
            int seq = -1;
            for (int k = 1; k < MAX_SETS && seq < 0; k++) {
                if (extraLabelSetColorMode[k] == 1 && extraLabelSetRGBs[k] == rgbs) {
                    seq = k;
                } else if (free < 0 && extraLabelSetColorMode[k] == 0 && extraLabelSetRGBs[k] == 0
                        && !isExtraLabelSetUsed(m, k)) {
                    free = k;
                }
            }
            if (seq < 0) {
                seq = free;
            }
            if (seq > 0) {
                setExtraLabelSetRGBs(seq, a.getExtraLabelColor(0), a.getExtraLabelColor(1));
                a.setExtraLabelSetSeq(seq);
            }
        }
    }

    private static boolean isExtraLabelSetUsed(Molecule m, int seq) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getExtraLabelSetSeq() == seq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the colours, modes, fonts and thicknesses of all sets.
     */
    public void clearSets() {
        cloneSets(new MDocument((MoleculeGraph) null));
    }

    /**
     * Copies the set colours, modes, fonts and thicknesses of the other document.
     */
    public void cloneSets(MDocument d) {
        if (d == null) {
            return;
        }
        atomSetRGB = d.atomSetRGB.clone();
        atomSetColorMode = d.atomSetColorMode.clone();
        atomSetFont = d.atomSetFont.clone();
        bondSetRGB = d.bondSetRGB.clone();
        bondSetColorMode = d.bondSetColorMode.clone();
        bondSetThickness = d.bondSetThickness.clone();
        extraLabelSetRGBs = d.extraLabelSetRGBs.clone();
        extraLabelSetColorMode = d.extraLabelSetColorMode.clone();
        extraLabelSetFont = d.extraLabelSetFont.clone();
    }
}
