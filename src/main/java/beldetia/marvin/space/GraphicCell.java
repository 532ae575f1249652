package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.util.GeomCalc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * A cell of the view that holds and draws GraphicComponents.
 */
public class GraphicCell {

    protected static final int MAX_NUMBER_OF_COMPONENTS_PER_CELL = 256;

    protected static final float DEFAULT_NEAR_CLIP = 0.1f;
    protected static final float DEFAULT_FAR_CLIP = 450.0f;
    protected static final float DEFAULT_FOVY = 15.0f;
    protected static final int DEFAULT_CAMERA_Z = 30;
    protected static final int DEFAULT_NEAR_EDGE = 30;

    protected static final int MODE_NORMAL = 1;
    protected static final int MODE_PICK = 2;

    protected static final double[] JITTER_OFFSETS = {0.5, 0.5, 0.3, 0.1, 0.7, 0.9, 0.9, 0.3, 0.1, 0.7};

    protected static final int ACCUM_NUMBER = 5;

    /** The GraphicComponent objects are stored in this list. */
    private ArrayList components;

    /**
     * A temporary container. GraphicComponents are stored here when they are removed from
     * this GraphicCell and are removed from memory (from GL display list) only
     * in the next draw call of the cell.
     */
    private ArrayList componentsToRemove;
    
    /**
     * If this field is true, the borders of this GraphicCell will be displayed
     * red in the GraphicView.
     */
    private boolean activeCell;

    /** This field becomes true when a GraphicComponent becomes selected with the last event to the GraphicView. */
    private boolean componentBecameSelected;

    /** This field becomes true when a GraphicComponent becomes unselectet with the last event to the GraphicView. */
    private boolean componentBecameUnselected;

    /** Set when the z coordinate of a component changes. */
    private boolean zOrderChanged;

    /** Index of the row of the cell. */
    private int inRow;
    
    /** Index of the column of the cell. */
    private int inColumn;
    
    /** An UOID object representing this cell. */
    private UOID id;
    
    /** Height and width of the cell. */
    private int width, height;
    
    /** The location of the bottom left corner of the cell. */
    private int left, buttom;
    
    /** The vertical field of view angle. */
    private float fovY;
    
    /** The two parameters of the current pickeable area. */
    private int mousex, mousey;
    
    /** This is the minimal distance of the mouse  location where resizing becomes available. */
    private int nearEdgeTolerance;
    
    /** The GraphicView's graphic context. */
    private GL gl;
    
    /** The view's GLU interface. */
    private GLU glu;

    /**
     * The distances from camera to the near and far clipping planes
     * plus the camera position (cameraZ).
     */
    private float nearClip, farClip;

    /** The GraphicCell is centered on this point */
    private float[] origin;

    private float clippingPlanePosition, farClippingPlanePosition;

    /** cameraZ value computed for the contained GraphicComponents. */
    private double baseCameraZ;

    /** Radius of the bounding sphere of the contained components. */
    private double boundingSphereRadius;

    /** If true, zooming moves the camera, otherwise it scales the scene. */
    private boolean movingCamera;

    /** Scaling applied when the camera is not moving. */
    private double scalingFactor;

    /** Distance of the camera on the z axis. */
    private double cameraZ;

    /** Cached look-at matrix belonging to the current cameraZ. */
    private double[] lookAt;
    private double prevCameraZ;

    /**
     * Rotate Matrix determines the rotation of all GraphicComponents
     * contained by this GraphicCell (it is set in each GraphicComponent).
     */
    private float[] rotateMatrix;

    /** These angle parameters are used for calculating the actual rotateMatrix. */
    private double rotateX, rotateY, rotateZ;

    /** Shift amount in local x, y direction. */
    private double shiftx, shifty;

    /**
     * The fog has linear change from fogstart to fogend distance, which are in the View coordinate frame.
     * These distances are determined by the actual cameraZ value plus the fog modifier value that is
     * specific to the GraphicCell.
     */
    private boolean fogEnabled;
    private float fogstart;
    private float fogend;
    private boolean fogModified;
    private int fogModifierNear;
    private int fogModifierFar;

    private boolean perspectiveProjection;
    private boolean projectionChanged;
    private boolean projectionMatrixNeedsRefresh;
    private double needsResetZoom;

    /** Determines if antialiasing (Scene Antialiasing) is performed for this cell. */
    private boolean antialias;

    /** If true, a sphere will be drawn to the border of the window. */
    private boolean drawSphere;

    private boolean smoothBackground;
    private byte[] backgroundColor;
    private byte[] brighterBackgroundColor;

    /** Properties for this GraphicCell come with this Properties object. */
    private Properties cellDrawProperties;
    
    /** The cell's mode can be MODE_NORMAL or MODE_PICK. */
    private int mode;

    /** The MotionMode parameter that is propagated to the GraphicComponents. */
    private int motionmode;

    /** tells whether to print messages to the terminal. amount of info to display (0-2) */
    private int verboseLevel;

    /** constructs an empty GraphicCell. */
    public GraphicCell() {
        id = new UOID(0, -1);
        componentsToRemove = new ArrayList();
        activeCell = false;
        componentBecameSelected = false;
        componentBecameUnselected = false;
        zOrderChanged = true;
        inRow = 0;
        inColumn = 0;
        origin = new float[] {0.0f, 0.0f, 0.0f};
        clippingPlanePosition = -59.9f;
        farClippingPlanePosition = DEFAULT_FAR_CLIP;
        nearEdgeTolerance = DEFAULT_NEAR_EDGE;
        boundingSphereRadius = 1;
        movingCamera = true;
        scalingFactor = 1;
        cameraZ = DEFAULT_CAMERA_Z;
        baseCameraZ = cameraZ;
        lookAt = new double[16];
        prevCameraZ = DEFAULT_CAMERA_Z - 1;
        rotateMatrix = new float[] {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};
        rotateX = 0.0;
        rotateY = 0.0;
        rotateZ = 0.0;
        shiftx = 0.0;
        shifty = 0.0;
        fogEnabled = false;
        fogstart = DEFAULT_CAMERA_Z;
        fogend = DEFAULT_CAMERA_Z;
        fogModified = false;
        fogModifierNear = 0;
        fogModifierFar = 40;
        perspectiveProjection = true;
        projectionChanged = false;
        projectionMatrixNeedsRefresh = true;
        needsResetZoom = -1;
        antialias = false;
        drawSphere = false;
        smoothBackground = false;
        backgroundColor = new byte[4];
        brighterBackgroundColor = new byte[4];
        cellDrawProperties = new Properties();
        mode = MODE_NORMAL;
        motionmode = MODE_NORMAL;
        verboseLevel = 0;

        components = new ArrayList();
    }

