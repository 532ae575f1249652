/*
 * A dialog that shows molecules in a ViewPanel and lets the user pick one to send back to a
 * MolPanel. Its state is filled in through string commands to callback(): the view panel, parent,
 * source cell, select-button label, cell size and document source are stored there, and "build"
 * then assembles the menus and, unless the first cell is animated, a TableSupport fed from the
 * document source. Pressing the select button reads the chosen cell's document, clones it, applies
 * the painter's getRTransform() transform and passes the molecule to the parent's cell icell.
 * Every closing path ends in windowClosing, which exits the view panel and disposes the dialog.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.TableSupport;
import beldetia.marvin.view.swing.TableSupportCreator;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

/**
 * <code>MolsFrame</code> displays molecules.
 * 
 */
public class MolsFrame extends JDialog implements ActionListener, WindowListener, CallbackIface {
    /**
     * Set by the "setViewPanel" callback; build() does nothing while it is null.
     */
    private ViewPanel vpan = null;
    /**
     * Receives the picked molecule; when null the select button does nothing and "show" falls back
     * to setVisible.
     */
    private MolPanel parent = null;
    /**
     * Cell size handed to the table support; "setSize" always makes it square.
     */
    private Dimension size = new Dimension(200, 200);
    /**
     * Cell of the parent that updateMol overwrites with the picked molecule.
     */
    private int icell = 0;
    /**
     * Text of the select button; null means build() adds no button.
     */
    private String selectLabel = null;
    private MDocSource docSource;
    /**
     * Stays null in animated mode, which is how actionPerformed tells the two modes apart.
     */
    private TableSupport tableSupport = null;
    private int molCount = 0;

    public MolsFrame() {
        super();
    }


    public MolsFrame(Dialog parent) {
        super(parent);
    }


    public MolsFrame(Frame parent) {
        super(parent);
    }
    
    
    /**
     * Assembles the frame from the subcomponents.
     */
    public void build() {
    	// The view panel must be set by "setViewPanel" before "build"; otherwise the call returns
    	// without building anything.
    	if (vpan == null) {//not initialized
    		return;
    	}    	
        vpan.setDetachable(true);
        initActions();

        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);        

