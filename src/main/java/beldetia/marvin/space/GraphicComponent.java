package beldetia.marvin.space;

import beldetia.marvin.util.GeomCalc;

import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * The abstract base class of component classes that represent 3D objects in the
 * view. The component encapsulated by a GraphicComponent instance is used as
 * a component of a graphic cell by using a GraphicCell instance as its container.
 *
 */
public abstract class GraphicComponent implements UsableObject {
    ///////////////////////////////////////////////////////////////////////////////
    public static final int RENDERING_QUALITY_LOW = 1;
    public static final int RENDERING_QUALITY_MEDIUM = 2;
    public static final int RENDERING_QUALITY_HIGH = 3;
    
    ///////////////////////////////////////////////////////////////////////////////
    protected static final int COMPONENT_TYPE_ENTIRE = 1;

    ///////////////////////////////////////////////////////////////////////////////
    protected GraphicCell graphicCell = null;

    protected UOID uoid;
    protected String name = getClass().getName();
    protected Color color = new Color(255,255,255);

    protected ArrayList associatedComponents = new ArrayList();
    
    protected GL gl = null;
    protected GLU glu = null;

    protected boolean visible = true;
    protected int renderingQuality = RENDERING_QUALITY_MEDIUM;
    
    protected int drawType;
    protected Properties drawProperties = new Properties();
    
    protected boolean modifiesOrigin = true;

    protected BoundingBox boundingBox = new BoundingBox();

    protected int rm = GeomCalc.newMatrix();
    protected int irm = GeomCalc.newMatrix();

    protected boolean active = false;

    /**
     * The buffer holds 4096 ints, matching the size passed to glSelectBuffer in locateObject.
     */
    IntBuffer selectBuf = BufferUtil.newIntBuffer(4096);

    protected ComponentElement pickedItem;
    protected int mousex, mousey;

    protected int motionMode = 1;

    //############################### class GraphicComponent ####################
    protected GraphicComponent() {
    }

    /**
     * The two matrices are freed here, so setRotateMatrix and projectVector must not be called
     * after removal.
     */
    public void onRemoveGraphicComponent() {
        GeomCalc.deleteMatrix(rm);
        GeomCalc.deleteMatrix(irm);
    }
    
    public void setProgressBar(ProgressBarInterface progressBar) {
    }
    
    /**
     * Returns the unique identifier of this instance.
     * @return the unique identifier
     */
    public UOID getId() {
        return uoid;
    }

    void setId(UOID id){
        uoid = id;
    }

    void setId(int cellIndex, int componentIndex) {
        uoid = new UOID(cellIndex, componentIndex);
    }


    /**
     * Returns whether this usable object is a graphic component.
     * @return <tt>true</tt>
     */
    public boolean isGraphicComponent() {
        return true;
    }

    /**
     * Returns the graphic component part of this type of usable object.
     * @return the object itself
     */
    public GraphicComponent getGraphicComponent() {
        return this;
    }

    /**
     * Returns the name of this component.
     * @return the name
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Sets the name of this component.
     * @param n the new name
     */
    public void setName(String n) {
        name = n;
    }

    /**
     * Returns the color of this component.
     * @return a Color instance that is the current color of this component
     */
    public Color getColor() {
        return color;
    }

    /**
     * Sets the color of this component.
     * @param c the new color
     */
    public void setColor(Color c) {
        color = c;
    }

    /**
     * Sets the color of this component to an RGB color as specified by three
     * integer values.
     * @param r the contribution of the red part of the color, as an integer
     * between 0 and 255, inclusive
     * @param g the contribution of the green part of the color, as an integer
     * between 0 and 255, inclusive
     * @param b the contribution of the blue part of the color, as an integer
     * between 0 and 255, inclusive
     */
    public void setColor(int r, int g, int b) {
        // java.awt.Color throws IllegalArgumentException for a channel outside 0 to 255.
        color = new Color(r,g,b);
    }

