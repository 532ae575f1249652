/*
 * Lays out a grid of GraphicCell views on one OpenGL canvas inside a Swing panel, and routes
 * component, selection, view and draw-property calls either to the active cell or to every cell.
 * Edits never draw directly: they queue events or mark cells through needsRefresh and needsReset.
 * The JOGL display callback later drains the event handler's queue, applies pending view resets,
 * redraws the marked cell or every cell, and draws borders when there is more than one cell. The
 * GL and GLU handles arrive only in init, which hands them to the cells through setContexts, so
 * methods that touch gl directly need init to have run. Cells are stored row-major with row 0
 * drawn at the top, and the grid can grow or shrink while keeping the cells that overlap the old
 * layout.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.util.GLText;
import beldetia.marvin.space.util.ImageUtils;

import com.sun.opengl.util.TileRenderer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;
import javax.swing.JPanel;

/**
 * The 3D graphic scene to draw the graphic components.
 * This class contains instances of classes derived from
 * GraphicComponent and implements the GLEventListener interface.
 */
public class GraphicScene extends JPanel implements GLEventListener {
    /**
     * Description of the environment.
     */
    public static String GLInfo;
    
    static {
        // Set in a static block so both properties are in place as soon as the class loads, before
        // the constructor creates any GLCanvas; sun.java2d.noddraw stops Java2D from using
        // DirectDraw.
        System.setProperty("sun.java2d.noddraw", "true");
        System.setProperty("jogl.GLContext.noopt", "true");
        // GLInfo starts empty and is replaced either by the load error text in the constructor or
        // by the renderer description that init builds.
        GLInfo = "";
    }	
    
    /**
     * Interactive mode when the structures stand
     */
    public static final int MODE_STANDING=1;
    /**
     * Interactive mode when a component is moving
     */
    public static final int MODE_MOVING=2;
    /**
     * Values for verboseLevel: BASIC and DEVEL both count as verbose in isVerbose, and getGLInfo
     * adds the extension list for DEVEL even when it is not asked for.
     */
    public static final int VERBOSE_LEVEL_NONE=0;
    public static final int VERBOSE_LEVEL_BASIC=1;
    public static final int VERBOSE_LEVEL_DEVEL=2;
    
    /**
     * Ranges taken by setDrawProperty with a range argument and carried by cell events: the whole
     * scene, the active cell, or a single component.
     */
    public static final int SCENE_RANGE=1;
    public static final int CELL_RANGE=2;
    public static final int COMPONENT_RANGE=3;
    
    /**
     * Created in the constructor and registered for mouse, wheel and key input on the canvas; it
     * also holds the event queue that display drains on the GL thread.
     */
    private MSpaceEventHandler    eventHandler;

    /**
     * Prints the two properties set in the static block; the setVerbose methods call it whenever
     * verbosity ends up on.
     */
    public static void printProperties(){
        System.out.println("sun.java2d.noddraw: "+System.getProperty("sun.java2d.noddraw"));
        System.out.println("jogl.GLContext.noopt: "+System.getProperty("jogl.GLContext.noopt"));
    }
    
    
    /**
     * Optional; while it is null, setProgress does nothing and init's finally block skips stopping
     * it.
     */
    private JMSpaceProgressBar   progressBar           = null;
    /** Number of rows of the cells.  */
    private int                  rowCount           = 1;
    /**
     * rowCount and columnCount are kept positive: setSceneSize ignores non-positive values, and
     * every layout calculation divides by them.
     */
    private int                  columnCount        = 1;
    /**
     * Index of the cell that receives cell-level calls, or -1 when no cell is active; most
     * cell-level methods return early or return a fallback value on -1.
     */
    private int                  activeCell         = -1;
    /**
     * Row-major order: the cell at row r and column c sits at index r*columnCount+c. After each
     * initCells call its length equals cellCount.
     */
    private GraphicCell[]        cells;
    /**
     * Evaluated during field initialization with the default 1x1 grid; the constructor and
     * setSceneSize recompute it from the real counts.
     */
    private int                  cellCount          = rowCount*columnCount;
    /**
     * Pending redraw marker read by display: -1 or cellCount draws every cell, and any other value
     * is the single cell to draw. Only needsRefresh and refreshed change it.
     */
    private int                  needsRefresh       = -1;
    /**
     * Pending view-reset marker read by display: cellCount resets every cell, an index resets that
     * one cell, and -1 means no reset is pending.
     */
    private int                  needsReset         = cellCount;
    /** True if the scene is already initialized */
    private boolean              initialized        = false;
    /** True if antiliasing is enabled for cells */
    private boolean              antialias          = false;
    /** True if each cell rotate simultaneously */
    private boolean              synchronousMode    = false;
    
    private int                  verboseLevel       = VERBOSE_LEVEL_NONE;
    
    /**
     * Last mode passed to setMotionMode, kept so that an unchanged mode is not pushed to the cells
     * again.
     */
    private int                  motionmode         = MODE_STANDING;
    
    /**
     *  Width of the scene
     */
    private int                   width              = 0;
    /**
     *  Height of the scene
     */
    private int                   height             = 0;
    /**
     * Handed to every cell and used as the GL clear color and fog color.
     */
    private Color                 backgroundColor    = new Color(0,0,0);
    /**
     * Set by the background setters; while it is true, display reapplies the clear color and fog
     * color on the GL thread.
     */
    private boolean               backgroundColorChanged = false;
    /**
     * Used directly as the alpha of the GL clear color: 0 when the background is transparent, 1
     * when it is opaque. It starts at 0, so isTransparentBackgroundEnabled is true at first.
     */
    private int                   transparentBackground  = 0;
    private boolean               smoothBackground       = false;

    /**
     *  Holds the current rotation value to rotate on the x axis
     */
    private double                rx;
    /**
     *  Holds the current rotation value to rotate on the y axis
     */
    private double                ry;
    /**
     *  Holds the current rotation value to rotate on the z axis
     */
    private double                rz;
    
    /**
     * gl, glu and glAutoDrawable stay null until init stores them; isGLInitialized tests gl and
     * glAutoDrawable.
     */
    private GL  gl;
    private GLU glu;
    private GLAutoDrawable glAutoDrawable;
    /**
     * Null when the native OpenGL libraries fail to load; a label then takes its place, and input
     * wiring, the drop target and canvas sizing are skipped.
     */
    private GLCanvas canvas;
    /**
     * Filled in by the constructor before the canvas is created from it.
     */
    private GLCapabilities capabilities = new GLCapabilities();
    /**
     * Built on first use in drawUnlicensedPainting and reused afterwards.
     */
    private GLText                    gltext             = null;
	
	/**
	 * Scene-wide draw settings filled by initDrawProperties; new cells copy them, and a
	 * scene-range setDrawProperty writes to them and to every cell.
	 */
	private Properties globalDrawProperties = new Properties();
    
    /**
     * Default constructor.
     */
    public GraphicScene() throws Exception{
        // The no-argument form builds a 1x1 grid.
        this(1,1);
    }
    
