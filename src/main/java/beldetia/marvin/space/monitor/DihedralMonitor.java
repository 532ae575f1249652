/*
 * Measures and draws the dihedral angle of four selected items, and for molecule atoms attaches a
 * DihedralControl that receives the component and the indices of items 1 and 2. The first select
 * builds the control through setControl, which runs correctElements first; that check assigns mc
 * as a side effect, so getComponent only returns a useful value afterwards. Later selections flip
 * the control, which moves the drawn direction circle towards the other bond atom, and the control
 * also supplies the monitor color. Vector math uses GeomCalc int handles, which are released with
 * deleteVector after use.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

/**
 * A measurement monitor to check dihedral angles of four selected items in 3D.
 */
public class DihedralMonitor extends MeasurementMonitor {

    /**
     * Radius, in world units, of the direction circle drawn around the central bond; drawCircle
     * and drawArc read it through radius.
     */
    private final static double DEFAULT_RADIUS = 0.5;

    private final static int ITEM_COUNT = 4;

    /**
     * Stays null until select passes the checks in setControl, and goes back to null on unSelect
     * or a failed check; every use tests for null first.
     */
    protected DihedralControl control = null;

    /**
     * Set only as a side effect of correctType during correctElements; a failing check leaves the
     * previous value in place.
     */
    private MoleculeComponent mc = null;


    private double radius = DEFAULT_RADIUS;

    public DihedralMonitor() {
        // Unit suffix for the angle: the degree sign.
        measure = "\u00B0";
    }

    @Override
    public int maximumItemCount() {
        return ITEM_COUNT;
    }


    public void getCoordinates(float[] c) {
        // When isFull() is true, writes the midpoint of items 1 and 2, the central bond, into
        // c[0..2]; otherwise c is left as it was.
        if (isFull()) {
            int h = GeomCalc.half(selectedItemCoordinates[1],selectedItemCoordinates[2]);
            c[0] = GeomCalc.getX(h);
            c[1] = GeomCalc.getY(h);
            c[2] = GeomCalc.getZ(h);
            GeomCalc.deleteVector(h);
        }
    }

    public void select() {
        // The first call activates the monitor and tries to build a control; any later call while
        // active flips the existing control instead.
        if (!active) {
            active = true;
            setControl(new DihedralControl(this));
        } else if (control != null){
            control.flip();

        }
    }

    public void unSelect() {
        super.unSelect();
        // Dropping the control means the next activation through select builds a fresh one.
        control = null;
    }

    public GraphicComponent getComponent(){
        return mc;
    }

    public void setControl(DihedralControl control) {
        this.control = control;
        // correctElements must run before getComponent, because it is what assigns mc. On failure
        // the control is discarded, so control(int) does nothing and getMonitorColor falls back to
        // the inherited color.
        if (correctElements()) {
            this.control.setComponent(getComponent());
            this.control.setAtoms(selectedItems[1].getElementIndex(), selectedItems[2].getElementIndex());
        } else {
            this.control = null;
        }
    }

    public void control(int v) {
        // Input is ignored while no control exists.
        if (control != null) {
            control.control(v);
        }
    }


    public double measurement() {
        // Any cached value other than -1 is returned as is; otherwise the signed angle over the
        // four items is computed once and stored.
        if(measurement!=-1)return measurement;
        measurement = GeomCalc.dihedral(
               selectedItemCoordinates[0], selectedItemCoordinates[1], selectedItemCoordinates[2], selectedItemCoordinates[3]);
        return measurement;
    }

    public void draw() {

        // Returns before touching GL state when the monitor is hidden or any selected item is
        // invisible.
        if(!visible || hasInvisibleItem())return;

        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);

        // helper polyline through the midpoints of the neighbouring bonds

        int v1 = GeomCalc.sub(this.selectedItemCoordinates[0], this.selectedItemCoordinates[1]);
        // v1 and v2 become half the bonds from item 1 to items 0 and 2, and their sum moved to
        // item 1 gives apex1. Example: item 1 at the origin, item 0 at (2,0,0) and item 2 at
        // (0,2,0) give v1 (1,0,0), v2 (0,1,0) and apex1 (1,1,0).
        GeomCalc.scale(v1, 0.5f);
        int v2 = GeomCalc.sub(this.selectedItemCoordinates[2], this.selectedItemCoordinates[1]);
        GeomCalc.scale(v2, 0.5f);

        int apex1 = GeomCalc.add(v1, v2);
        GeomCalc.increase(apex1, this.selectedItemCoordinates[1]);

        // The same construction around item 2 gives apex2 from the half-bonds towards items 1 and
        // 3.
        int v3 = GeomCalc.sub(this.selectedItemCoordinates[1], this.selectedItemCoordinates[2]);
        GeomCalc.scale(v3, 0.5f);
        int v4 = GeomCalc.sub(this.selectedItemCoordinates[3], this.selectedItemCoordinates[2]);
        GeomCalc.scale(v4, 0.5f);
        int apex2 = GeomCalc.add(v3, v4);