    /**
     * @param gl the GraphicView's graphic context.
     * @param glu the view's GLU interface.
     */
    public GraphicCell(GL gl, GLU glu) {
        this();
        // Both GL and GLU interfaces are required, and the cell cannot draw without them.
        if (gl == null || glu == null) {
            System.out.println("OpenGL interfaces are not initialized properly.");
            throw new RuntimeException();
        }
        this.gl = gl;
        this.glu = glu;
    }

    /**
     * is this cell verbose?
     * @return true if verbose level is not 0
     */
    public boolean isVerbose() {
        return verboseLevel != 0;
    }

    /**
     * Gets the verbose level of this component. Verbose levels are
     * an integer from the range [0, 2].
     * @return the verbose level of this component, in the range [0, 2]
     */
    public int getVerboseLevel() {
        return verboseLevel;
    }

    /**
     * Sets the verbose level of this cell and its elements. If the flag
     * value is true the verbose level is set to 1, and if it's false
     * the verbose level is set to 0, which does not print any messages.
     * @param flag the new verbose level
     */
    public void setVerbose(boolean flag) {
        verboseLevel = flag ? 1 : 0;
    }

    /**
     * Sets the verbose level of this cell and its elements.
     * The verbose level must be in the interval [0, 2].
     * @param level the new verbose level of this cell
     */
    public void setVerbose(int level) {
        this.verboseLevel = level;
    }

    /**
     * @return the cell index.
     */
    public int getIndex() {
        return id.getCellIndex();
    }

    /**
     * @return the UOID.
     */
    public UOID getId() {
        return id;
    }