    /**
     * Creates a scene with the given row count and
     * column count of the cells.
     * @param rowCount Number of rows of the cells
     * @param columnCount Number of columns of the cells
     */    
    public GraphicScene(int rowCount, int columnCount) throws Exception{
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        // Recomputed here because the field initializer used the default 1x1 counts.
        cellCount = rowCount*columnCount;
        
        // The 8 alpha bits give the framebuffer somewhere to keep the clear alpha chosen through
        // setTransparentBackground.
        capabilities.setHardwareAccelerated(true);
        capabilities.setDoubleBuffered(true);
        capabilities.setAlphaBits(8);
        
        // LinkageError covers UnsatisfiedLinkError and NoClassDefFoundError, so construction
        // carries on and the panel still exists without a canvas.
        try {
            canvas = new GLCanvas(capabilities);
        } catch (LinkageError e) {
            // The native OpenGL libraries could not be loaded: the scene only says so.
            GLInfo = "OpenGL is not available: " + e.getMessage();
            System.err.println(GLInfo);
        }
        
        setLayout(new BorderLayout());
        // Created before the canvas branch so it exists in both cases; processEvent and the remove
        // methods use it whether or not a canvas was built.
        eventHandler  = new MSpaceEventHandler(this);
        if (canvas == null) {
            add(new javax.swing.JLabel(GLInfo, javax.swing.SwingConstants.CENTER));
        } else {
        // This panel is the GL listener, so JOGL calls its init, reshape and display on the
        // rendering thread.
        canvas.addGLEventListener(this);
        
        add(canvas);
        
        canvas.addMouseListener(eventHandler);
        canvas.addMouseMotionListener(eventHandler);
        canvas.addMouseWheelListener(eventHandler);
        canvas.addKeyListener(eventHandler);      
        }
        
        // The order matters: the draw properties must exist before initCells copies them into the
        // new cells, and the cells must exist before setActiveCell marks cell 0.
        initDrawProperties();
        initCells();
        setActiveCell(0);
        // Both markers are set to cellCount so the first display resets every view and draws every
        // cell, replacing the single-cell refresh that setActiveCell just recorded.
        needsRefresh = cellCount;
        needsReset   = cellCount;
    }
    
    public void setProgressBar(JMSpaceProgressBar progressBar){
        this.progressBar = progressBar;
    }
    
    public boolean isVerbose(){
        return verboseLevel != VERBOSE_LEVEL_NONE;
    }
    
    public int getVerboseLevel(){
        return verboseLevel;
    }
    
    /**
     * Maps true to BASIC and false to NONE, passes the flag to each cell, and prints the system
     * properties when verbosity is on.
     */
    public void setVerbose(boolean flag){
       verboseLevel = (flag?VERBOSE_LEVEL_BASIC:VERBOSE_LEVEL_NONE);
       for(int i=0;i<cells.length;i++){
           cells[i].setVerbose(flag);
       }
       if(isVerbose()){
          printProperties();
       }
    }
    
    /**
     * Stores the level as given, with no range check; any nonzero level counts as verbose.
     */
    public void setVerbose(int level){
       verboseLevel = level;
       for(int i=0;i<cells.length;i++){
           cells[i].setVerbose(level);
       }
       if(isVerbose()){
          printProperties();
       }
    }
    
    /**
     * Sets the given listener as the partner of a drop target
     * on the canvas.
     * @param dl Partner for the drop target
     **/
    public void setDropTarget(DropTargetListener dl){
        if(canvas!=null)
            canvas.setDropTarget(new DropTarget(canvas, dl));
    }

    /**
     * Events are queued rather than run, and display handles them on the GL thread before drawing,
     * so each call also marks cells for redraw; scene-wide events mark every cell.
     */
    public void processAwtEvent(AWTEvent evt, String evtID, String evtValue){
        eventHandler.putEventToQueue(new Event(evt,evtID,evtValue));
        needsRefresh(cellCount);
    }
     
    public void processEvent(String evtID, String evtValue){
        eventHandler.putEventToQueue(new Event(evtID,evtValue));
        needsRefresh(cellCount);
    }
    
    /**
     * Cell and component events mark only the active cell; with no active cell the -1 passed on is
     * ignored by needsRefresh.
     */
    public void processCellEvent(String evtID, String evtValue){
        eventHandler.putEventToQueue(new Event(evtID,evtValue,CELL_RANGE));
        needsRefresh(activeCell);
    }
    
    public void processComponentEvent(Object component, String evtID, String evtValue){
        eventHandler.putEventToQueue(new Event(component,evtID,evtValue));
        needsRefresh(activeCell);
    }
    
    public MSpaceEventHandler getEventHandler(){
        return eventHandler;
    }
    
    /**
     * Nothing happens when the mode is unchanged; otherwise the new mode goes to each cell.
     */
    public void setMotionMode(int mode){
        if(motionmode == mode){
            return;
        }
        motionmode = mode;
        for(int i=0;i<cellCount;i++){
            cells[i].setMotionMode(mode);
        }
    }

