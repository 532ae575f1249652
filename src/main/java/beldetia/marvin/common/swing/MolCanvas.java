package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Base of the components that paint molecules (the sketcher canvas and the
 * viewer cells). It knows the mouse navigation of the display: zooming,
 * rotating in the plane and in 3D by dragging, as set by the navigation
 * mode bits of the display options (8 zoom, 16 rotate in the plane, 24 rotate
 * in 3D, 32 zoom and rotate).
 */
public abstract class MolCanvas extends JComponent {
    private static final long serialVersionUID = 1L;

    /** Display option bits of the navigation mode. */
    private static final int NAVMODE_MASK = 0x38;

    /** Pointer pixels giving a rotation of one radian. */
    private static final double PIXELS_PER_RADIAN = 100.0;

    /** Pointer pixels giving a zoom by the factor e. */
    private static final double PIXELS_PER_ZOOM = 200.0;

    /** The pointer position at the last drag event. */
    protected int draggedPointerX;
    protected int draggedPointerY;

    /** The angle of the last 3D rotation step and the x, y components of its axis. */
    protected double dragPhi;
    protected double dragPhiX;
    protected double dragPhiY;

    /** The time of the last drag event. */
    private transient long dragWhen;

    /**
     * The painter of the molecule shown.
     * @return the painter
     */
    public abstract MolPainter getPainter();

    /**
     * The center of the rotations and zooms, in molecule coordinates as
     * transformed by the painter's rotation.
     * @return the center
     */
    public abstract DPoint3 calcTransformCenter();

    /**
     * The center of the transformations of a navigation mode.
     * @param nav the navigation mode
     * @return the center
     */
    protected DPoint3 calcTransformCenter(int nav) {
        return calcTransformCenter();
    }

    /**
     * The navigation mode from the display options of the painter: 0 (none,
     * editing or moving), 8, 16, 24 or 32.
     * @return the mode
     */
    protected int getNavMode() {
        MolPainter p = getPainter();
        return p == null ? 0 : p.getCommon().getDispopts() & NAVMODE_MASK;
    }

    /**
     * Starts a drag at a mouse press.
     * @param ev the mouse event
     */
    protected void initDrag(MouseEvent ev) {
        draggedPointerX = ev.getX();
        draggedPointerY = ev.getY();
        dragWhen = ev.getWhen();
        dragPhi = 0;
    }

    /**
     * The time elapsed since the previous drag event.
     * @param ev the current drag event
     * @return milliseconds
     */
    protected long getDragTime(MouseEvent ev) {
        long dt = ev.getWhen() - dragWhen;
        dragWhen = ev.getWhen();
        return dt;
    }

    /**
     * Zooms by a vertical drag (up enlarges), and on request rotates in the
     * plane by a horizontal drag.
     * @param ev the drag event
     * @param u receives the transformation
     * @param rotate whether to rotate too
     */
    protected void zoomRotate(MouseEvent ev, CTransform3D u, boolean rotate) {
        double dy = draggedPointerY - ev.getY();
        double dx = ev.getX() - draggedPointerX;
        if (rotate) {
            u.setRotation(0, 0, 1, -dx / PIXELS_PER_RADIAN);
        } else {
            u.setIdentity();
        }
        u.setScale(Math.exp(dy / PIXELS_PER_ZOOM));
    }

    /**
     * Rotates in the plane by the angle the pointer swept around the middle
     * of the component.
     * @param ev the drag event
     * @param u receives the transformation
     */
    protected void rotZ(MouseEvent ev, CTransform3D u) {
        Dimension d = getSize();
        double cx = d.width / 2.0;
        double cy = d.height / 2.0;
        double a0 = Math.atan2(cy - draggedPointerY, draggedPointerX - cx);
        double a1 = Math.atan2(cy - ev.getY(), ev.getX() - cx);
        u.setRotation(0, 0, 1, a1 - a0);
    }

    /**
     * Rotates in 3D around the axis in the screen plane perpendicular to the
     * drag, by an angle proportional to the drag length.
     * @param ev the drag event
     * @param u receives the transformation
     */
    protected void rot3D(MouseEvent ev, CTransform3D u) {
        double dx = ev.getX() - draggedPointerX;
        double dy = draggedPointerY - ev.getY();
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            dragPhi = 0;
            u.setIdentity();
            return;
        }
        dragPhi = len / PIXELS_PER_RADIAN;
        dragPhiX = -dy / len;
        dragPhiY = dx / len;
        u.setRotation(dragPhiX, dragPhiY, 0, dragPhi);
    }
}