    /**
     * Sets the color of this component to an RGB color as specified by three
     * float values.
     * @param r the contribution of the red part of the color, as a float
     * between 0 and 1, inclusive
     * @param g the contribution of the green part of the color, as a float
     * between 0 and 1, inclusive
     * @param b the contribution of the blue part of the color, as a float
     * between 0 and 1, inclusive
     */
    public void setColor(float r, float g, float b) {
        // java.awt.Color throws IllegalArgumentException for a channel outside 0.0 to 1.0.
        color = new Color(r,g,b);
    }

    /**
     * Returns the cell into which this component is loaded.
     * @return the graphic cell
     */
    public GraphicCell getCell() {
        return graphicCell;
    }

    void setCell(GraphicCell cell) {
        graphicCell = cell;
    }

    public Iterator getAssociatedComponents() {
        return associatedComponents.iterator();
    }

    public void associate(GraphicComponent gc) {
        // A component is added at most once, so it receives each notification only once.
        if (!associatedComponents.contains(gc)) {
            associatedComponents.add(gc);
        }
    }

    public void removeAssociation(GraphicComponent gc) {
        if (associatedComponents.contains(gc)) {
            associatedComponents.remove(gc);
        }
    }

    public void receiveNotificationOnSelection(GraphicComponent gc) {
    }

    public void receiveNotificationOnUnSelection(GraphicComponent gc) {
    }

    public void receiveNotificationOnVisibility(GraphicComponent gc) {
    }

    public void receiveNotificationOnInvisibility(GraphicComponent gc) {
    }
    
    public void receiveNotificationOnCoordinateChange(GraphicComponent gc) {
    }

    public void notifySelection() {
        // The associations are iterated with a fail-fast ArrayList iterator. A receiver that
        // associates or removes components during the callback causes a
        // ConcurrentModificationException.
        Iterator i = associatedComponents.iterator();
        while (i.hasNext()) {
            ((GraphicComponent)i.next()).receiveNotificationOnSelection(this);
        }
    }

    public void notifyUnSelection() {
        Iterator i = associatedComponents.iterator();
        while (i.hasNext()) {
            ((GraphicComponent)i.next()).receiveNotificationOnUnSelection(this);
        }
    }

    public void notifyVisibility() {
        Iterator i = associatedComponents.iterator();
        while (i.hasNext()) {
            ((GraphicComponent)i.next()).receiveNotificationOnVisibility(this);
        }
    }

    public void notifyInvisibility() {
        Iterator i = associatedComponents.iterator();
        while (i.hasNext()) {
            ((GraphicComponent)i.next()).receiveNotificationOnInvisibility(this);
        }
    }

    public void notifyCoordinateChange() {
        Iterator i = associatedComponents.iterator();
        while (i.hasNext()) {
            ((GraphicComponent)i.next()).receiveNotificationOnCoordinateChange(this);
        }
    }

    public void setMotionMode(int mode) {
        motionMode = mode;
    }

    /**
     * Assigns a concrete implementation of the GL and GLU interfaces to this
     * component to enable it to generate graphics.
     * @param gl the GL implementation
     * @param glu the GLU implementation
     */
    public void setGL(GL gl, GLU glu) {
        this.gl = gl;
        this.glu = glu;
    }
    
    /**
     * Specifies the desired quality level of graphics rendering for this
     * component. The actual rendering algorithms are not changed by this 
     * method, except in implementations where this is explicitly said to 
     * happen. A component may or may not provide support for this feature. 
     * Different components may implement different sets of quality levels. 
     * The level values specified by this class are meant to serve as 
     * suggestions for a reasonable range of algorithms to implement.

     * The speed of graphics rendering does not depend on quality only but 
     * also on the performance of the hardware acceleration. If this service 
     * is not supported by the actual hardware environment then it may not 
     * have any direct effect on performance at all.
     *
     * If a component does not provide support for this feature then this 
     * method has no effect.
     *
     * @param quality an integer specifying the desired quality level
     */
    public void setRenderingQuality(int quality) {
        renderingQuality = quality;
    }

    protected void storeDrawProperty(String propertyName, String propertyValue) {
            drawProperties.setProperty(propertyName,propertyValue);
    }

    /**
     * Sets the draw property having the specified name to the specified value.
     * Each GraphicComponent implementation has different draw properties.
     * The default implementation does nothing.
     *
     * @param propertyName the name of the draw property
     * @param propertyValue the desired value of the draw property
     */
    public void setDrawProperty(String propertyName, String propertyValue)
                throws Exception {
    }

