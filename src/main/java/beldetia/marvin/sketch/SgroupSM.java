/*
 * Sketch mode that carries an Sgroup, can point to atoms and Sgroups, and builds a fresh molecule
 * from the Sgroup on each getMol call. Its button and pointer handlers do nothing, returning 0 or
 * false except pointerCopyDrag, which returns true. Serialization writes a version byte and the
 * Sgroup; the editor is written by SketchMode.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

public class SgroupSM extends SketchMode {

    private static final long serialVersionUID = 5435507500908348259L;

    private transient Sgroup sgroup;

    public SgroupSM(MolEditor e, Sgroup sg) {
        super(e);
        this.sgroup = sg;
    }

    /**
     * The copy takes the first Sgroup of a newly created molecule, so it never shares its Sgroup
     * with the source, and containedObjectEquals between the two therefore returns false.
     */
    public SgroupSM(SgroupSM so) {
        super(so);
        Molecule m = so.sgroup.createMolecule();
        this.sgroup = m.getSgroup(0);
    }

    @Override
    public boolean containedObjectEquals(SketchMode so) {
        // Compares the Sgroups by identity; null or any other mode type gives false.
        return so == null ? false : so instanceof SgroupSM ? ((SgroupSM) so).sgroup == this.sgroup: false;
    }

    @Override
    public Object clone() {
        return new SgroupSM(this);
    }

    @Override
    public Molecule getMol() {
        return this.sgroup.createMolecule();
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
      return true;
    }

    @Override
    public int buttonDown(boolean dbl, int flags) {
        return 0;
    }

    @Override
    public int buttonUp(int flags, boolean b) {
        return 0;
    }

    @Override
    public boolean pointerMove(int flags) {
        return false;
    }

    @Override
    public boolean pointerDrag(int flags) {
        return false;
    }

    @Override
    public boolean pointerCopyDrag(int flags) {
        return true;
    }

    // for serialization 

    private void writeObject(java.io.ObjectOutputStream oos)
    throws java.io.IOException {
        oos.writeByte(0); // version
        oos.writeObject(sgroup);
    }

    private void readObject(java.io.ObjectInputStream ois)
    throws ClassNotFoundException, java.io.IOException {
        int version = ois.readByte();
        // A version above 0 is rejected before the Sgroup is read.
        if (version > 0) {
            throw new java.io.IOException(
                "Cannot deserialize sketcher object with future version (" + version + ")"
            );
        }
        sgroup = (Sgroup)ois.readObject();
    }
}
