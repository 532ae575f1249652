/*
 * Draws a movable arrow, a cylinder shaft topped by a cone, anchored at a point and pointing along
 * a direction held as a GeomCalc vector handle. Rendering is lazy and uses two OpenGL display
 * lists: a geometry list built from length, radius and precision, and a placement list that sets
 * the draw mode and colour, moves to the anchor, turns +Z onto the direction and calls the
 * geometry list. Setters and transforms only raise the two dirty flags. draw or
 * drawTransparentPart allocates the list ids on first use and recompiles whatever is dirty before
 * drawing.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.util.GeomCalc;
import beldetia.util.ArrayTools;

import java.awt.Color;

import javax.media.opengl.GL;

public class PharmacophoreArrow extends GraphicComponent implements UsableObject {
    /**
     * Slice counts passed to the cylinder and cone for quality levels high (3), medium (2) and low
     * (1).
     */
    private static final double DEFAULT_RADIUS = 0.1;
    private static final double DEFAULT_LENGTH = 1.0;
    private static final int DEFAULT_H_PRECISION = 30;
    private static final int DEFAULT_M_PRECISION = 20;
    private static final int DEFAULT_L_PRECISION = 14;

    /**
     * getDrawType indexes DRAW_TYPES with drawType directly, so each value must equal its position
     * in DRAW_TYPES and DRAW_TYPE_VALUES.
     */
    private static final int DRAW_TYPE_FILLED = 0;
    private static final int DRAW_TYPE_TRANSPARENT = 1;
    private static final int DRAW_TYPE_WIRE = 2;
    public static final String[] DRAW_TYPES = {"Solid", "Transparent", "Mesh"};
    private static final int[] DRAW_TYPE_VALUES = {DRAW_TYPE_FILLED, DRAW_TYPE_TRANSPARENT, DRAW_TYPE_WIRE};

    /**
     * Used with glColor4b, where byte 127 maps to full intensity, so this gives full red and green
     * with no blue when the arrow is not active.
     */
    private byte[] color = new byte[] {127, 127, 0}; 
    
    /**
     * Returned by getColor; GL drawing uses the byte array above instead.
     */
    private Color awtColor = Color.YELLOW;
    
    private double x = 0.0, y = 0.0, z = 0.0;
    /**
     * Handle into GeomCalc's vector store, not a coordinate; it is released in
     * onRemoveGraphicComponent.
     */
    private int vector;
    private double radius = DEFAULT_RADIUS;
    private double length = DEFAULT_LENGTH;
    private boolean highlighted = false;
    private boolean initialized = false;
    private int precision = DEFAULT_M_PRECISION;

    private Cylinder arrowHead;
    private Cylinder arrow;

    /**
     * GL display list ids stay -1 until setListIndices runs on the first draw.
     */
    private int displayList = -1;
    private int arrowDisplayList = -1;
    private int arrowList = -1;
    private int arrowHeadList = -1;

    /**
     * The placement list must be rebuilt after changes to position, direction, selection or draw
     * type; the geometry list after changes to length, radius or precision.
     */
    private boolean needRecreateDisplayList = true;
    private boolean needRecreateArrow = true;

    public PharmacophoreArrow() {
        super();
        this.drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public PharmacophoreArrow(ComponentElement ce) {
        super();
        float[] c = new float[3];
        ce.getCoordinates(c);
        x = c[0]; y = c[1]; z = c[2];
        vector = GeomCalc.newVector(0, 1, 0);
        this.drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public PharmacophoreArrow(double x, double y, double z) {
        super();
        this.x = x; this.y = y; this.z = z;
        vector = GeomCalc.newVector(0, 1, 0);
        this.drawType = DRAW_TYPE_FILLED;
        modifiesOrigin = false;
    }

    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        GeomCalc.deleteVector(vector);
    }

    /**
     * Also resets the direction to +Y through a new vector handle, so any earlier rotation is
     * dropped.
     */
    public void setPosition(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        vector = GeomCalc.newVector(0, 1, 0);
        needRecreateDisplayList = true;
    }

    public void getCoordinates(ComponentElement item, float[] c) {
        c[0] = (float) x; c[1] = (float) y; c[2] = (float) z; 
    }

    public String getDescription() {
        return "Pharmacophore arrow";
    }

    public String getName() {
        return "Pharmacophore arrow";
    }

    public String toString() {
        return getName();
    }

    public double getRadius() { return this.radius; }

    public void setRadius(double r) {
        radius = r;
        needRecreateArrow = true;
    }

    public Color getColor() {
        return awtColor;
    }
    
    public void select() {
        super.select();
        needRecreateDisplayList = true;
    }

    public void unSelect() {
        super.unSelect();
        needRecreateDisplayList = true;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public void setHighlighted(boolean flag) {
        this.highlighted = flag;
    }

    /**
     * Only the anchor moves, so the geometry list stays valid and just the placement list is
     * marked.
     */
    public void translate(float[] v) {
        x += v[0]; y += v[1]; z += v[2];
        needRecreateDisplayList = true;
        super.translate(v);
    }

    /**
     * Each component of v is an angle about X, Y and Z, applied in that order; GeomCalc receives
     * the sine and cosine of half of each angle. The anchor x, y, z does not change.
     */
    public void rotate(float[] v, float[] center) {
        GeomCalc.rotateX(vector, Math.sin(v[0] * 0.5), Math.cos(v[0] * 0.5)); 
        GeomCalc.rotateY(vector, Math.sin(v[1] * 0.5), Math.cos(v[1] * 0.5)); 
        GeomCalc.rotateZ(vector, Math.sin(v[2] * 0.5), Math.cos(v[2] * 0.5)); 
        needRecreateDisplayList = true;
        notifyCoordinateChange();
    }

    /**
     * Steps are scaled down by 10. Example: length 1.0 and resize(0, 5, 0) gives y = 0.5, and 1.5
     * lies in (0.1, 10), so length becomes 1.5. A step that would leave the range is skipped
     * entirely, not clamped. A pure z step changes only length, while x and y change radius and
     * length together.
     */
    public void resize(double x, double y, double z) {
        x /= 10; y /= 10; z /= 10;
        if (x == 0 && y == 0) {
            if (z != 0) {
                if (length + z > 0.1 && length + z < 10)
                    length += z;
                needRecreateArrow = true;
            }
        } else {
            if (length + y > 0.1 && length + y < 10)
                length += y;
            if (radius + x > 0.1 && radius + x < 1)
                radius += x;
            needRecreateArrow = true;
        }
    }

    public boolean isControllable(String type) {
        if (!active) { return false; }
        return true;
    }

    /**
     * Solid arrows are drawn by draw; the transparent and mesh modes go through this part.
     */
    public boolean hasTransparentPart() {
        return drawType != DRAW_TYPE_FILLED;
    }

    public void drawTransparentPart() {
        if(!visible)return;
        if (!initialized) {
            initDraw();
            initialized = true;
        }
        generateNecessaryDisplayLists();
        // White ambient and specular apply only while the list runs. Afterwards front and back are
        // set to gray with shininess 100, not back to their earlier values.
        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.whiteF, 0);
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF, 0);
            gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30);
        }
        gl.glCallList(displayList);
        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100);
        }
    }

    public void draw() {
        if (!(visible && drawType == DRAW_TYPE_FILLED)) { return; }
        if (!initialized) {
            initDraw();
            initialized = true;
        }
        generateNecessaryDisplayLists();
        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_AMBIENT, Colors.whiteF, 0);
            gl.glMaterialfv(GL.GL_FRONT, GL.GL_SPECULAR, Colors.whiteF, 0);
            gl.glMaterialf(GL.GL_FRONT, GL.GL_SHININESS, 30);
        }
        gl.glCallList(displayList);
        if (highlighted) {
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, Colors.grayF, 0);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, Colors.grayF, 0);
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, 100);
        }
    }

    /**
     * Needs a live gl context. glCallList inside a compiled list runs the callee's contents at
     * execution time, so the two lists can be rebuilt independently.
     */
    private void initDraw() {
        setListIndices();
        generateArrowList();
        needRecreateArrow = false;
        generateDisplayList();
        needRecreateDisplayList = false;
    }

    private void generateNecessaryDisplayLists() {
        if (needRecreateDisplayList) {
            generateDisplayList();
            needRecreateDisplayList = false;
        }
        if (needRecreateArrow) {
            generateArrowList();
            needRecreateArrow = false;
        }
    }

    private void setListIndices() {
        displayList = gl.glGenLists(1);
        arrowDisplayList = gl.glGenLists(1);
        arrowList = gl.glGenLists(1);
        arrowHeadList = gl.glGenLists(1);
    }

    /**
     * Whatever mode state the wire or transparent branch turns on is turned off again after the
     * arrow call, and face culling is always re-enabled at the end. Without that, the state would
     * leak into later drawing.
     */
    private void generateDisplayList() {
        gl.glNewList(displayList, GL.GL_COMPILE);
        gl.glDisable(GL.GL_CULL_FACE);

        gl.glPushMatrix();

        if (drawType == DRAW_TYPE_WIRE) {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glDisable(GL.GL_CULL_FACE);
            gl.glEnable(GL.GL_BLEND);
        } else if (drawType == DRAW_TYPE_TRANSPARENT) {
            gl.glDisable(GL.GL_CULL_FACE);
            // Disabling depth writes lets objects behind the translucent arrow still be drawn.
            gl.glEnable(GL.GL_BLEND);
            gl.glDepthMask(false);
        }

        // Active arrows take the shared selection colour. Alpha 63 is about half opacity, which
        // only shows when blending is enabled.
        if(active) {
            byte[] selColor = Colors.selected;
            gl.glColor4b(selColor[0], selColor[1], selColor[2], (byte)63);
        } else {
            gl.glColor4b(color[0], color[1], color[2], (byte)63);
        }

        gl.glTranslated(x, y, z);

        // The shaft is built along +Z. The axis (-y, x, 0) is Z cross v and the angle is acos(z),
        // which assumes v has unit length. Example: v = (0,1,0) gives 90° about (-1,0,0), turning
        // +Z onto +Y.
        double angle = Math.acos(GeomCalc.getZ(vector)) * 180 / Math.PI;
        gl.glRotated(angle, - GeomCalc.getY(vector), GeomCalc.getX(vector), 0);

        if(active) {
            byte[] selColor = Colors.selected;
            gl.glColor4b(selColor[0], selColor[1], selColor[2], (byte)63);
        } else {
            gl.glColor4b(color[0], color[1], color[2], (byte)63);
        }

        gl.glCallList(arrowDisplayList);

        if (drawType == DRAW_TYPE_WIRE) {
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glDisable(GL.GL_BLEND);
            gl.glEnable(GL.GL_CULL_FACE);
        } else if (drawType == DRAW_TYPE_TRANSPARENT) {
            gl.glEnable(GL.GL_CULL_FACE);
            gl.glDisable(GL.GL_BLEND);
            gl.glDepthMask(true);
        }

        gl.glPopMatrix();

        gl.glEnable(GL.GL_CULL_FACE);

        gl.glEndList();
    }

    /**
     * The cone's radius is 1.4 times the shaft radius.
     */
    private void generateArrowList() {
        arrow = Renderer.cylinders.getCylinder(precision, 1, radius); 
        arrow.generateRendererDisplayList(arrowList, gl);
        arrowHead = Renderer.cylinders.getCone(precision, radius * 1.4);
        arrowHead.generateRendererDisplayList(arrowHeadList, gl);

        gl.glNewList(arrowDisplayList, GL.GL_COMPILE);

        gl.glPushMatrix();
        // The shaft is stretched along Z to |length| and flipped for a negative length; push/pop
        // keeps the scale from affecting the head.
        gl.glScaled(1, 1, Math.abs(length));
        if (length < 0.0) gl.glRotated(180.0, 1.0, 0.0, 0.0);
        gl.glCallList(arrowList);
        gl.glPopMatrix();
        // The head sits at the tip and is scaled along Z to one fifth of length. These transforms
        // are not undone here; the push/pop in generateDisplayList contains them.
        gl.glTranslated(0.0, 0.0, length);
        if (length < 0.0) gl.glRotated(180.0, 1.0, 0.0, 0.0);
        gl.glScaled(1, 1, length * 0.2);
        gl.glCallList(arrowHeadList);

        gl.glEndList();
    }

    /**
     * Moves the anchor into eye space with the modelview matrix and records its Z for a visible
     * pick. The temporary vector is freed afterwards.
     */
    protected void pickObject(int offset, double[] maxZ, float[] modelview) {
        int aIdx = GeomCalc.newVector((float)x, (float)y, (float)z);
        GeomCalc.multVectorWithMatrix(aIdx, modelview); 
        pickedItem = new ComponentElement(this, 1, selectBuf.get(offset));
        if (isVisible(pickedItem)) {
            maxZ[0] = GeomCalc.getZ(aIdx);
        }
        GeomCalc.deleteVector(aIdx);
    }

    /**
     * Names not found in DRAW_TYPES leave the draw type unchanged.
     */
    public void setDrawType(String type) {
        int id = ArrayTools.indexInArray(DRAW_TYPES, type);
        if (id != -1) {
            drawType = DRAW_TYPE_VALUES[id];
            needRecreateDisplayList = true;
        }
    }

    public String getDrawType() {
        return DRAW_TYPES[drawType];
    }

    /**
     * Maps quality names, ignoring case, to levels 1 to 3. Unknown names and the current level
     * cause no change.
     */
    public void setRenderingQuality(String quality) {
        if (quality.equalsIgnoreCase("medium") && renderingQuality != 2) {
            setRenderingQuality(2);
        } else if (quality.equalsIgnoreCase("high") && renderingQuality != 3) {
            setRenderingQuality(3);
        } else if (quality.equalsIgnoreCase("low") && renderingQuality != 1) {
            setRenderingQuality(1);
        }
    }

    /**
     * A level outside 1 to 3 is stored and forces a rebuild but keeps the current precision.
     */
    public void setRenderingQuality(int quality) {
        if (renderingQuality == quality) return;
        renderingQuality = quality;
        if (quality == 3) {
            precision = DEFAULT_H_PRECISION;
        } else if (quality == 2) {
            precision = DEFAULT_M_PRECISION;
        } else if (quality == 1) {
            precision = DEFAULT_L_PRECISION;
        }
        needRecreateArrow = true;
    }

    /**
     * A generic "Quality" property is resent under the arrow's own name, so it is stored and
     * applied like the prefixed form. Other names without the prefix are ignored, and the prefix
     * test is case-sensitive.
     */
    public void setDrawProperty(String propertyName, String propertyValue) {
        if (propertyName.equals("Quality")) {
            setDrawProperty("PharmacophoreArrow.Quality", propertyValue);
            return;
        }
        if (!propertyName.startsWith("PharmacophoreArrow")) { return; }
        storeDrawProperty(propertyName, propertyValue);
        if (propertyName.equalsIgnoreCase("PharmacophoreArrow.DrawType")) {
            setDrawType(propertyValue);
        }
        if (propertyName.equalsIgnoreCase("PharmacophoreArrow.Quality")) {
            setRenderingQuality(propertyValue);
        }
    }

}
