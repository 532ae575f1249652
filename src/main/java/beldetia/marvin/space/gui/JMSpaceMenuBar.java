/*
 * Builds the MarvinSpace menu bar and turns each menu choice into a call on the shared
 * GraphicScene or MSpaceEventHandler, usually a processEvent with a property key and a string
 * value, followed by refresh. The constructor creates the items, groups the radio items, assembles
 * the menus and registers the listeners. Items that list this class as their listener are routed
 * by event source in actionPerformed to private handlers; the others get their own anonymous
 * listeners. Molecule, property and PDB loading goes through file choosers and dialogs, and the
 * scene work is often queued with SwingUtilities.invokeLater. setValues copies the scene's draw
 * properties back into the check and radio items, and the setHelpMenu overloads wire the Help
 * items to an applet or a frame.
 */
package beldetia.marvin.space.gui;

import beldetia.formats.MolInputStream;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.modules.AboutDialogImpl;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MSpaceInstaller;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Class for create and handle the MarvinSpace menubar.
 */
public class JMSpaceMenuBar extends JMenuBar implements ActionListener {

// FILE
    /* the file chooser for molecules*/
    JFileChooser openMoleculesFC;
    /* the file chooser for properties*/
    JFileChooser openPropertiesFC;
    /* the file chooser for images*/
    JFileChooser saveImegeFC;
    /* the file chooser for saving pdb*/
    JFileChooser savePDBFC;
    /* Mspace dialog to open pdb from RCSB*/
    MSpaceDialog pdbDialog;
    
// OTHER PARAMETERS
    /*the GraphicScene instance */
    private final GraphicScene graphicScene;
    /*the MSpaceEventHandler instance */
    private final MSpaceEventHandler eventHandler;
    
    /*the options dialog */
    private JMSpaceOptionsDialog optionsDialog;
    
// FILE
        /*the new menu item */
        private JMenuItem newMenuItem;
        /*the open menu item */
        private JMenuItem openMenuItem;
        /*the from pdb menu item */
        private JMenuItem openPDBMenuItem;
        /*the open property menu item */
        private JMenuItem openPropertyMenuItem;
        /*the export image menu item */
        private JMenuItem exportImageMenuItem;
        /*the save image menu item */
        private JMenuItem saveImageMenuItem;
        /*the load surface menu item */
        private JMenuItem loadSMenuItem;
        /*the manual menu item */
        private JMenuItem contents;
        /*the licenses menu item */
        private JMenuItem licenses;
        
        /*the about menu item */
        private JMenuItem aboutjvm;
        /*the close menu item */
        private JMenuItem closeMenuItem;
        /*the exit menu item */
        private JMenuItem exitMenuItem;


        
// EDIT
        /*the copy menu item */
        private JMenuItem copyMenuItem;
        /*the cut menu item */
        private JMenuItem cutMenuItem;
        /*the paste menu item */
        private JMenuItem pasteMenuItem;
        /*the open sketch menu item */
        private JMenuItem sketchMenuItem;
// LOG

       /*create a log file*/
        private JMenuItem logCreate;
        /*close a log file*/
        private JMenuItem logClose;
        /*open an existing log file*/
        private JMenuItem logOpen;
        /*add the current view to in the current log file*/
        private JMenuItem logSaveView;

// VIEW
        // and Animation
        
        ActionListener drawTypeActionListener;
        /**
         * Both shared listeners are assigned by createActionListeners before any radio submenu is
         * built. Each works out the component type from which of the lists below holds the event
         * source, then sends "<type>.DrawType" or "<type>.ColorType" with the item's action
         * command as the value.
         */
        ActionListener colorTypeActionListener;

        //RadioButton groups
        private ArrayList ligandDrawTypes;
        /**
         * Each list gathers the radio items of one submenu. The shared draw and color listeners,
         * and setDrawTypeValues and setColorTypeValues, identify an item only by which list
         * contains it. The lists are tested in a fixed order, so an item placed in two lists is
         * matched to the first one tested.
         */
        private ArrayList proteinDrawTypes;
        private ArrayList waterDrawTypes;
        private ArrayList ionDrawTypes;
        private ArrayList secondaryDrawTypes;
        private ArrayList phpDrawTypes;
        private ArrayList phaDrawTypes;
        private ArrayList surfaceDrawTypes;
        private ArrayList ligandColorTypes;
        private ArrayList proteinColorTypes;
        private ArrayList waterColorTypes;
        private ArrayList ionColorTypes;
        private ArrayList secondaryColorTypes;
        private ArrayList surfaceColorTypes;

         
        /*the hydrogens checkbox item*/
        private JCheckBoxMenuItem addHys;
        
        /*the lone pairs checkbox item*/
        private JCheckBoxMenuItem addLps;
        
        /*the hydrogens checkbox item*/
        private JCheckBoxMenuItem praddHys;
        
        /*the lone pairs checkbox item*/
        private JCheckBoxMenuItem praddLps;
      
        /*the hydrogens checkbox item*/
        private JCheckBoxMenuItem waddHys;
        /*the lone pairs checkbox item*/
        private JCheckBoxMenuItem waddLps;
      
        /*the labels on selection checkbox item*/
        private JCheckBoxMenuItem labelsOnSelection;
             
        /*the show coordinate system checkbox item */
        private JCheckBoxMenuItem coordinateSystem;
        
         /*the 2d label menu item */
        private JCheckBoxMenuItem l2dMenuItem;
        
         /*the label background menu item */
        private JCheckBoxMenuItem labelBackground;
        
        /*the label border menu item */
        private JCheckBoxMenuItem labelBorder;
        /*the depth cue menu item */
        private JCheckBoxMenuItem depthcue;
        
        /*the anti alias menu item */
        private JCheckBoxMenuItem antialias;
        
        /*the Auto rotation menu item */
        private JCheckBoxMenuItem idleRotation;
        
         /*the high quality menu item */
        private JRadioButtonMenuItem highMenuItem;
         /*the medium quality menu item */
        private JRadioButtonMenuItem mediumMenuItem;
        /*the low quality menu item */
        private JRadioButtonMenuItem lowMenuItem;
 
        /* open option dialog menu item*/
        private JMenuItem optionsMenuItem;   
        
         /* labels color menu items*/
        private JMenuItem  labelBackgroundColor;
        /**
         * The action commands of these items ("Label.BackgroundColor" and the others) double as
         * the scene property keys that labelColorActionPerformed reads and writes, so renaming a
         * command changes which property is edited.
         */
        private JMenuItem  labelForegroundColor;
        private JMenuItem  labelBorderColor;
        
// CONSTANS FOR JOPTIONPANE DIALOGS       
        /* close dialogs options*/
        static final Object[] closeOptions = {"Cancel", "Close Components"};
        /* close dialog text*/
        static final String closeText = "All components are about to be closed.\n"
                + "Click \"Cancel\" to prevent it.";
        /* exit dialog text*/
        static final String exitText = "Do you really want to exit MarvinSpace?";
        /* exit dialog options*/
        static final Object[] exitOptions = {"No", "Yes"};
        /* close dialog options*/
        static final Object[] confirmOptions = {"No", "Close components"};
        /* close dialog text*/
        static final String confirmText = "Do you really want to close all components"
                + " before opening the new one?";
        /* add to empty cell dialog text*/
        static final String toEmptyCell = "Do you want to add the selected molecule "
                + "to an empty cell?";
        /* add to empty cell dialog options*/
        static final Object[] toEmptyCellOptions = {"No", "Yes"};
       
