/*
 * Holds a flat polygon, stored as an ordered list of vertices, and draws it as an unlit closed
 * outline plus a translucent triangle fan around the first vertex. A polygon is built with
 * beginSlab, addVertex calls and endSlab, or with one of the set methods that wrap that sequence;
 * endSlab computes one normal per fan triangle and the bounding box. Drawing happens only in the
 * transparent pass. translate, rotate and resize edit the vertex arrays in place or replace them,
 * and rotate recomputes the normals.
 */
package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

import java.util.ArrayList;

import javax.media.opengl.GL;

public class SlabComponent extends GraphicComponent {

    ArrayList vertices = new ArrayList();
    ArrayList normals = new ArrayList();
    /**
     * Alpha of the filled fan, kept within 0 to 1 by setTransparency; the outline ignores it.
     */
    float transparency = 0.5f;

    public SlabComponent() {
    }

    public SlabComponent(float[] vertices) {
        set(vertices);
    }

    public SlabComponent(float[][] vertices) {
        set(vertices);
    }

    public SlabComponent(int[] vertices) {
        set(vertices);
    }

    public void onRemoveGraphicComponent() {
        vertices.clear();
        normals.clear();
    }

    public void beginSlab() {
        vertices.clear();
        normals.clear();
        boundingBox.clear();
    }

    /**
     * Must follow the vertex additions, since it derives the normals and box from the current
     * list; setNormals appends, so beginSlab has to clear the list first.
     */
    public void endSlab() {
        setNormals();
        setBoundingBox();
    }

    public void addVertex(float x, float y, float z) {
        float[] v = new float[3];
        v[0] = x; v[1] = y; v[2] = z;
        vertices.add(v);
    }

    /**
     * Each row array is stored as is, not copied, so translate later changes the caller's arrays
     * too.
     */
    public void set(float[][] v) {
        beginSlab();
        vertices = new ArrayList(v.length);
        for (int i = 0; i < v.length; i++) {
            vertices.add(v[i]);
        }
        endSlab();
    }

    /**
     * Reads x, y, z triples; a length that is not a multiple of 3 throws
     * ArrayIndexOutOfBoundsException, for example length 7 fails when it reads index 7.
     */
    public void set(float[] v) {
        beginSlab();
        for (int i = 0; i < v.length; i += 3) {
            addVertex(v[i], v[i+1], v[i+2]);
        }
        endSlab();
    }

    /**
     * Each int is a GeomCalc vector handle whose coordinates are copied into a new float array.
     */
    public void set(int[] v) {
        beginSlab();
        vertices = new ArrayList(v.length);
        for (int i = 0; i < v.length; i++) {
            vertices.add(GeomCalc.getFloatVector(v[i]));
        }
        endSlab();
    }

    // one normal per triangle of the fan spanned around the first vertex
    private void setNormals() {
        int gv1 = GeomCalc.newVector();
        int gv2 = GeomCalc.newVector();
        for (int i = 0; i < vertices.size()-2; i++) {
            GeomCalc.setVector(gv1, (float[])vertices.get(i+2));
            GeomCalc.decrease(gv1, (float[])vertices.get(i+1));
            GeomCalc.setVector(gv2, (float[])vertices.get(0));
            GeomCalc.decrease(gv2, (float[])vertices.get(i+1));
            int c = GeomCalc.cross(gv1, gv2);
            normals.add(GeomCalc.getFloatVector(c));
            GeomCalc.deleteVector(c);
        }
        GeomCalc.deleteVector(gv1);
        GeomCalc.deleteVector(gv2);
    }

    public void setTransparency(float f) {
        if (f>=0.0f && f<=1.0f) {
            transparency = f;
        }
    }

    /**
     * Reports a transparent part whenever the slab is visible, so the renderer calls
     * drawTransparentPart; draw is left empty.
     */
    public boolean hasTransparentPart() {
        return visible;
    }

    public void draw() {
    }

