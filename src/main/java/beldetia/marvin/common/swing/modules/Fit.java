/*
 * A modeless dialog asks a sketch panel to fit its view to the current selection, to the root
 * structure of an R-group molecule, or to the members of one chosen R-group definition. The host
 * first passes its panels through callback, then calls "show", which builds a new dialog, packs it
 * and starts a one-shot 20 ms timer. That timer event fills the R-group list from the current
 * document, shows the dialog and selects the selection choice. Apply reads the radio choice; only
 * when a sketch panel is set does it call fitFragment. The list is enabled only for the R-group
 * definition choice, and it is rebuilt whenever the mouse enters the dialog.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One instance listens for every event the dialog needs: timer, actions, radio buttons, list and
 * mouse, so actionPerformed must tell them apart by the type of the event source.
 */
public class Fit implements CallbackIface, ActionListener, ListSelectionListener, MouseListener {
    /** Main panel dialog. */
    private JDialog dialog = null;
    /** SketchPanel, if this module is added to the MarvinSketch menu. */
    private SketchPanel sketchPanel = null;
    /** Apply action. */
    private MAction applyAction;
    /** Close action. */
    private MAction closeAction;
    /** Task to perform when the timer fires after the dialog is packed. */
    private String timerTask = null;
    /**
     * Radio buttons.
     */
    private JRadioButton selectionButton;
    private JRadioButton scaffoldButton;
    private JRadioButton rgroupDefinitionButton;
    /**
     * List for Rgroup definition.
     */
    private JList list;
    /**
     * Holds one entry of the form "R<id>" per R-group. It is created in the constructor rather
     * than in init, so every dialog built by "show" reuses the same model.
     */
    private DefaultListModel listModel;

    private SketchCanvas sketchCanvas = null;
    
