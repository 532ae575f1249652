/*
 * Represents two atoms pointed at together, carrying weights that place the pointer position
 * between them. highlightMe draws the pair highlight when the sketch mode allows pointing to a
 * pair. For two mode classes it also paints an incipient bond between the atoms. The join always
 * comes back unchanged. getContainedObjectMPointerPos turns the pair and its weights into a
 * weighted atom-set point.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.Graphics2D;

public class AtomPairPO implements PointedObject {
    /**
     * Always holds exactly two atoms. The constructor copies the first two entries of the given
     * array and ignores any further ones.
     */
    private transient MolAtom[] atoms = new MolAtom[2];
    /**
     * Stored by reference and later passed as is to the pointer point.
     */
    private double[] weights;

    public AtomPairPO(MolAtom[] pair, double[] w) {
        atoms[0] = pair[0];
        atoms[1] = pair[1];
        weights = w;
    }

    public MolJoin highlightMe(Graphics2D g, SketchMode so, MolJoin j, 
                               MoleculeGraph piece, MolEditor med) {
        MolPainter painter = med.getPainter();
        if (so.canPointToAtomPair()) {
            double sr = med.getStickdst() * 1.54;
            painter.hilitAtomPair(atoms[0], atoms[1], sr, g);
        }
        if (so != null) {
            // The mode is matched by its fully qualified class name string, so a subclass of
            // either mode class does not trigger the incipient bond.
            String name = so.getClass().getName();
            if (name.equals("beldetia.marvin.sketch.modules.EFlowSM") ||
                name.equals("beldetia.marvin.sketch.modules.EFlow1SM")) {
                painter.paintIncipientBond(g, atoms, med.getDocument());
            }
        }
        return j;
    }

    public Object getContainedObject() {
        return atoms;
    }

    public MPoint getContainedObjectMPointerPos() {
        MAtomSetPoint p = new MAtomSetPoint(atoms);
        // The weights decide where between the two atoms the point lies. With null weights the
        // point gets whatever MAtomSetPoint does by default.
        p.setWeights(weights);
        return p;
    }
}