    public void drawTransparentPart() {
        if (!visible) {
            return;
        }
        drawSlab();
    }

    private void drawSlab() {
        if (vertices == null || vertices.size() == 0) {
            return;
        }
        gl.glEnable(GL.GL_BLEND);
        if (isSelected()) {
            gl.glColor3bv(Colors.selected, 0);
        }
        else {
            glColor();
        }
        gl.glDisable(GL.GL_LIGHTING);
        gl.glBegin(GL.GL_LINE_STRIP);
        for (int i = 0; i < vertices.size(); i++) {
            gl.glVertex3fv((float[])vertices.get(i), 0);
        }
        // Repeating the first vertex closes the line strip into a loop.
        gl.glVertex3fv((float[])vertices.get(0), 0);
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);

        // With no normals there are fewer than three vertices, so only the outline is drawn.
        if (normals == null || normals.size() == 0) {
            return;
        }
        gl.glDisable(GL.GL_CULL_FACE);
		gl.glColor4f(color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f, transparency);
        // Depth writes are off while the translucent fan is drawn, so it does not hide geometry
        // drawn after it; face culling is off so both sides show.
        gl.glDepthMask(false);
        gl.glBegin(GL.GL_TRIANGLE_FAN);
        gl.glNormal3fv((float[])normals.get(0), 0);
        gl.glVertex3fv((float[])vertices.get(0), 0);
        gl.glVertex3fv((float[])vertices.get(1), 0);
        gl.glVertex3fv((float[])vertices.get(2), 0);
        // Normal i is paired with vertex i+2, the vertex that completes fan triangle i.
        for (int i = 1; i < normals.size(); i++) {
            gl.glNormal3fv((float[])normals.get(i), 0);
            gl.glVertex3fv((float[])vertices.get(i+2), 0);
        }
        gl.glEnd();
        gl.glDepthMask(true);
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_CULL_FACE);        
    }

    private void setBoundingBox() {
        for (int i = 0; i < vertices.size(); i++) {
            float[] vi = (float[])vertices.get(i);
            boundingBox.setWithCondition(vi[0], vi[1], vi[2]);
        }
        boundingBox.ready();
    }

    public boolean isControllable(String type) {
        return active;
    }

    public void translate(float[] v) {
        for (int i = 0; i < vertices.size(); i++) {
            float[] vi = (float[])vertices.get(i);
            for (int j = 0; j < 3; j++) {
                vi[j] += v[j];
            }
        }
        super.translate(v);
    }

    /**
     * Vertices are rotated in place, and the normals are cleared and rebuilt because their
     * directions change.
     */
    public void rotate(float[] v, float[] center) {
        for (int i = 0; i < vertices.size(); i++) {
            rotate((float[])vertices.get(i), v, center);
        }
        normals.clear();
        setNormals();
    }

    /**
     * Uses only the first non-zero axis delta, scaling by 1 + d/20 about the bounding centre; x =
     * 2 gives 1.1 (10% larger), and d = -20 collapses every vertex onto the centre.
     */
    public void resize(double x, double y, double z) {
        float f = 1;
        if (x != 0) {
            f += (float)x/20;
        }
        else if (y != 0) {
            f += (float)y/20;
        }        
        else if (z != 0) {
            f += (float)z/20;
        }
        int v0 = GeomCalc.newVector();
        for (int i = 0; i < vertices.size(); i++) {
            GeomCalc.setVector(v0, (float[])vertices.get(i));
            GeomCalc.decrease(v0, boundingBox.getBoundingCenter());
            GeomCalc.scale(v0, f);
            GeomCalc.increase(v0, boundingBox.getBoundingCenter());
            // Replaces each vertex with a new array, so arrays supplied through set(float[][]) are
            // no longer shared after a resize.
            vertices.set(i, GeomCalc.getFloatVector(v0));
        }
        GeomCalc.deleteVector(v0);
    }

}