        /* add to empty cell dialog title*/
        static final String toEmptyCellTitle = "Add to empty cell";
        /* close dialogs title*/
        static final String closeTitle = "Close all components";
        /* exit dialog title*/
        static final String exitTitle = "Exit MarvinSpace";
        
/**
* Create a MarvinSpace menubar.
* @param graphicScene GraphicScene instance
* @param eventHandler MSpaceEventHandler instance
* @param optionsDialog instance
*/     
    public JMSpaceMenuBar(GraphicScene graphicScene, 
                MSpaceEventHandler eventHandler, JMSpaceOptionsDialog optionsDialog) {
        
        // Both collaborators are final and captured by every listener built below. graphicScene
        // must be set before createPDBDialog runs, because that method hands it to the
        // MSpaceDialog constructor.
        this.graphicScene = graphicScene;
        this.eventHandler = eventHandler;
        
        // This dialog is only shown by the Options... item; this class never builds or fills it.
        this.optionsDialog = optionsDialog;

        // getRadioButtonMenu is given one empty list per submenu. The listeners and the setValues
        // helpers later search that list for the submenu's radio items.
        GuiFactory guiFactory = new GuiFactory();
        // This must run before the radio submenus are built, because drawTypeActionListener and
        // colorTypeActionListener are passed into getRadioButtonMenu by value. If those fields
        // were still null at that point, the items would carry a null listener. The listeners read
        // the type lists only when an event fires, so it does not matter that the lists are
        // assigned later.
        createActionListeners();
        createPDBDialog();

        /////////////FILE
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        // Heavyweight popups are native windows, so they can overlap heavyweight components, which
        // lightweight popups cannot. Every menu and submenu below repeats this call for the same
        // reason.
        fileMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        // Labelled "Open..." but carries the command "New": its handler can clear the scene before
        // loading, while "Add..." below keeps existing components. actionPerformed dispatches on
        // the source object, so these commands do not choose the handler.
        newMenuItem = new JMenuItem("Open...", KeyEvent.VK_O);
        newMenuItem.setActionCommand("New");
        newMenuItem.setMnemonic(KeyEvent.VK_O);
        newMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        
        openMenuItem = new JMenuItem("Add...", KeyEvent.VK_A);
        openMenuItem.setActionCommand("Open");
        openMenuItem.setMnemonic(KeyEvent.VK_A);
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_A, ActionEvent.CTRL_MASK));

        // The mnemonic VK_A passed to the constructor is replaced by the setMnemonic call that
        // follows, so both P and Ctrl+P reach this item.
        openPDBMenuItem = new JMenuItem("Open from RCSB PDB...", KeyEvent.VK_A);
        openPDBMenuItem.setActionCommand("OpenPDB");
        openPDBMenuItem.setMnemonic(KeyEvent.VK_P);
        openPDBMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_P, ActionEvent.CTRL_MASK));

        // The constructor's VK_P is the only mnemonic this item gets, and Ctrl+M is its
        // accelerator.
        openPropertyMenuItem = new JMenuItem("Open property file...", KeyEvent.VK_P);
        openPropertyMenuItem.setActionCommand("MapProperty");
        openPropertyMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_M, ActionEvent.CTRL_MASK));


        // "Save screen as..." exports the view at the scene's own size. "Export image..." below
        // opens a dialog where a preset or custom pixel size can be chosen.
        saveImageMenuItem = new JMenuItem("Save screen as...", KeyEvent.VK_I);
        saveImageMenuItem.setActionCommand("SaveScreen");
        saveImageMenuItem.setMnemonic(KeyEvent.VK_I);

        // No action command is set; actionPerformed recognises this item by identity and opens a
        // new ExportImageDialog each time.
        exportImageMenuItem = new JMenuItem("Export image...");
   
        // The four log items are handled by logActionPerformed, which compares exact action
        // command strings. The commands set here must stay identical to the ones tested there.
        logCreate = new JMenuItem("Create Log File...");
        logCreate.setActionCommand("LogCreate");
        
        logSaveView = new JMenuItem("Log current view");
        logSaveView.setToolTipText("Save current view in current log file");
        logSaveView.setActionCommand("LogSaveView");

        logClose = new JMenuItem("Close Log File");
        logClose.setActionCommand("LogClose");

        logOpen = new JMenuItem("Process Existing Log File..." );
        logOpen.setActionCommand("LogOpen");
        
        closeMenuItem = new JMenuItem("Close");
        closeMenuItem.setActionCommand("Close");
        
        // Alt+X leads to exitActionPerformed, which ends the JVM only after the user confirms.
        exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.setMnemonic(KeyEvent.VK_X);
        exitMenuItem.setActionCommand("Exit");
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_X, ActionEvent.ALT_MASK));

        loadSMenuItem = new JMenuItem("Load surface...");
        loadSMenuItem.setActionCommand("Load Surface"); 
       
       
        //////////////EDIT
        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);
        editMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        // Copy, Cut, Paste and MSketch are dispatched on their action commands inside
        // editActionPerformed, so these strings must match that method. Copy uses Ctrl+C and Paste
        // uses Ctrl+V; Cut has no accelerator.
        copyMenuItem = new JMenuItem("Copy");
        copyMenuItem.setActionCommand("Copy");
        copyMenuItem.setMnemonic(KeyEvent.VK_C);
        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        
        cutMenuItem = new JMenuItem("Cut");
        cutMenuItem.setActionCommand("Cut");

        pasteMenuItem = new JMenuItem("Paste");
        pasteMenuItem.setActionCommand("Paste");
        pasteMenuItem.setMnemonic(KeyEvent.VK_P);
        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_V, ActionEvent.CTRL_MASK));


        sketchMenuItem = new JMenuItem("Open MarvinSketch");
        sketchMenuItem.setActionCommand("MSketch");
        // Class.forName throws ClassNotFoundException when the sketch bean cannot be found on the
        // class path. The item is then disabled, so openMarvinSketch is never reached without the
        // class.
        try {
            Class.forName("beldetia.marvin.beans.MSketchPane");
        } catch (Exception e) {
            sketchMenuItem.setEnabled(false);
        }
        
        
        // Show holds the label, surface and secondary structure actions, plus the selection label
        // and coordinate system toggles.
        JMenu showMenu = new JMenu("Show");
        showMenu.setMnemonic(KeyEvent.VK_S);
        showMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        
        JMenu labelsMenu = new JMenu("Labels");
        labelsMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        
        // These commands are not display text. labelsActionListener passes each one to
        // createLabels as the kind of label to create, e.g. "Residue" for the Residues item.
        JMenuItem atomsMI = new JMenuItem("Atoms");
        atomsMI.setActionCommand("Atom");
        JMenuItem bondsMI = new JMenuItem("Bonds");
        bondsMI.setActionCommand("Bond");
        JMenuItem residuesMI = new JMenuItem("Residues");
        residuesMI.setActionCommand("Residue");
        JMenuItem moleculesMI = new JMenuItem("Molecules");
        moleculesMI.setActionCommand("Molecule");
        JMenuItem secondaryMI = new JMenuItem("Secondary structures");
        secondaryMI.setActionCommand("SecondaryStructure");
        
        JMenu surfaceMenu = new JMenu("Surface");
        surfaceMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        
        // Each surface item's command becomes the value of the "ShowSurface" event. The label and
        // the command can differ, as with "Solvent accessible", which sends "Solvent-accessible".
        JMenuItem showVDW = new JMenuItem("van der Waals");
        showVDW.setActionCommand("van der Waals");
        JMenuItem showSAS = new JMenuItem("Solvent accessible");
        showSAS.setActionCommand("Solvent-accessible");
        JMenuItem showGauss = new JMenuItem("Blobby");
        showGauss.setActionCommand("Blobby");
        
        JMenuItem showConnolly = new JMenuItem("Connolly");
        showConnolly.setActionCommand("Connolly");
        // No command is needed: its listener sends the scene's current secondary structure draw
        // type, not anything taken from this item.
        JMenuItem ssMenuItem 
                = new JMenuItem("Secondary Structure");
        
        // Off at start; coordinateSystemActionListener passes the check state straight to the
        // event handler.
        coordinateSystem = new JCheckBoxMenuItem("Coordinate System", false);

// ------ DISPLAY ------
        
        JMenu displayMenu = new JMenu("Display");
        displayMenu.setMnemonic(KeyEvent.VK_D);
        displayMenu.getPopupMenu().setLightWeightPopupEnabled(false);

// ---- draw type menu ----------
        JMenu modeMenu = new JMenu("Draw Type");
        modeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        
        // The ligand, macromolecule, water, ion and secondary structure submenus take their names
        // from GuiFactory's static arrays. The pharmacophore and surface submenus below use the
        // local arrays.
        ligandDrawTypes = new ArrayList();//RadioButton group
        JMenu ligandMenu = guiFactory.getRadioButtonMenu("Ligand", 
                GuiFactory.ligandDrawTypes, ligandDrawTypes, drawTypeActionListener);

        proteinDrawTypes = new ArrayList();
        JMenu proteinMenu = guiFactory.getRadioButtonMenu("MacroMolecule",
                GuiFactory.proteinDrawTypes, proteinDrawTypes, drawTypeActionListener);
        
        waterDrawTypes = new ArrayList();
        JMenu waterMenu = guiFactory.getRadioButtonMenu("Water", 
                GuiFactory.waterDrawTypes, waterDrawTypes, drawTypeActionListener);
        
        ionDrawTypes = new ArrayList();
        JMenu ionMenu = guiFactory.getRadioButtonMenu("Ion", 
                GuiFactory.ionDrawTypes, ionDrawTypes, drawTypeActionListener);

        secondaryDrawTypes = new ArrayList();
        JMenu secondaryMenu = guiFactory.getRadioButtonMenu("Secondary Structure", 
                GuiFactory.secondaryDrawTypes, secondaryDrawTypes, drawTypeActionListener);
                
        // These labels are also draw type names. setDrawTypeValues removes the spaces from each
        // label and compares it with the scene's value, ignoring case, so "Transparent" matches a
        // stored "transparent".
        String[] phpdt = {"Dotted", "Mesh", "Solid", "Transparent"};
        phpDrawTypes = new ArrayList();
        JMenu phpMenu = guiFactory.getRadioButtonMenu(
                "Pharmacophore Point", phpdt, phpDrawTypes, drawTypeActionListener);

        String[] phadt = {"Mesh", "Solid", "Transparent"};
        phaDrawTypes = new ArrayList();
        JMenu phaMenu = guiFactory.getRadioButtonMenu(
                "Pharmacophore Arrow", phadt, phaDrawTypes, drawTypeActionListener);

        String[] surfdt = {"Dot", "Mesh", "Solid", "Transparent"};
        surfaceDrawTypes = new ArrayList();
        JMenu sdtMenu = guiFactory.getRadioButtonMenu(
                "Surface", surfdt, surfaceDrawTypes, drawTypeActionListener);
        
// ---- additional elements  ----------       
        addHys = new JCheckBoxMenuItem("Hydrogens", false);
        addLps = new JCheckBoxMenuItem("Lone Pairs", false);
        praddHys = new JCheckBoxMenuItem("Hydrogens", false);
        praddLps = new JCheckBoxMenuItem("Lone Pairs", false);
        // The water hydrogens toggle is the only one that starts checked.
        waddHys = new JCheckBoxMenuItem("Hydrogens", true);
        waddLps = new JCheckBoxMenuItem("Lone Pairs", false);

// ---- color type menu ----------
        JMenu colorMenu = new JMenu("Color Type");
        colorMenu.getPopupMenu().setLightWeightPopupEnabled(false);

        // The color type labels go through the same space-free, case-insensitive match in
        // setColorTypeValues, e.g. "CPK" matches "cpk".
        String[] lct = {"Constant", "CPK"};
        ligandColorTypes = new ArrayList();
        JMenu cligandMenu = guiFactory.getRadioButtonMenu(
                "Ligand", lct, ligandColorTypes, colorTypeActionListener);

        // Multi-word labels are compared without their spaces, so "Secondary Structure" matches
        // "SecondaryStructure" and "B-factor" matches only "b-factor" with its hyphen.
        String[] pct = {"Constant", "CPK", "Residue", "Chain", "Secondary Structure", 
                            "Rainbow", "B-factor"};
        proteinColorTypes = new ArrayList();
        JMenu cproteinMenu = guiFactory.getRadioButtonMenu(
                "MacroMolecule", pct, proteinColorTypes, colorTypeActionListener);

        String[] wct = {"Constant", "CPK"};
        waterColorTypes = new ArrayList();
        JMenu cwaterMenu = guiFactory.getRadioButtonMenu(
                "Water", wct, waterColorTypes, colorTypeActionListener);

        String[] ict = {"Constant", "CPK"};
        ionColorTypes = new ArrayList();
        JMenu cionMenu = guiFactory.getRadioButtonMenu(
                "Ion", ict,ionColorTypes, colorTypeActionListener);
                             
        // "Electrostatic Potential" is compared with the scene's surface color type as
        // "ElectrostaticPotential", and "Atom Type" as "AtomType".
        String[] surfct = {"Constant", "Atom Type", "Residue Type", "Chain Type", 
                "Electrostatic Potential", "Secondary Structure Type","Rainbow", "B-factor"};
        surfaceColorTypes = new ArrayList();
        JMenu csurfaceMenu = guiFactory.getRadioButtonMenu(
                "Surface",surfct, surfaceColorTypes, colorTypeActionListener);
                
        String[] secct = {"Constant", "Residue", "Chain", "Secondary Structure",
                "Rainbow",  "B-factor"};
        secondaryColorTypes = new ArrayList();
        JMenu csecondaryMenu = guiFactory.getRadioButtonMenu(
                "Secondary Structure", secct, secondaryColorTypes, colorTypeActionListener);

