/*
 * Drives a Swing desktop window for a metabolism calculation: it loads a reaction library, grows a
 * tree of substrates and their metabolites, runs batch generation on background threads, and opens
 * or saves that tree as a molecule file. The constructor calls initialize, which reads persisted
 * settings, builds toolbars and overlay panels and starts the library load; the options-panel
 * listeners or ACCEPT_OPTIONS_ACTION then test the library and create interactiveProvider and
 * batchMetabolizer. New, reset, open and sketch actions all hand substrates to
 * interactiveProvider, so they need a library to have been accepted first. Fields such as
 * documentcreated, initializing, editedSubstrate and isPackedViewShowing carry state between the
 * action handlers, listeners and worker threads.
 */
package beldetia.alchemist.metabolizer;

import cb.aloe.swing.tools.DockPane;

import beldetia.alchemist.AlchemistApplication;
import beldetia.alchemist.AlchemistGlassPage;
import beldetia.alchemist.AlchemistSplashScreen;
import beldetia.alchemist.metabolizer.actions.AddSubstrateAction;
import beldetia.alchemist.metabolizer.actions.EditSubstrateAction;
import beldetia.alchemist.metabolizer.actions.RemoveSubstrateAction;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistMoleculeTreeNode;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeView;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeViewFileDataProvider;
import beldetia.alchemist.metabolizer.moleculetree.AlchemistTreeViewInteractiveDataProvider;
import beldetia.alchemist.metabolizer.moleculetree.IterableDefaultTreeModel;
import beldetia.alchemist.metabolizer.moleculetree.export.MajorMetabolitesExporter;
import beldetia.alchemist.metabolizer.moleculetree.export.MoleculeTreeExporter;
import beldetia.alchemist.metabolizer.moleculetree.export.SimpleMoleculeExporter;
import beldetia.alchemist.metabolizer.moleculetree.export.TreePathExporter;
import beldetia.alchemist.reactor.ReactorInputPanel;
import beldetia.alchemist.utils.AboutDialogFactory;
import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.alchemist.utils.AlchemistMoleculePainter;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.InnerMarvinSketch;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.metabolizer.LibraryTester;
import beldetia.metabolizer.Metabolizer;
import beldetia.metabolizer.MetabolizerException;
import beldetia.metabolizer.MetabolizerUtilities;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.DotfileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;

/**
 * Application window for the metabolizer, built on AlchemistApplication's menus, toolbars,
 * persisted state and inner-dialog support; every panel and the tree view are created lazily by
 * their getters.
 */
