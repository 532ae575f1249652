package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Document object holding a molecule graph (a molecule, a reaction or an
 * R-group molecule). The molecule itself is painted by the molecule painter;
 * this object gives it a place among the document's graphical objects.
 */
public class MChemicalStruct extends MObject {

    private static final long serialVersionUID = -3853574412437108373L;

    private transient MoleculeGraph molecule;

    /**
     * Creates a document object for the specified molecule graph.
     */
    public MChemicalStruct(MoleculeGraph m) {
        super(null, null, null);
        molecule = m;
    }

    /**
     * Copy constructor; the molecule graph is cloned.
     */
    protected MChemicalStruct(MChemicalStruct s) {
        super(s);
        molecule = (MoleculeGraph)s.molecule.clone();
    }

    public Object clone() {
        return new MChemicalStruct(this);
    }

    /**
     * Returns the molecule graph.
     */
    public MoleculeGraph getMoleculeGraph() {
        return molecule;
    }

    public boolean isEmpty() {
        return molecule.isEmpty();
    }

    /**
     * Returns the number of atoms (of every part, for example of the R-group
     * definitions too).
     */
    public int getPointCount() {
        return molecule.getGraphUnion().getAtomCount();
    }

    /**
     * Returns a point at the location of the specified atom.
     */
    public MPoint getPoint(int i) {
        return new MPoint(molecule.getGraphUnion().getAtom(i).getLocation());
    }

    public boolean containsAtom(MolAtom a) {
        return molecule.getGraphUnion().contains(a);
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        molecule.transform(t);
    }

    public void calcCenter(DPoint3 p, CTransform3D t) {
        molecule.calcCenter(p);
        if (t != null) {
            t.transform(p);
        }
    }

    public double distanceFrom(double x, double y, CTransform3D t) {
        return distanceFrom(molecule, x, y, t);
    }

    public void setSelected(boolean s) {
        super.setSelected(s);
        setSelected(molecule, s);
    }

    public void unselectContents() {
        setSelected(molecule, false);
    }

    /**
     * Returns true if an atom of the molecule is selected.
     */
    public boolean hasSelection() {
        return hasSelection(molecule);
    }

    /**
     * Calculates the distance of (x,y) from the nearest atom of the molecule
     * transformed by the optional transformation. An empty molecule is
     * infinitely far.
     */
    public static double distanceFrom(MoleculeGraph m, double x, double y, CTransform3D t) {
        MoleculeGraph u = m.getGraphUnion();
        double dmin = Double.POSITIVE_INFINITY;
        for (int i = 0; i < u.getAtomCount(); i++) {
            DPoint3 p = u.getAtom(i).getLocation();
            if (t != null) {
                t.transform(p);
            }
            double dx = p.x - x;
            double dy = p.y - y;
            dmin = Math.min(dmin, Math.sqrt(dx * dx + dy * dy));
        }
        return dmin;
    }

    /**
     * Selects or unselects every atom of the molecule.
     */
    public static void setSelected(MoleculeGraph m, boolean s) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            u.getAtom(i).setSelected(s);
        }
    }

    /**
     * Returns true if an atom of the molecule is selected.
     */
    public static boolean hasSelection(MoleculeGraph m) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            if (u.getAtom(i).isSelected()) {
                return true;
            }
        }
        return false;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.writeObject(molecule);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize chemical structure object with future version ("
                    + version + ")");
        }
        molecule = (MoleculeGraph)ois.readObject();
    }
}