    /**
     * Gets the draw property having the specified name. GraphicComponent implementations
     * have different draw properties.
     *
     * @param propertyName Name of the draw property
     * @return the value of the draw property
     */
    public String getDrawProperty(String propertyName) {
        return drawProperties.getProperty(propertyName);
    }

    /**
     * Gets a list of properties that details how the component is drawn at
     * present. GraphicComponent implementations can have different draw properties.
     *
     * @return a Properties instance that represents the properties
     */
    public Properties getDrawProperties() {
        return drawProperties;
    }

    /**
     * Sets the draw properties of this component to the values specified by the
     * specified list of properties. The list of properties are assigned one-by
     * one using the setDrawProperty method.
     *
     * @param drawProperties a Properties instance that represents
     * a list of drawing attributes of the component
     * @see setDrawProperty
     */
    public void setDrawProperties(Properties drawProperties) throws Exception {
        // Existing properties are cleared before each new value goes through setDrawProperty. The
        // base setDrawProperty stores nothing, so afterwards the set stays empty unless a subclass
        // stores values with storeDrawProperty.
        this.drawProperties.clear();
        addDrawProperties(drawProperties);
    }
    
  public void addDrawProperties(Properties drawProperties) throws Exception {
        Enumeration e = drawProperties.propertyNames();
        
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();

            // Keys are read with propertyNames, so defaults of the given Properties are included.
            // Subclass exceptions stop the loop partway, leaving earlier keys applied.
            this.setDrawProperty(key, drawProperties.getProperty(key));
        }
    }
    
    /**
     * Sets the rotation matrix for algorithms that render some part of the 
     * graphic of this component along a particular direction or need to determine
     * elements like rotatable bonds to be drawn in a particular order that depend
     * on the view orientation.
     * @param rotateMatrix the rotation matrix
     */

    public void setRotateMatrix(float[] rotateMatrix) {
        
        // The matrix is copied into rm and its inverse is computed into irm at once, so the two
        // always stay consistent. projectVector relies on irm.
        GeomCalc.setMatrix(rm,rotateMatrix);
        GeomCalc.invertMatrix(rm,irm);
    }

    /**
     * vector3 is transformed in place by irm, the inverse of the last matrix given to
     * setRotateMatrix. The temporary GeomCalc vector is freed before the method returns.
     */
    public void projectVector(float[] vector3) {
        int vector = GeomCalc.newVector(vector3);
        GeomCalc.multVectorWithMatrix(vector,irm);
        vector3[0] = GeomCalc.getX(vector);
        vector3[1] = GeomCalc.getY(vector);
        vector3[2] = GeomCalc.getZ(vector);
        GeomCalc.deleteVector(vector);
    }

    /**
     * Draws the wireframe-style 3D representing the coordinates system of the 
     * instance in the real 3D space.
     */
    public void draw() {
        // Lighting is off while the axes are drawn so that the colours are shown unshaded. It is
        // switched back on afterwards even if it was off before this call.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(2.0f);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glBegin(GL.GL_LINES);
            // The axes are 20 units long from the origin: blue along Z, green along Y and red
            // along X.
            gl.glColor3bv(Colors.blue ,0);
            gl.glVertex3d(0, 0, 0);
            gl.glVertex3d(0, 0, 20);
            gl.glColor3bv(Colors.green ,0);
            gl.glVertex3d(0, 0, 0);
            gl.glVertex3d(0, 20, 0);
            gl.glColor3bv(Colors.red ,0);
            gl.glVertex3d(0, 0, 0);
            gl.glVertex3d(20, 0, 0);
        gl.glEnd();
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }
    
    protected void glColor() {
        // java.awt.Color channels range from 0 to 255, so each is divided by 255 to give OpenGL's
        // 0 to 1 range. For example, 128 becomes about 0.502.
        gl.glColor3f(color.getRed()/255f,color.getGreen()/255f,color.getBlue()/255f);
    }

    protected void drawCoordinateAxes() {

        float[] c = new float[3];
        getCoordinates(c);

        // The axes are drawn from the current coordinates, which uses up any pending picked item
        // as a side effect of getCoordinates.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glColor3d(1, 1, 1);
        gl.glBegin(GL.GL_LINES);
            gl.glVertex3f(c[0], c[1], c[2]);
            gl.glVertex3f(c[0], c[1], c[2]+20);

            gl.glVertex3f(c[0], c[1], c[2]);
            gl.glVertex3f(c[0], c[1]+20, c[2]);

            gl.glVertex3f(c[0], c[1], c[2]);
            gl.glVertex3f(c[0]+20, c[1], c[2]);
        gl.glEnd();

        gl.glEnable(GL.GL_LIGHTING);
    }

    protected void drawBoundingBox() {
        boundingBox.draw(gl);
    }

    protected void drawSelection(int mode) {
        // Names are pushed only in GL_SELECT mode, and every push is matched by the pop below. An
        // unbalanced name stack would corrupt the hit records read in touchObject.
        if(mode==GL.GL_SELECT){
            gl.glPushName(COMPONENT_TYPE_ENTIRE);
        }
        draw();
        drawTransparentPart();
        draw2DPart();
        if(mode==GL.GL_SELECT){
            gl.glPopName();
        }
    }

    /**
     * Returns whether this component is visible at present. A component is
     * visible if it is rendered in the 3D view at present. Not visible
     * components, by default are not rendered. However down-coordinating 
     * components (e.g.GraphicCell) may differ from this rule: a component 
     * within the cell may not be drawn, even if it is visible per se.
     */
    public boolean isVisible() {
        return visible;
    }

    public boolean isVisible(ComponentElement element) {
        return isVisible();
    }
    
    public void setVisible(boolean state) {
        // Setting the same state again returns early, so associated components are notified only
        // on a real change.
        if(visible==state)return;

        visible = state;

        if (state) {
            notifyVisibility();
        } else {
            notifyInvisibility();
        }
    }
    
    public void hideSelected(){
        if(isSelected()){
            // The component is unselected before it is hidden, so a hidden component does not stay
            // selected.
            unSelect();
            setVisible(false);
        }
    }
    
    public void hideUnselected(){
        if(!isSelected()){
            setVisible(false);
        }
    }

    public void showFaded() {}
    /**
     * Each hit record in the OpenGL selection buffer starts with the name count, the minimum depth
     * and the maximum depth, followed by the names. The offset is moved four words before
     * pickObject and one word after it, so records are read five words apart: the first hit passes
     * offset 4 and the second passes offset 9.
     */
    public void fadeSelected() {}
    public void fadeUnselected() {}
    
    public boolean hasTransparentPart(){
        return false;
    }
    public void drawTransparentPart(){}

    public boolean has2DPart(){
        return false;
    }
    public void draw2DPart(){}

    public float getZCoordinateTo2DPart() {
        return 0f;
    }

    public void translate(float[] v) {
        // The bounding box is moved before associated components are notified, so receivers see
        // the new position.
        boundingBox.translate(v);
        notifyCoordinateChange();
    }

    public void rotate(float[] v, float[] center) {}

    /**
     * The point is rotated in a temporary vector and its first three components are copied back
     * into p. The temporary vector is freed afterwards.
     */
    public void rotate(float[] p, float[] v, float[] center) {
        int gv = GeomCalc.newVector(p);
        rotate(gv,v,center);
        System.arraycopy(GeomCalc.getFloatVector(gv),0,p,0,3);
        GeomCalc.deleteVector(gv);
    }

    /**
     * The point is moved so that center is the origin, rotated about X, then Y, then Z by the
     * angles in v (in radians), and moved back. Rotations do not commute, so changing this order
     * changes the result.
     */
    public void rotate(int p, float[] v, float[] center) {
        GeomCalc.decrease(p,center);
        GeomCalc.rotateX(p, Math.sin(v[0]), Math.cos(v[0]));
        GeomCalc.rotateY(p, Math.sin(v[1]), Math.cos(v[1]));
        GeomCalc.rotateZ(p, Math.sin(v[2]), Math.cos(v[2]));
        GeomCalc.increase(p,center);
    }

    public void resize(double x, double y, double z) {}

    /**
     * Checks whether this GraphicComponent class implementation provides actual
     * support for the given resource (that is called usable object here). That 
     * is, whether it can use it as part of its own graphic or by using that 
     * resource.
     * @param type a string that specifies unambiguously the type of the resource
     * @return <tt>true</tt> if the component supports the specified resource type
     * and <tt>false</tt> otherwise
     */

    public boolean isControllable(String type){
        return false;
    }

    /**
     * Returns the bounding box of this component. The bounding box of a component
     * is a coordinate-axes parallelepiped that is the smallest one with edges 
     * parallel with axes and containing the component in the real space completely.
     *
     * <p>The reference position of a component instance is considered to 
     * be in the center of the bounding box. Thus if methods like getCoordinates 
     * are called with no reference to items of the model a bounding-box-center 
     * point is returned.
     *
     * @return a BoundingBox instance that represents the bounding box
     * @see BoundingBox
     */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public double getBoundingSphereRadius() {
        return boundingBox.getBoundingRadius();
    }

    public int getRenderingQuality() {
        return renderingQuality;
    }

    /**
     * Returns the coordinates of the item of this component that was picked
     * lastly. Picking means that the item has been indicated by the user using 
     * the pointing tool. If no item has ever been picked then the coordinates of 
     * the center of the bounding box are assigned to the argument.
     *
     * <p>If the lastly picked item is no more used in the model then 
     * the results are unpredictable.
     * @param c an array with exactly three elements that is filled by the 
     * coordinates
     */
     public void getCoordinates(float[] c) {
        // The picked item is used for one call only and is cleared below, so the next call falls
        // back to the bounding-box center. For an entire-component pick, c is set to the center
        // first and then passed to getCoordinates(element, c), which may overwrite it.
        if(pickedItem != null) {
            if (pickedItem.getElementType() == COMPONENT_TYPE_ENTIRE &&
                boundingBox != null) {
                float[] bc = boundingBox.getBoundingCenter();
                c[0] = bc[0];
                c[1] = bc[1];
                c[2] = bc[2];
            }
            getCoordinates(pickedItem, c);
            pickedItem = null;
        }
        else if (boundingBox != null) {
            float[] bc = boundingBox.getBoundingCenter();
            c[0] = bc[0];
            c[1] = bc[1];
            c[2] = bc[2];
        }
    }

    /**
     * c must have at least three elements. It is left unchanged for element types other than
     * COMPONENT_TYPE_ENTIRE.
     */
    public void getCoordinates(ComponentElement element, float[] c) {
        if (element.getElementType() == COMPONENT_TYPE_ENTIRE &&
            boundingBox != null) {
            float[] bc = boundingBox.getBoundingCenter();
            c[0] = bc[0];
            c[1] = bc[1];
            c[2] = bc[2];
        }
    }

    /**
     * Returns the description of the item of this component that was picked
     * lastly. Picking means that the item has been indicated by the user using
     * the pointing tool. If no item has ever been picked then the name of
     * the instance is returned.
     *
     * <p>If the lastly picked item is no more used in the model then
     * the results are unpredictable.
     *
     * @return the description of the component element
     */
    public String getDescription() {
        if (pickedItem != null) {
            ComponentElement element = pickedItem;
            // cleared first, getDescription(element) may call back here
            pickedItem = null;
            String c = getDescription(element);
            return c;
        }
        return name;
    }
    
    public String getDescription(ComponentElement element) {
        // For an entire-component element this delegates to getDescription(), which uses
        // pickedItem if one is set and returns name otherwise.
        if(element.getElementType() == COMPONENT_TYPE_ENTIRE) {
            return getDescription();
        }
        return name;
    }

    public ComponentElement[] getLabelInformation(String labeltype) {
        return null;
    }

    public ComponentElement getComponentElement() {
        // While the component is selected, each call replaces pickedItem with a fresh
        // entire-component element. While it is not selected, the last picked item, possibly null,
        // is returned.
        if(active) {
        	pickedItem = new ComponentElement(this,COMPONENT_TYPE_ENTIRE,0);
        }
        return pickedItem;
    }


    /**
     * Returns the usable object belonging to the specified identifier. The
     * default implementation always returns this component.
     */
    public UsableObject getUsableObject(UOID id) {
        return this;
    }

    
