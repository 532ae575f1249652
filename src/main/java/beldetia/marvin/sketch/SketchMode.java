/*
 * Base class of the editor's interaction modes. It holds the editor reference, declares the
 * abstract button and pointer handlers, and gives defaults that subclasses override: capability
 * queries answer false, except isCurrentJoinHighlighted, which answers true, and pointable atoms
 * and bonds default to every atom or bond of the molecule. Serialization writes a version byte and
 * the editor, since the field is transient.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * Base sketch mode class - contains methods to determine whether significant
 * objects can be pointed, selected or manipulated in this mode.<br>
 * Button and pointer events are propagated to this object.
 */
abstract public class SketchMode implements Cloneable, Serializable {
    private static final long serialVersionUID = 511717688630484043L;

    private transient MolEditor medit = null;

    protected SketchMode() { }

    protected SketchMode(MolEditor e) {
        // Delegates to initSketchMode, so a subclass override of it also runs during construction.
        this();
        initSketchMode(e);
    }

    protected SketchMode(SketchMode so) {
        // A copy shares the same editor.
        medit = so.medit;
    }

    public void initSketchMode(MolEditor e) {
        medit = e;
    }

    public void setNotifiy() {}

    public MolEditor getEditor() {
      return medit;
    }

    abstract public boolean containedObjectEquals(SketchMode so);

    abstract public Object clone();

    /**
     * Overridden in SgroupSM.
     */
    public Molecule getMol() {
        return null;
    }

    public void setMol(Molecule m) {
        // Throws unless a subclass overrides it; the message names the concrete class.
        throw new RuntimeException(
            "setting the molecule is not supported for " + getClass());
    }

    public MolAtom[] getPointableAtoms(Molecule m) {
        return m.getAtomArray();
    }

    public boolean canPointToAtom() {
      return false;
    }

    public boolean canPointToBond() {
      return false;
    }

    public boolean canPointToSgroup() {
      return false;
    }
    public MolBond[] getPointableBonds(Molecule m) {
        return m.getBondArray();
    }

    public boolean canPointToAtomPair() {
      return false;
    }

    public double getPointedAtomPairMinDstRatio2() {
        return 1.0;
    }

    public double[] getAtomPairLocationWeights() {
        // Returns null, unlike getPointableAtomPairs, which returns an empty array.
        return null;
    }

    public MolAtom[][] getPointableAtomPairs(Molecule m) {
        // An empty array, not null, so callers can iterate without a check.
        return new MolAtom[0][];
    }

    public boolean canPointToMObject() {
      return false;
    }

    public boolean isCurrentJoinHighlighted() {
      return true;
    }

    public boolean isRubber() {
      return false;
    }

    public boolean isSelector() {
      return false;
    }

    public SelectUtil getSelectUtil() {
        return null;
    }

    public void moveTo(DPoint3 p) { }

    abstract public int buttonDown(boolean dbl, int flags);

    abstract public int buttonUp(int flags, boolean b);

    abstract public boolean pointerMove(int flags);

    abstract public boolean pointerDrag(int flags);

    abstract public boolean pointerCopyDrag(int flags);

    /**
     * Overridable no-op by default.
     */
    public int modkeyChange(int mod) {
        return 0;
    }

    public void reset() {}

    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph obj, MoleculeGraph frag, double rat, Graphics2D g) {
        // Hands the work to the join's own hilitJoins.
        j.hilitJoins(p, obj, frag, rat, g);
    }

    public boolean willBranchAtButtonPress() {
        return false;
    }

    public void paintTemps1(Graphics2D g) { }
    public void prepareMolPaint() { }
    public boolean isTemporaryObjectPaintingNeeded() {
        return false;
    }
    public void paintTemporaryObject(Graphics2D g) { }
    public boolean isFloatingObjectPainted() {
        // Painted exactly when no temporary object painting is needed, so overriding
        // isTemporaryObjectPaintingNeeded changes both answers.
        return !isTemporaryObjectPaintingNeeded();
    }

    // for serialization

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeByte(0); // version
        oos.writeObject(medit);
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws ClassNotFoundException, java.io.IOException {
        int version = ois.readByte();
        // A version above 0 is rejected before the editor is read.
        if (version > 0) {
            throw new java.io.IOException(
                "Cannot deserialize sketcher object with future version (" + version + ")"
            );
        }
        medit = (MolEditor)ois.readObject();
    }
}
