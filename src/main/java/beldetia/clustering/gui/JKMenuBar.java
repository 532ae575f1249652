/*
 * Builds the application's menu bar and turns menu choices into calls on the shared JKlustor
 * instance. The File, Cluster, Mode and Help items are built from Action objects held by
 * jKlustor.actionHandler, so those actions handle their own events. The display and filter items
 * instead carry string action commands and send their events to this object's actionPerformed,
 * which dispatches on the command. Visibility commands change the graph and then refresh the
 * cluster viewer's structure, while filter commands change node marks or colors and only repaint
 * the viewer. The property filter opens a modal dialog, parses the entered range by the property's
 * value type and passes it to the graph's search methods.
 */
package beldetia.clustering.gui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

/**
 * The class of the menubar.
 * 
 */
public class JKMenuBar extends JMenuBar implements ActionListener{
	/**
	 * Action command strings. actionPerformed compares the command of the menu item that fired
	 * against these values, so a command set on an item must equal one of them exactly to have any
	 * effect.
	 */
	private static final String VIEW_SORT_BY_PROPERTY            = "SortByProperty";
	private static final String FILTER_PROPERTY            	    = "FilterProperty";	
	private static final String FILTER_MARK            	     = "FilterMark";	
	private static final String FILTER_COLOR            	    = "FilterColor";	
	private static final String FILTER_CLEAR_COLOR              = "FilterClearColor";	
	private static final String DISPLAY_HIDE_MARKED           = "DisplayHideMarked";	
	private static final String DISPLAY_HIDE_UNMARKED         = "DisplayHideUnmarked";	
	private static final String DISPLAY_HIDE_SINGLETONS       = "DisplayHideSingletons";	
	private static final String DISPLAY_SHOW_SINGLETONS       = "DisplayShowSingletons";	
	private static final String DISPLAY_SHOW_ALL              = "DisplayShowAll";	
	private static final String DISPLAY_SINGLETONS_ONLY       = "DisplaySingletonsOnly";	  
	private static final String DISPLAY_ID              		  = "DisplayID";	  
	private static final String DISPLAY_PROPERTIES_IN_TOOLTIPS= "DisplayPropertiesInTooltips";	  
	private static final String DISPLAY_PROPERTIES_IN_VIEWER  = "DisplayPropertiesInViewer";	  

	private JMenu fileMenu;
	private JMenu clusterMenu;
	private JMenu displayMenu;		
	private JMenu filterMenu;		
	private JMenuItem  displayMenuHideMarkedItem;		
	private JMenuItem  displayMenuHideUnmarkedItem;		
	private JMenuItem  displayMenuHideSingletonsItem;		
	private JMenuItem  displayMenuShowSingletonsItem;		
	private JMenuItem  displayMenuShowOnlySingletonsItem;		
	private JMenuItem  displayMenuShowAllItem;	
	private JCheckBoxMenuItem  displayId;	
	private JCheckBoxMenuItem  displayPropertiesInTooltip;	
	private JCheckBoxMenuItem  displayPropertiesInMViewTable;	
	private JMenuItem  filterMenuPropertyItem;		
	private JMenuItem  filterMenuClearColorItem;		
	/**
	 * Supplies the graph, the cluster viewer and the action handler. It is set once in the
	 * constructor and is read by every handler below.
	 */
	private JKlustor jKlustor= null;
	