    /**
     * @param index cell index value.
     */
    public void setIndex(int index) {
        id.setCellIndex(index);
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.getId().setCellIndex(index);
        }
    }

    /**
     * @param component GraphicComponent to be added to this cell.
     * @return int the index of the added component
     */
    public int addComponent(GraphicComponent component) throws Exception {
        components.add(component);
        component.setCell(this);

        //set the same properties of the cell to all components
        component.addDrawProperties(cellDrawProperties);
        component.setRotateMatrix(rotateMatrix);
        if (component.modifiesOrigin)
            setCameraZ(false);

        return components.size() - 1;
    }

    /** removes all selected GraphicComponents. */
    public void removeSelectedComponents() {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.isSelected()) {
                removeComponent(gc);
                // Restarts the scan from the first element, because the removal can also drop
                // associated components and shift indices, so a plain forward step could skip
                // entries.
                i = -1;
            }
        }
    }

    /** removes all unselected GraphicComponents. */
    public void removeUnselectedComponents() {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (!gc.isSelected()) {
                removeComponent(gc);
                i = -1;
            }
        }
    }

    /** removes all unselected Monitors. */
    public void removeUnselectedMonitors() {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc instanceof Monitor && !gc.isSelected()) {
                removeComponent(gc);
                i = -1;
            }
        }
    }

    /**
     * removes a GraphicComponent from the cell.
     * @param component the GraphicComponent to remove.
     * @return boolean true if the GraphicComponent has been successfully removed
     */
    public boolean removeComponent(GraphicComponent component) {
        // A component whose UOID holds another cell index is rejected with false and the lists are
        // left untouched. Ownership is judged only by the cell index, not by membership in the
        // list.
        if (component.getId().getCellIndex() != id.getCellIndex()) {
            System.err.println("Cell does not contain removable component.");
            return false;
        }

        // Queued rather than released at once. draw() calls onRemoveGraphicComponent on queued
        // components at the start of the next frame, while the GL context is current.
        componentsToRemove.add(component);
        components.remove(component);

        //remove the associations of the other components to this component
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.removeAssociation(component);
        }

        //remove all components associated with this component
        removeAssociatedComponents(component);
        correctComponentIndices();

        return true;
    }

    /** Remove those GraphicComponents which are instances of a given Class. */
    public void removeComponent(Class componentClass) {
        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.getClass() == componentClass) {
                removeComponent(gc);
                i = -1;
            }
        }
    }
    
    
    /** removes a GraphicComponent from the cell. */
    public void removeComponent(int componentIndex) {
        removeComponent(getComponent(componentIndex));
    }

    /**
     * removes all GraphicComponents from the cell.
     */
    public void removeAllComponents() {
        // Unlike removeComponent, this drops no associations and leaves the UOID indices of the
        // removed components as they were.
        componentsToRemove.addAll(components);
        components.clear();
    }

    /**
     * Brings each component's UOID component index back in line with its list position after a
     * removal. containsComponent and locateObject rely on this match.
     */
    private void correctComponentIndices() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.getId().getComponentIndex() != components.indexOf(gc)) {
                gc.getId().setComponentIndex(components.indexOf(gc));
            }
        }        
    }
    
    /**
     * removes the GraphicComponent's associated components.
     * @param component the GraphicComponent whose associated components to be removed.
     */
    private void removeAssociatedComponents(GraphicComponent component) {
        Iterator i = component.getAssociatedComponents();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            removeComponent(gc);
        }
    }

    /**
     * @return int number of GraphicComponents contained by this cell.
     */
    public int getComponentCount() {
        return components.size();
    }

    /**
     * @return boolean true if there are selected GraphicComponents in this cell.
     */
    public boolean hasSelectedComponent() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.isSelected())
                return true;
        }

        return false;
    }

    /** @return boolean true if this GraphicCell has any selected elements. */
    public boolean hasSelectedComponentElement() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.hasSelectedElements())
                return true;
        }

        return false;
    }

    /** @return boolean true if this GraphicCell contains a certain GraphicComponent. */
    public boolean containsComponent(GraphicComponent gc) {
        if (gc.getId() == null) {
            //should not happen, because the id of a component cannot be null
            return false;
        }
        return (gc.getId().getCellIndex() == id.getCellIndex()) &&
               (gc.getId().getComponentIndex() < components.size()) &&
               (getComponent(gc.getId().getComponentIndex()) == gc);
    }

    /**
     * @param componentIndex the index of the wanted GraphicComponent.
     * @return GraphicComponent the component with the given index.
     */
    public GraphicComponent getComponent(int componentIndex) {
        return (GraphicComponent) components.get(componentIndex);
    }

    /**
     * @return the iterator object of the component list.
     */
    public Iterator getComponentIterator() {
        return components.iterator();
    }

   /**
    * @return true if given component is selected.
    */
   public boolean isSelectedComponent(int componentIndex) {
       return getComponent(componentIndex).isSelected();
    }

    /** @return true if this cell is active (most recently selected). */
    public boolean isActive() {
        return activeCell;
    }

    public void setActive() {
        activeCell = true;
    }

    public void setInactive() {
        activeCell = false;
    }

    public void hideSelectedComponents() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.hideSelected();
        }
    }

    public void hideUnselectedComponents() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.hideUnselected();
        }
    }

    public void fadeSelectedComponents() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.fadeSelected();
        }
    }

    public void fadeUnselectedComponents() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.fadeUnselected();
        }
    }

    public void showAllComponents() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.setVisible(true);
        }
    }

    public void showAllComponents(Class c) {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.getClass().equals(c)) {
                gc.setVisible(true);
            }
        }
    }
    
    public void hideAllComponents(Class c) {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc.getClass().equals(c)) {
                gc.setVisible(false);
            }
        }        
    }

    public void showFaded() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.showFaded();
        }
    }

    /** hides all Monitors. */
    public void hideAllMonitors() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc instanceof Monitor) {
                gc.unSelect();
                gc.setVisible(false);
            }
        }
    }

    /** shows all Monitors. */
    public void showAllMonitors() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            if (gc instanceof Monitor) {
                gc.setVisible(true);
            }
        }
    }

    /**
     * @param left x position of the buttom-left corner in the GraphicView coordinate system.
     * @param buttom y position of the buttom-left corner in the GraphicView coordinate system.
     */
    public void setOrigin(int left, int buttom) {
        this.left = left;
        this.buttom = buttom;
    }

    /** @param width, height The size of the GraphicCell. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        computeFovY();
    }

    public void setIndices(int inRow, int inColumn) {
        this.inRow = inRow;
        this.inColumn = inColumn;
    }

    /**
     * @param tolerance minimal distance of mouse location from the GraphicCell borders,
     * where resizing becomes available.
     */
    public void setNearEdgeTolerance(int tolerance) {
        nearEdgeTolerance = tolerance;
    }

    /**
     * Sets the position, index and graphic contexts of this cell
     * and passes the contexts to the contained components.
     * @param gl the GraphicView's graphic context.
     * @param glu the view's GLU interface.
     */
    public void setContexts(int inRow, int inColumn, int index, int left, int buttom, GL gl, GLU glu) {
        if (gl == null || glu == null) {
            System.out.println("OpenGL interfaces are not initialized properly.");
            throw new RuntimeException();
        }
        this.inRow = inRow;
        this.inColumn = inColumn;
        this.left = left;
        this.buttom = buttom;
        setIndex(index);
        this.gl = gl;
        this.glu = glu;

        Iterator i = components.iterator();
        while (i.hasNext()) {
            ((GraphicComponent) i.next()).setGL(gl, glu);
        }        
    }

    public String getCellDrawProperty(String propertyName) {
        return (String) cellDrawProperties.get(propertyName);
    }

    /** sets properties of this GraphicCell from a Properties object. */
    public void setCellDrawProperties(Properties drawProperties) throws Exception {
        Enumeration e = drawProperties.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            setDrawProperty(key, drawProperties.getProperty(key));
        }
    }

    /**
     * sets properties of this GraphicCell.
     * @param propertyName the name of the property to be set.
     * @param propertyValue the value of the property.
     */
    public void setDrawProperty(String propertyName, String propertyValue) throws Exception {
        cellDrawProperties.setProperty(propertyName, propertyValue);

        //set rotateMatrix property
        if (propertyName.equals("Rotate00")) {
            // Property RotateRC maps to array index R*4+C, since the 4x4 matrix is stored with 4
            // entries per row of the array.
            rotateMatrix[0] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate01")) {
            rotateMatrix[1] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate02")) {
            rotateMatrix[2] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate10")) {
            rotateMatrix[4] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate11")) {
            rotateMatrix[5] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate12")) {
            rotateMatrix[6] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate20")) {
            rotateMatrix[8] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate21")) {
            rotateMatrix[9] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("Rotate22")) {
            rotateMatrix[10] = Float.parseFloat(propertyValue);
        } else if (propertyName.equals("CenterX")) {
            setTransformationCenterX(Float.parseFloat(propertyValue));
        } else if (propertyName.equals("CenterY")) {
            setTransformationCenterY(Float.parseFloat(propertyValue));
        } else if (propertyName.equals("CenterZ")) {
            setTransformationCenterZ(Float.parseFloat(propertyValue));
        } else if (propertyName.equals("Zoom")) {
            // The zoom is written directly, and the clamp happens at the next modelview setup.
            cameraZ = Double.parseDouble(propertyValue);
        } else if (propertyName.equals("Depthcue")) {
            // Fog and clipping keys return early and so are not forwarded to the components.
            // Rotation and center keys fall through and are passed on as well.
            enableFog(Boolean.valueOf(propertyValue).booleanValue());
            return;
        } else if (propertyName.equals("DrawSphere")) {
            setDrawSphere(Boolean.valueOf(propertyValue).booleanValue());
        } else if (propertyName.equals("Fog")) {
            // A single "Fog" value sets both modifiers. setFog then widens the far one by 1 so the
            // range is not empty.
            fogModifierNear = Integer.parseInt(propertyValue);
            fogModifierFar = Integer.parseInt(propertyValue);
            fogModified = true;
            return;
        } else if (propertyName.equals("Depthcue.Near")) {
            fogModifierNear = Integer.parseInt(propertyValue);
            fogModified = true;
            return;
        } else if (propertyName.equals("Depthcue.Far")) {
            fogModifierFar = Integer.parseInt(propertyValue);
            fogModified = true;
            return;
        } else if (propertyName.equals("Clipping.Near")) {
            setClippingPlane(Float.parseFloat(propertyValue));
            return;
        } else if (propertyName.equals("Clipping.Far")) {
            setFarClippingPlane(Float.parseFloat(propertyValue));
            return;
        }


        Iterator i = components.iterator();
        while (i.hasNext()) {
            ((GraphicComponent) i.next()).setDrawProperty(propertyName, propertyValue);
        }
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public void setMotionMode(int mode) {
        motionmode = mode;
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            gc.setMotionMode(mode);
        }
    }

    /**
     * selects object using coordinates.
     * this method is to iterate through all objects and return the one that
     * has the biggest z value inside a 5x5 pixel selectable area around the cursor.
     * Selects an object at x, y location.
     * @param x horizontal position.
     * @param y vertical position.
     */
    public UOID locateObject(int x, int y) {
        double actz;
        double maxz;
        UOID objectId;

        mode = MODE_PICK;
        mousex = x;
        mousey = y;

        gl.glScissor(left, buttom, width, height);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        setMatrices();

        maxz = -1.0;
        objectId = new UOID(id.getCellIndex(), -1);

        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent comp = (GraphicComponent) i.next();
            if (!comp.isVisible())
                continue;

            gl.glPushMatrix();
            setModelviewMatrix();

            actz = comp.locateObject(x, y);

            //actz < -1.0 excludes objects whose whole part is
            //under the near clipping plane.
            if (actz < -1.0 && (objectId.getComponentIndex() == -1 || actz > maxz)) {
                maxz = actz;
                objectId.setComponentIndex(comp.getId().getComponentIndex());
            }
            gl.glPopMatrix();
        }
        // The mode must be reset to MODE_NORMAL, or draw() would skip drawing the components.
        // setMatrices has left projectionMatrixNeedsRefresh set to true for the pick pass.
        mode = MODE_NORMAL;
        return objectId;
    }

    public UOID locateObject(int x, int y, Class componentClass) {
        double actz;
        double maxz;
        UOID objectId;

        mode = MODE_PICK;
        mousex = x;
        mousey = y;

        gl.glScissor(left, buttom, width, height);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        setMatrices();

        maxz = -1.0;
        objectId = new UOID(id.getCellIndex(), -1);

        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent comp = (GraphicComponent) i.next();
            if (!comp.isVisible() || comp.getClass() != componentClass)
                continue;

            gl.glPushMatrix();
            setModelviewMatrix();

            actz = comp.locateObject(x, y);

            //actz < -1.0 excludes objects whose whole part is
            //under the near clipping plane.
            if (actz < -1.0 && (objectId.getComponentIndex() == -1 || actz > maxz)) {
                maxz = actz;
                objectId.setComponentIndex(comp.getId().getComponentIndex());
            }
            gl.glPopMatrix();
        }
        mode = MODE_NORMAL;
        return objectId;
    }

    /** Determines if location is near a horizontal edge of the GraphicCell. */
    public boolean locationNearEdgeX(int x, int y) {
        // Uses the row index times the height, not the stored bottom. The test only matches the
        // drawn position when all cells share the same height.
        int buttom = inRow * height;
        int top = (inRow + 1) * height;
        return ((top - y <= nearEdgeTolerance && y <= top)
               || (y <= buttom + nearEdgeTolerance && y >= buttom));
    }

    /** Determines if location is near a vertical edge of the GraphicCell. */
    public boolean locationNearEdgeY(int x, int y) {
        // The left band includes the edge pixel, and the right band excludes it.
        int right = getRight();
        return ((x - left < nearEdgeTolerance && x - left >= 0)
               || (right - x < nearEdgeTolerance && right - x > 0));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** @return top row coordinate in the GraphicView's coordinate system. */
    public int getTop() {
        return buttom + height;
    }

    public int getButtom() {
        return buttom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return left + width;
    }

    public void clearSelections() {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            // The flag is set for components that were selected before unSelect is called.
            if (gc.isSelected())
                componentBecameUnselected = true;
            gc.unSelect();
        }
        
    }

    /**
     * to select all components/elements inside of the bounding box.
     * @param bb the bounding box by which selection is to be performed.
     */
    public void selectComponentElementsInside(BoundingBox bb) {
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GraphicComponent gc = (GraphicComponent) i.next();
            boolean b = gc.isSelected();
            gc.selectComponentElementsInside(bb);
            if (!b && gc.isSelected())
                componentBecameSelected = true;
        }
    }

    /**
     * removes all selections, accept selections in
     * the given component.
     * @param itemIndex the component index where selection should not be removed.
     */
    public void exclusiveSelection(int itemIndex) {
        for (int i = 0; i < components.size(); i++) {
            if (i == itemIndex) {
                boolean b = getComponent(itemIndex).isSelected();
                getComponent(itemIndex).exclusiveSelection();
                if (b && !getComponent(itemIndex).isSelected())
                    componentBecameUnselected = true;
                if (!b && getComponent(itemIndex).isSelected())
                    componentBecameSelected = true;
            } else {
                boolean b = getComponent(i).isSelected();
                getComponent(i).unSelect();
                if (b && !getComponent(i).isSelected())
                    componentBecameUnselected = true;
            }
        }
    }

    /**
     * to keep the old selections (extended selection),
     * and add the selection to the given cell number.
     * @param itemIndex the component index to be added to the old selection.
     */
    public void extendSelection(int itemIndex) {
        boolean b = getComponent(itemIndex).isSelected();
        getComponent(itemIndex).extendSelection();
        if (!b && getComponent(itemIndex).isSelected())
            componentBecameSelected = true;
    }

    /** to invert selection at the given component of this GraphicCell. */
    public void invertSelection(int itemIndex) {
        boolean b = getComponent(itemIndex).isSelected();
        getComponent(itemIndex).invertSelection();
        if (!b && getComponent(itemIndex).isSelected())
            componentBecameSelected = true;
        if (b && !getComponent(itemIndex).isSelected())
            componentBecameUnselected = true;
    }

    /**
     * @return true if a GraphicComponent became selected since last eventcalled.
     * this is false the next call if not caused again by another event.
     */
    public boolean componentBecameSelected() {
        // Reading the flag clears it, so each selection event is reported once.
        boolean b = componentBecameSelected;
        componentBecameSelected = false;
        return b;
    }

    /**
     * @return true if a GraphicComponent became unselected since the last call.
     * this is false the next call if not caused again by another event.
     */
    public boolean componentBecameUnselected() {
        boolean b = componentBecameUnselected;
        componentBecameUnselected = false;
        return b;
    }

    public void setTransformationCenterX(float value) {
        origin[0] = value;
    }

    public void setTransformationCenterY(float value) {
        origin[1] = value;
    }

    public void setTransformationCenterZ(float value) {
        origin[2] = value;
    }

    public float[] getTransformationCenter() {
        return origin;
    }

    /**
     * to setTransformationCenter to a GraphicComponent.
     * @param itemId UOID of the GraphicComponent.
     */
    public void setTransformationCenter(UOID itemId) {
        // The origin array is filled in place by the component, and the shift is cleared so the
        // new center stays on screen.
        getComponent(itemId.getComponentIndex()).getCoordinates(origin);
        shiftx = 0.0;
        shifty = 0.0;
        projectionMatrixNeedsRefresh = true;
    }

    /**
     * to setTransformationCenter to the given point.
     * @param x, y, z coordinates of the new center.
     */
    public void setTransformationCenter(float x, float y, float z) {
        shiftx = 0.0;
        shifty = 0.0;
        origin[0] = x;
        origin[1] = y;
        origin[2] = z;
        projectionMatrixNeedsRefresh = true;
    }

    /**
     * @return the first GraphicComponent that
     * is controllable by the given type.
     */
    public GraphicComponent getControllableObject(String type) {
        Iterator ci = components.iterator();
        while (ci.hasNext()) {
            GraphicComponent gc = (GraphicComponent) ci.next();
            if (gc.isControllable(type))
                return gc;
        }

        return null;
    }

    /**
     * this method sets the projection matrix <p>
     * sets view and projection transformation.
     */
    public void setMatrices() {
        int viewport[] = new int[4];

        computeClippingPlanes();

        gl.glViewport(left, buttom, width, height);

        gl.glMatrixMode(GL.GL_PROJECTION);  // select projection matrix

        gl.glLoadIdentity();

        // in pick mode restrict drawing to a 5x5 region around the mouse
        if (mode == MODE_PICK) {
            gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
            glu.gluPickMatrix((double) mousex, (double) mousey,
                  5.0, 5.0, viewport, 0);
        }

        // projection matrix
        if (perspectiveProjection) {
            glu.gluPerspective(fovY, (float) width / height,
                                 nearClip, farClip);
        } else {
            double d = (nearClip + farClip) / 2.0;
            // Integer division: the width to height aspect is truncated here, unlike the
            // perspective branch. For example 300/200 gives 1, and a cell narrower than it is tall
            // gives 0.
            glOrtho(fovY, width / height, d, -d);
        }

        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        // After a pick pass the projection still holds the 5x5 pick matrix, so it is marked as
        // needing a refresh. After a normal pass the flag is cleared.
        projectionMatrixNeedsRefresh = (mode == MODE_PICK);
    }

    private void setAccMatrices(int jitter) {
        computeClippingPlanes();
        gl.glViewport(left, buttom, width, height);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // Each jitter index uses one (x, y) pair from JITTER_OFFSETS. Jitter values 0 to 4 read
        // indices 0 to 9, so ACCUM_NUMBER must stay at most 5.
        accPerspective(fovY, (float) width / height, nearClip, farClip,
        JITTER_OFFSETS[jitter * 2], JITTER_OFFSETS[jitter * 2 + 1], 0.0, 0.0, 1.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * sets ModelView matrix (needs to be called before drawing GraphicCell contents)
     * used both when drawing and when locating objects.
     */
    private void setModelviewMatrix() {
        // The look-at matrix is rebuilt only when cameraZ has changed. cameraZ is first clamped to
        // [1, 800]. The constructor sets prevCameraZ one below cameraZ so that the first call
        // always builds the matrix.
        if (cameraZ != prevCameraZ) {
            int minCamZ = getMinCameraZ();
            int maxCamZ = getMaxCameraZ();

            if (cameraZ <= minCamZ) {
                cameraZ = minCamZ;
            } else if (cameraZ >= maxCamZ) {
                cameraZ = maxCamZ;
            }

            // gluLookAt is evaluated on a pushed identity matrix so that the cached lookAt holds
            // only the camera transform, not the current modelview.
            gl.glPushMatrix();
                gl.glLoadIdentity();
                glu.gluLookAt( 0.0, 0.0, cameraZ,
                          0.0, 0.0, 0.0,
                          0.0, 1.0, 0.0);
                gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, lookAt, 0);
            gl.glPopMatrix();
            gl.glMultMatrixd(lookAt, 0);
            prevCameraZ = cameraZ;
        } else {
            gl.glMultMatrixd(lookAt, 0);
        }

        if (shiftx != 0.0 || shifty != 0.0)
            gl.glTranslated(shiftx, shifty, 0.0);

        if (!movingCamera) {
            gl.glScaled(scalingFactor, scalingFactor, scalingFactor);
        }

        // Pending rotation angles are folded into rotateMatrix and then reset to zero, so each
        // rotate() call is applied once.
        if (rotateX != 0.0 || rotateY != 0.0 || rotateZ != 0.0)
            updateRotationMatrix();
        gl.glMultMatrixf(rotateMatrix, 0);
        // Transformations apply to vertices in reverse order of these calls: move the origin to
        // zero, rotate, scale, shift, then apply the camera.
        gl.glTranslated(-origin[0], -origin[1], -origin[2]);
    }

    private void glOrtho( double fovy, double aspect, double zNear, double  zFar ) {
        double xmin, xmax, ymin, ymax;

        ymax = zNear * Math.tan(fovy * Math.PI / 360.0);
        ymin = -ymax;
        xmin = ymin * aspect;
        xmax = ymax * aspect;

        gl.glOrtho(xmin, xmax, ymin, ymax, zNear, zFar);
    }

    /**
     *  This replaces the standard OpenGL frustum call.
     *  Viewing frustum:
     *    left, right, bottom, top, near, far
     *  Displacement of the frustum:
     *    pixdx, pixdy
     *  Modifies the projection matrix, eye space displacement of the frustum:
     *    eyedx, eyedy
     *  This extra call is used to create stereo viewing, perspective
     *  neutral convergence point and for accumulation buffer antialiasing.
     */
    private void accFrustum( double left, double right, double bottom,
                 double top, double near, double far, double pixdx,
                 double pixdy, double eyedx, double eyedy, double focus )
    {
        int[] viewport = new int[4];
        double dx, dy;
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);

        double xwsize = right - left;
        double ywsize = top - bottom;
        // The jitter is given in pixels and converted to eye units through viewport width and
        // height. For example, a 0.5 px offset on a 2.0-wide frustum over a 400 px viewport moves
        // it by 0.0025.
        dx = -(pixdx * xwsize / (double) viewport[2] + eyedx * near / focus);
        dy = -(pixdy * ywsize / (double) viewport[3] + eyedy * near / focus);

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustum( left + dx, right + dx, bottom + dy, top + dy, near, far);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslated(-eyedx, -eyedy, 0.0);
    }

    /**
     *   It replaces the standard OpenGl call
     *  gluPerspective(fovY, (float) width/height, nearClip, farClip)
     * its have the same desired effect, but uses the stereo/unbalanced
     * stereo/accumulation buffer frustum call to achieve the same results.
     */
    private void accPerspective(double fovy, double aspect,
              double near, double far, double pixdx, double pixdy, double eyedx, double eyedy, double focus)
    {
        double fov2, left, right, bottom, top;

        fov2 = ((fovy * Math.PI) / 180.0) / 2.0;
        // near / cot(fov/2) is near * tan(fov/2), the half height of the near plane. For example,
        // fovy 15 and near 0.1 give about 0.0132.
        top = near / (Math.cos(fov2) / Math.sin(fov2));
        bottom = -top;
        right = top * aspect;
        left = -right;

        accFrustum(left, right, bottom, top, near, far, pixdx, pixdy, eyedx, eyedy, focus);
    }


    /**
     * sequentially draws all GraphicComponents.
     */
    void drawComponents() {

        // First draw all opaque parts of the components.
        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();
            setFog();
            setModelviewMatrix();
            GraphicComponent gc = (GraphicComponent) components.get(i);
            gc.draw();  // this will not always draw just the opaque parts
            gl.glPopMatrix();
        }
        // Then the transparent parts of the components.
        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();
            setFog();
            setModelviewMatrix();
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.hasTransparentPart())
                gc.drawTransparentPart();
            gl.glPopMatrix();
        }
        // Finally draw the 2D part of the components:
        for (int i = 0; i < components.size(); i++) {
            gl.glPushMatrix();
            setFog();
            setModelviewMatrix();
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.has2DPart())
                gc.draw2DPart();
            gl.glPopMatrix();
        }
    }
    
    public void notifyZCoordinateChange() {
        zOrderChanged = true;
    }

    /**
     * This method draws the contained components.
     */
    public void draw() {
        int errorCode;
        String errorString;

        // Deferred removals are released first, inside the draw call.
        if (!componentsToRemove.isEmpty()) {
            for (Iterator i=componentsToRemove.iterator(); i.hasNext();) {
                ((GraphicComponent)i.next()).onRemoveGraphicComponent();
            }
            componentsToRemove.clear();
        }
        gl.glScissor(left, buttom, width, height);

        // The antialiased path returns early, so the pending needsResetZoom reset, the GL error
        // check and the drawSphere overlay are not applied on that path.
        if (antialias) {
            drawAntiAliased();
            return;
        }

        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        if (projectionChanged) {
            projectionChanged = false;
        }
        // needsResetZoom works both as a flag and as a value: -1 means no reset is pending, and
        // any other value is added to cameraZ by resetZoom.
        if (needsResetZoom > -1.0) {
            resetZoom();
            needsResetZoom = -1.0;
        }
        if (smoothBackground)
            drawSmoothBackground();

        setMatrices();
        errorCode = gl.glGetError();
        errorString = glu.gluErrorString(errorCode);
        if (errorString != null && !errorString.equals("no error"))
            System.out.println("Initialize draw, setting projection matrices:  >>>  " + errorString + "  <<<  ");

        if (mode == MODE_NORMAL) {            
            drawComponents();
            if (drawSphere)
                drawSphere();
        }
    }

    /** sets the top level background color for the cell. */
    public void setBackgroundColor(Color newColor) {
        // The channels are halved to fit the signed byte range glColor3bv expects. A channel of
        // 255 becomes 127.
        backgroundColor[0] = (byte) (newColor.getRed() / 2);
        backgroundColor[1] = (byte) (newColor.getGreen() / 2);
        backgroundColor[2] = (byte) (newColor.getBlue() / 2);

        brighterBackgroundColor = Colors.brighter(backgroundColor, (byte) 65);
    }

    /** turns on or off background color gradient for the cell.*/
    public void setSmoothBackgroud(boolean b) {
        smoothBackground = b;
    }

    private void drawSmoothBackground() {
        gl.glViewport(left, buttom, width, height);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrtho(0.0, width - 1, 0.0, height - 1, -1, 1);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glDisable(GL.GL_LIGHTING);
        gl.glDisable(GL.GL_DEPTH_TEST);

        gl.glBegin(GL.GL_QUADS);
            gl.glColor3bv(brighterBackgroundColor, 0);
            gl.glVertex2i(0, 0);
            gl.glVertex2i(width - 1, 0);

            gl.glColor3bv(backgroundColor, 0);
            gl.glVertex2i(width - 1, height - 1);
            gl.glVertex2i(0, height - 1);
        gl.glEnd();

        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /** If true, a sphere will be drawn to the border of the window. */
    public void setDrawSphere(boolean flag) {
        drawSphere = flag;
    }

    private void drawAntiAliased() {
        gl.glClear(GL.GL_ACCUM_BUFFER_BIT);

        for (int jitter = 0; jitter < ACCUM_NUMBER; jitter++) {
            gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
            if (smoothBackground)
                drawSmoothBackground();
            setAccMatrices(jitter);
            drawComponents();
            // Five passes, each weighted 0.2, add up to 1.0 in the accumulation buffer. The weight
            // has to change if ACCUM_NUMBER changes.
            gl.glAccum(GL.GL_ACCUM, 0.2f);
        }

        gl.glAccum(GL.GL_RETURN, 1.0f);
    }

    /** Draws the bounding sphere of the components as a wireframe around the origin. */
    private void drawBoundingSphere() {
        Sphere boundingSphere = new Sphere(30);
        boundingSphere.setRadius(boundingSphereRadius);
        boundingSphere.setCenter(origin);
        boundingSphere.create();

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);

        boundingSphere.getNormals().rewind();
        boundingSphere.getVertices().rewind();
        gl.glColor3bv(Colors.gray, 0);
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        for (int j = 0; j < boundingSphere.getVertexCount(); j++) {
            gl.glNormal3d(boundingSphere.getNormals().get(),
                           boundingSphere.getNormals().get(),
                           boundingSphere.getNormals().get());
            gl.glVertex3d(boundingSphere.getVertices().get(),
                          boundingSphere.getVertices().get(),
                          boundingSphere.getVertices().get());
        }
        gl.glEnd();

        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glDisable(GL.GL_BLEND);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
    }

    /** Draws borders of this cell which is useful when multiple cells are visible simultaneously. */
    public void drawBorders() {
        gl.glScissor(left, buttom, width, height);
        gl.glViewport(left, buttom, width, height);

        gl.glDisable(GL.GL_LIGHTING);

        // the following piece of code makes the coordinate system local to this gl
        gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glMatrixMode(GL.GL_PROJECTION);
            gl.glPushMatrix();
                gl.glLoadIdentity();
                gl.glOrtho(0.0, width, 0.0, height, -1, 1);
                gl.glPolygonMode(GL.GL_FRONT, GL.GL_LINE);
                if (activeCell)
                    gl.glColor3bv(Colors.red, 0);
                else
                    gl.glColor3bv(Colors.lightgray, 0);
                gl.glBegin(GL.GL_LINE_STRIP);
                    gl.glVertex3d(1, 1, 1);
                    gl.glVertex3d(width - 1, 1, 1);
                    gl.glVertex3d(width - 1, height - 1, 1);
                    gl.glVertex3d(1, height - 1, 1);
                    gl.glVertex3d(1, 1, 1);
                gl.glEnd();
            gl.glPopMatrix();

            gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
        gl.glEnable(GL.GL_LIGHTING);
    }
    
    /**
     * Draws a circle centered in the cell, with a diameter of
     * 80 percent of the cell height.
     */
    public void drawSphere() {
        // A single vertex inside GL_LINES produces no line.
        gl.glBegin(GL.GL_LINES);
            gl.glVertex3f(0, 0, 0);
        gl.glEnd();

        // this will be the radius
        double r = height * 0.8 / 2;
        
        // framework
        gl.glScissor(left, buttom, width, height);
        gl.glViewport(left, buttom, width, height);
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        
        // make local, 2D coordinate system
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glOrtho(0.0, width, 0.0, height, -1, 1);
            gl.glColor3bv(Colors.lightgray, 0);

            // draw circle
            double angle = 0.0;
            gl.glBegin(GL.GL_LINE_LOOP);
                for (int i = 0; i < 100; i++) {
                    angle = 2 * Math.PI * i / 100;
                    gl.glVertex2d(width / 2 + r * Math.cos(angle), height / 2 + r * Math.sin(angle));
                }
            gl.glEnd();
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /**
     * @param factor zoom value, if positive, the molecule in the GraphicCell
     * will come closer to the eye of the user, otherwise farther.
     */
    public void zoom(double factor) {
        if (movingCamera) {
            // No clamp here. setModelviewMatrix clamps cameraZ to [1, 800] the next time it is
            // applied.
            cameraZ += factor;
        } else {
            // Positive factors shrink the scale, clamped to [0.5, 10]. For example, a factor of 10
            // lowers 1.0 to 0.9.
            scalingFactor = scalingFactor - 0.01 * factor;
            if (scalingFactor < 0.5)
                scalingFactor = 0.5;
            if (scalingFactor > 10)
                scalingFactor = 10;
        }
        projectionMatrixNeedsRefresh = true;
    }

    /** These parameters' values are stored in rotateX, rotateY and rotateZ variables. */
    public void rotate(double angleX, double angleY, double angleZ) {
        rotateX = angleX;
        rotateY = angleY;
        rotateZ = angleZ;
    }

    public void shift(double shiftx, double shifty) {
        this.shiftx += shiftx;
        this.shifty += shifty;
    }

    /**
     * to set the rotate matrix to identity and the shift to zero.
     */
    public void resetView() {
        if (gl == null) {
            System.out.println("gl is null in " + inRow + ", " + inColumn + ", GraphicCell.resetView, will not be executed.");
            return;
        }


        // rotateMatrix is reset in place, so components given this array through setRotateMatrix
        // may see the change.
        GeomCalc.setIdentity(rotateMatrix);
        updateRotationMatrix();
        setCameraZ(true);

        shiftx = 0.0;
        shifty = 0.0;
        setAntialias(false);
        setMatrices();

        projectionMatrixNeedsRefresh = true;
    }

    /**
     * to set the zoom parameter to the base-level value
     * (i.e. the value that cancels manual zooming but keeps autozoom level).
     */
    public void resetZoom() {
        if (gl == null) {
            System.out.println("gl is null in " + inRow + ", " + inColumn + ", GraphicCell.resetZoom, will not be executed.");
            return;
        }

        // Recomputes baseCameraZ without moving the origin, then applies the offset stored in
        // needsResetZoom.
        setCameraZ(false);
        cameraZ += needsResetZoom;
        setMatrices();

        projectionMatrixNeedsRefresh = true;
    }

    /**
     * applies given angle parameters
     * on the local rotation matrix.
     */
    private void updateRotationMatrix() {
        gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glRotated(rotateX, 1.0, 0.0, 0.0);
            gl.glRotated(rotateY, 0.0, 1.0, 0.0);
            gl.glRotated(rotateZ, 0.0, 0.0, 1.0);
            gl.glMultMatrixf(rotateMatrix, 0);
            // The rotations are applied in front of the existing matrix, so the new rotation is
            // relative to the current orientation. The result is read back into the same array.
            gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, rotateMatrix, 0);


            // inform all GraphicComponents about the new rotation matrix
            Iterator i = components.iterator();
            while (i.hasNext()) {
                ((GraphicComponent) i.next()).setRotateMatrix(rotateMatrix);
            }
        gl.glPopMatrix();
        rotateX = 0.0;
        rotateY = 0.0;
        rotateZ = 0.0;
    }

    private void mapGlobalVector(int directionVector) {
        int rm = GeomCalc.newMatrix(rotateMatrix);
        int irm = GeomCalc.invertMatrix(rm);

        GeomCalc.multVectorWithMatrix(directionVector, irm);
        GeomCalc.deleteMatrix(irm);
        GeomCalc.deleteMatrix(rm);
    }

    public float getNearClip() {
        return nearClip;
    }

    public float getFarClip() {
        return farClip;
    }

    public float getFovY() {
        return fovY;
    }

    public void setFovY(float fovY) {
        this.fovY = fovY;
    }

    /**
     * computes the vertical field of view angle (in degrees) from the height of the cell.
     */
    private void computeFovY() {
        // For example, a height of 615 gives atan2(10, 40), about 0.245 rad, so fovY is about
        // 14.04 degrees.
        double radtheta = Math.atan2(25.0 * height / 1537.6, 40.0);
        fovY = (float) (180.0 * radtheta / Math.PI);
    }

    public float[] getRotateMatrix() {
        return rotateMatrix;
    }

    public void setRotateMatrix(float[] rm) {
        // The 16 values are copied into the existing array, so references held by components stay
        // valid.
        System.arraycopy(rm, 0, rotateMatrix, 0, 16);
    }

    public double getShiftX() {
        return shiftx;
    }

    /**
     * The shift accumulates across calls and is cleared only by resetView or by setting the
     * transformation center.
     */
    public double getShiftY() {
        return shifty;
    }

    public double getCameraZ() {
        return cameraZ;
    }

    /** @param modifyOrigin if true, the origin is moved to the center of the components. */
    private void setCameraZ(boolean modifyOrigin) {
        setBoundingSphereRadius(modifyOrigin);
        if (components.isEmpty()) {
            // With no components the camera falls back to DEFAULT_CAMERA_Z, and the radius keeps
            // its previous value.
            baseCameraZ = cameraZ = DEFAULT_CAMERA_Z;
        } else {
            // The distance factor is based on the smaller cell side. For example, 400 px gives 12
            // - 4 = 8, and 50 px gives 12 + 5 = 17 (float arithmetic). cameraZ is that factor
            // times the bounding sphere radius.
            float s = width < height ? width : height;
            if (s >= 100) {
                s = 12 - s / 100;
            } else {
                s = 12 + s / 10;
            }

            baseCameraZ = cameraZ = s * boundingSphereRadius;
        }
    }

    public int getMinCameraZ() {
        return 1;
    }

    public int getMaxCameraZ() {
        return 800;
    }

    /**
     * @param v sets the distance of the near clipping plane from the
     * cameraZ value of the GraphicCell.
     */
    public void setClippingPlane(float v) {
        // The value is stored as an offset from cameraZ, not as an absolute distance.
        clippingPlanePosition = DEFAULT_NEAR_CLIP + v;
        projectionMatrixNeedsRefresh = true;
    }

    public void setFarClippingPlane(float v) {
        farClippingPlanePosition = v;
        projectionMatrixNeedsRefresh = true;
    }
    
    public void enableFog(boolean fogEnabled) {
        this.fogEnabled = fogEnabled;
    }

    void setFog() {

        if (fogEnabled) {
            gl.glEnable(GL.GL_FOG);

            // The range is recomputed on a modifier change, when the camera has moved, or when
            // start equals end. Equal modifiers are pushed one apart so fog start and end never
            // coincide.
            if (fogModified || cameraZ != prevCameraZ || fogstart == fogend) {
                if (fogModifierNear == fogModifierFar) fogModifierFar++;
                fogstart = (float) cameraZ + fogModifierNear;
                fogend = (float) cameraZ + fogModifierFar;
                fogModified = false;
            }

            gl.glFogf(GL.GL_FOG_START, fogstart);
            gl.glFogf(GL.GL_FOG_END,   fogend);
        } else {
            gl.glDisable(GL.GL_FOG);
        }
    }

    /**
     * sets the radius of an imaginary sphere that embraces the visible
     * GraphicComponents which modify the origin.
     * @param modifyOrigin if true, the origin is moved to the center of their bounding box.
     */
    private void setBoundingSphereRadius(boolean modifyOrigin) {
        BoundingBox bb = new BoundingBox();

        // With no components, origin and radius are left unchanged.
        if (components.isEmpty()) {
            return;
        }

        for (int i = 0; i < components.size(); i++) {
            GraphicComponent gc = (GraphicComponent) components.get(i);
            if (gc.modifiesOrigin && gc.isVisible()) {
                // Only visible components flagged modifiesOrigin contribute to the box, and with
                // it to the camera distance and center.
                bb.setWithCondition(gc.boundingBox);
            }
        }
        bb.ready();
        
        if (modifyOrigin) {
            setTransformationCenterX(bb.centerx());
            setTransformationCenterY(bb.centery());
            setTransformationCenterZ(bb.centerz());
        }
        
        boundingSphereRadius = bb.getBoundingRadius();
    }

    /** computes the position of the near and far clipping planes. */
    private void computeClippingPlanes() {
        // The near plane follows the camera: by default 30 + (-59.9) = -29.9, clamped up to 0.1.
        nearClip = (float) cameraZ + clippingPlanePosition;
        nearClip = nearClip < DEFAULT_NEAR_CLIP ? DEFAULT_NEAR_CLIP : nearClip;

        farClip = (float) cameraZ + farClippingPlanePosition;
        // The far plane is capped at 800 + 450 = 1250 and always kept at least 1 beyond the near
        // plane.
        farClip = farClip > getMaxCameraZ() + DEFAULT_FAR_CLIP? getMaxCameraZ() + DEFAULT_FAR_CLIP : farClip;
        farClip = farClip <= nearClip ? nearClip + 1 : farClip;
    }
}
