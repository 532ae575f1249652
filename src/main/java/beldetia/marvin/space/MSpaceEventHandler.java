/*
 * Turns mouse, wheel, key and drag-and-drop input on a 3D molecule scene into actions. The
 * listener callbacks only wrap input in Event objects and queue them; processNextEvent later takes
 * one event per call and sends mouse events to press, drag and click handling and other events to
 * draw-property or scene commands. Shared fields carry state between calls: the interaction mode
 * in state, the monitor or label being built, the located id and cellIdx, and the pick flags that
 * setPreConditions fills before each click. The handler also loads molecules and property grids
 * into cells, builds surfaces, labels and monitors, exports images, and keeps the selection tree
 * and toolbar widgets in step. A nested log handler writes actions as text lines and replays them
 * on its own thread by feeding the same queue.
 */
package beldetia.marvin.space;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.formats.image.JpegExport;
import beldetia.marvin.io.formats.image.MsbmpExport;
import beldetia.marvin.io.formats.pdb.PDBReader;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.space.MacroMoleculeComponent.MoleculeVisualizer;
import beldetia.marvin.space.grid.Grid;
import beldetia.marvin.space.gui.ColorMapperTool;
import beldetia.marvin.space.gui.ErrorDialog;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceProgressMonitor;
import beldetia.marvin.space.gui.JMSpaceToolBar;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.space.monitor.AngleMonitor;
import beldetia.marvin.space.monitor.Control;
import beldetia.marvin.space.monitor.DihedralMonitor;
import beldetia.marvin.space.monitor.DistanceMonitor;
import beldetia.marvin.space.monitor.GlobalLocationControl;
import beldetia.marvin.space.monitor.GlobalOrientationControl;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.monitor.LocalLocationControl;
import beldetia.marvin.space.monitor.LocalOrientationControl;
import beldetia.marvin.space.monitor.MeasurementMonitor;
import beldetia.marvin.space.monitor.Monitor;
import beldetia.marvin.space.monitor.PositionMonitor;
import beldetia.marvin.space.monitor.ResizeControl;
import beldetia.marvin.space.util.CharmmGridImport;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import com.sun.opengl.util.TGAWriter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implements every listener the scene and the selection tree need, so one instance can be
 * registered on both; most callbacks only queue an Event and leave the work to processNextEvent.
 */