// ---- label color menu ----------
        JMenu clabelMenu = new JMenu("Labels");
        // Two different submenus are both titled "Labels". This one, under Color Type, holds the
        // three color pickers. labelMenu, under Draw Type, holds the plane, size, background and
        // border settings.
        clabelMenu.getPopupMenu().setLightWeightPopupEnabled(false);
// ---- label menu ----------
        JMenu labelMenu = new JMenu("Labels");
        labelMenu.getPopupMenu().setLightWeightPopupEnabled(false);


        // The command "Label.Draw2D" is also the property key: labelTypeActionListener sends the
        // action command with the check state as value, e.g. "Label.Draw2D" with "false" once it
        // is unchecked.
        l2dMenuItem = new JCheckBoxMenuItem("Draw in plane");
        l2dMenuItem.setActionCommand("Label.Draw2D");
        l2dMenuItem.setState(true);

        // The size radios send their command as the value of "Label.Size". Medium starts selected.
        JRadioButtonMenuItem smallMenuItem 
                = new JRadioButtonMenuItem("Small");
        smallMenuItem.setActionCommand("Small");
        
        JRadioButtonMenuItem medMenuItem
                = new JRadioButtonMenuItem("Medium");
        medMenuItem.setActionCommand("Medium");
        medMenuItem.setSelected(true);
       
        JRadioButtonMenuItem largeMenuItem 
                = new JRadioButtonMenuItem("Large");
        largeMenuItem.setActionCommand("Large");
        
        
        // Both start checked; their commands "Label.Background" and "Label.Border" serve as
        // property keys in the same way as "Label.Draw2D".
        labelBackground = new JCheckBoxMenuItem("Background", true);
        labelBackground.setActionCommand("Label.Background");
        labelBorder = new JCheckBoxMenuItem("Border", true);
        labelBorder.setActionCommand("Label.Border");
        
        labelBackgroundColor = new JMenuItem("Background...");
        labelBackgroundColor.setActionCommand("Label.BackgroundColor");
        // These three color items are given this class as listener here, not in the block of
        // addActionListener calls at the end of the constructor.
        labelBackgroundColor.addActionListener(this);
       
        labelForegroundColor = new JMenuItem("Foreground...");
        labelForegroundColor.setActionCommand("Label.ForegroundColor");
        labelForegroundColor.addActionListener(this);
        
        labelBorderColor = new JMenuItem("Border...");
        labelBorderColor.setActionCommand("Label.BorderColor");
        labelBorderColor.addActionListener(this);
        

        //quality menu
        JMenu qualityMenu = new JMenu("Quality");
        qualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        
        // Quality radios send "High", "Medium" or "Low" as the value of the "Quality" event.
        // setQuality selects them back from the same strings.
        highMenuItem = new JRadioButtonMenuItem("High");
        highMenuItem.setActionCommand("High");
        
        mediumMenuItem = new JRadioButtonMenuItem("Medium");
        mediumMenuItem.setSelected(true);
        mediumMenuItem.setActionCommand("Medium");
        
        lowMenuItem = new JRadioButtonMenuItem("Low");
        lowMenuItem.setActionCommand("Low");
        
       
        labelsOnSelection = new JCheckBoxMenuItem("Labels on selection", false); 
        

        // Depth cue and antialias menu items
        depthcue  = new JCheckBoxMenuItem("Depth cue", false);
        depthcue.setActionCommand("Depthcue");
        // Anti-aliasing is set through graphicScene.setAntialias directly, not through
        // processEvent.
        antialias  = new JCheckBoxMenuItem("Anti-alias", false);
       
        optionsMenuItem = new JMenuItem("Options...");
        optionsMenuItem.setActionCommand("Options");
        optionsMenuItem.setMnemonic(KeyEvent.VK_P);
 
// ----- Animation  -----
        JMenu animationMenu = new JMenu("Animation");
        animationMenu.getPopupMenu().setLightWeightPopupEnabled(false);

        // The demo items call startAnimation and stopAnimation on the scene's event handler.
        JMenuItem demo
                = new JMenuItem("Play Demo");
        demo.setActionCommand("AnimationDemo");
        
        JMenuItem stopDemo
                = new JMenuItem("Stop Demo");
        stopDemo.setActionCommand("StopAnimationDemo");

        // Off at start; its listener passes the check state to idleRotation.
        idleRotation = new JCheckBoxMenuItem("Auto Rotation", false);
        
       //------- Cells menu
        JMenu cellsMenu = new JMenu("Layout");
        cellsMenu.setMnemonic(KeyEvent.VK_L);
        cellsMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        
        
        // Each layout text is both label and command. cellActionListener forwards the command as
        // the value of "Layout", so renaming a label also changes the value that the scene
        // receives.
        String addrtext = "Add row";
        JMenuItem addrow = new JMenuItem(addrtext);
        addrow.setActionCommand(addrtext);
        
        String addctext = "Add column";
        JMenuItem addcol = new JMenuItem(addctext);
        addcol.setActionCommand(addctext);
        
        String delrtext = "Delete row";
        JMenuItem delrow = new JMenuItem(delrtext);
        delrow.setActionCommand(delrtext);
        
        String delctext = "Delete column";
        JMenuItem delcol = new JMenuItem(delctext);
        delcol.setActionCommand(delctext);
        
        
        // This local checkbox is captured by synchronousActionListener, which reads its state on
        // each click.
        JCheckBoxMenuItem synchronous = new JCheckBoxMenuItem("Synchronous mode", false);
        synchronous.setActionCommand("SynchronousMode");   
        
        JMenuItem resetAll = new JMenuItem("Reset view in all cells");
        resetAll.setActionCommand("ResetAll"); 
        
        // The Help items get no listeners in the constructor. setHelpMenu adds them, depending on
        // whether the host is an applet or a frame.
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        helpMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        contents = new JMenuItem("Contents");
        licenses = new JMenuItem("Licenses...");
        aboutjvm = new JMenuItem("About MarvinSpace");


        // Grouping keeps exactly one label size selected. The quality group below does the same
        // for its three radios.
        ButtonGroup labelsizebg = new ButtonGroup();
        labelsizebg.add(smallMenuItem);
        labelsizebg.add(medMenuItem);
        labelsizebg.add(largeMenuItem);      
   
        ButtonGroup qualitybg = new ButtonGroup();
        qualitybg.add(highMenuItem );
        qualitybg.add(mediumMenuItem );
        qualitybg.add(lowMenuItem );