/////////////////////  COMPONENT-ON-SCREEN LOCATION  ////////////////////////////

public double locateObject(int x, int y) {
        mousex = x;  mousey = y;

        // The buffer position is reset before reuse. The size passed to glSelectBuffer must not be
        // larger than the 4096 ints allocated for selectBuf.
        selectBuf.clear();
        gl.glSelectBuffer(4096, selectBuf);

        gl.glRenderMode(GL.GL_SELECT);

        // The name stack must be initialised inside GL_SELECT mode before drawSelection pushes a
        // name onto it.
        gl.glInitNames();
        drawSelection(GL.GL_SELECT);

        // Leaving GL_SELECT mode returns the number of hit records. OpenGL returns a negative
        // count when the buffer overflowed, and that case also fails the hits > 0 test and yields
        // -1.
        int hits = gl.glRenderMode(GL.GL_RENDER);
        return touchObject(hits);
    }

    protected double touchObject(int hits) {
        // Any previous pick is dropped first, so with no hits nothing stays picked and the method
        // returns -1.
        pickedItem = null;

        if (hits > 0) {
            int offset = 0;
            float[] modelview = new float[16];

            gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, modelview,0);

            double[] maxZ = new double[1];  maxZ[0] = -1;

            // steps over the header words of each hit record
            for (int i = 0; i < hits; i++) {
                offset++;
                offset++;
                offset++;
                offset++;

                // The base pickObject ignores offset and modelview. It records the whole component
                // as the picked item and sets maxZ to -200, so any hit makes locateObject return
                // -200.
                pickObject(offset,maxZ,modelview);

                offset++;
            }

            int errorCode=gl.glGetError();
            String errorString = glu.gluErrorString(errorCode);
            // GL errors are only printed and do not change the returned depth.
            if (errorString!=null && !errorString.equals("no error")) {
                System.out.println("Locate object:  >>>  "+errorString+"  <<<  ");
            }

            return maxZ[0];
        }

        return -1;
    }

    protected void pickObject(int offset, double[] maxZ, float[] modelview) {

        pickedItem = new ComponentElement(this, COMPONENT_TYPE_ENTIRE,0);
        pickedItem.setDescription(name);
        maxZ[0] = -200;

    }

    /////////////////////////////// SELECT ///////////////////////////////////////

    public boolean isSelected() {
	return active;
    }

    public boolean isSelected(ComponentElement element) {
        return isSelected();
    }

    public boolean hasSelectedElements() {
        return active;
    }

    public void select() {
        if(active){
            return;
        }else{
            active = true;
        }
    }

    public void select(ComponentElement element) {
        select();
    }

    public void selectComponentElementsInside(BoundingBox bb) {
        // Selection happens only when this box lies completely inside bb. The bounds are
        // inclusive, so touching faces still count as inside.
        if (boundingBox.minx() >= bb.minx() &&
            boundingBox.miny() >= bb.miny() &&
            boundingBox.minz() >= bb.minz() &&
            boundingBox.maxx() <= bb.maxx() &&
            boundingBox.maxy() <= bb.maxy() &&
            boundingBox.maxz() <= bb.maxz()) {

            select();
        }
    }

    public void unSelect() {
        if(!active){
            return;
        }else{
            active = false;
        }
    }

    public void unSelect(ComponentElement element) {
        unSelect();
    }

    public void invertSelection() {
        // With nothing picked this does nothing. Otherwise it toggles the whole component's
        // selection.
        if(pickedItem == null){
            return;
        }else{
            if(isSelected(pickedItem)){
                unSelect(pickedItem);
            }else{
                select(pickedItem);
            }
        }
    }

    public void invertSelection(ComponentElement element) {
        invertSelection();
    }

    public void extendSelection() {
        // Like exclusiveSelection, this only selects the component, and only if something is
        // picked.
        if(pickedItem == null){
            return;
        }else{
            select();
        }
    }

    public void extendSelection(ComponentElement element) {
        select();
    }

    public void exclusiveSelection() {
        if(pickedItem == null){
            return;
        }else{
            select();
        }
    }

    public void exclusiveSelection(ComponentElement element){
        select();
    }
}
