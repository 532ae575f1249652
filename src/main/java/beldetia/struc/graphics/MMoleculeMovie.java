/*
 * Holds a list of molecule frames sharing one structure and treats them as one drawable object.
 * The current frame index picks the molecule that answers point, count and distance queries, while
 * transformation, centering, atom lookup and selection act on every frame. Serialization writes a
 * version byte, the frame count and each molecule; the frame index is transient and not written,
 * so a deserialized movie starts at frame 0.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A molecule movie is a multi-cartridge, editable molecule graphic object.
 * Each cartridge contains the same molecular structure with
 * slightly different geometries.
 * Cartridges are numbered by integers starting with 0.
 */
public class MMoleculeMovie extends MObject
{

    private static final long serialVersionUID = 6476041884742537582L;

    /**
     * Index into molecules of the frame used by getPointCount, getPoint, distanceFrom and
     * getCurrentMolecule.
     */
    private transient int currentFrameIndex;
    private transient Molecule[] molecules;

    /**
     * Creates a molecule movie graphic object from the specified array
     * of molecules. The molecules should be chemically equivalent
     * (the same atoms should have the same IDs in each molecule object),
     * but they can have different geometries.
     *
     * @param mols array of molecules making up this object's cartridges;
     *             if there is no cartridge then a new empty molecule is added
     * @see #getCurrentFrameIndex
     * @see #setCurrentFrameIndex
     */

    public MMoleculeMovie(Molecule[] mols) {
        super(null,null,null);
        currentFrameIndex = 0;
        // A null or empty array still yields one frame, so molecules is never empty and frame 0
        // always exists.
        if (mols == null || mols.length == 0) {
            molecules = new Molecule[1];
            molecules[0] = new Molecule();
        } else {
            int n = mols.length;
            molecules = new Molecule[n];
            // Only the array is copied; the frames are the caller's molecule objects, so later
            // edits to them show through here.
            System.arraycopy(mols,0,molecules,0,n);
        }
    }

    protected MMoleculeMovie(MMoleculeMovie mma) {
        super(mma);
        currentFrameIndex = mma.currentFrameIndex;
        int n = mma.molecules.length;
        molecules = new Molecule[n];
        // Each frame is cloned, so the copy's molecules are separate objects from those of mma.
        for (int i=0; i<n; ++i)
            molecules[i] = (Molecule)mma.molecules[i].clone();
    }

    public int getMoleculeCount() {
        return molecules.length;
    }

    public Molecule getMolecule(int i) {
        return molecules[i];
    }

    public Molecule[] getMolecules() {
        // A new array is returned, so reordering it leaves this movie unchanged, but its elements
        // are the frames themselves.
        Molecule[] m = new Molecule[molecules.length];
        System.arraycopy(molecules,0,m,0,m.length);
        return m;
    }

    public int getCurrentFrameIndex() {
        return currentFrameIndex;
    }

    /**
     * There is no range check here; an index outside 0..getMoleculeCount()-1 makes later
     * current-frame queries throw ArrayIndexOutOfBoundsException.
     */
    public void setCurrentFrameIndex(int i) {
        currentFrameIndex = i;
    }

    public Molecule getCurrentMolecule() {
        return molecules[currentFrameIndex];
    }

    public Object clone() {
        return new MMoleculeMovie(this);
    }

    public boolean isEmpty() {
        // Empty only with exactly one frame that is itself empty; two empty frames count as not
        // empty.
        return molecules.length==1 && molecules[0].isEmpty();
    }

    public int getPointCount() {
        // Points are the atoms of the current frame, so the count can change when the frame index
        // changes.
        return molecules[currentFrameIndex].getAtomCount();
    }

    public MPoint getPoint(int i) {
        Molecule m = molecules[currentFrameIndex];
        // Each call wraps the atom's location in a new MPoint.
        return new MPoint(m.getAtom(i).getLocation());
    }

    public boolean containsAtom(MolAtom a) {
        for (int i=0; i<molecules.length; ++i)
            if (molecules[i].contains(a))
                return true;
        return false;
    }

    public void transform(CTransform3D t, int whattransform,
                          CTransform3D trot) {
        // Only t is applied, to every frame, keeping the frames' geometries consistent;
        // whattransform and trot are not used.
        for (int i=0; i<molecules.length; ++i)
            molecules[i].transform(t);
    }

    public void calcCenter(DPoint3 p,CTransform3D t) {
        // The frame centers are added onto p's incoming coordinates, which are divided by n along
        // with them; with p at zero and frame centers (0,0,0) and (2,4,0) the result is (1,2,0).
        DPoint3 q = new DPoint3(0,0,0);
        int n = molecules.length;
        for (int i=0; i<n; ++i) {
            molecules[i].calcCenter(q);
            p.x += q.x;
            p.y += q.y;
            p.z += q.z;
        }
        p.x /= n;
        p.y /= n;
        p.z /= n;
        if (t != null)
            t.transform(p);
    }

    public double distanceFrom(double x, double y,
                               CTransform3D t0) {
        // Hit testing uses only the frame currently shown.
        return MChemicalStruct.distanceFrom(molecules[currentFrameIndex],
                                            x,y,t0);
    }

    public void setSelected(boolean s) {
        // Selection is pushed into every frame, not just the current one.
        super.setSelected(s);
        for (int i=0; i<molecules.length; ++i)
            MChemicalStruct.setSelected(molecules[i],s);
    }

    public boolean hasSelection() {
        for (int i=0; i<molecules.length; ++i)
            if (MChemicalStruct.hasSelection(molecules[i]))
                return true;
        return false;
    }

    public void unselectContents() {
        for (int i=0; i<molecules.length; ++i)
            MChemicalStruct.setSelected(molecules[i],false);
    }

    private void writeObject(ObjectOutputStream oos)
        throws IOException {

        int version = 0;
        oos.writeByte(version);
        // Frames are written as whole objects after their count, matching the order readObject
        // reads them.
        oos.writeInt(molecules.length);
        for (int i=0; i<molecules.length; ++i) {
            oos.writeObject(molecules[i]);
        }
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {

        int version = ois.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize molecule animation with future version (" +
                                  version + ")");
        // The count read here sizes the array, and the frames are read back in the order written.
        int n = ois.readInt();
        molecules = new Molecule[n];
        for (int i=0; i<n; ++i) {
            molecules[i] = (Molecule)ois.readObject();
        }
    }
}