	/**
	 * Creates the actual menubar.
	 * 
	 * @param jKlustor
	 * @param isApplet
	 */
	public JKMenuBar ( JKlustor jKlustor, boolean isApplet){
		super();
		this.jKlustor=jKlustor;
		
		fileMenu = new JMenu( "File" );
		fileMenu.setMnemonic( KeyEvent.VK_F );
		fileMenu.getAccessibleContext().setAccessibleDescription( "File menu" );	

		clusterMenu = new JMenu( "Cluster" );
		clusterMenu.setMnemonic( KeyEvent.VK_C );

		displayMenu = new JMenu( "Display" );
		displayMenu.setMnemonic( KeyEvent.VK_D );
		displayMenu.getAccessibleContext().setAccessibleDescription( "Display menu" );

		filterMenu = new JMenu( "Filter" );
		filterMenu.setMnemonic( KeyEvent.VK_I );
		filterMenu.getAccessibleContext().setAccessibleDescription( "Filter menu" );
		
		//the menu items
		//file
		JMenuItem importMenu=createMenuItem(jKlustor.actionHandler.importAction);
		// These items take their text, accelerator and handler from the shared actions. Enabling
		// or disabling an action elsewhere therefore also changes the matching item here.
		JMenuItem exportMenuItem=createMenuItem(jKlustor.actionHandler.exportAction);
		JMenuItem igMenuItem=createMenuItem(jKlustor.actionHandler.importGraphAction);
		JMenuItem egMenuItem=createMenuItem(jKlustor.actionHandler.exportGraphAction);
		JMenuItem exitMenuItem=createMenuItem(jKlustor.actionHandler.exitAction);

		//cluster
		JMenuItem reportMenuItem=createMenuItem(jKlustor.actionHandler.reportAction);
		JMenuItem optionsMenuItem=createMenuItem(jKlustor.actionHandler.optionsAction);		
		JMenuItem levelClusterMenuItem=createMenuItem(jKlustor.actionHandler.levelClusteringAction);		

		// display
		JMenuItem mviewMenuItem=createMenuItem(jKlustor.actionHandler.mviewAction);
		// The mode items are plain menu items placed in a button group, so the group keeps at most
		// one of them selected. The message view item starts as the selected one.
		mviewMenuItem.setSelected(true);
		JMenuItem rgroupMenuItem=createMenuItem(jKlustor.actionHandler.rtableAction);
		JMenuItem ttableMenuItem=createMenuItem(jKlustor.actionHandler.treeTableAction);

		//help
		JMenuItem licenseMenuItem=createMenuItem(jKlustor.actionHandler.licenseAction);

		//the button group
		ButtonGroup buttonGroup=new ButtonGroup();
		buttonGroup.add(mviewMenuItem);
		buttonGroup.add(rgroupMenuItem);
		buttonGroup.add(ttableMenuItem);

		//display
		displayMenuHideMarkedItem=new JMenuItem("Hide marked", KeyEvent.VK_M);
		// An Alt+letter accelerator fires the item even while the menu is closed. The command set
		// on the item is what actionPerformed dispatches on.
		displayMenuHideMarkedItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.ALT_MASK));
		displayMenuHideMarkedItem.getAccessibleContext().setAccessibleDescription("Hide the marked nodes.");
		displayMenuHideMarkedItem.addActionListener(this);
		displayMenuHideMarkedItem.setActionCommand(DISPLAY_HIDE_MARKED);

		displayMenuHideUnmarkedItem=new JMenuItem("Hide unmarked", KeyEvent.VK_U);
		displayMenuHideUnmarkedItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.ALT_MASK));
		displayMenuHideUnmarkedItem.getAccessibleContext().setAccessibleDescription("Hide the unmarked nodes.");
		displayMenuHideUnmarkedItem.addActionListener(this);
		displayMenuHideUnmarkedItem.setActionCommand(DISPLAY_HIDE_UNMARKED);
	
		displayMenuHideSingletonsItem=new JMenuItem("Hide singletons", KeyEvent.VK_H);
		displayMenuHideSingletonsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.ALT_MASK));
		displayMenuHideSingletonsItem.getAccessibleContext().setAccessibleDescription("Hide the singletons.");
		displayMenuHideSingletonsItem.addActionListener(this);
		displayMenuHideSingletonsItem.setActionCommand(DISPLAY_HIDE_SINGLETONS);

		displayMenuShowSingletonsItem=new JMenuItem("Show singletons", KeyEvent.VK_I);
		displayMenuShowSingletonsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.ALT_MASK));
		displayMenuShowSingletonsItem.getAccessibleContext().setAccessibleDescription("Show the singletons.");
		displayMenuShowSingletonsItem.addActionListener(this);
		displayMenuShowSingletonsItem.setActionCommand(DISPLAY_SHOW_SINGLETONS);

		displayMenuShowAllItem=new JMenuItem("Show all nodes", KeyEvent.VK_A);
		displayMenuShowAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
		displayMenuShowAllItem.getAccessibleContext().setAccessibleDescription("Show all nodes.");
		displayMenuShowAllItem.addActionListener(this);
		displayMenuShowAllItem.setActionCommand(DISPLAY_SHOW_ALL);

		displayMenuShowOnlySingletonsItem=new JMenuItem("Show singletons only", KeyEvent.VK_S);
		displayMenuShowOnlySingletonsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.ALT_MASK));
		displayMenuShowOnlySingletonsItem.getAccessibleContext().setAccessibleDescription("Show singletons only.");
		displayMenuShowOnlySingletonsItem.addActionListener(this);
		displayMenuShowOnlySingletonsItem.setActionCommand(DISPLAY_SINGLETONS_ONLY);

		// The ID box starts unchecked and both property boxes start checked. actionPerformed
		// passes each box's state on to the viewer only when that box is toggled.
		displayId=new JCheckBoxMenuItem("ID In Dendogram",false);       
		displayId.setActionCommand(DISPLAY_ID);
		displayId.addActionListener(this);

		displayPropertiesInTooltip=new JCheckBoxMenuItem("Properites in Tooltips",true);       
		displayPropertiesInTooltip.setActionCommand(DISPLAY_PROPERTIES_IN_TOOLTIPS);
		displayPropertiesInTooltip.addActionListener(this);

		displayPropertiesInMViewTable=new JCheckBoxMenuItem("Properites in Viewer",true);       
		displayPropertiesInMViewTable.setActionCommand(DISPLAY_PROPERTIES_IN_VIEWER);
		displayPropertiesInMViewTable.addActionListener(this);

		//filter
		filterMenuPropertyItem=new JMenuItem("Property", KeyEvent.VK_P);
		// The filter items use Ctrl accelerators, while the display items above use Alt.
		filterMenuPropertyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
		filterMenuPropertyItem.getAccessibleContext().setAccessibleDescription("Property filter");
		filterMenuPropertyItem.addActionListener(this);
		filterMenuPropertyItem.setActionCommand(FILTER_PROPERTY);
		
		filterMenuClearColorItem=new JMenuItem("Clear colors", KeyEvent.VK_C);
		filterMenuClearColorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		filterMenuClearColorItem.getAccessibleContext().setAccessibleDescription("Clear all colors");
		filterMenuClearColorItem.addActionListener(this);
		filterMenuClearColorItem.setActionCommand(FILTER_CLEAR_COLOR);
		
		//file
		fileMenu.add( importMenu);
		fileMenu.add( exportMenuItem);
		fileMenu.addSeparator();
		fileMenu.add( igMenuItem);
		fileMenu.add( egMenuItem);
		// In applet mode the separator and the Exit item are left out, so the File menu ends with
		// the graph import and export items.
		if (!isApplet) { 
			fileMenu.addSeparator();
			fileMenu.add( exitMenuItem);
		}
		
		
		//cluster
		clusterMenu.add( levelClusterMenuItem);
		clusterMenu.addSeparator();
		clusterMenu.add( reportMenuItem);
		clusterMenu.add( optionsMenuItem);

		//mode menu
		JMenu modeMenu = new JMenu( "Mode" );
		modeMenu.add(mviewMenuItem);
		modeMenu.add(rgroupMenuItem);
		modeMenu.add(ttableMenuItem);

		//display
		displayMenu.add( modeMenu);
		displayMenu.addSeparator();
		displayMenu.add(displayMenuHideMarkedItem);
		displayMenu.add(displayMenuHideUnmarkedItem);
		displayMenu.add(displayMenuHideSingletonsItem);
		displayMenu.add(displayMenuShowSingletonsItem);
		displayMenu.add(displayMenuShowOnlySingletonsItem);
		displayMenu.add(displayMenuShowAllItem);
		displayMenu.addSeparator();
		displayMenu.add( displayId);				   		    		  
		displayMenu.add( displayPropertiesInTooltip);				   		    		  
		displayMenu.add( displayPropertiesInMViewTable);				   		    		  
		
		//filter
		filterMenu.add( filterMenuPropertyItem);
		filterMenu.add( filterMenuClearColorItem);
				
		//help menu
		JMenu helpMenu=new JMenu("Help");
		helpMenu.add(licenseMenuItem);
		
		
		this.add( fileMenu );
		this.add( clusterMenu );
		this.add( displayMenu );
		this.add( filterMenu );
		this.add(helpMenu);

	}//JKMenuBar
	
	/**
	 * Binding the action gives the item its text, accelerator, enabled state and listener. The
	 * icon the action supplies is then cleared, so menus show text only, while the toolbar shows
	 * the same actions as icons without text.
	 */
	private JMenuItem createMenuItem(Action action) {
		JMenuItem mi=new JMenuItem();
		mi.setAction(action);
		mi.setIcon(null);
		return mi;
	}

	/**
	 * Adds the file filters to the saving JFileChooser
	 *  
	 * @param c
	 */
	private void addSaveMoleculesFileFilters(JFileChooser c) {
		//remove chooser filters
		FileFilter[] fileFilters= c.getChoosableFileFilters();
		// Every existing filter, including the chooser's default accept-all filter, is removed
		// first, so the list ends up holding only the two filters added below.
		for (int i=0;i<fileFilters.length;i++) {
			c.removeChoosableFileFilter(fileFilters[i]);
		}//for		

		//initialize file filters
		FileFilter allFilesFilter=new FileFilter() {
			public boolean accept(File f) {return true;}
			public String getDescription() {
				return "All Files (*.*)";
			}//getDescription
		};

		c.addChoosableFileFilter(allFilesFilter);
		
		FileFilter sdfileFilter= new FileFilter() {
			public boolean accept(File f) {
				if (f!=null) {
					//directories are OK so user can go to any directory
					if (f.isDirectory()) {
						return true;}
					
					String extension="";
					String s=f.getName();
					int i=s.lastIndexOf('.');
				   
					// The extension is taken only when the last dot is neither the first nor the
					// last character. "mols.SDF" gives "sdf" and passes, while ".sdf" (dot at
					// index 0) and "mols." leave the extension empty and are rejected.
					if (i>0 && i<s.length()-1) {
						extension= s.substring(i+1).toLowerCase();
				   	}

					return (extension.equals("sdf"));
				}
				
				// A null file is rejected.
				return false;
			}//	accept
			public String getDescription() {return "MDL SDfiles (*.sdf)";}	
		};

		c.addChoosableFileFilter(sdfileFilter);
	}

	/**
	 * Checks wether the file exist and ask for overwrite permission.
	 * 
	 * 
	 * @param f
	 * @return
	 */
	private boolean overWriteCheck(File f) {			
		// For a YES_NO_OPTION dialog, showOptionDialog returns 1 for the No button. The method
		// therefore returns false only when the file exists and the user picks No. Yes (0) or
		// closing the dialog (-1) returns true, and a file that does not exist skips the dialog.
		if (f.exists() && 1== JOptionPane.showOptionDialog(jKlustor.getClusterViewer(), 
				"Overwrite selected file?", "File exists", JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE, null,null,null)) 	{
			return false;
		}//if
		return true;
	}//overWriteCheck
	

	private void viewSortByHandler() {
		// The array holds every graph property key plus one extra slot. With two properties it has
		// length three, and index 2 holds "Size".
		String options[]= new String[jKlustor.getGraph().getPropertyCount()+1];
		for (int i=0;i<jKlustor.getGraph().getPropertyCount();i++) {
			options[i]= jKlustor.getGraph().getPropertyKey(i); 
		}
		options[options.length-1]= "Size";        
		final JComboBox propertyCombo=new JComboBox(options); 
		JOptionPane pane= new JOptionPane(propertyCombo,JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog= pane.createDialog(null, "Sort by...");
		dialog.setVisible(true);
		
		// getValue is not an Integer when the dialog is closed without a button. A value of 0
		// means OK, so only an OK confirmation prints the chosen entry, and nothing else changes.
		if (pane.getValue() instanceof Integer && ((Integer)pane.getValue()).intValue()==0) {
			System.out.println(propertyCombo.getSelectedItem());
			System.out.println(options[propertyCombo.getSelectedIndex()]);
		}//if		
	}//viewSortByHandler

	private void filterPropertyHandler() {
		JPanel filterPanel=new JPanel();
	
		// The color at index i in this list is passed on as i+1, so Red is 1 and Magenta is 5.
		String[] colorStrings = {"Red", "Blue", "Green", "Yellow", "Magenta"};
		final JComboBox colorCombo = new JComboBox(colorStrings);
	
		String[] actionStrings = {"Mark", "Color"};
		final JComboBox actionCombo = new JComboBox(actionStrings);
		// The default is selected before the listener is attached, so the listener does not run
		// now. The color box keeps its default enabled state, which fits the Color action.
		actionCombo.setSelectedItem("Color");
		// Marking uses no color, so the color box is disabled while Mark is chosen and enabled
		// again for Color.
		actionCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (actionCombo.getSelectedItem().toString().equals("Mark")) {
					colorCombo.setEnabled(false);
				} else {
					colorCombo.setEnabled(true);
				}//if					
			}//actionPerformed
		}//ActionListener
		);
	
		final JTextField minTextField=new JTextField();
        final JTextField maxTextField=new JTextField();
		
		// Index 0 holds the fixed "Merged structures" entry, and graph range property k sits at
		// index k+1. The type lookup further down subtracts one to undo this shift.
		String[] propertyStrings = new String[jKlustor.getGraph().getRangePropertyCount()+1];
		propertyStrings[0]="Merged structures";
		for (int i=1;i<propertyStrings.length;i++) {
			propertyStrings[i] = jKlustor.getGraph().getRangePropertyKey(i-1);
		}//for
		
		final JComboBox propertyCombo = new JComboBox(propertyStrings);
		propertyCombo.addActionListener(new ActionListener() {
			// Prefills the range fields. Merged structures gets 3 and 10; any other property gets
			// the graph's minimum and maximum for that property.
			public void actionPerformed(ActionEvent e) {
				if (propertyCombo.getSelectedItem().toString().equals("Merged structures")) {
					minTextField.setText("3");
					maxTextField.setText("10");
				} else {
					minTextField.setText(jKlustor.getGraph().getPropertyMin(propertyCombo.getSelectedItem().toString()).toString());
					maxTextField.setText(jKlustor.getGraph().getPropertyMax(propertyCombo.getSelectedItem().toString()).toString());		
				}//if					
			}//actionPerformed	
		}//ActionListener
		);

		// JComboBox fires an action event even when the item is already selected. This call
		// therefore runs the listener above and fills the fields with 3 and 10 before the dialog
		// opens.
		propertyCombo.setSelectedItem("Merged structures");
		
		filterPanel.setLayout(new GridLayout(6,2));
		filterPanel.add(new JLabel("Action:"));
		filterPanel.add(actionCombo);
		filterPanel.add(new JLabel("Color:"));
		filterPanel.add(colorCombo);
		filterPanel.add(new JLabel("Property:"));
		filterPanel.add(propertyCombo);
		filterPanel.add(new JLabel("Minimum:"));
		filterPanel.add(minTextField);
		filterPanel.add(new JLabel("Maximum:"));
		filterPanel.add(maxTextField);
	
		JOptionPane pane= new JOptionPane(filterPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog= pane.createDialog(null, "Color molecules");
		dialog.setVisible(true);
	
		// Only OK (value 0) applies the filter. Cancel, or closing the dialog, leaves the graph
		// unchanged.
		if (pane.getValue() instanceof Integer && ((Integer)pane.getValue()).intValue()==0) {
			try {
				//input parameter acquisition
				String propName=propertyCombo.getSelectedItem().toString(); 
				String[] propKeys={
						propName
				};
				// The search methods take parallel arrays of keys and conditions. Here both hold
				// one element: the chosen property and its two-element [min, max] array.
				Object conditionObject[]=new Object[1];

				if (!propName.equals("Merged structures")) {
					//range condition by the value type of the property
					switch (jKlustor.getGraph().getRangePropertyType(propertyCombo.getSelectedIndex()-1)) {
						// Type code 0 parses the fields as float, 1 as double and 2 as int, giving
						// an array such as {1.5f, 4.0f}. Any other code throws. That exception,
						// like a NumberFormatException from bad text, reaches the outer catch,
						// which only prints the trace, so no nodes change.
						case 0:
							float minf=Float.valueOf(minTextField.getText()).floatValue();
							float maxf=Float.valueOf(maxTextField.getText()).floatValue();
							float[] conditionf={minf,maxf};
							conditionObject[0]=conditionf;
							break;
						case 1:
							double mind=Double.valueOf(minTextField.getText()).doubleValue();
							double maxd=Double.valueOf(maxTextField.getText()).doubleValue();
							double[] conditiond={mind,maxd};
							conditionObject[0]=conditiond;
							break;
						case 2:							
							int mini=Integer.valueOf(minTextField.getText()).intValue();
							int maxi=Integer.valueOf(maxTextField.getText()).intValue();
							int[] conditioni={mini,maxi};
							conditionObject[0]=conditioni;
							break;
						default: 
							throw new Exception();
					}//switch
				
					// Mark flags the matching nodes, while Color paints them with the chosen
					// color. An IllegalArgumentException from coloring is shown as an error dialog
					// instead of being printed.
					if (actionCombo.getSelectedItem().toString().equals("Mark")) {
						jKlustor.getGraph().searchAndMarkNodes(propKeys,conditionObject);
					} else {
						int color=colorCombo.getSelectedIndex()+1;
						try {
							jKlustor.getGraph().searchAndColorNodes(propKeys,conditionObject,color);
						} catch (IllegalArgumentException e) {
							JOptionPane.showMessageDialog(null,"Invalid color","Error coloring molecules",JOptionPane.ERROR_MESSAGE);
						}
					}//if
				} else {
					// Merged structures always uses integer bounds. searchNewNodes receives true
					// and color 0 when marking, or false and the 1-based color when coloring;
					// choosing Yellow gives color 4.
					int min=Integer.valueOf(minTextField.getText()).intValue();
					int max=Integer.valueOf(maxTextField.getText()).intValue();

					if (actionCombo.getSelectedItem().toString().equals("Mark")) {
						jKlustor.getGraph().searchNewNodes(true,min,max,0);
					} else {			
						int color=colorCombo.getSelectedIndex()+1;
						jKlustor.getGraph().searchNewNodes(false,min,max,color);
					}//if						
				}//if
			} catch (Exception e) {
				e.printStackTrace();
			} //catch				
		}//if
	}//filterPropertyHandler
	
	public void actionPerformed(ActionEvent event) {
		try {
			// Only menu item sources are handled. JCheckBoxMenuItem is a subclass of JMenuItem, so
			// the check boxes also pass; any other source is ignored.
			if (event.getSource() instanceof JMenuItem) {
				String actionCommand= ((JMenuItem)event.getSource()).getActionCommand();

				if (actionCommand.equals(VIEW_SORT_BY_PROPERTY)) {
					viewSortByHandler();
				} else if (actionCommand.equals(DISPLAY_HIDE_MARKED)) {
					// Each visibility command changes the graph first and then calls the viewer's
					// updateStructure. The color commands further down only call repaint.
					jKlustor.getGraph().hideMarkedNodesAndUnmark();
					jKlustor.getClusterViewer().updateStructure();
				} else if (actionCommand.equals(DISPLAY_HIDE_UNMARKED)) {
					jKlustor.getGraph().hideUnmarkedNodes();
					jKlustor.getClusterViewer().updateStructure();
				} else if (actionCommand.equals(DISPLAY_HIDE_SINGLETONS)) {
					jKlustor.getGraph().hideSingletons();
					jKlustor.getClusterViewer().updateStructure();
				} else if (actionCommand.equals(DISPLAY_SHOW_SINGLETONS)) {
					jKlustor.getGraph().showSingletons();
					jKlustor.getClusterViewer().updateStructure();
				} else if (actionCommand.equals(DISPLAY_SHOW_ALL)) {
					jKlustor.getGraph().showAll();
					jKlustor.getClusterViewer().updateStructure();
				} else if (actionCommand.equals(DISPLAY_SINGLETONS_ONLY)) {
					jKlustor.getGraph().showSingletonsOnly();
					jKlustor.getClusterViewer().updateStructure();
				} else if (actionCommand.equals(DISPLAY_ID)) {
					// getState already holds the toggled value when the event arrives, so it is
					// passed on as the new setting.
					jKlustor.getClusterViewer().setDisplayIDInDendogram(displayId.getState());					
				} else if (actionCommand.equals(DISPLAY_PROPERTIES_IN_TOOLTIPS)) {
					jKlustor.getClusterViewer().setDisplayPropertiesInTooltips(displayPropertiesInTooltip.getState());					
				} else if (actionCommand.equals(DISPLAY_PROPERTIES_IN_VIEWER)) {
					jKlustor.getClusterViewer().setDisplayPropertiesInMViewTable(displayPropertiesInMViewTable.getState());					
				} else if (actionCommand.equals(FILTER_PROPERTY)) {
					// The filter dialog is modal, so repaint runs after it closes, whether or not
					// anything was applied.
					filterPropertyHandler();
					jKlustor.getClusterViewer().repaint();
				} else if (actionCommand.equals(FILTER_CLEAR_COLOR)) {
					jKlustor.getGraph().clearAllColor();
					jKlustor.getClusterViewer().repaint();
				}
			}//if
		} catch (Exception e) {
			// An exception from any handler is printed and swallowed here, so it does not
			// propagate out of the listener.
			e.printStackTrace();
		}
	}//actionPerformed
}//JKMenuBar