        //-- FILE MENU --
        JMenu menu = BasicActions.createFileMenu();
        vpan.makeRecentFileListMenu(menu);
        // Only cell 0 is checked; its animation state decides for the whole frame whether table
        // support, saving, the table menu and the tools menu exist.
        boolean animation = vpan.isAnimated(0);
		if (!animation) {
			tableSupport = TableSupportCreator.create(vpan);
			TableOptions tableOptions = tableSupport.getTableOptions();
			// Any change of the table options schedules a table refresh through the table support.
			tableOptions.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					tableSupport.enqueueUpdate();
				}
			});
			tableOptions.setViewHandlerType(1);
			tableOptions.setStartAt(1);
			tableOptions.setMaxCols(vpan.getColumnCount());
			// The row limit is the smaller of the panel's row count and its visible rows, e.g. 5
			// rows with 2 visible gives 2.
			tableOptions.setMaxRows(Math.min(vpan.getRowCount0(), vpan.getVisibleRows()));
			tableOptions.setSingleCellLabelShown(true);
			tableOptions.initFields();
			vpan.makeSaveAsMenu(menu, false, null);
			vpan.getCommonActions().getSaveImageAction().addTo(menu, 0);
		}
        menu.add(new ActionMenuItem(printAction));
        menu.add(new ActionMenuItem(closeAction));
        menubar.add(menu);

        //-- EDIT MENU --
        menu = BasicActions.createEditMenu(true);
        vpan.makeEditMenu(menu, false, null);
        menubar.add(menu);
        
        //-- VIEW MENU --
        menu = BasicActions.createViewMenu();
        JMenu submenu = vpan.createTransformMenu(false);
        menu.add(submenu);
        vpan.addTransformViewMenuItems(submenu, false, null);        
        vpan.addAnimationMenu(menu, false, -1, null); // no control tiling mode
        menu.addSeparator();
        vpan.addViewSubmenus(menu, false);
        menubar.add(menu);
        
        if (!animation) {
			//-- TABLE MENU --
			menu = SwingUtil.createMenu(BasicActions.RESOURCES, "table");
			tableSupport.makeTableMenu(menu);
			menubar.add(menu);        	
        
        	//-- TOOLS MENU --
        	menu = vpan.addToolsMenu(menubar, null);
        }
        //-- HELP MENU --
        menu = vpan.addHelpMenu(menubar, false, null);

        // Swing ignores the close request and this listener routes it to windowClosing, so the
        // close button runs the same cleanup as the close action.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(vpan, BorderLayout.CENTER);

        if (selectLabel != null){
            JButton selectb = new JButton(selectLabel);
            getContentPane().add(selectb, BorderLayout.SOUTH);
            // The frame itself handles the click in actionPerformed; the button does not take
            // keyboard focus when clicked.
            selectb.addActionListener(this);
            selectb.setFocusable(false);
        }

        if (!animation) {
        	// The cell size is set before start() hands the document source to the table support.
        	tableSupport.setCellSize(size);
        	tableSupport.start(docSource, "unknown");
        }
        // Packed last, once menus, content and the table are in place, so the dialog is sized to
        // them.
        pack();
    }


    // ************************* PRINT *********************************


	private final Action printAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
			print();
		}
	};

	/**
	 * Closing from the menu reuses windowClosing with no event.
	 */
	private final Action closeAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ev) {
			windowClosing(null);
		}
	};

	/**
	 * Fills the names and keystrokes of both actions from BasicActions.RESOURCES; build() calls it
	 * before the actions are put into the File menu.
	 */
	private void initActions() {
		SwingUtil.initAction(printAction, BasicActions.RESOURCES,
				"print",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
		SwingUtil.initAction(closeAction, BasicActions.RESOURCES,
				"close",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
	}

    
    private void print() {
        vpan.print();
    }


    // ************************* CALLBACK *********************************
    
    public void actionPerformed(ActionEvent ae) {
        // Without a parent there is nowhere to send the molecule, so the click is ignored.
        if (parent != null) {
        	// Falls back to the visible selected cell when none is selected; -1 from both fails
        	// the range check below and leads to the warning.
        	int index = vpan.getSelectedCellIndex();
        	if (index == -1) {
        		index = vpan.getVisibleSelectedCellIndex();
        	}
        	if (index > -1 && index < vpan.getCellCount()) {
                // Final copy so the anonymous Runnable can use the index.
                final int fi = index;

        		// Animated mode has no table support. The document is then taken from the view
        		// panel's cell, and the frame shown at the click is the one selected.
        		if (tableSupport == null) {
        			MDocument doc = vpan.getDocument(fi).cloneDocument();
        			doc.transform(vpan.getPainter(fi).getRTransform());
        			MMoleculeMovie mmm = doc.getMoleculeMovie();
        			Molecule mol = (mmm != null) ? mmm.getCurrentMolecule() : doc.getPrimaryMolecule();
        			parent.updateMol(icell, mol);
        			parent.updateConformerGrinvCC(mol);
        			windowClosing(null);
        			return;
        		}
        		// The record is read through the table support's scheduler for index fi, and the
        		// parent is only updated back on the AWT event thread via EventQueue.invokeLater.
        		tableSupport.scheduler.invokeLater(new Runnable() {
					public void run() {
	                    final Molecule mol;
	        			MDocStorage ds = tableSupport.getDocStorage();
	        			MDocument doc;
						try {
							// A failed read is reported through the view panel's error display and
							// returns, leaving the frame open.
							doc = ds.getMainDoc(fi);
						} catch (MDocStorage.RecordUnavailableException ex) {
		        			vpan.getErrorDisplay().error("Record " + fi + " not available", ex);
		        			return;
		        		} catch (IOException ex) {
		        			vpan.getErrorDisplay().error("Cannot read record " + fi, ex);
		        			return;
		        		}
						// Cloned so the transform below changes only the copy and not the stored
						// document.
						doc = doc.cloneDocument();
	        			mol = doc.getPrimaryMolecule();

	        			// The record's painter holds the transform its cell is drawn with;
	        			// applying it hands over the molecule as it was displayed.
	        			MolPainter p = ds.getMolPainter(fi, null);
	        			CTransform3D t = p.getRTransform();
	        			doc.transform(t);

	        			EventQueue.invokeLater(new Runnable() {
		        			public void run() {
			                    parent.updateMol(icell, mol);
								parent.updateConformerGrinvCC(mol);
								windowClosing(null);
		        			}
		        		});
					}}, index);
			} else {
				// Index outside 0..getCellCount()-1 means nothing usable is selected.
				JOptionPane.showMessageDialog(this, "No molecule selected.", "Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
    }


    /**
     * Dispatches string commands and returns null for every one; the setters only store values,
     * which "build" reads later, so they must come before it.
     */
    public Object callback(String method, Object arg){
        if (method.equals("setViewPanel")){
            vpan = (ViewPanel)arg;
        } else if (method.equals("setTitle")){
            setTitle((String)arg);
        } else if (method.equals("setSelectButton")) {
            selectLabel = (String)arg;
        } else if (method.equals("setParent")){
            parent = (MolPanel)arg;
        } else if (method.equals("setSourceCell")){
            icell = ((Integer)arg).intValue();
        } else if (method.equals("setSize")){
            // One integer gives a square cell, e.g. 150 sets 150x150.
            int w = ((Integer)arg).intValue();
            size.width = w;
            size.height = w;
        } else if (method.equals("setDocSource")) {
            docSource = (MDocSource)arg;
        } else if (method.equals("build")){
            build();
        } else
            if (method.equals("show")){
                // The parent decides how to show the dialog; without one it is simply made
                // visible.
                if (parent != null){
                    parent.showWindow(this);
                } else
                    setVisible(true);
            }
        return null;
    }


    // ****************** WINDOW LISTENER *******************

    public void windowOpened(WindowEvent e){
    }


    /**
     * Shared cleanup for the close button, the close action and a successful pick: stops the view
     * panel, hides and empties the dialog and disposes it; synchronized so two callers cannot run
     * it at the same time.
     */
    public synchronized void windowClosing(WindowEvent e){
        vpan.exit();
        setVisible(false);
        getContentPane().removeAll();
        dispose();
    }
    
    
    public void windowClosed(WindowEvent ev){
    }
    
    
    public void windowIconified(WindowEvent ev){
    }
    
    
    public void windowDeiconified(WindowEvent ev){
    }
    
    
    public void windowActivated(WindowEvent ev){
    }
    
    
    public void windowDeactivated(WindowEvent ev){
    }


}