    /**
     * While on, rotation, zoom, shift and transformation-center changes go to every cell, and
     * display redraws every cell each frame.
     */
    public void setSynchronousMode(boolean state){
        this.synchronousMode = state;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public void measureFrameRate(){
    }
    
    /**
     *  Return the width of the scene in pixels
     *
     *@return    width of the scene as an int
     */
    public int getViewportWidth() {
        return width;
    }

    /**
     *  Return the height of the scene in pixels
     *
     *@return    height of the scene as an int
     */
    public int getViewportHeight() {
        return height;
    }
    
    /**
     * Non-positive counts leave the grid unchanged. The active cell is cleared first because its
     * index may not exist in the new grid; initCells keeps the overlapping cells, setContexts
     * gives every cell its row, column, index, origin and GL, and setSize recomputes cell sizes
     * from the panel's size. Only a 1x1 result gets an active cell again here.
     */
    public void setSceneSize(int rowCount, int columnCount) throws Exception{
        if(rowCount<=0 || columnCount<=0){
            return;
        }
        int oldrc = this.rowCount;
        int oldcc = this.columnCount;
        
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        
        cellCount = rowCount*columnCount;
        deactivateActiveCell();
        initCells(oldrc,oldcc);
        setContexts();
        setSize(super.getWidth(),super.getHeight());
        if(cellCount==1){
            setActiveCell(0);
        }
        needsRefresh(cellCount);
    }
    
    /**
     * Activates the first cell holding no components. When every cell holds some, the grid grows
     * by a row if rows are fewer than columns and by a column otherwise, then the search runs
     * again; starting full at 1x1 the grid goes to 1x2, then 2x2, then 2x3, then 3x3.
     */
    public void createNewCell() throws Exception{
        for(int i=0; i<cells.length; i++){
            if(cells[i].getComponentCount() == 0){
                setActiveCell(i);
                return;
            }
        }
        if(rowCount < columnCount){
            setSceneSize(rowCount+1,columnCount);
        }else{
            setSceneSize(rowCount,columnCount+1);
        }
        for(int i=0; i<cells.length; i++){
            if(cells[i].getComponentCount() == 0){
                setActiveCell(i);
                return;
            }
        }
    }
    
    /**
     * Sizes that are not positive are ignored without passing them to the superclass.
     */
    public void setBounds(int x,int y, int width, int height) {
        if(width<=0 || height<=0){
            return;
        }
        super.setBounds(x,y,width,height);

        if(canvas==null){
            return;
        }
        
        // Integer division snaps the scene to whole cells: width 1001 with 3 columns gives cells
        // 333 wide and a scene and canvas 999 wide.
        int cellWidth  = width /columnCount;
        int cellHeight = height/rowCount;
        
        this.width = cellWidth*columnCount;
        this.height = cellHeight*rowCount;
        
        canvas.setSize(this.width, this.height);
        
        for(int i=0; i<cellCount; i++){
            // GL origins count from the bottom, so row 0 gets the highest y: with height 600 and 2
            // rows, row 0 starts at y 300 and row 1 at y 0. The x origin uses the unsnapped width,
            // so column 1 of 3 at width 1001 starts at 333.
            cells[i].setOrigin(getCellColumn(i)*width /columnCount,
                               (rowCount-1 - getCellRow(i))*height/rowCount );
            cells[i].setSize( cellWidth, cellHeight );
        }
        
        // The event handler learns of the new size, and every cell is marked for redraw.
        eventHandler.sceneSizeChanged();
        needsRefresh(cellCount);
    }
    
    /**
     *  Changes the size of the scene
     *
     *@param  sizex   width of the scene as an int
     *@param  sizey   height of the scene as an int
     */
    public void setSize(int sizex, int sizey) {
        // Lays out the cells like setBounds, but once GL is initialized it also redraws at once
        // instead of only marking cells.
        if(sizex<=0 || sizey<=0){
            return;
        }
            
        int cellWidth  = sizex /columnCount;
        int cellHeight = sizey/rowCount;
        
        width  = cellWidth *columnCount;
        height = cellHeight*rowCount;
        
        // The panel keeps the requested size while the canvas gets the snapped one, so any
        // leftover pixels stay outside the canvas.
        super.setSize(sizex,sizey);
        
        if(canvas!=null)
            canvas.setSize(width, height);

        for(int i=0; i<cellCount; i++){
            cells[i].setOrigin(getCellColumn(i)*width /columnCount,
                               (rowCount-1 - getCellRow(i))*height/rowCount );
            cells[i].setSize( cellWidth, cellHeight );
        }
        
        eventHandler.sceneSizeChanged();
        if(isGLInitialized()){
             glAutoDrawable.display();
        }
    }

    /**
     * Sets the near edge tolerance of every cell.
     * @param tolerance Width of the traversed area
     */
    public void setNearEdgeTolerance(int tolerance){
        for(int i=0; i<cellCount; i++){
            cells[i].setNearEdgeTolerance( tolerance );
        }
    }
    
    /**
     * With no active cell these edge getters fall back to the whole scene: top is height, bottom
     * and left are 0, right is width.
     */
    public int getCellTop(){
        if(activeCell==-1){
            return height;
        }
        return cells[activeCell].getTop();
    }
    
    public int getCellButtom(){
        if(activeCell==-1){
            return 0;
        }
        return cells[activeCell].getButtom();
    }
    
    public int getCellLeft(){
        if(activeCell==-1){
            return 0;
        }
        return cells[activeCell].getLeft();
    }
    
    public int getCellRight(){
        if(activeCell==-1){
            return width;
        }
        return cells[activeCell].getRight();
    }
    
    /**
     * Exact after a layout, because width and height are snapped to whole multiples of the column
     * and row counts.
     */
    public int getCellWidth(){
        return (width/columnCount);
    }
    
    public int getCellHeight(){
        return (height/rowCount);
    }
    
    /**
     * Returns the number of rows of the cells.
     * @return Row count
     */    
    public int getRowCount(){
        return rowCount;
    }

    /**
     * Returns the number of columns of the cells.
     * @return Column count
     */    
    public int getColumnCount(){
        return columnCount;
    }
    
    /**
     * Return the number of cells
     * @return the number of cells
     */
    public int getCellCount(){
        return cellCount;
    }

    /**
     * Takes the column count as an argument so initCells can index the old layout with the old
     * column count.
     */
    private int getCellIndex(int rowIndex, int columnIndex, int columnCount){
        return rowIndex*columnCount+columnIndex;
    }
    
    /**
     * For 3 columns, index 5 gives row 1 and, in getCellColumn, column 2.
     */
    private int getCellRow(int cellIndex){
        return cellIndex/columnCount;
    }
    
    private int getCellColumn(int cellIndex){
        return cellIndex%columnCount;
    }
    
    private int getCellIndex(int rowIndex, int columnIndex){
        return rowIndex*columnCount + columnIndex;
    }
    
    /**
     *  Returns the number of GraphicComponents added to the scene
     *
     *@return    Number of GraphicComponents in the scene
     */
    public int getGraphicComponentCount(){
        // Counts components in every cell, not only the active one.
        int cc = 0;
        for(int i=0;i<cells.length;i++){
            cc += cells[i].getComponentCount();
        }
        return cc;
    }

    /**
     *  Adds a GraphicComponent to the active cell of the scene
     *
     *@param  component GraphicComponent to add
     */
    public boolean addComponent(GraphicComponent component) throws Exception{
        // Adds to the active cell, or to cell 0 when none is active. A failed check returns false
        // without adding. The component then gets the progress bar, the GL handles only if init
        // has run, and an id made of the cell index and its index inside the cell.
        int cellIndex = (activeCell!=-1?activeCell:0);
        if(!isAbleToAddComponent(component, cellIndex)){
            return false;
        }
        int ci = cells[cellIndex].addComponent(component);
        component.setProgressBar(progressBar);
        if(isGLInitialized()){
           component.setGL(gl,glu);
        }
        component.setId(cellIndex,ci);
		needsRefresh(cellIndex);
        return true;
    }
    
    /**
     * Makes an empty cell active, growing the grid when needed, before adding the component there.
     */
    public boolean addComponentToEmptyCell(GraphicComponent gc) throws Exception{
        createNewCell();
        return addComponent(gc);
    }
    
    /**
     * Adds a GraphicComponent to a scene's graphic cell
     * @param component GraphicComponent to add
     * @param cellIndex Index of the graphic cell
     */    
    public boolean addComponent(GraphicComponent component, int cellIndex) throws Exception{
        // cellIndex must be a valid index, since nothing is checked here; unlike the
        // single-argument form, the component does not receive the progress bar.
        int ci = cells[cellIndex].addComponent(component);
        if(isGLInitialized()){
           component.setGL(gl,glu);
        }
        component.setId(cellIndex,ci);
		needsRefresh(cellIndex);
        return true;
    }
    
    /**
     * Creates and adds a coordinate system to the scene.
     * @return A new CoordinateComponent
     */    
    public CoordinateComponent addCoordinateSystem(int cellIndex)throws Exception{
        // The new coordinate system is named and placed in the given cell through the unchecked
        // add.
        CoordinateComponent gc = new CoordinateComponent();        
	gc.setName("Coordinate System");
        addComponent(gc,cellIndex);
        return gc;
    }
    
    /**
     * After removal the selection bar is updated and the active cell marked for redraw; nothing
     * happens with no active cell.
     */
    public void removeSelectedComponents(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].removeSelectedComponents();
        eventHandler.updateSelectionBar();
        needsRefresh(activeCell);
    }
    