public class MetabolizerAlchemist extends AlchemistApplication implements
    AlchemistLaunchable {


  /**
   * Toolbar names serve three purposes: the lookup key for getToolbar, the DockPane id passed to
   * addToolBar, and the middle part of the persisted visibility key.
   */
  public static final String FILETOOLBAR = "fileToolbar";
  public static final String ZOOMTOOLBAR = "zoomToolbar";
  public static final String RUNTOOLBAR = "runToolbar";
  public static final String EXCLUDETOOLBAR = "excludeToolbar";
  public static final String EXPANDTOOLBAR = "expandToolbar";
  public static final String DISPLAYTOOLBAR = "displayToolbar";

  // => application state properties
  private static final String PROP_KEY_PREFIX = 
      MetabolizerAlchemist.class.getSimpleName() + "_";
  /**
   * A visibility key is PROP_KEY_PREFIX + toolbar name + this suffix, for example
   * "MetabolizerAlchemist_fileToolbarVisible"; setToolbarVisible writes Boolean values under that
   * key.
   */
  private static final String PROP_KEY_VISIBLE_SUFFIX = "Visible";
  // <= application state properties
  
  // => menu configuration
  private static final String MENU_CONFIGURATION_PATH =
      "beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuConfiguration.xml";
  /**
   * Classpath resources for the menu layout and its labels, handed to setMenuResources together
   * with the default action configurer in initialize.
   */
  private static final String MENU_BUNDLE_BASENAME =
      "beldetia/alchemist/metabolizer/MetabolizerAlchemistMenuProperties";
  // <= menu configuration
  
  // => range limiter
  private static final String PROPRETY_KEY_MAJOR_METABOLITE_LIMIT =
      PROP_KEY_PREFIX + "MajorMetaboliteLimit";
  /**
   * The major and minor limits are persisted as Float values by ACCEPT_RANGE_ACTION; initialize
   * falls back to 10 and 1 when nothing has been stored.
   */
  private static final String PROPRETY_KEY_MINOR_METABOLITE_LIMIT =
      PROP_KEY_PREFIX + "MinorMetaboliteLimit";
  // <= range limiter
  
  // => toolbar visibility keys
  public static final String PROPERTY_KEY_FILETOOLBAR_VISIBLE =
      MetabolizerAlchemist.class.getSimpleName() + "_" + FILETOOLBAR + 
      PROP_KEY_VISIBLE_SUFFIX;

  /**
   * These public keys spell out the same string that setToolbarVisible builds from
   * PROP_KEY_PREFIX, so initialize reads back exactly what an earlier session wrote.
   */
  public static final String PROPERTY_KEY_ZOOMTOOLBAR_VISIBLE =
      MetabolizerAlchemist.class.getSimpleName() + "_" + ZOOMTOOLBAR + 
      PROP_KEY_VISIBLE_SUFFIX;

  public static final String PROPERTY_KEY_RUNTOOLBAR_VISIBLE =
      MetabolizerAlchemist.class.getSimpleName() + "_" + RUNTOOLBAR + 
      PROP_KEY_VISIBLE_SUFFIX;

  public static final String PROPERTY_KEY_EXCLUDETOOLBAR_VISIBLE =
      MetabolizerAlchemist.class.getSimpleName() + "_" + EXCLUDETOOLBAR + 
      PROP_KEY_VISIBLE_SUFFIX;

  public static final String PROPERTY_KEY_EXPANDTOOLBAR_VISIBLE =
      MetabolizerAlchemist.class.getSimpleName() + "_" + EXPANDTOOLBAR + 
      PROP_KEY_VISIBLE_SUFFIX;

  public static final String PROPERTY_KEY_DISPLAYTOOLBAR_VISIBLE =
      MetabolizerAlchemist.class.getSimpleName() + "_" + DISPLAYTOOLBAR + 
      PROP_KEY_VISIBLE_SUFFIX;
  // <= toolbar visibility keys

  // => termination condition
  public static final String PROPERTY_KEY_TERMINATION_CONDITION =
      MetabolizerAlchemist.class.getSimpleName() + "_TerminationCondition";
  // <= termination condition
  
  // => inner sketch
  // unique ID of the substrate being edited; null means a substrate
  // is being added
  private String editedSubstrate = null;
  // <= inner sketch
  
  private static final float DEFAULT_FAST_BATCHMODE_TOLERANCE = 0.1f;

  /**
   * Relative dot-file location resolved through DotfileUtil in getPropertyFilePath; the
   * application state is persisted there.
   */
  private static final String PERSISTENT_PROPERTY_PATH =
      "/alchemist/.metabolizer_interactive";
  private static final String SPLASH_IMAGE_PATH =
      "/beldetia/alchemist/images/metabolizer_splash.jpg";

  /**
   * Overlay page showing the children of one expanded node as a grid next to their parent; it is
   * built once by getPackedView and opened with Ctrl+Shift.
   */
  private AlchemistGlassPage packedView = null;
  
  /**
   * Set when the packed view opens and cleared when its fade-out ends, so that repeated key-press
   * events while the keys are held do not open it again.
   */
  private boolean isPackedViewShowing = false;
  
  /**
   * Exporters keyed by their action IDs, which are the same IDs setExporterActionsEnabled toggles;
   * the map must exist before getTreeView first runs, because that method registers its values on
   * the tree.
   */
  private Map<String, MoleculeTreeExporter> exporterMap = null;

  // => GUI components

  private DockPane mainPanel = null;

  /**
   * Other code reads this field directly (setBatchCalcActionsEnabled, the save thread), so it
   * relies on getTreeView having run at least once.
   */
  private AlchemistTreeView treeView = null;

  /**
   * Dialog for picking the substrates of a new project; ACCEPT_NEW_ACTION turns its molecules into
   * a new metabolism.
   */
  private MetabolizerNewProjectPanel newPanel = null;

  /**
   * Holds the reaction library path; its accept and cancel actions and its panel-state listener
   * decide whether the toolbar is usable.
   */
  private MetabolizerOptionsPanel optionsPanel = null;

  /**
   * Editor for the termination condition text; only ACCEPT_CHEMTERM_ACTION copies its value into
   * chemTermString.
   */
  private MetabolizerChemtermPanel chemtermPanel = null;

  /**
   * Sketch overlay shared by add-substrate and edit-substrate; editedSubstrate tells
   * ACCEPT_INNER_SKETCH which of the two is in progress.
   */
  private InnerMarvinSketch innerMarvinSketch = null;

  /**
   * Editor for the major and minor metabolite limits that are pushed to the tree view.
   */
  private RangeOptionsPanel rangePanel = null;
  // <= GUI components

  // => other components

  private AlchemistTreeViewInteractiveDataProvider interactiveProvider = null;

  /**
   * Reactions currently in use; the library test, both metabolizers and getReactionNamesMap read
   * it, so it must be set before any of them runs.
   */
  private RxnMolecule[] reactionLibrary = null;

  /**
   * Last library path that was accepted or loaded from persisted state; CANCEL_OPTIONS_ACTION uses
   * it to undo edits in the options panel.
   */
  private String reactionLibraryPath = null;
  
  /**
   * Static because showSplashScreen creates it before any instance exists; the constructor hooks
   * the init progress monitor to it, and it is disposed once startup finishes.
   */
  private static AlchemistSplashScreen splash = null;
  // <= other components

  // => properties
  private String chemTermString = null;

  /**
   * True only when LibraryTester returns 0; a warning result (1) leaves it false. The value is
   * passed to each new AlchemistTreeViewInteractiveDataProvider.
   */
  private boolean libraryCorrect = false;

  // <= properties

  // => metabolizer
  private MetabolizerUtilities batchMetabolizerUtilities = null;

  /**
   * Metabolizer used only by batchModeActionHandler, kept apart from the one inside
   * interactiveProvider; both get the same reaction library.
   */
  private Metabolizer batchMetabolizer = null;
  // <= metabolizer

// => init
  private boolean documentcreated = false;
// <= init

  private boolean initializing = false;

  /**
   * Created in the constructor before initialize runs, because initialize writes a loading message
   * into it.
   */
  private AlchemistProgressMonitor initProgressMonitor = null;
  
  /**
   * Formats mrv, smiles and rdf, shared by the open and save dialogs.
   */
  private static MolFileFilter[] FILE_FILTERS = new MolFileFilter[]{
      new MolFileFilter("mrv"), new MolFileFilter("smiles"),
      new MolFileFilter("rdf")};

  // => actions
  
  private AbstractAction CANCEL_NEW_ACTION = new AbstractAction() {
    private static final long serialVersionUID = -2952246157972234009L;
    @Override
    public void actionPerformed(ActionEvent actionevent) {
      // The panel is reset before it is hidden, so the next new-project dialog opens empty.
      getNewPanel().reset();
      getNewPanel().setVisible(false);
    }
  };
  
  private AbstractAction ACCEPT_NEW_ACTION = new AbstractAction(){
    private static final long serialVersionUID = -6083862794004375504L;
    @Override
    public void actionPerformed(ActionEvent actionevent) {
      // Builds the metabolism from the molecules picked in the panel; this fails if no library has
      // been accepted yet, because interactiveProvider is still null.
      createNewMetabolism(getNewPanel().getMolecules());
      getNewPanel().setVisible(false);
    }
    
  };
  //=> Chemterm panel
  private AbstractAction CANCEL_CHEMTERM_ACTION = new AbstractAction(){

    private static final long serialVersionUID = 3019904070548405953L;

    @Override
    public void actionPerformed(ActionEvent actionevent) {
      // Cancelling puts back the last accepted condition, so edits made in the panel are
      // discarded.
      getChemtermPanel().setChemTerm(chemTermString);
      getChemtermPanel().setVisible(false);
    }
    
  };
  
  
  private AbstractAction ACCEPT_INNER_SKETCH = new AbstractAction() {
    private static final long serialVersionUID = 4503596142929675629L;

    public void actionPerformed(ActionEvent e) {
      // A null editedSubstrate means an add: with an existing document the molecule becomes one
      // more root substrate; without one, it starts a new metabolism as the only substrate.
      if (editedSubstrate == null) {
        if (documentcreated){
          getTreeView().addSubstrate(getInnerSketchPanel().getSketch().getMol());
        }
        else {       
          createNewMetabolism(new Molecule[]{getInnerSketchPanel().getSketch().getMol()});
        }
      } else {
        // Editing replaces a substrate together with its computed subtree, so the user has to
        // confirm first; JOptionPane.OK_OPTION and YES_OPTION are both 0, so a Yes answer passes
        // this check.
        int r =
            JOptionPane.showConfirmDialog(MetabolizerAlchemist.this
                .getContentPane(), "All your calculations of the edited "
                + "substrate will be lost.\nDo you proceed?", "Edit substrate",
                JOptionPane.YES_NO_OPTION);
        if (r != JOptionPane.OK_OPTION) {
          return;
        }
        getTreeView().updateSubstrate(editedSubstrate,
            getInnerSketchPanel().getSketch().getMol());
      }
      // Reached only after an add or a confirmed edit; answering No returns earlier and leaves the
      // sketch open with the drawing intact.
      getInnerSketchPanel().setVisible(false);
    }
  };

  private AbstractAction CANCEL_INNER_SKETCH = new AbstractAction() {
    private static final long serialVersionUID = -6988729992092302252L;

    public void actionPerformed(ActionEvent e) {
      getInnerSketchPanel().setVisible(false);
    }
  };
  
  private AbstractAction ACCEPT_CHEMTERM_ACTION = new AbstractAction() {
    private static final long serialVersionUID = 4503596142929675629L;

    public void actionPerformed(ActionEvent e) {
      // The condition is kept in memory for batch runs, persisted for the next start, and handed
      // to the tree view for interactive expansion.
      chemTermString = getChemtermPanel().getChemTerm();
      getApplicationState().setPersistentProperty(
          PROPERTY_KEY_TERMINATION_CONDITION, chemTermString);
      getTreeView().setTerminationCondition(chemTermString);
      getChemtermPanel().setVisible(false);
    }
  };
  
  private AbstractAction CANCEL_OPTIONS_ACTION = new AbstractAction() {
    private static final long serialVersionUID = 8156732803024763284L;
    @Override
    public void actionPerformed(ActionEvent actionevent) {
      // If the previous library file is still a readable file, the panel's path is put back
      // (compared case-insensitively) and the toolbar is re-enabled. Otherwise every toolbar
      // action is disabled except library options and the help-menu entries, so the user can only
      // pick a library, get help or exit.
      File file = null;
      if (reactionLibraryPath != null) {
        file = new File(reactionLibraryPath);
      }
      if(file!=null && file.isFile() && file.canRead()) {
        if (!reactionLibraryPath.equalsIgnoreCase(optionsPanel.getReactionFilePath())){
          optionsPanel.setReactionFilePath(reactionLibraryPath);
          setToolbarActionsEnabled(true);
        }
      }
      else {
        setToolbarActionsEnabled(false);
        // metabolizer menu
        setActionEnabled("showLibraryOptions", true);
        // help menu
        setActionEnabled("about", true);
        setActionEnabled("licenseManager", true);
        setActionEnabled("exitApplication", true);
        setActionEnabled("help", true);
      }
      getOptionsPanel().setVisible(false);
    }
  };

  private AbstractAction ACCEPT_OPTIONS_ACTION = new AbstractAction() {
    
    private static final long serialVersionUID = 8524676583437797542L;
    
    @Override
    public void actionPerformed(ActionEvent e) {
      // The panel is hidden and the content disabled before the worker thread starts; each exit
      // path of the thread calls hideProgressBar and enableContent again.
      getOptionsPanel().setVisible(false);
      disableContent(true);
      final AlchemistProgressMonitor pMon = new  AlchemistProgressMonitor();
      pMon.setMessage("Initializing Reaction Library...");
      showProgressBar(pMon);
      Thread initThread = new Thread(new Runnable() {
        public void run() {
          // Runs off the Swing thread; the panel's path and reactions are read here, after the
          // dialog has closed.
          reactionLibraryPath = optionsPanel.getReactionFilePath();
          reactionLibrary = optionsPanel.getReactions();
          LibraryTester lt = new LibraryTester();
          // testLibrary returns 2 for an error, 1 for a warning or 0 for success. On an error the
          // UI is limited to library options and the help-menu entries, and the thread returns
          // without building a new provider.
          int success = lt.testLibrary(reactionLibrary);
          if (success == 2) {
            // metabolizer menu
            setToolbarActionsEnabled(false);
            setActionEnabled("showLibraryOptions", true);
            // help menu
            setActionEnabled("about", true);
            setActionEnabled("licenseManager", true);
            setActionEnabled("exitApplication", true);
            setActionEnabled("help", true);
            JOptionPane.showMessageDialog(getApplicationFrame(),
                lt.getMessage(), "Library error", JOptionPane.ERROR_MESSAGE);
            hideProgressBar();
            enableContent();
            libraryCorrect = false;
            return;
          } else if (success == 1) {
            JOptionPane.showMessageDialog(getApplicationFrame(),
                lt.getMessage(), "Library warning",
                JOptionPane.WARNING_MESSAGE);
            libraryCorrect = false;
          } else if (success == 0) {
            libraryCorrect = true;
          }
          // The new provider replaces the previous one; the tree keeps the data provider it
          // already has until the next new, reset or open, which is why the dialog below says
          // existing metabolites are not affected.
          interactiveProvider =
              new AlchemistTreeViewInteractiveDataProvider(reactionLibrary,
                  libraryCorrect);
          batchMetabolizer = new Metabolizer(true);
          // Only the interactive metabolizer reports to this monitor; the batch metabolizer gets
          // the tree view's monitor when a batch starts.
          interactiveProvider.getMetabolizer().setProgressMonitor(pMon);
          try {
            interactiveProvider.getMetabolizer().setReactions(reactionLibrary);
            batchMetabolizer.setReactions(reactionLibrary);
          } catch (MetabolizerException e) {
            // A failure to set the reactions is only printed, and initialization carries on.
            e.printStackTrace();
          }
          // Persisting the path lets the next initialize load this library without showing the
          // dialog.
          getApplicationState().setPersistentProperty(
              MetabolizerOptionsPanel.PROPERTY_KEY_LIBRARY_FILE_PATH,
              reactionLibraryPath);
          setToolbarActionsEnabled(true);
          // setToolbarActionsEnabled(true) switched on every action, so batch enablement is worked
          // out again from the selection, and stop is turned off because no batch is running.
          setBatchCalcActionsEnabled(getTreeView().getSelectionPaths());
          setActionEnabled("stopBatchCalc", false);
          hideProgressBar();
          enableContent();
          // Refreshes the code-to-name map so the tree labels reactions from the new library.
          getTreeView().setReactionNameMap(getReactionNamesMap());
          JOptionPane.showMessageDialog(getApplicationFrame(),
              "The new biotransformation library " +
              "has been initialized" + ".\nExisting metabolites are not " +
              "affected.", "Library changed", JOptionPane.INFORMATION_MESSAGE);

        }
      });
      // Below normal priority so library loading competes less with the Swing event thread.
      initThread.setPriority(Thread.NORM_PRIORITY - 1);
      initThread.start();
    }
  };
  
  private AbstractAction CANCEL_RANGE_ACTION = new AbstractAction(){
    private static final long serialVersionUID = -4398210273573523583L;

    @Override
    public void actionPerformed(ActionEvent actionevent) {
      getRangePanel().setVisible(false);
    }
  };
  //=> range options
  private AbstractAction ACCEPT_RANGE_ACTION = new AbstractAction(){

    private static final long serialVersionUID = -8501116547372687707L;

    @Override
    public void actionPerformed(ActionEvent actionevent) {
      // Both limits are persisted and then applied to the tree view; cancelling only hides the
      // panel, leaving the old limits in force.
      getRangePanel().setVisible(false);
      getApplicationState().setPersistentProperty(
          PROPRETY_KEY_MAJOR_METABOLITE_LIMIT, getRangePanel().getMajorValue());
      getApplicationState().setPersistentProperty(
          PROPRETY_KEY_MINOR_METABOLITE_LIMIT, getRangePanel().getMinorValue());
      getTreeView().setMajorMetaboliteLimit(getRangePanel().getMajorValue());
      getTreeView().setMinorMetaboliteLimit(getRangePanel().getMinorValue());
    }
    
  };
//<= range options
  
  // <= actions
  
  private Molecule[] getSubstrates() {
    // Collects the root's direct children, which are the substrates, in row order; the result is
    // an empty array when the root has no children.
    AlchemistMoleculeTreeNode rootNode =
        (AlchemistMoleculeTreeNode) getTreeView()
            .getModel().getRoot();
    List<Molecule> molecules =
        new ArrayList<Molecule>(rootNode.getChildCount());
    Molecule molecule;
    for (int row = 0; row < rootNode.getChildCount(); row++) {
      molecule =
          ((AlchemistMoleculeTreeNode) rootNode.getChildAt(row)).getMolecule();
      // Each molecule's properties are cleared before it is reused as input, so the calculated
      // values it carried are removed.
      molecule.clearProperties();
      molecules.add(molecule);
    }
    return molecules.toArray(new Molecule[molecules.size()]);
  }

  /**
   * Rebuilds the tree from the current substrates. With no substrates it switches to the
   * new-document dialog instead. Unlike createNewMetabolism, it leaves documentcreated as it was.
   */
  private void resetMetabolism() {
    Molecule[] substrates = getSubstrates();
    if (substrates == null || substrates.length <= 0) {
      newDocumentActionHandler();
      return;
    }
    getTreeView().close();
    setNewDocumentActionStates();
    interactiveProvider.setSubstrates(substrates);
    getTreeView().setDataProvider(interactiveProvider);
    getTreeView().setReactionNameMap(getReactionNamesMap());
  }
  
  /**
   * The tree is closed first, then the actions are reset and the provider is attached, so no
   * listener works on the old tree. documentcreated is set so that later sketches are added to
   * this document instead of starting a new one.
   */
  private void createNewMetabolism(Molecule[] molecules) {
    getTreeView().close();
    setNewDocumentActionStates();
    interactiveProvider.setSubstrates(molecules);
    getTreeView().setDataProvider(interactiveProvider);
    getTreeView().setReactionNameMap(getReactionNamesMap());
    documentcreated = true;
  }

  /**
   * Maps each reaction's SYNTHESIS_CODE to its NAME, using the code itself when NAME is missing or
   * empty. For example, a reaction with code "R1" and no name maps to "R1" -> "R1". Reactions
   * without a code are skipped, and for a duplicate code the later reaction wins.
   */
  private Map<String, String> getReactionNamesMap() {
    Map<String, String> result = new HashMap<String, String>();
    for (int index = 0; index < reactionLibrary.length; index++) {
      String synthesisCode =
          reactionLibrary[index].getProperty("SYNTHESIS_CODE");
      if (synthesisCode == null || synthesisCode.isEmpty()) {
        continue;
      }
      String syntName =
          reactionLibrary[index].getProperty("NAME");
      if (syntName == null || syntName.isEmpty()) {
        syntName = synthesisCode;
      }
      result.put(synthesisCode, syntName);
    }
    return result;
  }

  /**
   * The order matters: exporterMap must exist before anything builds the tree view, the menu
   * resources must be set before toolbars are looked up, and initializing must be true before the
   * library step can finish startup.
   */
  private void initialize() {
    setDocumentPathInFrameTitle(true);
    exporterMap = new HashMap<String, MoleculeTreeExporter>();
    exporterMap.put("exportSimpleMolecule", new SimpleMoleculeExporter());
    exporterMap.put("exportTreePath", new TreePathExporter());
    exporterMap.put("exportMajorMetabolites", new MajorMetabolitesExporter());
    setMenuResources(MENU_CONFIGURATION_PATH, MENU_BUNDLE_BASENAME,
        new AlchemistApplication.DefaultActionConfigurer(this));
    // Begins with no batch or edit actions enabled; only adding a substrate is allowed.
    setNewDocumentActionStates();
    // A missing persisted flag means visible. The first setToolbarVisible call for an existing
    // toolbar goes through getMainPanel, which creates the dock pane and the tree view.
    setToolbarVisible(
        FILETOOLBAR,
        getApplicationState().getProperty(PROPERTY_KEY_FILETOOLBAR_VISIBLE) == null ? true
            : ((Boolean) getApplicationState().getProperty(
                PROPERTY_KEY_FILETOOLBAR_VISIBLE)).booleanValue());

    setToolbarVisible(
        ZOOMTOOLBAR,
        getApplicationState().getProperty(PROPERTY_KEY_ZOOMTOOLBAR_VISIBLE) == null ? true
            : ((Boolean) getApplicationState().getProperty(
                PROPERTY_KEY_ZOOMTOOLBAR_VISIBLE)).booleanValue());

    setToolbarVisible(
        RUNTOOLBAR,
        getApplicationState().getProperty(PROPERTY_KEY_RUNTOOLBAR_VISIBLE) == null ? true
            : ((Boolean) getApplicationState().getProperty(
                PROPERTY_KEY_RUNTOOLBAR_VISIBLE)).booleanValue());

    setToolbarVisible(
        EXCLUDETOOLBAR,
        getApplicationState()
            .getProperty(PROPERTY_KEY_EXCLUDETOOLBAR_VISIBLE) == null ? true
            : ((Boolean) getApplicationState().getProperty(
                PROPERTY_KEY_EXCLUDETOOLBAR_VISIBLE)).booleanValue());

    setToolbarVisible(
        EXPANDTOOLBAR,
        getApplicationState()
            .getProperty(PROPERTY_KEY_EXPANDTOOLBAR_VISIBLE) == null ? true
            : ((Boolean) getApplicationState().getProperty(
                PROPERTY_KEY_EXPANDTOOLBAR_VISIBLE)).booleanValue());

    setToolbarVisible(
        DISPLAYTOOLBAR,
       getApplicationState()
            .getProperty(PROPERTY_KEY_DISPLAYTOOLBAR_VISIBLE) == null ? true
           : ((Boolean) getApplicationState().getProperty(
                PROPERTY_KEY_DISPLAYTOOLBAR_VISIBLE)).booleanValue());

    // The dock pane holding the toolbars and the tree fills the content pane.
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(getMainPanel(), BorderLayout.CENTER);
    // Size bounds for the overlay panels; the sketch panel gets a larger minimum so that drawing
    // space is usable.
    getNewPanel().setMinimumSize(new Dimension(320, 240));
    getNewPanel().setMaximumSize(new Dimension(800, 600));
    getOptionsPanel().setMinimumSize(new Dimension(320, 240));
    getOptionsPanel().setMaximumSize(new Dimension(800, 600));
    getChemtermPanel().setMinimumSize(new Dimension(320, 240));
    getChemtermPanel().setMaximumSize(new Dimension(480, 360));
    getInnerSketchPanel().setMinimumSize(new Dimension(640, 480));
    getInnerSketchPanel().setMaximumSize(new Dimension(800, 600));
    getRangePanel().setMinimumSize(new Dimension(320, 240));
    getRangePanel().setMaximumSize(new Dimension(480, 360));
    
    // The stored limits are Float objects; when they are missing, the major limit defaults to 10
    // and the minor limit to 1, and each value goes to both the range panel and the tree view.
    Float majorLimit = (Float) 
        getApplicationState().getProperty(PROPRETY_KEY_MAJOR_METABOLITE_LIMIT);
    getRangePanel().setMajorValue(majorLimit != null ? majorLimit.floatValue() : 10);
    getTreeView().setMajorMetaboliteLimit(majorLimit != null ? majorLimit.floatValue() : 10);

    Float minorLimit = (Float) 
        getApplicationState().getProperty(PROPRETY_KEY_MINOR_METABOLITE_LIMIT);
    getRangePanel().setMinorValue(minorLimit != null ? minorLimit.floatValue() : 1);
    getTreeView().setMinorMetaboliteLimit(minorLimit != null ? minorLimit.floatValue() : 1);
    
    // The library path and termination condition from the last session; both may be null on a
    // first start.
    reactionLibraryPath =
        (String) getApplicationState().getProperty(
            MetabolizerOptionsPanel.PROPERTY_KEY_LIBRARY_FILE_PATH);
    chemTermString =
        (String) getApplicationState().getProperty(
            PROPERTY_KEY_TERMINATION_CONDITION);
    // While this flag is true, the options-panel listeners in getOptionsPanel finish startup
    // (virtualShow, splash disposal) and then clear it.
    initializing = true;
    // With a readable stored path, no dialog is shown here; the panel-state listener in
    // getOptionsPanel reads the reactions when the panel reports PANEL_NORMAL while initializing
    // is still true.
    if (reactionLibraryPath != null && 
        new File(reactionLibraryPath).isFile() &&
        new File(reactionLibraryPath).canRead()) {
      initProgressMonitor.setMessage("Loading reaction library...");
      getOptionsPanel().setReactionFilePath(reactionLibraryPath);
    } else {
      // Without a usable library the options dialog is shown on a later event-queue turn; its
      // componentShown listener then finishes startup, so the window appears with the dialog open.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showInnerDialog(getOptionsPanel());
          getOptionsPanel().setVisible(true);
        }
      });
    }
    // No node is selected yet, so every exporter action starts disabled.
    setExporterActionsEnabled();
    // Deferred so that the focus request runs after the frame has been shown.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        getTreeView().requestFocus();
      }
    });
  }

  /**
   * Adds each toolbar that getToolbar actually returns at the north edge of the dock pane, then
   * sets the tree view as its content; the pane is built once and reused.
   */
  private DockPane getMainPanel() {
    if (mainPanel == null) {
      mainPanel = new DockPane(0, 0, 0, 0);
      if (getToolbar(FILETOOLBAR) != null) {
        mainPanel.addToolBar(getToolbar(FILETOOLBAR), FILETOOLBAR, 
            SwingConstants.NORTH, true);
      }
      if (getToolbar(ZOOMTOOLBAR) != null) {
        mainPanel.addToolBar(getToolbar(ZOOMTOOLBAR), ZOOMTOOLBAR, 
            SwingConstants.NORTH, true);
      }
      if (getToolbar(RUNTOOLBAR) != null) {
        mainPanel.addToolBar(getToolbar(RUNTOOLBAR), RUNTOOLBAR, 
            SwingConstants.NORTH, true);
      }
      if (getToolbar(EXCLUDETOOLBAR) != null) {
        mainPanel.addToolBar(getToolbar(EXCLUDETOOLBAR), EXCLUDETOOLBAR, 
            SwingConstants.NORTH, true);
      }
      if (getToolbar(EXPANDTOOLBAR) != null) {
        mainPanel.addToolBar(getToolbar(EXPANDTOOLBAR), EXPANDTOOLBAR, 
            SwingConstants.NORTH, true);
      }
      if (getToolbar(DISPLAYTOOLBAR) != null) {
        mainPanel.addToolBar(getToolbar(DISPLAYTOOLBAR), DISPLAYTOOLBAR, 
            SwingConstants.NORTH, true);
      }
      mainPanel.setContent( getTreeView() );
    }
    return mainPanel;
  }

  /**
   * Creates the tree view once and wires its selection, mouse, expansion and key listeners to the
   * action states and the packed view.
   */
  public AlchemistTreeView getTreeView() {
    if (treeView == null) {
      treeView = new AlchemistTreeView();
      // Each selection change recomputes the batch actions and the add, edit and remove substrate
      // actions.
      treeView.addTreeSelectionListener(new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
          setBatchCalcActionsEnabled(treeView.getSelectionPaths());
          setSubstrateActionsEnabled(treeView.getSelectionPaths());
        }
      });
      // Exporter enablement is refreshed on mouse clicks here, not by the selection listener
      // above.
      treeView.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent evt) {
          setExporterActionsEnabled();
        }
      });
      treeView.addExporters(exporterMap.values().toArray(
          new MoleculeTreeExporter[exporterMap.size()]));
      // Collapsing or expanding a node marks the document as changed; expanding also recomputes
      // the batch actions.
      treeView.addTreeExpansionListener(new TreeExpansionListener() {
        public void treeCollapsed(TreeExpansionEvent event) {
          setDocumentChanged(true);
        }

        public void treeExpanded(TreeExpansionEvent event) {
          setDocumentChanged(true);
          setBatchCalcActionsEnabled(treeView.getSelectionPaths());
        }
      });
      treeView.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent evt) {
          // Opens the packed view when Shift is pressed while Ctrl is held, the view is not
          // already showing, and canShowPackedView allows it.
          if (!isPackedViewShowing && evt.getKeyCode() == KeyEvent.VK_SHIFT &&
              evt.isControlDown() && canShowPackedView()) {
            isPackedViewShowing = true;
            showInnerDialog(getPackedView());
            getPackedView().requestFocusInWindow();
          }
        }
      });
    }
    return treeView;
  }

  /**
   * True only when exactly one path is selected and that path is expanded; a null selection gives
   * false.
   */
  private boolean canShowPackedView() {
    TreePath[] sels = getTreeView().getSelectionPaths();
    if (sels != null && sels.length == 1) {
      return getTreeView().isExpanded(sels[0]);
    }
    return false;
  }

  /**
   * With two or more nodes selected, only exporters whose canExportMultipleSelection returns true
   * stay enabled; with exactly one, every exporter is enabled; with none, all are disabled.
   */
  private void setExporterActionsEnabled() {
    Iterator<String> it = exporterMap.keySet().iterator();
    String s = "";
    while (it.hasNext()) {
      s = it.next();
      if (getTreeView().getSelectionCount() > 0) {
        if (getTreeView().getSelectionCount() > 1) {
          setActionEnabled(s, exporterMap.get(s).canExportMultipleSelection());
        } else {
          setActionEnabled(s, true);
        }
      } else {
        setActionEnabled(s, false);
      }
    }
  }

  /**
   * Batch actions are enabled only for exactly one selected node for which the model's
   * isNodeRealParent returns false; null or multiple selections disable them.
   */
  private void setBatchCalcActionsEnabled(TreePath[] treePaths) {
    boolean b = false;
    if (treePaths != null && treePaths.length == 1) {
      AlchemistMoleculeTreeNode node =
          (AlchemistMoleculeTreeNode) treePaths[0].getLastPathComponent();
      b = !((IterableDefaultTreeModel) treeView.getModel()).isNodeRealParent(
          node);
    }
    setActionEnabled("batchCalc", b);
    setActionEnabled("fastBatchCalc", b);
  }
  
  /**
   * Applies the same enabled state to every ID in actionIDs, which covers the file, view, batch,
   * option, export and help actions.
   */
  private void setToolbarActionsEnabled(boolean b) {
    for (int i = 0; i < actionIDs.length; i++) {
      setActionEnabled(actionIDs[i], b);
    }
  }

  /**
   * Builds the library options overlay once, with listeners for fade-out, the panel state during
   * startup, and being shown during startup.
   */
  public MetabolizerOptionsPanel getOptionsPanel() {
    if (optionsPanel == null) {
      optionsPanel = new MetabolizerOptionsPanel(this, ACCEPT_OPTIONS_ACTION, CANCEL_OPTIONS_ACTION);
      optionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
          .createLineBorder(Color.gray, 1), BorderFactory.createEmptyBorder(5,
          5, 5, 5)));
      optionsPanel.setVisible(false);
      optionsPanel.setFadingEnabled(true);
      // A fade value going from -1 to 0 marks the end of the fade-out, and only then is the inner
      // dialog removed; the other overlays use the same pattern.
      optionsPanel.addPropertyChangeListener(
          "AlchemistGlassPage_Fade",
          new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              if (((Integer) evt.getOldValue()).intValue() == -1 &&
                  ((Integer) evt.getNewValue()).intValue() == 0) {
                hideInnerDialog();
              }
            }
          });
      optionsPanel.getNotifier().addPropertyChangeListener(
          ReactorInputPanel.PROPERTY_KEY_PANEL_STATE,
          new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              // Runs only during startup, when the panel reports PANEL_NORMAL. It repeats the
              // library test from ACCEPT_OPTIONS_ACTION synchronously, without a progress bar, and
              // finishes startup on every exit path.
              if (evt.getNewValue().equals(ReactorInputPanel.PANEL_NORMAL) &&
                  initializing) {
                reactionLibrary = optionsPanel.getReactions();
                LibraryTester lt = new LibraryTester();
                int success = lt.testLibrary(reactionLibrary);
                if (success == 2) {
                  setToolbarActionsEnabled(false);
                  // metabolizer menu
                  setActionEnabled("showLibraryOptions", true);
                  // help menu
                  setActionEnabled("about", true);
                  setActionEnabled("licenseManager", true);
                  setActionEnabled("exitApplication", true);
                  setActionEnabled("help", true);
                  JOptionPane.showMessageDialog(getApplicationFrame(),
                      lt.getMessage(), "Library error",
                      JOptionPane.ERROR_MESSAGE);
                  // Even when the library fails, the window is shown and startup ends, so the user
                  // can open the options and choose another library.
                  virtualShow();
                  libraryCorrect = false;
                  if (splash != null) {
                    splash.dispose();
                  }
                  initializing = false;
                  return;
                } else if (success == 1) {
                  JOptionPane.showMessageDialog(getApplicationFrame(),
                      lt.getMessage(), "Library warning",
                      JOptionPane.WARNING_MESSAGE);
                  libraryCorrect = false;
                } else if (success == 0) {
                  libraryCorrect = true;
                }
                interactiveProvider =
                    new AlchemistTreeViewInteractiveDataProvider(
                        reactionLibrary, libraryCorrect);
                // The batch metabolizer is built next to the provider; here a reaction error is
                // reported to the user instead of only being printed.
                batchMetabolizer = new Metabolizer(true);
                try {
                  batchMetabolizer.setReactions(reactionLibrary);
                } catch (MetabolizerException e) {
                  showError("Error when initializing metabolizer", e);
                }
                virtualShow();
                if (splash != null) {
                  splash.dispose();
                }
                initializing = false;
              }
            }
          });
      // When the options dialog opens during startup because no library was stored, this finishes
      // startup on a later event-queue turn so the frame and dialog appear together.
      optionsPanel.addComponentListener(new ComponentAdapter() {
        public void componentShown(ComponentEvent e) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // options panel shown during startup: finish the startup
              if (initializing) {
                virtualShow();
                if (splash != null) {
                  splash.dispose();
                }
                initializing = false;
              }
            }
          });
        }
      });
    }
    return optionsPanel;
  }
  
  /**
   * Builds the termination-condition overlay once; it is removed from the inner dialog after its
   * fade-out ends.
   */
  public MetabolizerChemtermPanel getChemtermPanel() {
    if (chemtermPanel == null) {
      chemtermPanel = new MetabolizerChemtermPanel(this, ACCEPT_CHEMTERM_ACTION, CANCEL_CHEMTERM_ACTION);
      chemtermPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
          .createLineBorder(Color.gray, 1), BorderFactory.createEmptyBorder(5,
          0, 0, 0)));
      chemtermPanel.setVisible(false);
      chemtermPanel.setFadingEnabled(true);
      chemtermPanel.addPropertyChangeListener(
          "AlchemistGlassPage_Fade",
          new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              if (((Integer) evt.getOldValue()).intValue() == -1 &&
                  ((Integer) evt.getNewValue()).intValue() == 0) {
                hideInnerDialog();
              }
            }
          });
    }
    return chemtermPanel;
  }
  
  /**
   * Builds the sketch overlay once with ACCEPT_INNER_SKETCH and CANCEL_INNER_SKETCH; the add and
   * edit handlers only set its text and molecule before showing it.
   */
  public InnerMarvinSketch getInnerSketchPanel() {
    if (innerMarvinSketch == null) {
      innerMarvinSketch =
          new InnerMarvinSketch(this, ACCEPT_INNER_SKETCH, CANCEL_INNER_SKETCH);
      innerMarvinSketch.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(Color.gray, 1), BorderFactory
              .createEmptyBorder(5, 0, 0, 0)));
      innerMarvinSketch.setVisible(false);
      innerMarvinSketch.setFadingEnabled(true);
      innerMarvinSketch.addPropertyChangeListener(
          "AlchemistGlassPage_Fade", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              if (((Integer) evt.getOldValue()).intValue() == -1 &&
                  ((Integer) evt.getNewValue()).intValue() == 0) {
                hideInnerDialog();
              }
            }
          });
    }
    return innerMarvinSketch;
  }
  
  /**
   * Builds the packed view once; each time it opens, enterPage takes a snapshot of the selected
   * node's children, which paintComponent then lays out.
   */
  private AlchemistGlassPage getPackedView() {
    if (packedView == null) {
      packedView = new AlchemistGlassPage() {
        private static final long serialVersionUID = 0;
        private Molecule parentMolecule = null;
        private Molecule[][] children = null;
        public void enterPage(AlchemistState state) {
          AlchemistMoleculeTreeNode parentNode =
            (AlchemistMoleculeTreeNode) getTreeView().getSelectionPath()
                .getLastPathComponent();
          // The grid side is ceil(sqrt(childCount)). Five children give a side of 3, filled row by
          // row at indices 0 to 4, leaving the last four cells null.
          int length =
              (int) Math.ceil(Math.sqrt(((double) parentNode.getChildCount())));
          children = new Molecule[length][length];
          parentMolecule = parentNode.getMolecule();
          for (int i = 0; i < length; i++) {
            for (int j = 0; j < length; j++) {
              if (i * length + j < parentNode.getChildCount()) {
                children[i][j] =
                    ((AlchemistMoleculeTreeNode) parentNode
                        .getChildAt(i * length + j)).getMolecule();
              }
            }
          }
        }
        public boolean isCorrect() {
          return true;
        }
        public void leavePage(AlchemistState state) {
        }
        protected void paintComponent(Graphics g) {
          super.paintComponent(g);
          // calculating grid size
          int cellWidth = getWidth() / (children.length + 1);
          int cellHeight = getHeight() / children.length;
          // draw parent
          Graphics2D g2 = (Graphics2D) g.create();
          // The parent sits in the first column, centred vertically, with a light gray frame drawn
          // just inside its cell.
          g2.translate(0 + 3, (getHeight() - cellHeight) / 2 + 3);
          AlchemistMoleculePainter.drawMolecule(
              2,
              2, parentMolecule, g2,
              cellWidth - 8, cellHeight - 8);
          g2.setColor(Color.LIGHT_GRAY);
          g2.drawRect(1, 1, cellWidth - 7, cellHeight - 7);
          g2.dispose();
          // draw children
          int rows = 0;
          for (int row = 0; row < children.length
              && children[row][0] != null; row++) {
            rows++;
          }
          for (int row = 0; row < children.length; row++) {
            for (int col = 0; col < children.length; col++) {
              if (children[row][col] != null) {
                g2 = (Graphics2D) g.create();
                // Shifting by (side - rows) / 2 cells centres the used rows vertically; with side
                // 3 and 2 rows the shift is half a cell.
                g2.translate(cellWidth * (col + 1), (row + ((float) children.length - rows) / 2) * cellHeight);
                AlchemistMoleculePainter.drawMolecule(
                    3,
                    3, children[row][col],
                    g2, cellWidth - 6, cellHeight - 6);
                g2.dispose();
              }
            }
          }
          // draw lines
          g2 = (Graphics2D) g.create();
          g2.setColor(Color.LIGHT_GRAY);
          // Draws the grid separators: a horizontal line above each used row after the first,
          // running between the centres of the outer columns, and a vertical line between
          // neighbouring child columns, running from the centre of the first used row to the
          // centre of the last.
          for (int row = 1; row < children.length; row++) {
            int offsetX = cellWidth + cellWidth / 2;
            int offsetY = (int) (((float) children.length - rows) / 2 * cellHeight);
            if (children[row][0] != null) {
              g2.drawLine(offsetX, offsetY + row * cellHeight, cellWidth
                  * children.length + cellWidth / 2, offsetY + row * cellHeight);
            }
            g2.drawLine(offsetX + (row - 1) * cellWidth + cellWidth / 2,
                offsetY + cellHeight / 2, offsetX + (row - 1) * cellWidth
                    + cellWidth / 2, offsetY + rows * cellHeight - cellHeight
                    / 2);
          }
          g2.dispose();
        }
      };
      // Uses the tree's background colour so the overlay matches the view behind it.
      packedView.setBackground(getTreeView().getBackground());
      packedView.setBorder(BorderFactory.createLineBorder(Color.BLACK));
      packedView.setFadingEnabled(true);
      packedView.addKeyListener(new KeyAdapter() {
        // Releasing Shift starts hiding the view; the fade listener below then clears
        // isPackedViewShowing and removes the dialog.
        public void keyReleased(KeyEvent evt) {
          if (isPackedViewShowing &&
              evt.getKeyCode() == KeyEvent.VK_SHIFT) {
            packedView.setVisible(false);
          }
        }
      });
      packedView.addPropertyChangeListener(
          "AlchemistGlassPage_Fade", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              if (((Integer) evt.getOldValue()).intValue() == -1 &&
                  ((Integer) evt.getNewValue()).intValue() == 0) {
                isPackedViewShowing = false;
                hideInnerDialog();
              }
            }
          });
    }
    return packedView;
  }

  /**
   * Builds the new-project overlay once; ACCEPT_NEW_ACTION and CANCEL_NEW_ACTION hide it when they
   * finish.
   */
  private MetabolizerNewProjectPanel getNewPanel() {
    if (newPanel == null) {
      newPanel = new MetabolizerNewProjectPanel(this, ACCEPT_NEW_ACTION, CANCEL_NEW_ACTION);
      newPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
          .createLineBorder(Color.gray, 1), BorderFactory.createEmptyBorder(5,
          5, 5, 5)));
      newPanel.setVisible(false);
      newPanel.setFadingEnabled(true);
      newPanel.addPropertyChangeListener(
          "AlchemistGlassPage_Fade",
          new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              if (((Integer) evt.getOldValue()).intValue() == -1 &&
                  ((Integer) evt.getNewValue()).intValue() == 0) {
                hideInnerDialog();
              }
            }
          });
    }
    return newPanel;
  }

  /**
   * Builds the range overlay once; ACCEPT_RANGE_ACTION persists and applies its two limits.
   */
  public RangeOptionsPanel getRangePanel() {
    if (rangePanel == null) {
      rangePanel = new RangeOptionsPanel(this, ACCEPT_RANGE_ACTION, CANCEL_RANGE_ACTION);
      rangePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
          .createLineBorder(Color.gray, 1), BorderFactory.createEmptyBorder(5,
          5, 5, 5)));
      rangePanel.setVisible(false);
      rangePanel.setFadingEnabled(true);
      rangePanel.addPropertyChangeListener(
          "AlchemistGlassPage_Fade",
          new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              if (((Integer) evt.getOldValue()).intValue() == -1 &&
                  ((Integer) evt.getNewValue()).intValue() == 0) {
                hideInnerDialog();
              }
            }
          });
    }
    return rangePanel;
  }


  /**
   * Runs on the Swing thread. The constructor already performs the whole initialize step;
   * virtualHide comes before show, and the startup paths call virtualShow once the library step is
   * done.
   */
  private static void createAndShowGUI() {
    setLookAndFeel();
    UIManager.getDefaults().put("Tree.hash", Color.WHITE);
    MetabolizerAlchemist ma = new MetabolizerAlchemist();
    ma.virtualHide();
    ma.show();
  }
  
  
  // <= gui
  
  protected String getPropertyFilePath() {
    // Resolves the dot-file path where the persistent application state is stored.
    return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH).getAbsolutePath();
  }
  
  protected FileFilter[] getSaveFileFilters() {
    return FILE_FILTERS;
  }
  
  protected FileFilter[] getOpenFileFilters() {
    return FILE_FILTERS;
  }
  
  /**
   * The new-project panel uses the chooser's default filters; every other panel uses the mrv,
   * smiles and rdf filters.
   */
  protected FileFilter[] getOpenFileFilters(String panelID) {
    if (panelID.equals(MetabolizerNewProjectPanel.PANEL_ID)) {
      return AlchemistFileChooser.getDefaultOpenFileFilters();
    } else {
      return getOpenFileFilters();
    }
  }
  
  /**
   * invokeAndWait makes sure the static splash exists before the constructor looks for it; it must
   * not be called from the Swing event thread, where invokeAndWait throws an Error.
   */
  public static void showSplashScreen() {
      try {
        SwingUtilities.invokeAndWait(new Runnable(){
          public void run() {
            splash = new AlchemistSplashScreen(
                SPLASH_IMAGE_PATH,new Dimension(525,
                278));
            splash.setProgressColor(Color.WHITE);
            splash.show();
          }
        });
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
  }
  
  /**
   * Same sequence as main: the splash is shown synchronously, then the window is built on the
   * event thread.
   */
  public void launch() {
    showSplashScreen();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        createAndShowGUI();
      }
    });
  }
  
  /**
   * The monitor is created before initialize because initialize writes to it; it is attached to
   * the splash only if one is showing.
   */
  public MetabolizerAlchemist() {
    super("Metabolizer " + VersionInfo.JCHEM_VERSION, AlchemistIconFactory
        .getImage("/beldetia/alchemist/images/metabolizer16.png"));
    initProgressMonitor = new AlchemistProgressMonitor(100L);
    initProgressMonitor.setMessage("Initializing Application...");
    if (splash != null) {
      splash.setProgressMonitor(initProgressMonitor);
    }
    initialize();
  }

  /**
   * Shows the splash, then builds and shows the window on the Swing event thread.
   */
  public static void main(String[] args) {
    showSplashScreen();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        createAndShowGUI();
      }
    });
  }
  
  /**
   * Reads the file twice: once with MolImporter for the leading substrates, then with the file
   * data provider for the full tree nodes; the interactive provider gets the substrates, and the
   * tree gets the provider together with the prebuilt nodes.
   */
  protected void openDocumentActionHandler(String filepath) {
    super.openDocumentActionHandler(filepath);
    MolImporter mi;
    List<Molecule> substrates = new ArrayList<Molecule>();
    AlchemistTreeViewFileDataProvider mvtfdp;
    Molecule tmp;
    try {
      mi = new MolImporter(filepath);
      tmp = mi.read();
      // Only the leading records whose METABOLIZER_SYNTHESISLEVEL is "0" are taken as substrates;
      // reading stops at the first record with another level. A record without that property
      // also ends the reading.
      while (tmp != null && 
             "0".equalsIgnoreCase(tmp.getProperty("METABOLIZER_SYNTHESISLEVEL"))) {
        substrates.add(tmp);
        tmp = mi.read();
      }
      mi.close();
    } catch (IOException e) {
      showError("Can not open file", e);
    }
    // The file provider is closed in the finally block even if opening it or reading the tree
    // fails; an error on close is ignored.
    mvtfdp = new AlchemistTreeViewFileDataProvider(filepath, true);
    try {
      try {
          mvtfdp.open();
          AlchemistMoleculeTreeNode[] tmpNodes = mvtfdp.getTreeData(null, null);
          getTreeView().close();
          setActionEnabled("batchCalc", false);
          setActionEnabled("fastBatchCalc", false);
          // interactiveProvider must already exist, so a library has to be loaded before a
          // document can be opened.
          interactiveProvider.setSubstrates(substrates.toArray(new Molecule[substrates.size()]));
          getTreeView().setDataProvider(interactiveProvider, tmpNodes);
          getTreeView().setReactionNameMap(getReactionNamesMap());
      } catch (IOException e) {
          showError("Can not open file", e);
      }
    }
    finally {
        try {
          mvtfdp.close();
        } catch(IOException e) {
          //unexpected
        }
    } 
    // The new tree starts without a selection, so exporter states are refreshed; documentcreated
    // is set even when reading failed.
    setExporterActionsEnabled();
    documentcreated = true;
  }
  
  /**
   * The superclass decides the path first; if one is set, the tree is written on a lower-priority
   * thread with the content disabled until it finishes.
   */
  protected void saveDocumentActionHandler() {
    super.saveDocumentActionHandler();
    if (getDocumentPath() != null) {
      Thread exportThread = new Thread(new Runnable() {
        public void run() {
          disableContent(true);
          String saveFilterFormat = getSaveFilterFormat();
          // SMILES output gets a format string that adds the listed properties, so a saved file
          // can be reopened as a tree; every other format string is passed through as selected.
          if (saveFilterFormat.equalsIgnoreCase("smiles")) {
            // SMILES export keeping the metabolizer properties
            saveFilterFormat =
                "smiles:qTSYNTHESIS_CODE:METABOLIZER_SYNTHESISLEVEL:"
                    + "METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:"
                    + "PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:"
                    + "METABOLIC_TREE_COUNT";
          }
          FileOutputStream outFile = null;
          MolExporter mExp = null;
          try {
            outFile = new FileOutputStream(getDocumentPath());
            mExp = new MolExporter(outFile, saveFilterFormat);
            // The tree model's monitor is held while the tree is iterated, so any other code that
            // locks the same model waits until the write is done.
            synchronized (treeView.getModel()) {
              Iterator it = treeView.iterator();
              while (it.hasNext()) {
                Molecule mol = (Molecule) it.next();
                mExp.write(mol);
              }
            }
            mExp.close();
            outFile.close();
          } catch (Exception e) {
            try {
              mExp.close();
              outFile.close();
            } catch (Exception ex) {
            }
            showError("Can not save file", e);
          }
          enableContent();
          setExporterActionsEnabled();
        }
      });
      exportThread.setPriority(Thread.NORM_PRIORITY - 1);
      exportThread.start();
    }
  }

  /**
   * Asks for confirmation because resetting discards every calculated molecule and keeps only the
   * substrates.
   */
  protected void resetDocumentActionHandler() {
    if (JOptionPane.showConfirmDialog(getApplicationFrame(),
        "Do you want to reset?\nAll calculated molecules will be lost!",
        "Reset Metabolism", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
      resetMetabolism();
    }
  }
  
  /**
   * The superclass handler runs first; the new-project panel is then emptied and opened as an
   * inner dialog.
   */
  protected void newDocumentActionHandler() {
    super.newDocumentActionHandler();
    getNewPanel().reset();
    showInnerDialog(getNewPanel());
    getNewPanel().setVisible(true);
  }
  
  /**
   * While the batch runs, the toolbar is suspended except for stop, the tree shows a wait cursor,
   * and the document is marked changed; the work runs on a lower-priority thread.
   */
  public void batchModeActionHandler(boolean fastmode) {
    suspendToolbar("stopBatchCalc");
    setActionEnabled("stopBatchCalc", true);
    getTreeView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setDocumentChanged(true);
    final boolean b = fastmode;
    Thread bGthread = new Thread(new Runnable() {
      public void run() {
        // The depth comes from the spin action, whose current count is stored under its own ID as
        // the value key.
        int levels =
            ((Integer) guiModule.getActions().getAction("spinBatchCalc")
                .getValue("spinBatchCalc")).intValue();
        batchMetabolizer.setProgressMonitor(getTreeView().getProgressMonitor());
        batchMetabolizer.setLevelCount(levels);
        batchMetabolizer.setGeneratingSubstrates(true);
        // Fast mode uses a pathway tolerance of 0.1; normal mode uses 0.
        batchMetabolizer
            .setMetabolicPathwayTolerance(b ? DEFAULT_FAST_BATCHMODE_TOLERANCE
                : 0);
        try {
          // A bad termination condition is reported, but the run still goes on.
          batchMetabolizer.setTermCondition(chemTermString);
        } catch (MetabolizerException e) {
          showError("Error when performing batch calculation", e);
        }
        // The utilities object is created on the first run and reused; its canceled flag is reset
        // here and checked before each selected node and after each generation.
        if (batchMetabolizerUtilities == null) {
          batchMetabolizerUtilities = new MetabolizerUtilities();
        }
        batchMetabolizerUtilities.setCanceled(false);
        AlchemistMoleculeTreeNode parentNode;
        TreePath[] treePaths = getTreeView().getSelectionPaths();
        for (int i = 0; i < treePaths.length
            && !batchMetabolizerUtilities.isCanceled(); i++) {
          parentNode =
            (AlchemistMoleculeTreeNode) treePaths[i].getLastPathComponent();
          try {
            getTreeView().setNodeLoading(parentNode, true);
            // Each selected node writes into its own temporary file, which is deleted when the JVM
            // exits.
            File tempfile =
                File.createTempFile("metabolizer", "tmpdata");
            tempfile.deleteOnExit();
            // The node's reaction molecule becomes the only substrate of this run.
            Molecule parentMolecule = parentNode.getReaction();
            batchMetabolizer
                .setSubstrates(new Molecule[] {parentMolecule});
            batchMetabolizerUtilities.generateMetabolitesWithChildDepth(
                batchMetabolizer, tempfile,
                "smiles:qTSYNTHESIS_CODE:METABOLIZER_SYNTHESISLEVEL:"
                    + "METABOLIZER_PARENTSYNTHESISCODE:SPEED_CATEGORY:CHILDDEPTH:"
                    + "PRODUCTION:ACCUMULATION:TRANSMISSIVITY:STABILITY:PARENTS:"
                    + "METABOLIC_TREE_COUNT",
                "reaction");
            if (!batchMetabolizerUtilities.isCanceled()) {
              AlchemistTreeViewFileDataProvider provider =
                  new AlchemistTreeViewFileDataProvider(tempfile
                      .getAbsolutePath(), true);
              provider.open();
              AlchemistMoleculeTreeNode[] nodes =
                  provider.getTreeData(null, getTreeView().getProgressMonitor());
              // Existing children are removed before the generated nodes are added, so a node is
              // never expanded twice.
              while (parentNode.getChildCount() > 0) {
                getTreeView().removeNodeFromParent(
                    (AlchemistMoleculeTreeNode) parentNode.getChildAt(0));
              }
              getTreeView().addNodes(nodes);
              provider.close();
              // The first record's CHILDDEPTH plus one becomes the node's children depth; for
              // example, "2" gives 3.
              MolImporter mi = new MolImporter(tempfile.getAbsolutePath());
              parentNode.setChildrenDepth(Integer.parseInt(mi.read()
                  .getProperty("CHILDDEPTH")) + 1);
              mi.close();
              parentNode.setChildrenLoaded(true);
            }
            getTreeView().setNodeLoading(parentNode, false);
          } catch (MetabolizerException e) {
            showError("Calculation failed", e);
          } catch (IOException e) {
            showError("Calculation failed", e);
          }

          // Only nodes whose children were loaded are expanded; cancelled or failed nodes stay as
          // they were.
          if (parentNode.isChildrenLoaded()) {
            getTreeView().expandPath(treePaths[i]);
          }
        }
        // Restores the toolbar, turns stop off and resets the cursor; after a cancel the tree is
        // repainted to clear partial loading marks.
        restoreToolbar();
        setActionEnabled("stopBatchCalc", false);
        getTreeView().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        if (batchMetabolizerUtilities.isCanceled()) {
          getTreeView().repaint();
        }
        setBatchCalcActionsEnabled(getTreeView().getSelectionPaths());
      }
    });
    bGthread.setPriority(Thread.NORM_PRIORITY - 1);
    bGthread.start();
  }

  /**
   * Returns null until the first batch run has created the utilities object.
   */
  public MetabolizerUtilities getBatchMetabolizerUtilities() {
    return batchMetabolizerUtilities;
  }

  public void markDocumentAsChanged() {
    setDocumentChanged(true);
  }

  /**
   * Returns the exporter registered under an action ID, or null for an ID that is not in the map.
   */
  public MoleculeTreeExporter getExporter(String actionID) {
    return exporterMap.get(actionID);
  }

  public void resetDocument() {
    resetDocumentActionHandler();
  }
  
  protected void aboutActionHandler() {
    AboutDialogFactory.createAboutDialog("Metabolizer",
        "/beldetia/alchemist/images/about/metabolizer-64.png").setVisible(true);
  }
  
  /**
   * State for a freshly created document: no batch or edit actions, with adding a substrate
   * allowed.
   */
  private void setNewDocumentActionStates() {
    setActionEnabled("batchCalc", false);
    setActionEnabled("fastBatchCalc", false);
    setActionEnabled("stopBatchCalc", false);
    setActionEnabled(AddSubstrateAction.ACTION_ID, true);
    setActionEnabled(EditSubstrateAction.ACTION_ID, false);
    setActionEnabled(RemoveSubstrateAction.ACTION_ID, false);
  }

  /**
   * Edit needs exactly one selected node and remove needs at least one; in both cases every
   * selected node must be a direct child of the root. For example, selecting a substrate and one
   * of its metabolites disables both, and adding is always enabled.
   */
  private void setSubstrateActionsEnabled(TreePath[] selectedPaths) {
    if (selectedPaths != null && selectedPaths.length > 0) {
      boolean b = true;
      for (int i = 0; i < selectedPaths.length && b; i++) {
        b &=
            (((AlchemistMoleculeTreeNode) selectedPaths[i]
                .getLastPathComponent()).getParent() == getTreeView().getModel()
                .getRoot());
      }
      setActionEnabled(EditSubstrateAction.ACTION_ID, b && selectedPaths.length == 1);
      setActionEnabled(RemoveSubstrateAction.ACTION_ID, b);
    } else {
      setActionEnabled(EditSubstrateAction.ACTION_ID, false);
      setActionEnabled(RemoveSubstrateAction.ACTION_ID, false);
    }
    setActionEnabled(AddSubstrateAction.ACTION_ID, true);
  }
  
  /**
   * Does nothing for an unknown toolbar. Otherwise it shows or hides the toolbar, persists the
   * flag, and fires a property change under the same key with the old and new states.
   */
  public void setToolbarVisible(String toolbarName, boolean b) {
    if (getToolbar(toolbarName) != null) {
      boolean old = isToolbarVisible(toolbarName);
      if (b) {
        getMainPanel().showToolBar(toolbarName);
      } else {
        getMainPanel().hideToolBar(toolbarName);
      }
      getApplicationState().setPersistentProperty(
          PROP_KEY_PREFIX + toolbarName + PROP_KEY_VISIBLE_SUFFIX, b);
      notifier.firePropertyChange(PROP_KEY_PREFIX + toolbarName + 
          PROP_KEY_VISIBLE_SUFFIX, old, b);
    }
  }

  /**
   * Reports false for a name that has no toolbar.
   */
  public boolean isToolbarVisible(String toolbarName) {
    if (getToolbar(toolbarName) != null) {
      return getMainPanel().isToolBarVisible(toolbarName);
    }
    return false;
  }
  
  /**
   * Tries the bundled documentation file, then a development-tree relative path, then the online
   * page; any exception falls back to the online page, and a failure there is ignored.
   */
  protected void helpActionHandler() {
    try {
      ExternalFileLoader file;
      file = new ExternalFileLoader("doc/user/metabolizer.html");
      if (file.getFileOutJar() != null) {
        AlchemistBrowserLauncher.launchBrowser(
            new File(file.getFileOutJar()).toURL().toString());
      } else {
        // development environment
        file = new ExternalFileLoader("../../jchem/jchemsite/doc/user/metabolizer.html");
        if (file.getFileOutJar() != null) {
          AlchemistBrowserLauncher.launchBrowser(
              new File(file.getFileOutJar()).toURL().toString());
        } else {
          AlchemistBrowserLauncher.launchBrowser(
              "http://www.docs.example/jchem/doc/user/metabolizer.html");
        }
      }
    } catch (Exception ex) {
      try {
        AlchemistBrowserLauncher
            .launchBrowser("http://www.docs.example/jchem/doc/user/metabolizer.html");
      } catch (Exception exe) {
        //unexpected
      }
    }
  }
  
  /**
   * Clearing editedSubstrate makes ACCEPT_INNER_SKETCH add the drawn molecule instead of replacing
   * one.
   */
  public void addSubstrateActionHandler() {
    this.editedSubstrate = null;
    getInnerSketchPanel().setTopText(
        "Add Substrate",
        "Draw your substrate, and press Ok to add it to the metabolism.");
    getInnerSketchPanel().setTopTextVisible(true);
    getInnerSketchPanel().getSketch().setMol(new Molecule());
    showInnerDialog(getInnerSketchPanel());
  }
  
  /**
   * The loop runs only when exactly one path is selected, recording that node's unique ID and
   * molecule; with any other selection count editedSubstrate stays null and no sketch is shown.
   */
  public void editSubstrateActionHandler() {
    TreePath[] selectedPaths = getTreeView().getSelectionPaths();
    boolean b = selectedPaths.length == 1;
    this.editedSubstrate = null;
    Molecule m = new Molecule();
    for (int i = 0; i < selectedPaths.length && b; i++) {
      b &=
          ((AlchemistMoleculeTreeNode) selectedPaths[i].getLastPathComponent()).getParent() == getTreeView()
              .getModel().getRoot();
      this.editedSubstrate =
          ((AlchemistMoleculeTreeNode) selectedPaths[i].getLastPathComponent())
              .getUniqueID();
      m = ((AlchemistMoleculeTreeNode) selectedPaths[i].getLastPathComponent()).getMolecule();
    }
    if (editedSubstrate != null) {
      getInnerSketchPanel().setTopText(
          "Edit Substrate",
          "Modify your substrate, and press Ok to update it. Note: All "
              + "previous calculations of this substrate will be lost!");
      getInnerSketchPanel().setTopTextVisible(true);
      getInnerSketchPanel().getSketch().setMol(m);
      showInnerDialog(getInnerSketchPanel());
    }
  }
  
  /**
   * Removal needs confirmation; the IDs are collected first and removal happens only if every
   * collected node is a root child, because the loop stops at the first node that is not.
   */
  public void removeSubstrateActionHandler() {
    int r =
        JOptionPane.showConfirmDialog(getContentPane(),
            "Remove selected substrate(s)?", "Remove substrates",
            JOptionPane.YES_NO_OPTION);
    if (r != JOptionPane.OK_OPTION) {
      return;
    }
    TreePath[] selectedPaths = getTreeView().getSelectionPaths();
    List<String> ids = new ArrayList<String>();
    boolean b = true;
    for (int i = 0; i < selectedPaths.length && b; i++) {
      // if any of them is not a substrate then do nothing
      b &=
          ((AlchemistMoleculeTreeNode) selectedPaths[i].getLastPathComponent()).getParent() == getTreeView()
              .getModel().getRoot();
      ids.add(((AlchemistMoleculeTreeNode) (selectedPaths[i]
          .getLastPathComponent())).getUniqueID());
    }
    if (b) {
      for (int i = 0; i < ids.size(); i++) {
        getTreeView().removeSubstrate(ids.get(i));
      }
    }
  }
  
  //=> our action IDs
  private String actionIDs[] = { "newDocument", "openDocument", "saveDocument",
      "saveDocumentAs", "resetDocument", "synthesisCodeNodeCaption",
      "exactMassNodeCaption", "toggleMolecule", "toggleBorder",
      "toggleMagnifierMode", "toggleDetailed", "toggleStatusBar",
      "noBorderColor", "accumulationBorderColor", "productionBorderColor",
      "highestAccumulationBorderColor", "zoomOut", "zoomReset", "zoomIn",
      "toggleSeparatorLines", "toggleNodeLines", "collapseAll", "expandAll",
      "batchCalc", "fastBatchCalc", "spinBatchCalc", "stopBatchCalc",
      "showLibraryOptions", "showChemtermOptions", "showRangeOptions",
      "toggleExcludedNodes", "includeNodes", "excludeNodes", "exitApplication",
      "licenseManager", "about", "exportSimpleMolecule",
      "exportTreePath", "exportMajorMetabolites", "help" };
  //<= our action IDs  
}