    /**
     * Used only as the fallback parent in init when no sketch panel is set.
     */
    private ViewPanel viewPanel = null;
    /**
     * The document source when no sketch panel is set.
     */
    private ViewCanvas viewCanvas = null;
    
    
    /** Resource bundle for this class. */
    private static final ResourceBundle RESOURCES;
    static {
        // If the bundle cannot be found, the JVM exits, so RESOURCES is never null once the class
        // has loaded.
        ResourceBundle rc = null;
        try {
            rc = MolPanel.getResourceBundle(Fit.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("Fit.properties not found");
            System.exit(1);
        }
        RESOURCES = rc;
    }
    
    /**
     * The default look and feel when the application starts.
     */
    public static final LookAndFeel DEFAULT_LOANDFEEL = UIManager.getLookAndFeel();

    /** Creates a new Fit object. */
    public Fit() {
    	listModel = new DefaultListModel();
        // The command strings "apply" and "close" are what actionPerformed matches on.
        applyAction = new MAction("apply",  RESOURCES.getString("apply"));
        applyAction.addActionListener(this);
        
        closeAction = new MAction("close",  RESOURCES.getString("close"));
        closeAction.addActionListener(this);
    }

    /**
     * Callback function.
     *
     * @param method the function name.
     * @param arg parameter for function if exist.
     *
     * @return the result of function.
     */
    public Object callback(final String method, final Object arg) {
        // Any unknown method name is ignored, and the result is always null.
        if (method.equals("setSketchPanel"))
            sketchPanel = (SketchPanel)arg;
        else if (method.equals("show")) {
            // Each "show" replaces the dialog and all its widgets with new ones built by init.
            init();
            dialog.pack();
            // timerTask is set before the timer starts, so the single event it fires on the event
            // thread runs the show branch of actionPerformed.
            timerTask = "show";
            Timer tmr = new Timer(20, this);
            tmr.setRepeats(false);
            tmr.start();
            
        } else if (method.equals("setMol") || method.equals("setDocument")) {
        	// nothing to do for these
        } else if (method.equals("setSketchCanvas")) {
            sketchCanvas = (SketchCanvas) arg;
        } else if (method.equals("setViewPanel")) {
            viewPanel = (ViewPanel) arg;
        } else if (method.equals("setViewCanvas")) {
            viewCanvas = (ViewCanvas) arg;
        }
        return null;
    }

    /** Initialise the dialog. */
    private void init() {
        Component parent;
        // A sketch panel takes priority over a view panel when choosing where the dialog belongs.
        if (sketchPanel != null) {
            parent = (Component)sketchPanel;
        } else {
            parent = (Component)viewPanel;
        }
        // Walks up the component tree to the nearest enclosing Window, or to null.
        while ((parent != null) && !(parent instanceof Window)) {
            parent = parent.getParent();
        }
        // The dialog field is assigned only when that window is a Dialog or a Frame.
        if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent, true);
        } else if (parent instanceof Frame) {
            dialog = new JDialog((Frame)parent, true);
        }
        ResourceBundle rc = RESOURCES;
        dialog.setTitle(rc.getString("marvinSketch") + ": " + rc.getString("fit"));
        /* Add MainPanel*/
        addMainPanel(dialog);
        // With the modal flag cleared, setVisible(true) in the timer handler returns at once
        // instead of blocking.
        dialog.setModal(false);
        // This mouse listener is what drives the list refresh in mouseEntered.
        dialog.addMouseListener(this);
    }

    /**
     * Adds the main panel of the dialog.
     */
    private Component addMainPanel(final JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.setLayout(new GridBagLayout());
        // A single constraints object is reused for every component, so each setting carries over
        // until it is reset. For example, the WEST anchor and gridwidth 3 set for the selection
        // button also apply to the scaffold button.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        
        JLabel label = new JLabel(RESOURCES.getString("zoomTo"));
        gbc.weightx = 0.5; gbc.weighty = 0.5;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.insets = new Insets(12, 12, 6, 6);
        panel.add(label, gbc);

        selectionButton = new JRadioButton(RESOURCES.getString("selection"));
        selectionButton.setActionCommand("selection"); 
        selectionButton.addActionListener(this);
        gbc.gridx = 1; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(12, 5, 4, 6);
        gbc.gridwidth = 3;
        panel.add(selectionButton, gbc);
        
        scaffoldButton = new JRadioButton(RESOURCES.getString("scaffold"));
        scaffoldButton.setActionCommand("scaffold");

        scaffoldButton.addActionListener(this);
        gbc.gridx = 1; gbc.gridy = 1;
        gbc.insets = new Insets(0, 5, 4, 6);
        panel.add(scaffoldButton, gbc);
        
        rgroupDefinitionButton = new JRadioButton(RESOURCES.getString("rgroupDefinition"));
        rgroupDefinitionButton.setActionCommand("rgroupDefinition");
        rgroupDefinitionButton.addActionListener(this);
        gbc.gridx = 1; gbc.gridy = 2;
        gbc.insets = new Insets(0, 5, 4, 6);
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(rgroupDefinitionButton, gbc);
        
        // The group makes the three choices mutually exclusive. None is selected until the timer
        // handler selects selectionButton.
        ButtonGroup group = new ButtonGroup();
        group.add(selectionButton);
        group.add(scaffoldButton);
        group.add(rgroupDefinitionButton);
        
    	list = new JList(listModel);
    	// Single selection lets getSelectedIndex name exactly one R-group to fit.
    	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	list.setVisibleRowCount(5);
    	list.addListSelectionListener(this);
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(80,80));
        gbc.gridx = 4; gbc.gridy = 2; gbc.insets = new Insets(6, 6, 0, 11);
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.gridwidth = 1;
    	panel.add(listScroller, gbc);
    	
        ActionButton applyButton = new ActionButton(applyAction);
        // Both buttons get width 80 and the apply button's preferred height, so they match in
        // size.
        int height = applyButton.getPreferredSize().height;
        applyButton.setPreferredSize(new Dimension(80, height));
        gbc.gridx = 3; gbc.gridy = 3; gbc.insets = new Insets(17, 5, 11, 0);
        gbc.gridwidth = 1;
        gbc.weightx = 0.5; gbc.weighty = 0.5;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        panel.add(applyButton, gbc);
        
        ActionButton closeButton = new ActionButton(closeAction);
        gbc.gridx = 4; gbc.gridy = 3; gbc.insets = new Insets(17, 5, 11, 11);
        gbc.weightx = 0.5; gbc.weighty = 0.5;
        closeButton.setPreferredSize(new Dimension(80, height));
        panel.add(closeButton, gbc);
        
        return panel;
    }

    /**
     * Event handler function.
     * @param ev event occured.
     */
    public void actionPerformed(final ActionEvent ev) {
        Object t = ev.getSource();
        // The Timer case is the delayed second half of "show", MAction comes from Apply or Close,
        // and JRadioButton switches the list on or off.
        if (t instanceof Timer) {
            if (timerTask.equals("show")) {
            	if (sketchPanel != null) {
                    MolEditor editor = sketchPanel.getEditor();
                    if (editor != null) {
                    	rgroupList(editor.getDocument());
                    }
            	} else if (viewCanvas != null) {
                    rgroupList(viewCanvas.getDocument());
            	}

                dialog.setVisible(true);
                // setSelected does not fire an action event, so the list is disabled explicitly on
                // the next line.
                selectionButton.setSelected(true);
                list.setEnabled(false);
            }
        } else if (t instanceof MAction) {
            String cmd = ev.getActionCommand();
            if (cmd.equals("apply")) {
            	// The main graph is read up front and shared by the scaffold and R-group branches.
            	MoleculeGraph molg = null;
            	if (sketchPanel != null) {
                    MolEditor editor = sketchPanel.getEditor();
                    molg = editor.getDocument().getMainMoleculeGraph();
            	} else if (viewCanvas != null) {
            		if (viewCanvas.getDocument() != null) {
                                molg = viewCanvas.getDocument().getMainMoleculeGraph();
                        }
            		
            	}
            	if (selectionButton.isSelected()) {
            		if (sketchPanel != null) {
                    	// Selection mode passes true with no fragments and id 0.
                    	sketchPanel.fitFragment(true, null, 0);
            		}
            	} else if (scaffoldButton.isSelected()) {
                    // The scaffold choice needs an R-group graph. Its root graph is passed as a
                    // one-element array with id 0.
                    if ((molg != null) && (molg instanceof RgMoleculeGraphIface)) {
                        MoleculeGraph[] mg = new MoleculeGraph[1];
                        RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;
                        mg[0] = rgmol.getRootG();
                        if (sketchPanel != null) {
                        	sketchPanel.fitFragment(false , mg, 0);
                        } else if (viewCanvas != null) {
                        }
                    }
            	} else if (rgroupDefinitionButton.isSelected()) {
	        		if ((molg != null) && (molg instanceof RgMoleculeGraphIface)) {
	                    RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;
	        			// Nothing happens without a selected list entry.
	        			if(!listModel.isEmpty() && list.getSelectedIndex() >= 0) {
		        			// list entries have the form "R<id>"
		        			String rs = (String)listModel.get(list.getSelectedIndex());
		        			// The leading "R" is dropped. For example, "R12" becomes "12", which
		        			// parses to 12.
		        			rs = rs.substring(1);
		        			long id = Long.parseLong(rs);
		        			int index = getRgroupIndex(rgmol, id);
		                    int m = rgmol.getRgroupMemberCount(index);
		                    // The array is sized by the member count of that R-group, and the
		                    // member graphs are copied in order.
		                    MoleculeGraph[] mg = new MoleculeGraph[m];
		                    for (int j=0; j < m; j++) {
		                        mg[j] = rgmol.getRgroupMemberG(index,j);
		                    }
		                    if (sketchPanel != null) {
	                        	sketchPanel.fitFragment(false , mg, (int)id);
		                    } else if (viewCanvas != null) {
		                    }
	        			}
	        		}
            	}
            } else if (cmd.equals("close")) {
                // Close only hides the dialog; the next "show" builds a fresh one.
                dialog.setVisible(false);
            }
        } else if (t instanceof JRadioButton) {
    		// The list is enabled only while the R-group definition choice is active.
    		String cmd = ev.getActionCommand();
    		if(cmd.equals("selection")){
    			list.setEnabled(false);
    		} else if(cmd.equals("scaffold")) {
    			list.setEnabled(false);
    		} else if (cmd.equals("rgroupDefinition")) {
    			list.setEnabled(true);
    		}
        }
    }
    
	/**
	 * A linear search over positions 0 to count-1 returns the first position whose id matches, or
	 * -1 when none does.
	 */
	private int getRgroupIndex(RgMoleculeGraphIface rgmol, long id) {
		int k = rgmol.getRgroupCount();
		for(int i=0; i<k; i++)
			if(rgmol.getRgroupId(i) == id)
				return i;
		return -1;
	}

	/**
     * List selection event handler function.
     * @param e event occured.
     */
    public void valueChanged(ListSelectionEvent e) {
	}
    
    private void rgroupList(MDocument document) {
    	// The old selection is saved by position before the model is cleared, so it can be
    	// restored afterwards.
    	int selection = list.getSelectedIndex();
		MoleculeGraph molg = null;
		if (document != null) {
			molg = document.getMainMoleculeGraph();
		}
		// A null document or graph leaves the list as it was.
		if (molg == null) {
			return;
		}
    	// A graph that is not an R-group graph also leaves the old entries in place.
    	if((molg != null) && (molg instanceof RgMoleculeGraphIface)) {
            RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface) molg;
            int rgNumber = rgmol.getRgroupCount(); //number of R-Groups
    	    if (!listModel.isEmpty())
    	        listModel.clear();
    	    for (int i=0; i<rgNumber; i++) {
                int rgid = rgmol.getRgroupId(i);
                // The "R" prefix here is what the apply handler strips off before parsing.
                listModel.addElement(new String("R" + rgid));
    	    }
    	    if (!listModel.isEmpty()){
    	        // The saved position is kept if it still fits, otherwise the first entry is
    	        // selected. For example, if the old index was 2 and there are now 2 entries, index
    	        // 0 is selected; if the old index was 1, index 1 stays.
    	        if (selection == -1 || selection >= listModel.getSize()){
                    list.setSelectedIndex(0); 
    	        } else 
    	            if (selection >= 0 && selection < listModel.getSize())
        	            list.setSelectedIndex(selection);
    	    }
    	}
    }
    
    /**
     * Refresh the listbox.
     */
    private void refreshRGroupDefinitionList() {
    	// update R-Group Definition list
    	if (sketchPanel != null) {
    		// This follows the same document lookup as the show branch of actionPerformed.
    		MolEditor editor = sketchPanel.getEditor();
    		if (editor != null) {
            	rgroupList(editor.getDocument());
    		}
    	} else if (viewCanvas != null) {
    		rgroupList(viewCanvas.getDocument());
    	}
    }

	/**
	 * Empty handlers satisfy MouseListener; only mouseEntered does anything.
	 */
	public void mouseClicked(MouseEvent e) {
		
	}

	/**
	 * Entering the dialog rebuilds the list, so it shows R-groups edited since the dialog opened.
	 */
	public void mouseEntered(MouseEvent e) {
		// update R-Group Definition list
		refreshRGroupDefinitionList();
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		
	}

	public void mouseReleased(MouseEvent e) {
	}
}