    public void removeUnselectedComponents(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].removeUnselectedComponents();
        eventHandler.updateSelectionBar();
        needsRefresh(activeCell);
    }
    
    /**
     * Works on every cell, unlike the other remove methods that act on the active cell.
     */
    public void removeUnselectedMonitors(){
        for(int j=0; j<cellCount; j++){
            cells[j].removeUnselectedMonitors();
        }
        eventHandler.updateSelectionBar();
        needsRefresh(cellCount);
    }
    
    public void removeAllComponents(){
        // The selection bar is cleared before the components go, then the palette chooser and iso
        // spinner are rechecked.
        eventHandler.clearSelectionBar();
    	for(int j=0; j<cellCount; j++){
     	   	cells[j].removeAllComponents();
    	}
        eventHandler.checkPaletteChooser();
        eventHandler.updateIsoSpinner();
        needsRefresh(cellCount);
    }
    
    /**
     * Removes by class in the active cell only and does not update the selection bar.
     */
    public void removeAllComponents(Class c){
        if(activeCell==-1){
            return;
        }
    	cells[activeCell].removeComponent(c);
        needsRefresh(activeCell);
    }

    public void removeComponent(GraphicComponent component){
    	// Finds the cell through the cell index stored in the component's id, so that id must
    	// still match the cell holding it.
    	cells[component.getId().getCellIndex()].removeComponent(component);
        needsRefresh(component.getId().getCellIndex());
        eventHandler.checkPaletteChooser();
        eventHandler.updateIsoSpinner();
    }
    
    public void removeComponent(UOID componentId){
    	cells[componentId.getCellIndex()].removeComponent(componentId.getComponentIndex());
        needsRefresh(componentId.getCellIndex());
    }

    public boolean containsComponent(GraphicComponent gc){
        // Stops at the first cell that reports the component.
        for(int i=0;i<cells.length;i++){
            if(cells[i].containsComponent(gc)){
               return true;
            }
        }
        return false;
    }
    
    /**
     * Checks if it is possible to add the specified component to specified cell.
     * @param component GraphicComponent to add
     * @param cellIndex Index of the graphic cell
     * @return True if the component can be added
     */    
    private boolean isAbleToAddComponent(GraphicComponent component, int cellIndex){
       // Each failed check prints a message on stderr and returns false: missing cells array, null
       // component, index outside 0 to cellCount-1, or an empty slot.
       if(cells == null){
          System.err.println("cells have not been initialized");
          return false;
       }
       if(component == null){
          System.err.println("component have not been initialized");
          return false;
       }
       if(cellIndex<cellCount && cellIndex>=0){
          if(cells[cellIndex] == null){
             System.err.println("cells["+cellIndex+"] have not been initialized");
             return false;
          }
       } else {
          System.err.println("cellIndex is out of range");
          return false;
       }
       return true;
    }
    
    /**
     * Activates the specified cell
     * @param i Index of the cell to activate
     */
    public void setActiveCell( int i ){
        // i is not range-checked here. The previous cell is made inactive first so the old and new
        // cells are not both left active, then the new one is marked for redraw.
        if(activeCell>=0){
           cells[activeCell].setInactive();
        }
        activeCell = i;
        cells[activeCell].setActive();
        needsRefresh(activeCell);
    }
    
    /**
     * Deactivates the active cell.
     */
    public void deactivateActiveCell(){
        // Does nothing when no cell is active and does not mark any cell for redraw.
        if(activeCell>=0){
           cells[activeCell].setInactive();
           activeCell = -1;
        }
    }

    public GraphicCell getCell(int cellIndex){
        return cells[cellIndex];
    }
    
    public int getActiveCellIndex(){
        return activeCell;
    }
    
    /**
     * Returns the active cell.
     * @return Active cell, or null if no cell is active
     */
    public GraphicCell getActiveCell(){
        return (activeCell==-1?null:cells[activeCell]);
    }
    
    /**
     * Decides whether a cell is the active state.
     * @param cellIndex The index of the cell to being decided
     * @return True if the cell is active. Allways true if the scene
     * contains 1 cell
     */
    public boolean isActiveCell(int cellIndex){
        // A single-cell scene always counts as active, even when activeCell is -1 after
        // deactivateActiveCell.
        return (cellCount == 1) || (cellIndex == activeCell);
    }
    
    /** Returns true if the active cell has at least one selected component */
    public boolean hasSelectedComponent(){
        if(activeCell==-1){
            return false;
        }
    	return (cells[activeCell].hasSelectedComponent());
    }

    /**
     * Returns true if the active cell has at least one selected component element
     */
    public boolean hasSelectedComponentElement(){
        if(activeCell==-1){
            return false;
        }
        return (cells[activeCell].hasSelectedComponentElement());
    }

    /** 
     * Returns the GraphicComponent with the given index
     * in the active cell
     * @see beldetia.marvin.space.GraphicComponent
     */	
    public GraphicComponent getGraphicComponent(int componentIndex){
        if(activeCell==-1){
            return null;
        }
        return cells[activeCell].getComponent(componentIndex);
    }   

    public GraphicComponent getGraphicComponent(int cellIndex, int componentIndex){
        // An out-of-range cell index gives null instead of an exception.
        if(cellIndex>=0 && cells.length>cellIndex){
            return (cells[cellIndex].getComponent(componentIndex));
        }
        return null;
    }

    public GraphicComponent getGraphicComponent(UOID id){
        // The id's cell index is used without a range check.
        return cells[id.getCellIndex()].getComponent(id.getComponentIndex());
    }
    
    public void hideSelectedComponents(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].hideSelectedComponents();
        needsRefresh(activeCell);
    }

    public void hideUnselectedComponents(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].hideUnselectedComponents();
        needsRefresh(activeCell);
    }
    
    
    public void fadeSelectedComponents(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].fadeSelectedComponents();
        needsRefresh(activeCell);
    }

    public void fadeUnselectedComponents(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].fadeUnselectedComponents();
        needsRefresh(activeCell);
    }

    public void showAllComponents(){ 
         if(activeCell==-1){
            return;
        }
        cells[activeCell].showAllComponents(); 
        needsRefresh(activeCell);
    }
    
    public void showFaded(){ 
         if(activeCell==-1){
            return;
        }
        cells[activeCell].showFaded(); 
        needsRefresh(activeCell);
    }
    
    public void hideAllMonitors(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].hideAllMonitors();
        needsRefresh(activeCell);
    }
    
    public void showAllMonitors(){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].showAllMonitors();
        needsRefresh(activeCell);
    }
    
    public void showAllComponents(Class c){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].showAllComponents(c); 
        needsRefresh(activeCell);
    }
    
    public void hideAllComponents(Class c){
        if(activeCell==-1){
            return;
        }
        cells[activeCell].hideAllComponents(c); 
        needsRefresh(activeCell);
    }
    
    /**
     * Matches with getClass().equals, so instances of subclasses of c are not collected; returns
     * null with no active cell and an empty list when nothing matches.
     */
    public ArrayList getAllComponents(Class c){
        if(activeCell==-1){
            return null;
        }
        ArrayList list = new ArrayList();
        GraphicCell cell = cells[activeCell];
        for(int i=0;i<cell.getComponentCount();i++){
            if(cell.getComponent(i).getClass().equals(c)){
                list.add(cell.getComponent(i));
            }
        }
        return list;
    }
    
    public String getDrawProperty(String name){
        // Properties.get gives null for a key that has never been set.
        return (String)globalDrawProperties.get(name);
    }
    
    public String getCellDrawProperty(String name){
        if(activeCell == -1){
            // Returns an empty string rather than null when no cell is active.
            return "";
        }
        return cells[activeCell].getCellDrawProperty(name);
    }
    
    
    public String getCellDrawProperty(int cellIdx, String name){
        return cells[cellIdx].getCellDrawProperty(name);
    }
    
    
    public void setCellDrawProperty(int cellIndex, String propertyName, String propertyValue)throws Exception{
        cells[cellIndex].setDrawProperty(propertyName,propertyValue);
        needsRefresh(cellIndex);
    }

    
    public void setDrawProperty(Properties properties)throws Exception{
        // Each pair goes through setDrawProperty(String,String), so it reaches the global set and
        // every cell; a key that is not a String fails the cast.
        Enumeration keys = properties.keys();
        while(keys.hasMoreElements()){
            String k = (String)keys.nextElement();    
            String v = properties.getProperty(k);
            setDrawProperty(k,v);
        }
    }

    public void setDrawProperty(String propertyName, String propertyValue)throws Exception{
        // Stored globally first so cells created later by initCells inherit the value.
        globalDrawProperties.setProperty(propertyName,propertyValue);
        for(int j=0; j<cellCount; j++){
            cells[j].setDrawProperty(propertyName,propertyValue);
        }
        needsRefresh(cellCount);
    }
    
    public void setDrawProperty(String propertyName, String propertyValue, int range)throws Exception{
        // SCENE_RANGE behaves as the two-argument form; CELL_RANGE writes only to the active cell
        // and marks nothing for redraw; COMPONENT_RANGE and any other value do nothing.
        switch(range){
            case SCENE_RANGE:
                setDrawProperty(propertyName,propertyValue);
                break;
            case CELL_RANGE:
                if(activeCell!=-1)
                 cells[activeCell].setDrawProperty(propertyName,propertyValue);
                break;
            case COMPONENT_RANGE:
                break;
        }
    }

    public void resetSettings()throws Exception{
        // Defaults overwrite only the keys they list, so other keys keep their values. The three
        // color events are queued and handled at the next display, the global set is pushed to
        // each cell, and the active view is reset.
        initDrawProperties();
        processEvent("Colors.HelixColor","#ff0000");
        processEvent("Colors.SheetColor","#00ff00");
        processEvent("Colors.CoilColor","#ffffff");
        for(int i=0;i<cellCount;i++){
            cells[i].setCellDrawProperties(globalDrawProperties);
        }
        resetView();
    }
    
    
    
    /**
     * Defaults keyed as type and setting; cells receive them through setCellDrawProperties, and
     * getDrawProperty reads them back.
     */
    private void initDrawProperties(){
        //Global settings
        globalDrawProperties.setProperty("Ligand.DrawType","BallAndStick");
        globalDrawProperties.setProperty("Ligand.Hydrogens","false");
        globalDrawProperties.setProperty("Ligand.LonePairs","false");
        globalDrawProperties.setProperty("Ligand.ColorType","CPK");
        globalDrawProperties.setProperty("Ligand.StickRadius","0.3");
        
        globalDrawProperties.setProperty("MacroMolecule.DrawType","Wire");
        globalDrawProperties.setProperty("MacroMolecule.LonePairs","false");
        globalDrawProperties.setProperty("MacroMolecule.ColorType","CPK");
        
        globalDrawProperties.setProperty("Water.DrawType","Wire");
        globalDrawProperties.setProperty("Water.ColorType","CPK");
        globalDrawProperties.setProperty("Water.Hydrogens","true");
        globalDrawProperties.setProperty("Water.BallRadius","0.4");
		
        globalDrawProperties.setProperty("Ion.DrawType","Spacefill");
        globalDrawProperties.setProperty("Ion.ColorType","CPK");
		
        globalDrawProperties.setProperty("PharmacophorePoint.DrawType","Transparent");
        globalDrawProperties.setProperty("PharmacophoreArrow.DrawType","Solid");
		
        globalDrawProperties.setProperty("Surface.DrawType","Solid");
        globalDrawProperties.setProperty("Surface.ColorType","Constant");
        globalDrawProperties.setProperty("Surface.ProbeRadius","1.4");
        globalDrawProperties.setProperty("Surface.Simplification","false");
        globalDrawProperties.setProperty("Surface.AutoResolution","true");
        globalDrawProperties.setProperty("Surface.Resolution","0.55");
        globalDrawProperties.setProperty("Surface.IsoValue","0.018");
 
        globalDrawProperties.setProperty("SecondaryStructure.DrawType","Cartoon");
        globalDrawProperties.setProperty("SecondaryStructure.ColorType","SecondaryStructure");
        
        globalDrawProperties.setProperty("Quality","Medium");
    }
    
    public void resetView(){
        // Marks only the active cell for a view reset; with no active cell nothing is marked.
        needsReset(activeCell);
    }
    
    public void resetAll(){
        // Assigns the marker directly; display's reset branch then marks every cell for redraw
        // itself.
        needsReset = cellCount;
    }
    
    /**
     *  Function to set the antialiasing for the scene
     *
     *@param  state  Enable object graphics antialiasing
     */
    public void setAntialias(boolean state) {
        // Returns early when unchanged, so cells are not touched and no redraw is marked.
        if (antialias == state) return;
        antialias = state;
        for(int i=0;i<cellCount;i++){
            cells[i].setAntialias(state);
        }
        needsRefresh(cellCount);
    }
    
    public boolean isAntialiasEnabled(){
        return antialias;
    }
    
    public Color getBackgroundColor(){
        return backgroundColor;
    }
    
    public void setBackgroundColor(Color newColor){
        backgroundColor = newColor;
        backgroundColorChanged = true;
        for(int i=0;i<cells.length;i++){
            cells[i].setBackgroundColor(backgroundColor);
        }
        needsRefresh(cellCount);
    }
    
    public boolean isTransparentBackgroundEnabled(){
        // True when the clear alpha is 0.
        return (transparentBackground == 0);
    }
    
    public void setTransparentBackground(boolean b){
        // true stores alpha 0 and false alpha 1; the flag makes display reapply the clear color on
        // the GL thread.
        transparentBackground = (b)?0:1;
        backgroundColorChanged = true;
        needsRefresh(cellCount);
    }
    
    public boolean isSmoothBackgroundEnabled(){
        return smoothBackground;
    }
    
    public void setSmoothBackground(boolean b){
        this.smoothBackground = b;
        for(int i=0;i<cells.length;i++){
            // The cell method is called by its name as spelled on GraphicCell.
            cells[i].setSmoothBackgroud(b);
        }
        needsRefresh(cellCount);
    }
    
    /**
     * JOGL calls this on resize; cell sizes are recomputed from the drawable's size with the same
     * snapping, while cell origins are left as they were.
     */
    public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height){
        int cellWidth  = width /columnCount;
        int cellHeight = height/rowCount;
        
        this.width = cellWidth*columnCount;
        this.height = cellHeight*rowCount;
        
        for(int i=0; i<cellCount; i++){
            cells[i].setSize( cellWidth, cellHeight );
        }
        needsRefresh(cellCount);
    }
    
    /**
     * Display-mode changes are ignored.
     */
    public void displayChanged(GLAutoDrawable glAutoDrawable, boolean b, boolean b1) {
	
    }
    
    public boolean isGLInitialized(){
        return gl!=null && glAutoDrawable!=null;
    }
    
    public GL getGL(){
        return gl;
    }
    
    public GLAutoDrawable getGLAutoDrawable(){
        return glAutoDrawable;
    }
    
    public GLCanvas getGLCanvas(){
        return canvas;
    }
    
    public GLCapabilities getGLCapabilities(){
        return capabilities;
    }
    
    public String getGLInfo(boolean extended){
        // gl must be non-null, that is init must have run, or these calls fail.
        String capab = "OpenGL Renderer = " + gl.glGetString(GL.GL_RENDERER)+
		 "\nOpenGL Version = " + gl.glGetString(GL.GL_VERSION)+
		 "\nOpenGL Vendor = " + gl.glGetString(GL.GL_VENDOR);
		if( extended || verboseLevel == VERBOSE_LEVEL_DEVEL){	
           capab +=  "\nOpenGL Extensions  = " + gl.glGetString(GL.GL_EXTENSIONS);
		}
        return capab;
    }   
    
    /**
     * JOGL calls this when the context is created. A second call throws inside the try, so the
     * error is reported through the event handler instead of propagating. gl, glu and the drawable
     * are stored before setContexts hands them to the cells.
     */
    public void init(GLAutoDrawable glAutoDrawable) {
        try {
            if(initialized){
                System.out.println("Init is being called by "+Thread.currentThread().getName());
                System.out.println("GL: "+gl);
                System.out.println("Multiple call to GLeventListener's init.");
                throw new RuntimeException("Exception in GL initialization: GL is already initialized");
            }
            if(progressBar!=null){
            }
            
            gl = glAutoDrawable.getGL();
            setProgress(2);
            glu = new GLU();
            setProgress(4);
            this.glAutoDrawable = glAutoDrawable;
            setProgress(6);
            // Needs gl and glu set just above; until this point the cells hold null GL handles.
            setContexts();
            setProgress(8);
            initLights();
            setProgress(10);
            
            
            // Fixed state for all cells: smooth shading, material color tracking the diffuse term,
            // filled polygons, depth test with less-or-equal, and alpha blending by source alpha.
            gl.glShadeModel(gl.GL_SMOOTH);
            
            gl.glColorMaterial( gl.GL_FRONT_AND_BACK, GL.GL_DIFFUSE);
            
            gl.glPolygonMode(gl.GL_FRONT_AND_BACK, gl.GL_FILL);
            
            gl.glDepthFunc(gl.GL_LEQUAL);
            
            gl.glClearAccum(0.0f, 0.0f, 0.0f, 0.0f);   
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            setProgress(15);
	
            gl.glLineWidth(1.0f);
            gl.glPointSize(1.0f);
            gl.glEnable(GL.GL_DEPTH_TEST);
            gl.glEnable(GL.GL_LINE_SMOOTH);
            gl.glEnable(GL.GL_POINT_SMOOTH);
            gl.glEnable(GL.GL_NORMALIZE);
            gl.glEnableClientState(GL.GL_VERTEX_ARRAY);   
            gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
            // With the scissor test on, each glScissor rectangle, as set in
            // drawUnlicensedPainting, limits where drawing and clearing land.
            gl.glEnable(GL.GL_SCISSOR_TEST);
            gl.glEnable(GL.GL_COLOR_MATERIAL);
            setProgress(25);
            
            // getRGBComponents fills red, green, blue and alpha in 0 to 1; the clear color swaps
            // that alpha for transparentBackground, while fog uses the whole array.
            float bgc[] = new float[4];
            backgroundColor.getRGBComponents(bgc);
            gl.glClearColor(bgc[0], bgc[1],bgc[2],transparentBackground);  
            setProgress(30);
            
            gl.glFogi(gl.GL_FOG_MODE, gl.GL_LINEAR);
            gl.glFogfv(gl.GL_FOG_COLOR, bgc, 0);
            gl.glFogf(gl.GL_FOG_DENSITY, 0.5f);
            setProgress(40);
            
            // Set only after all state setup, so an exception earlier in init leaves it false.
            initialized = true;    
			GLInfo = getGLInfo(false);
            if(verboseLevel != VERBOSE_LEVEL_NONE){
               System.out.println(GLInfo);
            }
            
            // Marks the active cell for a view reset at the next display.
            resetView();
            
            setProgress(100);
            
        } catch (OutOfMemoryError ome){
            eventHandler.handleMyErrors(ome);
            
        } catch (Throwable t) {
            eventHandler.handleMyErrors(t, "Initialization Error");
	    
        } finally {
            // The progress bar is stopped whether init succeeds or fails.
            if(progressBar!=null){
                progressBar.stop();
            }
        }
    }
    
    private void setProgress(int i){
        if(progressBar!=null){
            progressBar.setProgress(i);
        }
    }
    
    /**
     * On the first call it builds cellCount cells carrying the global properties and background
     * color. Later calls keep the first cells by linear index, up to the smaller of the old and
     * new counts, and add fresh cells at the end.
     */
    private void initCells()throws Exception{
        if(cells == null){

            cells = new GraphicCell[cellCount];
            for(int i=0;i<cellCount;i++){
                cells[i] = new GraphicCell();
                cells[i].setCellDrawProperties(globalDrawProperties);
                cells[i].setBackgroundColor(backgroundColor);
            }

        }else{
            int stay = cells.length < cellCount ? cells.length : cellCount;
            GraphicCell[] newcells = new GraphicCell[cellCount];
            int i;
            for(i=0;i<stay;i++){
                newcells[i] = cells[i];
            }
            for(;i<cellCount;i++){
                newcells[i] = new GraphicCell();
                newcells[i].setCellDrawProperties(globalDrawProperties);
                newcells[i].setBackgroundColor(backgroundColor);
            }
            cells   = newcells;
        }
    }
    
    /**
     * Keeps cells by row and column rather than by linear index. Going from 2x3 to 2x2 keeps a 2x2
     * block, so old index 4 (row 1, column 1) becomes new index 3.
     */
    private void initCells(int oldRowCount, int oldColumnCount)throws Exception{
        if(cells == null){
            
            cells = new GraphicCell[cellCount];
            for(int i=0;i<cellCount;i++){
                cells[i] = new GraphicCell();
                cells[i].setCellDrawProperties(globalDrawProperties);
                cells[i].setBackgroundColor(backgroundColor);
                cells[i].setSmoothBackgroud(smoothBackground);
            }
            
        }else{
            
            GraphicCell[] newcells = new GraphicCell[cellCount];
            
            // Only the block of cells that lies in both the old and the new grid is kept. Each
            // kept cell is copied to the same row and column in the new grid.
            int rc = rowCount<oldRowCount?rowCount:oldRowCount;
            int cc = columnCount<oldColumnCount?columnCount:oldColumnCount;            
            
            int i,j;
            
            for(i=0;i<rc;i++){
                for(j=0;j<cc;j++){
                    newcells[getCellIndex(i,j,columnCount)] = cells[getCellIndex(i,j,oldColumnCount)];
                }
            }
            // Slots not filled from the old grid get fresh cells carrying the global properties,
            // background color and smooth-background setting.
            for(i=0;i<cellCount;i++){
                if(newcells[i]==null){
                    newcells[i] = new GraphicCell();
                    newcells[i].setCellDrawProperties(globalDrawProperties);
                    newcells[i].setBackgroundColor(backgroundColor);
                    newcells[i].setSmoothBackgroud(smoothBackground);
                }
            }
            
            // Only on shrinking: components in dropped cells are removed while cells still holds
            // the old array, since removeComponent finds each component's cell through its stored
            // cell index.
            if(cells.length>newcells.length){
                
                // When the column count shrank, the cells in kept rows and dropped columns are
                // emptied; otherwise the cells in dropped rows and kept columns are.
                if(columnCount < oldColumnCount){
                    
                    for(i=0; i<rc; i++){
                        for(j=cc; j<oldColumnCount; j++){
                            
                            GraphicCell cell = cells[getCellIndex(i,j,oldColumnCount)];
                            Iterator ci = cell.getComponentIterator();
                            while(ci.hasNext()){
                                GraphicComponent gc = (GraphicComponent)ci.next();
                                ci.remove();
                                removeComponent(gc);
                                eventHandler.updateSelectionBar(gc);
                            }
                        }
                    }
                    
                } else {
                    
                    for(i=rc; i<oldRowCount; i++){
                        for(j=0; j<cc; j++){
                            
                            GraphicCell cell = cells[getCellIndex(i,j,oldColumnCount)];
                            Iterator ci = cell.getComponentIterator();
                            while(ci.hasNext()){
                                GraphicComponent gc = (GraphicComponent)ci.next();
                                ci.remove();
                                removeComponent(gc);
                                eventHandler.updateSelectionBar(gc);
                            }
                            
                        }
                    }
                }
            }
            
            cells   = newcells;
            
        }        
    }
    
    private void initLights(){
        // A w of 0 makes light 0 directional, shining along the z axis; lighting is two-sided, and
        // every material term uses the same gray with shininess 100.
        float pos[] = { 0.0f, 0.0f, 1.0f, 0.0f };
        gl.glLightModelf(gl.GL_LIGHT_MODEL_TWO_SIDE, 1);
        gl.glLightfv(gl.GL_LIGHT0, gl.GL_POSITION, pos, 0);
        gl.glEnable(gl.GL_LIGHTING);
        gl.glEnable(gl.GL_LIGHT0);
        gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_AMBIENT, Colors.grayF, 0); 
        gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_DIFFUSE, Colors.grayF, 0);
        gl.glMaterialfv(gl.GL_FRONT_AND_BACK, gl.GL_SPECULAR, Colors.grayF, 0);
        gl.glMaterialf(gl.GL_FRONT_AND_BACK, gl.GL_SHININESS, 100);

    }
    
    /**
     * Gives each cell its row, column, linear index, bottom-left origin and the current gl and
     * glu, which are still null before init.
     */
    private void setContexts(){
        for(int j = 0; j < cellCount; j++){
            cells[j].setContexts( getCellRow(j), getCellColumn(j), j,
                                  getCellColumn(j)*width /columnCount,
                                  (rowCount-1 - getCellRow(j))*height/rowCount,
                                  gl, glu );
        }      
    }
    
    public void display(GLAutoDrawable glAutoDrawable) {
        try {
            // The queue is drained before drawing so queued changes show in this frame; progress
            // is evi*evc/10, so 20 queued events report 0, 2, 4 and so on.
            int evc = eventHandler.getEventCount();
            int evi = 0;
            while(!eventHandler.isReady()){
                eventHandler.processNextEvent();
                setProgress(evi++*evc/10);
            }
            
            // Reapplies the clear and fog colors after a background change.
            if(backgroundColorChanged){
                float bgc[] = new float[4];
                backgroundColor.getRGBComponents(bgc);
                gl.glClearColor(bgc[0], bgc[1],bgc[2],transparentBackground);
                gl.glFogfv(gl.GL_FOG_COLOR, bgc, 0);
            }
            
            // Resets are consumed before drawing and the marker goes back to -1; a reset also
            // marks the reset cells for redraw.
            if(needsReset == cellCount){
                for(int i=0;i<cellCount;i++){
                    cells[i].resetView();
                }
                needsRefresh(cellCount);
                needsReset = -1;
            } else if(needsReset > -1 ){
                cells[needsReset].resetView();
                needsRefresh(needsReset);
                needsReset = -1;
            }
            
            // Every cell is drawn in synchronous mode or when the marker means all; otherwise only
            // the marked cell is drawn, and refreshed then points the marker at the active cell.
            if(synchronousMode || needsRefresh == cellCount || needsRefresh == -1){
                for(int i=0; i<cellCount; i++){
                    cells[i].draw();
                }
                refreshed();
                
            } else {
                cells[needsRefresh].draw();
                refreshed();
            }
            // Borders separate cells, so a single-cell scene draws none.
            if(cellCount > 1){
                drawBorders();
            }
            
        } catch (OutOfMemoryError ome){
            eventHandler.handleMyErrors(ome);
            
        } catch (Throwable t) {
            eventHandler.handleMyErrors(t, "Rendering Error");
        }
    }
    
    public void refresh(){
        // Displays without touching the markers and needs the drawable from init; redraw marks
        // every cell first.
        glAutoDrawable.display();
    }
    
    public void redraw(){
        needsRefresh(cellCount);
        glAutoDrawable.display();
    }
    
    private void drawBorders() {
    	for(int i = 0; i < cellCount; i++){
            cells[i].drawBorders();
        }
    }
    
    /**
     * Paints the panel and redisplays the GL drawable
     * once it is available.
     */
    public void paint(Graphics g) {
        super.paint(g);
        // The GL drawable is redisplayed only after init has stored it.
        if(glAutoDrawable!=null){
            glAutoDrawable.display();
        }
    }
    
    
    private void drawUnlicensedPainting(){
        // Returns when there is no GL; otherwise builds the text renderer once, sets scissor and
        // viewport to the whole scene, and draws a two-line label at (10,10).
        if(gl==null){
            return;
        }
        if(gltext == null){
            gltext = new GLText(gl,glu);
            gltext.setFont(6);
            gltext.setBackgroundColor(Colors.lightyellow);
            gltext.setBorderColor(Colors.lightyellow);
            gltext.setForegroundColor(Colors.black);
        }
        
        gl.glScissor(0,0,width,height);
        gl.glViewport(0,0,width,height);
        // Draw the text message.
        gltext.drawLabel2D(10, 10, width, height,
                "No valid license key has been found for MarvinSpace.\n" +
                "Please contact sales@vendor.example to obtain a license key.");
        
    }
    
    /**
     * Sets the index of cell which
     * needs to be redrawn
     */
    private void needsRefresh(int i) {
        // Ignores -1 and repeats. With no mark pending the index is stored; with a different index
        // pending it widens to all. From -1, marking 2 gives 2, then marking 0 gives cellCount,
        // and later marks leave it at cellCount.
        if(i==-1 || needsRefresh==i){
            return;
        }
        if(needsRefresh > -1){
            needsRefresh = cellCount;
        } else {
            needsRefresh = i;
        }
    }
    
    private void needsReset(int i){
        // Same widening rule as needsRefresh, applied to the reset marker.
        if(i==-1 || needsReset==i){
            return;
        }
        if(needsReset > -1){
            needsReset = cellCount;
        } else {
            needsReset = i;
        }       
    }
    
    private void refreshed(){
        // After a draw the marker points at the active cell, so the next display redraws at least
        // that cell; with no active cell it is -1 and every cell is drawn.
        needsRefresh = activeCell;
    }
    
    public BufferedImage getBufferedImage(){
        // Reads a canvas-sized region through gl, so init must have run and the canvas must exist.
        return ImageUtils.readPixels(gl,0,0,canvas.getWidth(),canvas.getHeight());
    }
    
    /**
     * Renders the active cell's components in 256x256 tiles into buf as three-byte BGR pixels,
     * using that cell's field of view and clip planes with the image's aspect ratio. It needs an
     * active cell and a current GL context.
     */
    public void createImage(Buffer buf, int imageWidth, int imageHeight){
        
        int tileWidth = 256, tileHeight = 256;
	TileRenderer renderer = new TileRenderer();
	    
	    renderer.setTileSize(tileWidth,tileHeight, 0);
	    renderer.setImageSize(imageWidth, imageHeight);
	    renderer.setImageBuffer(
		    GL.GL_BGR,
		    GL.GL_UNSIGNED_BYTE,
		    buf);
	    GraphicCell cell = cells[activeCell];
	    renderer.trPerspective(
		    cell.getFovY(),
		    (float)imageWidth/imageHeight,
		    cell.getNearClip(),
		    cell.getFarClip()
		    );

	    // Each tile clears color and depth and redraws the components; endTile returns true while
	    // tiles remain.
	    do {
		    renderer.beginTile(gl);
		    gl.glClear(gl.GL_DEPTH_BUFFER_BIT | gl.GL_COLOR_BUFFER_BIT);
		    cells[activeCell].drawComponents();  
	    }
	    while(renderer.endTile(gl));
    }
    
    public void activateContainerCell(GraphicComponent component){
        // Compares by identity and leaves the active cell unchanged when the component is not
        // found.
        for(int i=0;i<cells.length;i++){
            Iterator ci = cells[i].getComponentIterator();
            while(ci.hasNext()){
                GraphicComponent gc = (GraphicComponent)ci.next();
                if(gc==component){
                    setActiveCell(i);
                    return;
                }
            }        
        }
    }
    
    /**  
     * Returns the id of the object which
     * was previously drawn onto coordinates x, y.
     * If the coordinates are outside the active cell
     * the id of the cell containing them is returned.
     * @param x Horizontal screen coordinate
     * @param y Vertical screen coordinate
     * @return Id of the located object or cell
     */
    public UOID locateObject(int x, int y){
        // A point in another cell returns that cell's id. Inside the active cell the hit test gets
        // y flipped to GL's bottom-up axis: with height 600, screen y 100 becomes 500.
        int whichCell = locateCell(x,y);        
        if(whichCell!=activeCell){
            return cells[whichCell].getId();
        }
    	return cells[activeCell].locateObject(x, height-y);
    }
    
    public UOID locateObject(int x, int y, Class componentClass){
        int whichCell = locateCell(x,y);        
        if(whichCell!=activeCell){
            return cells[whichCell].getId();
        }
    	return cells[activeCell].locateObject(x, height-y, componentClass);
    }
    
    public UOID locateCellId(int x, int y){
        int whichCell = locateCell(x,y);
        return cells[whichCell].getId();
    }
    
    /**  
     * Method checks whether the given screen coordinates
     * are inside the scene's margins... 
     * @param x Horizontal screen coordinate
     * @param y Vertical screen coordinate
     * @return Cell index which contains the coordinates.
     * If the parameter is out of range returns the index
     * of the last cell.
     */
    public int locateCell(int x, int y){
        // Coordinates outside the scene map to the last cell index.
        if(	x < 0 || y < 0 || x > width-1 || y > height-1 ){
            return cellCount-1;
        }
        if(x<0){
            x = 0;
        }
        if(x>width-1){
            x = width-1;
        }
        if(y<0){
            y = 0;
        }
        if(y>height-1){
            y = height-1;
        }
        // With width 1000 and 2 columns, x 650 falls in column 1; with height 600 and 2 rows, y
        // 100 falls in row 0, giving index 1. Row 0 is the top row, matching the flipped origins.
        int column  = x/(width/columnCount);
        int row     = y/(height/rowCount);
        return getCellIndex(row,column);
    }
    
    public GraphicComponent getControllableObject(String type){
        if(activeCell!=-1){
           return cells[activeCell].getControllableObject(type);
        }
        return null;
    }
    
    public boolean locationNearEdgeX(int x, int y){
        if(activeCell==-1){
            return false;
        }
        // The X test passes y flipped to the bottom-up axis, while locationNearEdgeY passes it
        // unchanged.
        return cells[activeCell].locationNearEdgeX( x, height-y);
    }
    
    public boolean locationNearEdgeY(int x, int y){
        if(activeCell==-1){
            return false;
        }
        return cells[activeCell].locationNearEdgeY( x, y);
    }
    
    public boolean locationNearEdge(int x, int y){
        if(activeCell==-1){
            return false;
        }
        return locationNearEdgeX(x,y) || locationNearEdgeY(x,y);
    }
    
    public void clearSelection(int index){
        cells[index].clearSelections();
        needsRefresh(index);
        // Both values are null, and Component.firePropertyChange suppresses only equal non-null
        // values, so listeners are always notified.
        firePropertyChange("selection", null,null);
    }
    
    public void exclusiveSelection(UOID id){
        cells[id.getCellIndex()].exclusiveSelection(id.getComponentIndex());
        needsRefresh(id.getCellIndex());
        firePropertyChange("selection", null,null);
    }

    public void extendSelection(UOID id){
        cells[id.getCellIndex()].extendSelection(id.getComponentIndex());
        needsRefresh(id.getCellIndex());
        firePropertyChange("selection", null,null);
    }

    public void invertSelection(UOID id){
        cells[id.getCellIndex()].invertSelection(id.getComponentIndex());
        needsRefresh(id.getCellIndex());
        firePropertyChange("selection", null,null);
    }
    
    public boolean componentBecameSelected(int cellIdx){
        return cells[cellIdx].componentBecameSelected();
    }
    
    public boolean componentBecameUnselected(int cellIdx){
        return cells[cellIdx].componentBecameUnselected();
    }

    
    /**
     * Returns the transformation center
     * of the active cell.
     * @return Transformation center
     */
    public float[] getTransformationCenter(){
        if(activeCell==-1){
            return null;
        }
        return cells[activeCell].getTransformationCenter();
    }

    public double getShiftX(int cellIndex){
        // Converts the active cell's shift back to pixels, the inverse of shift where 30 units
        // span the scene: 3.0 units at width 600 gives 60 pixels. The active cell is read whatever
        // cellIndex is.
        return (getActiveCell().getShiftX()/30.0*width);
    }
    
    
    public double getShiftY(int cellIndex){
        return (getActiveCell().getShiftY()/30.0*height);
    }
    
    public void setTransformationCenter(UOID id){
        if(activeCell==-1){
            return;
        }

        // In synchronous mode the center is the component's coordinates copied to every cell;
        // otherwise the id's cell takes the id itself.
        if(synchronousMode){
            GraphicComponent gc = cells[id.getCellIndex()].getComponent(id.getComponentIndex());
            float c[] = new float[3];
            gc.getCoordinates(c);
            for(int i=0;i<cellCount;i++){
                  cells[i].setTransformationCenter(c[0], c[1], c[2]);
            }
            needsRefresh(cellCount);
        } else {
            cells[id.getCellIndex()].setTransformationCenter(id);
            needsRefresh(id.getCellIndex());
        }
    }
    
    public void setTransformationCenter( float c[] ){
        if(activeCell==-1 || c==null ){
            return;
        }
        if(synchronousMode){
            for(int i=0;i<cellCount;i++){
                cells[i].setTransformationCenter(c[0], c[1], c[2]);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].setTransformationCenter(c[0], c[1], c[2]);
            needsRefresh(activeCell);
        }
    }

    public void zoom(double factor) {
        if(activeCell==-1){
            return;
        }

        // Synchronous mode zooms every cell by the same factor; otherwise only the active cell.
        if(synchronousMode){
            for(int i=0;i<cellCount;i++){
                cells[i].zoom(factor);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].zoom(factor);
            needsRefresh(activeCell);
        }
    }

    public void zoomAnimated(double f, int n) {
        // The factor is split into n equal parts, each applied and displayed at once: f 2 and n 4
        // zoom by 0.5 four times. n must not be 0.
        f /= (double)n;
        for (int i = 0; i < n; i++) {
            zoom(f);
            refresh();
        }
    }

    public void rotate( double rx, double ry, double rz ) {
        if(activeCell==-1){
            return;
        }
        // The last increments are kept for rotateWeakening to slow down from.
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        if(synchronousMode){
            for(int i=0;i<cellCount;i++){
                cells[i].rotate( rx, ry, rz );
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].rotate( rx, ry, rz );
            needsRefresh(activeCell);
        }
    }
    
    public void rotateTo(float rm[]){
        if(activeCell==-1){
            return;
        }
        if(synchronousMode){
            for(int i=0;i<cellCount;i++){
                cells[i].setRotateMatrix(rm);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].setRotateMatrix(rm);
            needsRefresh(activeCell);
        }
    }
    
    void rotateAnimated( double rx, double ry, double rz ){
    	double sx, sy, sz;
        double x, y, z;
        // Signs are split off so the loop works on magnitudes. Each frame rotates by the handler's
        // rotationAngle about every axis with some amount left, until all remainders reach zero or
        // below; this needs a positive rotationAngle to end.
        sx = (rx < 0.0) ? -1.0 : 1.0;
        sy = (ry < 0.0) ? -1.0 : 1.0;
        sz = (rz < 0.0) ? -1.0 : 1.0;
        rx *= sx;
        ry *= sy;
        rz *= sz;
        float a;
        while(rx >0.0 || ry>0.0 || rz > 0.0){
            a = eventHandler.rotationAngle;
            x = (rx>0.0)?a:0.0;
            y = (ry>0.0)?a:0.0;
            z = (rz>0.0)?a:0.0;
            rx -= x; ry -=y; rz -=z;
			rotate(sx*x,sy*y,sz*z);
			refresh();
        }
    }
    
    void rotateAnimated( double rx, double ry, double rz, int n ){
        // Rotates in n equal steps, displaying after each one.
        for(int i=0; i<n; i++){
			rotate( rx/n, ry/n, rz/n );
			refresh();
        }
    }

    void rotateWeakening(){
		// Clamps each axis to plus or minus 10, then runs 30 plus twice the largest magnitude
		// frames. For rx 25, ry 4: rx becomes 10, n is 50, and the per-axis speeds 10 and 4 drop
		// by 0.2 and 0.08 each frame, falling linearly to about zero.
		if( rx >  10.0 ) rx =  10.0;
		if( rx < -10.0 ) rx = -10.0;
		if( ry >  10.0 ) ry =  10.0;
		if( ry < -10.0 ) ry = -10.0;
		if( rz >  10.0 ) rz =  10.0;
		if( rz < -10.0 ) rz = -10.0;
		double r = (Math.abs(rx)>Math.abs(ry)) ? Math.abs(rx) : Math.abs(ry);
		r = (Math.abs(rz)>r) ? Math.abs(rz) : r;
		int n = 30 + (int)(2*r);
		double nx = rx/n, ny = ry/n, nz = rz/n;
		for(int i=0; i<n; i++){
		    rotate(rx,ry,rz);
		    refresh();
		    rx -= nx;
		    ry -= ny;
		    rz -= nz;
		}
    }
    
    
    public void shift( double shiftx, double shifty ){
        if(activeCell == -1){
            return;
        }
        // Pixels become scene units where 30 units span the scene: 60 pixels at width 600 is 3.0
        // units.
        shiftx = shiftx/(double)width*30.0;
        shifty = shifty/(double)height*30.0;
        if(synchronousMode){
            for(int i=0;i<cellCount;i++){
                cells[i].shift(shiftx, shifty);
            }
            needsRefresh(cellCount);
        } else {
            cells[activeCell].shift(shiftx, shifty);
            needsRefresh(activeCell);
        }
    }

    public void shiftAnimated( double shiftx, double shifty, int n ) {
        // Splits the shift into n equal steps, each applied and displayed at once; n must not be
        // 0.
        shiftx /= (double)n;
        shifty /= (double)n;
        for (int i = 0; i < n; i++) {
            shift( shiftx, shifty );
            refresh();
        }
    }
}
