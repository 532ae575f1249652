package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;

/**
 * The object (atom, bond, atom pair, S-group or graphical object) under the
 * mouse pointer in the editor.
 */
public interface PointedObject {

    /**
     * Highlights the pointed object.
     * @param g the graphics to paint on
     * @param so the current sketch mode
     * @param j the join of the floating piece, or {@code null}
     * @param piece the floating piece, or {@code null}
     * @param med the editor
     * @return the join still to be highlighted, or {@code null} if this
     *         highlight replaced it
     */
    MolJoin highlightMe(Graphics2D g, SketchMode so, MolJoin j,
                        MoleculeGraph piece, MolEditor med);

    /**
     * The pointed atom, bond, S-group or object.
     * @return the contained object
     */
    Object getContainedObject();

    /**
     * The position of the pointed object.
     * @return the position as a point
     */
    MPoint getContainedObjectMPointerPos();
}