        GeomCalc.increase(apex2, this.selectedItemCoordinates[2]);

        // Turns the offsets into the bond midpoints themselves; v3 stays an offset because the
        // midpoint of bond 1–2 is already held in v2.
        GeomCalc.increase(v1, this.selectedItemCoordinates[1]);
        GeomCalc.increase(v2, this.selectedItemCoordinates[1]);
        GeomCalc.increase(v4, this.selectedItemCoordinates[2]);
        
        
        // The path through the four items is dashed; each line is drawn wide in black, then
        // narrower in the monitor color, which leaves a black outline.
        gl.glEnable(GL.GL_LINE_STIPPLE);
        gl.glLineStipple(1, (short)0xF0F0);

        gl.glLineWidth(4);
        gl.glColor3bv(Colors.black, 0);
        gl.glBegin(GL.GL_LINE_STRIP);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[3]), 0);
        gl.glEnd();
        gl.glLineWidth(2);
        gl.glColor3bv(getMonitorColor(), 0);
        gl.glBegin(GL.GL_LINE_STRIP);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[3]), 0);
        gl.glEnd();

        gl.glDisable(GL.GL_LINE_STIPPLE);

        // The solid helper polyline runs from the midpoint of bond 0–1 through apex1, the midpoint
        // of bond 1–2 and apex2 to the midpoint of bond 2–3.
        gl.glLineWidth(4);
        gl.glColor3bv(Colors.black, 0);
        gl.glBegin(GL.GL_LINE_STRIP);
        gl.glVertex3fv(GeomCalc.getVector(v1), 0);
        gl.glVertex3fv(GeomCalc.getVector(apex1), 0);
        gl.glVertex3fv(GeomCalc.getVector(v2), 0);
        gl.glVertex3fv(GeomCalc.getVector(apex2), 0);
        gl.glVertex3fv(GeomCalc.getVector(v4), 0);
        gl.glEnd();
        gl.glLineWidth(2);
        gl.glColor3bv(getMonitorColor(), 0);
        gl.glBegin(GL.GL_LINE_STRIP);
        gl.glVertex3fv(GeomCalc.getVector(v1), 0);
        gl.glVertex3fv(GeomCalc.getVector(apex1), 0);
        gl.glVertex3fv(GeomCalc.getVector(v2), 0);
        gl.glVertex3fv(GeomCalc.getVector(apex2), 0);
        gl.glVertex3fv(GeomCalc.getVector(v4), 0);
        gl.glEnd();

        // All six handles are released only after the last vertex call that reads them.
        GeomCalc.deleteVector(v1);
        GeomCalc.deleteVector(v2);
        GeomCalc.deleteVector(v3);
        GeomCalc.deleteVector(v4);
        GeomCalc.deleteVector(apex1);
        GeomCalc.deleteVector(apex2);

        // The direction circle gets the same outline-then-color double pass.
        gl.glLineWidth(4);
        gl.glColor3bv(Colors.black, 0);
        drawCircle(selectedItemCoordinates[0], selectedItemCoordinates[1],
                    selectedItemCoordinates[2], selectedItemCoordinates[3]);
        gl.glLineWidth(2);
        gl.glColor3bv(getMonitorColor(), 0);
        drawCircle(selectedItemCoordinates[0], selectedItemCoordinates[1],
                    selectedItemCoordinates[2], selectedItemCoordinates[3]);

        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);

    }
    
    
    
    /**
     * While a control exists, its color overrides the inherited monitor color.
     */
    protected byte[] getMonitorColor() {
        if(control!=null) {
            return control.getColor();
        }
        return super.getMonitorColor();
    }

    private void drawCircle(int atom1, int atom2, int atom3, int atom4) {
        // n is the unit axis from atom2 to atom3, and c is the bond midpoint.
        int n = GeomCalc.sub(atom3, atom2);
        GeomCalc.normalize(n);


        int c = GeomCalc.half(atom2, atom3);

        gl.glPushMatrix();

        // Without a control the circle sits at the midpoint. With one, it moves a third of the way
        // from the midpoint towards atom3 when flipped, and towards atom2 otherwise. Example:
        // atom2 (0,0,0) and atom3 (3,0,0) give c (1.5,0,0) and, when flipped, d about (1.995,0,0).
        if (control == null) {
            gl.glTranslated(GeomCalc.getX(c), GeomCalc.getY(c), GeomCalc.getZ(c));
        } else {
            int d;
            if(control.flipped) {
                d = GeomCalc.sub(atom3, c);
                
            } else {
                d = GeomCalc.sub(atom2, c);
            }
            GeomCalc.scale(d, 0.33f);
            GeomCalc.increase(d, c);
            gl.glTranslated(GeomCalc.getX(d), GeomCalc.getY(d), GeomCalc.getZ(d));
            GeomCalc.deleteVector(d);
        }




        // Maps the local z axis onto n: the angle is acos(n.z) and the axis (-n.y, n.x, 0) is z
        // cross n, so the circle lies in the plane normal to the bond.
        double angle = Math.acos(GeomCalc.getZ(n)) * 180 / Math.PI;
        gl.glRotated(angle, -GeomCalc.getY(n), GeomCalc.getX(n), 0);

        int circlePoints = 40;
        gl.glBegin(GL.GL_LINE_STRIP);
        // Draws a 270 degree arc of 41 points, starting at (radius,0) and ending at (0,-radius).
        for (int i = 0; i < circlePoints + 1; i++) {
            double anglei = 3 * Math.PI / 2 * i / circlePoints;
            gl.glVertex3d(radius * Math.cos(anglei), radius * Math.sin(anglei), 0);
        }
        gl.glEnd();


        // The arrowhead marks the sign of the cached measurement field: a negative value puts it
        // at the arc's end, and any other value at its start.
        if (measurement < 0) {
            gl.glBegin(GL.GL_LINE_STRIP);
            gl.glVertex3d(-0.07, -(radius - 0.07), 0);
            gl.glVertex3d(0, -radius, 0);
            gl.glVertex3d(-0.1, -(radius + 0.05), 0);
            gl.glEnd();

        } else {
            gl.glBegin(GL.GL_LINE_STRIP);
            gl.glVertex3d((radius - 0.07), 0.07, 0);
            gl.glVertex3d(radius, 0, 0);
            gl.glVertex3d(radius + 0.05, 0.1, 0);
            gl.glEnd();

        }

        gl.glPopMatrix();

        GeomCalc.deleteVector(n);
        GeomCalc.deleteVector(c);
    }


    /**
     * Draws a full circle of 41 points after moving the origin to from and turning the x axis
     * towards to.
     */
    private void drawArc(int anchor, int from, int to) {

        gl.glPushMatrix();
        glTransformXEToV(from, to);


        double arc = 2 * Math.PI;
        int circlePoints = 40;

        gl.glBegin(GL.GL_LINE_STRIP);
        for (int i = 0; i < circlePoints + 1; i++) {
            double anglei = arc * i / circlePoints;
            gl.glVertex3d(radius * Math.cos(anglei), radius * Math.sin(anglei), 0);
        }

        gl.glEnd();

        gl.glPopMatrix();

    }

    private void glTransformXEToV(int from, int to) {
        int directionVector = GeomCalc.sub(to, from);
        GeomCalc.normalize(directionVector);

        // acos of the x component gives the angle between the x axis and the unit direction d, and
        // (0, -d.z, d.y) is x cross d, so the rotation maps x onto d.
        double angle = Math.acos(GeomCalc.getX(directionVector)) * 180 / Math.PI;
        gl.glTranslated(GeomCalc.getX(from), GeomCalc.getY(from), GeomCalc.getZ(from));
        gl.glRotated(angle, 0, -GeomCalc.getZ(directionVector), GeomCalc.getY(directionVector));

        GeomCalc.deleteVector(directionVector);
    }

    private boolean correctElements() {
        // All four items must share one component, and items 1 and 2 must share item 0's part when
        // it is a macromolecule; correctType then checks item 0 and records mc.
        return selectedItems[0].getComponent() == selectedItems[1].getComponent() &&
                selectedItems[0].getComponent() == selectedItems[2].getComponent() &&
                selectedItems[0].getComponent() == selectedItems[3].getComponent() &&
                samePart() &&
                correctType(selectedItems[0]);
    }

    private boolean samePart() {
        if (!(selectedItems[0].getComponent() instanceof MacroMoleculeComponent)) {
            return true;
        }
        // The control rotates item 0's part about the axis atoms, items 1 and 2.
        for (int i = 1; i < 3; i++) {
            if (selectedItems[i].getComponentPartId() != selectedItems[0].getComponentPartId()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Accepts a MoleculeComponent, or a MacroMoleculeComponent whose visualizer for this item's
     * part is a MoleculeComponent, and sets mc in both cases; anything else returns false.
     */
    private boolean correctType(ComponentElement item) {
        if (item.getComponent() instanceof MoleculeComponent) {
            mc = ((MoleculeComponent) item.getComponent());
            return true;
        }
        if (item.getComponent() instanceof MacroMoleculeComponent) {
            MacroMoleculeComponent mmc = ((MacroMoleculeComponent) item.getComponent());
            MacroMoleculeComponent.MoleculeVisualizer mmv = mmc.getComponent(item.getComponentPartId());
            if (mmv instanceof MoleculeComponent) {
                mc = (MoleculeComponent) mmv;
                return true;
            }
        }
        return false;

    }


}