public class MSpaceEventHandler implements 	MouseListener, MouseMotionListener, MouseWheelListener, 
						KeyListener, DropTargetListener, DragGestureListener, DragSourceListener{
	
	/**
	 * key value used to store volumetric data in a molecule (see MRecordImporter).
	 */
	public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";

	/**
	 * Filled by the mouse callbacks, by putEventToQueue and by the log replay thread, and drained
	 * one event per processNextEvent call; isReady reports whether it is empty.
	 */
	private EventQueue eventQueue = new EventQueue();

	private GraphicScene graphicScene;
	private JPopupMenu popup = null;
	private JMSpaceToolBar toolbar = null;
	private ColorMapperTool paletteChooser = null;
	private JSpinner isoSpinner = null;
	private JMSpaceMenuBar menubar = null;
	private JMSpaceTree selectionBar = null;
	/**
	 * Read by setOptions, so setOptionsdialog must have been called before setOptions runs.
	 */
	private JMSpaceOptionsDialog.MSpaceOptions options = null;
	private DefaultMutableTreeNode lastSelectedNode = null;
	private DragSource dragSource = null;
	
	/**
	 * Collects every stack trace recorded so far, not just the latest, so the error dialog's
	 * detailed text grows with each reported error.
	 */
	private StringWriter errorString = new StringWriter();
	/**
	 * Created lazily by recordErrorMessage on the first recorded error and kept for all later
	 * ones.
	 */
	private PrintWriter errorStringWriter = null;
	private ErrorDialog errorDialog;
	
	/**
	 * startOperation compares its message with SURFACE_PROGRESS and SURFACE_COLOR_PROGRESS by
	 * value to decide whether to repaint the panels at once.
	 */
	private static String CLEAN_PROGRESS = "Computing geometry...";
	private static String SURFACE_PROGRESS = "Computing surface...";
	private static String SURFACE_COLOR_PROGRESS = "Coloring surface...";
	private static String PROPERTY_PROGRESS = "Setting draw properties...";
	private static String PROGRESS = "Computing...";
	private static final String SURFACE_ERROR = "Error creating surface.";	
	private static final String LABEL_ERROR = "Error creating label.";
	private static final String MEMORY_ERROR = "Not enough memory to complete operation. \n"+
					"Either close unnecessary components, or restart \n" +
					"the program and increse the memory available to the JVM.";
	private static final String LOG_ERROR = "An error has occured during log processing. \nLog processing has been stopped.";
	private static final String COPY_CONDITION_ERROR = "No molecules are selected, please select a molecule before copying to clipboard.";
	private static final String CUT_CONDITION_ERROR = "No molecules are selected, please select a molecule before cutting.";
	private static final String PROPERTY_MAPPING_CONDITION_ERROR = "No surface found to map property file on";
	private static final String PROPERTY_MAPPING_IO_ERROR = "Error reading property file";
	private static final String PROPERTY_MAPPING_ERROR = "Error mapping property to surface";
	private static final String CLEAN_ERROR = "Error cleaning the molecule";

	private JMSpaceProgressBar progressBar = null;

	/**
	 * Interaction modes: the toolbar-facing methods measure, placePharmacophorePoint and
	 * placePharmacophoreArrow switch into them, processLeftClick branches on them, and a finished
	 * monitor or placed point switches back to STATE_NORMAL.
	 */
	private static final int	STATE_NORMAL = 1,
					STATE_MONITOR_DISTANCE = 2,
					STATE_MONITOR_ANGLE = 3,
					STATE_MONITOR_DIHEDRAL = 4,
					STATE_PHARMACOPHORE_POINT = 5,
					STATE_PHARMACOPHORE_ARROW = 6;
	/**
	 * STATE_LABEL is entered when a press lands on a label, so drags move that label until
	 * release; STATE_EDIT_LABEL is entered on a double click on a label and makes keyPressed edit
	 * its text.
	 */
	public static final int	STATE_TOOLTIP_DESCRIPTION = 7,
					STATE_LABEL = 8,
					STATE_EDIT_LABEL = 9;

	/**
	 * activeCellIndicator starts true for a one-cell scene and guards the measuring and placing
	 * branches; pickCell, pickActive and pickPositionMonitor describe the click being handled and
	 * are set by setPreConditions just before processLeftClick reads them.
	 */
	private boolean  activeCellIndicator = false,
					activeElementIndicator = false,
					pickCell = true,
					pickActive = false,
					pickPositionMonitor = false,
					labelsOnSelection = false;
	private int state = STATE_NORMAL;

	/**
	 * readPDB and readMol stop loading once molCount reaches maxMolCount; molCount is only ever
	 * increased, so the limit counts every molecule loaded since construction.
	 */
	private int maxMolCount = 1000;
	private int molCount = 0;
	/**
	 * multiCell puts every molecule read by readMol into a new cell; singleCell or multiCell
	 * suppresses the question readMol otherwise asks on the second molecule.
	 */
	private boolean multiCell = false;
	private boolean singleCell = false;
	/**
	 * Written by the exportImage methods and read later by saveImage when the queued ExportImage
	 * event is handled, so they hold the values of the most recent export call.
	 */
	private int imageWidth;
	private int imageHeight;
	private String imageFormat;
	private boolean screenShot = true;

	/**
	 * Angle passed to the scene's y rotation for each Animate event taken from the queue.
	 */
	float rotationAngle = 1.0f;

	/**
	 * Set on every press and cleared by the first drag or by the release, so only the first drag
	 * of a gesture may activate the cell under the pointer.
	 */
	private boolean possiblePressInInactive = false;
	/**
	 * Depending on state this holds a measurement monitor being filled, the active position
	 * control, a selected dihedral monitor, or the label being edited.
	 */
	private Monitor monitor = null;
	private String labelText = null;
	private CoordinateComponent coordinateSystem = null;

	/**
	 * Result of the last locateObject call; the click, drag and release handlers all read it, so
	 * it must stay unchanged between a press and its release.
	 */
	private UOID id;
	private int cellIdx;
	/**
	 * Pointer position of the previous press or drag step, used for label and monitor drag deltas;
	 * the nested models keep their own copies for rotation, zoom and translation.
	 */
	private int prevMouseX, prevMouseY;

	private RotationInterface rotationModel = new RotationModel();
	private ZoomModel zoomModel = new ZoomModel();
	private TranslationModel translationModel = new TranslationModel();

	/**
	 * Near clipping value accumulated from wheel notches when no toolbar is attached; starting at
	 * -60, five plain notches toward the user bring it to -85.
	 */
	private int clipValue = -60;
	/**
	 * Any value other than 2 makes a left-button double click the popup trigger instead.
	 */
	private int popupTrigger = 2; // 2: popup on right mouse button

	/**
	 * rotated is set by each rotation drag and cleared on release, so the release triggers
	 * rotateWeakening only after a drag that actually rotated.
	 */
	private boolean 	weakeningRotation = false, 
				antialiasDisable = true,
				rotated = false;


	/**
	 * log is true only between a successful startLog and closeLog; logProcessing is set before a
	 * replay starts and cleared when the replay thread finishes normally.
	 */
	private MSpaceLogHandler logHandler = new MSpaceLogHandler();
	private boolean log = false;
	private boolean logProcessing = false;

	//MSpaceEventHandler
	public MSpaceEventHandler(GraphicScene graphicScene){
		// A one-cell scene starts with that cell counted as active; the rotation model is sized to
		// the cell bounds and the handler registers itself for drops on the scene.
		this.graphicScene = graphicScene; 

		if (graphicScene.getCellCount()==1){
			activeCellIndicator = true;
		}
		rotationModel.setSceneSize(graphicScene.getCellLeft(), graphicScene.getCellButtom(), graphicScene.getCellRight(), graphicScene.getCellTop());
		
		graphicScene.setDropTarget(this);
	}

	public void setPopupMenu(JPopupMenu popup){
		this.popup = popup;
	}
	
	public void setMenuBar(JMSpaceMenuBar menubar){
		this.menubar = menubar;
	}
	
	/**
	 * Caches the palette chooser and the iso-value spinner so checkPaletteChooser and
	 * updateIsoSpinner can enable or disable them later.
	 */
	public void setToolBar(JMSpaceToolBar toolbar){
		this.toolbar = toolbar;
		this.paletteChooser = toolbar.paletteChooser;
		this.isoSpinner = toolbar.isoValue;
	}

	/**
	 * The tree is both a drop target and a drag source: copy gestures on its drag component reach
	 * dragGestureRecognized, which hands them back to the tree.
	 */
	public void setSelectionBar(JMSpaceTree selectionBar){
		this.selectionBar = selectionBar;
		selectionBar.setDropTarget(this);
		int opts = DnDConstants.ACTION_COPY;
		dragSource = new DragSource();
		dragSource.createDefaultDragGestureRecognizer(selectionBar.getDragComponent(), opts, this);
	}

	public void setOptionsdialog(JMSpaceOptionsDialog optionsDialog){
		this.options = optionsDialog.getOptions();
	}
	
	/**
	 * The same bar is handed to the scene so that scene work can report progress on it too.
	 */
	public void setProgressBar(JMSpaceProgressBar pb){
		this.progressBar = pb;
		graphicScene.setProgressBar(pb);
	}

	/**
		shows the error dialog
	*/
	public void handleMyErrors(OutOfMemoryError ome){
		handleMyErrors(ome, MEMORY_ERROR);
	}
	
	/**
		shows the error dialog
	*/
	public void handleMyErrors(Throwable t, String shortDescription){
		// With a null description the throwable's own message is shown. The cursor and progress
		// bar are reset first, the trace is appended to errorString, and the dialog is created
		// once on the event thread and then reused, with its texts updated and itself shown again
		// if it was hidden.
		if (shortDescription == null){
			shortDescription = t.getMessage();
		}
		final String msg = shortDescription;
		finishOperation();
		recordErrorMessage(t);
		t.printStackTrace();
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if (errorDialog == null){
					errorDialog = new ErrorDialog(graphicScene, "Error", msg, errorString.toString(), false);
				} else {
					errorDialog.setErrorMessage(msg);
					errorDialog.setDetailedErrorMessage(errorString.toString());
					if (!errorDialog.isVisible()){
						errorDialog.setVisible(true);
					}
				}
			}
		});
	}

	/**
	 * Shows a plain message box on the event thread; unlike the Throwable variants nothing is
	 * added to the recorded error text.
	 */
	public void handleMyErrors(final String message, final String title, final int type){
		finishOperation();
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				JOptionPane.showMessageDialog(graphicScene, message, title, type);
			}
		});
	}
	
	private void recordErrorMessage(Throwable t){
		if (errorStringWriter == null){
			errorStringWriter = new PrintWriter(errorString);
		}
		t.printStackTrace(errorStringWriter);
	}
	
	private void recordErrorMessage(String s){
		if (errorStringWriter == null){
			errorStringWriter = new PrintWriter(errorString);
		}
		errorStringWriter.println(s);
	}

	public void setRotationModel(RotationInterface rm){
		rotationModel = rm;
	}

	/**
	 * True when no queued events remain to be processed.
	 */
	public boolean isReady(){
		return eventQueue.isEmpty();
	}

	/**
	 * A zero rotation is sent to the scene before the flag changes.
	 */
	public void setWeakeningRotation(boolean flag){
		graphicScene.rotate(0, 0, 0);
		weakeningRotation = flag;
	}
	
	public void setAntialiasDisable(boolean flag){
		antialiasDisable = flag;
	}
	
	public void setMaxMolCount(int maxMolCount){
		this.maxMolCount =  maxMolCount;
	}
	
	public void setSingleCellMode(boolean b){
		this.singleCell = b;
	}
	
	public void setMultiCellMode(boolean b){
		this.multiCell = b;
	}
	
	/**
	 * Past the molecule limit this only prints a note in verbose mode and returns an empty list.
	 * Otherwise progress moves 0, 5, 30 and 99 as the reader is set up, the macromolecule is read
	 * and its component built. Errors are reported in a dialog and then rethrown, so callers get
	 * both.
	 */
	public ArrayList readPDB(MolInputStream ms) throws Exception{
		try{
			startOperation("Reading macromolecule...");
			ArrayList components = new ArrayList();
			if(molCount >= maxMolCount){
				if (graphicScene.isVerbose()){
					System.out.println ("Too many input molecules, the limit is rowCount * columnCount");
				}
			}else{
				setProgress(0);
				molCount++;
				PDBReader pr = new PDBReader();
				pr.setInput(ms);
				pr.setFixBondTypes(true);
				pr.setHydrogenize(39);
				setProgress(5);
				MacroMolecule m = pr.read();
				setProgress(30);
				components.add(setMacroMolecule(m));
				setProgress(99);
				refresh();
			}
			finishOperation();
			graphicScene.measureFrameRate();
			return components;
		} catch (Exception e){
			handleMyErrors(e, "Error reading macromolecule.");
			throw e;
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome);
			throw ome;
		}
	}
	
	/**
	 * Reads every molecule in the stream until the importer returns null or the molecule limit is
	 * hit. On the second molecule the user is asked, unless singleCell or multiCell is set,
	 * whether the molecules go to separate cells. Errors are shown in a dialog and then rethrown.
	 */
	public ArrayList readMol(MolInputStream ms) throws Exception{
		try{
			startOperation("Reading molecule...");
			ArrayList components = new ArrayList();
			MolImporter mi; 
			// Streams whose format is cube or gzip get the extra option string "V" passed to the
			// importer.
			if(ms.getFormat().equals("cube") || ms.getFormat().equals("gzip")){
				mi = new MolImporter(ms, "V");
			} else
				mi = new MolImporter(ms);
			int i = 0;
			boolean multicell = false;
			while(true){
				Molecule mol = mi.read();
				if(mol == null) break;
				if(molCount < maxMolCount){
					molCount++;
					
					if (!this.singleCell && !this.multiCell){
						if(i == 1){
							// The progress display is stopped while the modal question is open and
							// restarted after it is answered.
							finishOperation();
							Object[] options = {"No", "Yes"};
							
							final int n = JOptionPane.showOptionDialog(
								graphicScene,
								"The file contains more than 1 molecule. Do you wish to load them to different cells?", //main message
								"Load multiple molecules",	// title
								JOptionPane.YES_NO_OPTION, // option-type
								JOptionPane.QUESTION_MESSAGE, // message-type
								null,				// icon
								options,			// options
								options[1]);			// default option is Yes
							startOperation("Reading molecule...");
							// The options array is {No, Yes}, so only an answer of index 0 keeps
							// one cell; Yes gives 1 and closing the dialog gives -1, and both
							// switch multicell on.
							if(n != 0)
								multicell = true;
						}
					}
					
					// With multiCell every molecule, the first included, gets a new cell; after a
					// Yes answer only the second and later ones do, so the first stays in the
					// current cell.
					if (multiCell || (i>0 && multicell))
						graphicScene.createNewCell();
				
					components.add(setMolecule(mol));
					
					i++;
				} else {
					if (graphicScene.isVerbose()){
						System.out.println ("Too many input molecules, the limit is rowCount * columnCount");
					}
					break;
				}
			}
			finishOperation();
			graphicScene.measureFrameRate();			
			return components;
		} catch (Exception e){
			handleMyErrors(e, "Error reading molecule");
			throw e;
		}
	}
	
	/**
	 * The name is lowercased, so "X.PDB" and "x.pdb.gz" both go to the PDB reader; any other name
	 * goes through the general molecule importer.
	 */
	public ArrayList readMoleculeFile(String fileName) throws Exception{
		String f = fileName.toLowerCase();
		if (f.endsWith(".pdb") || f.indexOf(".pdb.") > 0){
			return readPDB(MSpaceEasy.getMolInputStream(fileName));
		} else {
			return readMol(MSpaceEasy.getMolInputStream(fileName));
		}
	}
	
	/**
	 * Cube files, gzipped or not, are mapped as Gaussian data and .phi80 files as CHARMM grids;
	 * any other extension leaves mapped false, like a grid with no surface to map onto, and shows
	 * the same warning. Failures are reported by kind, and the palette chooser is checked again in
	 * every case.
	 */
	public void readPropertyFile(String propertyFileName){
		startOperation("Reading property file...");

		String s = propertyFileName.toLowerCase();
		boolean mapped = false;
		try{
			if (s.endsWith(".cub") || s.endsWith(".cube")|| s.endsWith(".cub.gz") || s.endsWith(".cube.gz")){
				mapped = readGaussianProperty(MSpaceEasy.getMolInputStream(propertyFileName));
			} else if (s.endsWith(".phi80")){
				mapped = readCharmmProperty(MSpaceEasy.getInputStream(propertyFileName));
			}
			if (!mapped){
				handleMyErrors(PROPERTY_MAPPING_CONDITION_ERROR, "Warning", JOptionPane.WARNING_MESSAGE);
			}
		} catch(IOException e){
			handleMyErrors(e, PROPERTY_MAPPING_IO_ERROR);
		} catch(OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		} catch(Throwable t){
			handleMyErrors(t, PROPERTY_MAPPING_ERROR);
		}
		checkPaletteChooser();
		finishOperation();
	}

	/**
	 * Maps a CHARMM grid onto the first visible surface in the active cell. With no such surface
	 * it needs the cell's first component to be a macromolecule whose first part gives a molecule
	 * interface; it then builds two isosurfaces from the grid instead. In both cases a hidden grid
	 * component is added under the surface in the tree.
	 */
	public boolean readCharmmProperty(InputStream is) throws Exception{
		GraphicCell cell = graphicScene.getActiveCell();
		MolecularSurfaceComponent msc = null; 
		MoleculeIterators.MoleculeInterface mif = null;
		GraphicComponent parent = null;
		for (int ci = 0; ci<cell.getComponentCount(); ci++){
			GraphicComponent gci = cell.getComponent(ci);
			if (gci.isVisible() && gci instanceof MolecularSurfaceComponent ) {
				msc = (MolecularSurfaceComponent)cell.getComponent(ci);
				break;
			}
		}
		if (msc==null){ 
			// An empty cell or a first component of another kind gives false, which
			// readPropertyFile reports as having no surface to map onto.
			if (cell.getComponentCount()==0){
				return false;
			}
			GraphicComponent gci = cell.getComponent(0);
			if(gci instanceof MacroMoleculeComponent){
				parent = gci;
				MoleculeVisualizer mv = ((MacroMoleculeComponent) gci).getComponent(0);
				if(mv instanceof MoleculeIterators.MoleculeInterface)
					mif = (MoleculeIterators.MoleculeInterface) mv;
			}
			if (mif==null)
				return false;
			// The iso value is set to 1 here and read back below, so the new surfaces are drawn at
			// +1 and -1.
			graphicScene.setDrawProperty("Surface.IsoValue" ,"1");
		}
		CharmmGridImport cgi = new CharmmGridImport(is);
		cgi.setProgressBar(progressBar);
		VolumetricData vd = new VolumetricData();
		cgi.readVolumetricData(vd);
		Grid grid = new Grid(vd);
		if(msc == null){
			float v = Float.parseFloat(graphicScene.getDrawProperty("Surface.IsoValue"));
			msc = new MolecularSurfaceComponent(mif, vd, v);
			msc.setName("Imported isosurface (+)");
			msc.setDrawProperty("Surface.Color" ,"#0000ff");
			addComponent(msc, true, parent, true);
			// The second surface uses the negated value, giving one blue surface at +v and one red
			// one at -v.
			MolecularSurfaceComponent msc2 = new MolecularSurfaceComponent(mif, vd,-v);
			msc2.setName("Imported isosurface (-)");
			msc2.setDrawProperty("Surface.Color" ,"#ff0000");
			addComponent(msc2, true, parent, true);
			updateIsoSpinner();
		} else {
			// Mapping onto an existing surface shows the coloring message, which also makes
			// startOperation repaint the panels at once.
			startOperation(SURFACE_COLOR_PROGRESS);
			msc.mapPropertyToSurface(grid);
		}
		GridComponent gc = new GridComponent(msc, grid);
		gc.setName("Property Grid");
		gc.associate(msc);
		// The grid node is added under the surface in the tree, then the component itself is
		// hidden, so only the surface stays drawn.
		addComponent(gc, true, msc, false);
		gc.setVisible(false);
		
		return true;
	}
	/**
	 * Reads documents until one carries volumetric data under VDATA_PROPKEY; documents without it
	 * are skipped. That data is mapped onto every surface in the active cell and reading stops
	 * there, so later documents are ignored. The result is true only when at least one surface was
	 * found.
	 */
	public boolean readGaussianProperty(MolInputStream ms) throws Exception{
		MRecordImporter cimport = new MRecordImporter(ms, null);
		cimport.setProgressMonitor(new JMSpaceProgressMonitor(progressBar));
		GraphicCell cell = graphicScene.getActiveCell();
		MolecularSurfaceComponent msc = null; 
		MDocument doc = null;
		while ((doc = cimport.readDoc()) != null){
			VolumetricData vd = (VolumetricData) doc.getMainMoleculeGraph().properties().get(VDATA_PROPKEY);
			if (vd == null){
				continue;
			} else {
				if (graphicScene.isVerbose()){
					System.out.println("Volumetric Data found.");
				}
			}
			for (int ci = 0; ci<cell.getComponentCount(); ci++){
				if (cell.getComponent(ci) instanceof MolecularSurfaceComponent) {
					msc = (MolecularSurfaceComponent)cell.getComponent(ci); 
					msc.mapPropertyToSurface(vd);
				}
			}
			break;
		}
		return (msc != null);
	}
	
	/**
	 * With no active cell, labels are made for every component in every cell; otherwise only for
	 * the active cell.
	 */
	public void createLabels(String type){	
		log("createLabels " + type);
		GraphicCell cell = graphicScene.getActiveCell();
		if (cell == null) {
			for (int i = 0; i<graphicScene.getCellCount(); i++){
				cell = graphicScene.getCell(i);
				for (int ci = 0; ci<cell.getComponentCount(); ci++){
					createLabel(cell.getComponent(ci), type);
				}
			}
			return;
		}
		for (int ci = 0; ci<cell.getComponentCount(); ci++){
			createLabel(cell.getComponent(ci), type);
		}
	}
	/**
	 * The component decides which elements get labels for the given type; a null answer adds none.
	 * Each label is tied to its element and to the component, placed relative to the cell's
	 * lower-left corner, and colored elements give a label with their color behind black text.
	 */
	public void createLabel(GraphicComponent gc, String type){	
		try{
			ComponentElement[] ce = gc.getLabelInformation(type);
			if(ce == null)
				return;
			for(int i = 0; i < ce.length; i++){
				Label label = new Label();
				label.selectItem(ce[i]);
				label.setText(ce[i].getDescription());
				label.setBorderColorMode(Label.BORDER_MODE_BRIGHTER_FOREGROUND);
				if(ce[i].getColor() != null){
					label.setBackgroundColor(ce[i].getColor());
					label.setForegroundColor(Color.black);
				}
				gc.associate(label);
				label.setRelativeXCoordinate(graphicScene.getCellLeft());
				label.setRelativeYCoordinate(graphicScene.getCellButtom());
				graphicScene.addComponent(label);
			}
		} catch (Exception e){
			handleMyErrors(e, LABEL_ERROR);
		}
	}
	
	public void createExtraAtomLabels(MoleculeComponent mc){
		createLabel(mc, "extraatomlabel");
	}
	
	/**
	 * Makes one label per atom from the values in l, up to the shorter of the atom count and the
	 * list size. The array has one slot per atom, so with 10 atoms and 6 values slots 6 to 9 stay
	 * null. A precision of -1 prints each value with toString; otherwise at most that many
	 * fraction digits are kept, so 1.2345 with precision 2 prints as 1.23.
	 */
	public Label[] createAtomLabels(MoleculeComponent mc, ArrayList l, int precision){
		try{
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(precision);
			Molecule mol = mc.getMolecule();
			Label[] ret = new Label[mol.getAtomCount()];
			for (int i = 0; i < mol.getAtomCount() && i != l.size(); i++){
				Label label = new Label();
				// Each label points at atom i of the component through element type 2, and
				// Label.Draw2D is turned off for it.
				label.selectItem(new ComponentElement(mc, 2, i));
				if (precision != -1){
					label.setText(df.format(l.get(i)));
				} else {
					label.setText(l.get(i).toString());
				}
				mc.associate(label);
				label.setRelativeXCoordinate(graphicScene.getCellLeft());
				label.setRelativeYCoordinate(graphicScene.getCellButtom());
				label.setDrawProperty("Label.Draw2D","false");
				graphicScene.addComponent(label);
				ret[i] = label;
			}
			return ret;
		} catch (Exception e){
			handleMyErrors(e, LABEL_ERROR);
			return null;
		}
	}
	
	public Label[] createAtomLabels(MoleculeComponent mc, ArrayList l){
		return createAtomLabels(mc, l, -1);
	}
	
	/**
	 * Two coordinates give a 2D position and three give a 3D one; any other length leaves the
	 * position unset but the label is still added.
	 */
	public Label createLabel(String text, float[] position){
		try{
			Label label = new Label();
			if (position.length == 2){
				label.setPosition(position[0], position[1]);
			} else if (position.length == 3){
				label.setPosition(position[0], position[1], position[2]);
			}
			label.setText(text);
			label.setRelativeXCoordinate(graphicScene.getCellLeft());
			label.setRelativeYCoordinate(graphicScene.getCellButtom());
			graphicScene.addComponent(label);
			return label;
		} catch (Exception e){
			handleMyErrors(e, LABEL_ERROR);
			return null;
		}
	}
	
	/**
	 * Changes the passed molecule itself: anything not already 3D is cleaned into 3D, then it is
	 * aromatized and explicit hydrogens are added before the component is built with reset on. On
	 * failure the error is shown and null is returned.
	 */
	public MoleculeComponent setMolecule(Molecule mol){
		try{
			startOperation(CLEAN_PROGRESS);
			if (mol.getDim() != 3)
				mol.clean(3,"");
			mol.aromatize();
			mol.addExplicitHydrogens(0);			
			finishOperation();
			return setMoleculeT(mol, true);
		} catch (Exception e){
			handleMyErrors(e, CLEAN_ERROR);
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
		finishOperation();
		refresh();
		return null;
	}
	
	/**
	 * Builds the component from the molecule as given, with no cleaning or hydrogen changes,
	 * passing reset through to the component.
	 */
	public MoleculeComponent setMoleculeWithoutChange(Molecule mol, boolean reset){
		try{
			startOperation(PROGRESS);
			MoleculeComponent mc = setMoleculeT(mol, reset);
			finishOperation();
			refresh();
			return mc;
		} catch (Exception e){
			handleMyErrors(e, "Error setting molecule");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
		return null;
	}
	
	/**
	*	adds the component to the scene and, if requested, to the selection bar under the given node
	*/
	private DefaultMutableTreeNode addComponent(GraphicComponent gc,
			boolean addToSelectionBar, DefaultMutableTreeNode parent, boolean shouldBeVisible) 
			throws Exception{
		// The component always enters the scene; a tree node is made, and returned, only when
		// requested and a tree exists, otherwise the result is null.
		graphicScene.addComponent(gc);
		if(addToSelectionBar && selectionBar!=null)
			return selectionBar.addObject(parent, gc, shouldBeVisible);
		return null;
	}
	
	/**
	*	adds the component to the scene and, if requested, to the selection bar under the node of parent
	*/
	public DefaultMutableTreeNode addComponent(GraphicComponent gc, 
			boolean addToSelectionBar, GraphicComponent parent, boolean shouldBeVisible) 
			throws Exception{
		// A null parent puts the new node directly under the tree root.
		DefaultMutableTreeNode p = null;
		if(addToSelectionBar && selectionBar!=null) {
			if(parent == null)
				p = selectionBar.getRootNode();
			else
				p = selectionBar.getNode(parent);
		}
		return addComponent(gc, addToSelectionBar, p, shouldBeVisible);
	}
	
	/**
	 * The axes and their X, Y and Z labels, each 20 units along its axis, are made once in the
	 * cell active at the first call; later calls only change the visibility of the axes component.
	 */
	public void showCoordinateSystem(boolean b){
		try{
			if (coordinateSystem == null){
				coordinateSystem = graphicScene.addCoordinateSystem(graphicScene.getActiveCellIndex());
				graphicScene.addComponent(createCoordinateLabel("X", 20, 0, 0, coordinateSystem));
				graphicScene.addComponent(createCoordinateLabel("Y", 0, 20, 0, coordinateSystem));
				graphicScene.addComponent(createCoordinateLabel("Z", 0, 0, 20, coordinateSystem));
			}
			coordinateSystem.setVisible(b);
		} catch (Exception e){
			handleMyErrors(e, "Error Showing Coordinate System");
		}
	}
	
	/**
	 * Labels the axes component with white text on black and no border, and turns off the use of
	 * draw properties for the label.
	 */
	private Label createCoordinateLabel(String text, float x, float y, float z, GraphicComponent cs){
		Label label = new Label();
		label.selectItem(cs);
		label.setPosition(x, y, z);
		label.setText(text);
		label.setBorderColorMode(Label.BORDER_MODE_NONE);
		label.setBackgroundColor(Color.black);
		label.setForegroundColor(Color.white);
		label.ignoreDrawProperties(true);
		return label;
	}

	/**
	 * The component is added under the tree root. When the molecule carries volumetric data, a
	 * surface built from it becomes the component's child, and if any grid value is negative a
	 * second surface is added at the negated threshold, so a threshold of 0.02 also gives one at
	 * -0.02.
	 */
	private MoleculeComponent setMoleculeT(Molecule mol, boolean reset) throws Exception{
		if (mol == null){
			return null;
		}
		MoleculeComponent mc = new MoleculeComponent(mol);
		// reset is stored in the component's modifiesOrigin field.
		mc.modifiesOrigin = reset;

		if (graphicScene.isVerbose()){
			System.out.println("The Molecule has " + mol.getNodeCount() + " nodes.");
		}
		DefaultMutableTreeNode node = addComponent(mc, true, (GraphicComponent)null, true);

		VolumetricData vd = (VolumetricData) mol.properties().get(VDATA_PROPKEY);
		MolecularSurfaceComponent msc;

		if (vd != null) {
			msc = new MolecularSurfaceComponent(mc,vd);
			msc.setName("Imported Gaussian cube surface");
			addComponent(msc, true, node, true);
			boolean containsNegative = false;
			for (int i = 0; i<vd.grid.length; i++){
				for (int j = 0; j<vd.grid[i].length; j++){
					for (int k = 0; k<vd.grid[i][j].length; k++){
						if (vd.grid[i][j][k]<0){
							containsNegative = true;
							break;
						}
					}
				}
			}
			if(containsNegative){
				MolecularSurfaceComponent msc2 = new MolecularSurfaceComponent(mc, vd, -1*msc.getSurfaceThreshold());
				msc2.setName("Imported Gaussian cube surface (-)");
				addComponent(msc2, true, node, true);
			}
			updateIsoSpinner();
		}
		return mc;
	}
	
	/**
	 * The component enters the scene directly rather than through addComponent, and the tree gets
	 * a subtree from putMMCNode instead; a null macromolecule still yields a component.
	 */
	private MacroMoleculeComponent setMacroMolecule(MacroMolecule m) throws Exception{
		MacroMoleculeComponent mmc = new MacroMoleculeComponent(m);
		graphicScene.addComponent(mmc);
		if (m != null){
			if (graphicScene.isVerbose()){
				System.out.println("The MacroMolecule has " + m.getAtomCount() + " nodes.");
			}
		}
		if(selectionBar != null)
			putMMCNode(mmc);
		return mmc;
	}
	
	private Object getMClipboardMol() throws SecurityException{
		return ClipboardHandler.getObjectFromClipboard(true);
	}
	
	private void putMolToClipboard(Molecule m) throws Throwable{
		ClipboardHandler.putMarvinDataTransferToClipboard(m, null);
	}
	
	/**
	 * Copies of all molecules are fused into one new molecule, so the clipboard gets a single
	 * molecule and the originals are left unchanged.
	 */
	private void putMolToClipboard(ArrayList mols) throws Throwable{
		Molecule mol = new Molecule();
		for(int i = 0; i < mols.size(); i++){
			mol.fuse(((Molecule)mols.get(i)).cloneMolecule());
		}
		ClipboardHandler.putMarvinDataTransferToClipboard(mol, null);
	}
	
	/**
	 * Plain molecules go through setMolecule, so they are cleaned and given hydrogens;
	 * macromolecules are added unchanged. Any other object, null included, adds nothing, but the
	 * view is still reset.
	 */
	public void paste(Object o){
		try{
			if (o instanceof Molecule){
				setMolecule((Molecule) o);
			}
			else if (o instanceof MacroMolecule){
				setMacroMolecule((MacroMolecule) o);
			}
			graphicScene.resetView();
			refresh();
		} catch (Exception ex){
			handleMyErrors(ex, "Error pasting object");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
	}

	public void paste(){
		paste(getMClipboardMol());
	}

	/**
	 * Copies the selected molecules of the active cell, or of all cells when none is active; with
	 * none selected only a warning is shown.
	 */
	public void copy(){
		try{
			ArrayList molecules = getSelectedMolecules();
			if(molecules.size() > 0){
				putMolToClipboard(molecules);
			} else {
				handleMyErrors(COPY_CONDITION_ERROR, "Warning", JOptionPane.WARNING_MESSAGE);
			}
		} catch(Throwable t){
			handleMyErrors(t, "Error copying object");
		}
	}
	
	/**
	 * Only the first selected molecule component, or selected whole macromolecule, in the active
	 * cell is cut: a copy goes to the clipboard, the component and its tree node are removed, and
	 * the method returns. With no active cell nothing happens.
	 */
	public void cut(){
		try{
			if(graphicScene.getActiveCell() == null) 
				return;
			Iterator i = graphicScene.getActiveCell().getComponentIterator();
			while(i.hasNext()){
				GraphicComponent gc = (GraphicComponent)i.next();
				Molecule m = getSelectedMolecule(gc);
				if(m != null && gc.isSelected()) {
					putMolToClipboard(m.cloneMolecule());
					graphicScene.removeComponent(gc);
					updateSelectionBar(gc);
					return;
				}
			}
			handleMyErrors(CUT_CONDITION_ERROR, "Warning", JOptionPane.WARNING_MESSAGE);
		} catch(Throwable t){
			handleMyErrors(t, "Error cutting object");
		}
	}
	
	/**
	 * Collects from the active cell, or from every cell when no cell is active.
	 */
	public ArrayList getSelectedMolecules(){
		ArrayList molecules = new ArrayList();
		if(graphicScene.getActiveCell() == null){
			for(int i = 0; i < graphicScene.getCellCount(); i++)
				molecules.addAll(getSelectedMolecules(graphicScene.getCell(i)));
		} else {
			molecules.addAll(getSelectedMolecules(graphicScene.getActiveCell()));
		}
		return molecules;
	}
	
	/**
	 * A selected molecule component adds its molecule. A selected macromolecule adds its whole
	 * molecule; an unselected one adds its selected molecule parts and its selected polymer parts,
	 * each polymer turned into a molecule.
	 */
	private ArrayList getSelectedMolecules(GraphicCell cell){
		ArrayList retMols = new ArrayList();
		Iterator i = cell.getComponentIterator();
		while(i.hasNext()){
			GraphicComponent gc = (GraphicComponent)i.next();
			if(gc instanceof MoleculeComponent && gc.isSelected())
				retMols.add(((MoleculeComponent)gc).getMolecule());
			else if(gc instanceof MacroMoleculeComponent){
				if(gc.isSelected())
					retMols.add(((MacroMoleculeComponent)gc).getMolecule());
				else {
					Iterator mi = ((MacroMoleculeComponent)gc).getComponentIterator();
					while(mi.hasNext()){
						MoleculeVisualizer mv = (MoleculeVisualizer)mi.next();
						if(mv instanceof MoleculeComponent && mv.isSelected())
							retMols.add(((MoleculeComponent)mv).getMolecule());
						else if(mv instanceof PolymerVisualizer && mv.isSelected()){
							retMols.add(((PolymerVisualizer)mv).toMolecule());
						}
					}
				}
			}
		}
		return retMols;
	}
	
	/**
	 * Only a whole selected component counts here; selected parts inside an unselected
	 * macromolecule give null.
	 */
	public Molecule getSelectedMolecule(GraphicComponent gc){
		if(gc instanceof MoleculeComponent && gc.isSelected())
			return ((MoleculeComponent)gc).getMolecule();
		if(gc instanceof MacroMoleculeComponent && gc.isSelected())
			return ((MacroMoleculeComponent)gc).getMolecule();
		return null;
	}
	
	/**
	 * Always shows the wait cursor. A null message, as processNextEvent passes, skips the progress
	 * bar. For the two surface messages the scene and bars are painted at once, so they show the
	 * new state before the computation that follows runs on the same thread.
	 */
	public void startOperation(String s){
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (s != null){
			if (progressBar != null){
				progressBar.setMessage(s);
				progressBar.start();
			}
			if (s.equals(SURFACE_PROGRESS)||s.equals(SURFACE_COLOR_PROGRESS)){
				graphicScene.paintImmediately(graphicScene.getBounds());
				if(toolbar != null)
					toolbar.paintImmediately(toolbar.getBounds());
				if(selectionBar != null)
					selectionBar.paintImmediately(selectionBar.getBounds());
				if(menubar != null)
					menubar.paintImmediately(menubar.getBounds());
			}
		}
	}

	private void setProgress(int p){
		if (progressBar != null){
			progressBar.setProgress(p);
		}
	}

	/**
	 * Every error handler calls this, so a failed operation still gets its normal cursor back and
	 * its progress bar stopped.
	 */
	public void finishOperation(){
		graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if (progressBar != null){
			progressBar.stop();
		}
	}
	
	/**
	 * Refreshing is skipped until the scene's GL context is initialized.
	 */
	public void refresh(){
		if (graphicScene.isGLInitialized()){
			graphicScene.refresh();
		}
	}

	public void resetView(){
		log(new Event("Reset", "View"));
		graphicScene.resetView();
		refresh();
	}
	/**
	 * For each molecule part inside the active cell's macromolecules, the elements within that
	 * part's bounding box grown by 2.0 are selected before the helper hides everything else.
	 */
	public void zoomToPocket(){
		GraphicCell cell = graphicScene.getActiveCell();
		if(cell == null)
			return;
		log("ZoomToPocket");
		Iterator ci = cell.getComponentIterator();
		while(ci.hasNext()){
			GraphicComponent gc = (GraphicComponent)ci.next();
			if(gc instanceof MacroMoleculeComponent){
				Iterator mvi = ((MacroMoleculeComponent)gc).getComponentIterator();
				while(mvi.hasNext()){
					MoleculeVisualizer mv = (MoleculeVisualizer)mvi.next();
					if(mv instanceof MoleculeComponent){
						BoundingBox bb = new BoundingBox();
						bb.setWithCondition(mv.getBoundingBox());
						bb.extend(2.0f);
						cell.selectComponentElementsInside(bb);
					}
				}
			}
		}
		zoomToPocket(cell);
	}
	/**
	 * The log line carries the component's cell, component and part indices, which the replay
	 * reads back with getUsableObject.
	 */
	public void zoomToPocket(MoleculeComponent mc){
		GraphicCell cell = graphicScene.getActiveCell();
		if(cell == null)
			return;
		UOID uoid = mc.getId();
		log("ZoomToPocket " + uoid.getCellIndex() + " " + uoid.getComponentIndex() + " " + uoid.getComponentPartIndex());
		BoundingBox bb = new BoundingBox();
		bb.setWithCondition(mc.getBoundingBox());
		bb.extend(2.0f);
		cell.selectComponentElementsInside(bb);
		zoomToPocket(cell);
	}
	/**
	 * In the first macromolecule of the cell only, the selection in each polymer part is widened
	 * to whole residues; then everything unselected is hidden, the view is reset to what remains,
	 * and the selection is cleared.
	 */
	private void zoomToPocket(GraphicCell cell){
		Iterator ci = cell.getComponentIterator();
		while(ci.hasNext()){
			GraphicComponent gc = (GraphicComponent)ci.next();
			if(gc instanceof MacroMoleculeComponent){
				Iterator mvi = ((MacroMoleculeComponent)gc).getComponentIterator();
				while(mvi.hasNext()){
					MoleculeVisualizer mv = (MoleculeVisualizer)mvi.next();
					if(mv instanceof PolymerVisualizer){
						((PolymerVisualizer)mv).extendSelectionToResidues();
					}
				}
				break;
			}
		}
		graphicScene.hideUnselectedComponents(); 
		graphicScene.resetView();
		graphicScene.clearSelection(cell.getIndex());
	}
	/**
	 * Wraps the computation in progress reporting and then checks again whether the palette
	 * chooser should be enabled.
	 */
	public MolecularSurfaceComponent computeSurface(String surfaceType){
		startOperation(SURFACE_PROGRESS);
		MolecularSurfaceComponent object = computeSurfaceT(surfaceType);
		checkPaletteChooser();
		finishOperation();
		return object;
	}

	public MolecularSurfaceComponent computeSurface(MoleculeVisualizer mv, String surfaceType){
		startOperation(SURFACE_PROGRESS);
		MolecularSurfaceComponent object = computeSurfaceT(mv, surfaceType);
		checkPaletteChooser();
		finishOperation();
		return object;
	}

	/**
	 * Counts surface candidates in the active cell: each molecule component counts once, each
	 * visible molecule part of a macromolecule counts once, and a macromolecule with a visible
	 * polymer counts once more and forgets any molecule found in it. A single candidate gives a
	 * surface for that molecule. Otherwise the first macromolecule with visible polymers gets one
	 * surface over all of them, for example named "type surface of A, B" after the trailing
	 * separator is cut.
	 */
	private MolecularSurfaceComponent computeSurfaceT(String surfaceType){
		try{
			GraphicCell cell = graphicScene.getActiveCell();
			if (cell == null) {
				finishOperation();
				return null;
			}
			ArrayList polymers = new ArrayList();
			String name = "";
			int molcount = 0;
			MoleculeComponent mc = null;
			for(int ci = 0; ci < cell.getComponentCount(); ci++){
				if(cell.getComponent(ci) instanceof MoleculeComponent ){
					molcount++;
					mc = (MoleculeComponent)cell.getComponent(ci);
				} else if(cell.getComponent(ci) instanceof MacroMoleculeComponent ){
					int visiblepolymers = 0;
					Iterator mmcci = ((MacroMoleculeComponent)cell.getComponent(ci)).getComponentIterator();
					while(mmcci.hasNext()){
						MoleculeVisualizer mv = (MoleculeVisualizer)mmcci.next();
						if(mv instanceof PolymerVisualizer && mv.isVisible()){
							visiblepolymers++;
							// The scan of parts stops at the first visible polymer, so molecule
							// parts that come after it are not counted.
							break;
						} else if(mv instanceof MoleculeComponent && mv.isVisible()){
							mc = (MoleculeComponent)mv;
							molcount++;
						}
					}
					if(visiblepolymers > 0){
						mc = null;
						molcount++;
					}

				}
			}
			if(molcount == 1 && mc != null){
				return computeSurfaceT(mc, surfaceType);
			} else {
			for(int ci = 0; ci < cell.getComponentCount(); ci++){
				GraphicComponent gc = cell.getComponent(ci);
				if(gc instanceof MacroMoleculeComponent){
					polymers.clear();
					int polymerCount = 0;
					MacroMoleculeComponent mmc = (MacroMoleculeComponent)gc; 
					for(int i = 0; i < mmc.getComponents().size(); i++){
						Object comp = mmc.getComponents().get(i);
						if(comp instanceof PolymerVisualizer && ((PolymerVisualizer)comp).isVisible()){
							polymers.add(comp);
							name = name + ((PolymerVisualizer)comp).getName() + ", ";
							polymerCount++;
						}
					}
					if(polymerCount == 0) continue;
					if (name.length() > 2){
						name = name.substring (0, name.length()-2);
					}
					MolecularSurfaceComponent msc = null;
					msc = new MolecularSurfaceComponent(polymers);
					msc.setProgressBar(progressBar);
					// The new surface copies the scene's current quality and surface settings
					// before its type is set.
					msc.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
					msc.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
					msc.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
					msc.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
					msc.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
					msc.setSurfaceType(surfaceType);
					msc.setName(surfaceType + " surface of " + name);
					gc.associate(msc);
					addComponent(msc, true, gc, true);
					return msc;
				}
			}
			}
		} catch (Exception e){
			handleMyErrors(e, SURFACE_ERROR);
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
		return null;
	}
	/**
	 * The surface is tied to, and placed in the tree under, the visualizer's macromolecule when it
	 * has one; otherwise under the visualizer itself, which must then be a molecule component.
	 */
	private MolecularSurfaceComponent computeSurfaceT(MoleculeVisualizer mv, String surfaceType){
		try{
			ArrayList molArray = new ArrayList();
			molArray.add(mv);
			MolecularSurfaceComponent msc = null;
			msc = new MolecularSurfaceComponent(molArray);
			msc.setProgressBar(progressBar);
			msc.setDrawProperty("Quality", graphicScene.getDrawProperty("Quality"));
			msc.setDrawProperty("Surface.ProbeRadius", graphicScene.getDrawProperty("Surface.ProbeRadius"));
			msc.setDrawProperty("Surface.Simplification", graphicScene.getDrawProperty("Surface.Simplification"));
			msc.setDrawProperty("Surface.AutoResolution", graphicScene.getDrawProperty("Surface.AutoResolution"));
			msc.setDrawProperty("Surface.Resolution", graphicScene.getDrawProperty("Surface.Resolution"));
			msc.setSurfaceType(surfaceType);
			if(mv.getMacroMoleculeComponent() != null)
				mv.getMacroMoleculeComponent().associate(msc);
			else if(mv instanceof GraphicComponent)
				((GraphicComponent)mv).associate(msc);
			msc.setName(surfaceType + " surface of " + mv.getName());
			if(mv.getMacroMoleculeComponent() != null){
				addComponent(msc, true, mv.getMacroMoleculeComponent(), true);
				return msc;
			}
			addComponent(msc, true, (MoleculeComponent)mv, true);
			return msc;
		} catch (Exception e){
			handleMyErrors(e, SURFACE_ERROR);
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
		return null;
	}
	
	/**
	 * On success the surface is redrawn and the progress display is stopped; failures are reported
	 * through the error handlers.
	 */
	public void surfaceSimplification(MolecularSurfaceComponent msc){
		startOperation(SURFACE_PROGRESS);
		try{
			msc.setProgressBar(progressBar);
			msc.surfaceSimplification();
			refresh();
			finishOperation();
		} catch (Exception e){
			handleMyErrors(e, "Error during surface simplification");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
	}
	
	/**
	 * With no target object the property is set scene-wide using the event's range; otherwise only
	 * on that object. Returns false when an error was reported.
	 */
	private boolean coloringSurface(UsableObject uo, Event evt){
		try{
			startOperation(SURFACE_COLOR_PROGRESS);
			if(uo == null){
				graphicScene.setDrawProperty(evt.getEventID(), evt.getEventValue(), evt.getEventRange());
			} else {
				uo.setDrawProperty(evt.getEventID(), evt.getEventValue());
			}
			checkPaletteChooser();
			finishOperation();
			refresh();
			return true;
		} catch (Exception e){
			handleMyErrors(e, "Error during surface coloring");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
		return false;
	}
	
	/**
	 * The chooser is enabled when any surface in any cell has its color mapper on, and disabled
	 * when none has. Its state is only changed when it differs, and while enabled its range is
	 * refreshed from the mapped values.
	 */
	void checkPaletteChooser(){
		if (paletteChooser == null) return;
		boolean shouldBeEnabled = false;
		for (int i = 0; i<graphicScene.getCellCount(); i++){
			Iterator ci = graphicScene.getCell(i).getComponentIterator();
			while (ci.hasNext()){
				Object component = ci.next();
				if ((component instanceof MolecularSurfaceComponent) && (((MolecularSurfaceComponent)component).isColorMapperEnabled())){
					shouldBeEnabled = true;
					break;
				} 
			}
		}
		if (shouldBeEnabled && (!paletteChooser.isEnabled())){
			paletteChooser.setEnabled(true);
		} else if (!shouldBeEnabled && paletteChooser.isEnabled()){
			paletteChooser.setEnabled(false);
		}
		if (shouldBeEnabled){
			updateMappedPropertyValues();
		}
	}
	
	/**
	 * The spinner is enabled only while some surface reports surface type 5, and disabled
	 * otherwise.
	 */
	void updateIsoSpinner(){
		if (isoSpinner == null) return;
		boolean shouldBeEnabled = false;
		for (int i = 0; i<graphicScene.getCellCount(); i++){
			Iterator ci = graphicScene.getCell(i).getComponentIterator();
			while (ci.hasNext()){
				Object component = ci.next();
				if ((component instanceof MolecularSurfaceComponent) && (((MolecularSurfaceComponent)component).getSurfaceType() == 5)){
					shouldBeEnabled = true;
					break;
				} 
			}
		}
		if (shouldBeEnabled && (!isoSpinner.isEnabled())){
			isoSpinner.setEnabled(true);
		} else if (!shouldBeEnabled && isoSpinner.isEnabled()){
			isoSpinner.setEnabled(false);
		}
	}
	
	/**
	 * An empty scene returns at once; otherwise every surface in every cell gets the palette and
	 * the scene is redrawn.
	 */
	public void changePalette(int palette){
		if (graphicScene.getGraphicComponentCount() == 0){
			return;
		}
		for (int i = 0; i<graphicScene.getCellCount(); i++){
			GraphicCell cell = graphicScene.getCell(i);
			Iterator ci = cell.getComponentIterator();
			while (ci.hasNext()){
				GraphicComponent gc = (GraphicComponent) ci.next();
				if (gc instanceof MolecularSurfaceComponent){ 
					((MolecularSurfaceComponent)gc).setPalette(palette);
				} 
			}
		}
		refresh();
	}
	
	/**
	 * Takes the smallest minimum and largest maximum of the mapped values over the surfaces in the
	 * active cell, or in all cells when no cell is active, for the palette range. Both stay 0 when
	 * there are no surfaces.
	 */
	private void updateMappedPropertyValues(){
		if(paletteChooser == null) return;
		double min = 0;
		double max = 0;
		int i = 0;
		GraphicCell active = graphicScene.getActiveCell();
		for (int c = 0; c < graphicScene.getCellCount(); c++){
		GraphicCell cell = graphicScene.getCell(c);
		if (active != null && cell != active) continue;
		Iterator ci = cell.getComponentIterator();
		while (ci.hasNext()){
			GraphicComponent gc = (GraphicComponent) ci.next();
			if (gc instanceof MolecularSurfaceComponent){ 
				double minep = ((MolecularSurfaceComponent)gc).getMinimumMappedValue();
				double maxep = ((MolecularSurfaceComponent)gc).getMaximumMappedValue();
				// The first surface seeds the range and the others widen it, so surfaces spanning
				// -0.1 to 0.3 and -0.2 to 0.1 give -0.2 to 0.3.
				if (i == 0){
					min = minep;
					max = maxep;
				} else {
					if (min > minep){
						min = minep;
					}
					if (max < maxep){
						max = maxep;
					}
				}
				i++;
			} 
		}
		}
		paletteChooser.setMinimum(min);
		paletteChooser.setMaximum(max);
	}
	
	/**
	 * Every macromolecule in the active cell gets a new secondary-structure component under its
	 * tree node; each call adds another one.
	 */
	public void showSecondaryStructure(){
		try{
			GraphicCell cell = graphicScene.getActiveCell();
			if (cell!=null){
				for (int ci = 0; ci<cell.getComponentCount(); ci++){
					if (cell.getComponent(ci) instanceof MacroMoleculeComponent) {
						SecondaryStructureComponent ssc = new SecondaryStructureComponent((MacroMoleculeComponent)cell.getComponent(ci)); 
						ssc.setName("Secondary structure");
						cell.getComponent(ci).associate(ssc);
						addComponent(ssc, true, cell.getComponent(ci), true);
					} 
				}
			}
		} catch (Exception e){
			handleMyErrors(e, "Error showing secondary structure");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
	}
	
	public void showSecondaryStructure(String type){
		try{
			GraphicCell cell = graphicScene.getActiveCell();
			if (cell!=null){
				for (int ci = 0; ci<cell.getComponentCount(); ci++){
					if (cell.getComponent(ci) instanceof MacroMoleculeComponent) {
						SecondaryStructureComponent ssc = new SecondaryStructureComponent((MacroMoleculeComponent)cell.getComponent(ci)); 
						ssc.setName("Secondary structure");
						cell.getComponent(ci).associate(ssc);
						addComponent(ssc, true, cell.getComponent(ci), true);
						// The draw type is applied after the component has been added to the scene
						// and tree.
						ssc.setDrawProperty("SecondaryStructure.DrawType", type);
					} 
				}
			}
		} catch (Exception e){
			handleMyErrors(e, "Error showing secondary structure");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
	}

	/**
	 * A part index of -1 stands for the whole component; any other index asks the component for
	 * that part.
	 */
	public UsableObject getUsableObject(UOID id){
		GraphicComponent gc = graphicScene.getGraphicComponent(id);
		if(id.getComponentPartIndex() == -1)
			return gc;
		return gc.getUsableObject(id);
	}
		
	//selection bar
	public void clearSelectionBar(){
		if (selectionBar != null){
			selectionBar.clear();
		}
	}
	
	/**
	 * Removes the top-level tree nodes whose objects belong to the given component.
	 */
	public void updateSelectionBar(GraphicComponent gc){
		if(selectionBar == null) 
			return;
		for(int i = 0; i < selectionBar.getRootNode().getChildCount(); i++){
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)selectionBar.getRootNode().getChildAt(i);
			UsableObject uo = (UsableObject)child.getUserObject();
			if(uo.getGraphicComponent() == gc)
				selectionBar.removeNode(child);
		}
	}
	
	/**
	 * Removes top-level and second-level nodes whose components are no longer in the scene. After
	 * a removal the index steps back so the sibling that moves into that slot is still checked:
	 * with children A and B, removing A at index 0 sets the index to -1 and the next pass checks B
	 * at 0.
	 */
	public void updateSelectionBar(){
		if(selectionBar == null) 
			return;
		for(int i = 0; i < selectionBar.getRootNode().getChildCount(); i++){
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)selectionBar.getRootNode().getChildAt(i);
			UsableObject uo = (UsableObject)child.getUserObject();
			if(uo.isGraphicComponent() && !graphicScene.containsComponent(uo.getGraphicComponent())){
				selectionBar.removeNode(child);
				i--;
			}
			if(child.getChildCount() > 0){
				for(int j = 0; j < child.getChildCount(); j++){
					DefaultMutableTreeNode c = (DefaultMutableTreeNode)child.getChildAt(j);
					UsableObject cuo = (UsableObject)c.getUserObject();
					if(cuo.isGraphicComponent() && !graphicScene.containsComponent(cuo.getGraphicComponent())){
						selectionBar.removeNode(c);
						j--;
					}
				}
			}
		}
	}
	
	/**
	 * Makes the cell holding the node's component the active one.
	 */
	public void selectionOccured(DefaultMutableTreeNode node){
		UsableObject uo = (UsableObject) node.getUserObject();
		graphicScene.activateContainerCell(uo.getGraphicComponent());
		refresh();
	}

	/**
	 * Toggles the node object's visibility, logs the new state and returns it for the tree to
	 * show.
	 */
	public boolean iconClicked(DefaultMutableTreeNode node){
		UsableObject uo = (UsableObject) node.getUserObject();
		uo.setVisible(!uo.isVisible());
		registerEvent("setVisible", uo.isVisible()+"", uo);
		refresh();
		return uo.isVisible();
	}

	/**
	 * Sets visibility only if it differs from state, but logs the result in every case.
	 */
	public void iconDragged(DefaultMutableTreeNode node, boolean state){
		UsableObject uo = (UsableObject) node.getUserObject();
		if(uo.isVisible() != state)
			uo.setVisible(state);
		registerEvent("setVisible", uo.isVisible()+"", uo);
	}

	public void clearHighLighting(DefaultMutableTreeNode node, boolean needsRefresh){}

	/**
	 * The macromolecule becomes one subtree with a child node for each part that is a
	 * UsableObject; other parts get no node.
	 */
	private void putMMCNode(MacroMoleculeComponent mmc){
		DefaultMutableTreeNode subtree = new DefaultMutableTreeNode(mmc);
		Iterator ci = mmc.getComponentIterator();
		while(ci.hasNext()){
			MoleculeVisualizer mmv = (MoleculeVisualizer) ci.next();
			if(mmv instanceof UsableObject)
				subtree.add(new DefaultMutableTreeNode(mmv));
		}
		selectionBar.addSubTreeToParent(subtree);
	}

	private void refreshSelectionBar(){
		if (selectionBar == null){
			return;
		}
		selectionBar.refreshTree();
	}	

	//rotationModel
	public void sceneSizeChanged(){
		rotationModel.setSceneSize(graphicScene.getCellLeft(),
								graphicScene.getViewportHeight() - graphicScene.getCellTop(),
								graphicScene.getCellWidth(), 
								graphicScene.getCellHeight());
		translationModel.setSceneSize(graphicScene.getCellWidth(), graphicScene.getCellHeight());
	}
	
	/**
	 * The named IDs match in any case; the DrawType ending must match case exactly.
	 */
	private boolean requiresFrameRateMeasure(Event evt){
		String id = evt.getEventID();
		if(id.equalsIgnoreCase("hide"))
			return true;
		if(id.equalsIgnoreCase("show"))
			return true;
		if(id.equalsIgnoreCase("close"))
			return true;
		if(id.equalsIgnoreCase("quality"))
			return true;
		if(id.endsWith("DrawType"))
			return true;
		if(id.equalsIgnoreCase("depthcue"))
			return true;
		return false;
	}
	
	/**
	 * Does nothing unless logging is on; write failures are reported in the error dialog.
	 */
	private void log(Event evt){
		if(log){
			try{
				logHandler.record(evt);
			} catch (Exception e){
				handleMyErrors(e, "Error during event log");
			}
		}
	}
	private void log(String s){
		if(log){
			try{
				logHandler.record(s);
			} catch (Exception e){
				handleMyErrors(e, "Error during event log");
			}
		}
	}
	/**
	 * Writes the monitor type, the element count, then five numbers per element: cell, component,
	 * part id, element type and element index, the order getComponentElement reads back during
	 * replay.
	 */
	private void logMonitor(String type, Monitor monitor){
		if(!log) return;
		String s = "" + type;
		ComponentElement[] elements = monitor.getSelectedElements();
		s += " " + elements.length;
		for(int i = 0; i < elements.length; i++){
			ComponentElement ce = elements[i];
			UOID gcID = ce.getComponent().getId();
			s += " " + gcID.getCellIndex() + " " + gcID.getComponentIndex(); 
			s += " " + ce.getComponentPartId() + " " + ce.getElementType() + " " + ce.getElementIndex();
		}
		log(s);
	}
	/**
	 * Writes the type count, the type names and the x, y, z position, for example
	 * "PharmacophorePoint 1 Donor 1.0 2.0 3.0", which addPharmacophorePoint parses back.
	 */
	private void logPharmacophorePoint(PharmacophorePoint pp){
		if(!log) return;
		String s = "PharmacophorePoint ";
		//type
		String types = "";
		int typeCount = 0;
		if(pp.isAcceptor()){
			types += " Acceptor";
			typeCount++;
		}
		if(pp.isDonor()){
			types += " Donor";
			typeCount++;
		}
		if(pp.isAnionic()){
			types += " Anionic";
			typeCount++;
		}
		if(pp.isCationic()){
			types += " Cationic";
			typeCount++;
		}
		if(pp.isAromatic()){
			types += " Aromatic";
			typeCount++;
		}
		if(pp.isExcluded()){
			types += " Excluded";
			typeCount++;
		}
		if(pp.isHydrophobic()){
			types += " Hydrophobic";
			typeCount++;
		}
		s += typeCount;
		s += types;
		//position
		float[] c = new float[3];
		pp.getCoordinates(null, c);
		s += " " + c[0] + " " + c[1] + " " + c[2];
		log(s);
	}
	
	/**
	 * The line holds the event ID, the value and the object's cell, component and part indices, as
	 * processOtherEvent reads them for setVisible, select and unSelect.
	 */
	public void registerEvent(String eventID, String eventValue, UsableObject uo){
		UOID id = uo.getId(); 
		log(eventID + " " + eventValue + " " + id.getCellIndex() + " " + id.getComponentIndex() + " " + id.getComponentPartIndex());
	}

	/**
	 * Handles one queued event and returns false when the queue is empty or the event failed.
	 * Animate events only rotate and are not logged. Mouse events are logged and handled without
	 * the wait cursor; the rest get the wait cursor and go either to the targeted component or to
	 * a scene command or draw property.
	 */
	public boolean processNextEvent(){
		Event evt = getEventFromQueue();
		if (evt == null){
			return false;
		}
		if(evt.getEventID().equals("Animate")){
			graphicScene.rotate(0, rotationAngle, 0);
			return true;
		}
		log(evt);
		if(evt.getEventID().startsWith("mouse"))
			return processMouseEvent(evt);
		
		startOperation(null);

		// process componentEvent
		if (evt.getEventRange() == 3){
			return processComponentEvent(evt);
		} else {
			if(evt.getEventID().equals("ExportImage"))
				return saveImage(evt.getEventValue());
			else if (evt.getEventID().equalsIgnoreCase("SynchronousMode")){
				graphicScene.setSynchronousMode(Boolean.valueOf(evt.getEventValue())); 
			} else if (evt.getEventID().equalsIgnoreCase("Background.Color")){
				graphicScene.setBackgroundColor(Color.decode(evt.getEventValue()));
			} else if (evt.getEventID().equalsIgnoreCase("Background.Transparent")){
				graphicScene.setTransparentBackground(Boolean.valueOf(evt.getEventValue()));
			} else if (evt.getEventID().equalsIgnoreCase("Background.Smooth")){
				graphicScene.setSmoothBackground(Boolean.valueOf(evt.getEventValue()));
			} else if (evt.getEventID().equalsIgnoreCase("Reset")){
				if (evt.getEventValue().equals("View") || evt.getEventValue().equals("Active")){
					graphicScene.resetView();
				} else if (evt.getEventValue().equals("All")){
					graphicScene.resetAll();
				}
			} else if (evt.getEventID().equalsIgnoreCase("Layout")){
				try{
					// Any value other than the three named ones removes a column, so a 2x3 layout
					// becomes 1x3 on "Delete row" and 2x2 on anything unrecognized.
					if (evt.getEventValue().equalsIgnoreCase("Add row"))
						graphicScene.setSceneSize(graphicScene.getRowCount() + 1, graphicScene.getColumnCount());
					else if (evt.getEventValue().equalsIgnoreCase("Add column"))
						graphicScene.setSceneSize(graphicScene.getRowCount(), graphicScene.getColumnCount() + 1);
					else if (evt.getEventValue().equalsIgnoreCase("Delete row"))
						graphicScene.setSceneSize(graphicScene.getRowCount() - 1, graphicScene.getColumnCount());
					else 
						graphicScene.setSceneSize(graphicScene.getRowCount(), graphicScene.getColumnCount() - 1);
				} catch (Exception e){
					handleMyErrors(e, "Error changing layout");
					return false;
				}
			} else if (evt.getEventID().equalsIgnoreCase("ShowSurface")){
				computeSurface(evt.getEventValue());
			} else if (evt.getEventID().equalsIgnoreCase("ShowSecondaryStructure")){
				showSecondaryStructure(evt.getEventValue());
			} else {
				// A palette change updates the chooser and then still continues below, so it is
				// also stored as a draw property; a color-type change returns early through
				// coloringSurface.
				if (evt.getEventID().equals("Surface.Palette")){
					if (paletteChooser != null){
						paletteChooser.setPalette(ColorPaletteUtil.getBuiltInPaletteId(evt.getEventValue()));
					}
				} else if (evt.getEventID().equals("Surface.ColorType")){
					return coloringSurface(null, evt);
				}
				try{
					// Colors.* IDs first change the shared color tables and are then also stored
					// as draw properties.
					if(evt.getEventID().startsWith("Colors."))
						setColors(evt.getEventID(), evt.getEventValue());
					graphicScene.setDrawProperty(evt.getEventID(), evt.getEventValue(), evt.getEventRange());
					if (evt.getEventID().endsWith(".Color") || evt.getEventID().endsWith(".ColorType"))
						refreshSelectionBar();
					// Changing any Depthcue sub-setting switches depth cueing on if it was off or
					// unset, and the menu bar is told about it.
					if(evt.getEventID().startsWith("Depthcue.")){
						String dc = graphicScene.getDrawProperty("Depthcue");
						if(dc == null || dc.equalsIgnoreCase("false")){
							graphicScene.setDrawProperty("Depthcue", "true");
							if(menubar != null)
								menubar.setDepthcue(true);
						}
					}
				} catch (Exception e){
					handleMyErrors(e, "Error setting draw property: " + evt.getEventID() + ", " + evt.getEventValue());
					return false;
				} catch (OutOfMemoryError ome){
					handleMyErrors(ome, MEMORY_ERROR);
					return false;
				}
				if (requiresFrameRateMeasure(evt)){
					graphicScene.measureFrameRate();
				}
			}

			finishOperation();
			return true;
		}
	}
	/**
	 * The event's target is treated as a UsableObject; a surface request needs it to be a molecule
	 * visualizer. Errors are reported and give false.
	 */
	private boolean processComponentEvent(Event evt){
		try{
			UsableObject uo = (UsableObject) evt.getComponent();
			if (evt.getEventID().equals("ShowSurface")){
				computeSurface((MoleculeVisualizer)uo, evt.getEventValue());
			} else if (evt.getEventID().equals("Surface.ColorType")){
				return coloringSurface(uo, evt);
			} else {
				uo.setDrawProperty(evt.getEventID(), evt.getEventValue());
			}
			if (evt.getEventID().endsWith(".Color") || evt.getEventID().endsWith(".ColorType"))
				refreshSelectionBar();
			if (requiresFrameRateMeasure(evt)){
				graphicScene.measureFrameRate();
			}
			finishOperation();
			return true;
		} catch (Exception e){
			handleMyErrors(e, "Error caused by setting " + evt.getEventID() + ", " + evt.getEventValue());
			return false;
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
			return false;
		}
	}
	/**
	 * Presses pick the label or the mouse model for the gesture, drags apply it, releases end
	 * label moves and finish weakening rotation, clicks select or show the popup, and the wheel
	 * moves near clipping.
	 */
	private boolean processMouseEvent(Event evt){
		if(evt.getEventID().equalsIgnoreCase("mouseDragged")){
			MouseEvent mevt = (MouseEvent) evt.getEvent();
			processDrag(mevt);
			return true;
		}
		if(evt.getEventID().equalsIgnoreCase("mousePressed")){
			MouseEvent mevt = (MouseEvent) evt.getEvent();
			// When antialiasing is on and antialiasDisable is set, it is switched off at the
			// press, and the menu bar is told.
			if(graphicScene.isAntialiasEnabled() && antialiasDisable){
				graphicScene.setAntialias(false);
				if(menubar != null)
					menubar.setAntialias(false);
			}
			
			//label stuff START
			id = graphicScene.locateObject(mevt.getX(), mevt.getY(), Label.class);
			// A press on a label clears the cell's selection, selects the label and enters
			// STATE_LABEL, so the following drags move it.
			if ((id!=null) && (id.getComponentIndex() != -1)) {
				graphicScene.clearSelection(id.getCellIndex());
				state = STATE_LABEL;
				graphicScene.getGraphicComponent(id).select();
			}
			//label stuff END

			if(translationModel.isTranslationEvent(mevt)){
				translationModel.setMousePressEvent(mevt);
			} else if(zoomModel.isZoomEvent(mevt)){
				zoomModel.setMousePressEvent(mevt);
			} else if(rotationModel.isRotationPressEvent(mevt)){
				// With several cells, or on first use, the rotation model is sized to the active
				// cell before the press is stored.
				if(graphicScene.getCellCount() > 1 || !rotationModel.isInitialized())
					rotationModel.setSceneSize(graphicScene.getCellLeft(),
							graphicScene.getViewportHeight() - graphicScene.getCellTop(),
							graphicScene.getCellWidth(), 
							graphicScene.getCellHeight());
				rotationModel.setMousePressEvent(mevt);
			}
			possiblePressInInactive = true;
			prevMouseX = mevt.getX();
			prevMouseY = mevt.getY();
			return true;
		}
		if(evt.getEventID().equalsIgnoreCase("mouseReleased")){
			// Ending a label move deselects the label only when it is attached to a monitor; other
			// labels stay selected.
			if ((state==STATE_LABEL)&&(graphicScene.getGraphicComponent(id) instanceof Label)){
				if(((Label)graphicScene.getGraphicComponent(id)).getComponent() instanceof Monitor)
					graphicScene.getGraphicComponent(id).unSelect();
				id = null;
				state = STATE_NORMAL;
			} 
			graphicScene.setMotionMode(1);
			if(weakeningRotation && rotated){
				graphicScene.rotateWeakening();
				rotated = false;
			}
			possiblePressInInactive = false;
			return true;
		}
		if(evt.getEventID().equalsIgnoreCase("mouseClicked")){
			MouseEvent mevt = (MouseEvent) evt.getEvent();
			// A popup click shows the menu and returns false without any selection change.
			if(isPopupTrigger(mevt)){
				showPopup(evt);
				return false;
			} else {
				setPreConditions(mevt);
				if ((mevt.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
					processLeftClick(mevt);
				} else if ((mevt.getModifiers() & InputEvent.BUTTON2_MASK) != 0) {
					processMiddleClick(mevt);
				}
				if(selectionBar != null){
					selectionBar.refreshTree();
				}
				return true;
			}
		}
		if(evt.getEventID().equalsIgnoreCase("mouseWheelMoved")){
			MouseWheelEvent mevt = (MouseWheelEvent)evt.getEvent();
			// The wheel value is negated and, without Ctrl, multiplied by 5, so one notch with
			// rotation +1 gives -5 and with Ctrl gives -1.
			int notches = -mevt.getWheelRotation();
			if((mevt.getModifiersEx() & MouseWheelEvent.CTRL_DOWN_MASK) == 0){
				notches *= 5;
			}
			if(toolbar != null){
				toolbar.setNearClipValue(notches);
			} else {
				// Without a toolbar the total is kept here, so from -60 that notch sends -65 as
				// the near clipping value.
				clipValue += notches;
				graphicScene.processEvent("Clipping.Near", "" + clipValue);
				refresh();
			}
			return true;
		}
		if(graphicScene.isVerbose()){
			System.out.println("Unknown mouse event: " + evt.getEventID() + ", " + evt.getEventValue());
		}
		return false;
	}
	/**
	 * "Off", or any mode with flag false, returns to the normal state. Entering a mode turns off
	 * the toolbar controls, clears the selection of the last located cell and resets the
	 * selected-element flag; unknown types change nothing.
	 */
	public void measure(String type, boolean flag){
		if(type.equalsIgnoreCase("Off")){
			state = STATE_NORMAL;
		} else if(type.equalsIgnoreCase("Distance")){
			if(!flag){
				state = STATE_NORMAL;
			} else {
				state = STATE_MONITOR_DISTANCE;
				if (toolbar != null) toolbar.controlOff();
				graphicScene.clearSelection(cellIdx);
				activeElementIndicator = false;
			}
		} else if(type.equalsIgnoreCase("Angle")){
			if(!flag){
				state = STATE_NORMAL;
			} else {
				state = STATE_MONITOR_ANGLE;
				if (toolbar != null) toolbar.controlOff();
				graphicScene.clearSelection(cellIdx);
				activeElementIndicator = false;
			}
		} else if(type.equalsIgnoreCase("Dihedral")){
			if(!flag){
				state = STATE_NORMAL;
			} else {
				state = STATE_MONITOR_DIHEDRAL;
				if (toolbar != null) toolbar.controlOff();
				graphicScene.clearSelection(cellIdx);
				activeElementIndicator = false;
			}
		}
	}
	/**
	 * Enters or leaves the point-placing mode, preparing the controls and selection as measure
	 * does.
	 */
	public void placePharmacophorePoint(boolean flag){
		if(!flag){
			state = STATE_NORMAL;
		} else {
			state = STATE_PHARMACOPHORE_POINT;
			if (toolbar != null) toolbar.controlOff();
			graphicScene.clearSelection(cellIdx);
			activeElementIndicator = false;
		}
	}
	/**
	 * Enters or leaves the arrow-placing mode, preparing the controls and selection as measure
	 * does.
	 */
	public void placePharmacophoreArrow(boolean flag){
		if(!flag){
			state = STATE_NORMAL;
		} else {
			state = STATE_PHARMACOPHORE_ARROW;
			if (toolbar != null) toolbar.controlOff();
			graphicScene.clearSelection(cellIdx);
			activeElementIndicator = false;
		}
	}
	/**
	 * Any current position control is removed first, and with flag false nothing else happens. The
	 * scene picks the object for the control type, and null stops here; Shift, Rotate and Resize
	 * each give a position monitor on that object with global location, global orientation or
	 * resize control.
	 */
	public void control(String type, boolean flag){
		if(monitor != null && monitor instanceof PositionMonitor)
			inactivateMonitor();
		if(!flag) return;
		GraphicComponent gc = graphicScene.getControllableObject(type);
		if(gc == null) return;
		if(type.equalsIgnoreCase("Shift")){
			monitor = new PositionMonitor();
			((PositionMonitor)monitor).selectItem(gc);
			((PositionMonitor)monitor).setControl(new GlobalLocationControl(monitor));
			gc.associate(monitor);
		} else if(type.equalsIgnoreCase("Rotate")){
			monitor = new PositionMonitor();
			((PositionMonitor)monitor).selectItem(gc);
			((PositionMonitor)monitor).setControl(new GlobalOrientationControl(monitor));
			gc.associate(monitor);
		} else if(type.equalsIgnoreCase("Resize")){
			monitor = new PositionMonitor();
			((PositionMonitor)monitor).selectItem(gc);
			((PositionMonitor)monitor).setControl(new ResizeControl(monitor));
			gc.associate(monitor);
		}
		try{
			graphicScene.addComponent(monitor);
		} catch (Exception e){
			handleMyErrors(e, "Error creating control object");		
		}
	}
	
	public void setShowLabelsOnSelection(boolean b){
		labelsOnSelection = b;
	}
	
	/**
	 * The cell under the pointer is activated before the menu opens, so menu actions apply to it.
	 */
	private void showPopup(Event e){
		if (popup == null){
			return;
		}
		MouseEvent mevt = (MouseEvent) e.getEvent();
		cellIdx = graphicScene.locateCell(mevt.getX(), mevt.getY());
		if (!graphicScene.isActiveCell(cellIdx)){
			activeCellIndicator = true;
			graphicScene.setActiveCell(cellIdx);
		}
		popup.show(mevt.getComponent(), mevt.getX(), mevt.getY() );
	}
	public void putEventToQueue(Event e){
		eventQueue.add(e);
	}

	private Event getEventFromQueue(){
		return eventQueue.getFirst();
	}
	
	public int getEventCount(){
		return eventQueue.size();
	}

	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}
	
	/**
	 * Like the other mouse callbacks this only queues the event and requests a repaint;
	 * processNextEvent does the handling.
	 */
	public void mouseClicked(MouseEvent e){
		Event msevt = new Event(e, "mouseClicked","");
		eventQueue.add(msevt);
		graphicScene.refresh();
	}
	
	public void mousePressed(MouseEvent e){
		Event msevt = new Event(e, "mousePressed", "");
		eventQueue.add(msevt);
		graphicScene.refresh();
	}
	
	public void mouseReleased(MouseEvent e){
		Event msevt = new Event(e, "mouseReleased", "");
		eventQueue.add(msevt);
		graphicScene.refresh();
	}
	
	public void mouseDragged(MouseEvent e){
		Event msevt = new Event(e, "mouseDragged", "");
		eventQueue.add(msevt);
		graphicScene.refresh();
	}
	public void mouseMoved(MouseEvent e){
	}
	public void mouseWheelMoved(MouseWheelEvent e){
		Event msevt = new Event(e, "mouseWheelMoved", "");
		eventQueue.add(msevt);
		graphicScene.refresh();
	}
	/**
	 * Decides what the click hit before processLeftClick runs. In the normal state a left click on
	 * the active position control's picked indicator, tested with y flipped to the bottom-up axis,
	 * switches it between global and local variants and marks the click as consumed. Otherwise the
	 * object under the pointer is located and the pick flags are set for an empty-area or element
	 * click.
	 */
	private void setPreConditions(MouseEvent mevt){
		
		boolean flag = false;
		if(state == STATE_NORMAL &&
				monitor != null &&
				monitor instanceof PositionMonitor)
			flag = (((PositionMonitor)monitor).locateObject(mevt.getX(), graphicScene.getHeight() - mevt.getY())
					== ((PositionMonitor)monitor).pickedIndicator());
		if(flag && (mevt.getModifiers() & InputEvent.BUTTON1_MASK) != 0){
			PositionMonitor pmonitor = (PositionMonitor)monitor;
			Control control = pmonitor.getControl();
			if(control instanceof GlobalLocationControl)
				pmonitor.setControl(new LocalLocationControl(monitor));
			else if(control instanceof LocalLocationControl)
				pmonitor.setControl(new GlobalLocationControl(monitor));
			else if(control instanceof GlobalOrientationControl)
				pmonitor.setControl(new LocalOrientationControl(monitor));
			else if(control instanceof LocalOrientationControl)
				pmonitor.setControl(new GlobalOrientationControl(monitor));
			pickCell = false;
			pickPositionMonitor = true;
			return;
		}
		id = graphicScene.locateObject(mevt.getX(), mevt.getY());
		cellIdx = id.getCellIndex();

		if(id.getComponentIndex() == -1  ){ //locateObject returns -1 if nothing is found
			// For an empty-area click the selected-element flag is only ever switched on here,
			// from the scene's current selection.
			if (!activeElementIndicator){
				activeElementIndicator = graphicScene.hasSelectedComponentElement();
			}
			pickCell = true;
			pickActive = graphicScene.isActiveCell(cellIdx);
		} else {
			pickCell = false;
			activeElementIndicator = true;
		}
	}
	/**
	 * Decides what a left click does from the mode and the pick flags set by setPreConditions. In
	 * the normal state clicks activate, deactivate or clear a cell, or select elements, with Shift
	 * extending and Ctrl inverting. In the measuring modes elements are collected until the
	 * monitor is full, which adds it with a label and returns to the normal state. In the placing
	 * modes one click adds a point or arrow, and in STATE_LABEL the label is selected.
	 */
	private void processLeftClick(MouseEvent mevt){
		if (state == STATE_NORMAL && pickCell && !pickActive){ //cell is selected only
			activeCellIndicator = true;
			graphicScene.setActiveCell(cellIdx);
		} else if (state == STATE_NORMAL && pickCell && pickActive && !activeElementIndicator){ // deactivates cell
			// Deactivation happens only when the scene has more than one cell, so a single cell
			// stays active.
			if (graphicScene.getCellCount()>1){
				activeCellIndicator = false;
				graphicScene.deactivateActiveCell();
			}
		} else if (state == STATE_NORMAL && pickCell && pickActive && activeElementIndicator){ //removes all selection in cell
			// Holding Shift or Ctrl keeps the selection; the position control is removed either
			// way.
			if (((mevt.getModifiers() & java.awt.Event.SHIFT_MASK) == 0) && ((mevt.getModifiers() & java.awt.Event.CTRL_MASK) == 0)){
				graphicScene.clearSelection(cellIdx); 
				activeElementIndicator = false;
			} 
			inactivateMonitor();
		} else if (state == STATE_NORMAL && !pickCell){ //C.E. selection (normal (additive / invertive) or exclusive)
			// A click consumed by the position control changes nothing else and resets that flag
			// for the next click.
			if(pickPositionMonitor){ // pickPositionMonitor is true if the mouse is on a positionMonitor control
				pickPositionMonitor = false;
				return;
			}
			inactivateMonitor();
			//label stuff START
			if (mevt.getClickCount() == 2){
				if (graphicScene.getGraphicComponent(id) instanceof Label) {
					state = STATE_EDIT_LABEL;
					labelText = null;
					monitor = (Label)graphicScene.getGraphicComponent(id);
				}
				return;
			}
			// With labels on selection, a label is added for the clicked element unless a position
			// control is active or the click hit a label.
			if (labelsOnSelection && !(monitor instanceof PositionMonitor) &&
					!(graphicScene.getGraphicComponent(id) instanceof Label)){ // no labels while a position monitor is active, nor on labels
				Label label = new Label();
				label.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
				label.setRelativeXCoordinate(graphicScene.getCellLeft());
				label.setRelativeYCoordinate(graphicScene.getCellButtom());
				try{
					graphicScene.addComponent(label);
				} catch(Exception e){
					handleMyErrors(e, LABEL_ERROR);
				}
				graphicScene.getGraphicComponent(id).associate(label);
			}
			//label stuff END
			if ((mevt.getModifiers() & java.awt.Event.SHIFT_MASK) != 0){ // shift is hold: an extra selectItem
				graphicScene.extendSelection(id);
			} else if ((mevt.getModifiers() & java.awt.Event.CTRL_MASK) != 0){// CTRL is hold: invert selectItem
				graphicScene.invertSelection(id);
			} else{ //nothing is hold: exclusive selection
				graphicScene.exclusiveSelection(id);
			}
			// A dihedral monitor that becomes selected is kept in monitor so that Ctrl-drags can
			// change it.
			if (graphicScene.componentBecameSelected(id.getCellIndex())){
				if ( graphicScene.getGraphicComponent(id) instanceof DihedralMonitor ){
					monitor = (DihedralMonitor)graphicScene.getGraphicComponent(id);
				} 
			}
		} else if (state != STATE_NORMAL && pickCell && !pickActive){ //state is active (monitor / measure) mode, a cell was selected
			graphicScene.clearSelection(cellIdx); //removes all selection
			activeCellIndicator = true;
			graphicScene.setActiveCell(cellIdx); // actual focused cell 
		} else if (state == STATE_MONITOR_DISTANCE && !pickCell){
			if (activeCellIndicator){ // distance selected in monitor MODE
				// A new monitor is started when none exists or the previous one is already full,
				// so the following clicks fill the same one.
				if (monitor == null || monitor.isFull())
					monitor = new DistanceMonitor();
				monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
				graphicScene.getGraphicComponent(id).associate(monitor);
				graphicScene.extendSelection(id);
				// A full monitor is added to the scene, labeled and logged, and the selection is
				// cleared before it measures; the mode ends and the toolbar button is released.
				if (monitor.isFull()){
					try{
						graphicScene.addComponent(monitor);
						attachLabel();
						logMonitor("DistanceMonitor", monitor);
					} catch (Exception e){
						handleMyErrors(e, "Error creating monitor object");
					}
					graphicScene.clearSelection(cellIdx);
					((DistanceMonitor)monitor).measurement();
					state = STATE_NORMAL;
					if (toolbar != null) toolbar.measureOff();
				}
			}
		} else if (state == STATE_MONITOR_ANGLE && !pickCell){
			if (activeCellIndicator){ // Angle selected in monitor MODE
				if (monitor == null || monitor.isFull())
					monitor = new AngleMonitor();
				monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
				graphicScene.getGraphicComponent(id).associate(monitor);
				graphicScene.extendSelection(id);
				if (monitor.isFull()){
					try{
						graphicScene.addComponent(monitor);
						attachLabel();
						logMonitor("AngleMonitor", monitor);
					} catch (Exception e){
						handleMyErrors(e, "Error creating monitor object");
					}
					graphicScene.clearSelection(cellIdx);
					((AngleMonitor)monitor).measurement();
					state = STATE_NORMAL;
					if (toolbar != null) toolbar.measureOff();
				}
			}
		} else if (state == STATE_MONITOR_DIHEDRAL && !pickCell){
			if (activeCellIndicator){ // dihedral selected in monitor MODE
				if (monitor == null || monitor.isFull())
					monitor = new DihedralMonitor();
				monitor.selectItem(graphicScene.getGraphicComponent(id).getComponentElement());
				graphicScene.getGraphicComponent(id).associate(monitor);
				graphicScene.extendSelection(id);
				if (monitor.isFull()){
					try{
						graphicScene.addComponent(monitor);
						attachLabel();
						logMonitor("DihedralMonitor", monitor);
					} catch (Exception e){
						handleMyErrors(e, "Error creating monitor object");
					}
					graphicScene.clearSelection(cellIdx);
					((DihedralMonitor)monitor).measurement();
					state = STATE_NORMAL;
					if (toolbar != null) toolbar.measureOff();
				}
			}
		} else if (state == STATE_PHARMACOPHORE_POINT && !pickCell){
			if (activeCellIndicator){ // point selected in pharmacophore MODE
				// The point is placed on the clicked element, and its type comes from the
				// element's atom property. An atom of a polymer part gives an excluded point; for
				// other atoms type 6 gives hydrophobic, 7 donor and 8 acceptor, and any other
				// type, or no property at all (type 0), leaves every flag off.
				ComponentElement ce = graphicScene.getGraphicComponent(id).getComponentElement();
				PharmacophorePoint ph = new PharmacophorePoint(ce);
				MoleculeIterators.AtomPropertyInterface prop = null;
				int atno;
				boolean ligand = true;
				if(ce.getComponent() instanceof MoleculeComponent)
					prop = ((MoleculeComponent)ce.getComponent()).getAtomProperty();
				else if(ce.getComponent() instanceof MacroMoleculeComponent){
					MoleculeVisualizer mmv = ((MacroMoleculeComponent)ce.getComponent()).getComponent(ce.getComponentPartId());
					if(mmv instanceof MoleculeComponent && ce.getElementType() == 2)
						prop = ((MoleculeComponent)mmv).getAtomProperty();
					else if(mmv instanceof PolymerVisualizer && ce.getElementType() == 2){
						prop = ((PolymerVisualizer)mmv).getAtomProperty();
						ligand = false;
					}
				}
				atno = 0;
				if(prop != null)
					atno = prop.getType(ce.getElementIndex());
				if(!ligand)
					ph.setExcluded(true);
				else if(atno == 6)
					ph.setHydrophobic(true);
				else if(atno == 7)
					ph.setDonor(true);
				else if(atno == 8)
					ph.setAcceptor(true);
				try{
					logPharmacophorePoint(ph);
					graphicScene.addComponent(ph);
				} catch (Exception e){
					handleMyErrors(e, "Error creating pharmacophore point");
				}
				if(selectionBar != null)
					selectionBar.addObject(selectionBar.getRootNode(), ph, true);
				state = STATE_NORMAL;
				if (toolbar != null) toolbar.measureOff();
			}
		} else if (state == STATE_PHARMACOPHORE_ARROW && !pickCell){
			// One click places an arrow on the element, adds it to the scene and tree, and ends
			// the mode.
			if (activeCellIndicator){ // point selected in pharmacophore MODE
				ComponentElement ce = graphicScene.getGraphicComponent(id).getComponentElement();
				PharmacophoreArrow ph = new PharmacophoreArrow(ce);
				
				try{
					graphicScene.addComponent(ph);
				} catch (Exception e){
					handleMyErrors(e, "Error creating pharmacophore arrow");
				}
				if(selectionBar != null)
					selectionBar.addObject(selectionBar.getRootNode(), ph, true);
				state = STATE_NORMAL;
				if (toolbar != null) toolbar.measureOff();
			}
		//label stuff START
		} else if (state == STATE_LABEL) {
			graphicScene.getGraphicComponent(id).select();
		}
		//label stuff END
	}
	//label stuff START
	private void attachLabel() throws Exception {
		Label label = new Label();
		monitor.select();
		label.selectItem(monitor);
		label.setRelativeXCoordinate(graphicScene.getCellLeft());
		label.setRelativeYCoordinate(graphicScene.getCellButtom());
		monitor.unSelect();
		graphicScene.addComponent(label);
		monitor.associate(label);
		if (monitor instanceof MeasurementMonitor){
			((MeasurementMonitor)monitor).setLabel(label);
		}
	}
	//label stuff END

	void inactivateMonitor(){
		if(monitor == null) return;
		if (monitor instanceof PositionMonitor){
			graphicScene.removeComponent(monitor);
			if (toolbar != null) toolbar.controlOff();
			monitor = null;
		}
	}
	
	/**
	 * A middle click on an object makes it the transformation center; an orientation control,
	 * local or global, is moved to the new center.
	 */
	private void processMiddleClick(MouseEvent mevt){
		if (!pickCell){ 	//Translation center setting by mouse middle click
			graphicScene.setTransformationCenter(id);
			if(monitor != null && monitor instanceof PositionMonitor){
				Control c =((PositionMonitor)monitor).getControl();
				if(c instanceof LocalOrientationControl)
					((PositionMonitor)monitor).setPosition(graphicScene.getTransformationCenter());
				else if(c instanceof GlobalOrientationControl)
					((PositionMonitor)monitor).setPosition(graphicScene.getTransformationCenter());
			}
		}
	}

	/**
	 * Motion mode 2 is set during drags and 1 again on release. The first drag of a gesture
	 * started in an inactive cell activates that cell and resizes the rotation model. A label in
	 * STATE_LABEL, or a control held with Ctrl, takes the drag; otherwise the translation, zoom or
	 * rotation model does.
	 */
	private void processDrag(MouseEvent mevt){
		int x = mevt.getX();
		int y = mevt.getY();
		graphicScene.setMotionMode(2);
		if (possiblePressInInactive){
			cellIdx = graphicScene.locateCell(mevt.getX(), mevt.getY());
			if (!graphicScene.isActiveCell(cellIdx) ){ // drag started in inactive cell -> activate it.
				activeCellIndicator = true;
				graphicScene.setActiveCell(cellIdx); 
				rotationModel.setSceneSize(graphicScene.getCellLeft(),
							graphicScene.getViewportHeight() - graphicScene.getCellTop(),
							graphicScene.getCellWidth(), 
							graphicScene.getCellHeight());
				if(selectionBar != null)
					selectionBar.refreshTree();
			}
			possiblePressInInactive = false;
		}
		int xChanged = x - prevMouseX;
		int yChanged = y - prevMouseY;
		// Screen y grows downward and label and control y grows upward, so moving the pointer from
		// y 100 to y 90 gives +10.
		int yInvertChanged =  prevMouseY - y;
		if (state == STATE_LABEL){ // label dragging
			((Label)graphicScene.getGraphicComponent(id)).shift(xChanged, yInvertChanged);
			prevMouseX = x;
			prevMouseY = y;
			return;
		}
			if(monitor != null){
				if(monitor instanceof PositionMonitor){
					// Ctrl+Shift drags feed the position control the vertical delta only; a Ctrl
					// drag alone feeds both deltas.
					if( (mevt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 && (mevt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0){
						((PositionMonitor)monitor).control(yChanged);
						prevMouseX = x;
						prevMouseY = y;
						return;
					} else if((mevt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ){
						((PositionMonitor)monitor).control(xChanged,yInvertChanged);
						prevMouseX = x;
						prevMouseY = y;
						return;
					}
				} else if(monitor instanceof DihedralMonitor && (mevt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0){
					((DihedralMonitor)monitor).control(yChanged);
					prevMouseX = x;
					prevMouseY = y;
					return;
				}
			}

		if(translationModel.isTranslationEvent(mevt)){
			double[] s = translationModel.translate(mevt);
			graphicScene.shift(s[0], s[1]);
		} else if(zoomModel.isZoomEvent(mevt)){
			graphicScene.zoom(zoomModel.zoom(mevt));
		} else if(rotationModel.isRotationDragEvent(mevt)){
			double[] r = rotationModel.rotate(mevt);
			graphicScene.rotate(r[0], r[1], r[2]);
			rotated = true;
		}
		prevMouseX = x;
		prevMouseY = y;
	}

	/**
	 * Escape during log replay asks the replay to stop. Otherwise keys matter only while a label
	 * is edited: a missing text starts from the element's description, and labelText keeps the
	 * text from the start of editing. Escape restores that text, Enter keeps the edits, Backspace
	 * drops the last character, the down arrow adds a line break, and any other key with a
	 * character appends it.
	 */
	public void keyPressed(KeyEvent e){
		if (logHandler != null){
			if ((logHandler.logProcessorThread!=null) && (e.getKeyCode()==KeyEvent.VK_ESCAPE)){
				stopAnimation();
			}
		}
		if (state!=STATE_EDIT_LABEL) return;
		Label label = (Label)monitor;
		String text = label.getText();
		if (text == null){
			label.setText(label.getSelectedItem().getDescription());
			text = label.getText();
		}
		if (labelText == null){ // buffer for label text
			labelText = "" + text;
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE){ // discard changes
			if(labelText != null)
				label.setText(labelText);
			monitor = null;
			state = STATE_NORMAL;
			refresh();
			return;
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER){
			monitor = null;
			state = STATE_NORMAL;
			return;
		}
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE){
			if (text.length()>0){
				label.setText(text.substring(0, text.length()-1));
			} 
		} else if (e.getKeyCode() == KeyEvent.VK_DOWN){
			label.setText(text + "\n");
		} else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
			label.setText(text + e.getKeyChar());
		}
		refresh();
	}

	
	public void keyReleased(KeyEvent e){
	}
	
	public void keyTyped(KeyEvent e){
	}
	
	/**
	 * With the default setting any click including the right button opens the popup; with the
	 * other setting a left double click does.
	 */
	public boolean isPopupTrigger(MouseEvent mevt){
		if(popupTrigger == 2)
			return ((mevt.getModifiers() & InputEvent.BUTTON3_MASK) != 0);
		else
			return ((mevt.getModifiers() & InputEvent.BUTTON1_MASK) != 0 && mevt.getClickCount() == 2);
	}
	
	public void dragEnter(DropTargetDragEvent dtde){}
	public void dragOver(DropTargetDragEvent dtde){	}
	public void dropActionChanged(DropTargetDragEvent dtde){}
	
	/**
	 * Any offered action is accepted; the transfer is converted to a molecule and pasted, or an
	 * error box is shown if that fails.
	 */
	public void drop(DropTargetDropEvent ev){
		ev.acceptDrop(ev.getSourceActions());
		Transferable t = ev.getTransferable();
		Object dropMol = ClipboardHandler.getObjectFromTransferable(t, true);

		if (dropMol != null)
			paste(dropMol);
		else
			handleMyErrors("Cannot import molecule from this object.", "Drop error", JOptionPane.ERROR_MESSAGE);
	}
	
	public void dragExit(DropTargetEvent dte){}
	
	//selectionBar
	public void dragGestureRecognized(DragGestureEvent dge){
		if(selectionBar != null)
			selectionBar.drag(dragSource, dge, this);
	}
	
	//selectionBar
	public void dragEnter(DragSourceDragEvent dsde){}
	public void dragOver(DragSourceDragEvent dsde){}
	public void dropActionChanged(DragSourceDragEvent dsde){}
	public void dragDropEnd(DragSourceDropEvent dsde){}
	public void dragExit(DragSourceEvent dse){}
	
	/**
	 * Turns drags into rotation angles. A press inside a circle around the cell center, with
	 * radius 0.8 of half the cell height, gives free rotation about the x and y axes; a press
	 * outside gives rotation about the z axis only. It also drives idle animation by queueing
	 * Animate events from its own thread.
	 */
	public class RotationModel implements RotationInterface, Runnable{
		/**
		 * For a 500-pixel-high cell this gives a radius of 200 and r2 = 40000.
		 */
		private static final double DEFAULT_SPHERE_RAD_RATIO = 0.8;
		private int	x0 = 0, y0 = 0,
					w, cx, cy, r2,
					prevMouseX, prevMouseY;
		private double[] rotate = new double[3];
		private double sphereRadRatio = DEFAULT_SPHERE_RAD_RATIO;
		private double	sphereRadius;
		private boolean initialized = false;
		private boolean intuitive;
		private int rotationEvent = MouseEvent.BUTTON1_DOWN_MASK;
		private long prevTime, currentTime;
		private Thread runnerThread = null;
		private MSpaceEventHandler handler = null;
	
		RotationModel(){}
	
		/**
		 * Sizes the model like setSceneSize but leaves it marked uninitialized.
		 */
		RotationModel(int x0, int y0, int w, int h){
			this.x0 = x0;
			this.y0 = y0;
			this.w = w;
			cx = x0 + w/2;
			cy = y0 + h/2;
			sphereRadius = h * sphereRadRatio/2.0;
			r2 = (int)(sphereRadius * sphereRadius);
		}
		public boolean isInitialized(){
			return initialized;
		}
		/**
		 * The in-circle test is repeated for the last pointer position, since the center and
		 * radius have just changed.
		 */
		public void setSceneSize(int x0, int y0, int w, int h){
			this.x0 = x0;
			this.y0 = y0;
			this.w = w;
			cx = x0 + w/2;
			cy = y0 + h/2;
			sphereRadius = h * sphereRadRatio/2.0;
			r2 = (int)(sphereRadius * sphereRadius);
			initialized = true;
			intuitive = (((prevMouseX - cx) * (prevMouseX - cx) + (prevMouseY - cy) * (prevMouseY - cy)) < r2);
		}
	
		public boolean isRotationPressEvent(MouseEvent mevt){
			return (mevt.getModifiersEx() & rotationEvent) != 0;
		}
	
		public boolean isRotationDragEvent(MouseEvent mevt){
			return (mevt.getModifiersEx() & rotationEvent) != 0;
		}
	
		/**
		 * The in-circle choice is made once per press. With center (250,250) and r2 40000, a press
		 * at (400,250) gives 22500 and free rotation; one at (480,250) gives 52900 and z rotation.
		 */
		public void setMousePressEvent(MouseEvent mevt){
			prevMouseX = mevt.getX();
			prevMouseY = mevt.getY();
			intuitive = (((prevMouseX - cx) * (prevMouseX - cx) + (prevMouseY - cy) * (prevMouseY - cy)) < r2);
		}
	
		/**
		 * In free mode the vertical delta becomes the x angle and the horizontal delta the y
		 * angle. In z mode the pointer's position relative to the cell origin picks one of four
		 * triangles formed by the two diagonals, and that triangle decides which halved delta
		 * gives the z angle and its sign. The halving is integer division, so a 1-pixel move gives
		 * 0 and a 3-pixel move gives 1.
		 */
		public double[] rotate(MouseEvent mevt){
			int x = mevt.getX();
			int y = mevt.getY();
			int xChanged = x - prevMouseX;
			int xInvertChanged =  prevMouseX - x;
			int yChanged = y - prevMouseY;
			int yInvertChanged =  prevMouseY - y;
	
			if (intuitive){
				rotate[0] = yChanged;
				rotate[1] = xChanged;
				rotate[2] = 0.0;
			} else {
				int xx = x - x0;
				int yy = y - y0;
				if (xx + yy < w){
					if (yy > xx){
						rotate[0] = 0.0;
						rotate[1] = 0.0;
						rotate[2] = yChanged/2;
					} else {
						rotate[0] = 0.0;
						rotate[1] = 0.0;
						rotate[2] = xInvertChanged/2;
					}
				} else {
					if (yy > xx){
						rotate[0] = 0.0;
						rotate[1] = 0.0;
						rotate[2] = xChanged/2;
					} else {
						rotate[0] = 0.0;
						rotate[1] = 0.0;
						rotate[2] = yInvertChanged/2;
					}
	
				}
	
			}
			prevMouseX = x;
			prevMouseY = y;
			return rotate;
		}
	
		public void setRotationEvent(int evt){
			rotationEvent = evt;
		}
	
		/**
		 * Loops while the running thread is still runnerThread; stop clears that field, so the
		 * loop ends at its next check.
		 */
		public void run(){
			prevTime = System.currentTimeMillis();
			currentTime = prevTime;
	
			while (Thread.currentThread() == runnerThread) {
				step();
			}
		}
	
		/**
		 * Waits about 10 ms once any time has passed since run began, then queues an Animate
		 * event, which processNextEvent turns into a y rotation by rotationAngle, and requests a
		 * repaint. Without a handler nothing is queued.
		 */
		public void step(){
			currentTime = System.currentTimeMillis();
			int dt = (int)(currentTime - prevTime);
			if (dt>0){
				try{
					Thread.sleep(10);
				} catch (InterruptedException ex){
				}
				currentTime += dt;
			}
			if(handler != null){
				handler.putEventToQueue(new Event("Animate", ""));
				handler.refresh();
			}
		}
	
		/**
		 * A thread is created only when none is running, so repeated calls start one loop.
		 */
		public void start(){
			if (runnerThread == null) {
				runnerThread = new Thread(this, "MSpace-Animation");
				runnerThread.start();
			}
		}
	
		public void stop(){
			runnerThread = null;
		}
	
		public void setAnimationHandler(MSpaceEventHandler handler){
			this.handler = handler;
		}
	}
	
	/**
	 * Zooms while the middle button is down or Alt and left are both held.
	 */
	public class ZoomModel implements ZoomInterface{
		int zoomEvent = MouseEvent.BUTTON2_DOWN_MASK;
		int altDragging = InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
		boolean invertZoom = false;
		private int prevMouseY;
	
		public boolean isZoomEvent(MouseEvent mevt){
			return (((mevt.getModifiersEx() & zoomEvent) != 0) || ((mevt.getModifiersEx() & altDragging) == altDragging));
		}
	
		public void setZoomEvent(int evt){
			zoomEvent = evt;
		}
	
		public void setMousePressEvent(MouseEvent mevt){
			prevMouseY = mevt.getY();
		}
		public boolean isInvertZoom(){
			return invertZoom;
		}
		public void setInvertZoom(boolean b){
			invertZoom = b;
		}
	
		/**
		 * Returns the vertical movement since the last press or step: moving from y 100 to 130
		 * gives 30, or -30 with inverted zoom.
		 */
		public double zoom(MouseEvent mevt){
			double z = invertZoom ? prevMouseY - mevt.getY() : mevt.getY() - prevMouseY;
			prevMouseY = mevt.getY();
			return z;
		}
	}
	
	/**
	 * Shift with the left button always translates; otherwise the configured button translates,
	 * together with the configured key when one is required.
	 */
	public class TranslationModel implements TranslationInterface{
		private boolean initialized = false;
		private double	w,h;
		int translationEvent = MouseEvent.BUTTON3_DOWN_MASK;
		int translationKeyEvent = InputEvent.SHIFT_DOWN_MASK;
		int shiftDragging = InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;
		private boolean translationKeyNecessary = false;
		private int	prevMouseX, prevMouseY;
	
		public void setMousePressEvent(MouseEvent mevt){
			prevMouseX = mevt.getX();
			prevMouseY = mevt.getY();
		}
	
		public void setTranslationEvent(int mouseEvt){
			translationEvent = mouseEvt;
			translationKeyNecessary = false;
		}
	
		public void setTranslationEvent(int mouseEvt, boolean kevt, int keyEvt){
			translationEvent = mouseEvt;
			if (kevt){
				translationKeyNecessary = true;
				translationKeyEvent = keyEvt;
			} else {
				translationKeyNecessary = false;
			}
		}
	
		public boolean isTranslationEvent(MouseEvent mevt){
			if ((mevt.getModifiersEx() & shiftDragging) == shiftDragging){
				return true;
			}
			if (!translationKeyNecessary){
				return ((mevt.getModifiersEx() & translationEvent) != 0);
			} else {
				return ((mevt.getModifiersEx() & translationEvent) != 0) && ((mevt.getModifiersEx() & translationKeyEvent) != 0);
			}
		}
	
		/**
		 * Returns the horizontal move and the upward move, so going from (10,10) to (15,4) gives
		 * (5,6).
		 */
		public double[] translate(MouseEvent mevt){
			double[] s = new double[2];
			s[0] = mevt.getX() - prevMouseX;
			s[1] = prevMouseY - mevt.getY();
			prevMouseX = mevt.getX();
			prevMouseY = mevt.getY();
			return s;
		}
	
		public boolean isInitialized(){
			return initialized;
		}
	
		/**
		 * Stores the size and marks the model initialized.
		 */
		public void setSceneSize(int w, int h){
			this.w = w;
			this.h = h;
			initialized = true;
		}
	}
	
	/**
	 * Lets setRotationModel swap the rotation behaviour; idleRotation casts the model to
	 * RotationModel, so animation needs that class.
	 */
	public interface RotationInterface{
		boolean isInitialized();
		void setSceneSize(int x0, int y0, int w, int h);
		boolean isRotationPressEvent(MouseEvent mevt);
		boolean isRotationDragEvent(MouseEvent mevt);
		void setMousePressEvent(MouseEvent mevt);
		void setRotationEvent(int evt);
		double[] rotate(MouseEvent mevt);
	}
	public interface ZoomInterface{
		void setMousePressEvent(MouseEvent mevt);
		void setZoomEvent(int evt);
		boolean isZoomEvent(MouseEvent mevt);
		boolean isInvertZoom();
		void setInvertZoom(boolean b);
		double zoom(MouseEvent mevt);
	}
	
	public interface TranslationInterface{
		boolean isInitialized();
		void setSceneSize(int w, int h);
		void setMousePressEvent(MouseEvent mevt);
		void setTranslationEvent(int mouseEvt);
		void setTranslationEvent(int mouseEvt, boolean keyNecessary, int keyEvt);
		boolean isTranslationEvent(MouseEvent mevt);
		double[] translate(MouseEvent mevt);
	}

	/**
	 * Clears the stop flag, empties the scene and resets settings and view, then replays the
	 * built-in demo log with repetition on until stopAnimation is called.
	 */
	public void startAnimation(){
		try{
			logHandler.processTerminateRequired = false;
			graphicScene.removeAllComponents();
			graphicScene.resetSettings(); // background, current cellMap display mode
			graphicScene.resetView(); // rotation shift
			processLog(new AnimationDemo().getInputStream(), true);
		} catch(Exception e){
			handleMyErrors(e, LOG_ERROR);
		}
	}

	/**
	 * Only sets the flag; the replay loop checks it before each line and between passes.
	 */
	public void stopAnimation(){
		System.out.println ("TERMINATE LOG PROCESSING");
		System.out.println ("Terminate at " + Calendar.getInstance().getTime());
		logHandler.processTerminateRequired = true;
	}

	/**
	 * Removes secondary-structure and surface components from the active cell and prunes the tree,
	 * leaving the molecules for the next replay pass.
	 */
	private void deleteAllButMolecules(){
		graphicScene.getActiveCell().removeComponent(SecondaryStructureComponent.class);
		graphicScene.getActiveCell().removeComponent(MolecularSurfaceComponent.class);
		updateSelectionBar();
	}

	/**
	 * With true the model's animation thread is started and this handler becomes the target of its
	 * Animate events; with false the model's thread reference is cleared so its loop ends.
	 */
	public void idleRotation(boolean b){
		if(b) {
			((RotationModel)rotationModel).start();
			((RotationModel)rotationModel).run();
			((RotationModel)rotationModel).setAnimationHandler(this);
		} else {
			((RotationModel)rotationModel).stop();
		}
	}

	/**
	 * Saves a PNG at the current scene size; the capture happens later, when processNextEvent
	 * handles the queued ExportImage event.
	 */
	public void exportImage(String f){
		imageWidth = graphicScene.getWidth();
		imageHeight = graphicScene.getHeight();
		imageFormat = "png";
		screenShot = true;
		putEventToQueue(new Event("ExportImage", f));
		refresh();
	}
	
	/**
	 * Like the PNG variant, but the format is taken as given without lowercasing.
	 */
	public void exportImage(String f, String format){
		imageWidth = graphicScene.getWidth();
		imageHeight = graphicScene.getHeight();
		imageFormat = format;
		screenShot = true;
		putEventToQueue(new Event("ExportImage", f));
		refresh();
	}
	
		/**
		 * Renders off screen at the given size instead of capturing the screen; the format is
		 * lowercased.
		 */
		public void exportImage(String f, int width, int height, String format){
		imageWidth = width;
		imageHeight = height;
		imageFormat = format.toLowerCase();
		screenShot = false;
		putEventToQueue(new Event("ExportImage", f));
		refresh();
	}

	/**
	 * Adds the extension unless the name already ends with it in lower or upper case, so "shot"
	 * with jpg becomes "shot.jpg" while "SHOT.JPG" is kept. Parent folders are created when the
	 * name has a separator after its first character. Screen captures are written as PNG and
	 * converted for other formats; off-screen renders go through a TGA writer, to a temporary file
	 * unless TGA was asked for, and are then rebuilt as an image and converted.
	 */
	private boolean saveImage(String fileName){
		startOperation("Exporting image...");
		if (!fileName.endsWith("." + imageFormat) && !fileName.endsWith("." + imageFormat.toUpperCase()))
			fileName = fileName + "." + imageFormat;
		try{
			if (graphicScene.isVerbose()){
				System.out.println("Image size: " + imageWidth + " x " + imageHeight);
				System.out.println("Writing image " + fileName);
			}
			File imageFile = new File(fileName);
			if (fileName.lastIndexOf(File.separatorChar) > 0){
				File imagedir = new File(fileName.substring(0, fileName.lastIndexOf(File.separatorChar))); 
				imagedir.mkdirs();
			}

			if (screenShot){
				File file;
				if(imageFormat.equals("png"))
					file = imageFile;
				else //we want to convert the image so a temporaly file will be created
					file = new File(fileName + ".png");
				BufferedImage screenshot = graphicScene.getBufferedImage();
				ImageIO.write(screenshot, "png", imageFile);
				if(!imageFormat.equals("png")){
					convert(screenshot, imageFormat, imageFile);
					file.delete();
				}
			} else {
				File file;
				if(imageFormat.equals("tga"))
					file = imageFile;
				else {
					String tmpName = fileName.substring( fileName.lastIndexOf(File.separator) + 1);
					file = File.createTempFile(tmpName,".tga");
					file.deleteOnExit();
				}
				ByteBuffer buf = null;
				TGAWriter tga = new TGAWriter();
		    		tga.open(file, imageWidth, imageHeight, false);
				buf = tga.getImageData();
				graphicScene.createImage(buf, imageWidth, imageHeight);
				if(tga != null) tga.close();
				if(!imageFormat.equals("tga")){
					convert(getBufferedImage(buf, imageWidth, imageHeight), imageFormat, imageFile);
				}
			}
			finishOperation();
			return true;
		} catch(Exception e){
			handleMyErrors(e, "Error during image export");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
		return false;

	}

	/**
	 * Reads the buffer as three bytes per pixel in blue, green, red order and takes rows from last
	 * to first, turning bottom-up rows into top-down ones. For w = 2 and h = 2, p starts at 12, so
	 * the first output row reads bytes 6 to 11 and the second bytes 0 to 5. Each byte is masked to
	 * 0 to 255 because Java bytes are signed, and alpha is set fully opaque.
	 */
	private BufferedImage getBufferedImage(ByteBuffer buf, int w , int h) {
		BufferedImage bufferedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] pixelInts = new int[w * h];

		int p = w * h * 3, q;        
		int iR, iG, iB;
		int i = 0;

		int w3 = w * 3;

		// Generate int[] to produce BufferedImage      
		for (int row = 0; row < h; row++) {

			p -= w3;

			q = p;
			for (int col = 0; col < w; col++) {
				iB = buf.get(q++);
				iG = buf.get(q++);
				iR = buf.get(q++);

				pixelInts[i++] = 0xFF000000
				| ((iR & 0x000000FF) << 16)
				| ((iG & 0x000000FF) << 8)
				|  (iB & 0x000000FF);
			}
		}

		bufferedImage.setRGB(0, 0, w, h, pixelInts, 0, w);
		return bufferedImage;
	}

	/**
	 * The choice depends on the imageFormat field rather than the format argument: png goes
	 * through ImageIO, bmp and jpeg or jpg through their exporters, with JPEG at quality 100. Any
	 * other format writes nothing.
	 */
	public void convert(BufferedImage bufferedImage, String format, File outputFile){
		try{
			if (imageFormat.equals("png")){
				ImageIO.write(bufferedImage, format, outputFile);
			} else {
				byte[] bytes = null;
				if (imageFormat.equals("bmp")){
					MsbmpExport bmpe = new MsbmpExport();
					bytes = bmpe.doExportImage(bufferedImage, null);
				} else if (imageFormat.equals("jpeg") || imageFormat.equals("jpg")){
					JpegExport jpge = new JpegExport();
					jpge.qualityValue = 100;
					bytes = jpge.doExportImage(bufferedImage, null);
				}
				if (bytes == null){
					return;
				}
				FileOutputStream fout = new FileOutputStream(outputFile);
				fout.write(bytes);
				fout.close();
			}
		} catch (Exception e){
			handleMyErrors(e, "Error during image conversion");
		} catch (OutOfMemoryError ome){
			handleMyErrors(ome, MEMORY_ERROR);
		}
	}
	/**
	 * Fills the options dialog with defaults for each molecule kind, with colors from the scene
	 * and the component defaults, and with control settings from the handler's current state.
	 */
	public void initOptions(JMSpaceOptionsDialog.MSpaceOptions options){
		options.ligandOptions.init(0.4, 0.1, 0.3, 2.0, 100, 50, true, false, false);
		options.proteinOptions.init(0.4, 0.1, 0.15, 2.0, 100, 50, true, false, false);
		options.waterOptions.init(0.4f, 0.1, 0.15, 0.5, 100, 50, true, false, false);
		options.ionOptions.init(0.4, 0.0, 0.0, 2.0, 0, 0, false, false, false);
		options.colorOptions.init(
				graphicScene.getBackgroundColor(), graphicScene.isTransparentBackgroundEnabled(), graphicScene.isSmoothBackgroundEnabled(), //JMSpace colors
				MoleculeComponent.DEFAULT_COLOR, PolymerVisualizer.DEFAULT_COLOR, WaterVisualizer.DEFAULT_COLOR, IonVisualizer.DEFAULT_COLOR, //molecule colors
				SurfaceComponent.DEFAULT_COLOR, //surface color
				Colors.helixColor, Colors.sheetColor, Colors.turnColor, Colors.coilColor, //secundary structure colors
				true); //residue colors
		options.controlOptions.init(1, zoomModel.invertZoom, false, weakeningRotation, antialiasDisable, rotationAngle);
		options.surfaceOptions.init(true, false, 1.4f, 0.55f);
		options.secondaryOptions.init(1.2f, 0.3f, 2.5f, 3.8f, true, 1.2f, 0.4f, 3.8f, true, 0.3f, 0.3f, true, 6);
	}
	
	/**
	 * Pushes each option group to the scene; each group sends only the values that have changed,
	 * then the scene is redrawn once.
	 */
	public void setOptions(){
		setOptions(options.ligandOptions, "Ligand");
		setOptions(options.proteinOptions, "MacroMolecule");
		setOptions(options.waterOptions, "Water");
		setOptions(options.ionOptions, "Ion");
		setOptions(options.colorOptions);
		setOptions(options.controlOptions);
		setOptions(options.surfaceOptions);
		setOptions(options.secondaryOptions);
		refresh();
	}

	/**
	 * Changed surface settings reach the scene as events, which later surfaces copy when
	 * computeSurfaceT builds them.
	 */
	private void setOptions( JMSpaceOptionsDialog.SurfaceOptions options ){
		if(options.probeRadiusChanged())
			graphicScene.processEvent("Surface.ProbeRadius", ""+options.getProbeRadius());
		if(options.simplificationChanged())
			graphicScene.processEvent("Surface.Simplification", ""+options.getSimplificationEnabled());
		if(options.autoResolutionChanged())
			graphicScene.processEvent("Surface.AutoResolution", ""+options.getAutoResolutionEnabled());
		if(options.gridSizeChanged())
			graphicScene.processEvent("Surface.Resolution", ""+options.getGridSize());
	}

	/**
	 * Mouse mappings are set on the models and the popup trigger here; the sphere setting goes to
	 * the scene as an event.
	 */
	private void setOptions( JMSpaceOptionsDialog.ControlOptions options){
		if(options.rotationControlChanged())
			rotationModel.setRotationEvent(options.getRotationControl());
		if(options.zoomControlChanged())
			zoomModel.setZoomEvent(options.getZoomControl());
		if(options.popupControlChanged()) 
			popupTrigger = options.getPopupControl();
		if(options.translationControlChanged())
			translationModel.setTranslationEvent(options.getTranslationControl());
		if(options.invertZoomChanged())
			zoomModel.setInvertZoom(options.getInvertZoom());
		if(options.drawSphereChanged())
			graphicScene.processEvent("DrawSphere", ""+options.getDrawSphere());
		if(options.weakeningRotationChanged())
			setWeakeningRotation(options.getWeakeningRotation());
		if(options.antialiasDisableChanged())
			setAntialiasDisable(options.getAntialiasDisable());
		if(options.rotationAngleChanged())
			rotationAngle = options.getRotationAngle();
	}
	
	/**
	 * Strips "Colors." and then "CPK.", so "Colors.CPK.N" becomes "N" and updates the nitrogen
	 * color table. The residue setting accepts only Setor or Default and ignores other values;
	 * unknown names are printed.
	 */
	private void setColors(String eventID, String eventValue){
		if(!eventID.startsWith("Colors."))
			return;
		eventID = eventID.substring(7);
		if(eventID.startsWith("CPK.")){
			eventID = eventID.substring(4);
			if(eventID.equals("H"))
				setColor(Colors.hColor, Color.decode(eventValue));
			if(eventID.equals("C"))
				setColor(Colors.cColor, Color.decode(eventValue));
			if(eventID.equals("N"))
				setColor(Colors.nColor, Color.decode(eventValue));
			if(eventID.equals("O"))
				setColor(Colors.oColor, Color.decode(eventValue));
			if(eventID.equals("S"))
				setColor(Colors.sColor, Color.decode(eventValue));
			if(eventID.equals("P"))
				setColor(Colors.pColor, Color.decode(eventValue));
			if(eventID.equals("Unk"))
				setColor(Colors.unknownAtom, Color.decode(eventValue));
			if(eventID.equals("Sel"))
				setColor(Colors.selected, Color.decode(eventValue));
		} else if(eventID.startsWith("Residue")){
			if(eventValue.equals("Setor"))
				Colors.setorColors = true;
			else if(eventValue.equals("Default"))
				Colors.setorColors = false;
		} else if(eventID.equals("HelixColor")){
			setColor(Colors.helixColor, Color.decode(eventValue));
		}  else if(eventID.equals("SheetColor")){
			setColor(Colors.sheetColor, Color.decode(eventValue));
		}  else if(eventID.equals("TurnColor")){
			setColor(Colors.turnColor, Color.decode(eventValue));
		}  else if(eventID.equals("CoilColor")){
			setColor(Colors.coilColor, Color.decode(eventValue));
		} else {
			System.out.println("Unknown Color setting: " + eventID + ", " + eventValue);
		}
	}

	/**
	 * Colors are sent as hex strings; when the CPK set changed, all six element colors are sent
	 * together.
	 */
	private void setOptions( JMSpaceOptionsDialog.ColorOptions options ){
		if(options.backgroundColorChanged())
			graphicScene.processEvent("Background.Color", Colors.toHexString(options.getBackgroudColor()));
		if(options.backgroundTransparencyChanged())
			graphicScene.processEvent("Background.Transparent", ""+options.getBackgroudTransparency());
		if(options.smoothBackgroundChanged())
			graphicScene.processEvent("Background.Smooth", ""+options.getSmoothBackgroud());
		if(options.ligandColorChanged())
			graphicScene.processEvent("Ligand.Color", Colors.toHexString(options.getLigandColor()));
		if(options.proteinColorChanged())
			graphicScene.processEvent("MacroMolecule.Color", Colors.toHexString(options.getProteinColor()));
		if(options.waterColorChanged())
			graphicScene.processEvent("Water.Color", Colors.toHexString(options.getWaterColor()));
		if(options.ionColorChanged())
			graphicScene.processEvent("Ion.Color", Colors.toHexString(options.getIonColor()));
		if(options.surfaceColorChanged())
			graphicScene.processEvent("Surface.Color", Colors.toHexString(options.getSurfaceColor()));
		if(options.cpkChanged()){
			graphicScene.processEvent("Colors.CPK.H", Colors.toHexString(options.getHColor()));
			graphicScene.processEvent("Colors.CPK.C", Colors.toHexString(options.getCColor()));
			graphicScene.processEvent("Colors.CPK.N", Colors.toHexString(options.getNColor()));
			graphicScene.processEvent("Colors.CPK.O", Colors.toHexString(options.getOColor()));
			graphicScene.processEvent("Colors.CPK.S", Colors.toHexString(options.getSColor()));
			graphicScene.processEvent("Colors.CPK.P", Colors.toHexString(options.getPColor()));
		}
		if(options.unknownColorChanged())
			graphicScene.processEvent("Colors.CPK.Unk", Colors.toHexString(options.getUnknownColor()));
		if(options.selectedColorChanged())
			graphicScene.processEvent("Colors.CPK.Sel", Colors.toHexString(options.getSelectedColor()));
		if(options.residueColorsChanged()){
			if(!options.isDefaultResidueColors())
				graphicScene.processEvent("Colors.ResidueColor", "Setor");
			else
				graphicScene.processEvent("Colors.ResidueColor", "Default");
		}
		if(options.helixColorChanged())
			graphicScene.processEvent("Colors.HelixColor", Colors.toHexString(options.getHelixColor()));
		if(options.sheetColorChanged())
			graphicScene.processEvent("Colors.SheetColor", Colors.toHexString(options.getSheetColor()));
		if(options.turnColorChanged())
			graphicScene.processEvent("Colors.TurnColor", Colors.toHexString(options.getTurnColor()));
		if(options.coilColorChanged())
			graphicScene.processEvent("Colors.CoilColor", Colors.toHexString(options.getCoilColor()));
	}
	
	/**
	 * Writes each channel halved into the byte table in place, so 255 becomes 127 and 200 becomes
	 * 100; halved values never exceed 127, so they fit a signed byte.
	 */
	private void setColor(byte[] oldColor, Color newColor){
		oldColor[0] = (byte)(newColor.getRed() / 2);
		oldColor[1] = (byte)(newColor.getGreen() / 2);
		oldColor[2] = (byte)(newColor.getBlue() / 2);
	}
	
	/**
	 * Each setting is sent with the given kind as its prefix, for example Ligand.BallRadius.
	 */
	private void setOptions( JMSpaceOptionsDialog.MoleculeOptions options , String mv){
		if(options.ballRadiusChanged())
			graphicScene.processEvent(mv + ".BallRadius", ""+options.getBallRadius());
		if(options.bondRadiusChanged())
			graphicScene.processEvent(mv + ".BondRadius", ""+options.getBondRadius());
		if(options.stickRadiusChanged())
			graphicScene.processEvent(mv + ".StickRadius", ""+options.getStickRadius());
		if(options.lineWidthChanged())
			graphicScene.processEvent(mv + ".LineWidth", ""+options.getLineWidth());
		if(options.bondDistanceChanged())
			graphicScene.processEvent(mv + ".BondDistance", ""+options.getBondDistance());
		if(options.bondWidthChanged())
			graphicScene.processEvent(mv + ".BondWidth", ""+options.getBondWidth());
		if(options.smoothSticksChanged())
			graphicScene.processEvent(mv + ".SmoothStickStyle", ""+options.getSmoothSticks());
		if(options.scaledBallsChanged())
			graphicScene.processEvent(mv + ".ScaledBalls", ""+options.getScaledBalls());
		if(options.displayBondOrderChanged())
			graphicScene.processEvent(mv + ".DisplayBondOrder", ""+options.getDisplayBondOrder());	
	}
	/**
	 * Sends each changed secondary-structure setting to the scene under its SecondaryStructure
	 * name.
	 */
	private void setOptions( JMSpaceOptionsDialog.SecondaryStructureOptions options ){
		if(options.helixWidthChanged())
			graphicScene.processEvent("SecondaryStructure.HelixWidth", ""+options.getHelixWidth());
		if(options.helixDepthChanged())
			graphicScene.processEvent("SecondaryStructure.HelixDepth", ""+options.getHelixDepth());
		if(options.helixShiftChanged())
			graphicScene.processEvent("SecondaryStructure.HelixShift", ""+options.getHelixShift());
		if(options.helixArrowWidthChanged())
			graphicScene.processEvent("SecondaryStructure.HelixArrowWidth", ""+options.getHelixArrowWidth());
		if(options.helixArrowChanged())
			graphicScene.processEvent("SecondaryStructure.HelixArrow", ""+options.getHelixArrow());
		if(options.sheetWidthChanged())
			graphicScene.processEvent("SecondaryStructure.SheetWidth", ""+options.getSheetWidth());
		if(options.sheetDepthChanged())
			graphicScene.processEvent("SecondaryStructure.SheetDepth", ""+options.getSheetDepth());
		if(options.sheetArrowChanged())
			graphicScene.processEvent("SecondaryStructure.SheetArrow", ""+options.getSheetArrow());
		if(options.sheetArrowWidthChanged())
			graphicScene.processEvent("SecondaryStructure.SheetArrowWidth", ""+options.getSheetArrowWidth());
		if(options.coilWidthChanged())
			graphicScene.processEvent("SecondaryStructure.CoilWidth", ""+options.getCoilWidth());
		if(options.coilDepthChanged())
			graphicScene.processEvent("SecondaryStructure.CoilDepth", ""+options.getCoilDepth());
		if(options.coilUniformChanged())
			graphicScene.processEvent("SecondaryStructure.CoilUniform", ""+options.getCoilUniform());
		if(options.threadsChanged())
			graphicScene.processEvent("SecondaryStructure.Threads", ""+options.getThreads());		
	}
	
	/**
	 * One-shot handoff between threads: get blocks until set has been called, ignores
	 * interruptions and keeps waiting, and after set it returns the value at once.
	 */
	public class ReturnObject{
		private Object object = null;
		private boolean available = false;
		public synchronized void set(Object o){
			available = true;
			object = o;
			notifyAll();
		}
        
		public synchronized Object get() {
			while (available == false) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			return object;
		}
	}

	/**
	 * Replay and worker thread with a result slot; refreshLater redraws on the event thread once
	 * the GL context is ready.
	 */
	public class MyThread extends Thread{
		public ReturnObject returnObject = new ReturnObject();
		public Object object = null;
		public MyThread(){
			super("MarvinSpace thread");
		}

		public Object getResult(){
			return returnObject.get();
		}
		protected void refreshLater(){
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					if (graphicScene.isGLInitialized()){
						graphicScene.refresh();
					}
				}
			});
		}
	}

	// MSpaceLogHandler
	public class MSpaceLogHandler {
		private InputStream logIs = null;
		private JFileChooser logCreator,
					logChooser = null;
		BufferedWriter out = null;
		BufferedReader in = null;
		/**
		 * Milliseconds to pause before each replayed line; at 0 the scene is refreshed without
		 * pausing, and a negative value skips both.
		 */
		int wait = 0;
		private Thread logProcessorThread = null;
		private boolean 	processTerminateRequired = false,
					processRepeatedly = false,
					verbose = false,
					recordMouseEvents = true,
					haltOnError = true;
	
		MSpaceLogHandler(){}

		public void setRepeatEnabled(boolean b){
			processRepeatedly = b;
		}
		
		public void setHaltOnError(boolean b){
			haltOnError = b;
		}

		/**
		 * Closes a log writer that is still open when the handler is collected.
		 */
		protected void finalize() throws Throwable{
			if(out != null)
				out.close();
		}
	
		public void setLogInputStream(InputStream is){
			logIs = is;
		}
	
		/**
		 * Asks for a log file and replays it; cancelling does nothing.
		 */
		public void processLog() throws Exception{
			if (logChooser == null){
				logChooser = new JFileChooser();
			}
			int returnVal = logChooser.showOpenDialog(graphicScene);
			if (returnVal == JFileChooser.APPROVE_OPTION && logChooser.getSelectedFile() != null) {
				processLog(logChooser.getSelectedFile());
			}
		}

		public void processLog(File f) throws Exception{
			System.out.println("processing "+f.getPath());
			processLog(new FileInputStream(f));
		}
		
		/**
		 * Starts a replay thread. Files without the exact header are rejected, the second line is
		 * skipped, and a third line starting with "load " loads its file or code (for "load 1abc"
		 * that is "1abc") and moves the mark after it; otherwise the third line is replayed as an
		 * action. In repeat mode each pass goes back to the mark and first strips surfaces and
		 * secondary structure and resets the view.
		 */
		public void processLog(InputStream is) throws Exception{
			logIs = is;

			logProcessorThread = new MyThread(){
				public void run(){
					try{
						if (verbose){
							System.out.println("Started at " + Calendar.getInstance().getTime());
						}
						in = new BufferedReader(new InputStreamReader(logIs));
						int length = 4096;
						String line = in.readLine();
						if(line == null)
							return;
						if(!line.equals("MarvinSpace Log File")){
							System.out.println("Unrecognized log file");
							return;
						}
						line = in.readLine();
						// A reset works only while at most 4096 characters have been read since
						// the mark, so repeated replays may fail on longer logs.
						in.mark(length);
						line = in.readLine();
						if(line.startsWith("load")){
							processLoadEvent(line.substring(5));
							in.mark(length);
						} else
							in.reset();
		
						if(processRepeatedly){
							while (processTerminateRequired == false){
								process(in);
								if (processTerminateRequired == false){
									in.reset();
									deleteAllButMolecules();
									graphicScene.resetSettings(); // background, current cellMap display mode
									graphicScene.resetView(); // rotation shift
									graphicScene.showAllComponents();
								}
							}
						} else {
							process(in);
							refreshLater();
						}
						logProcessing = false;
						in.close();
					} catch(Exception e){
						// With haltOnError off, failures only print their trace and the thread
						// ends without a dialog.
						if(!haltOnError){
							e.printStackTrace();
							return;
						}
						handleMyErrors(e, LOG_ERROR);
					} catch (OutOfMemoryError ome){
						if(!haltOnError){
							ome.printStackTrace();
							return;
						}
						handleMyErrors( "Out of memory. Restarting application may be necessary.", "Animation has been finished", JOptionPane.WARNING_MESSAGE);
						System.out.println("Stopped at " + Calendar.getInstance().getTime());
					}
				}
			};
			logProcessorThread.start();
		}

		/**
		 * Each line is checked against the stop flag and preceded by the wait pause. Two tokens
		 * give a scene-wide event, for example "Ligand.Color #ff0000". A third token "Component"
		 * followed by cell and component indices targets that component, and any other extra
		 * tokens are joined into the value. Lines with fewer tokens, such as blank ones, are
		 * skipped.
		 */
		private void process(BufferedReader in) throws Exception{
			String line;
			while((line = in.readLine()) != null){
				if (processTerminateRequired){
					return;
				}
				if(wait >= 0){
					refresh();
					if(wait > 0)
						Thread.sleep(wait);
				}
	
				if(line.startsWith("--")){
					processOtherEvent(line.substring(2));
					continue;
				}
	
				StringTokenizer st = new StringTokenizer(line);
				String eventID = null;
				String eventValue = null;
				String range; 
				int cellIndex, compIndex;
				if(st.hasMoreTokens()){
					eventID = st.nextToken();
					if(eventID.startsWith("mouse") && !eventID.equals("mouseWheelMoved")){
						processMouseEvent(eventID, st);
						continue;
					}
				}
				if(st.hasMoreTokens())
					eventValue = st.nextToken();
				if (eventID != null && eventValue != null){
					if(!st.hasMoreTokens()){ //RANGE_ALL
						process(eventID, eventValue);
						continue;
					}
					range = st.nextToken();
					if(range.equals("Component")){
						cellIndex = Integer.parseInt(st.nextToken());
						compIndex = Integer.parseInt(st.nextToken());
						process(eventID, eventValue, cellIndex, compIndex);
						continue;
					} else {
						eventValue += " " + range;
						while(st.hasMoreTokens()) eventValue += " " + st.nextToken();
						process(eventID, eventValue); // selected items
						continue;
					}
				}
			}
		}
		
		/**
		 * Returns false when the user cancels or refuses to append to an existing file; closing
		 * that question also counts as appending. Mouse recording is asked every time, and only
		 * new files get the header and the blank line that replay skips.
		 */
		private boolean startLog() throws Exception{
			if (logCreator == null){
				logCreator = new JFileChooser();
			}
			int returnVal = logCreator.showSaveDialog(graphicScene);
			File logFile;
			if (returnVal == JFileChooser.APPROVE_OPTION && logCreator.getSelectedFile() != null) {
				logFile = new File(logCreator.getSelectedFile().getPath());
			} else {
				return false;
			}
			boolean append = false;
			if(logFile.exists()){
				int mode = JOptionPane.showConfirmDialog(graphicScene, 
										"File " + logFile.getName() + " exists. Would you like to append to the existing log file?",
										"File exists",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE);
				if(mode == JOptionPane.NO_OPTION)
					return false;
				append = true;
			}
			int mode = JOptionPane.showConfirmDialog(graphicScene, 
								"Would you like to log mouse events?",
								"Log setting",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
			recordMouseEvents = (mode == JOptionPane.YES_OPTION);
				
			System.out.println("creating "+logFile.getPath());
			out = new BufferedWriter(new FileWriter(logFile, append));
			if(!append){
				out.write("MarvinSpace Log File");
				out.newLine();
				out.newLine();
			}
			return true;
		}
	
		/**
		 * Closing also drops the stored replay stream.
		 */
		private void closeLog() throws Exception{
			if (out != null){
				System.out.println("closing log file");
				out.close();
				out = null;
			}	
			logIs = null;
		}
	
		/**
		 * Mouse events are written only when enabled. Range 1 events write ID and value; range 3
		 * events also write the range and the target's cell and component, and only for graphic
		 * components. The line break is written even when nothing was, so some lines stay blank,
		 * which replay skips.
		 */
		public void record(Event evt) throws Exception{
			if(evt.getEventID().startsWith("mouse")){
				if(!recordMouseEvents)
					return;
				if(verbose) System.out.println("record "+evt.getEventID() + ", "+evt.getEventValue());
				recordMouseEvent(evt);
			} else if (evt.getEventRange() == 1){
				out.write(evt.getEventID() + " " + evt.getEventValue());
				if(verbose) System.out.println("record "+evt.getEventID() + ", "+evt.getEventValue());
			} else if (evt.getEventRange() == 3){
				String w = evt.getEventID() + " " + evt.getEventValue() + " " + evt.getRangeAsString();
				if(!(evt.getComponent() instanceof UsableObject)) return;
				UsableObject uo = (UsableObject)evt.getComponent();
				UOID id = uo.getId();
				w += " " + id.getCellIndex() + " " + id.getComponentIndex();
				if(uo.isGraphicComponent()){
					out.write(w);
					if(verbose) System.out.println("record " + w);
				}
			}
			out.newLine();
		}
		
		/**
		 * The "--" prefix marks the line as a handler command for processOtherEvent.
		 */
		public void record (String s) throws Exception{
			out.write("--" + s);
			if(verbose) System.out.println("record --" + s);
			out.newLine();
		}
		
		/**
		 * Writes zoomTo, center, shiftTo and rotateTo commands, the rotation as 16 matrix values,
		 * so replay can restore the active cell's view.
		 */
		public void recordCurrentView() throws Exception{
			GraphicCell ac = graphicScene.getActiveCell();
			if(ac == null) return;
			record("zoomTo " + ac.getCameraZ());
			float[] c = ac.getTransformationCenter();
			record("center " + c[0] + " " + c[1] + " " + c[2]);
			float[] rm = ac.getRotateMatrix();
			String rs = "rotateTo";
			for(int i = 0; i < 16; i++){
				rs += " " + rm[i];
			}
			double sx = graphicScene.getShiftX(ac.getId().getCellIndex());
			double sy = graphicScene.getShiftY(ac.getId().getCellIndex());
			record("shiftTo " + sx +" " + sy);
			record(rs);
		}
		
		private void process(String eventID, String eventValue){
			if(verbose) System.out.println("processing " + eventID + " " + eventValue);
			putEventToQueue(new Event(eventID, eventValue));
		}
	
		/**
		 * The event targets the component found at the given cell and component indices.
		 */
		private void process(String eventID, String eventValue, int cellIndex, int componentIndex){
			Object o = graphicScene.getGraphicComponent(cellIndex, componentIndex);
			if(verbose) System.out.println("processing " + eventID + " " + eventValue + " " + cellIndex + " " + componentIndex);
			putEventToQueue(new Event(o, eventID, eventValue));
		}
	
		/**
		 * Popup clicks are not written. Each line holds ID, modifiers, x, y and click count, the
		 * order processMouseEvent reads back.
		 */
		private void recordMouseEvent(Event evt) throws Exception{
			MouseEvent mevt = (MouseEvent)evt.getEvent();
			if(isPopupTrigger(mevt) && evt.getEventID().equals("mouseClicked"))
				return;
			String mrec = evt.getEventID() + " " + mevt.getModifiers() + " " + mevt.getX() + " " + mevt.getY() + " " + mevt.getClickCount();
			if(verbose) System.out.println(mrec);
			out.write(mrec);
		}
		
		/**
		 * Rebuilds a mouse event on the scene with id and time 0, then queues it as if it came
		 * from the mouse.
		 */
		private void processMouseEvent(String eventId, StringTokenizer st){
			int modifiers = Integer.parseInt(st.nextToken());
			int x  = Integer.parseInt(st.nextToken());
			int y  = Integer.parseInt(st.nextToken());
			int clickCount  = Integer.parseInt(st.nextToken());
			MouseEvent me = new MouseEvent(graphicScene, 0, 0, modifiers, x , y, clickCount, false);
			putEventToQueue(new Event(me, eventId, ""));
		}
		
		/**
		 * A four-character argument is taken as a PDB code and downloaded; anything else is read
		 * as a file path. With haltOnError off a failed load only hides the error dialog the
		 * reader already opened, and replay continues.
		 */
		private void processLoadEvent(String line) throws Exception{
			try{
				if (verbose){
					System.out.println("Load "+line);
				}
				if(line.length() == 4){
					if(verbose)
						System.out.println("downloading from http://rcsb.org");
					readPDB(MSpaceEasy.getMolInputStream(MSpaceEasy.getRCSBLink(line, true)));
				} else
					readMoleculeFile(line);
				graphicScene.resetView();
				refresh();
			}catch(Exception e){
				System.out.println("========LOAD ERROR==========");
				if(haltOnError)
					throw e;
				
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						errorDialog.setVisible(false);
					}
				});
			}
		}
		
		/**
		 * Runs one command line, whose first token names the command. The relative commands apply
		 * values directly; the "To" forms first subtract the current state, so zoomTo 50 with
		 * camera z 30 zooms by 20. zoomAnimatedTo scales the step count by distance, so n = 10 and
		 * a distance of -250 give 10 * 250 / 100 = 25 steps.
		 */
		private void processOtherEvent(String line) throws Exception{
			if(verbose) System.out.println(line);
			StringTokenizer st = new StringTokenizer(line);
			String eventId = st.nextToken();
			if(eventId.equals("select")){
				UsableObject uo = getUsableObject(st);
				uo.select();
			} else if(eventId.equals("unSelect")){
				UsableObject uo = getUsableObject(st);
				uo.unSelect();
			} else if(eventId.equals("setVisible")){
				boolean state = Boolean.valueOf(st.nextToken()).booleanValue();
				UsableObject uo = getUsableObject(st);
				uo.setVisible(state);
			} else if(eventId.equals("ZoomToPocket")){
				if(st.hasMoreTokens()){
					UsableObject uo = getUsableObject(st);
					if( uo instanceof MoleculeComponent)
						zoomToPocket(((MoleculeComponent)uo));
				} else
					zoomToPocket();
			} else if(eventId.equals("DistanceMonitor")){
				int itemCount = Integer.parseInt(st.nextToken());
				addMonitor(new DistanceMonitor(), itemCount, st);
			} else if(eventId.equals("AngleMonitor")){
				int itemCount = Integer.parseInt(st.nextToken());
				addMonitor(new AngleMonitor(), itemCount, st);
			} else if(eventId.equals("DihedralMonitor")){
				int itemCount = Integer.parseInt(st.nextToken());
				addMonitor(new DihedralMonitor(), itemCount, st);
			} else if(eventId.equals("PharmacophorePoint")){
				addPharmacophorePoint(st);
				graphicScene.clearSelection(cellIdx);
			} else if(eventId.equals("rotate")){
				double x = Double.parseDouble(st.nextToken());
				double y = Double.parseDouble(st.nextToken());
				double z = Double.parseDouble(st.nextToken());
				graphicScene.rotate(x, y, z);
			} else if(eventId.equals("rotateTo")){
				float[] rm = new float[16];
				for(int i = 0; i < 16; i++){
					rm[i] = (float)Double.parseDouble(st.nextToken());
				}
				graphicScene.rotateTo(rm);
			} else if(eventId.equals("rotateAnimated")){
				double x = Double.parseDouble(st.nextToken());
				double y = Double.parseDouble(st.nextToken());
				double z = Double.parseDouble(st.nextToken());
				if(st.hasMoreTokens()){
					int n = Integer.parseInt(st.nextToken());
					graphicScene.rotateAnimated(x, y, z, n);
				} else{
					graphicScene.rotateAnimated(x, y, z);
				}
			} else if(eventId.equals("zoom")){
				double f = Double.parseDouble(st.nextToken());
				graphicScene.zoom(f);
			} else if(eventId.equals("zoomTo")){
				double f = Double.parseDouble(st.nextToken());
				double z = f - graphicScene.getActiveCell().getCameraZ();
				graphicScene.zoom(z);
			} else if(eventId.equals("zoomAnimated")){
				double f = Double.parseDouble(st.nextToken());
				int n = Integer.parseInt(st.nextToken());
				graphicScene.zoomAnimated(f, n);
			} else if(eventId.equals("zoomAnimatedTo")){
				double f = Double.parseDouble(st.nextToken());
				int n = Integer.parseInt(st.nextToken());
				double z = f - graphicScene.getActiveCell().getCameraZ();
				graphicScene.zoomAnimated(z, n * (int)Math.abs(z) / 100);
			} else if(eventId.equals("shift")){
				double x = Double.parseDouble(st.nextToken());
				double y = Double.parseDouble(st.nextToken());
				graphicScene.shift(x, y);
			} else if(eventId.equals("shiftTo")){
				double x = Double.parseDouble(st.nextToken());
				double y = Double.parseDouble(st.nextToken());
				double sx = x - graphicScene.getShiftX(graphicScene.getActiveCellIndex());
				double sy = y - graphicScene.getShiftY(graphicScene.getActiveCellIndex());
				graphicScene.shift(sx, sy);
			} else if(eventId.equals("shiftAnimated")){
				double x = Double.parseDouble(st.nextToken());
				double y = Double.parseDouble(st.nextToken());
				int n = Integer.parseInt(st.nextToken());
				graphicScene.shiftAnimated(x, y, n);
			} else if(eventId.equals("center")){
				float[] c = new float[3];
				c[0] = Float.parseFloat(st.nextToken());
				c[1] = Float.parseFloat(st.nextToken());
				c[2] = Float.parseFloat(st.nextToken());
				graphicScene.setTransformationCenter(c);
			} else if(eventId.equals("wait")){
					// The new pause applies to every following line until the next wait command.
					wait = Integer.parseInt(st.nextToken());
			} else if(eventId.equals("createLabels")){
				createLabels(st.nextToken());
			} else if(eventId.equals("ShowSurface")){
				String type = st.nextToken();
				UsableObject uo = getUsableObject(st);
				if(uo instanceof MoleculeVisualizer)
					computeSurface(((MoleculeVisualizer)uo), type);
			} else if (eventId.equals("exclusiveDrawing")){
				String state = st.nextToken();
				UsableObject uo = getUsableObject(st);
				if(uo instanceof MolecularSurfaceComponent)
					((MolecularSurfaceComponent)uo).setExclusiveDrawing(Boolean.valueOf(state).booleanValue());
			}
		}
		
		/**
		 * Reads itemCount element descriptions into the monitor, then adds and labels it as an
		 * interactive measurement would.
		 */
		private void addMonitor(MeasurementMonitor mm, int itemCount, StringTokenizer st)throws Exception{
			for(int i = 0; i < itemCount; i++){
				mm.selectItem(getComponentElement(st, mm));
			}
			monitor = mm;
			graphicScene.addComponent(monitor);
			attachLabel();
			mm.refresh();
		}
		
		/**
		 * Unknown type names are ignored but still use up a token, so the count stays in step with
		 * the names.
		 */
		private void addPharmacophorePoint(StringTokenizer st)throws Exception{
			PharmacophorePoint ph = new PharmacophorePoint();
			int types = Integer.parseInt(st.nextToken());
			String type;
			for(int i = 0; i < types; i++){
				type = st.nextToken();
				if(type.equals("Acceptor"))
					ph.setAcceptor(true);
				else if(type.equals("Donor"))
					ph.setDonor(true);
				else if(type.equals("Anionic"))
					ph.setAnionic(true);
				else if(type.equals("Cationic"))
					ph.setCationic(true);
				else if(type.equals("Aromatic"))
					ph.setAromatic(true);
				else if(type.equals("Excluded"))
					ph.setExcluded(true);
				else if(type.equals("Hydrophobic"))
					ph.setHydrophobic(true);
			}
			float	x = Float.parseFloat(st.nextToken()),
				y = Float.parseFloat(st.nextToken()),
				z = Float.parseFloat(st.nextToken());
			ph.setPosition(x, y, z);
			graphicScene.addComponent(ph);
		}
		
		/**
		 * Reads five numbers in the order logMonitor writes them, ties the monitor to the
		 * component, and clears the selection in the last located cell.
		 */
		private ComponentElement getComponentElement(StringTokenizer st, Monitor monitor){
			int cellIndex = Integer.parseInt(st.nextToken());
			int componentIndex = Integer.parseInt(st.nextToken());
			int cpId = Integer.parseInt(st.nextToken());
			int cpType = Integer.parseInt(st.nextToken());
			int cIndex = Integer.parseInt(st.nextToken());
			GraphicComponent gc = graphicScene.getGraphicComponent(cellIndex, componentIndex);
			ComponentElement ce = new ComponentElement(gc,cpId, cpType, cIndex);
			gc.associate(monitor);
			graphicScene.clearSelection(cellIdx);
			return ce;
		}
		
		/**
		 * Reads cell, component and part indices as registerEvent writes them.
		 */
		private UsableObject getUsableObject(StringTokenizer st){
			int cellIndex = Integer.parseInt(st.nextToken());
			int componentIndex = Integer.parseInt(st.nextToken());
			int cpId = Integer.parseInt(st.nextToken());
			UOID id = new UOID(cellIndex, componentIndex, cpId);
			return graphicScene.getGraphicComponent(id).getUsableObject(id);
		}
	}
	
	/**
	 * Logging is on only if the handler opened a file, so a cancelled dialog keeps it off.
	 */
	public void startLog(){
		try{
			log = logHandler.startLog();
		} catch(Exception e){
			handleMyErrors(e, "Error starting to log");
		}
	}
	
	public void closeLog(){
		try{
			logHandler.closeLog();
			log = false;
		} catch(Exception e){
			handleMyErrors(e, "Error closing log file");
		}
	}
	
	public void processLog(){
		try{
			logHandler.processLog();
		} catch(Exception e){
			handleMyErrors(e, "Error processing log file");
		}
	}

	/**
	 * Writes the current view only while logging is on.
	 */
	public void logCurrentView(){
		if(log){
			try{
				logHandler.recordCurrentView();
			} catch (Exception e){
				handleMyErrors(e, "Error recording current view");
			}
		}
	}
	
	public void processLog(File f) throws FileNotFoundException{
		processLog(f, false);
	}
	
	public void processLog(File f, boolean repeat) throws FileNotFoundException{
		processLog(new FileInputStream(f), repeat);
	}
	
	public void processLog(File f, boolean repeat, boolean haltOnError) throws FileNotFoundException{
		processLog(new FileInputStream(f), repeat, haltOnError);
	}
	
	public void processLog(InputStream is, boolean repeat){
		processLog(is, repeat, true);
	}
	
	/**
	 * logProcessing is set before the replay thread starts; the tree update runs right after the
	 * start, not after the replay ends.
	 */
	public void processLog(InputStream is, boolean repeat, boolean haltOnError){
		try{
			logProcessing = true;
			logHandler.setRepeatEnabled(repeat);
			logHandler.setHaltOnError(haltOnError);
			logHandler.processLog(is);
			updateSelectionBar();
		} catch(Exception e){
			logProcessing = false;
			handleMyErrors(e, "Error processing log file"); 
		}
	}
	
	/**
	 * True once no replay is marked as running.
	 */
	public boolean isLogProcessingFinished(){
		return !logProcessing;
	}
}