///////////////MENUBAR
        add(fileMenu);
        fileMenu.add(newMenuItem);
        fileMenu.add(openMenuItem); 
        fileMenu.add(openPDBMenuItem); 
        fileMenu.add(openPropertyMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(saveImageMenuItem);
        fileMenu.add(exportImageMenuItem);
          
        fileMenu.addSeparator();
       
        fileMenu.add(logCreate);
        fileMenu.add(logSaveView);
        fileMenu.add(logClose);
        fileMenu.add(logOpen);
        fileMenu.addSeparator();
        fileMenu.add(exitMenuItem);


        add(editMenu);
        editMenu.add(copyMenuItem);
        editMenu.add(cutMenuItem);
        editMenu.add(pasteMenuItem);
        editMenu.addSeparator();
        editMenu.add(sketchMenuItem);

        add(displayMenu);
  
        displayMenu.add(modeMenu);
        modeMenu.add(ligandMenu);
        // The toggles are added after the radio items that getRadioButtonMenu created, so they
        // appear at the bottom of each submenu.
        ligandMenu.add(addHys);
        ligandMenu.add(addLps);
        modeMenu.add(proteinMenu);
        proteinMenu.add(praddHys);
        proteinMenu.add(praddLps);
        modeMenu.add(waterMenu);
        waterMenu.add(waddHys);
        waterMenu.add(waddLps);
        modeMenu.add(ionMenu);
        modeMenu.add(phpMenu);
        modeMenu.add(phaMenu);
        modeMenu.add(sdtMenu);
        modeMenu.add(secondaryMenu);
    
        // The label style submenu sits inside Draw Type, not inside the Show menu's Labels
        // submenu.
        modeMenu.add(labelMenu); 
        labelMenu.add(l2dMenuItem);
        labelMenu.addSeparator();
        labelMenu.add(smallMenuItem);
        labelMenu.add(medMenuItem);
        labelMenu.add(largeMenuItem);
        labelMenu.addSeparator();
        labelMenu.add(labelBackground);
        labelMenu.add(labelBorder);
   
        displayMenu.add(colorMenu); 
        colorMenu.add(cligandMenu);
        colorMenu.add(cproteinMenu);
        colorMenu.add(cwaterMenu);
        colorMenu.add(cionMenu);
        colorMenu.add(csurfaceMenu);
        colorMenu.add(csecondaryMenu);
        colorMenu.add(clabelMenu);
        clabelMenu.add(labelBackgroundColor);        
        clabelMenu.add(labelForegroundColor);
        clabelMenu.add(labelBorderColor);         
        
        
        displayMenu.add(qualityMenu);
        qualityMenu.add(highMenuItem);
        qualityMenu.add(mediumMenuItem);
        qualityMenu.add(lowMenuItem);
        
       
        displayMenu.addSeparator();
        // Depth cue and anti-alias are direct Display toggles. Both are routed to this class's
        // actionPerformed.
        displayMenu.add(depthcue);
        displayMenu.add(antialias);
        
        displayMenu.addSeparator();
        displayMenu.add(optionsMenuItem);
        
        add(showMenu);
        showMenu.add(labelsMenu);
        labelsMenu.add(atomsMI);
        labelsMenu.add(residuesMI);
        labelsMenu.add(moleculesMI);
        labelsMenu.add(secondaryMI);
        
        showMenu.add(surfaceMenu);
        surfaceMenu.add(showConnolly); 
        surfaceMenu.add(showVDW);
        surfaceMenu.add(showSAS);
        surfaceMenu.addSeparator();
        surfaceMenu.add(showGauss);
        showMenu.add(ssMenuItem);
        showMenu.add(labelsOnSelection); 
        showMenu.add(coordinateSystem);
        
        add(animationMenu);
        animationMenu.add(demo);
        animationMenu.add(stopDemo);
        animationMenu.add(idleRotation);
// ----- Cells menu
        add(cellsMenu);
        cellsMenu.add(addrow);
        cellsMenu.add(addcol);
        cellsMenu.add(delrow);
        cellsMenu.add(delcol);
        cellsMenu.add(resetAll);
        cellsMenu.addSeparator();
        cellsMenu.add(synchronous);
      
        add(helpMenu);
        helpMenu.add(contents);
        helpMenu.add(licenses);
        helpMenu.add(aboutjvm);


// ----------  Actionlisteners
        newMenuItem.addActionListener(this);
        openMenuItem.addActionListener(this);
        openPDBMenuItem.addActionListener(this);
        openPropertyMenuItem.addActionListener(this);
        saveImageMenuItem.addActionListener(this);
        exportImageMenuItem.addActionListener(this);

        loadSMenuItem.addActionListener(this);
        
        logCreate.addActionListener(this);
        logClose.addActionListener(this);
        logOpen.addActionListener(this);
        logSaveView.addActionListener(this);
        
        closeMenuItem.addActionListener(this);
        exitMenuItem.addActionListener(this); 

        optionsMenuItem.addActionListener(this);
          
        antialias.addActionListener(this);
        depthcue.addActionListener(this);
               
        // Multi-selection lets the Open and Add handlers read several files in one pass,
        // optionally one cell per file.
        openMoleculesFC = new JFileChooser();        
        openMoleculesFC.setMultiSelectionEnabled(true);

        openPropertiesFC = new JFileChooser();
        saveImegeFC = new JFileChooser();
        savePDBFC = new JFileChooser();

        // addChoosableFileFilter also makes the added filter current. Because the all-structure
        // filter is added last, it is the one selected when the chooser first opens.
        MolFileFilter mff1 = new MolFileFilter("ALL_STRUCTURE_FILES");
        MolFileFilter mff2 = new MolFileFilter("mol");
        MolFileFilter mff3 = new MolFileFilter("cube");
        MolFileFilter mff4 = new MolFileFilter("pdb");
        openMoleculesFC.addChoosableFileFilter(mff2);
        openMoleculesFC.addChoosableFileFilter(mff3);
        openMoleculesFC.addChoosableFileFilter(mff4);
        openMoleculesFC.addChoosableFileFilter(mff1);

        openPropertiesFC.addChoosableFileFilter(mff3);
        // The Charmm grid filter compares lowercased names with ".phi80", so "grid.PHI80" is
        // listed.
        addFileFilter(openPropertiesFC, ".phi80", "Charmm Grid Files (*.phi80)");

        // Each setFileFilter replaces the current filter, so png, set last, is active when the
        // save chooser opens. saveImageMenuItemActionPerformed takes the output format from
        // whichever ImageFilter is current.
        saveImegeFC.setFileFilter(new ImageFilter("jpg"));
        saveImegeFC.setFileFilter(new ImageFilter("bmp"));
        saveImegeFC.setFileFilter(new ImageFilter("png"));
        savePDBFC.addChoosableFileFilter(mff4);

        // One listener serves the three hydrogen toggles and picks the property key by source. The
        // value is the check state as a string, e.g. "MacroMolecule.Hydrogens" with "true". The
        // refresh runs even for a source that matched none of the branches.
        final ActionListener addHydrogensActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                if (evt.getSource() == addHys) {
                    graphicScene.processEvent("Ligand.Hydrogens", "" + addHys.getState());
                } else if (evt.getSource() == praddHys) {
                    graphicScene.processEvent("MacroMolecule.Hydrogens", "" + praddHys.getState());
                } else if (evt.getSource() == waddHys) {
                    graphicScene.processEvent("Water.Hydrogens", "" + waddHys.getState());
                }
                graphicScene.refresh();
            }
        };
        
        // Mirrors the hydrogen listener for lone pairs, with keys of the form "<type>.LonePairs".
        final ActionListener addLonePairsActionListener 
                = new ActionListener() {
                    
            public void actionPerformed(ActionEvent evt) {
                if (evt.getSource() == addLps) {
                    graphicScene.processEvent("Ligand.LonePairs", "" + addLps.getState());
                } else if (evt.getSource() == praddLps) {
                    graphicScene.processEvent("MacroMolecule.LonePairs", "" + praddLps.getState());
                } else if (evt.getSource() == waddLps) {
                    graphicScene.processEvent("Water.LonePairs", "" + waddLps.getState());
                }
                graphicScene.refresh();
            }
        };

        // Selection labels are switched on the event handler directly; no refresh is requested
        // here.
        final ActionListener labelsOnSelectionActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                graphicScene.getEventHandler().setShowLabelsOnSelection(labelsOnSelection.getState());
            }
        };
        
        // Like the selection labels, the coordinate system goes straight to the event handler,
        // without processEvent or refresh.
        final ActionListener coordinateSystemActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                graphicScene.getEventHandler().showCoordinateSystem(coordinateSystem.getState());
            }
        };

        // The event's action command is used as the property key, so each item must keep its
        // "Label.*" command. A source that is none of the three still triggers a refresh.
        final ActionListener labelTypeActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {                
                
                if (evt.getSource() == l2dMenuItem) {
                    graphicScene.processEvent(evt.getActionCommand(), "" + l2dMenuItem.getState());
                } else if (evt.getSource() == labelBackground) {
                    graphicScene.processEvent(evt.getActionCommand(), "" + labelBackground.getState());
                } else if (evt.getSource() == labelBorder) {
                    graphicScene.processEvent(evt.getActionCommand(), "" +labelBorder.getState());
                }
                graphicScene.refresh();
            }
        };       

        // The label size comes from the command of the clicked radio, e.g. "Large" for the Large
        // item.
        ActionListener labelSizeActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                graphicScene.processEvent("Label.Size", evt.getActionCommand());
                graphicScene.refresh();
            }
        };

        // Shared by the five Show > Labels items; each passes its own command to createLabels.
        ActionListener labelsActionListener = new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                graphicScene.getEventHandler().createLabels(e.getActionCommand());
                graphicScene.refresh();
            }
        };
       
        // The quality items and the label size items both use the command "Medium". They are told
        // apart because each group has its own listener and its own event key.
        ActionListener qualityActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                graphicScene.processEvent("Quality", evt.getActionCommand());
                graphicScene.refresh();

            }
        };


        ActionListener cellActionListener = new ActionListener() {            
            public void actionPerformed(ActionEvent evt) {
                graphicScene.processEvent("Layout", evt.getActionCommand());
                graphicScene.refresh(); 
            }
        }; 
        
          // Only the mode flag is sent, as "true" or "false"; no refresh is requested.
          ActionListener synchronousActionListener = new ActionListener() {            
            public void actionPerformed(ActionEvent evt) {
                graphicScene.processEvent("SynchronousMode", "" +synchronous.getState());
            }
        }; 

           // The reset and refresh are queued with invokeLater, so they run after the menu event
           // has finished processing.
           ActionListener resetAllActionListener = new ActionListener() {            
            public void actionPerformed(ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {                    
                    public void run() {
                        graphicScene.resetAll();
                        graphicScene.refresh();
                    }
                });                       
            }
        }; 
        
        
        
        // Sends the surface type, e.g. "Connolly", as the value of "ShowSurface", then refreshes.
        final ActionListener showSurfaceActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                graphicScene.processEvent("ShowSurface", evt.getActionCommand());
                graphicScene.refresh();
            }
        };
        
        // Reads "SecondaryStructure.DrawType" at click time, so the secondary structure appears in
        // whatever draw type was last chosen under Draw Type.
        final ActionListener showSecondaryActionListener 
                = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                String type = graphicScene.getDrawProperty("SecondaryStructure.DrawType");
                graphicScene.processEvent("ShowSecondaryStructure", type);
                graphicScene.refresh();
            }
        };


        copyMenuItem.addActionListener(this);
        cutMenuItem.addActionListener(this);
        pasteMenuItem.addActionListener(this);
        sketchMenuItem.addActionListener(this);
        
        // The remaining items get the specialised listeners built above; each listener is shared
        // by every item of its group.
        ssMenuItem.addActionListener(showSecondaryActionListener);
        
        labelsOnSelection.addActionListener(labelsOnSelectionActionListener);
        coordinateSystem.addActionListener(coordinateSystemActionListener);
        
        addHys.addActionListener(addHydrogensActionListener);
        praddHys.addActionListener(addHydrogensActionListener);
        waddHys.addActionListener(addHydrogensActionListener);
        
        addLps.addActionListener(addLonePairsActionListener);
        praddLps.addActionListener(addLonePairsActionListener);
        waddLps.addActionListener(addLonePairsActionListener);
        
        smallMenuItem.addActionListener(labelSizeActionListener);
        medMenuItem.addActionListener(labelSizeActionListener);
        largeMenuItem.addActionListener(labelSizeActionListener);
       
        l2dMenuItem.addActionListener(labelTypeActionListener);
        labelBackground.addActionListener(labelTypeActionListener);
        labelBorder.addActionListener(labelTypeActionListener);
         
        
        highMenuItem.addActionListener(qualityActionListener);
        mediumMenuItem.addActionListener(qualityActionListener);
        lowMenuItem.addActionListener(qualityActionListener);
        
        depthcue.addActionListener(this);
        
        addrow.addActionListener(cellActionListener);
        addcol.addActionListener(cellActionListener);
        delrow.addActionListener(cellActionListener);
        delcol.addActionListener(cellActionListener);
        
        synchronous.addActionListener(synchronousActionListener);
        resetAll.addActionListener(resetAllActionListener);
        
        showVDW.addActionListener(showSurfaceActionListener);
        showSAS.addActionListener(showSurfaceActionListener);
        showGauss.addActionListener(showSurfaceActionListener);
        showConnolly.addActionListener(showSurfaceActionListener);
                
        atomsMI.addActionListener(labelsActionListener);
        bondsMI.addActionListener(labelsActionListener);
        residuesMI.addActionListener(labelsActionListener);
        moleculesMI.addActionListener(labelsActionListener);
        secondaryMI.addActionListener(labelsActionListener);
        
        // Play and Stop Demo call startAnimation and stopAnimation on the scene's event handler;
        // no refresh is requested here.
        demo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //Start Slideshow
                graphicScene.getEventHandler().startAnimation();
            }
        });
        
        stopDemo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                //Stop Slideshow
                graphicScene.getEventHandler().stopAnimation();
            }
        });
        
        // Passes the Auto Rotation check state to idleRotation each time the item is clicked.
        idleRotation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                graphicScene.getEventHandler().idleRotation(idleRotation.getState());
            }
        });  
        

    

    }
    
    /**
     * Adds a chooser filter matched only by file name suffix. Directories are always accepted so
     * the user can still browse, and null is rejected. The name is lowercased before the test, so
     * ext should be given in lower case with its dot, e.g. ".phi80".
     */
    private void addFileFilter(JFileChooser chooser, final String ext, final String desc) {
        chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter() {

            public boolean accept(File f) {
                if (f == null) {
                    return false;
                }
                if (f.isDirectory()) {
                    return true;
                }
                String fileName = f.getName().toLowerCase();
                if (fileName.endsWith(ext)) {
                    return true;
                }
                return false;
            }

            public String getDescription() {
                return desc;
            }
        });
    }

    /**
     * Set an applet to be the parent for the help window.
     * @param applet the parent applet
     */
    public void setHelpMenu(final JApplet applet) {
        // Each call adds another listener to the three Help items, so call one overload once per
        // menu bar.
        contents.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                String s = "help/space/space-index.html";
                try {                    
                    // The help page is resolved against the applet's code base, e.g. a base ending
                    // in "/marvin/" gives ".../marvin/help/space/space-index.html". The "_blank"
                    // target asks the browser for a new window. Failures are only printed.
                    URL url = new URL(applet.getCodeBase(), s);
                    applet.getAppletContext().showDocument(url, "_blank");
                } catch (Exception e) {                               
                    e.printStackTrace();
                }
            }
        });
        
        // The license manager dialog is created with the applet as its parent and shown at once.
        licenses.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
              JDialog d = beldetia.license.LicenseManagerGUI.createDialog(applet);
              d.setVisible(true);
            }
        });
        
  aboutjvm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    // About does nothing unless the applet implements ParentPanelIface, because
                    // createAboutDialog reads the program name and version from that interface.
                    if(!(applet instanceof ParentPanelIface)) return;
                    createAboutDialog((ParentPanelIface)applet);                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });      
    }
   
    /**
     * Fills an AboutDialogImpl from the panel's program name and version plus the GL information,
     * with the nearest enclosing Window as its parent.
     */
    private void createAboutDialog(ParentPanelIface ppi){
        AboutDialogImpl ajvm = new AboutDialogImpl();
        Component parent = (Component)ppi; 
        // Walks up the component tree to the first Window. If none is found, parent ends as null
        // and the cast below passes null on.
        while(parent != null && !(parent instanceof Window))
            parent = parent.getParent(); 
        ajvm.setParent((Window)parent);
        ajvm.setProgramName(ppi.getProgName());
        ajvm.setVersion(ppi.getVersion());
        // The graphics text is the scene's static GL information line, a newline, then the
        // installer's JOGL version string.
        ajvm.setGraphicsData(GraphicScene.GLInfo +"\n"+ MSpaceInstaller.joglVersion);  
        ajvm.show(); 
    }
    /**
     * Set an application to be the parent for the help window.
     * @param frame the parent application
     */
    public void setHelpMenu(final JFrame frame) {
        // Frame counterpart of the applet overload: help is loaded from the class path and shown
        // in a MarvinSpaceHelp window instead of a browser.
        contents.addActionListener(new ActionListener() {
           
            public void actionPerformed(ActionEvent evt) {
                // Contents does nothing unless the frame implements ParentPanelIface. The frame is
                // handed to the help window through the "setPPanel" callback.
                if(!(frame instanceof ParentPanelIface)) return;
                String s = "help/space/space-index.html";
                try {
                    // The leading slash makes the resource path absolute on the class path.
                    // getResource returns null when the page is missing, and that null is passed
                    // on to "showURL".
                    URL url =  getClass().getResource( "/" + s);
                    MarvinSpaceHelp win = new MarvinSpaceHelp();
                    win.callback("setTitle", "MarvinSpace Help");
                    win.callback("setPPanel", frame);
                    win.callback("showURL", url);
                } catch (Exception e) {                               
                    e.printStackTrace();
                }
            }
        });
       
        licenses.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
              JDialog d = beldetia.license.LicenseManagerGUI.createDialog(frame);
              d.setVisible(true);
            }
        });
        
        aboutjvm.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    if(!(frame instanceof ParentPanelIface)) return;
                    createAboutDialog((ParentPanelIface)frame);                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });      
    }

    
    /**
     * The draw and color type items set the property of their component type on the whole scene.
     */
    private void createActionListeners() {
        drawTypeActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                String type = null;
                // The lists are tested in order, and the first list that contains the source
                // decides the component type. For example, a click on a Mesh item in the Surface
                // submenu sends "Surface.DrawType" with that item's command.
                if (ligandDrawTypes.contains(source)) type = "Ligand";
                else if (proteinDrawTypes.contains(source)) type = "MacroMolecule";
                else if (waterDrawTypes.contains(source)) type = "Water";
                else if (ionDrawTypes.contains(source)) type = "Ion";
                else if (phpDrawTypes.contains(source)) type = "PharmacophorePoint";
                else if (phaDrawTypes.contains(source)) type = "PharmacophoreArrow";
                else if (surfaceDrawTypes.contains(source)) type = "Surface";
                else if (secondaryDrawTypes.contains(source)) type = "SecondaryStructure";
                // A source found in none of the lists sends nothing and does not refresh.
                if (type != null) {
                    graphicScene.processEvent(type + ".DrawType", e.getActionCommand());
                    graphicScene.refresh();
                }
            }
        };
        colorTypeActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                String type = null;
                // The same first-match rule as for draw types, over the six color lists. There are
                // no pharmacophore color lists, so no "Pharmacophore*.ColorType" event can come
                // from here.
                if (ligandColorTypes.contains(source)) type = "Ligand";
                else if (proteinColorTypes.contains(source)) type = "MacroMolecule";
                else if (waterColorTypes.contains(source)) type = "Water";
                else if (ionColorTypes.contains(source)) type = "Ion";
                else if (surfaceColorTypes.contains(source)) type = "Surface";
                else if (secondaryColorTypes.contains(source)) type = "SecondaryStructure";
                if (type != null) {
                    graphicScene.processEvent(type + ".ColorType", e.getActionCommand());
                    graphicScene.refresh();
                }
            }
        };
    }

    /**
     * The state goes to graphicScene.setAntialias directly; this handler requests no refresh.
     */
    private void antialiasActionPerformed() {
       graphicScene.setAntialias(antialias.getState());
    }

    
    /**
     * Sends "true" or "false" under the key "Depthcue", the same key that setDepthCue reads back.
     */
    private void depthcueActionPerformed() {
        graphicScene.processEvent("Depthcue", "" + depthcue.getState());
    }

        
   
    /**
     * Returns the index of the chosen option: 0 for "No", 1 for "Close components", and
     * JOptionPane.CLOSED_OPTION (-1) if the dialog is closed without a choice.
     */
    private int showCloseConfirmDialog() {
        return JOptionPane.showOptionDialog(graphicScene,
                confirmText,
                closeTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                confirmOptions, confirmOptions[1]);
    }
    
    /**
     * Returns 0 for "No", 1 for "Yes", or -1 when the dialog is closed. Callers treat every value
     * except 0 as yes.
     */
    private int showToEmptyDialog() {
        return JOptionPane.showOptionDialog(graphicScene,
                toEmptyCell,
                toEmptyCellTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                toEmptyCellOptions, toEmptyCellOptions[1]);
    }
    
    /**
     * Builds the loading error text from openMoleculesFC's selected file, e.g. "Cannot load
     * /data/a.mol".
     */
    private String getLoadingErrorMessage(){
        return "Cannot load "+openMoleculesFC.getSelectedFile().getAbsolutePath();
    }
    
    /**
     * Handles File > Open: it can clear the scene before loading the chosen files, and it resets
     * all cells afterwards.
     */
    private void newMenuItemActionPerformed() {
                    
        // showOpenDialog blocks until the chooser closes. The wait cursor is set only after that,
        // so it does not show while the user is picking files.
        int returnVal = openMoleculesFC.showOpenDialog(graphicScene);
        graphicScene.setCursor(Cursor.getPredefinedCursor(
                        Cursor.WAIT_CURSOR));
       
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            final File[] files = openMoleculesFC.getSelectedFiles();
            if(files == null) return;
            // The reads are queued with invokeLater. As a result the cursor reset at the end of
            // this method runs before the queued loading starts.
            SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               try {
                  // The close-components question is asked only when the scene already holds
                  // something; with an empty scene the files are loaded straight away.
                  if (graphicScene.getGraphicComponentCount() > 0) {                    
                        // Option index 1 is "Close components"; only that choice removes all
                        // components and shrinks the scene to one cell
                        // with cell 0 active.
                        if(showCloseConfirmDialog() == 1){
                            graphicScene.removeAllComponents();
                            graphicScene.setSceneSize(1, 1);
                            graphicScene.setActiveCell(0);
                        }
                   }
                   // The empty-cell question is asked once, when the second file is reached. For
                   // example, with three files and "Yes", the first file loads into the current
                   // cell and the second and third each get a new cell. With "No", all three load
                   // into the current cell. Closing the dialog (-1) counts as yes.
                   boolean multicell = false;
                    for (int i = 0; i < files.length; i++) {                       
                       if(i == 1){
                           multicell = showToEmptyDialog() != 0;
                       }
                       if (multicell) {
                           graphicScene.createNewCell();
                       }
                       // Each file is read by absolute path into whichever cell is active, which
                       // is the newly created cell when multicell is set.
                       eventHandler.readMoleculeFile(files[i].getAbsolutePath());
                    }
                    // resetAll runs only after the whole loop completes, so the view of every cell
                    // is reset once at the end.
                    graphicScene.resetAll();
                } catch (Throwable e) {
                    // Any Throwable, Errors included, ends the loop. Files after the failing one
                    // are not read, and resetAll is skipped.
                    graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    eventHandler.handleMyErrors(e,getLoadingErrorMessage());
                }
            }}); 
                    
        }
        graphicScene.setCursor(Cursor.getPredefinedCursor(
                        Cursor.DEFAULT_CURSOR));
    }

    /**
     * Handles File > Add: like Open, except that existing components are kept without asking and
     * only resetView is called at the end, not resetAll.
     */
    private void openMenuItemActionPerformed() {
                    
        int returnVal = openMoleculesFC.showOpenDialog(graphicScene);
        graphicScene.setCursor(Cursor.getPredefinedCursor(
                        Cursor.WAIT_CURSOR));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            final File[] files = openMoleculesFC.getSelectedFiles();
            if(files == null) return;
            SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    boolean multicell = false;
                    for (int i = 0; i < files.length; i++) {
                       if(i == 1){
                           multicell = showToEmptyDialog() != 0;
                       }
                       if (multicell) {
                           graphicScene.createNewCell();
                       }
                       eventHandler.readMoleculeFile(files[i].getAbsolutePath());
                    }                    
                    graphicScene.resetView();                    
                } catch (Throwable e) {
                    graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    eventHandler.handleMyErrors(e,getLoadingErrorMessage());
                }
            }}); 
                    
        }
        graphicScene.setCursor(Cursor.getPredefinedCursor(
                        Cursor.DEFAULT_CURSOR));
    }

    /**
     * pdbDialog is built once by createPDBDialog in the constructor and reused on every show.
     */
    private void openPDBActionPerformed() {
        pdbDialog.setVisible(true);
    }
    
   
    
    /**
     * The text field is shared by the Ok and "Save as..." handlers, which both read the PDB code
     * from it when clicked.
     */
    private void createPDBDialog() {
        //Set up the setDialog.
        pdbDialog = new MSpaceDialog(graphicScene, "Open from RCSB Protein Data Bank", true);
        final JTextField tf = new JTextField();
        tf.setPreferredSize(new Dimension(100, 30));
        JLabel pl = new JLabel("Enter PDB code: ");
        //Lay out the text controls and the labels.
        JPanel tfp = new JPanel();
        tfp.setLayout(new BoxLayout(tfp, BoxLayout.X_AXIS));
        tfp.add(Box.createHorizontalGlue());
        tfp.add(pl);
        tfp.add(Box.createRigidArea(new Dimension(20, 0)));
        tfp.add(tf);
        tfp.add(Box.createHorizontalGlue());
         
        //Create the Cancel button and
        //register ActionEvent handler.
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                //Close the setDialog.
                pdbDialog.setVisible(false);
            }
        });
        
        JButton setButton = new JButton("Ok");
        setButton.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                // Loads whatever code is typed, without checking it, then hides the dialog. Errors
                // are reported inside loadPDBFromRCSB, so the dialog closes even when loading
                // fails.
                String pdbId = tf.getText();
                if(pdbId != null)
                    loadPDBFromRCSB(pdbId);
                pdbDialog.setVisible(false);
            }
        });
        
        // "Save as..." both loads the entry into the scene and writes the downloaded PDB text to a
        // chosen file.
        JButton saveButton = new JButton("Save as...");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                String pdbId = tf.getText();
                if(pdbId==null)
                    return;
                // Proposes "<code>.pdb" as the file name, e.g. "1abc.pdb" for the code "1abc".
                savePDBFC.setSelectedFile(new File(pdbId+".pdb"));
                int returnVal = savePDBFC.showSaveDialog(graphicScene);
                File pdbFile = null;
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    pdbFile = savePDBFC.getSelectedFile();
                    // A null selection only produces a warning. The entry is still loaded below;
                    // only the save step is skipped.
                    if (pdbFile == null) {
                        eventHandler.handleMyErrors(
                                "PDB file could not be saved",
                                "Warning", JOptionPane.WARNING_MESSAGE);
                    }       
                    // The entry is loaded into the scene first. The file is then written from a
                    // second download, opened on its own connection.
                    loadPDBFromRCSB(pdbId);
                    if (pdbFile != null) {
                        try { // save file
                            // The save download uses the one-argument getRCSBLink, while
                            // loadPDBFromRCSB calls the two-argument form.
                            java.net.URLConnection conn =
                                    new java.net.URL(
                                    MSpaceEasy.getRCSBLink(pdbId)).openConnection();
                            InputStream is = conn.getInputStream();
                            is = new MonitorableInputStream(is, conn.getContentLength());
                            OutputStreamWriter fw
                                    = new OutputStreamWriter(
                                    new FileOutputStream(pdbFile.getPath()));
                            // Copies one read() value at a time through the writer until read()
                            // returns -1 at end of stream.
                            for (int b = is.read(); b != -1; b = is.read()) {
                                fw.write(b);
                            }
                            fw.close();
                        } catch (Exception e) {
                            eventHandler.handleMyErrors(e,
                                    "Error saving PDB file");
                        }
                    }
                    // The dialog is hidden only after an approved save. Cancelling the file
                    // chooser leaves the PDB dialog open.
                    pdbDialog.setVisible(false);
                }
               
            }
        });
        
        // Ok is the default button, so pressing Enter in the code field loads the entry.
        pdbDialog.getRootPane().setDefaultButton(setButton);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));
        buttonPane.add(setButton);
        buttonPane.add(cancelButton);
        buttonPane.add(saveButton);

        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(tfp);        
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(buttonPane);
        mainPanel.add(Box.createVerticalGlue());


        pdbDialog.setContentPane(mainPanel);
        pdbDialog.pack();
    }

    /**
     * Shows a connecting status, opens the molecule stream from the RCSB link, ends the status,
     * parses the stream as PDB, then resets the view and refreshes. Any Throwable is shown in an
     * error dialog using the exception's message.
     */
    private void loadPDBFromRCSB(String pdbId) {
        try {
            eventHandler.startOperation(
                    "Connecting to http://www.rcsb.org...");
            MolInputStream ms = MSpaceEasy.getMolInputStream(
                    MSpaceEasy.getRCSBLink(pdbId, true));
            // finishOperation is called once the stream has been obtained and before parsing, so
            // the status covers only the connection step.
            eventHandler.finishOperation();
            eventHandler.readPDB(ms);
            graphicScene.resetView();
            eventHandler.refresh();
        } catch (Throwable ex) {
            eventHandler.handleMyErrors(
                ex.getMessage(),
                "Error loading PDB file", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Only one property file can be chosen. Its reading is queued with invokeLater, and failures
     * are left to readPropertyFile.
     */
    private void openPropertyMenuItemActionPerformed() {
                    
        int returnVal = openPropertiesFC.showOpenDialog(graphicScene);
        java.io.File file = null;
       
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = openPropertiesFC.getSelectedFile();   
            if(file == null) return;
            final File dfile = file;
            SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                eventHandler.readPropertyFile(dfile.getPath());
            }}); 
                    
        }
    }
    
    /**
     * Saves the current view in the format of the save chooser's current ImageFilter, asking
     * before an existing file is replaced.
     */
    private void saveImageMenuItemActionPerformed() {
        int returnVal = saveImegeFC.showSaveDialog(graphicScene);
        graphicScene.setCursor(Cursor.getPredefinedCursor(
                        Cursor.WAIT_CURSOR));
        if (returnVal == JFileChooser.APPROVE_OPTION
                && saveImegeFC.getSelectedFile() != null) {
            String ext = "png";            
            
            
            // The format defaults to png and is taken from the current filter when that filter is
            // an ImageFilter, e.g. "jpg" when the JPG filter is selected.
            if(saveImegeFC.getFileFilter() instanceof ImageFilter)
                ext = ((ImageFilter)saveImegeFC.getFileFilter()).getExtension();                          

            // NO_OPTION means the user refused to overwrite, so the chooser opens again through a
            // recursive call and this call returns. YES_OPTION, and CANCEL_OPTION for a file that
            // does not exist yet, both go on to export.
            if(confirmOverwrite(saveImegeFC.getSelectedFile().getPath(), ext) 
                    == JOptionPane.NO_OPTION) {//if not overwriting, ask for another file
                   saveImageMenuItemActionPerformed();
                   return;
            }
            
            // Anti-aliasing is switched on and the scene refreshed before the export. Afterwards
            // it is set to false, whatever the Anti-alias menu item shows.
            graphicScene.setAntialias(true);
            graphicScene.refresh();
            
            eventHandler.exportImage(saveImegeFC.getSelectedFile().getPath(), ext);
            graphicScene.setAntialias(false);
           
        }
        graphicScene.setCursor(Cursor.getPredefinedCursor(
                    Cursor.DEFAULT_CURSOR));
    }

    /**
     * A chooser filter that accepts directories and files whose last extension equals ext,
     * ignoring case. It also reports ext so the save handlers know which format was chosen.
     */
    private class ImageFilter extends javax.swing.filechooser.FileFilter {

        /**
         * The "png" default is always replaced, because the only constructor assigns ext.
         */
        String ext = "png";

        ImageFilter(String ext) {
            this.ext = ext;
        }

        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            String extension = getExtension(f);
            if (extension != null) {
                return extension.equalsIgnoreCase(ext);
            }
            return false;
        }

        public String getExtension() {
            return ext;
        }

        /**
         * Returns the lowercased text after the last dot, or null when there is none. For example,
         * "a.b.PNG" gives "png", while ".png" (dot at index 0) and "x." (dot at the end) both give
         * null and are rejected by accept.
         */
        public String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }

        /**
         * The description is the uppercased extension plus " Image", e.g. "JPG Image".
         */
        public String getDescription() {
            return ext.toUpperCase() + " Image";
        }
    }
    
    /**
     * A new instance is made for each Export image command. The user picks a preset size, the
     * current scene size or a custom size, and on Ok a save chooser runs and an export with that
     * width and height is queued.
     */
    private class ExportImageDialog extends MSpaceDialog {
      
         // formatted text field to set image size

        JFormattedTextField wField;
        /**
         * The size fields start disabled and are enabled only while the Custom radio (s7) is
         * selected.
         */
        JFormattedTextField hField;
        JRadioButtonMenuItem s0;
        JRadioButtonMenuItem s1;
        JRadioButtonMenuItem s2;
        JRadioButtonMenuItem s3;
        JRadioButtonMenuItem s4;
        JRadioButtonMenuItem s5;
        JRadioButtonMenuItem s6;
        JRadioButtonMenuItem s7;
        
        /**
         * This chooser belongs to the dialog, so filter choices are not kept from one export to
         * the next.
         */
        JFileChooser fc = new JFileChooser();
        PropertyChangeListener pcl = null;
        ActionListener al = null;
        
        /**
         * Field initialisers run after the super constructor returns and before createGUI, so
         * width and height hold the scene's size when the text fields are filled.
         */
        int width = graphicScene.getWidth();
        int height = graphicScene.getHeight();
       
        
        ExportImageDialog(){
            super(graphicScene,"Export image",true);
            createGUI();
            
            // Each setFileFilter replaces the current filter, so png, set last, is active when the
            // chooser opens. If the current filter is not an ImageFilter, the export falls back to
            // tga.
            fc.setFileFilter(new ImageFilter("tga"));
            fc.setFileFilter(new ImageFilter("bmp"));
            fc.setFileFilter(new ImageFilter("jpg"));
            fc.setFileFilter(new ImageFilter("png"));
           
        }
          
        /**
         * Builds the listeners first, then the radios, the size fields and the layout. The
         * listeners need the fields at event time only.
         */
        private void createGUI(){
 // Property change listener for formatted text fields
            pcl = new PropertyChangeListener() {


                public void propertyChange(PropertyChangeEvent evt) {
                    // setEnabled fires an "enabled" property change, so this listener also runs
                    // when the fields are switched on or off. The guard keeps a disabled field
                    // from overwriting the preset size that the radio listener has just set.
                    if (!wField.isEnabled()) {
                        return;
                    }
                    // Both fields are read each time, so committing a width of 800 in Custom mode
                    // gives 800 by whatever the height field holds.
                    width = ((Number) wField.getValue()).intValue();
                    height = ((Number) hField.getValue()).intValue();
                }
            };

  // ActionListener
            al = new ActionListener() {


                public void actionPerformed(ActionEvent evt) {
                    Object s = evt.getSource();
                    // The fields are disabled first. Only the final else branch, the Custom radio,
                    // enables them again, and doing so makes the property listener copy their
                    // current values.
                    wField.setEnabled(false);
                    hField.setEnabled(false);
                    
                    if (s == s0) {//currentSize
                        width = graphicScene.getWidth();
                        height = graphicScene.getHeight();
                    } else if (s == s1) {//320

                        width = 320;
                        height = 240;
                    } else if (s == s2) {//640
                        width = 640;
                        height = 480;
                    } else if (s == s3) {//1024
                        width = 1024;
                        height = 768;
                    } else if (s == s4) {//1280
                        width = 1280;
                        height = 960;
                    } else if (s == s5) {//2000
                        width = 2000;
                        height = 1500;
                    } else if (s == s6) {//3200
                        width = 3200;
                        height = 2400;
                    } else {               
                        wField.setEnabled(true);
                        hField.setEnabled(true);// custom
                    }
                    
                  

                }
            };
            // "Current size" starts selected, which matches the width and height taken from the
            // scene when the dialog is created.
            s0 = new JRadioButtonMenuItem("Current size", true);
            s1 = new JRadioButtonMenuItem("320 x 240");
            s2 = new JRadioButtonMenuItem("640 x 480");
            s3 = new JRadioButtonMenuItem("1024 x 768");
            s4 = new JRadioButtonMenuItem("1280 x 960");
            s5 = new JRadioButtonMenuItem("2000 x 1500");
            s6 = new JRadioButtonMenuItem("3200 x 2400");
            s7 = new JRadioButtonMenuItem("Custom");          
                               
            
            s0.addActionListener(al);
            s1.addActionListener(al);
            s2.addActionListener(al);
            s3.addActionListener(al);
            s4.addActionListener(al);
            s5.addActionListener(al);
            s6.addActionListener(al);
            s7.addActionListener(al);
            // group the radio buttons
            ButtonGroup bg = new ButtonGroup();
            bg.add(s0);
            bg.add(s1);
            bg.add(s2);
            bg.add(s3);
            bg.add(s4);
            bg.add(s5);
            bg.add(s6);
            bg.add(s7);
            
            // create formatted text fiedls
            Dimension textFieldSize = new Dimension(40, 20);

            JLabel wLabel = new JLabel("Width (pixels)");
            wField = new JFormattedTextField();
            wField.setValue(new Integer(width));
            wField.setHorizontalAlignment(SwingConstants.RIGHT);
            wField.setMaximumSize(textFieldSize);
            wField.setPreferredSize(textFieldSize);
            wField.setEnabled(false);
            // Commits of the formatted fields, and enabled changes, are reported to pcl.
            wField.addPropertyChangeListener(pcl);
            JPanel wp = new JPanel();
            wp.setLayout(new BoxLayout(wp, BoxLayout.X_AXIS));
            wp.setAlignmentY(JLabel.TOP_ALIGNMENT);
            wp.add(Box.createRigidArea(new Dimension(20, 0)));
            wp.add(wLabel);
            wp.add(Box.createRigidArea(new Dimension(20, 0)));
            wp.add(wField);

            
            JLabel hLabel = new JLabel("Height (pixels)");
            hField = new JFormattedTextField();
            hField.setValue(new Integer(height));
            hField.setHorizontalAlignment(SwingConstants.RIGHT);
            hField.setMaximumSize(textFieldSize);
            hField.setPreferredSize(textFieldSize);
            hField.setEnabled(false);
            hField.addPropertyChangeListener(pcl);

            JPanel hp = new JPanel();
            hp.setLayout(new BoxLayout(hp, BoxLayout.X_AXIS));
            hp.setAlignmentY(JLabel.TOP_ALIGNMENT);
            hp.add(Box.createRigidArea(new Dimension(20, 0)));
            hp.add(hLabel);
            hp.add(Box.createRigidArea(new Dimension(20, 0)));
            hp.add(hField);
            // lay up the rcb-s vertically
            
            JPanel rYPanel = new JPanel();
            rYPanel.setLayout(new BoxLayout(rYPanel, BoxLayout.Y_AXIS));
            rYPanel.add(s0);
            rYPanel.add(s1);
            rYPanel.add(s2);
            rYPanel.add(s3);
            rYPanel.add(s4);
            rYPanel.add(s5);
            rYPanel.add(s6);
            rYPanel.add(s7);      
            rYPanel.setMinimumSize(new Dimension(160, 140));

            // lay up the rcb-s horizontally
            
            JPanel rXPanel = new JPanel();
            rXPanel.setLayout(new BoxLayout(rXPanel, BoxLayout.X_AXIS));
            rXPanel.add(Box.createHorizontalGlue());
            rXPanel.add(rYPanel);
            rXPanel.add(Box.createHorizontalGlue());

            // lay up the panels
            
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(Box.createVerticalGlue());
            panel.add(Box.createRigidArea(new Dimension(0, 10)));
            panel.add(rXPanel);
            panel.add(Box.createRigidArea(new Dimension(0, 5)));
            panel.add(wp);
            panel.add(Box.createRigidArea(new Dimension(0, 5)));
            panel.add(hp);
            panel.add(Box.createRigidArea(new Dimension(0, 10)));
            panel.add(createButtonPane());
            panel.add(Box.createRigidArea(new Dimension(0, 10)));
            panel.add(Box.createVerticalGlue());
            // The preferred size fixes the panel at 250 by 250 pixels before pack.
            panel.setPreferredSize(new Dimension(250, 250));
            getContentPane().add(panel);
            pack();            
        }
         /*
          * This method creates the lower part of the 
          * Export image dialog.
          */

        private JPanel createButtonPane() {
            //Create the Cancel button and
            //register ActionEvent handler.
            JButton cancelButton = new JButton("Cancel");
            // Cancel hides and disposes the dialog without exporting.
            cancelButton.addActionListener(new ActionListener() {


                public void actionPerformed(ActionEvent evt) {
                    //Close the setDialog.
                    setVisible(false);
                    dispose();
                }
            });

            JButton setButton = new JButton("Ok");
            setButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    //Close dialog and export the image
                    setVisible(false);
                    // Ok hides the dialog, runs the save chooser and queues the export, then
                    // disposes the dialog. The queued runnable reads width and height from this
                    // instance when it runs, after disposal.
                    exportImageMenuItemActionPerformed();
                    dispose();
                }
            });
            setButton.setActionCommand("Ok");

            getRootPane().setDefaultButton(setButton);
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
            buttonPane.add(Box.createHorizontalGlue());
            buttonPane.add(setButton);
            buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
            buttonPane.add(cancelButton);
            buttonPane.add(Box.createHorizontalGlue());
            return buttonPane;
        }
        
        private void exportImageMenuItemActionPerformed() {
            int returnVal = fc.showSaveDialog(graphicScene);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                if (fc.getSelectedFile() == null) {
                    return;
                }
                // tga is the fallback format used when the current chooser filter is not an
                // ImageFilter.
                String ext = "tga";
                if (fc.getFileFilter() instanceof ImageFilter) {
                    ext = ((ImageFilter) fc.getFileFilter()).getExtension();
                }
                // Declining to overwrite reopens the chooser through recursion; accepting, or
                // choosing a new file, continues to the export.
                if (confirmOverwrite(fc.getSelectedFile().getPath(), ext)
                        == JOptionPane.NO_OPTION) {//if not overwriting, ask for another file
                    exportImageMenuItemActionPerformed();
                    return;
                }
                final String extension = ext;
                // The export is queued with invokeLater. The extension is copied into a final
                // local so that the anonymous Runnable can capture it.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        eventHandler.exportImage(fc.getSelectedFile().getPath(),
                                width, height, extension);
                    }
                });
            }
        }        
    }
 
    private void loadSurfaceMenuItemActionPerformed() {
    }

    
    /**
     * Compares the exact commands set in the constructor. An unknown command does nothing.
     */
    private void logActionPerformed(ActionEvent e) {        
        if (e.getActionCommand().equals("LogCreate")) {
            eventHandler.startLog();
        } else if (e.getActionCommand().equals("LogClose")) {
            eventHandler.closeLog();
        } else if (e.getActionCommand().equals("LogOpen")) {
            eventHandler.processLog();
        }
        else if (e.getActionCommand().equals("LogSaveView")) {
            eventHandler.logCurrentView();
        }
    }

    /**
     * Option index 1 is "Close Components"; only that choice removes every component.
     */
    private void closeActionPerformed() {
      // The confirmation and the removal are queued with invokeLater, so they run after the menu
      // event has been handled.
      SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int n = JOptionPane.showOptionDialog(graphicScene,
                        closeText,
                        closeTitle,
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        closeOptions, closeOptions[1]);

                if (n == 1) {
                    graphicScene.removeAllComponents();
                    graphicScene.refresh();
                }
        }});           
    }


    /**
     * The default button is "Yes". Closing the dialog returns -1, which keeps the program running.
     */
    private void exitActionPerformed() {
        int n = JOptionPane.showOptionDialog(graphicScene,
                exitText,
                exitTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                exitOptions, exitOptions[1]);

        // Option index 1 is "Yes"; only that choice ends the
        // JVM.
        if (n == 1) {
            System.exit(0);
        }
    }

    /**
     * Only shows the dialog passed to the constructor; filling it is left to that dialog.
     */
    private void optionsMenuItemActionPerformed() {
        optionsDialog.setVisible(true);
    }


    /**
     * Compares the exact Copy, Cut, Paste and MSketch commands. Copy, cut and paste go to the
     * scene's event handler.
     */
    private void editActionPerformed(ActionEvent evt) {
        if (evt.getActionCommand().equals("Copy")) {
            graphicScene.getEventHandler().copy();
        }
        else if (evt.getActionCommand().equals("Cut")) {
            graphicScene.getEventHandler().cut();
        }
        else if (evt.getActionCommand().equals("Paste")) {
            graphicScene.getEventHandler().paste();
        }
        else if (evt.getActionCommand().equals("MSketch")) {
            openMarvinSketch();
        }
    }

    /**
     * Opens a new MarvinSketch frame on each call, seeded with the selected molecules. Each change
     * to the sketch's molecule replaces the component that this sketch last put into the scene.
     */
    private void openMarvinSketch() {
        // 1 get molecule
        JFrame frame = new JFrame();
        frame.setTitle("MarvinSketch");
        MSpaceEasy.setIconImage(frame); 
        final MSketchPane sp = new MSketchPane();      
        //concat here all selected molecule 
        ArrayList molecules = eventHandler.getSelectedMolecules();
        // Every selected molecule goes through cloneMolecule and is fused into one new Molecule.
        // With nothing selected, the sketch starts from an empty Molecule.
        Molecule mol = new Molecule();
        for (int i = 0; i < molecules.size(); i++) {
            mol.fuse(((Molecule) molecules.get(i)).cloneMolecule());
        }
        sp.setMol(mol);
        final PropertyChangeListener pcl = new PropertyChangeListener() {

            // mc lives in this listener, so each sketch window remembers the one scene component
            // it created.
            MoleculeComponent mc = null;
            
            public void propertyChange(PropertyChangeEvent evt) {               
                // Only the "mol" property, compared ignoring case, triggers an update; other
                // property changes from the pane are ignored.
                if (evt.getPropertyName().equalsIgnoreCase("mol")) {
                    // The old component is removed only if the scene still contains it, so one
                    // already removed elsewhere is skipped. On the first event mc is null and only
                    // the add below runs.
                    if(mc != null
                            && graphicScene.containsComponent(mc)){                        
                        graphicScene.removeComponent(mc);
                        graphicScene.getEventHandler().updateSelectionBar(mc);
                    }
                    // The returned component is kept so that the next "mol" change can remove it
                    // before adding the updated molecule.
                    mc = graphicScene.getEventHandler().setMoleculeWithoutChange(sp.getMol(), false);
                    // The refresh is queued with invokeLater instead of being done inside the
                    // property change callback.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            graphicScene.refresh();
                        }
                    });
                }
            }
        };
        sp.addPropertyChangeListener(pcl);
        frame.getContentPane().add(sp);
        // DISPOSE_ON_CLOSE disposes only this sketch frame when it is closed; the application
        // keeps running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
       
    }

   /**
    * Copies the scene's current draw and color types, depth cue, hydrogen and lone pair toggles
    * and quality into the menu items. setSelected and setState fire no ActionEvent, so this
    * syncing does not send the values back to the scene.
    */
   public void setValues() {
        setDrawTypeValues("Ligand",ligandDrawTypes);
        setDrawTypeValues("MacroMolecule", proteinDrawTypes);   
        setDrawTypeValues("Water", waterDrawTypes);
        setDrawTypeValues("Ion", ionDrawTypes);   
        setDrawTypeValues("PharmacophorePoint", phpDrawTypes);
        setDrawTypeValues("PharmacophoreArrow", phaDrawTypes);
        setDrawTypeValues("Surface", surfaceDrawTypes);
        setDrawTypeValues("SecondaryStructure", secondaryDrawTypes);
        
        setColorTypeValues("Ligand", ligandColorTypes);
        setColorTypeValues("MacroMolecule", proteinColorTypes);    
        setColorTypeValues("Water", waterColorTypes);
        setColorTypeValues("Ion", ionColorTypes);   
        setColorTypeValues("Surface", surfaceColorTypes);
        setColorTypeValues("SecondaryStructure", secondaryColorTypes);
        // depthcue
       setDepthCue();
       setHydrogens();
       setQuality();
    }
    
   /**
    * Public setters for outside callers: each sets a check state directly. The private setDepthCue
    * reads the value from the scene instead.
    */
   public void setDepthcue(boolean state){
       depthcue.setState(state);
   }
   
   public void setAntialias(boolean state){
       antialias.setState(state);
   }
    
    /**
     * Selects the radio whose label matches the scene's "<type>.DrawType" value. A null property
     * leaves the menu as it is, and a value matching no label selects nothing.
     */
    private void setDrawTypeValues(String componentType, ArrayList rbcontainer) {
        String drawType = graphicScene.getDrawProperty(componentType + ".DrawType");
        if(drawType == null) return;
        Iterator i = rbcontainer.iterator();
        while (i.hasNext()) {                   
            JRadioButtonMenuItem rb = ((JRadioButtonMenuItem) i.next());
            // Spaces are removed before the case-insensitive comparison, e.g. the label "Secondary
            // Structure" matches the value "secondarystructure".
            String s = StringUtil.replaceAll(rb.getText(), " ", "");
           if (s.equalsIgnoreCase(drawType)) {
                rb.setSelected(true);
            }
        }
    }

    /**
     * Same matching as for draw types, applied to the "<type>.ColorType" property of each
     * component type.
     */
    private void setColorTypeValues(String componentType, ArrayList rbcontainer) {
        String colorType = graphicScene.getDrawProperty(componentType + ".ColorType");
        if(colorType==null)
            return;
        Iterator i = rbcontainer.iterator();
        while (i.hasNext()) {                   
            JRadioButtonMenuItem rb = ((JRadioButtonMenuItem) i.next());
            String s = StringUtil.replaceAll(rb.getText(), " ", "");
            if ( s.equalsIgnoreCase(colorType)) {
                rb.setSelected(true);
            }
        }
    }
    
    /**
     * Boolean.valueOf gives true only for "true", ignoring case, so any other non-null value
     * unchecks the item.
     */
    private void setDepthCue(){
       String dc = graphicScene.getDrawProperty("Depthcue");
       if(dc == null) return;
       depthcue.setSelected(Boolean.valueOf(dc).booleanValue());
    }
    
    /**
     * Each of the six toggles is updated only when its own property is set, so a missing key keeps
     * that item's current state.
     */
    private void setHydrogens() {
       String dh = graphicScene.getDrawProperty("Ligand.Hydrogens");
        if (dh != null) {
            addHys.setSelected(Boolean.valueOf(dh).booleanValue());
        }
        dh = graphicScene.getDrawProperty("Ligand.LonePairs");
        if (dh != null) {
            addLps.setSelected(Boolean.valueOf(dh).booleanValue());
        }
        dh = graphicScene.getDrawProperty("MacroMolecule.Hydrogens");
        if (dh != null) {
            praddHys.setSelected(Boolean.valueOf(dh).booleanValue());
        }
        dh = graphicScene.getDrawProperty("MacroMolecule.LonePairs");
        if (dh != null) {
            praddLps.setSelected(Boolean.valueOf(dh).booleanValue());
        }
        dh = graphicScene.getDrawProperty("Water.Hydrogens");
        if (dh != null) {
            waddHys.setSelected(Boolean.valueOf(dh).booleanValue());
        }
        dh = graphicScene.getDrawProperty("Water.LonePairs");
        if (dh != null) {
            waddLps.setSelected(Boolean.valueOf(dh).booleanValue());
        }
    }
  
    /**
     * A value other than Low, Medium or High, ignoring case, leaves the quality selection
     * unchanged.
     */
    private void setQuality() {
       String dh = graphicScene.getDrawProperty("Quality");
       if(dh == null) return;
       
       if(dh.equalsIgnoreCase("Low")){
            lowMenuItem.setSelected(true);
       }
       else  if(dh.equalsIgnoreCase("Medium")){
            mediumMenuItem.setSelected(true);
       }
       else  if(dh.equalsIgnoreCase("High")){
            highMenuItem.setSelected(true);
       }
    }
    
    /**
     * Returns YES_OPTION to overwrite, NO_OPTION to choose again, or CANCEL_OPTION when no file
     * exists at the checked path. The callers only test for NO_OPTION.
     */
    private int confirmOverwrite(String fileName, String format) {
                // The extension is added unless the name already ends with it in lower or upper
                // case. For example, "shot" with "png" is checked as "shot.png", while "shot.PNG"
                // is checked unchanged; mixed case such as "shot.Png" becomes "shot.Png.png".
                if (!fileName.endsWith("."+format)
                        && !fileName.endsWith("."+format.toUpperCase())) {
                    fileName += "."+format;
                }
                File f = new File(fileName);
                if (f.exists()) {

                     int mode = JOptionPane.showConfirmDialog(graphicScene,
                             "File " + f.getName() + " exists. Overwrite?",
                             "File exists",                             
                             JOptionPane.YES_NO_OPTION,
                             JOptionPane.WARNING_MESSAGE);
                    // Closing the confirmation returns -1, which is mapped to NO_OPTION, the same
                    // as answering No.
                    return (mode == JOptionPane.YES_OPTION
                            ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION);   
                }
                return JOptionPane.CANCEL_OPTION;
            }
    
    /**
     * The item's action command is both the property that is read and the event that is sent. The
     * current color is offered in the chooser, and the pick is sent back as a hex string.
     */
    private void labelColorActionPerformed(ActionEvent e) {       
       String cs =  graphicScene.getDrawProperty(e.getActionCommand());
       // With no stored color the chooser starts at black. Color.decode accepts forms such as
       // "#FF0000" or "0xFF0000" and throws NumberFormatException on other text.
       Color col = cs == null ? Color.black : Color.decode(cs);
       Color newColor = JColorChooser.showDialog(graphicScene, "Choose Color", col);
       // JColorChooser.showDialog returns null on cancel, and then no event is sent.
       if(newColor != null) 
            graphicScene.processEvent(e.getActionCommand(), Colors.toHexString(newColor));       
    }
    
    /**
     * Routes by source identity. Layout, label size, quality, show and animation items have their
     * own listeners, so they never reach this method. Any other source is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();                                   
        if( source ==  openMenuItem){
            openMenuItemActionPerformed();
        }
        else if( source ==  openPDBMenuItem){
            openPDBActionPerformed();
        }
        else if( source ==  openPropertyMenuItem){
            openPropertyMenuItemActionPerformed();
        }
        else if( source ==  newMenuItem ){
            newMenuItemActionPerformed();
        }
        else if(source == saveImageMenuItem) {
            saveImageMenuItemActionPerformed();
        }
        else if(source == exportImageMenuItem) {
            // A new ExportImageDialog is built for each click, so its size choice and file chooser
            // start fresh every time.
            ExportImageDialog eid = new ExportImageDialog();
            eid.setVisible(true);
        }
        else if(source == optionsMenuItem){
            optionsMenuItemActionPerformed();
        }
        else if(  source == loadSMenuItem) {
            loadSurfaceMenuItemActionPerformed();
        }
        else if(source == closeMenuItem) {
            closeActionPerformed();
        }
        else if(source == exitMenuItem) {
            exitActionPerformed();
        }
        else if(source == antialias) {
            antialiasActionPerformed();
        }
        else if(source == depthcue) {
            depthcueActionPerformed();
        }
        else if(source == copyMenuItem 
                    || source == cutMenuItem 
                    || source == pasteMenuItem
                    || source == sketchMenuItem) {
            editActionPerformed(e);
        }
        else if(source == labelBackgroundColor
                || source == labelForegroundColor
                || source == labelBorderColor) {
             labelColorActionPerformed(e);
        }
        else if(source == logCreate
                || source == logClose
                || source == logOpen  
                || source == logSaveView ) {
             logActionPerformed(e);
        }
        
    }
    
}
